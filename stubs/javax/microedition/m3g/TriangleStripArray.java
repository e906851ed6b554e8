// Stand-in for the JSR-184 class javax.microedition.m3g.TriangleStripArray.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this(null, firstIndex, stripLengths);
    }

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this(indices, 0, stripLengths);
    }

    private TriangleStripArray(int[] indices, int first, int[] stripLengths) {
        int n = 0, k = 0, o = 0;
        for (int i = 0; i < stripLengths.length; i++) n += stripLengths[i] - 2;
        triangles = new int[n * 3];
        for (int i = 0; i < stripLengths.length; o += stripLengths[i++]) {
            for (int j = 0; j + 2 < stripLengths[i]; j++) {
                // Every second triangle of a strip swaps its first two vertices to keep the winding.
                for (int c = 0; c < 3; c++) {
                    int v = o + j + (c == 2 ? 2 : (c ^ (j & 1)));
                    triangles[k++] = indices == null ? first + v : indices[v];
                }
            }
        }
    }
}
