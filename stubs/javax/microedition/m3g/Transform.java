// Stand-in for the JSR-184 class javax.microedition.m3g.Transform: a 4x4 float matrix, row-major.
package javax.microedition.m3g;

public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public Transform(Transform t) {
        set(t);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1 : 0;
    }

    public void set(Transform t) {
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    /**
     * A shorter array fails here with ArrayIndexOutOfBoundsException, where JSR-184 throws
     * IllegalArgumentException; get(float[]) behaves the same way.
     */
    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform t) {
        mul(t.m);
    }

    private void mul(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < 4; k++) r[i * 4 + j] += m[i * 4 + k] * b[k * 4 + j];
        System.arraycopy(r, 0, m, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        mul(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        mul(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0) return;
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) throw new IllegalArgumentException();
        float x = ax / len, y = ay / len, z = az / len;
        double a = Math.toRadians(angle);
        float c = (float) Math.cos(a), s = (float) Math.sin(a), t = 1 - c;
        mul(new float[] {t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0, 0, 0, 0, 1});
    }

    /** Gauss-Jordan elimination with partial pivoting. */
    public void invert() {
        float[] a = new float[16], r = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int i = 0; i < 16; i++) r[i] = i % 5 == 0 ? 1 : 0;
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int i = c + 1; i < 4; i++) if (Math.abs(a[i * 4 + c]) > Math.abs(a[p * 4 + c])) p = i;
            if (a[p * 4 + c] == 0) throw new ArithmeticException("singular");
            for (int j = 0; j < 4; j++) {
                float t = a[c * 4 + j]; a[c * 4 + j] = a[p * 4 + j]; a[p * 4 + j] = t;
                t = r[c * 4 + j]; r[c * 4 + j] = r[p * 4 + j]; r[p * 4 + j] = t;
            }
            float d = a[c * 4 + c];
            for (int j = 0; j < 4; j++) { a[c * 4 + j] /= d; r[c * 4 + j] /= d; }
            for (int i = 0; i < 4; i++) {
                float f = a[i * 4 + c];
                if (i == c || f == 0) continue;
                for (int j = 0; j < 4; j++) { a[i * 4 + j] -= f * a[c * 4 + j]; r[i * 4 + j] -= f * r[c * 4 + j]; }
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }

    /** Multiplies each (x, y, z, w) vector in the array by this matrix, in place. */
    public void transform(float[] v) {
        // Trailing elements that do not fill a 4-vector are left unchanged here, where JSR-184
        // rejects a length that is not a multiple of 4 with IllegalArgumentException.
        for (int o = 0; o + 3 < v.length; o += 4) {
            float x = v[o], y = v[o + 1], z = v[o + 2], w = v[o + 3];
            for (int i = 0; i < 4; i++) v[o + i] = m[i * 4] * x + m[i * 4 + 1] * y + m[i * 4 + 2] * z + m[i * 4 + 3] * w;
        }
    }
}
