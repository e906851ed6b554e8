import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * One of the two recycled targets: a person (kind 1, types 50 to 53) or a power-up (kind 2,
 * types 60 to 63) shown as an upright sprite turned to the camera, or the level's vehicle
 * (kind 3) built from SniperGame.meshes. Phase 0 is out of play, 1 in play, 2 a shot or flinch
 * playing, 3 dying. The vehicle runs in phase -1; SniperGame sets the index of the part that
 * stopped it.
 */
public class Target extends ListNode {
    private static final float PERSON_HEIGHT = 0.3F;
    private static final float POWER_UP_HEIGHT = 0.1F;
    private static final long INNOCENT_MS = 5000L;
    private static final long POWER_UP_MS = 4000L;
    private static final float VEHICLE_SPEED = 0.15F;
    private static final float VEHICLE_RANGE = 1.5F;
    private static final int VEHICLE_AIM_FRAMES = 100;
    // Texture sets of types 60 to 63: life, boom, vest, bullets.
    private static final int[] POWER_UP_TEXTURES = {7, 9, 10, 8};
    // Per type 50 to 53: idle frame, first of two fire frames, first of two flinch frames, first
    // death frame and death frame count. Frame 4 of type 53 is its hostage-hit frame.
    private static final int[][] FRAMES = {{0, 0, 0, 1, 3}, {0, 1, 0, 3, 6}, {0, 1, 3, 5, 3}, {0, 1, 0, 5, 7}};
    // Frames between shots for types 50 to 53; type 50 is unarmed.
    private static final int[] AIM_FRAMES = {0, 90, 120, 75};
    private int index;
    private int kind;
    private int type;
    private int phase;
    private int slot;
    private boolean signHitbox;
    private boolean gunOn;
    private long spawnTime;
    private long lastTime;
    private float x;
    private float y;
    private float z;
    private float dirX;
    private float dirZ;
    private float travel;
    private float speed;
    private AnimatedSprite sprite;
    private AnimatedSprite[] sprites = new AnimatedSprite[SniperGame.TEXTURE_COUNT];
    private Mesh[] parts;
    private FrameCountdown aim;
    private Effect effect;
    private World world;
    private Group anchor;

    public Target(int index) {
        this.index = index;
    }

    /**
     * Puts the target in play at x, y, z. Sprites are built once per texture set (scale and the
     * anchor apply then) and added to the world; the vehicle takes SniperGame.meshes and heads
     * along its local x axis turned by angle degrees.
     */
    public final void spawn(int kind, int type, float x, float y, float z, float scale, float angle, Group anchor, World world) {
        this.kind = kind;
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.world = world;
        this.anchor = anchor;
        if (effect == null) {
            effect = new Effect(anchor, world);
        }

        if (kind == 3) {
            parts = SniperGame.meshes;
            double[] cos = new double[1];
            dirZ = (float) -Cordic.sinCos(angle, cos);
            dirX = (float) cos[0];
            travel = 0.0F;
            speed = VEHICLE_SPEED;
            for (int i = 0; i < parts.length; ++i) {
                SniperMIDlet.placeMesh(x, y, z, scale, angle, parts[i]);
                SniperMIDlet.setMeshFlags(true, true, parts[i]);
            }

            aim = new FrameCountdown(0, VEHICLE_AIM_FRAMES, VEHICLE_AIM_FRAMES, 0);
            phase = -1;
            return;
        }

        int tex = kind == 1 ? type - 50 : POWER_UP_TEXTURES[type - 60];
        if (sprites[tex] == null) {
            // A person's frames are 32 x 64, a power-up's square.
            float height = (kind == 1 ? PERSON_HEIGHT : POWER_UP_HEIGHT) * scale;
            sprites[tex] = new AnimatedSprite(SniperGame.textures[tex], anchor, height, kind == 1 ? 0.5F : 1.0F, true);
            // Upright: tick turns it about the vertical only, so that its width keeps a share of
            // world X at every heading (see getBounds).
            sprites[tex].getMesh().setAlignment(null, Node.NONE, null, Node.NONE);
            world.addChild(sprites[tex].getMesh());
        }

        sprite = sprites[tex];
        sprite.getMesh().setUserObject(kind == 1 ? (Object) new TargetTag(index, type) : new PowerUpTag(index));
        sprite.getMesh().setPickingEnable(true);
        sprite.setPosition(x, y, z);
        sprite.setVisible(true);
        signHitbox = type == 53;
        if (kind == 1) {
            play(FRAMES[type - 50][0], 1, true);
            aim = new FrameCountdown(0, AIM_FRAMES[type - 50], AIM_FRAMES[type - 50], 0);
        }

        phase = 1;
    }

