/*
 * Enters a free-play level, then biases the random source that MathUtils shares so that power-ups
 * spawn often. It keeps shooting whatever Target find(1) returns until find(2) returns a Target.
 * It then shoots that Target and checks the message and the effect that match its type.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelPowerUpTest {
    // Power-ups: a shot picks a spawned power-up up and gives its effect (life, blast, vest, bullets).
    @Test
    public void powerUpPickedUp() throws Exception {
        Phone.enterLevel(false);
        LevelPlay.waitPlay();
        SniperGame g = LevelPlay.game();
        // Half the draws become multiples of 10, which pickKind reads as a power-up, so one
        // comes before the level ends.
        Phone.set(MathUtils.class, "r", new java.util.Random() {
            public int nextInt() {
                int v = super.nextInt();
                return (v & 1) == 0 ? v - v % 10 : v;
            }
        });
        // Allows 150 seconds for a power-up to spawn and be hit; the assertion on the next line
        // fails the test after that.
        long end = System.currentTimeMillis() + 150000;
        while (true) {
            assertTrue("no power-up came", System.currentTimeMillis() < end);
            Target p = LevelPlay.ready() ? LevelPlay.find(2) : null;
            Target t = LevelPlay.ready() ? LevelPlay.find(1) : null;
            if (p == null) {
                if (t != null) {
                    // Shoots at the same cell that LevelPlayTest uses for its killing head shot.
                    LevelPlay.shoot(t, 14, 11);
                }
                Phone.pause(50);
                continue;
            }
            int type = p.getTargetType(), lives = g.getLives(), hits = SniperGame.getHitCount();
            // Either a shot that did not land or a hit count that did not rise means the pick-up
            // did not happen, so the loop searches and tries again.
            if (!LevelPlay.shoot(p, 16, 32) || SniperGame.getHitCount() == hits) {
                continue;
            }
            assertEquals(Resources.getLine(new int[] {62, 60, 63, 61}[type - 60]), g.getMessage());
            if (type == 60) {
                assertEquals(lives + 1, g.getLives());
            } else if (type == 61) {
                // t can be null here when find(1) returned nothing on this pass.
                assertTrue(t == null || !t.isArmed());
            } else if (type == 62) {
                assertTrue(g.isVestActive());
            } else {
                assertTrue(g.hasSpecialBullets() && g.getAmmo() == 6);
            }
            return;
        }
    }
}
