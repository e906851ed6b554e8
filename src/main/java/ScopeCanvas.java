/*
 * Runs a single canvas thread that steps a small screen state sequence and repaints about every 20
 * ms: a short delay, the banner sliding in, aiming while the game runs, and the banner sliding out
 * before the round ends. Each frame, paint() renders the game's 3D world into an off-screen back
 * buffer, copies it under the banner with an optional sideways shake, and then layers the 2D HUD
 * on top. The HUD covers score, lives, item icons, scope or crosshair, magazine and recoil
 * animation, impact zones, messages, the pause menu and the end-of-stage panel. Key presses and
 * releases become numbered slots queued on or cleared from the game object, which owns gameplay.
 * Shared fields such as fadeOffset, the firing and recoil counters and the redraw flag carry
 * animation across frames. All images must load before painting starts, and the loop's exit
 * releases every resource.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

/**
 * Timeline screen that handles scope rendering, HUD overlays, round transitions, and pause UI.
 */
public class ScopeCanvas extends GameCanvas implements Runnable {
    private static final int BULLET_SLOT_MAX = 14;
    /**
     * Used throughout as the zero origin for clip rectangles, draw positions and loop starts.
     */
    private static final int FIRST_SLOT_INDEX = 0;

    /**
     * run() also uses the plain values 1, 2, 4 and 5 as states besides these two named ones.
     */
    public static final byte STATE_PAUSED = 0;
    public static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    public static final byte STATE_AIM = 3;
    public static final long FRAME_DELAY_MS = 20L; // ~50 FPS

    /**
     * Also serves as the screen height, since full clears and clips span SCREEN_WIDTH by
     * SCREEN_WIDTH, a 208x208 screen.
     */
    public static final int SCREEN_WIDTH = 208;
    public static final int VIEW_WIDTH = SCREEN_WIDTH;
    public static final int BANNER_HEIGHT = 34;
    public static final int HUD_HEIGHT = 34;
    public static final int PANEL_Y = 104;

    public static final int SCOPE_RADIUS = 70;
    public static final int MS_PER_SECOND = 1000;
    public static final int ROUND_TIMEOUT_MS = 1 * MS_PER_SECOND;
    public static final int SCOPE_SCALE = 1181;

    public static final int ORIGIN_X = 0;
    /**
     * The 3D view is copied to the screen at y 34, just below the banner strip.
     */
    public static final int VIEW_TOP = BANNER_HEIGHT;
    public static final int GROUND_WIDTH = 208;
    /**
     * 34 + 140 = 174, which is BOTTOM_BAR_Y, so the view fills the gap between banner and bottom
     * bar exactly.
     */
    public static final int VIEW_HEIGHT = 140;
    public static final int PANEL_HALF_Y = PANEL_Y;
    public static final int PANEL_HALF_H = 70;
    public static final int DIGIT_WIDTH = 9 * 3;
    public static final int ICON_SLOT_WIDTH = 41;

    public static final int HUMAN_X = 5;
    /**
     * 208 - 46 = 162, the same position drawHumanBody uses for the body image.
     */
    public static final int HUMAN_Y = SCREEN_WIDTH - 46;
    public static final int MENU_WIDTH = 27 * 4;
    public static final int MENU_ITEM_HEIGHT = 13 * 3;
    /**
     * (208 - 108) / 2 = 50, which centres the pause box horizontally; MENU_Y below is 104 - 20 =
     * 84.
     */
    public static final int MENU_X = (SCREEN_WIDTH - MENU_WIDTH) / 2;
    public static final int MENU_Y = PANEL_Y - 20;

    private static final int MENU_CURSOR_X = MENU_X + 12;
    /**
     * 104 - 8 = 96 is the first pause entry's text y; the second entry sits MENU_ITEM_STEP lower
     * at 106.
     */
    private static final int MENU_ITEM_Y0 = PANEL_Y - 8;
    private static final int MENU_CLOSE_Y = PANEL_Y - 26;
    private static final int MENU_ITEM_Y1 = MENU_ITEM_Y0;

    private static final int MENU_ITEM_STEP = 10;

    public static final int SCOPE_TOP_Y = 144;
    public static final int SCOPE_FRAME_H = 138;
    public static final short WEAPON_A = 0;
    public static final int WEAPON_IDLE = 0;
    public static final int ORIGIN_Y_OFFSET = BANNER_HEIGHT;
    public static final int BOTTOM_BAR_WIDTH = SCREEN_WIDTH;
    /**
     * 208 - 34 = 174, the top of the 34 px black bar at the bottom of the screen.
     */
    public static final int BOTTOM_BAR_Y = SCREEN_WIDTH - HUD_HEIGHT;

    public static final int MENU_PANEL_Y = PANEL_Y;
    public static final int MENU_PANEL_HEIGHT = 104;

    public static final short BULLET_BOX_Y = (short) (HUD_HEIGHT / 2 - 3);
    public static final short BULLET_TYPE_ONE = 1;

    public static final short BULLET_BOX_HEIGHT = (short) (HUD_HEIGHT - 9);
    public static final short ICON_X = (short) (2 * 8);
    public static final short ZONE_A = 0;
    public static final short ZONE_B = 0;
    public static final short ZONE_C = SCOPE_RADIUS - 2;
    public static final short ZONE_D = 16;
    public static final short ZONE_E = 146;
    public static final short ZONE_F = 1;
    public static final short ZONE_G = 22;
    public static final short ZONE_H = 2 * 8;
    public static final int SHOT_DELAY = 10;

    /**
     * A and B place the magazine image at (164, 166); C and D are the base x and y of the bullet
     * sprites drawn under it.
     */
    private static final int CURSOR_OFFSET_A = 164;
    private static final int CURSOR_OFFSET_B = 166;
    private static final int CURSOR_OFFSET_C = 166;
    private static final int CURSOR_OFFSET_D = 167;

