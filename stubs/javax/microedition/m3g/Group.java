// Stand-in for the JSR-184 class javax.microedition.m3g.Group.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    Vector children = new Vector();

    public void addChild(Node child) {
        // Real M3G also refuses a World or an ancestor of this group; this stub does not.
        if (child.parent != null || child == this) throw new IllegalArgumentException();
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) child.parent = null;
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    /**
     * Finds the nearest triangle of a pickable Mesh in scope hit by the ray given in this
     * group's coordinates; the distance is in units of the direction's length.
     */
    public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri) {
        RayIntersection r = new RayIntersection();
        r.distance = Float.MAX_VALUE;
        pick(new Transform(), scope, new float[] {ox, oy, oz, 1, dx, dy, dz, 0}, r);
        if (r.intersected == null) return false;
        // Only the node and the distance are set here; real M3G also fills in submesh, texture and
        // normal data.
        if (ri != null) { ri.intersected = r.intersected; ri.distance = r.distance; }
        return true;
    }

    private void pick(Transform toThis, int scope, float[] ray, RayIntersection r) {
        for (int i = 0; i < children.size(); i++) {
            Node n = (Node) children.elementAt(i);
            if (!n.picking) continue;
            Transform t = new Transform(), c = new Transform();
            n.getCompositeTransform(c);
            t.set(toThis);
            t.postMultiply(c);
            if (n instanceof Group) {
                ((Group) n).pick(t, scope, ray, r);
            } else if (n instanceof Mesh && (n.scope & scope) != 0) {
                try {
                    t.invert();
                } catch (ArithmeticException e) {
                    continue;
                }
                float[] local = new float[8];
                System.arraycopy(ray, 0, local, 0, 8);
                t.transform(local);
                ((Mesh) n).hit(local, r);
            }
        }
    }

    void doAlign(Node ref) {
        super.doAlign(ref);
        for (int i = 0; i < children.size(); i++) ((Node) children.elementAt(i)).doAlign(ref);
    }

    void refs(Vector v) {
        for (int i = 0; i < children.size(); i++) v.addElement(children.elementAt(i));
    }

    void copied() {
        super.copied();
        Vector old = children;
        children = new Vector();
        for (int i = 0; i < old.size(); i++) addChild((Node) ((Node) old.elementAt(i)).duplicate());
    }
}
