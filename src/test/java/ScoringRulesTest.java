import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Random;

import javax.microedition.m3g.RayIntersection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScoringRulesTest {
    SniperGame game;
    Target[] targets;

    @BeforeClass
    public static void up() {
        Phone.start();
        Resources.loadTextLines("/r/english.txt");
    }

    @Before
    public void level() throws Exception {
        SniperGame.setCurrentTime(0);
        game = new SniperGame(Phone.midlet, new LoadingScreen(), false);
        targets = (Target[]) Phone.get(game, "targets");
    }

    int field(String name) throws Exception {
        return (Integer) Phone.get(game, name);
    }

    // Puts a person of this type, turned to the camera as a frame turns it (tick, then the
    // sprite's update), where the camera ray, 2 units out, meets its drawn cell (cx, cy).
    Target place(int type, int cx, int cy) {
        CameraController c = game.getCameraRig();
        Target t = targets[0];
        t.spawn(1, type, 0, 0, 0, 1F, 0, c.getRootGroup(), game.getWorld());
        t.tick(0);
        t.getSprite().update(0);
        float[] q = LevelPlay.cell(t, cx + 0.5F, cy + 0.5F);
        float[] p = c.getPosition();
        float[] d = c.getForwardVector();
        t.spawn(1, type, p[0] + 2 * d[0] - q[0], p[1] + 2 * d[1] - q[1], p[2] + 2 * d[2] - q[2], 1F, 0, c.getRootGroup(), game.getWorld());
        return t;
    }

    // Hands the game a pick of t's sprite at distance 2, as castShot does.
    void shoot(Target t) throws Exception {
        RayIntersection hit = new RayIntersection();
        Phone.set(hit, "intersected", t.getSprite().getMesh());
        Phone.set(hit, "distance", 2F);
        Phone.call(game, "handleRayHit", hit);
    }

    // Zones: head 500 (a headshot, kills), body 250, limbs 100 (type 51 takes two there);
    // outside every zone a miss; a non-person table gives no zone.
    @Test
    public void zonesScoreAndKill() throws Exception {
        Target t = place(51, 13, 8);
        shoot(t);
        assertEquals(500, game.getScore());
        assertEquals(0, game.getLastHitZone());
        assertEquals(1, SniperGame.class.getMethod("getHeadshotCount").invoke(null));
        assertEquals(3, t.getPhase());
        t = place(51, 23, 20);
        shoot(t);
        assertEquals(600, game.getScore());
        assertEquals(1, t.getPhase());
        shoot(t);
        assertEquals(700, game.getScore());
        assertEquals(3, t.getPhase());
        t = place(52, 20, 22);
        shoot(t);
        assertEquals(950, game.getScore());
        t = place(51, 0, 63);
        shoot(t);
        assertEquals(950, game.getScore());
        assertEquals(1, t.getPhase());
        assertEquals(80.0F, SniperGame.getAccuracyValue(), 0F);
        assertEquals(-1, Phone.call(game, "findHitZone", 0F, 0F, 1F, 1F, 0F, 0F, 60, 0));
    }

    // Seen along world X from above, as in district 4, the drawn head is still the head.
    @Test
    public void headSeenAlongWorldX() throws Exception {
        CameraController c = game.getCameraRig();
        Phone.set(c, "yaw", 104F);
        Phone.set(c, "pitch", -25F);
        c.applyTransform();
        shoot(place(51, 13, 8));
        assertEquals(0, game.getLastHitZone());
        assertEquals(500, game.getScore());
    }

    // Penalties: an innocent costs 500 (never below 0) and dies; the hostage zone of type 53
    // costs 500 once, then the body behind it scores.
    @Test
    public void penaltiesAndTheHostageZone() throws Exception {
        game.addScore(300);
        Target t = place(50, 13, 20);
        shoot(t);
        assertEquals(0, game.getScore());
        assertEquals(3, t.getPhase());
        game.addScore(800);
        t = place(53, 14, 16);
        shoot(t);
        assertEquals(300, game.getScore());
        assertEquals(1, t.getPhase());
        assertFalse(t.hasSignHitbox());
        shoot(t);
        assertEquals(550, game.getScore());
        assertEquals(1, game.getLastHitZone());
    }

    static void script(int... values) throws Exception {
        ArrayDeque<Integer> q = new ArrayDeque<>();
        for (int v : values) {
            q.add(v);
        }
        Phone.set(MathUtils.class, "r", new Random() {
            public int nextInt() {
                return q.isEmpty() ? super.nextInt() : q.poll();
            }
        });
    }

    // Spawn budget: the first wave ignores it; later counted terrorists spawn only while
    // activeCount < maxTargets - killCount (one held back frees its slot); innocents and
    // power-ups spawn outside it, but nothing spawns once it is full.
    @Test
    public void spawnBudgetHoldsBackCountedTargets() throws Exception {
        Phone.set(game, "maxTargets", 4);
        script(0, 4, 1, 1, 4, 2);
        game.updateStage();
        assertEquals(2, field("activeCount"));
        assertTrue(targets[0].isDone() && targets[1].isDone());
        targets[0].setPhase(0);
        targets[1].setPhase(0);
        game.updateTargets();
        game.updateTargets();
        Phone.set(game, "killCount", 2);
        Phone.set(game, "activeCount", 1);
        script(2, 4, 3, 3, 4, 1);
        game.updateStage();
        assertEquals(53, targets[0].getTargetType());
        assertTrue(targets[0].isDone());
        assertFalse(targets[1].isDone());
        assertEquals(2, field("activeCount"));
        script(4, 0, 1);
        game.updateStage();
        assertFalse(targets[1].isDone());
        assertArrayEquals(new boolean[] {false, false, true, false, false}, (boolean[]) Phone.get(game, "slotOccupied"));
        Phone.set(game, "activeCount", 1);
        game.updateStage();
        assertEquals(2, targets[1].getKind());
        assertTrue(targets[1].isDone());
        assertEquals(1, field("activeCount"));
    }

    // Stage clearing: a finished death counts; the stage clears only when the last one brings
    // killCount to maxTargets.
    @Test
    public void stageClearsOnTheLastCountedKill() throws Exception {
        Phone.set(game, "maxTargets", 2);
        script(0, 4, 1, 1, 4, 2);
        game.updateStage();
        for (Target t : targets) {
            t.startDeath();
            Phone.call(game, "registerKill");
            for (int i = 0; i < 10; i++) {
                SniperGame.setCurrentTime(SniperGame.getCurrentTime() + 50);
                game.updateStage();
            }
            assertEquals(0, t.getPhase());
            assertEquals(t == targets[1], Phone.get(game, "stageCleared"));
        }
        assertEquals(0, field("activeCount"));
    }

    // A sprite's frame range (first 2, count 3) loops over frames 2 to 4 and rewinds to 2.
    @Test
    public void spriteFrameRangeLoopsInItself() {
        targets[0].spawn(1, 53, 0, 0, 0, 1F, 0, game.getCameraRig().getRootGroup(), game.getWorld());
        AnimatedSprite s = targets[0].getSprite();
        s.setFrames(2, 3, true, 50);
        int[] seen = new int[4];
        for (int i = 0; i < 4; i++) {
            s.update(0);
            seen[i] = s.getFrameIndex();
        }
        assertArrayEquals(new int[] {3, 4, 2, 3}, seen);
        s.rewind();
        assertEquals(2, s.getFrameIndex());
    }
}
