import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One free-play level, district 1: load, aim and zoom, shoot, reload, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {
    static LoadingScreen loading;

    // Level load: the briefing hands over to the loading screen, whose bar fills, then to the scope.
    @Test
    public void a_load() throws Exception {
        new Thread(() -> {
            while (loading == null) {
                if (Phone.midlet != null && Phone.screen() instanceof LoadingScreen) {
                    loading = (LoadingScreen) Phone.screen();
                }
                Thread.yield();
            }
        }).start();
        Phone.enterLevel(false);
        LevelPlay.waitPlay();
        assertTrue(loading != null);
        assertEquals(10, (int) (Integer) Phone.get(loading, "progress"));
        assertTrue((Boolean) Phone.get(loading, "completed"));
        assertEquals(10, LevelPlay.game().getLives());
        assertEquals(6, LevelPlay.game().getAmmo());
    }

    // Aim and zoom: arrows move the cursor, fire zooms in toward it, arrows then turn the scope, 7 zooms out.
    @Test
    public void b_aimAndZoom() throws Exception {
        CameraController c = LevelPlay.cam();
        float yaw = c.getYaw(), pitch = c.getPitch();
        LevelPlay.hold(Phone.RIGHT, 500);
        assertTrue(CameraController.getScreenX() > 104);
        LevelPlay.hold(Phone.FIRE, 60);
        assertEquals(1, c.getState());
        assertTrue(c.getYaw() < yaw);
        Phone.waitFor("zoom hold", 3000, () -> c.getState() == 2);
        assertEquals(3.0F, c.getFov(), 0);
        float zoomed = c.getYaw();
        LevelPlay.hold(Phone.LEFT, 300);
        assertTrue(c.getYaw() > zoomed);
        LevelPlay.hold(Phone.UP, 300);
        assertTrue(c.getPitch() > pitch);
        LevelPlay.hold(Canvas.KEY_NUM7, 60);
        assertEquals(3, c.getState());
        assertEquals(yaw, c.getYaw(), 0);
        Phone.waitFor("zoomed out", 3000, () -> c.getState() == 0);
        assertEquals(60.0F, c.getFov(), 0);
    }

    // Shoot: a leg hit scores 100 and the terrorist stands, a head hit scores 500 and kills; both count as hits.
    @Test
    public void c_shoot() throws Exception {
        SniperGame g = LevelPlay.game();
        Target t;
        do {
            t = LevelPlay.terrorist(20000);
        } while (!LevelPlay.shoot(t, 17, 52));
        assertEquals(100, g.getScore());
        assertEquals(4, g.getLastHitZone());
        assertTrue(t.isArmed());
        int spawned = LevelPlay.num("killCount");
        while (!LevelPlay.shoot(t, 14, 11)) {
            Phone.pause(50);
        }
        assertEquals(600, g.getScore());
        assertEquals(0, g.getLastHitZone());
        assertEquals(spawned + 1, LevelPlay.num("killCount"));
        assertEquals(2, SniperGame.getHitCount());
        assertEquals(100.0F, SniperGame.getAccuracyValue(), 0);
    }

    // Reload: an empty magazine refuses to fire; 9 ducks behind the sill, zooms out and refills six rounds.
    @Test
    public void d_reload() throws Exception {
        SniperGame g = LevelPlay.game();
        LevelPlay.zoomIn();
        while (g.getAmmo() > 0) {
            LevelPlay.fire();
        }
        assertTrue(g.isReloading());
        LevelPlay.fire();
        assertEquals(Resources.getLine(26), g.getMessage());
        assertEquals(0, g.getAmmo());
        LevelPlay.hold(Canvas.KEY_NUM9, 60);
        Phone.waitFor("refilled", 2000, () -> g.getAmmo() == 6);
        assertTrue(!g.isReloading() && g.isCameraBusy() && !LevelPlay.cam().isZoomActive());
        Phone.waitFor("risen", 5000, () -> !LevelPlay.cam().isActive());
    }

    // Pause: the right soft key stops the game clock; resume goes on; quit and save stores the progress.
    @Test
    public void e_pause() throws Exception {
        ScopeCanvas s = LevelPlay.canvas();
        SniperGame g = LevelPlay.game();
        LevelPlay.hold(Phone.RIGHT_SOFT, 60);
        assertEquals(0, s.getState());
        long time = SniperGame.getCurrentTime();
        Phone.pause(1000);
        assertEquals(time, SniperGame.getCurrentTime());
        LevelPlay.hold(Phone.FIRE, 60);
        assertEquals(3, s.getState());
        Phone.pause(200);
        assertTrue(SniperGame.getCurrentTime() - time < 600);
        LevelPlay.hold(Phone.RIGHT_SOFT, 60);
        LevelPlay.hold(Phone.DOWN, 60);
        String saved = "0#" + g.getLives() + "#" + g.getScore();
        LevelPlay.hold(Phone.FIRE, 60);
        Phone.waitMenu(MenuScreen.SCREEN_MAIN_MENU);
        assertEquals(saved, SniperMIDlet.readRecord("sniperOps"));
    }
}
