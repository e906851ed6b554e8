// Stand-in for the JSR-184 class javax.microedition.m3g.CompositingMode.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64, ALPHA_ADD = 65, MODULATE = 66, MODULATE_X2 = 67, REPLACE = 68;

    int blending = REPLACE;

    /**
     * There is no check here; real M3G throws IllegalArgumentException for other modes.
     */
    public void setBlending(int mode) {
        blending = mode;
    }
}
