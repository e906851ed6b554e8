import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

/** Plays a level through the scope canvas's keys: zoom, steer the aim onto a world point, fire. */
final class LevelPlay {
    static ScopeCanvas canvas() {
        return (ScopeCanvas) Phone.screen();
    }

    static SniperGame game() throws Exception {
        return (SniperGame) Phone.get(canvas(), "game");
    }

    static CameraController cam() throws Exception {
        return game().getCameraRig();
    }

    static Target[] targets() throws Exception {
        return (Target[]) Phone.get(game(), "targets");
    }

    static int num(String field) throws Exception {
        return (Integer) Phone.get(game(), field);
    }

    static boolean flag(String field) throws Exception {
        return (Boolean) Phone.get(game(), field);
    }

    /** Waits for the loaded level to take keys (canvas state 3). */
    static void waitPlay() throws Exception {
        Phone.waitFor("level in play", 20000, () -> Phone.screen() instanceof ScopeCanvas && canvas().getState() == 3);
    }

    /** Holds a key for ms, so the game's frame loop sees it. */
    static void hold(int key, long ms) {
        Phone.display().keyPressed(key);
        Phone.pause(ms);
        Phone.display().keyReleased(key);
        Phone.pause(30);
    }

    static void zoomIn() throws Exception {
        Phone.waitFor("zoomed in", 8000, () -> {
            if (cam().getState() == 0 && !game().isCameraBusy()) {
                hold(Phone.FIRE, 60);
            }
            return cam().getState() == 2;
        });
    }

    /** The world point drawn at cell (cx, cy) of a target's 32x64 sprite grid: its quad spans -1..1, row 0 at the top. */
    static float[] cell(Target t, float cx, float cy) {
        Transform m = new Transform();
        t.getSprite().getMesh().getCompositeTransform(m);
        float[] p = {cx / 16 - 1, 1 - cy / 32, 0, 1};
        m.transform(p);
        return p;
    }

    interface Point {
        float[] get() throws Exception;
    }

    /** Zoomed in, steers the camera with the arrow keys until its ray points at p; false once still fails. */
    static boolean aimAt(Point point, Phone.Check still, double tolerance) throws Exception {
        CameraController c = cam();
        for (int i = 0; i < 300 && still.ok() && c.getState() == 2; i++) {
            double[] e = error(c, point.get());
            int axis = Math.abs(e[0]) >= Math.abs(e[1]) ? 0 : 1;
            if (Math.abs(e[axis]) < tolerance) {
                return true;
            }
            int key = axis == 0 ? (e[0] > 0 ? Phone.LEFT : Phone.RIGHT) : (e[1] > 0 ? Phone.UP : Phone.DOWN);
            double first = e[axis];
            long start = System.currentTimeMillis();
            Phone.display().keyPressed(key);
            while (System.currentTimeMillis() - start < 3000 && still.ok()) {
                Phone.pause(2);
                double now = error(c, point.get())[axis];
                double step = 0.1 * (1 + (System.currentTimeMillis() - start) / 250);
                if (now * first <= 0 || now != first && Math.abs(now) < 1.5 * step) {
                    break;
                }
            }
            Phone.display().keyReleased(key);
            Phone.pause(40);
        }
        return false;
    }

    /** Yaw and pitch, in degrees, still to turn for the camera to face p. */
    static double[] error(CameraController c, float[] p) {
        float[] o = c.getPosition();
        double x = p[0] - o[0], y = p[1] - o[1], z = p[2] - o[2];
        double yaw = Math.toDegrees(Math.atan2(-x, -z)) - c.getYaw();
        return new double[] {((yaw % 360) + 540) % 360 - 180, Math.toDegrees(Math.atan2(y, Math.hypot(x, z))) - c.getPitch()};
    }

    /** Fires once from the zoomed scope. */
    static void fire() {
        hold(Phone.FIRE, 60);
    }

    /** Reloads when the magazine is empty, zooms in, aims at cell (cx, cy) of t while it stays in play, fires. */
    static boolean shoot(Target t, float cx, float cy) throws Exception {
        int kind = t.getKind();
        return shoot(() -> cell(t, cx, cy), () -> t.getPhase() == 1 && t.getKind() == kind, 0.08);
    }