    // Tags each vehicle part with its kind; breakable parts take hits shots to give way.
    public final void setConfig(int[] kinds, int hits) {
        for (int i = 0; i < parts.length; ++i) {
            parts[i].setUserObject(new PartTag(index, kinds[i], i, hits));
        }
    }

    // Starts the vehicle's clock.
    public final void setStartTime(long timeMs) {
        lastTime = timeMs;
    }

    // Starts the stay of an innocent or a power-up.
    public final void setSpawnTime(long timeMs) {
        spawnTime = timeMs;
    }

    // Whether the vehicle carries a gun that shoots at the player.
    public final void setFlag(boolean b) {
        gunOn = b;
    }

    public final void setSlot(int s) {
        slot = s;
    }

    public final int getSlot() {
        return slot;
    }

    // True while the target is in play; the vehicle only while it runs.
    public final boolean isDone() {
        return kind == 3 ? phase < 0 : phase != 0;
    }

    // Out of play; the vehicle's parts are hidden and cannot be shot.
    public final void release() {
        phase = 0;
        if (kind == 3) {
            for (int i = 0; i < parts.length; ++i) {
                SniperMIDlet.setMeshFlags(false, false, parts[i]);
            }
        }
    }

    // Hides the sprite of a released person or power-up and stops it being picked.
    public final void beginFall() {
        sprite.setVisible(false);
        sprite.setPlaying(false);
        sprite.getMesh().setPickingEnable(false);
    }

    public final int getKind() {
        return kind;
    }

    public final int getTargetType() {
        return type;
    }

    public final AnimatedSprite getSprite() {
        return sprite;
    }

    public final int getPhase() {
        return phase;
    }

    public final void setPhase(int p) {
        phase = p;
    }

    // Ends a shot or a flinch (phase 2): back to the idle frame.
    public final void finishDeath() {
        phase = 1;
        play(FRAMES[type - 50][0], 1, true);
    }

    // Plays the death frames (phase 3); a dying person can no longer be shot.
    public final void startDeath() {
        phase = 3;
        sprite.getMesh().setPickingEnable(false);
        play(FRAMES[type - 50][3], FRAMES[type - 50][4], false);
    }

    // Drives the running vehicle out to VEHICLE_RANGE along its heading and back, so it stays
    // in reach until a breakable part stops it.
    public final void startExit() {
        long now = SniperGame.getCurrentTime();
        if (phase >= 0) {
            return;
        }

        travel += speed * (float) (now - lastTime) / 1000.0F;
        lastTime = now;
        if (travel > VEHICLE_RANGE || travel < 0.0F) {
            travel = travel < 0.0F ? 0.0F : VEHICLE_RANGE;
            speed = -speed;
        }

        for (int i = 0; i < parts.length; ++i) {
            parts[i].setTranslation(x + dirX * travel, y, z + dirZ * travel);
        }
    }

    // The vehicle's run is over: it leaves play like a released target.
    public final void finish() {
        release();
    }

    // A blast reaches the target: an armed person dies, the vehicle's gun falls silent.
    public final void trigger() {
        if (kind == 3) {
            gunOn = false;
        } else {
            startDeath();
        }
    }

    // Terrorists while alive, and the vehicle while its gun is on.
    public final boolean isArmed() {
        return kind == 3 ? gunOn : kind == 1 && type > 50 && (phase == 1 || phase == 2);
    }

    // A survived hit on type 52: it staggers and its next shot starts over.
    public final void flinch() {
        phase = 2;
        aim.reset(aim.getFrameCount());
        play(FRAMES[type - 50][2], 2, false);
    }

    public final boolean hasSignHitbox() {
        return signHitbox;
    }

    public final void setSignHitbox(boolean b) {
        signHitbox = b;
    }

