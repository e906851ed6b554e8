// Stand-in for the JSR-184 class javax.microedition.m3g.RayIntersection.
package javax.microedition.m3g;

public class RayIntersection {
    Node intersected;
    float distance;

    public Node getIntersected() {
        return intersected;
    }

    /** Distance from the ray origin, in units of the ray direction's length. */
    public float getDistance() {
        return distance;
    }
}