    static boolean shoot(Point p, Phone.Check still, double tolerance) throws Exception {
        if (game().getAmmo() == 0) {
            hold(Canvas.KEY_NUM9, 60);
            Phone.waitFor("reloaded", 6000, () -> game().getAmmo() == 6 && !cam().isActive());
        }
        zoomIn();
        if (!aimAt(p, still, tolerance)) {
            return false;
        }
        fire();
        Phone.waitFor("shot resolved", 2000, () -> !flag("pendingShot"));
        return true;
    }

    /** A point on the mesh's surface that the camera's ray reaches first, found over a grid of its box from the centre out. */
    static Point visible(Mesh mesh) throws Exception {
        float[] sb = new float[4];
        javax.microedition.m3g.VertexArray a = mesh.getVertexBuffer().getPositions(sb);
        short[] v = new short[a.getVertexCount() * 3];
        a.get(0, v.length / 3, v);
        float[] lo = {1e9F, 1e9F, 1e9F}, hi = {-1e9F, -1e9F, -1e9F};
        for (int i = 0; i < v.length; i++) {
            lo[i % 3] = Math.min(lo[i % 3], v[i] * sb[0] + sb[1 + i % 3]);
            hi[i % 3] = Math.max(hi[i % 3], v[i] * sb[0] + sb[1 + i % 3]);
        }
        Transform m = new Transform();
        mesh.getCompositeTransform(m);
        float[] o = cam().getPosition();
        for (int k = 0; k < 875; k++) {
            if (Math.abs(k % 5 - 2) + Math.abs(k / 5 % 5 - 2) + Math.abs(k / 25 % 5 - 2) != k / 125) {
                continue;
            }
            float[] w = new float[4];
            for (int i = 0, f = k; i < 3; i++, f /= 5) {
                w[i] = lo[i] + (hi[i] - lo[i]) * (0.1F + 0.2F * (f % 5));
            }
            w[3] = 1;
            m.transform(w);
            javax.microedition.m3g.RayIntersection r = new javax.microedition.m3g.RayIntersection();
            if (game().getWorld().pick(-1, o[0], o[1], o[2], w[0] - o[0], w[1] - o[1], w[2] - o[2], r) && r.getIntersected() == mesh) {
                float[] q = new float[4];
                for (int i = 0; i < 3; i++) {
                    q[i] = o[i] + (w[i] - o[i]) * r.getDistance();
                }
                q[3] = 1;
                Transform inv = new Transform(m);
                inv.invert();
                inv.transform(q);
                return () -> {
                    Transform t = new Transform();
                    mesh.getCompositeTransform(t);
                    float[] p = q.clone();
                    t.transform(p);
                    return p;
                };
            }
        }
        throw new AssertionError("mesh out of sight");
    }

    /** The first armed terrorist in play, waiting up to ms for one to spawn. */
    static Target terrorist(long ms) throws Exception {
        Phone.waitFor("a terrorist", ms, () -> ready() && find(1) != null);
        return find(1);
    }

    /** A target of the kind in play (a terrorist only while armed, one whose head is in clear sight first; the vehicle while it runs), or null. */
    static Target find(int kind) throws Exception {
        Target found = null;
        for (Target t : targets()) {
            if (t.getKind() == kind && (kind == 3 ? t.getPhase() < 0 : t.getPhase() == 1 && (kind != 1 || t.isArmed()))) {
                if (kind != 1 || found == null) {
                    found = t;
                }
                float[] o = cam().getPosition(), w = cell(t, 14, 11);
                javax.microedition.m3g.RayIntersection r = new javax.microedition.m3g.RayIntersection();
                if (kind != 1 || game().getWorld().pick(-1, o[0], o[1], o[2], w[0] - o[0], w[1] - o[1], w[2] - o[2], r) && r.getIntersected() == t.getSprite().getMesh()) {
                    return t;
                }
            }
        }
        return found;
    }

    static boolean ready() throws Exception {
        return Phone.screen() instanceof ScopeCanvas && canvas().getState() == 3 && cam().isPlaying() && !game().isStageEnding();
    }

    /** Plays on, killing terrorists by a head shot, until stop holds. */
    static void play(long ms, Phone.Check stop) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!stop.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out playing the level");
            }
            Target t = ready() ? find(1) : null;
            if (t != null) {
                shoot(t, 14, 11);
            } else {
                Phone.pause(50);
            }
        }
    }
}
