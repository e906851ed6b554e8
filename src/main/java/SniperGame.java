/*
 * Runs one stage of a 3D sniper round on an M3G World. The constructor loads textures and builds
 * the scene: skybox, camera rig, two reusable targets, per-terrain meshes, buildings, parks and
 * effect sprites. Each frame, updateFrame(long) then drives either a demo camera loop or the full
 * round. Keys arrive through queueKey as flags in pendingKeys, and updateFrame() turns them into
 * menu choices, zoom toggles, queued shots or reload requests; a queued shot is resolved later in
 * the same round update by a ray pick from the camera, which scores the hit zone and updates the
 * static hit, miss and headshot counters. Targets cycle through a ring: spawnTargets takes them
 * from the head into free spawn slots while the budget maxTargets minus killCount has room, and
 * updateTargets moves them back to the tail. setStateListener must be called before any update,
 * because input dispatch reads the canvas state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public class SniperGame {
    private static final int MAX_FRAME_TIME_MS = 6000;
    /**
     * Display time for short messages such as hit scores; getMessage keeps returning the text
     * while the elapsed time is at most this value.
     */
    public static final int MESSAGE_DURATION_MS = 1500;
    private static final int SHOT_COOLDOWN_MS = 2000;
    /**
     * Used both as the display time for hints and as the window isShotCooldownOver measures after
     * a scoring hit.
     */
    private static final int HINT_DURATION_MS = 1500;
    private static final int RESULT_DELAY_MS = 2000;
    private static final int LEVEL_TIMEOUT_MS = 4000;
    private static final byte SPAWN_LIMIT = 2;
    /**
     * Size of the outer textures array; loadTextures fills each index 0 to 12 by its own switch
     * case.
     */
    public static final byte TEXTURE_COUNT = 13;
    /**
     * The pause menu has two entries, and handleMenuInput wraps menuIndex between these two
     * values.
     */
    public static final byte MENU_RESUME = 0;
    public static final byte MENU_QUIT = 1;
    public static final byte STATE_PAUSE = 2;
    public static final byte STATE_RESULT = 3;
    public static final byte STATE_SCORE = 4;
    public static final byte STATE_LEVEL_SELECT = 5;
    public static final byte STATE_OPTIONS = 6;
    public static final byte STATE_ENDING = 7;
    public static final byte STATE_HELP = 8;
    public static final byte STATE_CREDITS = 9;
    public static final byte STATE_RECORDS = 10;
    public static final byte STATE_LOADING = 11;
    public static final byte STATE_EXIT = 12;
    /**
     * Bounds in degrees for the random crosshair angle in pickCrosshair; MIN_ANGLE also serves
     * there as the lower bound of the random distance.
     */
    public static final int MIN_ANGLE = 0;
    public static final int MAX_ANGLE = 359;
    public static final int SLOT_COUNT = 4;
    public static final int SUBSTAGE_COUNT = 4;
    /**
     * Float zero used for every coordinate, offset and angle that should sit at the origin.
     */
    private static final float ZERO_OFFSET = 0.00F;
    /**
     * One value per terrain, passed as the second argument of setConfig when the final target of a
     * level is spawned.
     */
    private static final int[] SUBSTAGE_TYPES = {2, 1, 1, 2};
    /**
     * Indexed as [terrainType][subStage][slot]: four terrains, three sub-stages each and five
     * slots per sub-stage, matching the five entries of slotOccupied. Normal spawning only reads
     * sub-stages 0 to 2, because reaching sub-stage 3 sets levelEnded and spawnTargets then takes
     * the final-target branch instead.
     */
    private static final Vec3[][][] SPAWN_POSITIONS = {{{new Vec3(2.09F, 1.04F, -1.03F), new Vec3(1.47F, 0.00F, -0.90F), new Vec3(1.33F, 0.00F, -0.88F), new Vec3(-0.44F, 0.80F, -1.78F), new Vec3(-0.12F, 0.00F, 0.43F)}, {new Vec3(0.40F, 0.00F, -0.90F), new Vec3(-0.12F, 0.80F, -1.01F), new Vec3(0.38F, 0.00F, -0.80F), new Vec3(1.19F, 0.00F, -1.80F), new Vec3(-0.12F, 0.00F, 0.43F)}, {new Vec3(2.09F, 1.04F, -1.03F), new Vec3(1.33F, 0.00F, -0.88F), new Vec3(-1.36F, 0.00F, 0.85F), new Vec3(1.78F, 0.00F, 0.26F), new Vec3(-0.44F, 0.80F, -1.78F)}}, {{new Vec3(0.50F, 0.79F, -0.21F), new Vec3(0.70F, 1.50F, -2.55F), new Vec3(0.75F, 0.00F, -0.78F), new Vec3(2.38F, 0.00F, -1.10F), new Vec3(3.38F, 0.00F, -1.39F)}, {new Vec3(2.45F, 1.04F, -2.28F), new Vec3(0.50F, 0.80F, -0.31F), new Vec3(1.52F, 1.49F, -2.42F), new Vec3(4.70F, 1.50F, -1.19F), new Vec3(0.82F, 0.00F, -2.11F)}, {new Vec3(1.90F, 1.50F, -2.55F), new Vec3(0.90F, 1.50F, -2.55F), new Vec3(3.12F, 1.04F, -1.76F), new Vec3(-0.21F, 0.79F, -0.67F), new Vec3(4.89F, 0.00F, -0.98F)}}, {{new Vec3(-0.91F, 2.19F, -1.68F), new Vec3(1.56F, 2.20F, -1.86F), new Vec3(0.26F, 1.50F, -3.40F), new Vec3(1.68F, 1.50F, -0.50F), new Vec3(0.76F, 2.79F, -2.13F)}, {new Vec3(1.66F, 1.49F, -0.85F), new Vec3(-1.48F, 1.04F, -0.98F), new Vec3(-0.79F, 1.50F, -3.27F), new Vec3(0.91F, 0.00F, -1.80F), new Vec3(-1.72F, 1.04F, -1.00F)}, {new Vec3(0.77F, 2.79F, -1.58F), new Vec3(-0.34F, 0.80F, -0.57F), new Vec3(-0.47F, 0.00F, -0.30F), new Vec3(-0.05F, 0.79F, 0.06F), new Vec3(0.06F, 0.00F, -2.03F)}}, {{new Vec3(-1.72F, 2.18F, -0.32F), new Vec3(-2.07F, 1.05F, -1.10F), new Vec3(0.00F, 0.00F, -2.75F), new Vec3(-2.06F, 0.00F, -0.75F), new Vec3(-1.53F, 1.04F, -1.74F)}, {new Vec3(-0.53F, 1.49F, -0.01F), new Vec3(-1.53F, 1.49F, -2.84F), new Vec3(-1.33F, 0.00F, -2.75F), new Vec3(-0.19F, 0.00F, -0.85F), new Vec3(-0.50F, 0.00F, -0.16F)}, {new Vec3(1.24F, 0.80F, -1.72F), new Vec3(-1.60F, 1.06F, -1.17F), new Vec3(-0.35F, 0.00F, -2.78F), new Vec3(-0.14F, 2.20F, -3.04F), new Vec3(0.02F, 2.20F, -2.93F)}}};
    /**
     * Per terrain, one building type code per building, from 10 to 14; createBuildings maps each
     * code to a mesh file, and the row length sets how many buildings are placed.
     */
    private static final byte[][] BUILDING_TYPES = {{14, 11, 13, 13, 13, 13}, {10, 11, 12, 13, 13, 14}, {10, 10, 11, 12, 13, 13, 14}, {10, 10, 11, 12, 13, 13, 14}};
    /**
     * Per terrain, one position per entry of the matching BUILDING_TYPES row, in the same order.
     */
    private static final Vec3[][] BUILDING_POSITIONS = {{new Vec3(-0.05F, 0.00F, -1.31F), new Vec3(1.83F, 0.00F, -1.46F), new Vec3(2.07F, 0.00F, 0.95F), new Vec3(-1.95F, 0.00F, 1.13F), new Vec3(-1.83F, 0.00F, -0.97F), new Vec3(-1.65F, 0.00F, 1.13F)}, {new Vec3(3.96F, 0.00F, 0.61F), new Vec3(2.89F, 0.00F, -2.18F), new Vec3(0.06F, 0.00F, -2.50F), new Vec3(4.23F, 0.00F, -1.33F), new Vec3(1.42F, 0.00F, -2.62F), new Vec3(0.07F, 0.00F, -0.34F)}, {new Vec3(-1.34F, ZERO_OFFSET, -1.88F), new Vec3(2.03F, ZERO_OFFSET, -1.88F), new Vec3(-1.88F, ZERO_OFFSET, -0.72F), new Vec3(0.48F, ZERO_OFFSET, -1.91F), new Vec3(-0.16F, ZERO_OFFSET, -3.40F), new Vec3(1.76F, ZERO_OFFSET, -0.15F), new Vec3(ZERO_OFFSET, ZERO_OFFSET, ZERO_OFFSET)}, {new Vec3(-0.21F, ZERO_OFFSET, -3.38F), new Vec3(-1.95F, ZERO_OFFSET, -0.22F), new Vec3(-1.93F, ZERO_OFFSET, -1.37F), new Vec3(1.11F, ZERO_OFFSET, -3.18F), new Vec3(-1.68F, ZERO_OFFSET, -2.65F), new Vec3(0.06F, ZERO_OFFSET, 0.14F), new Vec3(1.78F, ZERO_OFFSET, -1.43F)}};
    /**
     * One park position per terrain; createParkObjects places a park mesh and two trees around
     * each entry.
     */
    private static final Vec3[][] PARK_POSITIONS = {{new Vec3(ZERO_OFFSET, ZERO_OFFSET, 0.97F)}, {new Vec3(2.31F, ZERO_OFFSET, -1.59F)}, {new Vec3(-1.88F, ZERO_OFFSET, -0.56F)}, {new Vec3(-0.05F, ZERO_OFFSET, -1.43F)}};
    /**
     * Yaw in degrees for each building, read by the same index as BUILDING_TYPES, so the loop
     * reads only as many entries as that row holds.
     */
    private static final int[][] BUILDING_ANGLES = {{-90, 90, -90, -90, 180, -90}, {-90, 90, 0, 0, 0, 0}, {-90, -90, -180, 0, 0, -90, -90, 0}, {0, 0, 0, 0, 90, 180, 0}};
    /**
     * Park yaw per terrain, read by the same index as PARK_POSITIONS, so only the first entry of
     * each row is used while each terrain has one park.
     */
    private static final int[][] PARK_ANGLES = {{0}, {0, 0, 0}, {0}, {0}};
    /**
     * Two trees per park; each row is an {x, z} offset added to the park position, with the tree
     * placed on the ground.
     */
    private static final float[][] TREE_OFFSETS = {{0.21F, 0.26F}, {0.38F, 0.04F}};
    private static final byte[] ONE_FLAGS = {1, 1, 1, 1};
    /**
     * Each row is {x, y, w, h} on the 32 by 64 cell grid of a target sprite, and the row index is
     * the hit zone: 0 scores 500 and counts as a headshot, 1 scores 250, and 2 to 5 score 100. The
     * tables below share this layout, one per target type from 50 to 53.
     */
    public static final int[][] HIT_BOXES_MAIN = {{10, 10, 7, 7}, {10, 20, 10, 14}, {19, 19, 6, 20}, {3, 19, 6, 20}, {17, 38, 9, 27}, {8, 38, 9, 27}};
    public static final int[][] HIT_BOXES_HUMAN = {{10, 5, 8, 9}, {9, 13, 12, 18}, {19, 15, 5, 17}, {4, 12, 7, 17}, {14, 31, 10, 28}, {4, 32, 9, 25}};
    public static final int[][] HIT_BOXES_CAR = {{11, 6, 9, 10}, {7, 15, 13, 16}, {19, 15, 5, 17}, {1, 15, 7, 17}, {13, 32, 7, 32}, {5, 32, 8, 28}};
    public static final int[][] HIT_BOXES_SIGN = {{10, 5, 8, 9}, {9, 13, 12, 18}, {19, 15, 5, 17}, {4, 12, 7, 17}, {14, 31, 10, 28}, {4, 32, 9, 25}};
    /**
     * Checked before the normal table for type 53 while that target's sign hitbox flag is set; a
     * match returns zone 10 plus the row index, which handleRayHit treats as a 500-point penalty.
     */
    public static final int[][] HIT_BOXES_HOVER = {{13, 15, 2, 2}, {15, 22, 4, 22}, {15, 22, 4, 22}, {15, 22, 4, 22}, {15, 22, 4, 22}, {15, 22, 4, 22}};
    public static final int POINTS_LARGE = 500;
    public static final int POINTS_MEDIUM = 250;
    public static final int POINTS_SMALL = 100;
    public static final int POINTS_BASE = 100;
    public static final int POINTS_TINY = 50;
    public static final int BONUS_POINTS = 2000;
    /**
     * Applied for a penalised hit; addScore floors the total at 0, so this never makes the score
     * negative.
     */
    public static final int PENALTY_POINTS = -500;
    public static final byte MODE_NONE = 0;
    public static final byte MODE_ONE = 1;
    public static final byte MODE_TWO = 2;
    public static final byte MODE_THREE = 3;
    public static final byte MODE_FOUR = 4;
    public static final int MAX_DIFFICULTY = 7;
    public static final int MIN_DIFFICULTY = 3;
    public static final int TARGET_TYPE_COUNT = 6;
    public static final int NO_SLOT = -1;
    /**
     * Serves throughout as the integer zero: first array index, first sprite frame, empty ammo and
     * the floor for activeCount.
     */
    public static final int FIRST_SLOT = 0;
    public static final int NO_HIT = -2;
    /**
     * Unit scale for placed meshes and sprites; it also multiplies both sides of the accuracy
     * ratio without changing the value.
     */
    public static final float FULL_SCALE = 1.00F;
    public static final int SECOND_SLOT = 2;
    /**
     * Same text as the literal key used by saveProgress and by the record clear in advanceStage.
     */
    public static final String OPS_RECORD_KEY = "sniperOps";
    public static final String LANG_KEY = "sniperOpsLang";
    /**
     * Prefix of the per-level best record; the level number is appended, so level 2 uses
     * "sniperOpsRecordStage2".
     */
    public static final String STAGE_RECORD_KEY = "sniperOpsRecordStage";
    public static final String UNLOCK_KEY = "sniperOpsUnlock";
    public static final String VOLUME_KEY = "sniperOpsVolumen";
    /**
     * Same character as the literal '#' that joins and splits fields of the progress and stage
     * records.
     */
    public static final char SEPARATOR = '#';
    /**
     * Frame clock for every timer in this class; updateGame and updateRound set it at the start of
     * each frame, so all checks within a frame see one value.
     */
    private static long currentTimeMs;
    private SniperMIDlet midlet;
    private LoadingScreen loadingScreen;
    /**
     * Canvas whose state selects the input handler and which receives firing, pause and
     * end-of-round calls.
     */
    private ScopeCanvas stateListener;
    /**
     * These stats are static, so they are shared by all instances and reset by resetCounters on
     * every initStage.
     */
    private static int missCount;
    private static int hitCount;
    private static int headshotCount;
    private static float accuracy;
    private byte menuIndex = MENU_RESUME;
    /**
     * Rounds left, from 0 to 6; updateReload spends one per shot, and resetReload or the bullets
     * power-up refills to 6.
     */
    private int ammoCount;
    /**
     * Seeded from the diff argument of initStage; adjustLives ends the game when it lands on 0.
     */
    private int lives;
    private int score;
    /**
     * Extra times the explosion stays up during a bonus; initStage sets it to 2 and
     * updateExplosion counts it down.
     */
    private int flashCount;
    private World world;
    private CameraController cameraRig;
    private float hitX;
    private float hitY;
    private float hitZ;
    private float hitDistance;
    /**
     * Zone of the last scoring hit, or -1 after a part hit.
     */
    private int lastHitZone;
    /**
     * Time of the last scoring hit, read by isShotCooldownOver.
     */
    private long lastShotTime;
    /**
     * Set when the sub-stage reaches 3; from then on spawnTargets produces the single final
     * target.
     */
    private boolean levelEnded;
    /**
     * Ensures the final target is spawned once per level end.
     */
    private boolean resultShown;
    /**
     * Terrain index 0 to 3, which selects the row of every position, angle and type table.
     */
    private int terrainType;
    private int subStage;
    /**
     * Per sub-stage target budget, together with killCount and activeCount; new counted targets
     * spawn only while activeCount is below maxTargets minus killCount.
     */
    private int maxTargets;
    private int killCount;
    private int activeCount;
    private int crosshairX;
    private int crosshairY;
    /**
     * Either of these flags makes updateRound skip all work.
     */
    private boolean levelComplete;
    private boolean gameOver;
    private boolean unusedFlag;
    private boolean demoMode;
    /**
     * Set while a bonus explosion is showing; a level end waits for it to clear before advancing.
     */
    private boolean spawnFlashOn;
    /**
     * While set, the next touch from a target costs no life, and that touch clears it.
     */
    private boolean vestActive;
    /**
     * Power-up bullets: scoring hits kill outright. Dropped on refill, or when the magazine
     * empties unless the midlet cheat flag is set.
     */
    private boolean specialBulletsActive;
    /**
     * True during the 2 s after losing a life, when further touches are ignored.
     */
    private boolean hitReacting;
    private long hitReactStart;
    /**
     * Fire sets this in the input handler; updateRound resolves it after the stage update of the
     * same frame and clears it.
     */
    private boolean pendingShot;
    /**
     * Set by requestReset; updateRound refills the magazine and clears it.
     */
    private boolean pendingReset;
    /**
     * True while the magazine is empty; it blocks queued shots.
     */
    private boolean reloading;
    /**
     * Set by initStage so the first update runs start-of-stage steps, then cleared; the ceasefire
     * accessors read and write this same flag.
     */
    private boolean firstFrame;
    /**
     * While set, spawnTargets places targets without the budget check; it is cleared after the
     * first pass that drains the ring.
     */
    private boolean initialSpawn;
    /**
     * Set when a part hit leaves its target not done; at level end this is what lets the final
     * advance run.
     */
    private boolean bonusActive;
    private int lastSpawnSlot = -1;
    /**
     * Slot freed most recently; pickFreeSlot will not pick it again straight away.
     */
    private int previousSlot = -1;
    /**
     * One flag per spawn slot, five in all to match the five positions per sub-stage.
     */
    private boolean[] slotOccupied = {false, false, false, false, false};
    /**
     * Indexed by the target index stored in each mesh tag, so handleRayHit can reach the target
     * behind a picked mesh.
     */
    private Target[] targets;
    /**
     * Ring over the same target objects; spawning takes from its head and recycling moves targets
     * to its tail.
     */
    private NodeRing targetList;
    private AnimatedSprite explosionSprite;
    private AnimatedSprite impactSprite;
    private AnimatedSprite smokeSprite;
    private Effect[] effects;
    /**
     * One message at a time: showMessage overwrites all three fields, and getMessage hides the
     * text once its duration has passed.
     */
    private String messageText;
    private long messageTime;
    private long messageDuration;
    private boolean paused;
    /**
     * Flags other code reads to decide whether to redraw the interface or the view.
     */
    private boolean uiDirty = false;
    private boolean redrawRequested = false;
    /**
     * Set 500 ms after a sub-stage is cleared; updateRound then advances, and resetSpawnState
     * clears it.
     */
    private boolean pendingStageAdvance = false;
    /**
     * Set when the last target reaches killCount equal to maxTargets, with clearTime as the
     * moment.
     */
    private boolean stageCleared = false;
    private long clearTime;
    /**
     * True while the end-of-level text sequence runs; it replaces updateStage in updateRound until
     * it clears.
     */
    private boolean stageEnding = false;
    /**
     * Step of the ending sequence, timed from phaseStartTime, with subtitle as the text for the
     * current step.
     */
    private byte endingPhase;
    private long phaseStartTime;
    private String subtitle;
    /**
     * Static sheets filled by loadTextures, with frames per sheet; index 4 feeds explosion and
     * impact, 5 trees and 12 the spark sprite.
     */
    public static Texture2D[][] textures;
    /**
     * Static meshes for the current terrain, replaced on each loadMeshes call.
     */
    public static Mesh[] meshes;
    public static final int ANIM_IDLE = 0;
    public static final int ANIM_RUN = 1;
    public static final int ANIM_AIM = 2;
    public static final int ANIM_FIRE = 3;
    public static final int ANIM_HIT = 4;
    public static final int ANIM_FALL = 5;
    public static final int ANIM_DEAD = 6;
    public static final int ANIM_WIN = 7;
    // Key slots: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 reload, 7 back.
    private boolean[] pendingKeys = {false, false, false, false, false, false, false, false};

    /**
     * Textures are loaded first because the scene builders read textures 4, 5 and 12. The demo
     * builds a lighter scene through startLevel, and updateGame never touches the parts it leaves
     * out.
     */
    public SniperGame(SniperMIDlet midlet, LoadingScreen loadingScreen, boolean demo) {
        this.midlet = midlet;
        this.loadingScreen = loadingScreen;
        world = new World();
        demoMode = demo;
        loadTextures();
        if (demoMode) {
            // The demo plays terrain 2; startLevel passes 0 as diff, so lives start at 0.
            startLevel(2);
        } else {
            if (SniperMIDlet.campaign) {
                // The midlet's district and lives are the saved progress, matching what
                // advanceStage stores. The score passed
                // last reaches initStage as unusedParam and is not read.
                startStage(SniperMIDlet.getDistrict(), 0, SniperMIDlet.getLives(), SniperMIDlet.getScore());
            } else {
                // Without saved progress, play starts at the chosen district with 10 lives.
                startStage(SniperMIDlet.getDistrict(), 0, 10, 0);
            }

        }
    }

    /**
     * Indices outside pendingKeys are ignored. A set flag stays set until a handler consumes it or
     * clearKey resets it.
     */
    public final void queueKey(int key) {
        if (key >= 0 && key < pendingKeys.length) {
            pendingKeys[key] = true;
        }
    }

    /**
     * Must be called before updateFrame, which reads this listener's state on every call.
     */
    public final void setStateListener(ScopeCanvas lb) {
        stateListener = lb;
    }

    public final void clearKey(int key) {
        if (key >= 0 && key < pendingKeys.length) {
            pendingKeys[key] = false;
        }
    }

    public final byte getMenuIndex() {
        return menuIndex;
    }

    /**
     * Handles one key per call, in the order fire, up, back, down, and clears the handled key;
     * other pending keys wait for later frames.
     */
    private final void handleMenuInput() {
        if (pendingKeys[4]) {
            switch (menuIndex) {
                case MENU_RESUME:
                    // Resume returns the canvas to aiming and lets the midlet update its elapsed
                    // time across the pause.
                    stateListener.setState(ScopeCanvas.STATE_AIM);
                    SniperMIDlet.updateElapsed();
                    break;
                case MENU_QUIT:
                    // Quit stops the canvas loop, saves the current terrain, lives and score as
                    // progress, then shows the main menu.
                    stateListener.setRunning(false);
                    saveProgress(terrainType);
                    midlet.setState(SniperMIDlet.STATE_MENU);
                    midlet.setScreenId(MenuScreen.SCREEN_MAIN_MENU);
                    break;
            }
            pendingKeys[4] = false;
        } else if (pendingKeys[0]) {
            // Up wraps from the first entry to the last, so from resume (0) it goes to quit (1).
            --menuIndex;
            if (menuIndex < MENU_RESUME) {
                menuIndex = MENU_QUIT;
            }
            pendingKeys[0] = false;
        } else if (pendingKeys[7]) {
            stateListener.setState(ScopeCanvas.STATE_AIM);
            SniperMIDlet.updateElapsed();
            pendingKeys[7] = false;
        } else if (pendingKeys[1]) {
            // Down wraps by modulo 2, so from quit (1) it goes to 0.
            menuIndex = (byte) ((menuIndex + 1) % (MENU_QUIT + 1));
            pendingKeys[1] = false;
        }
    }

    /**
     * Handles one action per call, in priority order: fire, key 6, reload, back, then direction
     * keys. Direction keys are not cleared here and keep acting each frame until clearKey resets
     * them.
     */
    private final void handleInGameInput() {
        if (demoMode) {
            // In the demo, fire or back ends the round, and no other key has any effect.
            if (pendingKeys[4] || pendingKeys[7]) {
                stateListener.endRound();
            }
        } else if (pendingKeys[4]) {
            // Fire shoots only while the camera holds its zoom. The shot is queued here and resolved
            // later in updateRound. In other states, fire changes the camera pose once the camera is
            // idle.
            if (cameraRig.getState() == CameraController.STATE_ZOOM_HOLD) {
                setRedrawRequested(true);
                if (!isReloading()) {
                    stateListener.startFiring(currentTimeMs);
                    markPendingShot();
                } else {
                    showMessage(Resources.getLine(26), MESSAGE_DURATION_MS);
                }

            } else if (!isCameraBusy()) {
                // Outside the zoom hold, fire only toggles zoom, and only while the camera is not
                // animating.
                cameraRig.toggleZoom();
                setRedrawRequested(true);
                setUiDirty(true);
            }

            pendingKeys[4] = false;
        } else if (pendingKeys[6]) {
            if (!isCameraBusy()) {
                setRedrawRequested(true);
                setUiDirty(true);
                cameraRig.toggleZoom();
            }

            pendingKeys[6] = false;
        } else if (pendingKeys[5]) {
            // Reload is ignored once the sub-stage is cleared or while the camera track is not
            // playing.
            if (stageCleared || !cameraRig.isPlaying()) {
                pendingKeys[5] = false;
                return;
            }

            // Music pauses here; updateRound resumes it when the next shot is fired.
            midlet.music.pause();

            // Zoom is left before the reload so the camera starts its animation from the unzoomed
            // pose.
            if (cameraRig.isZoomActive()) {
                cameraRig.toggleZoom();
            }

            setRedrawRequested(true);
            setUiDirty(true);
            requestReset();
        } else if (pendingKeys[7]) {
            // Back stores the pause start time in the midlet and switches to the pause menu.
            SniperMIDlet.setStartTime(currentTimeMs);
            stateListener.setState(ScopeCanvas.STATE_PAUSED);
            pendingKeys[7] = false;
        } else {
            // With no other key pending, the direction code, or -1 for none, goes to the camera
            // every frame.
            cameraRig.onKeyDown(currentKeyAction());
        }

    }

    /**
     * Only the pause and aim states take input; in any other canvas state pending keys are left
     * untouched.
     */
    public final void updateFrame() {
        switch (stateListener.getState()) {
            case ScopeCanvas.STATE_PAUSED:
                handleMenuInput();
                break;
            case ScopeCanvas.STATE_AIM:
                handleInGameInput();
                break;
        }

    }

    /**
     * Maps the first pending direction, in the order up, down, left, right, to the codes 1, 6, 2
     * and 5 that onKeyDown takes, or -1 when none is set.
     */
    private final int currentKeyAction() {
        if (pendingKeys[0]) {
            return 1;
        } else if (pendingKeys[1]) {
            return 6;
        } else if (pendingKeys[2]) {
            return 2;
        } else {
            return pendingKeys[3] ? 5 : -1;
        }
    }

    /**
     * Builds one texture per image, leaving a null entry for a null image; imgs must hold at least
     * n entries. The settings are the M3G constants FUNC_REPLACE, WRAP_CLAMP on both axes, and
     * FILTER_BASE_LEVEL with FILTER_NEAREST.
     */
    private final Texture2D[] createTextures(Image2D[] imgs, int n) {
        Texture2D[] t2d = new Texture2D[n];

        for (int i = 0; i < n; ++i) {
            if (imgs[i] != null) {
                t2d[i] = new Texture2D(imgs[i]);
                t2d[i].setBlending(228);
                t2d[i].setWrapping(240, 240);
                t2d[i].setFiltering(208, 210);
            }
        }

        return t2d;
    }

    /**
     * Each sheet is cut into n frames of the given width and height. For example, terrorist3.png
     * yields 12 frames of 32 by 64. Case 6 loads nothing, so textures[6] stays null.
     */
    private final void loadTextures() {
        textures = new Texture2D[TEXTURE_COUNT][];

        for (int i = 0; i < textures.length; ++i) {
            switch (i) {
                case 0:
                    int width = 32;
                    int height = 64;
                    int n = 4;
                    textures[i] = createTextures(Resources.splitImageFile("/r/innocent.png", n, width, height), n);
                    break;
                case 1:
                    width = 32;
                    height = 64;
                    n = 9;
                    textures[i] = createTextures(Resources.splitImageFile("/r/terrorist1.png", n, width, height), n);
                    break;
                case 2:
                    width = 32;
                    height = 64;
                    n = 8;
                    textures[i] = createTextures(Resources.splitImageFile("/r/terrorist2.png", n, width, height), n);
                    break;
                case 3:
                    width = 32;
                    height = 64;
                    n = 12;
                    textures[i] = createTextures(Resources.splitImageFile("/r/terrorist3.png", n, width, height), n);
                    break;
                case 4:
                    width = 32;
                    height = 32;
                    n = 7;
                    textures[i] = createTextures(Resources.splitImageFile("/r/explosion.png", n, width, height), n);
                    break;
                case 5:
                    width = 16;
                    height = 32;
                    n = 1;
                    textures[i] = createTextures(Resources.splitImageFile("/r/tree.png", n, width, height), n);
                    break;
                case 6:
                    width = 16;
                    height = 32;
                    n = 1;
                    break;
                case 7:
                    width = 16;
                    height = 16;
                    n = 1;
                    textures[i] = createTextures(Resources.splitImageFile("/r/pwrupLife.png", n, width, height), n);
                    break;
                case 8:
                    width = 16;
                    height = 16;
                    n = 1;
                    textures[i] = createTextures(Resources.splitImageFile("/r/pwrupBullets.png", n, width, height), n);
                    break;
                case 9:
                    width = 16;
                    height = 16;
                    n = 1;
                    textures[i] = createTextures(Resources.splitImageFile("/r/pwrupBoom.png", n, width, height), n);
                    break;
                case 10:
                    width = 16;
                    height = 16;
                    n = 1;
                    textures[i] = createTextures(Resources.splitImageFile("/r/pwrupBulletProofVest.png", n, width, height), n);
                    break;
                case 11:
                    width = 8;
                    height = 8;
                    n = 3;
                    textures[i] = createTextures(Resources.splitImageFile("/r/enemyfire.png", n, width, height), n);
                    break;
                case 12:
                    width = 8;
                    height = 8;
                    n = 3;
                    textures[i] = createTextures(Resources.splitImageFile("/r/sparkTexture.png", n, width, height), n);
                    break;
            }
        }

    }

    /**
     * The progress record is written as "terrain#lives#score", for example idx 2,
     * 7 lives and score 1350 give "2#7#1350".
     */
    public void saveProgress(int idx) {
        // Writes under the OPS_RECORD_KEY value; the layout is the one given in the comment above.
        SniperMIDlet.writeRecord("sniperOps", new StringBuffer().
                append(Integer.toString(idx)).
                append('#').
                append(Integer.toString(lives)).
                append('#').
                append(Integer.toString(score)).toString());
    }

    /**
     * The stored record is "score#accuracy". A new record is written when none exists or when the
     * current accuracy is higher, whatever the scores: stored "1200#62.5" is replaced by a run at
     * 70.0 but kept against 60.0.
     */
    public final void recordBestStage(int level) {
        String record = SniperMIDlet.readRecord(new StringBuffer().append(STAGE_RECORD_KEY).append(level).toString());
        // An empty read result is treated as no record for this level.
        if (record.equals("")) {
            saveStageRecord(level);
        } else {
            TokenReader tk = new TokenReader(record, '#');
            // The stored score is parsed only to step past it; a malformed token throws
            // NumberFormatException here.
            Integer.parseInt(tk.nextToken());
            float acc = Float.parseFloat(tk.nextToken());
            // With no shots the current accuracy is NaN, and a NaN comparison is false, so such a
            // run never replaces a record.
            if (getAccuracyValue() > acc) {
                saveStageRecord(level);
            }
        }

    }

    /**
     * Writes the current score and accuracy joined by '#', under the stage key with the level
     * number appended.
     */
    private final void saveStageRecord(int level) {
        String record = new StringBuffer().
                append(Integer.toString(score)).
                append('#').
                append(Float.toString(getAccuracyValue())).toString();
        SniperMIDlet.writeRecord(new StringBuffer().append(STAGE_RECORD_KEY).append(level).toString(), record);
    }

    public final boolean isDemo() {
        return demoMode;
    }

    public final boolean isUiDirty() {
        return uiDirty;
    }

    public final boolean isRedrawRequested() {
        return redrawRequested;
    }

    /**
     * Setting true when already true changes nothing, so both setters act as plain assignments.
     */
    public final void setUiDirty(boolean b) {
        if (b) {
            if (!uiDirty) {
                uiDirty = b;
            }
        } else {
            uiDirty = b;
        }

    }

    public final void setRedrawRequested(boolean b) {
        if (b) {
            if (!redrawRequested) {
                redrawRequested = b;
            }
        } else {
            redrawRequested = b;
        }

    }

    /**
     * Either the power-up flag or the midlet's global flag enables special bullets.
     */
    public final boolean hasSpecialBullets() {
        return specialBulletsActive || SniperMIDlet.specialBullets;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void setPaused(boolean b) {
        paused = b;
    }

    public final boolean isVestActive() {
        return vestActive;
    }

    /**
     * Loads one mesh per group id from the file for the current terrain and adds each to the world
     * at the origin, unrotated, at full scale. Terrain 0 lists five ids to match its count of 5;
     * the others list six.
     */
    public final void loadMeshes() {
        if (terrainType < 4) {
            int size = getMeshCount();
            if (size <= 0) {
                return;
            }

            meshes = new Mesh[size];
            switch (terrainType) {
                case 0:
                    int[] meshIds = {47, 53, 55, 49, 51};

                    for (int i = 0; i < size; ++i) {
                        meshes[i] = SniperMIDlet.loadGroupMesh("/r/mesh_hummer.m3g", meshIds[i]);
                        SniperMIDlet.placeMesh(ZERO_OFFSET, 0.0F, ZERO_OFFSET, FULL_SCALE, 0, meshes[i]);
                        SniperMIDlet.setMeshFlags(false, false, meshes[i]);
                        world.addChild(meshes[i]);
                    }
                    break;
                case 1:
                    meshIds = new int[]{54, 56, 58, 60, 62, 64};

                    for (int i = 0; i < size; ++i) {
                        meshes[i] = SniperMIDlet.loadGroupMesh("/r/mesh_tank.m3g", meshIds[i]);
                        SniperMIDlet.placeMesh(ZERO_OFFSET, 0.0F, ZERO_OFFSET, FULL_SCALE, 0, meshes[i]);
                        SniperMIDlet.setMeshFlags(false, false, meshes[i]);
                        world.addChild(meshes[i]);
                    }

                    break;
                case 2:
                    meshIds = new int[]{54, 60, 58, 56, 62, 64};

                    for (int i = 0; i < size; ++i) {
                        meshes[i] = SniperMIDlet.loadGroupMesh("/r/mesh_hovercraft2.m3g", meshIds[i]);
                        SniperMIDlet.placeMesh(ZERO_OFFSET, 0.0F, ZERO_OFFSET, FULL_SCALE, 0, meshes[i]);
                        SniperMIDlet.setMeshFlags(false, false, meshes[i]);
                        world.addChild(meshes[i]);
                    }

                    break;
                case 3:
                    meshIds = new int[]{54, 56, 58, 60, 62, 64};

                    for (int i = 0; i < size; ++i) {
                        meshes[i] = SniperMIDlet.loadGroupMesh("/r/mesh_robot.m3g", meshIds[i]);
                        SniperMIDlet.placeMesh(ZERO_OFFSET, 0.0F, ZERO_OFFSET, FULL_SCALE, 0, meshes[i]);
                        SniperMIDlet.setMeshFlags(false, false, meshes[i]);
                        world.addChild(meshes[i]);
                    }
            }

        }
    }

    /**
     * Gives 0 for any terrain outside 0 to 3, which makes loadMeshes return before replacing
     * meshes.
     */
    private final int getMeshCount() {
        switch (terrainType) {
            case 0:
                return 5;
            case 1:
                return 6;
            case 2:
                return 6;
            case 3:
                return 6;
            default:
                return FIRST_SLOT;
        }
    }

    /**
     * Explosion and impact use the same 7-frame sheet at 50 ms per frame and size 0.25. All three
     * effect sprites start hidden and attach to the camera root group.
     */
    private final void createExplosionSprite() {
        explosionSprite = new AnimatedSprite(textures[4], cameraRig.getRootGroup(), 0.25F, FULL_SCALE, false);
        explosionSprite.setVisible(false);
        explosionSprite.setFrames(FIRST_SLOT, 7, false, 50);
        world.addChild(explosionSprite.getMesh());
    }

    private final void createImpactSprite() {
        impactSprite = new AnimatedSprite(textures[4], cameraRig.getRootGroup(), 0.25F, FULL_SCALE, false);
        impactSprite.setVisible(false);
        impactSprite.setFrames(FIRST_SLOT, 7, false, 50);
        world.addChild(impactSprite.getMesh());
    }

    private final void createSmokeSprite() {
        // The spark sprite plays the 3-frame spark sheet at a far smaller size of 0.01.
        smokeSprite = new AnimatedSprite(textures[12], cameraRig.getRootGroup(), 0.01F, FULL_SCALE, false);
        smokeSprite.setVisible(false);
        smokeSprite.setFrames(FIRST_SLOT, 3, false, 50);
        world.addChild(smokeSprite.getMesh());
    }

    /**
     * Loads the park model once and adds a duplicate per park position, each with two tree
     * sprites. For terrain 1, the park at (2.31, 0, -1.59) gets trees at (2.52, 0, -1.33) and
     * (2.69, 0, -1.55).
     */
    private final void createParkObjects() {
        int size = PARK_POSITIONS[terrainType].length;
        int treeCount = 2;
        Mesh model = SniperMIDlet.loadGroupMesh("/r/mesh_park.m3g", 24);

        for (int i = 0; i < size; ++i) {
            Mesh inst = (Mesh) model.duplicate();
            SniperMIDlet.placeMesh(PARK_POSITIONS[terrainType][i].getX(), PARK_POSITIONS[terrainType][i].getY(), PARK_POSITIONS[terrainType][i].getZ(), FULL_SCALE, PARK_ANGLES[terrainType][i], inst);
            SniperMIDlet.setMeshFlags(false, true, inst);
            world.addChild(inst);

            for (int e = 0; e < treeCount; ++e) {
                float x = PARK_POSITIONS[terrainType][i].getX() + TREE_OFFSETS[e][0];
                float z = PARK_POSITIONS[terrainType][i].getZ() + TREE_OFFSETS[e][1];
                AnimatedSprite tree = new AnimatedSprite(textures[5], cameraRig.getRootGroup(), 0.5F, 0.5F, false);
                tree.setPosition(x, ZERO_OFFSET, z);
                tree.setVisible(true);
                world.addChild(tree.getMesh());
            }
        }

        // Only the template reference is dropped; the duplicates stay in the world.
        model = null;
        System.gc();
    }

    /**
     * Picks a random point up to 30 pixels from (104, 70) in polar form and truncates it to int.
     * Angle 90 and distance 20 give x = 104 and y = 90. It is called after the player loses a
     * life.
     */
    public final void pickCrosshair() {
        int angle = MathUtils.randomInt(MIN_ANGLE, MAX_ANGLE);
        int dist = MathUtils.randomInt(MIN_ANGLE, 30);
        crosshairX = (int) ((double) dist * Math.cos(Math.toRadians((double) angle)) + (double) 104);
        crosshairY = (int) ((double) dist * Math.sin(Math.toRadians((double) angle)) + (double) 70);
    }

    public final int getCrosshairX() {
        return crosshairX;
    }

    public final int getCrosshairY() {
        return crosshairY;
    }

    /**
     * Creates exactly two targets; their indices 0 and 1 are the indices the mesh tags refer to in
     * handleRayHit.
     */
    public final void createTargets() {
        int n = 2;
        targets = new Target[n];

        for (int i = FIRST_SLOT; i < n; ++i) {
            targets[i] = new Target(i);
        }

        targetList = new NodeRing(targets);
    }

    public final boolean isVibrating() {
        return hitReacting;
    }

    /**
     * targetList is walked after the other fields are cleared, so createTargets must have run.
     * Each target is disposed before the ring is dropped.
     */
    public final void releaseResources() {
        cameraRig = null;
        textures = null;
        targets = null;
        meshes = null;
        impactSprite = null;
        smokeSprite = null;
        effects = null;
        world = null;
        messageText = null;
        subtitle = null;
        midlet = null;
        loadingScreen = null;
        stateListener = null;

        // The walk uses targetList, not the cleared targets array, so it still reaches both
        // targets.
        for (Target t = (Target) targetList.getFront(); t != null; t = (Target) t.getNext()) {
            t.dispose();
        }

        targetList = null;
        SniperMIDlet.gcAndSleep();
    }

    // Maps the world hit point onto the target's 32x64 sprite grid and returns the hit zone.
    private final int findHitZone(float hx, float hy, float ratioX, float ratioY, float dx, float dy, int meshId, int topSlot) {
        // The distance from the sprite's left edge and top edge is scaled to 32 columns and 64
        // rows. A sprite 0.5 wide hit 0.19 from its left gives cellX = 12, and one 1.0 high hit
        // 0.13 below its top gives cellY = 8.
        float ucoordX = Math.abs(hx - dx);
        float ucoordY = Math.abs(dy - hy);
        int cellX = (int) (ucoordX * 32.0F / ratioX);
        int cellY = (int) (ucoordY * 64.0F / ratioY);
        int[][] zones;
        // The table is chosen by target type, so any type outside 50 to 53, such as a power-up,
        // returns -1.
        switch (meshId) {
            case 50:
                zones = HIT_BOXES_MAIN;
                break;
            case 51:
                zones = HIT_BOXES_HUMAN;
                break;
            case 52:
                zones = HIT_BOXES_CAR;
                break;
            case 53:
                zones = HIT_BOXES_SIGN;
                break;
            default:
                return -1;
        }

        // Type 53 checks the hover boxes before its normal boxes while its sign hitbox flag is
        // set.
        if (targets[topSlot].hasSignHitbox() && meshId == 53) {
            for (int i = 0; i < 6; ++i) {
                if (overlaps(cellX, cellY, 1, 1, HIT_BOXES_HOVER[i][0], HIT_BOXES_HOVER[i][1], HIT_BOXES_HOVER[i][2], HIT_BOXES_HOVER[i][3])) {
                    return i + 10;
                }
            }
        }

        // The first matching row wins, so lower zones take precedence where boxes overlap. Because
        // overlaps includes its edges, box {10, 5, 8, 9} matches cells 9 to 18 across and 4 to 14
        // down; cell (12, 8) falls in zone 0 of the human table.
        for (int i = 0; i < 6; ++i) {
            if (overlaps(cellX, cellY, 1, 1, zones[i][0], zones[i][1], zones[i][2], zones[i][3])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Both accessors work on firstFrame. Setting it true makes the next round update repeat the
     * first-frame steps.
     */
    public final boolean isCeaseFire() {
        return firstFrame;
    }

    public final void setCeaseFire(boolean b) {
        firstFrame = b;
    }

    /**
     * Returns true during the first 1500 ms after the last scoring hit; after that it returns
     * false and requests a redraw. With the hit at 10000, it gives true at 11000 and false at
     * 11600.
     */
    public final boolean isShotCooldownOver() {
        if (currentTimeMs - lastShotTime >= (long) HINT_DURATION_MS) {
            redrawRequested = true;
            return false;
        } else {
            return true;
        }
    }

    public final boolean isCameraIdle() {
        return !cameraRig.isPlaying();
    }

    public final int getLastHitZone() {
        return lastHitZone;
    }

    private final void markShotTime() {
        lastShotTime = currentTimeMs;
    }

    /**
     * Each lerp gets equal endpoints; the pair is applied as camera sway only while lives are
     * above 0 and zoom is active.
     */
    public final float[] randomSway() {
        float[] sway = new float[2];
        // The factor is lives / 10, so 7 lives give 0.7.
        float factor = lives / 10.0F;
        sway[0] = MathUtils.lerpFloat(2000.0F, 2000.0F, factor);
        sway[1] = MathUtils.lerpFloat(0.05F, 0.05F, factor);
        return sway;
    }

    /**
     * Order matters here. The camera must exist before targets and sprites, because they attach to
     * cameraRig.getRootGroup(). Each advance() steps the loading screen.
     */
    public final void startStage(int terrain, int stage, int diff, int unusedParam) {
        // initStage runs first because every builder below reads terrainType or subStage.
        initStage(terrain, stage, diff, unusedParam);
        loadingScreen.advance();
        createSkybox();
        loadingScreen.advance();
        createCamera();
        loadingScreen.advance();
        createTargets();
        loadingScreen.advance();
        // Meshes are loaded after the targets; the two advances after it step the loading screen
        // past both.
        loadMeshes();
        loadingScreen.advance();
        loadingScreen.advance();
        createBuildings();
        loadingScreen.advance();
        createParkObjects();
        loadingScreen.advance();
        // The effect sprites are built last; they need the camera root group and textures 4 and
        // 12.
        createSpriteEffects();
        System.gc();
    }

    private final void createSpriteEffects() {
        createExplosionSprite();
        createImpactSprite();
        createSmokeSprite();
    }

    /**
     * Demo build: it skips the terrain meshes and effect sprites and starts with 0 lives and
     * sub-stage 0.
     */
    public final void startLevel(int terrain) {
        initStage(terrain, 0, 0, 0);
        loadingScreen.advance();
        loadingScreen.advance();
        createSkybox();
        loadingScreen.advance();
        loadingScreen.advance();
        createCamera();
        loadingScreen.advance();
        createTargets();
        createBuildings();
        loadingScreen.advance();
        loadingScreen.advance();
        createParkObjects();
        loadingScreen.advance();
    }

    private final void initStage(int terrain, int stage, int diff, int unusedParam) {
        // Lives come from the diff argument; the score starts at 0 even in a campaign.
        lives = diff;
        score = 0;
        terrainType = terrain;
        flashCount = 2;
        subStage = stage;
        lastSpawnSlot = -1;
        levelComplete = false;
        gameOver = false;
        levelEnded = false;
        initialSpawn = true;
        hitReacting = false;
        firstFrame = true;
        vestActive = false;
        resultShown = false;
        bonusActive = false;
        spawnFlashOn = false;
        stageEnding = false;
        ammoCount = 6;
        resetCounters();
        resetSpawnState();
    }

    /**
     * Each sub-stage gets a fresh random budget from MathUtils.randomInt(2, 4), with zero kills
     * and zero active targets.
     */
    private final void resetSpawnState() {
        maxTargets = MathUtils.randomInt(2, 4);
        killCount = 0;
        activeCount = FIRST_SLOT;
        pendingStageAdvance = false;
        stageCleared = false;
    }

    /**
     * Returns the ending subtitle, not the timed message; getMessage gives that one.
     */
    public final String getMessageText() {
        return subtitle;
    }

    private final void updateEndingSequence() {
        long elapsed = currentTimeMs - phaseStartTime;
        switch (endingPhase) {
            case 0:
                if (elapsed > 3000L) {
                    phaseStartTime = currentTimeMs;
                    endingPhase = 1;
                    subtitle = Resources.getLine(78);
                }
                break;
            case 1:
                if (elapsed > 3000L) {
                    phaseStartTime = currentTimeMs;
                    endingPhase = 2;
                    subtitle = Resources.getLine(74 + terrainType);
                }
                break;
            case 2:
                if (elapsed > 6000L) {
                    phaseStartTime = currentTimeMs;
                    endingPhase = 4;
                    showMessage(Resources.getLine(80), 3000L);
                    subtitle = null;
                }
                break;
            case 3:
                if (elapsed > 3000L) {
                    phaseStartTime = currentTimeMs;
                    endingPhase = 4;
                    showMessage(Resources.getLine(80), 3000L);
                }
                break;
            case 4:
                if (elapsed > 3000L) {
                    stageEnding = false;
                }
                break;
        }

    }

    public final boolean isStageEnding() {
        return stageEnding;
    }

    public final byte getEndingPhase() {
        return endingPhase;
    }

    public final boolean isLevelEnded() {
        return levelEnded;
    }

    /**
     * Called after subStage has been incremented, so it sees 1 to 4. Values 1 to 3 move the camera
     * to the next track; 4 completes the level.
     */
    private final void advanceStage() {
        switch (subStage) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (cameraRig.isZoomActive()) {
                    cameraRig.toggleZoom();
                }

                // The keyframe set is one less than the new sub-stage, so moving to sub-stage 1
                // plays set 0.
                cameraRig.setKeyframeSet(terrainType, subStage - 1);
                cameraRig.startTrack();
                resetSpawnState();
                // Sub-stage 3 starts the ending instead of more spawning: the sequence timer
                // starts, levelEnded is set and armed targets are triggered.
                if (subStage == 3) {
                    stageEnding = true;
                    endingPhase = 0;
                    phaseStartTime = currentTimeMs;
                    showMessage(Resources.getLine(79), 3000L);
                    levelEnded = true;
                    // The ending zooms the camera to field of view 12 on terrains 0 and 1, and 6
                    // on terrains 2 and 3.
                    if (terrainType != 2 && terrainType != 3) {
                        cameraRig.setTargetFov(12.0F);
                    } else {
                        cameraRig.setTargetFov(6.0F);
                    }

                    resultShown = false;
                    finishTargets();
                }

                uiDirty = true;
                redrawRequested = true;
                break;
            // Records the best result for this terrain, then moves to the next terrain modulo 4.
            // In a campaign, moving from terrain 3 back to 0 clears the progress record instead of
            // saving it.
            case 4:
                cameraRig.resetCamera();
                recordBestStage(terrainType);
                int nextTerrain = (terrainType + 1) % 4;
                if (SniperMIDlet.campaign) {
                    if (nextTerrain == 0) {
                        SniperMIDlet.clearRecordStore("sniperOps");
                    } else {
                        saveProgress(nextTerrain);
                    }

                    SniperMIDlet.setDistrict(nextTerrain);
                    SniperMIDlet.setLives(lives);
                    SniperMIDlet.setScore(score);
                    SniperMIDlet.unlockNextLevel();
                }

                // Reuses the duration of the last shown message.
                showMessage(Resources.getLine(30), messageDuration);
                // levelComplete stops all further round updates.
                levelComplete = true;
                uiDirty = true;
                redrawRequested = true;
        }

    }

    /**
     * Counts one target as finished. killCount moves toward maxTargets, and activeCount drops
     * by one but never below zero.
     */
    private final void registerKill() {
        // Kills during a transition are not counted: the track must be playing, the sub-stage not
        // yet cleared and no advance pending.
        if (!stageCleared && cameraRig.isPlaying() && !pendingStageAdvance) {
            ++killCount;
            addActive(-1);
        }

    }

    public final boolean isLevelComplete() {
        return levelComplete;
    }

    public final boolean isGameOver() {
        return gameOver;
    }

    public final boolean isReloading() {
        return reloading;
    }

    /**
     * Resets the static stats shared by every instance.
     */
    public void resetCounters() {
        missCount = 0;
        hitCount = 0;
        headshotCount = 0;
        accuracy = 0.0F;
    }

    public final void countMiss() {
        ++missCount;
    }

    public final void countHit() {
        ++hitCount;
    }

    public final void countHeadshot() {
        ++headshotCount;
    }

    /**
     * With no hits and no misses this divides 0 by 0 and gives NaN. With 3 hits and 1 miss it
     * gives 75.0.
     */
    public final void updateAccuracy() {
        accuracy = (float) hitCount * FULL_SCALE / ((float) (hitCount + missCount) * FULL_SCALE) * 100.0F;
    }

    public void addScore(int points) {
        score += points;
        // The score is floored at 0: 300 plus the -500 penalty leaves 0.
        if (score < 0) {
            score = 0;
        }

        setUiDirty(true);
    }

    public final World getWorld() {
        return world;
    }

    public final int getAmmo() {
        return ammoCount;
    }

    public final int getScore() {
        return score;
    }

    public final int getLives() {
        return lives;
    }

    private final void tickEffects() {
        if (!levelEnded) {
            for (int i = FIRST_SLOT; i < 2; ++i) {
                effects[i].tick();
            }
        }

    }

    private final void disposeEffects() {
        for (int i = FIRST_SLOT; i < 2; ++i) {
            effects[i].dispose();
        }

        effects = null;
    }

    /**
     * The check is inclusive: a message shown at 5000 with duration 1500 is returned up to 6500
     * and null from 6501.
     */
    public final String getMessage() {
        return currentTimeMs - messageTime <= messageDuration ? messageText : null;
    }

    /**
     * Replaces any message still showing and restarts the timer from the current frame time.
     */
    public final void showMessage(String text, long duration) {
        messageTime = currentTimeMs;
        messageDuration = duration;
        messageText = text;
    }

    public final CameraController getCameraRig() {
        return cameraRig;
    }

    private void createCamera() {
        cameraRig = new CameraController(208, 140, terrainType, subStage, demoMode);
        // The root group must be in the world before targets and sprites attach to it; the rig's
        // camera becomes the active one.
        world.addChild(cameraRig.getRootGroup());
        world.setActiveCamera(cameraRig.getCamera());
    }

    /**
     * Loads each building model on first use into models[code - 10] and duplicates it per
     * building, so a terrain with two code 10 buildings reads buildingA once.
     */
    private final void createBuildings() {
        Mesh[] models = new Mesh[5];
        int size = BUILDING_TYPES[terrainType].length;

        for (int i = 0; i < size; ++i) {
            Mesh inst;
            switch (BUILDING_TYPES[terrainType][i]) {
                case 10:
                    String meshFile = "/r/mesh_buildingA.m3g";
                    int groupMesh = 29;
                    // Every building file is read from group mesh 29; only the file differs by
                    // type code.
                    if (models[0] == null) {
                        models[0] = SniperMIDlet.loadGroupMesh(meshFile, groupMesh);
                    }

                    inst = (Mesh) models[0].duplicate();
                    break;
                case 11:
                    meshFile = "/r/mesh_buildingB.m3g";
                    groupMesh = 29;
                    if (models[1] == null) {
                        models[1] = SniperMIDlet.loadGroupMesh(meshFile, groupMesh);
                    }

                    inst = (Mesh) models[1].duplicate();
                    break;
                case 12:
                    meshFile = "/r/mesh_buildingC.m3g";
                    groupMesh = 29;
                    if (models[2] == null) {
                        models[2] = SniperMIDlet.loadGroupMesh(meshFile, groupMesh);
                    }

                    inst = (Mesh) models[2].duplicate();
                    break;
                case 13:
                    meshFile = "/r/mesh_buildingD.m3g";
                    groupMesh = 29;
                    if (models[3] == null) {
                        models[3] = SniperMIDlet.loadGroupMesh(meshFile, groupMesh);
                    }

                    inst = (Mesh) models[3].duplicate();
                    break;
                case 14:
                    meshFile = "/r/mesh_buildingE.m3g";
                    groupMesh = 29;
                    if (models[4] == null) {
                        models[4] = SniperMIDlet.loadGroupMesh(meshFile, groupMesh);
                    }

                    inst = (Mesh) models[4].duplicate();
                    break;
                default:
                    inst = null;
            }

            SniperMIDlet.placeMesh(BUILDING_POSITIONS[terrainType][i].getX(), BUILDING_POSITIONS[terrainType][i].getY(), BUILDING_POSITIONS[terrainType][i].getZ(), FULL_SCALE, BUILDING_ANGLES[terrainType][i], inst);
            SniperMIDlet.setMeshFlags(true, true, inst);
            world.addChild(inst);
        }

        // Only the template array is dropped; the duplicates stay in the world.
        models = null;
        System.gc();
    }

    private void createSkybox() {
        Mesh skybox = SniperMIDlet.loadGroupMesh("/r/mesh_skybox.m3g", 19);
        // The skybox sits 4.75 below the origin and is otherwise unmoved.
        SniperMIDlet.placeMesh(ZERO_OFFSET, -4.75F, ZERO_OFFSET, FULL_SCALE, 0, skybox);
        SniperMIDlet.setMeshFlags(false, true, skybox);
        world.addChild(skybox);
        skybox = null;
        System.gc();
    }

    private final void castShot(CameraController camera) {
        RayIntersection hit = new RayIntersection();
        float[] src = camera.getPosition();
        float[] dir = camera.getForwardVector();
        // Scope -1 sets every bit, so the pick considers all nodes along the camera's forward ray.
        // A ray that hits nothing records no miss.
        if (world.pick(-1, src[0], src[1], src[2], dir[0], dir[1], dir[2], hit)) {
            handleRayHit(hit);
        }

    }

    /**
     * The game is over only when lives land exactly on 0. The deltas applied are always
     * +1 or -1.
     */
    private final void adjustLives(int delta) {
        setUiDirty(true);
        lives += delta;
        // At exactly 0 lives, a zoomed camera is reset before gameOver stops the round. The +1
        // power-up can raise lives above their starting value.
        if (lives == 0) {
            if (cameraRig.isZoomActive()) {
                cameraRig.resetCamera();
            }

            gameOver = true;
        }

    }

    /**
     * Refills to 6 and drops power-up bullets; it runs on the frame after a reload request, from
     * updateRound.
     */
    private final void resetReload() {
        ammoCount = 6;
        if (specialBulletsActive) {
            specialBulletsActive = false;
        }

        reloading = false;
        setRedrawRequested(true);
    }

    /**
     * Each shot spends one round unless the midlet's infiniteAmmo flag is set. At 0 rounds,
     * reloading blocks further shots until resetReload refills the magazine to 6.
     */
    private void updateReload() {
        // updateRound calls this before casting the ray, so the shot that empties the magazine
        // still fires. With 1 round left, ammo goes to 0 and reloading turns on.
        if (!SniperMIDlet.infiniteAmmo) {
            if (ammoCount > FIRST_SLOT) {
                --ammoCount;
            }

            if (ammoCount == FIRST_SLOT) {
                reloading = true;
                if (specialBulletsActive && !SniperMIDlet.specialBullets) {
                    specialBulletsActive = false;
                }
            } else {
                reloading = false;
            }

            setUiDirty(true);
        }
    }

    /**
     * The camera animation started here makes isCameraBusy true, which blocks zoom toggles until
     * it ends.
     */
    public void requestReset() {
        pendingReset = true;
        cameraRig.startAnimating();
    }

    /**
     * Setting spawnFlashOn ties this explosion to the bonus countdown in updateExplosion.
     */
    public final void showExplosionAt(Target target) {
        explosionSprite.setPosition(target.getPosition().getX(), target.getPosition().getY(), target.getPosition().getZ());
        explosionSprite.setVisible(true);
        explosionSprite.setPlaying(true);
        spawnFlashOn = true;
    }

    public final boolean isCameraBusy() {
        return cameraRig.isAnimating() ? true : false;
    }

    /**
     * Returns 0 in every case.
     */
    public final int getGroundX() {
        return FIRST_SLOT;
    }

    /**
     * Interpolates the scope value from the duck progress t. Ducking goes from 174 to 127, so t
     * 0.5 gives 151. Rising goes from 127 to 174, so t 0.5 gives 150. Holding stays at 127,
     * and any other camera state returns 0.
     */
    public final int getGroundY() {
        int ret = FIRST_SLOT;
        if (cameraRig.isAnimating()) {
            int ini = 174;
            int end = 127;
            float t = cameraRig.getZoomT();
            // The cast truncates toward zero, which is why ducking at t 0.5 gives 151 and rising
            // gives 150.
            ret = ini + (int) (t * (float) (end - ini));
        } else if (cameraRig.isReturning()) {
            int ini = 174;
            int end = 127;
            float t = cameraRig.getZoomT();
            ret = end + (int) (t * (float) (ini - end));
        } else if (cameraRig.isHolding()) {
            int ini = 127;
            int end = 127;
            float t = cameraRig.getZoomT();
            ret = end + (int) (t * (float) (ini - end));
        }

        return ret;
    }

    public void markPendingShot() {
        pendingShot = true;
    }

    /**
     * Keeps drawing until it gets a slot that is free and differs from previousSlot, so the loop
     * needs such a slot to exist. The chosen slot is marked occupied before it is returned.
     */
    private final int pickFreeSlot() {
        int slots = slotOccupied.length;
        lastSpawnSlot = MathUtils.randomInt(FIRST_SLOT, slots - 1);

        while (slotOccupied[lastSpawnSlot] || previousSlot == lastSpawnSlot) {
            lastSpawnSlot = MathUtils.randomInt(FIRST_SLOT, slots - 1);
        }

        slotOccupied[lastSpawnSlot] = true;
        return lastSpawnSlot;
    }

    /**
     * A draw of 1 or 2 from 1 to 10 picks kind 2; the other eight values pick kind 1.
     */
    private final int pickKind() {
        int result;
        if (MathUtils.randomInt(1, 10) <= 2) {
            result = 2;
        } else {
            result = 1;
        }

        return result;
    }

    /**
     * Kind 1 (a person) picks a target type from 50 to 53, and kind 2 (a power-up) picks from 60
     * to 63, the types handled in onTargetHit.
     */
    private final int pickTargetType(int kind) {
        switch (kind) {
            case 1:
                return MathUtils.randomInt(50, 53);
            case 2:
                return MathUtils.randomInt(60, 63);
            default:
                return -1;
        }
    }

    /**
     * Only types 51 to 53 of kind 1 count toward activeCount. Type 50 and all kind 2 types spawn
     * outside the budget.
     */
    private final boolean isTypeAllowed(int kind, int targetType) {
        if (kind == 1) {
            switch (targetType) {
                case 51:
                case 52:
                case 53:
                    return true;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The count is floored at 0, so extra kills never make it negative.
     */
    private final void addActive(int amount) {
        activeCount += amount;
        if (activeCount < FIRST_SLOT) {
            activeCount = FIRST_SLOT;
        }

    }

    /**
     * Each pass takes the ring head, gives it a free slot and a kind, and spawns it at that slot's
     * position for the current terrain and sub-stage. A return from inside the loop leaves
     * initialSpawn set.
     */
    public final void spawnTargets() {
        for (Target t = getFirstTarget(); t != null; t = getFirstTarget()) {
            if (levelEnded) {
                // At level end a single final target is spawned once.
                if (!resultShown) {
                    // The final target is kind 3 with type 30 plus terrainType, so terrain 2 gives
                    // type 32, placed at the origin of the camera group.
                    t.spawn(3, 30 + terrainType, ZERO_OFFSET, ZERO_OFFSET, ZERO_OFFSET, FULL_SCALE, ZERO_OFFSET, cameraRig.getRootGroup(), world);
                    t.setConfig(Effect.KIND_TABLE[terrainType], SUBSTAGE_TYPES[terrainType]);
                    t.setStartTime(currentTimeMs);
                    if (terrainType == 2) {
                        t.setFlag(true);
                    } else {
                        t.setFlag(false);
                    }

                    resultShown = true;
                    return;
                }
                return;
            }

            int slot = pickFreeSlot();
            t.setSlot(slot);
            Vec3 spawn = SPAWN_POSITIONS[terrainType][subStage][slot];
            int kind = pickKind();
            float offsetY;
            // Kind 2 targets sit 0.05 higher than the stored spawn point.
            if (kind == 2) {
                offsetY = 0.05F;
            } else {
                offsetY = ZERO_OFFSET;
            }

            int targetType = pickTargetType(kind);
            // The first pass of a stage ignores the budget but still counts the budgeted types
            // toward activeCount.
            if (initialSpawn) {
                t.spawn(kind, targetType, spawn.getX(), spawn.getY() + offsetY, spawn.getZ(), FULL_SCALE, ZERO_OFFSET, cameraRig.getRootGroup(), world);
                t.setSpawnTime(currentTimeMs);
                if (isTypeAllowed(kind, targetType)) {
                    addActive(1);
                }
            } else if (isTypeAllowed(kind, targetType)) {
                // Counted types respect the spawn budget. For example, with maxTargets 4,
                // killCount 2 and activeCount 2, this returns and nothing more spawns this
                // frame.
                if (activeCount >= maxTargets - killCount) {
                    return;
                }

                t.spawn(kind, targetType, spawn.getX(), spawn.getY() + offsetY, spawn.getZ(), FULL_SCALE, ZERO_OFFSET, cameraRig.getRootGroup(), world);
                t.setSpawnTime(currentTimeMs);
                addActive(1);
            } else {
                t.spawn(kind, targetType, spawn.getX(), spawn.getY() + offsetY, spawn.getZ(), FULL_SCALE, ZERO_OFFSET, cameraRig.getRootGroup(), world);
                t.setSpawnTime(currentTimeMs);
            }
        }

        if (initialSpawn) {
            initialSpawn = false;
        }

    }

    /**
     * Each target that is not done gives up its slot, which becomes previousSlot. Kinds 1 and 2
     * begin their fall, and the target goes back to the ring tail for reuse.
     */
    public final void updateTargets() {
        for (Target t = (Target) targetList.getFront(); t != null; t = (Target) t.getNext()) {
            if (!t.isDone()) {
                int slot = t.getSlot();
                previousSlot = slot;
                slotOccupied[slot] = false;
                t.release();
                switch (t.getKind()) {
                    case 1:
                    case 2:
                        t.beginFall();
                }

                addTarget(t);
            }
        }

    }

    /**
     * Per frame: recycle, spawn while the budget allows, test touches, start the final target's
     * exit at level end, then advance the animation phases.
     */
    public final void updateStage() {
        if (!levelComplete) {
            updateTargets();
            // Spawning runs only while the budget has room: activeCount must stay below maxTargets
            // minus killCount. For example, with maxTargets 3 and killCount 1, nothing
            // spawns once activeCount reaches 2.
            if (activeCount < maxTargets - killCount && !stageCleared && cameraRig.isPlaying() && !pendingStageAdvance) {
                spawnTargets();
            }

            checkCollisions();
            if (levelEnded && !bonusActive) {
                updateDeadTargets();
            }

            updateTargetStates();
        } else {
            showMessage(Resources.getLine(30), HINT_DURATION_MS);
        }

    }

    /**
     * Only kind 1 sprites are animated here. At their last frame, phase 2 finishes the death, and
     * phase 3 returns to phase 0 and may mark the sub-stage cleared.
     */
    private final void updateTargetStates() {
        for (Target t = (Target) targetList.getFront(); t != null; t = (Target) t.getNext()) {
            int targetType = t.getKind();
            switch (targetType) {
                case 1:
                    t.getSprite().update(currentTimeMs);
                    if (t.getSprite().isLastFrame()) {
                        switch (t.getPhase()) {
                            case 2:
                                t.finishDeath();
                                break;
                            case 3:
                                t.setPhase(FIRST_SLOT);
                                // A stage counts as cleared only when the last finishing target
                                // brings killCount up to exactly maxTargets.
                                if (killCount == maxTargets) {
                                    stageCleared = true;
                                    clearTime = currentTimeMs;
                                }
                        }
                    }
            }
        }

    }

    /**
     * Starts the exit of the kind 3 final target; updateStage calls it only after the level has
     * ended and no bonus has been triggered.
     */
    private final void updateDeadTargets() {
        for (Target t = (Target) targetList.getFront(); t != null; t = (Target) t.getNext()) {
            switch (t.getKind()) {
                case 3:
                    t.startExit();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * A target touches the player when isHit reports it against the camera and its transform.
     * Touches during a camera animation do nothing.
     */
    private final void checkCollisions() {
        for (Target t = (Target) targetList.getFront(); t != null; t = (Target) t.getNext()) {
            if (t.isHit(cameraRig.getCamera(), cameraRig.getTransformCopy())) {
                // A touching target costs one life and vibrates for 500 ms. It then
                // opens a 2 s window in which further touches are ignored.
                if (!hitReacting && !isCameraBusy() && !vestActive && !SniperMIDlet.invulnerable) {
                    adjustLives(-1);
                    Display.getDisplay(midlet).vibrate(500);
                    pickCrosshair();
                    hitReactStart = currentTimeMs;
                    hitReacting = true;
                } else if (vestActive && !isCameraBusy()) {
                    showMessage(Resources.getLine(64), HINT_DURATION_MS);
                    vestActive = false;
                    uiDirty = true;
                }
            }
        }

        // The reaction window ends strictly after 2000 ms from the hit.
        if (hitReacting && currentTimeMs - hitReactStart > 2000L) {
            hitReacting = false;
        }

    }

    /**
     * Each target draws its own overlay, told whether the scope zoom is active.
     */
    public final void paint(Graphics g) {
        boolean sign = cameraRig.isZoomActive();

        for (Target t = (Target) targetList.getFront(); t != null; t = (Target) t.getNext()) {
            t.draw(g, cameraRig.getCamera(), cameraRig.getTransformCopy(), sign);
        }

    }

    /**
     * Bomb power-up: the explosion plays at the given point and every armed target is triggered,
     * scoring 100 each, so two armed targets add 200. Each one is counted by registerKill only if
     * its conditions hold.
     */
    private final void placeFlashAt(float x, float y, float z) {
        explosionSprite.setPosition(x, y, z);
        explosionSprite.setVisible(true);
        explosionSprite.setPlaying(true);
        Target t = (Target) targetList.getFront();

        while (t != null) {
            if (t.isArmed()) {
                t.trigger();
                registerKill();
                addScore(100);
            }

            t = (Target) t.getNext();
        }

    }

    /**
     * Triggers every armed target; the kind 3 final target is also finished.
     */
    private final void finishTargets() {
        for (Target t = (Target) targetList.getFront(); t != null; t = (Target) t.getNext()) {
            if (t.isArmed()) {
                t.trigger();
                if (t.getKind() == 3) {
                    t.finish();
                }
            }
        }

    }

    /**
     * At the last frame during a bonus, the sprite stays visible while flashCount is above 0. From
     * 2, two more last-frame checks pass before the third hides it, clears spawnFlashOn and
     * triggers the targets. flashCount is not restored until the next initStage.
     */
    private final void updateExplosion() {
        explosionSprite.update(getCurrentTime());
        if (explosionSprite.isLastFrame()) {
            if (bonusActive && spawnFlashOn) {
                if (flashCount > FIRST_SLOT) {
                    explosionSprite.setVisible(true);
                    --flashCount;
                } else {
                    spawnFlashOn = false;
                    explosionSprite.setVisible(false);
                    // The reset frame time is 100 ms, twice the 50 ms set at creation.
                    explosionSprite.setFrames(FIRST_SLOT, 7, false, 100);
                    finishTargets();
                }
            } else {
                explosionSprite.setVisible(false);
                explosionSprite.setFrames(FIRST_SLOT, 7, false, 100);
            }
        }

    }

    /**
     * Impact and spark sprites simply hide at their last frame.
     */
    private final void updateImpact() {
        impactSprite.update(currentTimeMs);
        if (impactSprite.isLastFrame()) {
            impactSprite.setVisible(false);
        }

    }

    private final void updateSparks() {
        smokeSprite.update(currentTimeMs);
        if (smokeSprite.isLastFrame()) {
            smokeSprite.setVisible(false);
        }

    }

    /**
     * Applies a power-up by type: 60 adds a life, 61 sets off the bomb, 62 grants the vest and 63
     * grants special bullets with a full magazine.
     */
    private final void onTargetHit(int targetType, float x, float y, float z) {
        setRedrawRequested(true);
        switch (targetType) {
            case 60:
                showMessage(Resources.getLine(62), HINT_DURATION_MS);
                adjustLives(1);
                break;
            case 61:
                showMessage(Resources.getLine(60), HINT_DURATION_MS);
                // The y passed in was already lowered by 0.1 in handleRayHit.
                placeFlashAt(x, y, z);
                break;
            case 62:
                // Power-up 62 sets vestActive, which checkCollisions uses to absorb the next
                // touch.
                vestActive = true;
                showMessage(Resources.getLine(63), HINT_DURATION_MS);
                break;
            case 63:
                specialBulletsActive = true;
                ammoCount = 6;
                showMessage(Resources.getLine(61), HINT_DURATION_MS);
                break;
        }

    }

    /**
     * The intersected mesh's user object decides the outcome: a target tag is scored by zone, a
     * power-up tag applies its effect, a part tag damages a part, and anything else is a miss with
     * a spark.
     */
    private final void handleRayHit(RayIntersection hit) {
        Node intersected = hit.getIntersected();
        if (intersected instanceof Mesh) {
            Object userObject = intersected.getUserObject();
            hitDistance = hit.getDistance();
            float[] src = cameraRig.getPosition();
            float[] dir = cameraRig.getForwardVector();
            // World point where the shot ray meets the mesh.
            hitX = src[0] + dir[0] * hitDistance;
            hitY = src[1] + dir[1] * hitDistance;
            hitZ = src[2] + dir[2] * hitDistance;
            if (userObject instanceof TargetTag) {
                TargetTag tag = (TargetTag) userObject;
                int index = tag.getTargetIndex();
                // The bounds of part 0 give the sprite's width, height, left edge and top edge in
                // world units for the zone lookup.
                float height = Math.abs(targets[index].getBounds(0).getMax().getY() - targets[index].getBounds(0).getMin().getY());
                float width = Math.abs(targets[index].getBounds(0).getMax().getX() - targets[index].getBounds(0).getMin().getX());
                float left = targets[index].getBounds(0).getMin().getX();
                float top = targets[index].getBounds(0).getMax().getY();
                int zone = findHitZone(hitX, hitY, width, height, left, top, targets[index].getTargetType(), index);
                // Hitting a target that is not armed counts a miss, costs 500 points and starts
                // its death without counting a kill.
                if (targets[index].isArmed()) {
                    boolean survived;
                    switch (zone) {
                        case 0:
                            lastHitZone = zone;
                            addScore(POINTS_LARGE);
                            countHeadshot();
                            // While special bullets (power-up or cheat) are active, any
                            // zone hit counts as a kill without asking the tag.
                            if (!specialBulletsActive && !SniperMIDlet.specialBullets) {
                                // applyHit decides whether the target survives the hit in this
                                // zone; special bullets skip it and kill outright.
                                survived = tag.applyHit(lastHitZone);
                            } else {
                                survived = false;
                            }
                            showMessage(Resources.getLine(27), MESSAGE_DURATION_MS);
                            markShotTime();
                            countHit();
                            break;
                        case 1:
                            lastHitZone = zone;
                            addScore(POINTS_MEDIUM);
                            if (!specialBulletsActive && !SniperMIDlet.specialBullets) {
                                survived = tag.applyHit(lastHitZone);
                            } else {
                                survived = false;
                            }
                            showMessage("250", MESSAGE_DURATION_MS);
                            markShotTime();
                            countHit();
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            lastHitZone = zone;
                            addScore(POINTS_SMALL);
                            if (!specialBulletsActive && !SniperMIDlet.specialBullets) {
                                survived = tag.applyHit(lastHitZone);
                            } else {
                                survived = false;
                            }
                            showMessage("100", MESSAGE_DURATION_MS);
                            markShotTime();
                            countHit();
                            break;
                        default:
                            // A hover-box hit costs 500 points once, because the sign flag is
                            // cleared; it shows frame 4 and leaves the target alive. Both branches
                            // count as a miss.
                            if (zone >= 10) {
                                survived = true;
                                targets[index].setSignHitbox(false);
                                addScore(PENALTY_POINTS);
                                showMessage(Resources.getLine(72), MESSAGE_DURATION_MS);
                                targets[index].getSprite().showFrame(4);
                            } else {
                                survived = true;
                            }
                            countMiss();
                            break;
                    }

                    // The phase 3 check stops a target from starting death twice and being counted
                    // twice.
                    if (!survived) {
                        if (targets[index].getPhase() != 3) {
                            targets[index].startDeath();
                            registerKill();
                        }
                    } else if (targets[index].getTargetType() == 52 && zone >= 0 && zone <= 5) {
                        targets[index].flinch();
                        placeSpark(hitX, hitY, hitZ);
                    }
                } else {
                    countMiss();
                    addScore(PENALTY_POINTS);
                    showMessage(Resources.getLine(72), MESSAGE_DURATION_MS);
                    targets[index].startDeath();
                }
            } else if (userObject instanceof PowerUpTag) {
                PowerUpTag tag = (PowerUpTag) userObject;
                int index = tag.getTargetIndex();
                onTargetHit(targets[index].getTargetType(), targets[index].getPartPosition(-1).getX(), targets[index].getPartPosition(-1).getY() - 0.1F, targets[index].getPartPosition(-1).getZ());
                countHit();
                if (!tag.isActive()) {
                    targets[index].setPhase(0);
                }
            } else if (userObject instanceof PartTag) {
                lastHitZone = -1;
                PartTag part = (PartTag) userObject;
                int index = part.getTargetIndex();
                placeSpark(hitX, hitY, hitZ);
                switch (part.getKind()) {
                    case 70:
                        countMiss();
                        break;
                    case 71:
                        countMiss();
                        break;
                    case 72: {
                        countHit();
                        addScore(POINTS_TINY);
                        boolean intact = part.takeHit();
                        showMessage("50", MESSAGE_DURATION_MS);
                        markShotTime();
                        targets[index].damagePart(part.getPartIndex());
                        if (!intact) {
                            targets[index].setPhase(part.getPartIndex());
                            placeImpact(targets[index]);
                        }
                        break;
                    }
                    case 73: {
                        countHit();
                        addScore(POINTS_TINY);
                        boolean intact = part.takeHit();
                        showMessage("50", MESSAGE_DURATION_MS);
                        markShotTime();
                        targets[index].damagePart(part.getPartIndex());
                        if (!intact) {
                            targets[index].setPhase(part.getPartIndex());
                            placeImpact(targets[index]);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Any part hit on a target not yet done shows the explosion and sets bonusActive,
                // which lets the level-end advance run.
                if (!targets[index].isDone()) {
                    showExplosionAt(targets[index]);
                    bonusActive = true;
                }
            } else {
                // A mesh without a tag, such as a building, throws a spark and counts a miss.
                placeSpark(hitX, hitY, hitZ);
                countMiss();
            }
        } else {
            countMiss();
        }
    }

    private final void placeImpact(Target target) {
        impactSprite.setPosition(target.getPosition().getX(), target.getPosition().getY(), target.getPosition().getZ());
        impactSprite.setVisible(true);
        impactSprite.setPlaying(true);
    }

    private final void placeSpark(float x, float y, float z) {
        smokeSprite.setPosition(x, y, z);
        smokeSprite.setVisible(true);
        smokeSprite.setPlaying(true);
    }

    /**
     * Gives each target one tick at the current time; it runs on the first frame of a round.
     */
    private final void tickTargets() {
        Target t = (Target) targetList.getFront();

        while (t != null) {
            t.tick(currentTimeMs);
            t = (Target) t.getNext();
        }

    }

    /**
     * Per-frame entry point; the demo runs only the camera loop.
     */
    public final void updateFrame(long timeMs) {
        if (demoMode) {
            updateGame(timeMs);
        } else {
            updateRound(timeMs);
        }

    }

    /**
     * The demo never checks levelComplete or gameOver. startTrack is called again on every frame
     * the track reports playing.
     */
    private final void updateGame(long timeMs) {
        currentTimeMs = timeMs;
        updateFrame();
        if (firstFrame) {
            cameraRig.startTrack();
            firstFrame = false;
        }

        cameraRig.update();
        if (cameraRig.isPlaying()) {
            cameraRig.startTrack();
        }

        world.align(null);
    }

    private final void updateRound(long timeMs) {
        // Once levelComplete or gameOver is set, nothing here runs any more, including the
        // currentTimeMs update. Message and timer checks then stay frozen at the last frame time.
        if (!levelComplete && !gameOver) {
            currentTimeMs = timeMs;
            updateFrame();
            if (firstFrame) {
                tickTargets();
                firstFrame = false;
                showMessage((new StringBuffer()).append(Resources.getLine(71)).append(terrainType + 1).toString(), HINT_DURATION_MS);
            }

            // The world is aligned while the track is stopped, and a finished flag left by the rig
            // is cleared.
            if (!cameraRig.isPlaying()) {
                world.align(null);
                if (cameraRig.finished) {
                    cameraRig.finished = false;
                }
            }

            cameraRig.update();
            // Sway needs lives above 0 and active zoom.
            if (lives > 0 && cameraRig.isZoomActive()) {
                cameraRig.applySway(randomSway());
            }

            // The ending sequence replaces the stage update; a cleared sub-stage runs neither
            // while it waits to advance.
            if (stageEnding) {
                updateEndingSequence();
            } else if (!stageCleared) {
                updateStage();
            }

            if (pendingShot) {
                if (!reloading) {
                    midlet.music.resume();
                    updateReload();
                    castShot(cameraRig);
                } else {
                    showMessage(Resources.getLine(26), MESSAGE_DURATION_MS);
                }

                pendingShot = false;
            }

            // A reload requested in the same frame as a shot runs after that shot has fired.
            if (pendingReset) {
                resetReload();
                pendingReset = false;
            }

            updateExplosion();
            updateImpact();
            updateSparks();
            // Waits more than 500 ms after the clear before asking to advance.
            if (stageCleared && currentTimeMs - clearTime > 500L) {
                pendingStageAdvance = true;
                stageCleared = false;
            }

            // After the level ends, the last advance, to sub-stage 4, waits for a bonus hit and
            // for its explosion to finish.
            if (levelEnded) {
                if (bonusActive && !spawnFlashOn) {
                    ++subStage;
                    advanceStage();
                }
            } else if (pendingStageAdvance) {
                // The number shown is subStage + 1 before the increment, so leaving sub-stage 0
                // shows 1. advanceStage then clears pendingStageAdvance through resetSpawnState.
                showMessage((new StringBuffer()).append(Resources.getLine(69)).append(subStage + 1).append(Resources.getLine(70)).toString(), messageDuration);
                ++subStage;
                advanceStage();
            }

            world.align(null);
        }

    }

    /**
     * Takes the head of the ring; spawnTargets stops when this returns null.
     */
    public final Target getFirstTarget() {
        return (Target) targetList.takeHead();
    }

    /**
     * Puts a target at the ring tail so it can be spawned again.
     */
    public final void addTarget(Target t) {
        targetList.moveToTail(t);
    }

    /**
     * Lets other code set the shared frame clock outside a round update.
     */
    public static final void setCurrentTime(long timeMs) {
        currentTimeMs = timeMs;
    }

    public static final long getCurrentTime() {
        return currentTimeMs;
    }

    public static final int getMissCount() {
        return missCount;
    }

    public static final int getHitCount() {
        return hitCount;
    }

    /**
     * Recomputes and stores the static accuracy as hits over hits plus misses, times 100; it is
     * NaN before any shot.
     */
    public static final float getAccuracyValue() {
        accuracy = (float) hitCount * FULL_SCALE / ((float) (hitCount + missCount) * FULL_SCALE) * 100.0F;
        return accuracy;
    }

    public static final int getHeadshotCount() {
        return headshotCount;
    }

    /**
     * Both bounds are inclusive, so 4 is in range 4 to 7.
     */
    public static final boolean inRange(int value, int min, int max) {
        return value >= min && value <= max ? true : false;
    }

    /**
     * Edges count as touching: (12, 8, 1, 1) against (10, 5, 8, 9) passes all four tests, 14 ≥ 8,
     * 5 ≤ 9, 18 ≥ 12 and 10 ≤ 13.
     */
    public static final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1;
    }

}
