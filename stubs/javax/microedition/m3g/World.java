// Stand-in for the JSR-184 class javax.microedition.m3g.World.
package javax.microedition.m3g;

public class World extends Group {
    private Camera activeCamera;

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }
}
