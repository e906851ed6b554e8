// Stand-in for the JSR-184 class javax.microedition.m3g.Transformable: composite = T R S M.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float tx, ty, tz, sx = 1, sy = 1, sz = 1;
    Transform rot = new Transform(), mat = new Transform();

    public void setTranslation(float x, float y, float z) {
        tx = x; ty = y; tz = z;
    }

    public void translate(float x, float y, float z) {
        tx += x; ty += y; tz += z;
    }

    /**
     * A short array throws ArrayIndexOutOfBoundsException here instead of the
     * IllegalArgumentException of JSR-184.
     */
    public void getTranslation(float[] xyz) {
        xyz[0] = tx; xyz[1] = ty; xyz[2] = tz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        Transform r = new Transform();
        r.postRotate(angle, ax, ay, az);
        rot = r;
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        rot.postRotate(angle, ax, ay, az);
    }

    public void setScale(float x, float y, float z) {
        sx = x; sy = y; sz = z;
    }

    public void scale(float x, float y, float z) {
        sx *= x; sy *= y; sz *= z;
    }

    public void setTransform(Transform t) {
        if (t == null) mat.setIdentity(); else mat.set(t);
    }

    public void getTransform(Transform t) {
        t.set(mat);
    }

    public void getCompositeTransform(Transform t) {
        t.setIdentity();
        t.postTranslate(tx, ty, tz);
        t.postMultiply(rot);
        t.postScale(sx, sy, sz);
        t.postMultiply(mat);
    }

    void copied() {
        rot = new Transform(rot);
        mat = new Transform(mat);
    }
}