    private static final byte DIR_UP = 4 + 1;
    private static final byte DIR_DOWN = 3;
    private static final byte DIR_LEFT = 3;

    /**
     * These byte values are the cases drawImpactZones matches against the game's last hit zone.
     */
    public static final byte KIND_NONE = 0;
    public static final byte KIND_EMPTY = 0;
    public static final byte KIND_SINGLE = 1;
    public static final byte KIND_DOUBLE = 2;
    public static final byte KIND_TRIPLE = 3;
    public static final byte KIND_QUAD = 4;
    public static final byte KIND_FIVE = 5;
    public static final byte KIND_FIVE_ALT = 5;
    /**
     * Both serve as state durations in run(): 500 ms for state 1 and 2000 ms for the banner slides
     * in states 2 and 4.
     */
    private static final int SWAY_LIMIT_MS = 500;
    private static final int SHOT_TIMEOUT_MS = 2000;

    public static final byte SPEED_STEP = 4;
    public static final int SPEED_MAX = 10;
    public static final int TARGET_SIZE = 13 * 4;
    public static final int TARGET_COUNT = 3;
    public static final int HUD_TEXT_Y = 14;
    public static final int SCORE_START = 0;

    public static final int SCORE_BONUS = 0;

    public static final int TIME_LEFT = TARGET_COUNT + 7;
    public static final int AMMO_LEFT = 0;
    public static final int KILL_COUNT = 0;

    public static final int FIRE_RATE = 149;
    public static final int RECOIL_MAX = 168;

    public static final int HIT_ZONE_COUNT = 3;
    public static final int CROSS_WIDTH = 2 * 3 + 1;
    public static final short LIFE_MAX = 4;
    public static final short PAUSE_MENU_Y = 169;
    /**
     * 168 - 1 = 167, the x of the first HUD item icon; a second icon goes 16 px to its right.
     */
    public static final int AMMO_ICON_X = RECOIL_MAX - 1;

    public static final int ZOOM_LEVEL = 2;
    public static final short SPIN_SPEED = 36;
    public static final short SPIN_LIMIT = SPIN_SPEED - 3;
    public static final int COLOR_BLACK = 0xFF000000;
    public static final int NO_TARGET = -1;
    public static final int COLOR_RED = 0xFFFF0000;

    /**
     * Gates key handling and painting; clearing it (endRound or setRunning(false)) ends the run()
     * loop after the current iteration.
     */
    private boolean running;
    /**
     * Set by the constructor so the first tick of state 1 can stamp stateStartTime.
     */
    private boolean firstFrame;
    private Graphics3D renderer;
    /**
     * Time the current timed state began, measured in the same clock as now; each timed state
     * compares now against it.
     */
    private long stateStartTime;
    /**
     * Vertical shift of the banner, score, lives and icons: -34 hides them above the screen, 0
     * shows them fully.
     */
    private int fadeOffset;
    /**
     * Grows by 15 on every shaking frame and feeds Math.sin to give the sideways offset.
     */
    private int swayPhase;
    private SniperMIDlet midlet;
    private SniperGame game;
    private javax.microedition.lcdui.Graphics offGraphics;
    /**
     * Read by run(), paint() and both key handlers; STATE_PAUSED and STATE_AIM are the only states
     * that accept keys.
     */
    private byte state;
    /**
     * Half the cursor image size, used to centre the crosshair on the camera rig's screen point.
     */
    private int crossHalfWidth;
    private int crossHalfHeight;
    /**
     * End-of-stage panel geometry, computed once in loadImages and used by drawMenuOverlay.
     */
    private int menuWidth;
    private int menuHeight;
    private int menuX;
    private int menuY;
    /**
     * Recoil counters stepped 0 to 3 by drawRecoil, one step per painted frame; startFiring resets
     * both.
     */
    private int kickStep;
    private int kickIndex;
    private javax.microedition.lcdui.Image scopeImage;
    private javax.microedition.lcdui.Image backBuffer;
    private javax.microedition.lcdui.Image groundImage;
    private javax.microedition.lcdui.Image bannerImage;
    private javax.microedition.lcdui.Image bulletsImage;
    private javax.microedition.lcdui.Image cursorImage;
    private javax.microedition.lcdui.Image impactZonesImage;
    private javax.microedition.lcdui.Image bulletHoleImage;
    private javax.microedition.lcdui.Image bulletsIcon;
    private javax.microedition.lcdui.Image vestIcon;
    private javax.microedition.lcdui.Image magazineImage;
    private javax.microedition.lcdui.Image bulletHeadImage;
    private javax.microedition.lcdui.Image humanBodyImage;
    private javax.microedition.lcdui.Image menuCursorImage;
    private SpriteAnimation impactSprite;
    private SpriteAnimation bulletSprite;
    /**
     * Loop time for the current tick, taken from the wall clock minus SniperMIDlet.getElapsed().
     */
    private long now;
    /**
     * When true, the next paint clears the whole screen and draws every HUD part; paint then
     * clears it.
     */
    private boolean redraw;
    /**
     * firing is set by startFiring and cleared at the end of drawRecoil; returning marks the
     * recoil phase after the bullet animation.
     */
    private boolean firing;
    private boolean returning;
    /**
     * Set only after the constructor's loading completes; until then paint only draws black.
     */
    private boolean initialized = false;
    /**
     * Toggles between 0 and 1 on some ending phases; paint shows the stage-ending message only on
     * 0, so it blinks.
     */
    private int menuFrame = 0;
    private LoadingScreen loadingScreen;

