// Stand-in for the JSR-184 class javax.microedition.m3g.PolygonMode.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160, CULL_FRONT = 161, CULL_NONE = 162;
    public static final int SHADE_FLAT = 164, SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168, WINDING_CW = 169;

    int culling = CULL_BACK, winding = WINDING_CCW;
    boolean perspectiveCorrection;

    /**
     * Any value is stored; JSR-184 rejects unknown modes with IllegalArgumentException.
     */
    public void setCulling(int mode) {
        culling = mode;
    }

    public int getCulling() {
        return culling;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
