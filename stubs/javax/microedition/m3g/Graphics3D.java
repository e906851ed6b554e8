// Stand-in for the JSR-184 class javax.microedition.m3g.Graphics3D: render() only clears the
// bound lcdui Graphics (its clip area) to black, the colour of a World without a Background.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target) {
        bindTarget(target, true, 0);
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) throw new IllegalStateException("target already bound");
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void render(World world) {
        if (target == null || world.getActiveCamera() == null) throw new IllegalStateException();
        int c = target.getColor();
        target.setColor(0);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        target.setColor(c);
    }
}
