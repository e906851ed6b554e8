// Stand-in for the JSR-184 class javax.microedition.m3g.Image2D (made from an lcdui Image).
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int ALPHA = 96, LUMINANCE = 97, LUMINANCE_ALPHA = 98, RGB = 99, RGBA = 100;

    final int format, width, height;

    public Image2D(int format, Object image) {
        Image im = (Image) image;
        this.format = format;
        width = im.getWidth();
        height = im.getHeight();
    }
}
