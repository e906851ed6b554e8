// Stand-in for the JSR-184 class javax.microedition.m3g.Appearance.
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D {
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    /**
     * The count is fixed at two here; real M3G sizes it by the numTextureUnits property.
     */
    Texture2D[] textures = new Texture2D[2];

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    void refs(Vector v) {
        v.addElement(compositingMode);
        v.addElement(polygonMode);
        for (int i = 0; i < textures.length; i++) v.addElement(textures[i]);
    }

    void copied() {
        textures = (Texture2D[]) textures.clone();
    }
}
