// Stand-in for the JSR-184 class javax.microedition.m3g.Loader: reads uncompressed M3G files
// holding World, Group, Mesh, VertexArray, VertexBuffer, TriangleStripArray, Appearance and
// PolygonMode objects.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Adler32;

public class Loader {
    private static final byte[] ID = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    private final byte[] d;
    private int pos;
    private final Vector objects = new Vector();
    private final Vector referenced = new Vector();

    private Loader(byte[] data) {
        d = data;
    }

    /** Loads a resource from the class path; returns the objects no other object references. */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) throw new IOException("not found: " + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return new Loader(out.toByteArray()).read();
    }

    private Object3D[] read() throws IOException {
        for (int i = 0; i < ID.length; i++) if (d.length <= i || d[i] != ID[i]) throw new IOException("not an M3G file");
        pos = ID.length;
        objects.addElement(null); // index 0 is the null reference
        while (pos < d.length) {
            int start = pos;
            // Compressed sections are refused with IOException here, whereas real M3G inflates
            // zlib-compressed ones.
            if (u8() != 0) throw new IOException("compressed section");
            int end = start + u32() - 4;
            u32();
            Adler32 sum = new Adler32();
            sum.update(d, start, end - start);
            while (pos < end) {
                int type = u8(), next = u32();
                next += pos;
                objects.addElement(object(type));
                pos = next;
            }
            pos = end;
            if ((int) sum.getValue() != u32()) throw new IOException("bad checksum");
        }
        Vector roots = new Vector();
        for (int i = 0; i < objects.size(); i++)
            if (objects.elementAt(i) != null && !referenced.contains(objects.elementAt(i))) roots.addElement(objects.elementAt(i));
        Object3D[] r = new Object3D[roots.size()];
        roots.copyInto(r);
        return r;
    }

    private Object3D object(int type) throws IOException {
        switch (type) {
            case 0: // header: version 1.0 expected; the rest is not needed
                if (u8() != 1) throw new IOException("M3G version");
                return null;
            case 3: {
                Appearance a = new Appearance();
                obj(a);
                // Layer, fog and material are read and dropped here; real M3G sets them on the
                // Appearance.
                u8(); // layer
                a.compositingMode = (CompositingMode) ref();
                ref(); // fog
                a.polygonMode = (PolygonMode) ref();
                ref(); // material
                for (int i = 0, n = u32(); i < n; i++) a.textures[i] = (Texture2D) ref();
                return a;
            }
            case 8: {
                PolygonMode p = new PolygonMode();
                obj(p);
                p.culling = u8();
                // Shading and lighting flags are discarded in this stub, unlike real M3G, which
                // applies them.
                u8(); // shading
                p.winding = u8();
                pos += 2; // two-sided and local camera lighting
                p.perspectiveCorrection = u8() != 0;
                return p;
            }
            case 9:
                return group(new Group());
            case 11: {
                Object3D tmp = new Group();
                obj(tmp);
                int enc = u8(), first = 0;
                int[] idx = null;
                if (enc < 128) {
                    first = enc == 0 ? u32() : enc == 1 ? u8() : u16();
                } else {
                    idx = new int[u32()];
                    for (int i = 0; i < idx.length; i++) idx[i] = enc == 128 ? u32() : enc == 129 ? u8() : u16();
                }
                int[] strips = new int[u32()];
                for (int i = 0; i < strips.length; i++) strips[i] = u32();
                TriangleStripArray t = idx == null ? new TriangleStripArray(first, strips) : new TriangleStripArray(idx, strips);
                t.userID = tmp.userID;
                t.userObject = tmp.userObject;
                return t;
            }
            case 14: {
                Mesh m = new Mesh();
                node(m);
                m.vertices = (VertexBuffer) ref();
                int n = u32();
                m.submeshes = new IndexBuffer[n];
                m.appearances = new Appearance[n];
                for (int i = 0; i < n; i++) {
                    m.submeshes[i] = (IndexBuffer) ref();
                    m.appearances[i] = (Appearance) ref();
                }
                return m;
            }
            case 20: {
                Object3D tmp = new Group();
                obj(tmp);
                int size = u8(), comps = u8(), enc = u8(), count = u16();
                VertexArray va = new VertexArray(count, comps, size);
                va.userID = tmp.userID;
                va.userObject = tmp.userObject;
                short[] v = va.values;
                for (int i = 0; i < v.length; i++) {
                    v[i] = (short) (size == 1 ? (byte) u8() : u16());
                    if (enc == 1 && i >= comps) v[i] = (short) (size == 1 ? (byte) (v[i] + v[i - comps]) : v[i] + v[i - comps]);
                }
                return va;
            }
            case 21: {
                VertexBuffer vb = new VertexBuffer();
                obj(vb);
                // The default colour, normals and colours are skipped here; real M3G stores them
                // in the VertexBuffer.
                pos += 4; // default colour
                VertexArray p = (VertexArray) ref();
                float[] bias = {f32(), f32(), f32()};
                vb.setPositions(p, f32(), bias);
                ref(); // normals
                ref(); // colours
                for (int i = 0, n = u32(); i < n; i++) {
                    VertexArray tc = (VertexArray) ref();
                    float[] b = {f32(), f32(), f32()};
                    vb.setTexCoords(i, tc, f32(), b);
                }
                return vb;
            }
            case 22: {
                World w = (World) group(new World());
                w.setActiveCamera((Camera) ref());
                // The Background is dropped here, whereas real M3G sets it on the World.
                ref(); // background
                return w;
            }
            default:
                // Types other than these cases throw here; real M3G also reads cameras, lights,
                // textures and images.
                throw new IOException("unsupported M3G object type " + type);
        }
    }

    private void obj(Object3D o) throws IOException {
        o.userID = u32();
        // Animation tracks are referenced but never attached here; real M3G binds them to the
        // object.
        for (int i = 0, n = u32(); i < n; i++) ref(); // animation tracks
        int n = u32();
        if (n > 0) {
            Hashtable params = new Hashtable();
            for (int i = 0; i < n; i++) {
                Integer id = new Integer(u32());
                byte[] value = new byte[u32()];
                System.arraycopy(d, pos, value, 0, value.length);
                pos += value.length;
                params.put(id, value);
            }
            o.userObject = params;
        }
    }

    private void node(Node n) throws IOException {
        obj(n);
        if (u8() != 0) {
            n.setTranslation(f32(), f32(), f32());
            n.setScale(f32(), f32(), f32());
            n.setOrientation(f32(), f32(), f32(), f32());
        }
        if (u8() != 0) {
            float[] m = new float[16];
            for (int i = 0; i < 16; i++) m[i] = f32();
            n.mat.set(m);
        }
        n.rendering = u8() != 0;
        n.picking = u8() != 0;
        // The alpha factor is ignored here, unlike real M3G, which sets it on the node.
        u8(); // alpha factor
        n.scope = u32();
        if (u8() != 0) {
            int zt = u8(), yt = u8();
            n.setAlignment((Node) ref(), zt, (Node) ref(), yt);
        }
    }

    private Group group(Group g) throws IOException {
        node(g);
        for (int i = 0, n = u32(); i < n; i++) g.addChild((Node) ref());
        return g;
    }

    private Object3D ref() throws IOException {
        int i = u32();
        if (i < 0 || i >= objects.size()) throw new IOException("bad object index " + i);
        Object3D o = (Object3D) objects.elementAt(i);
        if (o != null) referenced.addElement(o);
        return o;
    }

    private int u8() {
        return d[pos++] & 0xFF;
    }

    private int u16() {
        return u8() | u8() << 8;
    }

    private int u32() {
        return u16() | u16() << 16;
    }

    private float f32() {
        return Float.intBitsToFloat(u32());
    }
}