    /**
     * Creates the game canvas and loads its resources.
     */
    public ScopeCanvas(SniperMIDlet midlet, SniperGame game, LoadingScreen loadingScreen) {
        // false keeps the platform calling keyPressed and keyReleased, which this canvas relies on
        // for all input.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        this.loadingScreen = loadingScreen;
        this.game = game;
        this.redraw = true;
        // Order matters here. The back buffer and 3D instance come first, and each loading step
        // advances the loading screen's progress. initialized turns true only after all images load,
        // and paint() waits for it.
        initBackBuffer();
        renderer = Graphics3D.getInstance();
        buildGround();
        this.loadingScreen.advance();
        loadImages();
        this.loadingScreen.advance();
        initialized = true;
        // The banner starts fully hidden at -34; state 2 in run() slides it down to 0.
        fadeOffset = -HUD_HEIGHT;
        firstFrame = true;
    }

    private void loadImages() {
        scopeImage = Resources.loadImage("/r/scope.png");
        bulletHoleImage = Resources.loadImage("/r/bullethole.png");
        bulletsImage = Resources.loadImage("/r/bullets.png");
        bulletSprite = new SpriteAnimation(bulletsImage);
        bulletSprite.loadBulletAnimation();
        magazineImage = Resources.loadImage("/r/magazine.png");
        cursorImage = Resources.loadImage("/r/cursor.png");
        impactZonesImage = Resources.loadImage("/r/impactZones.png");
        bannerImage = Resources.loadImage("/r/upBanner.png");
        bulletHeadImage = Resources.loadImage("/r/specialBulletHead.png");
        humanBodyImage = Resources.loadImage("/r/humanBody.png");
        // Panel is 34 * 5 = 170 by 128; x = (208 - 170) / 2 = 19 and y = (140 - 128) / 2 + 34 =
        // 40, centred in the view area.
        this.menuWidth = VIEW_TOP * 5;
        this.menuHeight = 128;
        this.menuX = (VIEW_WIDTH - this.menuWidth) / 2;
        this.menuY = (VIEW_HEIGHT - this.menuHeight) / 2 + VIEW_TOP;
        vestIcon = Resources.loadImage("/r/iconBulletProofVest.png");
        bulletsIcon = Resources.loadImage("/r/iconBullets.png");
        menuCursorImage = Resources.loadImage("/r/menuCursor.png");
        // The impact sprite is anchored at HUMAN_X, HUMAN_Y, so its frames line up with the human
        // body image.
        impactSprite = new SpriteAnimation(impactZonesImage);
        impactSprite.loadImpactZoneAnimation((short)HUMAN_X, (short)HUMAN_Y);
        // Must come after cursorImage loads; for a 15x15 cursor both halves are 7.
        crossHalfWidth = cursorImage.getWidth() / 2;
        crossHalfHeight = cursorImage.getHeight() / 2;
        System.gc();
    }

    public final void hideNotify() {
    }

    /**
     * Sets state data for state.
     */
    public final void setState(byte state) {
        // Takes effect on the next run() iteration; key handlers and paint read it right away.
        this.state = state;
    }

    /**
     * Returns state.
     */
    public final byte getState() {
        return this.state;
    }

    public final void showNotify() {
    }

    private void releaseResources() {
        // Called once after the run() loop exits; dropping every reference lets the images and
        // game objects be reclaimed before gcAndSleep.
        scopeImage = null;
        backBuffer = null;
        groundImage = null;
        bulletHeadImage = null;
        bannerImage = null;
        bulletsImage = null;
        cursorImage = null;
        impactZonesImage = null;
        bulletHoleImage = null;
        bulletsIcon = null;
        vestIcon = null;
        magazineImage = null;
        menuCursorImage = null;
        humanBodyImage = null;
        bulletSprite = null;
        impactSprite = null;
        midlet = null;
        game = null;
        offGraphics = null;
        loadingScreen = null;
        renderer = null;
        SniperMIDlet.gcAndSleep();
    }

    /**
     * Returns redraw.
     */
    public final boolean getRedraw() {
        return this.redraw;
    }

    /**
     * Sets redraw data for redraw.
     */
    public final void setRedraw(boolean redraw) {
        this.redraw = redraw;
    }

    /**
     * Checks whether inside view.
     */
    public static final boolean isInsideView(int x, int y) {
        // Tests view-relative coordinates, not screen ones: x in 0..207 and y in 0..139, so (207,
        // 139) is inside and (208, 0) or (0, 140) is not.
        return x >= ORIGIN_X && x < ORIGIN_X + VIEW_WIDTH && y >= 0 && y < VIEW_HEIGHT;
    }

    /**
     * Starts firing.
     */
    public final void startFiring(long time) {
        // Resets the recoil counters so a new shot starts from rest, then stamps the bullet
        // animation's start so drawAtTime plays it from this moment.
        firing = true;
        returning = false;
        kickStep = 0;
        kickIndex = 0;
        bulletSprite.startTime = time;
    }

    private void buildGround() {
        javax.microedition.lcdui.Image sill = Resources.loadImage("/r/sill.png");
        javax.microedition.lcdui.Image wall = Resources.loadImage("/r/wall.png");
        int sillW = sill.getWidth();
        int sillH = sill.getHeight();
        int wallW = wall.getWidth();
        int wallH = wall.getHeight();
        // The ground strip is 208x47: one row of sill tiles on top and wall tiles filling the
        // rest.
        int groundW = GROUND_WIDTH;
        int groundH = 47;
        groundImage = javax.microedition.lcdui.Image.createImage(groundW, groundH);
        // One extra tile covers any remainder; with a 50 px sill, 208 / 50 + 1 = 5 tiles span 250
        // px and the image clips the excess.
        int sillCnt = groundW / sillW + 1;
        for(int i = FIRST_SLOT_INDEX; i < sillCnt; i++) {
            groundImage.getGraphics().drawImage(sill, i * sillW, FIRST_SLOT_INDEX, ANCHOR_TOP_LEFT);
        }
        int wallCols = groundW / wallW + 1;
        // Rows are counted from the space left under the sill, plus one more so a partial last row
        // is still filled.
        int wallRows = (groundH - sillH) / wallH + 1;
        for(int row = FIRST_SLOT_INDEX; row < wallRows; row++) {
            for(int col = FIRST_SLOT_INDEX; col < wallCols; col++) {
                groundImage.getGraphics().drawImage(wall, col * wallW, sillH + row * wallH, ANCHOR_TOP_LEFT);
            }
        }
        SniperMIDlet.gcAndSleep();
    }

