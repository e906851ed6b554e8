// Stand-in for the JSR-184 class javax.microedition.m3g.Object3D.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {
    int userID;
    Object userObject;

    public void setUserID(int id) {
        userID = id;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserObject(Object o) {
        userObject = o;
    }

    public Object getUserObject() {
        return userObject;
    }

    /** This object or one reachable through its references with the given user ID, or null. */
    public Object3D find(int id) {
        if (userID == id) return this;
        Vector v = new Vector();
        refs(v);
        for (int i = 0; i < v.size(); i++) {
            Object3D o = v.elementAt(i) == null ? null : ((Object3D) v.elementAt(i)).find(id);
            if (o != null) return o;
        }
        return null;
    }

    /** Adds the objects this one references (null entries allowed). */
    void refs(Vector v) {
    }

    public Object3D duplicate() {
        try {
            Object3D o = (Object3D) clone();
            o.copied();
            return o;
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }

    /** Fixes up a fresh shallow copy made by duplicate(). */
    void copied() {
    }
}