    // The spawn point (a sprite's bottom), or where the vehicle has got to.
    public final Vec3 getPosition() {
        return kind == 3 ? new Vec3(x + dirX * travel, y, z + dirZ * travel) : new Vec3(x, y, z);
    }

    // The centre of a sprite; the vehicle's parts move as one, so any part gives its position.
    public final Vec3 getPartPosition(int part) {
        return kind == 3 ? getPosition() : new Vec3(x, y + sprite.getSize(), z);
    }

    /**
     * The sprite's bottom-left (min) and top-right (max) corners as drawn now (a person has the
     * one part, 0). findHitZone measures a hit from min's X over the X distance to max: on the
     * upright sprite both shrink alike as it turns, so the ratio is the place across its width.
     */
    public final Bounds getBounds(int part) {
        Transform t = new Transform();
        sprite.getMesh().getCompositeTransform(t);
        float[] v = {-1, -1, 0, 1, 1, 1, 0, 1};
        t.transform(v);
        return new Bounds(new Vec3(v[0], v[1], v[2]), new Vec3(v[4], v[5], v[6]));
    }

    // Each hit on a breakable part, whichever it is, halves the vehicle's speed.
    public final void damagePart(int part) {
        speed *= 0.5F;
    }

    /**
     * Asked every frame. An armed target fires when its countdown runs out: the flash shows and a
     * person plays its fire frames. Only a shooter in view reaches the player.
     */
    public final boolean isHit(Camera cam, Transform ct) {
        tick(SniperGame.getCurrentTime());
        if (!isArmed() || phase != (kind == 3 ? -1 : 1) || aim.advance()) {
            return false;
        }

        aim.reset(aim.getFrameCount());
        Vec3 p = getPartPosition(-1);
        effect.fire(p.getX(), p.getY(), p.getZ());
        if (kind == 1) {
            phase = 2;
            play(FRAMES[type - 50][1], 2, false);
        }

        return project(cam, ct) != null;
    }

    /**
     * Rings an armed shooter in view. The ring closes in as its next shot nears, and is larger in
     * the scope where the target looks larger.
     */
    public final void draw(Graphics g, Camera cam, Transform ct, boolean zoomed) {
        int[] s = isArmed() && isDone() ? project(cam, ct) : null;
        if (s != null) {
            int r = (int) ((zoomed ? 30.0F : 10.0F) * aim.getProgress()) + 3;
            g.setColor(0xFF0000);
            g.drawArc(s[0] - r, s[1] - r, 2 * r, 2 * r, 0, 360);
        }
    }

    /**
     * Steps the muzzle flash, turns the sprite to face the camera's heading and ends the stay of
     * an innocent or a power-up after its time.
     */
    public final void tick(long timeMs) {
        if (effect != null) {
            effect.tick();
        }

        if (sprite != null) {
            Transform t = new Transform();
            float[] m = new float[16];
            anchor.getCompositeTransform(t);
            t.get(m);
            sprite.getMesh().setOrientation((float) Math.toDegrees(Math.atan2(m[2], m[10])), 0, 1, 0);
        }

        if (phase == 1 && (kind == 2 || type == 50) && timeMs - spawnTime > (kind == 2 ? POWER_UP_MS : INNOCENT_MS)) {
            phase = 0;
        }
    }

    public final void dispose() {
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null) {
                world.removeChild(sprites[i].getMesh());
            }
        }

        if (effect != null) {
            effect.dispose();
        }

        sprites = null;
        sprite = null;
        parts = null;
        aim = null;
        effect = null;
        world = null;
    }

    private final void play(int first, int count, boolean loop) {
        sprite.setFrames(first, count, loop, 50);
        sprite.setPlaying(true);
    }

    // The screen point of the target's centre, or null when it is behind the camera or off the
    // 208 x 140 view.
    private final int[] project(Camera cam, Transform ct) {
        Vec3 p = getPartPosition(-1);
        float[] v = {p.getX(), p.getY(), p.getZ(), 1};
        int[] s = MathUtils.projectToScreen(v, cam, ct);
        return v[3] > 0 && s[0] >= 0 && s[0] < 208 && s[1] >= 0 && s[1] < 140 ? s : null;
    }
}