    private final void initBackBuffer() {
        // The buffer is view-sized, 208x140; both Graphics3D and game.paint draw into offGraphics
        // before it is copied to the screen.
        backBuffer = javax.microedition.lcdui.Image.createImage(VIEW_WIDTH, VIEW_HEIGHT);
        offGraphics = backBuffer.getGraphics();
    }

    /**
     * Handles key press input.
     */
    protected void keyPressed(int keyCode) {
        if(!running) {
            return;
        }
        // Keys are taken only in STATE_AIM or STATE_PAUSED, and not while the stage is ending.
        if(state != STATE_AIM && state != STATE_PAUSED) {
            return;
        }
        if(game.isStageEnding()) {
            return;
        }
        // Each direction is matched both by its number key and by the device's game action, so
        // keypad and navigation keys act the same.
        int gameAction = getGameAction(keyCode);

        boolean fire = keyCode == KEY_NUM5 || gameAction == javax.microedition.lcdui.Canvas.FIRE;
        boolean up = keyCode == KEY_NUM2 || gameAction == UP;
        boolean down = keyCode == KEY_NUM8 || gameAction == DOWN;
        boolean left = keyCode == KEY_NUM4 || gameAction == LEFT;
        boolean right = keyCode == KEY_NUM6 || gameAction == RIGHT;

        // Slot numbers are fire 4, up 0, down 1, left 2, right 3, key 9 gives 5, key 7 gives 6 and
        // the right soft key gives 7; the else-if chain queues only the first match, so fire wins.
        if(fire) {
            game.queueKey(4);
        } else if(up) {
            game.queueKey(0);
        } else if(down) {
            game.queueKey(1);
        } else if(left) {
            game.queueKey(2);
        } else if(right) {
            game.queueKey(3);
        } else if(keyCode == KEY_NUM9) {
            game.queueKey(5);
        } else if(keyCode == KEY_NUM7) {
            game.queueKey(6);
        } else if(keyCode == SniperMIDlet.KEY_SOFT_RIGHT) {
            game.queueKey(7);
        }
    }

    /**
     * Handles key release input.
     */
    protected void keyReleased(int keyCode) {
        if(!running) {
            return;
        }
        if(state != STATE_AIM && state != STATE_PAUSED) {
            return;
        }
        int gameAction = getGameAction(keyCode);
        // The camera rig sees every release's game action before the slot mapping. Releases are
        // not blocked while the stage ends, so slots pressed earlier can still clear.
        game.getCameraRig().onKeyUp(gameAction);
        boolean fire = keyCode == KEY_NUM5 || gameAction == javax.microedition.lcdui.Canvas.FIRE;
        boolean up = keyCode == KEY_NUM2 || gameAction == UP;
        boolean down = keyCode == KEY_NUM8 || gameAction == DOWN;
        boolean left = keyCode == KEY_NUM4 || gameAction == LEFT;
        boolean right = keyCode == KEY_NUM6 || gameAction == RIGHT;

        if(fire) {
            game.clearKey(4);
        } else if(up) {
            game.clearKey(0);
        } else if(down) {
            game.clearKey(1);
        } else if(left) {
            game.clearKey(2);
        } else if(right) {
            game.clearKey(3);
        } else if(keyCode == KEY_NUM9) {
            game.clearKey(5);
        } else if(keyCode == KEY_NUM7) {
            game.clearKey(6);
        } else if(keyCode == SniperMIDlet.KEY_SOFT_RIGHT) {
            game.clearKey(7);
        }
    }

