import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelShotTest {
    // Being shot: a terrorist in the scope costs a life and shakes the view; the last life leads to the cemetery.
    @Test
    public void shotDownToTheCemetery() throws Exception {
        Phone.enterLevel(false);
        LevelPlay.waitPlay();
        SniperGame g = LevelPlay.game();
        int lives = g.getLives();
        LevelPlay.zoomIn();
        Target t = LevelPlay.terrorist(20000);
        LevelPlay.aimAt(() -> LevelPlay.cell(t, 16, 32), () -> true, 0.5);
        Phone.waitFor("shot at", 10000, () -> g.getLives() < lives);
        assertEquals(lives - 1, g.getLives());
        assertTrue(g.isVibrating());
        Phone.waitFor("cemetery", 60000, () -> Phone.menuState() == MenuScreen.SCREEN_MISSION_FAILED);
    }
}
