import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

import org.junit.Test;

public class MathRulesTest {
    // Cordic sin/cos (vehicle heading), atan (camera view angle) and asin/acos at their ends
    // (where the root of 0 is taken) in degrees match Math.
    @Test
    public void cordicMatchesMath() {
        for (int deg = -90; deg <= 90; deg += 5) {
            double[] cos = new double[1];
            double sin = Cordic.sinCos(deg, cos);
            assertEquals(Math.sin(Math.toRadians(deg)), sin, 1e-4);
            assertEquals(Math.cos(Math.toRadians(deg)), cos[0], 1e-4);
        }
        for (double v = -1.5; v <= 1.5; v += 0.25) {
            assertEquals(Math.toDegrees(Math.atan(v)), Cordic.atan(v), 1e-3);
        }
        assertEquals(0.0, MathUtils.sqrt(0F), 0.0);
        assertEquals(90.0, Cordic.asin(1.0), 1e-3);
        assertEquals(0.0, Cordic.acos(1.0), 1e-3);
    }

    // randomInt covers min..max, both ends included.
    @Test
    public void randomIntCoversItsRange() {
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 2000; i++) {
            int v = MathUtils.randomInt(43, 47);
            assertTrue(v >= 43 && v <= 47);
            seen[v - 43] = true;
        }
        assertArrayEquals(new boolean[] {true, true, true, true, true}, seen);
    }

    // lerp clamps its weight to 0..1 and truncates the int blend.
    @Test
    public void lerpClampsTheWeight() {
        assertEquals(255, MathUtils.lerpInt(255, 0, -0.5F));
        assertEquals(0, MathUtils.lerpInt(255, 0, 1.5F));
        assertEquals(128, MathUtils.lerpInt(255, 0, 0.498F));
        assertEquals(31.5F, MathUtils.lerpFloat(60F, 3F, 0.5F), 1e-5);
        assertEquals(3F, MathUtils.lerpFloat(60F, 3F, 2F), 0F);
    }

    // projectToScreen: view centre is (104, 70), right is +x, up is -y, and the camera transform
    // is undone first.
    @Test
    public void projectsThroughTheCamera() {
        Camera cam = new Camera();
        cam.setPerspective(60F, 208F / 140F, 0.1F, 30F);
        Transform ct = new Transform();
        assertArrayEquals(new int[] {104, 70}, MathUtils.projectToScreen(new float[] {0, 0, -5, 1}, cam, ct));
        double ndc = Math.sqrt(3) / (208.0 / 140) / 5;
        assertArrayEquals(new int[] {(int) (104 + 104 * ndc), 70}, MathUtils.projectToScreen(new float[] {1, 0, -5, 1}, cam, ct));
        assertArrayEquals(new int[] {104, (int) (70 - 70 * Math.sqrt(3) / 5)}, MathUtils.projectToScreen(new float[] {0, 1, -5, 1}, cam, ct));
        ct.postTranslate(1, 0, 0);
        assertArrayEquals(new int[] {104, 70}, MathUtils.projectToScreen(new float[] {1, 0, -5, 1}, cam, ct));
    }

    // multiplyMatrices: row-major an x am by bn x bm; mismatched inner sizes give null.
    @Test
    public void multipliesRowMajorMatrices() {
        float[] a = {1, 2, 3, 4, 5, 6};
        float[] b = {7, 8, 9, 10, 11, 12};
        assertArrayEquals(new float[] {58, 64, 139, 154}, MathUtils.multiplyMatrices(a, b, 2, 3, 3, 2), 0F);
        assertNull(MathUtils.multiplyMatrices(a, b, 2, 3, 2, 3));
    }
}