    /**
     * Handles paint.
     */
    public final void paint(Graphics g) {
        int offX = ORIGIN_X;
        if(running && initialized) {
            try {
                // Binds the back buffer with depth buffering on. The finally block releases it
                // even if rendering throws, so the 2D drawing below can use offGraphics.
                renderer.bindTarget(offGraphics, true, 0);
                renderer.render(game.getWorld());
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                renderer.releaseTarget();
            }
            // Demo mode skips the game's 2D overlay, the bullet hole and the shake, and offX stays
            // 0.
            if(!game.isDemo()) {
                game.paint(offGraphics);
                if(game.isVibrating() && !game.isStageEnding()) {
                    drawBulletHole(offGraphics);
                    // Math.sin of the phase times 2, truncated toward zero, keeps the shake within
                    // two pixels either way.
                    this.swayPhase += 15;
                    offX = (int)(Math.sin(this.swayPhase) * 2.0D);
                } else {
                    offX = 0;
                }
            }
            g.drawImage(backBuffer, offX, VIEW_TOP, ANCHOR_TOP_LEFT);
            // A full redraw clears the whole 208x208 screen, puts the view back and draws every HUD
            // part once, then the flag is cleared. Later frames repaint only the parts the game
            // marks as dirty.
            if(redraw) {
                // A null image makes drawClippedImage fill black, wiping the whole screen before
                // the view is copied back on top.
                drawClippedImage(g, 0, 0, SCREEN_WIDTH, SCREEN_WIDTH, null);
                g.drawImage(backBuffer, offX, VIEW_TOP, ANCHOR_TOP_LEFT);
                if(!game.isDemo()) {
                    this.drawBanner(g);
                    this.drawBottomBar(g);
                    this.drawHud(g);
                    this.drawAmmoIcons(g);
                    this.drawCrosshair(g);
                } else {
                    SniperMIDlet.smallFont.drawTextWrapped(g, Resources.getLine(33), ORIGIN_X, FIRST_SLOT_INDEX, VIEW_WIDTH, HUD_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);
                    SniperMIDlet.smallFont.drawTextWrapped(g, Resources.getLine(34), ORIGIN_X, BOTTOM_BAR_Y, VIEW_WIDTH, HUD_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);
                }
                redraw = false;
            } else if(!game.isDemo()) {
                if(game.isUiDirty()) {
                    // Only the 208x34 banner strip is blacked out before the banner, score, lives
                    // and icons are drawn again.
                    drawClippedImage(g, 0, 0, VIEW_WIDTH, HUD_HEIGHT, null);
                    drawBanner(g);
                    drawHud(g);
                    drawAmmoIcons(g);
                    game.setUiDirty(false);
                }
                // Drawn every frame because the view under it was just recopied.
                drawScope(g);
                if(game.isRedrawRequested()) {
                    drawBottomBar(g);
                    game.setRedrawRequested(false);
                }
                // The static magazine is drawn unless the scope is zoomed in while firing. In
                // that case the fire animation takes over the same area.
                if(!firing || !game.getCameraRig().isZoomActive()) {
                    drawBottomBar(g);
                    drawHumanBody(g);
                    drawMagazine(g, 0, 0);
                } else {
                    drawFireSequence(g);
                }
                // While the camera is busy the ground image is drawn over the view, clipped to the
                // view area.
                if(game.isCameraBusy()) {
                    drawGround(g);
                }
                drawImpactZones(g);
                if(game.isStageEnding()) {
                    // During the stage ending, the message is drawn only when menuFrame is 0, so
                    // it blinks as drawMenuOverlay toggles menuFrame.
                    if(menuFrame == FIRST_SLOT_INDEX) {
                        drawMessage(g);
                    }
                } else {
                    drawMessage(g);
                }
                if(state == STATE_PAUSED) {
                    drawPauseMenu(g);
                }
                if(game.isStageEnding()) {
                    drawMenuOverlay(g);
                }
            }
            switch(state) {
                default:
                    break;
            }
        } else {
            // Before loading finishes or after the loop stops, the screen is simply filled black.
            drawClippedImage(g, 0, 0, SCREEN_WIDTH, SCREEN_WIDTH, null);
        }
    }

    private final void drawBulletHole(Graphics g) {
        // The anchor 20 is Graphics.TOP | Graphics.LEFT. Drawing into the back buffer before the
        // copy makes the hole shake with the view.
        g.drawImage(bulletHoleImage, game.getCrosshairX(), game.getCrosshairY(), 20);
    }

    private final void drawBanner(Graphics g) {
        // Drawing at fadeOffset lets the banner slide with the state 2 and state 4 animations.
        g.drawImage(bannerImage, 0, fadeOffset, 20);
    }

    private final void drawBottomBar(Graphics g) {
        // The clip is widened first because earlier calls may have narrowed it; the black bar
        // covers y 174 to 207.
        g.setClip(FIRST_SLOT_INDEX, FIRST_SLOT_INDEX, VIEW_WIDTH, SCREEN_WIDTH);
        g.setColor(COLOR_BLACK);
        g.fillRect(FIRST_SLOT_INDEX, BOTTOM_BAR_Y, VIEW_WIDTH, HUD_HEIGHT);
        g.setColor(0xFFF1EED0);
        g.fillTriangle(201, 201, 207, 201, 204, 207);
    }

    private final void drawCrosshair(Graphics g) {
        // The rig's screen point is the crosshair centre; with a 15x15 cursor at (104, 100) the
        // image goes at (97, 93).
        int x = game.getCameraRig().getScreenX();
        int y = game.getCameraRig().getScreenY();
        g.setClip(FIRST_SLOT_INDEX, VIEW_TOP, VIEW_WIDTH, VIEW_HEIGHT);
        // Clipping to the view keeps the crosshair off the banner and bottom bar.
        g.drawImage(cursorImage, x - crossHalfWidth, y - crossHalfHeight, 20);
    }

    private final void drawScope(Graphics g) {
        // When zoomed, the scope image replaces the crosshair at the top of the view.
        g.setClip(0, 0, VIEW_WIDTH, SCREEN_WIDTH);
        // Zoomed in shows the scope overlay at the top of the view. Otherwise only the crosshair
        // is drawn.
        if(game.getCameraRig().isZoomActive()) {
            g.drawImage(scopeImage, 0, VIEW_TOP, 20);
        } else {
            drawCrosshair(g);
        }
    }

    private final void drawHumanBody(Graphics g) {
        // The body is drawn only when zoomed in and the level has not ended.
        if(!game.isLevelEnded() && game.getCameraRig().isZoomActive()) {
            // Same spot as HUMAN_X and HUMAN_Y, where the impact zone frames are anchored.
            g.drawImage(humanBodyImage, 5, 162, 20);
        }
    }

