/*
 * Plays a campaign's first district through by key presses: its stages, then the end vehicle, then
 * the grades, saved records and the next briefing. shootPart aims the zoomed scope at a visible
 * point of one vehicle part and fires, and the test checks score and misses after each shot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {
    // Stage advance and the end vehicle, then grades, records, unlock and saved progress: district 1 of a campaign played through.
    @Test
    public void levelPlayedThrough() throws Exception {
        Phone.enterLevel(true);
        LevelPlay.waitPlay();
        SniperGame g = LevelPlay.game();
        LevelPlay.play(60000, () -> LevelPlay.num("subStage") == 1);
        assertEquals(Resources.getLine(69) + 1 + Resources.getLine(70), g.getMessage());
        assertTrue(!LevelPlay.cam().isPlaying());
        LevelPlay.play(90000, g::isLevelEnded);
        Phone.waitFor("ending subtitle", 10000, () -> Resources.getLine(74).equals(g.getMessageText()));
        assertNull(LevelPlay.find(3));
        Phone.waitFor("vehicle", 15000, () -> LevelPlay.find(3) != null);
        assertTrue(!g.isStageEnding());
        Target v = LevelPlay.find(3);
        int score = g.getScore(), misses = SniperGame.getMissCount();
        // Shoots part 2 until the miss count rises, at most three times; that hit must then leave
        // the score unchanged.
        for (int i = 0; i < 3 && SniperGame.getMissCount() == misses; i++) {
            shootPart(2);
        }
        assertEquals(misses + 1, SniperGame.getMissCount());
        assertEquals(score, g.getScore());
        Phone.pause(1000);
        // A second later the vehicle still runs (phase below zero), so a hit on part 2 does not
        // stop it.
        assertTrue(v.getPhase() < 0);
        shootPart(4);
        // One hit on part 4 scores 50 but leaves the vehicle running.
        assertEquals(score + 50, g.getScore());
        assertTrue(v.getPhase() < 0);
        shootPart(4);
        assertTrue(LevelPlay.flag("bonusActive"));
        Phone.waitFor("level complete", 10000, g::isLevelComplete);
        score = g.getScore();
        String lives = "1#" + g.getLives() + "#" + score;
        Phone.waitMenu(MenuScreen.SCREEN_MISSION_REPORT);
        // Saved as the stage record score#accuracy, district 2 unlocked, and progress
        // 1#lives#score.
        assertEquals(score + "#" + SniperGame.getAccuracyValue(), SniperMIDlet.readRecord("sniperOpsRecordStage0"));
        assertEquals("2", SniperMIDlet.readRecord("sniperOpsUnlock"));
        assertEquals(lives, SniperMIDlet.readRecord("sniperOps"));
        assertTrue(((String) Phone.get(Phone.screen(), "statsText")).startsWith(SniperGame.getHitCount() + "\n\n" + (misses + 1)));
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_BRIEFING);
        assertEquals(1, SniperMIDlet.getDistrict());
    }

    /**
     * The tolerance is 0.15 degrees, looser than the 0.08 used for a person, and the check always
     * holds, so aiming never stops early.
     */
    static void shootPart(int i) throws Exception {
        assertTrue(LevelPlay.shoot(LevelPlay.visible(SniperGame.meshes[i]), () -> true, 0.15));
    }
}
