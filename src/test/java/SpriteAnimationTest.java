import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpriteAnimationTest {
    // A one-shot animation (5 steps of 100 ms): step ends are inclusive, a time before the start
    // gives step 0, and past the total it is over (-1).
    @Test
    public void oneShotStepsThenEnds() {
        SpriteAnimation a = new SpriteAnimation(null);
        a.loadGradesAnimation();
        a.startTime = 1000;
        assertEquals(0, a.frameIndexAt(1000));
        assertEquals(0, a.frameIndexAt(1100));
        assertEquals(1, a.frameIndexAt(1101));
        assertEquals(4, a.frameIndexAt(1500));
        assertEquals(0, a.frameIndexAt(900));
        assertEquals(-1, a.frameIndexAt(1501));
    }

    // A looping animation (3 steps of 75 ms) wraps past its total and restarts its scan.
    @Test
    public void loopWrapsAndRestartsTheScan() {
        SpriteAnimation a = new SpriteAnimation(null);
        a.loadBladesAnimation();
        a.startTime = 0;
        assertEquals(2, a.frameIndexAt(225));
        assertEquals(0, a.frameIndexAt(300));
        assertEquals(1, a.frameIndexAt(301));
        assertEquals(0, a.frameIndexAt(450));
    }

    // Loading a shorter animation after the last step of a longer one scans it from step 0.
    @Test
    public void loadingRestartsTheScan() {
        SpriteAnimation a = new SpriteAnimation(null);
        a.loadImpactZoneAnimation((short) 0, (short) 0);
        a.startTime = 0;
        assertEquals(5, a.frameIndexAt(550));
        a.loadBladesAnimation();
        assertEquals(0, a.frameIndexAt(10));
    }
}