    private final void drawImpactZones(Graphics g) {
        // Impact zones only appear while zoomed and before the level ends; the body is drawn first
        // so the zone frame overlays it.
        if(game.getCameraRig().isZoomActive() && !game.isLevelEnded()) {
            drawHumanBody(g);
            // Nothing is drawn over the body until the game's shot cooldown is over.
            if(game.isShotCooldownOver()) {
                g.setClip(FIRST_SLOT_INDEX, FIRST_SLOT_INDEX, SCREEN_WIDTH, SCREEN_WIDTH);
                // Zones map to frames in swapped pairs: 0 to 1, 1 to 0, 2 to 3, 3 to 2, 4 to 5 and
                // 5 to 4; any other value just redraws the body.
                switch(game.getLastHitZone()) {
                    case KIND_NONE:
                        impactSprite.drawFrameFromTable(g, 1);
                        break;
                    case KIND_SINGLE:
                        impactSprite.drawFrameFromTable(g, FIRST_SLOT_INDEX);
                        break;
                    case KIND_DOUBLE:
                        impactSprite.drawFrameFromTable(g, HIT_ZONE_COUNT);
                        break;
                    case KIND_TRIPLE:
                        impactSprite.drawFrameFromTable(g, 2);
                        break;
                    case KIND_QUAD:
                        impactSprite.drawFrameFromTable(g, KIND_FIVE);
                        break;
                    case KIND_FIVE:
                        impactSprite.drawFrameFromTable(g, KIND_QUAD);
                        break;
                    default:
                        drawHumanBody(g);
                }
            }
        }
    }

    private final void drawGround(Graphics g) {
        // The ground position comes from the game and may fall partly outside; the clip keeps it
        // inside the 208x140 view.
        g.setClip(ORIGIN_X, VIEW_TOP, GROUND_WIDTH, VIEW_HEIGHT);
        g.drawImage(groundImage, game.getGroundX(), game.getGroundY(), 20);
    }

    private final void drawMessage(Graphics g) {
        String message = game.getMessage();
        // A null message means nothing to show; otherwise it is centred in the view area with the
        // title font.
        if(message != null) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);
            SniperMIDlet.titleFont.drawTextWrapped(g, message, ORIGIN_X, VIEW_TOP, VIEW_WIDTH, VIEW_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private final void drawAmmoIcons(Graphics g) {
        // Counts icons already drawn so the vest moves 16 px right when the bullets icon is shown:
        // both icons put bullets at x 167 and the vest at 183.
        int iconIndex = 0;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);
        if(game.hasSpecialBullets() || SniperMIDlet.specialBullets) {
            g.drawImage(bulletsIcon, AMMO_ICON_X, 2 + fadeOffset, 20);
            iconIndex++;
        }
        if(game.isVestActive()) {
            // Both icons use y 2 + fadeOffset, so they slide with the banner.
            g.drawImage(vestIcon, AMMO_ICON_X + iconIndex * 16, 2 + fadeOffset, 20);
        }
    }

    private final void drawHud(Graphics g) {
        drawScore(g);
        drawLives(g);
    }

    private final void drawPauseMenu(Graphics g) {
        g.setColor(0xff7f7f7f); //gray
        g.fillRoundRect(MENU_X, MENU_Y, MENU_WIDTH, MENU_ITEM_HEIGHT, MENU_ITEM_STEP, MENU_ITEM_STEP);
        for(int i = 0; i < 2; i++) {
            // The cursor goes 2 px above the selected entry at x 62; a menu index other than 0 or
            // 1 shows no cursor.
            if(i == game.getMenuIndex()) {
                g.drawImage(menuCursorImage, MENU_CURSOR_X, MENU_ITEM_Y0 + i * MENU_ITEM_STEP - 2, 20);
            }
            switch(i) {
                case 0:
                    SniperMIDlet.smallFont.drawTextWrapped(g, Resources.getLine(12), MENU_X, MENU_ITEM_Y0, MENU_WIDTH, MENU_ITEM_STEP, Graphics.HCENTER);
                    break;
                case 1:
                    SniperMIDlet.smallFont.drawTextWrapped(g, Resources.getLine(13), MENU_X, MENU_ITEM_Y0 + MENU_ITEM_STEP, MENU_WIDTH, MENU_ITEM_STEP, Graphics.HCENTER);
                    break;
                default:
                    break;
            }
        }
    }

