// Stand-in for the JSR-184 class javax.microedition.m3g.VertexArray (8- or 16-bit components).
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    final short[] values;
    final int components, componentSize;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        values = new short[numVertices * numComponents];
        components = numComponents;
        this.componentSize = componentSize;
    }

    public int getVertexCount() {
        return values.length / components;
    }

    /**
     * componentSize is not checked; JSR-184 throws IllegalStateException unless it is 2 here, 1
     * for bytes.
     */
    public void set(int firstVertex, int numVertices, short[] v) {
        System.arraycopy(v, 0, values, firstVertex * components, numVertices * components);
    }

    public void set(int firstVertex, int numVertices, byte[] v) {
        for (int i = 0; i < numVertices * components; i++) values[firstVertex * components + i] = v[i];
    }

    public void get(int firstVertex, int numVertices, short[] v) {
        System.arraycopy(values, firstVertex * components, v, 0, numVertices * components);
    }
}
