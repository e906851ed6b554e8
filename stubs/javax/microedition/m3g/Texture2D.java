// Stand-in for the JSR-184 class javax.microedition.m3g.Texture2D.
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable {
    public static final int FILTER_BASE_LEVEL = 208, FILTER_LINEAR = 209, FILTER_NEAREST = 210;
    public static final int FUNC_ADD = 224, FUNC_BLEND = 225, FUNC_DECAL = 226, FUNC_MODULATE = 227, FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240, WRAP_REPEAT = 241;

    final Image2D image;
    int blending = FUNC_MODULATE, wrapS = WRAP_REPEAT, wrapT = WRAP_REPEAT;
    int levelFilter = FILTER_BASE_LEVEL, imageFilter = FILTER_NEAREST;

    /** The image's sides must be powers of two. */
    public Texture2D(Image2D image) {
        int w = image.width, h = image.height;
        if ((w & (w - 1)) != 0 || (h & (h - 1)) != 0) throw new IllegalArgumentException();
        this.image = image;
    }

    /**
     * Unlike JSR-184, invalid constants are stored without IllegalArgumentException; setWrapping
     * and setFiltering behave the same way.
     */
    public void setBlending(int func) {
        blending = func;
    }

    public void setWrapping(int s, int t) {
        wrapS = s;
        wrapT = t;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    void refs(Vector v) {
        v.addElement(image);
    }
}