    private final void drawMenuOverlay(Graphics g) {
        // The game's ending phase picks what is drawn; phases 0, 3 and 4 toggle menuFrame, which
        // makes paint blink the message.
        switch(game.getEndingPhase()) {
            case 0:
                // Toggles between 0 and 1: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
                menuFrame = (menuFrame + 1) % 2;
                break;
            case 1: {
                g.setColor(0xff7f7f7f); //gray
                // A gray rounded rect with a black one 3 px inside it forms a 3 px frame; the text
                // then fills the black area, centred.
                g.fillRoundRect(menuX, menuY, menuWidth, menuHeight, 3, 3);
                g.setColor(COLOR_BLACK);
                g.fillRoundRect(menuX + 3, menuY + 3, menuWidth - 2 * 3,
                    menuHeight - 2 * 3, 3, 3);
                g.setClip(FIRST_SLOT_INDEX, FIRST_SLOT_INDEX, SCREEN_WIDTH, SCREEN_WIDTH);
                SniperMIDlet.smallFont.drawTextWrapped(g, game.getMessageText(),
                    menuX + 3, menuY + 3, menuWidth - 2 * 3, menuHeight - 2 * 3,
                    Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
            case 2: {
                g.setColor(0xff7f7f7f); //gray
                g.fillRoundRect(menuX, menuY, menuWidth, menuHeight, 3, 3);
                g.setColor(COLOR_BLACK);
                g.fillRoundRect(menuX + 3, menuY + 3, menuWidth - 2 * 3,
                    menuHeight - 2 * 3, 3, 3);
                g.setClip(FIRST_SLOT_INDEX, FIRST_SLOT_INDEX, SCREEN_WIDTH, SCREEN_WIDTH);
                // Two columns: with menuWidth 170 the label starts at x 27 with width 69, and the
                // message starts at x 102 with width 79.
                SniperMIDlet.smallFont.drawTextWrapped(g, Resources.getLine(73),
                    menuX + 8, menuY + 16, menuWidth / 2 -
                        16, menuHeight - 32, Graphics.TOP | Graphics.LEFT);
                SniperMIDlet.smallFont.drawTextWrapped(g, game.getMessageText(),
                    menuX + 8 + menuWidth / 2 - 10,
                    menuY + 16, menuWidth / 2 - 16 + 10,
                    menuHeight - 32, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 3:
                // Fills the panel area black, covering a panel drawn in an earlier phase.
                g.setColor(COLOR_BLACK);
                g.fillRect(menuX, menuY, menuWidth, menuHeight);
                menuFrame = (menuFrame + 1) % 2;
                break;
            case 4:
                menuFrame = (menuFrame + 1) % 2;
                break;
            default:
                break;
        }
    }

    private final void drawScore(Graphics g) {
        // The score is centred across the full width in the banner strip and moves with
        // fadeOffset.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);
        SniperMIDlet.smallFont.drawTextWrapped(g, Integer.toString(game.getScore()),
            ORIGIN_X, 0 + fadeOffset, SCREEN_WIDTH, HUD_HEIGHT, Graphics.HCENTER | Graphics.VCENTER);
    }

    private final void drawLives(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);
        // The lives go in a 25 px box at x 14, also moving with the banner.
        SniperMIDlet.smallFont.drawTextWrapped(g, Integer.toString(game.getLives()),
            14, 0 + fadeOffset, 25, HUD_HEIGHT,
            Graphics.HCENTER | Graphics.VCENTER);
    }

    private final void drawMagazine(Graphics g, int kickIndex, int kickStep) {
        // The parameters shadow the kickIndex and kickStep fields: paint and drawFireSequence pass
        // 0, 0, while drawRecoil passes the live counters.
        if(game.getCameraRig().isZoomActive()) {
            // One bullet is drawn per remaining round, stacked 5 px apart from y 167; with 3
            // rounds at rest they sit at 167, 172 and 177.
            for(int zone = 0; zone < game.getAmmo(); zone++) {
                switch(zone) {
                    case 0:
                        // The top round rests at x 169; during recoil it moves to 166 + kickIndex,
                        // reaching 169 again when kickIndex is 3.
                        if(!returning) {
                            bulletSprite.originX = 169;
                        } else {
                            bulletSprite.originX = (short)(CURSOR_OFFSET_C + kickIndex);
                        }
                        break;
                    default:
                        bulletSprite.originX = (short)(CURSOR_OFFSET_C);
                        break;
                }
                // While firing, each round sits 5 px lower, less kickStep; at kickStep 2 the top
                // round is at 167 + 5 - 2 = 170.
                if(firing) {
                    if(returning) {
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);
                        bulletSprite.originY = (short)(CURSOR_OFFSET_D + zone * 5 - kickStep + 5);
                        bulletSprite.drawFrame(g, WEAPON_A);
                    } else {
                        // Before the return phase, the top round is pulled in line with the others
                        // at x 166.
                        if(zone == 0) {
                            bulletSprite.originX = (short)(CURSOR_OFFSET_C);
                        }
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);
                        bulletSprite.originY = (short)(CURSOR_OFFSET_D + zone * 5 - kickStep + 5);
                        bulletSprite.drawFrame(g, WEAPON_A);
                    }
                    // Special bullets get a head image 19 px right and 1 px below each round's
                    // origin.
                    if(game.hasSpecialBullets()) {
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);
                        g.drawImage(bulletHeadImage, bulletSprite.originX + 19, bulletSprite.originY + 1, 20);
                    }
                } else { //bullet idle
                    // At rest no 5 px drop is added; kickStep is 0 on the paths that reach this
                    // branch.
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);
                    bulletSprite.originY = (short)(CURSOR_OFFSET_D + zone * 5 - kickStep);
                    bulletSprite.drawFrame(g, WEAPON_A);
                    if(game.hasSpecialBullets()) {
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);
                        g.drawImage(bulletHeadImage, bulletSprite.originX + 19, bulletSprite.originY + 1, 20);
                    }
                }
            }
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);
            // The magazine image is drawn last, over the stacked rounds.
            g.drawImage(magazineImage, CURSOR_OFFSET_A, CURSOR_OFFSET_B, 20);
        }
    }

    private final void drawFireSequence(Graphics g) {
        // Resets the sprite origin so the fire animation draws at its frames' own positions rather
        // than a round's position.
        bulletSprite.originX = (short) WEAPON_IDLE;
        bulletSprite.originY = (short) WEAPON_IDLE;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);
        drawBottomBar(g);
        g.drawImage(magazineImage, CURSOR_OFFSET_A, CURSOR_OFFSET_B, 20);
        // A false result from drawAtTime switches to the returning phase, which runs the recoil
        // steps; a true result keeps the magazine at rest.
        if(!bulletSprite.drawAtTime(g, SniperGame.getCurrentTime())) {
            if(!returning) {
                returning = true;
            }
            if(!game.isLevelEnded()) {
                drawHumanBody(g);
            }
            if(returning) {
                drawRecoil(g);
            }
        } else {
            drawMagazine(g, 0, 0);
        }
    }

    private final void drawRecoil(Graphics g) {
        // Six calls advance the recoil, kickStep 1 to 3 and then kickIndex 1 to 3; the seventh
        // clears firing and draws the magazine at rest.
        if(kickStep < 3) {
            kickStep++;
            drawMagazine(g, kickIndex, kickStep);
        } else if(kickIndex < 3) {
            kickIndex++;
            drawMagazine(g, kickIndex, kickStep);
        } else {
            firing = false;
            returning = false;
            drawMagazine(g, 0, 0);
        }
    }

    /**
     * Sets running data for running.
     */
    public final void setRunning(boolean running) {
        // Setting false stops run() after its current iteration, which then releases all
        // resources.
        this.running = running;
    }

    /**
     * Handles end round.
     */
    public final void endRound() {
        // Stops the loop, so run() exits after this iteration and releases resources; the MIDlet
        // returns to its menu state.
        running = false;
        midlet.setState(SniperMIDlet.STATE_MENU);
        // Demo is checked first, so it wins over a lost or won level. If none of the three holds,
        // only the MIDlet state is reset and the screen id stays unchanged.
        if(game.isDemo()) {
            midlet.setScreenId(MenuScreen.SCREEN_EXTRAS);
        } else if(game.isGameOver()) {
            midlet.setScreenId(MenuScreen.SCREEN_MISSION_FAILED);
        } else if(game.isLevelComplete()) {
            midlet.setScreenId(MenuScreen.SCREEN_MISSION_REPORT);
        }
    }

    /**
     * Runs the runnable logic.
     */
    public void run() {
        // Each round starts in state 1 with firstFrame set by the constructor.
        running = true;
        state = 1;
        try {
            while(running) {
                // All state timings in the switch below compare against this adjusted clock.
                now = System.currentTimeMillis() - SniperMIDlet.getElapsed();

                // State sequence: 1 waits SWAY_LIMIT_MS (500 ms), 2 slides the banner in over
                // SHOT_TIMEOUT_MS (2000 ms), STATE_AIM runs the game until it is over or complete,
                // and 4 slides the banner out over 2000 ms and ends the round. STATE_PAUSED only
                // steps the game, and paint() draws the pause menu in that state. State 5 ends the
                // round after 500 ms.
                switch(state) {
                    case STATE_PAUSED: {
                        game.updateFrame();
                        break;
                    }
                    case 1: {
                        long time = now;
                        // The first tick of state 1 records its start time; later states restamp
                        // stateStartTime when they switch.
                        if(firstFrame) {
                            stateStartTime = now;
                            firstFrame = false;
                        }
                        long elapsed = time - stateStartTime;
                        if(elapsed > SWAY_LIMIT_MS) {
                            state = 2;
                            stateStartTime = time;
                            break;
                        }
                        MathUtils.lerpInt(255, 0, elapsed * 1.0F / 500.0F);
                        break;
                    }
                    case 2: {
                        long time = now;
                        long elapsed = time - stateStartTime;
                        if(elapsed > SHOT_TIMEOUT_MS) {
                            state = STATE_AIM;
                            stateStartTime = time;
                            break;
                        }
                        // Maps elapsed time over 2000 ms onto -34 to 0; at 1000 ms the banner sits
                        // about halfway, near -17. Marking the UI dirty makes paint redraw the
                        // banner strip every tick.
                        fadeOffset = MathUtils.lerpInt(-HUD_HEIGHT, 0,
                            elapsed * 1.0F / 2000.0F);
                        game.setUiDirty(true);
                        break;
                    }
                    case STATE_AIM: {
                        // The game is stepped only while the level is neither complete nor lost;
                        // either outcome starts the state 4 slide-out.
                        if(!game.isLevelComplete() && !game.isGameOver()) {
                            game.updateFrame(now);
                        } else {
                            state = 4;
                            stateStartTime = now;
                        }
                        break;
                    }
                    case 4: {
                        long elapsed = now - stateStartTime;
                        if(elapsed > SHOT_TIMEOUT_MS) {
                            endRound();
                        } else {
                            fadeOffset = MathUtils.lerpInt(0, -HUD_HEIGHT,
                                elapsed * 1.0F / 2000.0F);
                            game.setUiDirty(true);
                        }
                        break;
                    }
                    case 5: {
                        long elapsed = now - stateStartTime;
                        if(elapsed > 500) {
                            endRound();
                        } else {
                            MathUtils.lerpInt(0, 255, elapsed * 1.0F / 500.0F);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // serviceRepaints makes paint finish before the sleep, so each iteration is one
                // update followed by one drawn frame.
                this.repaint();
                this.serviceRepaints();
                try {
                    Thread.sleep(FRAME_DELAY_MS);
                } catch(InterruptedException e) {
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        releaseResources();
    }

    /**
     * Draws clipped image.
     */
    public static final void drawClippedImage(Graphics g, int x, int y, int width, int height, javax.microedition.lcdui.Image image) {
        // The image is always drawn at the origin, so x and y only limit what the clip lets
        // through.
        g.setClip(x, y, width, height);
        if(image != null) {
            g.drawImage(image, 0, 0, 20);
        } else {
            g.setColor(COLOR_BLACK);
            g.fillRect(x, y, width, height);
        }
        // Leaves the clip at the origin sized width by height for the caller's later drawing.
        g.setClip(FIRST_SLOT_INDEX, FIRST_SLOT_INDEX, width, height);
    }

    /**
     * Draws splash.
     */
    public static final void drawSplash(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image sky) {
        // With no sky image the whole screen is filled black instead.
        g.setClip(FIRST_SLOT_INDEX, FIRST_SLOT_INDEX, SCREEN_WIDTH, SCREEN_WIDTH);
        if(sky == null) {
            g.setColor(COLOR_BLACK);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);
        } else {
            g.drawImage(sky, 0, 0, 20);
        }
        // The loading text is centred horizontally from its measured width; with the top-left
        // anchor its top edge sits at y 104.
        int loadingWidth = SniperMIDlet.smallFont.measureWidth(Resources.getLine(31).toCharArray());
        SniperMIDlet.smallFont.drawString(g, Resources.getLine(31), (SCREEN_WIDTH - loadingWidth) / 2, SCREEN_WIDTH / 2, 20);
    }
}
