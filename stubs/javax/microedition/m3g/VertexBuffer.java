// Stand-in for the JSR-184 class javax.microedition.m3g.VertexBuffer (positions and texture coordinates).
package javax.microedition.m3g;

import java.util.Vector;

public class VertexBuffer extends Object3D {
    VertexArray positions;
    float scale = 1;
    float[] bias = new float[3];
    private VertexArray[] texCoords = new VertexArray[2];
    private float[][] texScaleBias = new float[2][];

    /** Positions are values * scale + bias (bias null: zero). */
    public void setPositions(VertexArray p, float scale, float[] bias) {
        // The component count is not checked here; JSR-184 requires 3 and throws
        // IllegalArgumentException otherwise.
        positions = p;
        this.scale = scale;
        this.bias = bias == null ? new float[3] : new float[] {bias[0], bias[1], bias[2]};
    }

    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null) {
            scaleBias[0] = scale;
            System.arraycopy(bias, 0, scaleBias, 1, 3);
        }
        return positions;
    }

    public void setTexCoords(int index, VertexArray tc, float scale, float[] bias) {
        texCoords[index] = tc;
        texScaleBias[index] = new float[] {scale, bias == null ? 0 : bias[0], bias == null ? 0 : bias[1]};
    }

    void refs(Vector v) {
        v.addElement(positions);
        for (int i = 0; i < texCoords.length; i++) v.addElement(texCoords[i]);
    }

    void copied() {
        texCoords = (VertexArray[]) texCoords.clone();
        texScaleBias = (float[][]) texScaleBias.clone();
    }
}
