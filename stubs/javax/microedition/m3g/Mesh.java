// Stand-in for the JSR-184 class javax.microedition.m3g.Mesh.
package javax.microedition.m3g;

import java.util.Vector;

public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    Mesh() {
    }

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this(vertices, new IndexBuffer[] {submesh}, new Appearance[] {appearance});
    }

    /**
     * This stub stores the arguments as given, without the checks JSR-184 makes: there a null
     * vertex buffer or submesh throws NullPointerException and an empty submesh array throws
     * IllegalArgumentException.
     */
    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
        this.submeshes = submeshes;
        this.appearances = appearances;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    /** Intersects a local-space ray (origin x,y,z,1 then direction x,y,z,0), keeping the nearest hit in r. */
    void hit(float[] ray, RayIntersection r) {
        VertexArray pa = vertices.positions;
        float s = vertices.scale;
        float[] b = vertices.bias, p = new float[9];
        for (int k = 0; k < submeshes.length; k++) {
            if (appearances[k] == null) continue;
            PolygonMode pm = appearances[k].polygonMode;
            int cull = pm == null ? PolygonMode.CULL_BACK : pm.culling;
            float front = pm != null && pm.winding == PolygonMode.WINDING_CW ? -1 : 1;
            int[] tri = submeshes[k].triangles;
            for (int i = 0; i < tri.length; i += 3) {
                for (int j = 0; j < 9; j++) p[j] = pa.values[tri[i + j / 3] * pa.components + j % 3] * s + b[j % 3];
                float e1x = p[3] - p[0], e1y = p[4] - p[1], e1z = p[5] - p[2];
                float e2x = p[6] - p[0], e2y = p[7] - p[1], e2z = p[8] - p[2];
                float px = ray[5] * e2z - ray[6] * e2y, py = ray[6] * e2x - ray[4] * e2z, pz = ray[4] * e2y - ray[5] * e2x;
                float det = e1x * px + e1y * py + e1z * pz;
                // det > 0 when the triangle's counter-clockwise side faces the ray origin.
                if (det == 0 || cull == PolygonMode.CULL_BACK && det * front < 0 || cull == PolygonMode.CULL_FRONT && det * front > 0)
                    continue;
                float tx = ray[0] - p[0], ty = ray[1] - p[1], tz = ray[2] - p[2];
                float u = (tx * px + ty * py + tz * pz) / det;
                if (u < 0 || u > 1) continue;
                float qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
                float v = (ray[4] * qx + ray[5] * qy + ray[6] * qz) / det;
                if (v < 0 || u + v > 1) continue;
                float t = (e2x * qx + e2y * qy + e2z * qz) / det;
                if (t >= 0 && t < r.distance) { r.distance = t; r.intersected = this; }
            }
        }
    }

    void refs(Vector v) {
        v.addElement(vertices);
        for (int i = 0; i < submeshes.length; i++) { v.addElement(submeshes[i]); v.addElement(appearances[i]); }
    }
}
