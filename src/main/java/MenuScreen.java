/*
 * Runs the game's menu, setup, briefing, report, credits, cheat-entry and ending screens on one
 * full-screen Canvas laid out for 208 × 208 pixels. enterState resets shared fields, loads the
 * screen's images and builds its data. run then loops, sleeping 30 ms per pass, through
 * updateScreen, which advances timers, and paint, which dispatches by state. Key handlers move
 * selectedIndex or choose a destination, which changeState and switchScreen report to the midlet;
 * both clear running, which ends the loop, and run then drops the assets. Sliding menus store the
 * destination in pendingState and pendingScreenId and apply it after a one-second slide-out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Canvas implements Runnable {
    /**
     * Length of both menu slides in updateScreen. Phase 0 slides the items in and phase 2 slides
     * them out, and each ends once more than this many milliseconds have passed since phaseStart.
     */
    private static final long ONE_SECOND_MS = 1000L;
    private static final long UNUSED_2 = 1000L;
    private static final int UNUSED_3 = 0;
    private static final int UNUSED_4 = 1;
    private static final int UNUSED_5 = 2;
    public static final int UNUSED_6 = 0;
    private static final int UNUSED_7 = 16;
    private static final int UNUSED_8 = 29;
    private static final int UNUSED_9 = 20;
    private static final int UNUSED_10 = 5;
    private static final int UNUSED_11 = 89;
    private static final int UNUSED_12 = 89;
    private static final short UNUSED_13 = 30;
    private static final short UNUSED_14 = 0;
    private static final short UNUSED_15 = 178;
    public static final int UNUSED_16 = 48;
    public static final int UNUSED_17 = 49;
    public static final int UNUSED_18 = 68;
    public static final int UNUSED_19 = 16;
    public static final int UNUSED_20 = 78;
    public static final int UNUSED_21 = 84;
    public static final int UNUSED_22 = 36;
    public static final int UNUSED_23 = 123;
    public static final int UNUSED_24 = 67;
    public static final int UNUSED_25 = 26;
    /**
     * Volume bar layout for drawVolumeBar. Segment i is a BAR_SEG_WIDTH × BAR_SEG_HEIGHT box at x
     * = BAR_X + 7·i, so the ten segments leave 3 px gaps and run from x 106 to 173 at y 170.
     */
    private static final int BAR_X = 106;
    private static final int BAR_Y = 170;
    private static final int BAR_SEGMENTS = 10;
    private static final int BAR_SEG_WIDTH = 4;
    private static final int BAR_SEG_HEIGHT = 12;
    private static final int UNUSED_26 = 3;
    /**
     * Lit volume segments all share one color, chosen from the whole level: green for volumeStep
     * up to 4, yellow for 5 to 7, red for 8 to 10.
     */
    private static final int COLOR_GREEN = -16711936;
    private static final int COLOR_YELLOW = -256;
    private static final int COLOR_RED = -65536;
    private static final byte UNUSED_27 = 8;
    private static final byte UNUSED_28 = 10;
    private static final byte UNUSED_29 = 10;
    private static final byte UNUSED_30 = 5;
    private static final byte UNUSED_31 = 10;
    /**
     * Codes that applyCheat matches against typedText, by index: 0 turns on infiniteAmmo, 1
     * invulnerable, 2 specialBullets and 3 all three. Entry produces only capital letters and caps
     * the text at 10 characters, so each code here can be typed. The campaign ending also shows
     * one of them.
     */
    private static final String[] CHEAT_CODES = {
        "AMMO", "GODMODE", "BULLETX", "GIVEMEALL"
    };
    /**
     * Fill for the HUD frame rectangles on the briefing, records, district and ending screens.
     */
    private static final int COLOR_GRAY = -8421505;
    /**
     * Durations in tickIntroAnim: the grow steps last STEP_LONG_MS and the blink steps
     * STEP_SHORT_MS. A step ends on the first update where the elapsed time is strictly greater.
     */
    private static final int STEP_LONG_MS = 2000;
    private static final int STEP_SHORT_MS = 1000;
    /**
     * Skip icon row. drawSkipIcon puts one icon at (SKIP_X, SKIP_Y) in the bottom right, and
     * drawSkipIcons puts two at x 6 and 16 on the same row.
     */
    private static final int SKIP_Y = 186;
    private static final int UNUSED_32 = 6;
    private static final int SKIP_X = 192;
    /**
     * Steps of the briefing intro held in animStep. tickIntroAnim moves through them in this
     * numeric order, and drawMapState draws each one differently.
     */
    private static final byte INTRO_BLINK_BOX = 0;
    private static final byte INTRO_GROW_BOX = 1;
    private static final byte INTRO_BLINK_PANEL = 2;
    private static final byte INTRO_GROW_PANEL = 3;
    private static final byte INTRO_TEXT = 4;
    private static final int UNUSED_38 = 10;
    private static final int UNUSED_39 = 9;
    /**
     * HUD rectangles are {x, y, width, height}. drawHudBars, drawRecordScreen, drawDistrictList and
     * drawEndingScene fill all five in COLOR_GRAY; the ending draws them 30 px lower, below the
     * letterbox band.
     */
    public static final int[] HUD_RECT_0 = {
        7, 6, 193, 65
    };
    public static final int[] HUD_RECT_1 = {
        3, 3, 2, 71
    };
    public static final int[] HUD_RECT_2 = {
        5, 3, 196, 2
    };
    public static final int[] HUD_RECT_3 = {
        201, 3, 2, 71
    };
    public static final int[] HUD_RECT_4 = {
        5, 72, 196, 2
    };
    /**
     * Briefing text area as {x, y, width, height}. refreshText lays each briefing line into it,
     * and the campaign ending draws text 42 into the same box moved 30 px down.
     */
    private static final int[] BOX_RECT = {
        73, 11, 121, 58
    };
    /**
     * Reference for the HUD box growth in tickIntroAnim. The box's far corner starts at this x, y
     * (3, 3), is interpolated toward this width, height (196, 71), and is set to x + width, y +
     * height (199, 74) when the grow step ends. drawHudBars clips to that corner plus 8.
     */
    private static final int[] INFO_RECT = {
        3, 3, 196, 71
    };
    private static final int UNUSED_40 = 19;
    private static final int UNUSED_41 = 76;
    /**
     * Map panel growth, used like INFO_RECT. The corner starts at (19, 76), where drawMapPanel
     * also places mapImage, is interpolated toward (194, 197), and ends at (213, 273), past the
     * screen edge.
     */
    private static final int[] PANEL_RECT = {
        19, 76, 194, 197
    };
    /**
     * Screen ids held in state and passed to midlet.setScreenId. SCREEN_NONE goes with STATE_EXIT
     * and STATE_DEMO in pendingScreenId, where no menu screen follows.
     */
    public static final short SCREEN_NONE = -2;
    public static final short SCREEN_SPLASH = -1;
    public static final short SCREEN_MAIN_MENU = 0;
    public static final short SCREEN_OPTIONS = 1;
    public static final short SCREEN_RECORDS = 2;
    public static final short SCREEN_TEXT_ENTRY = 3;
    public static final short SCREEN_HOW_TO_PLAY = 4;
    public static final short UNUSED_49 = 5;
    public static final short SCREEN_BRIEFING = 6;
    public static final short SCREEN_MISSION_REPORT = 7;
    public static final short UNUSED_52 = 8;
    public static final short SCREEN_CREDITS = 9;
    public static final short SCREEN_SOUND = 10;
    public static final short SCREEN_FIRST_LANGUAGE = 11;
    public static final short SCREEN_SOUND_PROMPT = 12;
    public static final short SCREEN_CONTINUE = 13;
    public static final short SCREEN_NEW_GAME_CONFIRM = 14;
    public static final short SCREEN_DISTRICTS = 15;
    public static final short SCREEN_PLAY = 16;
    public static final short SCREEN_MISSION_FAILED = 17;
    public static final short SCREEN_CAMPAIGN_END = 18;
    public static final short SCREEN_CHEAT_CODE = 19;
    public static final short SCREEN_LANGUAGE = 20;
    public static final short SCREEN_EXTRAS = 21;
    public static final byte UNUSED_66 = 0;
    public static final byte UNUSED_67 = 0;
    public static final byte UNUSED_68 = 1;
    public static final byte UNUSED_69 = 2;
    public static final byte UNUSED_70 = 2;
    public static final short UNUSED_71 = 9;
    public static final short UNUSED_72 = 9;
    public static final short UNUSED_73 = 10;
    public static final short UNUSED_74 = 1;
    /**
     * Their numeric order is not the order they run in. SCREEN_MISSION_FAILED runs ENDING_FADE_IN,
     * ENDING_SCROLL, ENDING_FADE_OUT, while SCREEN_CAMPAIGN_END runs fade in, flight, the two text
     * steps, fade out and ENDING_CHEAT_CODE.
     */
    public static final byte ENDING_FADE_IN = -2;
    public static final byte ENDING_FLIGHT = -1;
    public static final byte ENDING_CHIEF_TEXT = 0;
    public static final byte ENDING_SNIPER_TEXT = 1;
    public static final byte ENDING_FADE_OUT = 2;
    public static final byte ENDING_SCROLL = 3;
    public static final byte ENDING_CHEAT_CODE = 4;
    public static final long UNUSED_82 = 5000L;
    public static final int UNUSED_83 = 30;
    public static final long UNUSED_84 = 3000L;
    public static final long UNUSED_85 = 1500L;
    public static final long UNUSED_86 = 5000L;
    public static final int UNUSED_87 = 94;
    public static final int UNUSED_88 = 147;
    public static final int UNUSED_89 = -5;
    public static final int UNUSED_90 = 10;
    public static final int UNUSED_91 = 75;
    public static final int UNUSED_92 = 500;
    public static final int UNUSED_93 = 66;
    public static final int UNUSED_94 = 141;
    public static final int UNUSED_95 = 6000;
    public static final int UNUSED_96 = 30;
    public static final int UNUSED_97 = -81;
    /**
     * Helicopter waypoints {x, y} for the SCREEN_CAMPAIGN_END ending. It flies 0 → 1, then 1 → 2,
     * 5000 ms per leg, starting left of the screen edge.
     */
    public static final int[][] SEGMENT_TABLE = {
        {-67, 51}, {-9, 79}, {3, 135}
    };
    public static final int UNUSED_98 = 0;
    public static final int UNUSED_99 = 131;
    public static final int UNUSED_100 = 208;
    public static final int UNUSED_101 = 76;
    public static final int UNUSED_102 = 117;
    /**
     * Sky fill for the 208 × 148 strip between the letterbox bands in drawEndingScene.
     */
    public static final int SKY_COLOR = -3635934;
    public static final int UNUSED_104 = 4;
    public static final int UNUSED_105 = 5;
    public static final int UNUSED_106 = 4;
    public static final int UNUSED_107 = 132;
    public static final int UNUSED_108 = 127;
    public static final int UNUSED_109 = 8;
    public static final long UNUSED_110 = 5000L;
    /**
     * Owner of this canvas: it supplies music and receives the new state, the screen id and the
     * idle-restart check.
     */
    private SniperMIDlet midlet;
    /**
     * True only while run's loop is going. changeState and switchScreen clear it to end the loop,
     * and keyPressed and paint do nothing while it is false.
     */
    private boolean running;
    /**
     * Set at the very end of enterState and cleared by resetState, so keys and painting wait until
     * a screen is fully set up.
     */
    private boolean ready;
    /**
     * Makes the first paint after enterState fill the whole screen once before the state is drawn.
     */
    private boolean needsClear;
    /**
     * Set by any direction or fire key on the splash, so updateScreen advances the splash without
     * waiting 3000 ms. Only resetState clears it, so one key press skips every remaining splash
     * step on consecutive updates.
     */
    private boolean exitRequested;
    /**
     * Pulse of the selected menu label. updatePulse moves pulseOffset up by one to 10, then down
     * to 0, flipping these two flags at the ends; drawMenuItems adds the offset to the label's x.
     */
    private boolean pulseShrinking = false;
    private boolean pulseGrowing = true;
    private int pulseOffset = 0;
    /**
     * Volume level 0..10. The music volume is set and saved as ten times it, so step 7 gives 70.
     */
    private int volumeStep;
    /**
     * Marks screens whose items slide. enterState starts phase 0 for them, and onFire starts the
     * slide-out (phase 2) only when it is set.
     */
    private boolean timerPending;
    /**
     * Slide phase: 0 while sliding in, 1 at rest with cursor and pulse, 2 while sliding out before
     * the pending transition.
     */
    private int phase;
    private long phaseStart;
    /**
     * elapsed / 1000 of the current slide, fed to the x interpolation in drawMenuItems; at 500 ms
     * it is 0.5.
     */
    private float phaseProgress;
    /**
     * Destination that onFire chooses on a sliding screen; updateScreen applies it once the
     * slide-out ends.
     */
    private short pendingScreenId;
    private short pendingState;
    /**
     * Label column and value column of the records and district screens. leftText is set in
     * enterState and rightText by updateStateText.
     */
    private String leftText;
    private String rightText;
    /**
     * Index into CHEAT_CODES, picked near the end of the campaign ending and shown by its
     * ENDING_CHEAT_CODE step.
     */
    private int cheatIndex;
    /**
     * Splash step 0..2: logo card, text 40, title image. Each is covered by an increasingly opaque
     * fadeImage before advanceSplash moves on.
     */
    private byte splashStep;
    private int tickCount = 0;
    /**
     * Flipped after every frame that draws district slots, so the highlighted slot is drawn on
     * every other frame and blinks.
     */
    private int blinkPhase = 0;
    /**
     * Menu labels and their keys, kept at the same index by addItem; drawMenuItems reads labels up
     * to itemCount.
     */
    private Vector labels;
    private Vector keys;
    private short state;
    /**
     * Number of choices that selection wraps over. It need not match labels: records and districts
     * use 4 and languages 5 with no labels, while text-only screens use 0.
     */
    private short itemCount;
    /**
     * Current choice, 0-based; the direction handlers wrap it inside 0..itemCount-1.
     */
    private short selectedIndex;
    /**
     * Start of the current splash step, reset by advanceSplash.
     */
    private long splashStart;
    /**
     * Time of the last key press or main menu entry, compared by checkIdleTimeout.
     */
    private long idleStart;
    /**
     * Top-left corners of the logo, the soft-key icons and the title image, computed when they
     * load.
     */
    private int logoX;
    private int logoY;
    private int backX;
    private int backY;
    private int acceptX;
    private int acceptY;
    private int titleX;
    private int titleY;
    private int titleW;
    private int titleH;
    /**
     * Briefing line being revealed, handed to the font by refreshText.
     */
    private String currentLine;
    /**
     * Holds INTRO_BLINK_BOX..INTRO_TEXT (0..4), the steps of tickIntroAnim.
     */
    private byte animStep;
    /**
     * Flips between 0 and 1 on every update of a blink step; the window corner is drawn only when
     * it is 0.
     */
    private int frameToggle;
    /**
     * Row offset 0 or 1 for drawStripes, flipped after each call so the drawn rows alternate.
     */
    private int stripePhase;
    /**
     * Far corners of the growing HUD box and map panel. tickIntroAnim sets them, and they are used
     * as clip sizes and corner positions.
     */
    private int boxWidth;
    private int panelWidth;
    private int boxHeight;
    private int panelHeight;
    /**
     * Start of the current intro step; tickIntroAnim resets it when a step ends.
     */
    private long stepStart;
    /**
     * Position in the district's briefing lines, 0-based. The district those lines belong to is
     * read from the midlet in enterState.
     */
    private int lineIndex;
    private int district;
    /**
     * Credits offset, started at 141 by enterState and lowered by scrollTick.
     */
    private int scrollY;
    /**
     * Grade sprite frame 0..4 for the mission report, set by buildStats.
     */
    private int gradeIndex;
    /**
     * Bounds of the clipboard image, centered on screen, used to place every element of the
     * mission report.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Mission report texts: the title, the label column and the number column, built by
     * buildStats.
     */
    private String bodyText;
    private String statsText;
    private String titleText;
    /**
     * Cheat entry grid of 8 × 4 cells of 16 px, centered by the view fields. The cursor is a point
     * inside it, and the cell under it is (cursorX - viewLeft, cursorY - viewTop) divided by the
     * cell size.
     */
    private int gridCols;
    private int gridRows;
    private int cellWidth;
    private int cellHeight;
    private int viewLeft;
    private int viewTop;
    private int cursorX;
    private int cursorY;
    private int viewRight;
    private int viewBottom;
    /**
     * Set by the confirm cells in applyTextKey; onFire then runs applyCheat and clears it.
     */
    private boolean submitPending;
    /**
     * Text entered so far, at most 10 capital letters.
     */
    private String typedText;
    /**
     * Result message under the grid. applyCheat sets it, and drawNameEntry hides it 1000 ms after
     * messageStart.
     */
    private long messageStart;
    private boolean messageVisible;
    private String messageText;
    /**
     * Campaign ending flight: helicopter position, buildings y, and the current leg from
     * SEGMENT_TABLE[segFrom] to SEGMENT_TABLE[segIndex] with its start time and buildings range.
     */
    private int helicopterX;
    private int helicopterY;
    private int buildingsY;
    private long segmentStart;
    private int segFrom;
    private int segIndex;
    private int buildingsFrom;
    private int buildingsTo;
    /**
     * Holds ENDING_FADE_IN..ENDING_CHEAT_CODE (-2..4), the steps of both ending states.
     */
    private byte endingStep;
    /**
     * Start of the current ending step. cemeteryY is the top edge of the cemetery image,
     * interpolated during ENDING_SCROLL.
     */
    private long stageStart;
    private int cemeteryY;
    /**
     * Screen images, loaded per state in loadStateImages and dropped in releaseResources.
     */
    private Image menuImage;
    private Image logoImage;
    private Image skipImage;
    private Image menuCursor;
    private Image mapImage;
    private Image copImage;
    private Image clipboardImage;
    private Image cemeteryImage;
    private Image scratchImage;
    private Image spareImage;
    private Image fadeImage;
    private Image glyphImage;
    private Image backIcon;
    private Image acceptIcon;
    /**
     * Five flag images for the language screens, indexed like the language list.
     */
    private Image[] flagImages;
    private Image titleImage;
    private Image windowCorner;
    private Image gradesImage;
    private Image messageFrame;
    private Image sniperFace;
    private Image helicopterImage;
    private Image buildingsImage;
    private Image bladesImage;
    private Image sunImage;
    private Image logoZed;
    private Image unusedImage;
    private Image districtLockedImage;
    private Image districtUnlockedImage;
    /**
     * Sprite animations over the grades, blades and district images; callers set originX and
     * originY before every draw.
     */
    private SpriteAnimation gradesAnim;
    private SpriteAnimation bladesAnim;
    private SpriteAnimation lockedAnim;
    private SpriteAnimation unlockedAnim;
    /**
     * Held-direction flags, set by the direction handlers and cleared by keyReleased. In the cheat
     * screen, updateScreen moves the cursor 2 px per update for each flag held, so two held keys
     * move it diagonally.
     */
    private boolean pressedUp;
    private boolean pressedDown;
    private boolean pressedLeft;
    private boolean pressedRight;

    /**
     * Full-screen mode gives the canvas the whole display, and the layout everywhere assumes a 208
     * × 208 area. running stays false until run starts the loop.
     */
    public MenuScreen(SniperMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        running = false;
    }

    /**
     * Each update moves the cursor 2 px right and holds it 4 px inside viewRight. With the 128-px
     * grid at viewLeft 40, viewRight is 168 and cursorX stops at 164, still in column (164 - 40) /
     * 16 = 7.
     */
    private final void moveCursorRight() {
        cursorX += 2;
        if (cursorX + 4 >= viewRight) {
            cursorX = viewRight - 4;
        }
    }

    /**
     * Mirror of moveCursorRight: cursorX stops at viewLeft + 4 = 44, in column 0.
     */
    private final void moveCursorLeft() {
        cursorX -= 2;
        if (cursorX - 4 <= viewLeft) {
            cursorX = viewLeft + 4;
        }
    }

    /**
     * With the 64-px grid at viewTop 72, cursorY stops at 76, in row 0.
     */
    private final void moveCursorUp() {
        cursorY -= 2;
        if (cursorY - 4 <= viewTop) {
            cursorY = viewTop + 4;
        }
    }

    /**
     * cursorY stops at viewBottom - 4 = 132, in row (132 - 72) / 16 = 3, the row holding delete,
     * Y, Z and confirm.
     */
    private final void moveCursorDown() {
        cursorY += 2;
        if (cursorY + 4 >= viewBottom) {
            cursorY = viewBottom - 4;
        }
    }

    /**
     * Rebuilds rightText for the stage under selectedIndex. It runs on entry and after every
     * selection change in SCREEN_RECORDS and SCREEN_DISTRICTS.
     */
    private final void updateStateText() {
        switch (state) {
        case SCREEN_RECORDS: {
            // Records are keyed per stage by the 0-based index, so the third stage is
            // sniperOpsRecordStage2; the stage number shown is one higher.
            String record = SniperMIDlet.readRecord(new StringBuffer().append("sniperOpsRecordStage").append(selectedIndex).toString());
            // An empty record shows the stage with score 0 and accuracy 0, which setResultText
            // grades as text 83.
            if (record.equals("")) {
                this.setResultText(selectedIndex + 1, 0, 0.0F);
            } else {
                // stored as "score#accuracy"
                TokenReader tokens = new TokenReader(record, '#');
                // Both fields are parsed as numbers, so a stored field that does not parse makes
                // parseInt or parseFloat throw NumberFormatException.
                int score = Integer.parseInt(tokens.nextToken());
                float accuracy = Float.parseFloat(tokens.nextToken());
                this.setResultText(selectedIndex + 1, score, accuracy);
            }
            break;
        }
        case SCREEN_DISTRICTS: {
            String status;
            // Stages below the unlock level read as text 81 and the rest as text 82; onFire uses
            // the same test to allow a choice.
            if (selectedIndex < SniperMIDlet.getUnlockLevel()) {
                status = Resources.getLine(81);
            } else {
                status = Resources.getLine(82);
            }
            // Value column: zero-padded stage number, then the status, so index 1 gives "02" over
            // the status line.
            rightText = new StringBuffer().append("0").append(selectedIndex + 1).append("\n").append(status).toString();
            break;
        }
        default:
        }
    }

    /**
     * Builds the records value column as stage, score, accuracy and grade on separate lines.
     * Accuracy 100 is A, 80 to below 100 is B, 60 to below 80 is C, 50 to below 60 is D, and above
     * 0 to below 50 is F; 0 and any other value get text 83. Stage 3 with score 1200 and accuracy
     * 85.7 gives "03", "1200", "85", "B", because the percentage is truncated for display only.
     */
    private final void setResultText(int stage, int score, float accuracy) {
        String grade;
        if (accuracy == 100.0F) {
            grade = "A";
        } else if (accuracy < 100.0F && accuracy >= 80.0F) {
            grade = "B";
        } else if (accuracy < 80.0F && accuracy >= 60.0F) {
            grade = "C";
        } else if (accuracy < 60.0F && accuracy >= 50.0F) {
            grade = "D";
        } else if (accuracy < 50.0F && accuracy > 0.0F) {
            grade = "F";
        } else {
            grade = Resources.getLine(83);
        }

        rightText = new StringBuffer().append("0").append(stage).append("\n").append(score).append("\n").append((int) accuracy).append("\n").append(grade).toString();
    }

    /**
     * Renders the cheat keyboard into glyphImage and centers it. Letters A to X fill rows 0 to 2,
     * and Y and Z sit in row 3 at columns 3 and 4. Text 65 spans row 3 columns 0 to 2 and text 38
     * spans columns 5 to 7, matching the delete and confirm cells in applyTextKey. The grid is 128
     * × 64, so viewLeft is 40 and viewTop 72, and the cursor starts in the middle at (104, 104).
     */
    private final void buildGlyphGrid() {
        gridCols = 8;
        gridRows = 4;
        cellWidth = 16;
        cellHeight = 16;
        int height = cellHeight * gridRows;
        int width = cellWidth * gridCols;
        glyphImage = Image.createImage(width, height);
        glyphImage.getGraphics().setColor(-16777216);
        glyphImage.getGraphics().fillRect(0, 0, width, height);

        for (int row = 0; row < gridRows; ++row) {
            for (int col = 0; col < gridCols; ++col) {
                // The letter for a cell counts from 'A' across the rows: row 1, column 2 is 1 × 8
                // + 2 + 65 = 75, 'K'.
                char letter = (char) (row * gridCols + col + 65);
                String text;
                switch (row) {
                case 0:
                case 1:
                case 2:
                    text = String.valueOf(letter);
                    SniperMIDlet.smallFont.drawTextWrapped(glyphImage.getGraphics(), text, col * cellWidth, row * cellHeight, cellWidth, cellHeight, 0x01 | 0x02);
                    break;
                case 3:
                    // Only columns 3 and 4 of the last row get a letter; the other six cells stay
                    // empty for the two labels drawn after the loop.
                    if (col != 3 && col != 4) {
                        break;
                    }

                    // the last row only holds the two letters after "X"
                    char lastRowLetter = (char) (row * gridCols + (col - 3) + 65);
                    text = String.valueOf(lastRowLetter);
                    SniperMIDlet.smallFont.drawTextWrapped(glyphImage.getGraphics(), text, col * cellWidth, row * cellHeight, cellWidth, cellHeight, 0x01 | 0x02);
                    break;
                default:
                    break;
                }
            }
        }

        // Each label spans three cells, at x 0 and x 80 of the last row.
        SniperMIDlet.smallFont.drawTextWrapped(glyphImage.getGraphics(), Resources.getLine(65), 0, 3 * cellHeight, cellWidth * 3, cellHeight, 0x01 | 0x02);
        SniperMIDlet.smallFont.drawTextWrapped(glyphImage.getGraphics(), Resources.getLine(38), 5 * cellWidth, 3 * cellHeight, cellWidth * 3, cellHeight, 0x01 | 0x02);
        viewLeft = (208 - width) / 2;
        viewTop = (208 - height) / 2;
        cursorX = viewLeft + width / 2;
        cursorY = viewTop + height / 2;
        viewRight = viewLeft + width;
        viewBottom = viewTop + height;
    }

    /**
     * Replaces fadeImage with a width × height image whose pixels all have the given alpha and
     * zero color bits; createRGBImage with processAlpha true keeps the alpha. Alpha 0 is fully
     * transparent and 255 fully opaque, and only 0..255 fits in the top byte. A new pixel array is
     * allocated on each call, 30,784 ints for the 208 × 148 ending strip, and fades call this on
     * every update.
     */
    private final void setFadeColor(int width, int height, int alpha) {
        int[] pixels = new int[width * height];
        int color = alpha << 24 | 0;

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                pixels[y * width + x] = color;
            }
        }

        fadeImage = Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Opening animation of state SCREEN_BRIEFING, advanced once per update: blink the box corner
     * (1 s), grow the HUD box (2 s), blink the panel corner (1 s), grow the map panel (2 s), then
     * start the text reveal. Each step resets stepStart, so its elapsed time starts from 0.
     */
    private final void tickIntroAnim() {
        // Every step measures elapsed time from stepStart, so one clock read serves the whole
        // update.
        long now = System.currentTimeMillis();
        long elapsed = now - stepStart;
        switch (animStep) {
        case INTRO_BLINK_BOX:
            if (elapsed > STEP_SHORT_MS) {
                stepStart = now;
                animStep = INTRO_GROW_BOX;
            } else {
                // Flips on every update, so at the loop's 30 ms sleep the corner toggles about
                // every frame for the whole second.
                frameToggle = (1 + frameToggle) % 2;
                // Holds the box corner at INFO_RECT's origin while it blinks, which is where
                // drawMapState draws it.
                boxWidth = INFO_RECT[0];
                boxHeight = INFO_RECT[1];
            }
            break;
        case INTRO_GROW_BOX:
            if (elapsed > STEP_LONG_MS) {
                stepStart = now;
                animStep = INTRO_BLINK_PANEL;
                // Places the panel corner at PANEL_RECT's origin before its blink step, which
                // draws the corner there.
                panelWidth = PANEL_RECT[0];
                panelHeight = PANEL_RECT[1];
                // Snaps the HUD box to its final far corner (199, 74), so the full frame shows
                // even if the last grow update fell short of it.
                boxWidth = INFO_RECT[0] + INFO_RECT[2];
                boxHeight = INFO_RECT[1] + INFO_RECT[3];
            } else {
                // Progress runs from 0 to 1 over the 2000 ms step, for example 0.5 at 1000 ms; the
                // panel growth below uses the same scale.
                float progress = elapsed * 1.0F / 2000.0F;
                boxWidth = MathUtils.lerpInt(INFO_RECT[0], INFO_RECT[2], progress);
                boxHeight = MathUtils.lerpInt(INFO_RECT[1], INFO_RECT[3], progress);
            }
            break;
        case INTRO_BLINK_PANEL:
            if (elapsed > STEP_SHORT_MS) {
                stepStart = now;
                animStep = INTRO_GROW_PANEL;
                // Sets the grow step's starting corner again before interpolation begins.
                panelWidth = PANEL_RECT[0];
                panelHeight = PANEL_RECT[1];
            } else {
                frameToggle = (1 + frameToggle) % 2;
            }
            break;
        case INTRO_GROW_PANEL:
            if (elapsed > STEP_LONG_MS) {
                // Loads the first line of the current district; BRIEFING_FIRST_LINES[district] is
                // the text index of that first line.
                lineIndex = 0;
                // refreshText hands the font the line again together with the current time, so the
                // font's timing starts with the text step rather than at enterState.
                currentLine = Resources.getLine(Resources.BRIEFING_FIRST_LINES[district] + lineIndex);
                SniperMIDlet.smallFont.setRevealSpeed(20);
                this.refreshText();
                animStep = INTRO_TEXT;
                // The final panel corner (213, 273) lies past the screen, so drawMapPanel's clip
                // no longer cuts the map.
                panelWidth = PANEL_RECT[0] + PANEL_RECT[2];
                panelHeight = PANEL_RECT[1] + PANEL_RECT[3];
            } else {
                float progress = elapsed * 1.0F / 2000.0F;
                panelWidth = MathUtils.lerpInt(PANEL_RECT[0], PANEL_RECT[2], progress);
                panelHeight = MathUtils.lerpInt(PANEL_RECT[1], PANEL_RECT[3], progress);
            }
            break;
        default:
        }
    }

    /**
     * Drops the references to this screen's images, animations, texts and label vectors, then
     * calls SniperMIDlet.gcAndSleep. run calls it after its loop ends, and the next enterState
     * recreates the vectors through resetState.
     */
    public final void releaseResources() {
        menuImage = null;
        logoImage = null;
        menuCursor = null;
        copImage = null;
        fadeImage = null;
        cemeteryImage = null;
        clipboardImage = null;
        mapImage = null;
        spareImage = null;
        scratchImage = null;
        backIcon = null;
        acceptIcon = null;
        titleImage = null;
        windowCorner = null;
        skipImage = null;
        gradesImage = null;
        gradesAnim = null;
        sunImage = null;
        helicopterImage = null;
        sniperFace = null;
        buildingsImage = null;
        bladesImage = null;
        bladesAnim = null;
        titleText = null;
        bodyText = null;
        statsText = null;
        currentLine = null;
        districtLockedImage = null;
        districtUnlockedImage = null;
        typedText = null;
        messageText = null;
        lockedAnim = null;
        unlockedAnim = null;
        logoZed = null;
        leftText = null;
        rightText = null;
        labels = null;
        keys = null;
        SniperMIDlet.gcAndSleep();
    }

    /**
     * Fills the three mission report texts and picks the grade frame. bodyText holds labels 19,
     * 20, 21, 18 and 22 separated by blank lines. statsText lines up hits, misses, headshots and
     * accuracy against them and leaves a blank entry opposite label 22, where drawGradesScreen
     * puts the grade sprite.
     */
    private final void buildStats() {
        // Accuracy is truncated before grading, so 99.9 becomes 99 and gets frame 1, not 0.
        int accuracy = (int) SniperGame.getAccuracyValue();
        this.titleText = Resources.getLine(17);
        this.bodyText = new StringBuffer()
                .append(Resources.getLine(19))
                .append("\n\n")
                .append(Resources.getLine(20))
                .append("\n\n")
                .append(Resources.getLine(21))
                .append("\n\n")
                .append(Resources.getLine(18))
                .append("\n\n")
                .append(Resources.getLine(22))
                .toString();

        if (accuracy == 100.0F) {
            gradeIndex = 0;
        } else if (accuracy < 100.0F && accuracy >= 80.0F) {
            gradeIndex = 1;
        } else if (accuracy < 80.0F && accuracy >= 60.0F) {
            gradeIndex = 2;
        } else if (accuracy < 60.0F && accuracy >= 50.0F) {
            gradeIndex = 3;
        } else {
            // Unlike setResultText, everything below 50 gets frame 4, including 0.
            gradeIndex = 4;
        }

        statsText = new StringBuffer()
                .append("")
                .append(SniperGame.getHitCount())
                .append("\n\n")
                .append(SniperGame.getMissCount())
                .append("\n\n")
                .append(SniperGame.getHeadshotCount())
                .append("\n\n")
                .append(accuracy)
                .append("\n\n")
                .append(" ")
                .toString();
    }

    /**
     * Advances to the next line of the current district. After the last of
     * Resources.BRIEFING_LINE_COUNTS[district] lines, it ends the screen through
     * changeState(STATE_LEVEL).
     */
    public final void nextLine() {
        // The index is incremented first, so with three lines only indexes 0, 1 and 2 are shown,
        // and the third advance leaves the screen.
        lineIndex++;
        if (lineIndex >= Resources.BRIEFING_LINE_COUNTS[district]) {
            this.changeState(SniperMIDlet.STATE_LEVEL);
        } else {
            currentLine = Resources.getLine(Resources.BRIEFING_FIRST_LINES[district] + lineIndex);
            this.refreshText();
        }
    }

    /**
     * Clears per-screen flags and input state and creates fresh label vectors, so addItem indices
     * start at 0. ready goes false, so keys are ignored until enterState finishes, and needsClear
     * asks for one full-screen clear.
     */
    private final void resetState() {
        selectedIndex = 0;
        ready = false;
        timerPending = false;
        exitRequested = false;
        running = false;
        needsClear = true;
        submitPending = false;
        pressedUp = false;
        pressedDown = false;
        pressedLeft = false;
        pressedRight = false;
        labels = new Vector();
        keys = new Vector();
    }

    /**
     * Sets up a state before its loop starts: reset, icons, state images, then per-state data.
     * Images load before the switch because SCREEN_CREDITS draws logoImage at logoX/logoY into
     * scratchImage. ready is set last, so keyPressed ignores keys until setup is complete.
     */
    public final void enterState(short newState) {
        this.resetState();
        state = newState;
        this.loadButtonIcons();
        this.loadStateImages();
        switch (state) {
        case SCREEN_SPLASH:
            itemCount = 0;
            splashStart = System.currentTimeMillis();
            break;
        case SCREEN_MAIN_MENU:
            // Starts the idle window that checkIdleTimeout measures.
            this.resetIdleTimer();
            // This order fixes the indexes onFire uses: 0 SCREEN_PLAY, 1 SCREEN_HOW_TO_PLAY, 2
            // SCREEN_OPTIONS, 3 SCREEN_EXTRAS, 4 SCREEN_CREDITS, 5 exit.
            this.addItem(Resources.getLine(0));
            this.addItem(Resources.getLine(2));
            this.addItem(Resources.getLine(1));
            this.addItem(Resources.getLine(86));
            this.addItem(Resources.getLine(7));
            this.addItem(Resources.getLine(3));
            itemCount = 6;
            timerPending = true;
            break;
        case SCREEN_OPTIONS:
            this.addItem(Resources.getLine(6));
            this.addItem(Resources.getLine(68));
            itemCount = 2;
            timerPending = true;
            break;
        case SCREEN_RECORDS:
            // Four labels, one per line, matching the four lines that setResultText writes into
            // rightText.
            leftText = new StringBuffer().append(Resources.getLine(16)).append("\n").append(Resources.getLine(85)).append("\n").append(Resources.getLine(18)).append("\n").append(Resources.getLine(22)).toString();
            this.updateStateText();
            // One choice per stage.
            itemCount = 4;
            break;
        case SCREEN_HOW_TO_PLAY:
            itemCount = 0;
            break;
        case UNUSED_49:
            itemCount = 0;
            break;
        case SCREEN_BRIEFING:
            animStep = INTRO_BLINK_BOX;
            frameToggle = 0;
            stripePhase = 0;
            stepStart = System.currentTimeMillis();
            boxWidth = INFO_RECT[0];
            boxHeight = INFO_RECT[1];
            itemCount = 0;
            // The district is read once on entry and selects the briefing lines.
            district = SniperMIDlet.getDistrict();
            lineIndex = 0;
            currentLine = Resources.getLine(Resources.BRIEFING_FIRST_LINES[district] + lineIndex);
            SniperMIDlet.smallFont.setRevealSpeed(20);
            this.refreshText();
            break;
        case SCREEN_MISSION_REPORT:
            this.buildStats();
            break;
        case SCREEN_CREDITS:
            // Credits start at offset 141, and scratchImage is 208 × 500, tall enough for the text
            // and the logo drawn into it together.
            scrollY = 141;
            scratchImage = Image.createImage(208, 500);
            scratchImage.getGraphics().setColor(-16777216);
            scratchImage.getGraphics().fillRect(0, 0, 208, 500);
            SniperMIDlet.smallFont.drawTextWrapped(scratchImage.getGraphics(), Resources.getLine(48), 0, 0, 208, 500, 0x01 | 0x02);
            scratchImage.getGraphics().drawImage(logoImage, logoX, logoY, 0x04 | 0x10);
            break;
        case SCREEN_SOUND:
            // Integer division keeps the level a whole step: volume 75 gives step 7.
            volumeStep = midlet.music.getVolume() / 10;
            // Item 0 shows text 10 when music is on and text 11 when it is off; onFire swaps the
            // same two texts.
            if (midlet.music.isEnabled()) {
                this.addItem(Resources.getLine(10));
            } else {
                this.addItem(Resources.getLine(11));
            }

            this.addItem(Resources.getLine(66));
            itemCount = 2;
            timerPending = true;
            break;
        // Five entries, matching the five flags loaded and the indexes into
        // Resources.LANGUAGE_FILES.
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_LANGUAGE:
            itemCount = 5;
            break;
        case SCREEN_SOUND_PROMPT:
            itemCount = 0;
            break;
        case SCREEN_CONTINUE:
            this.addItem(Resources.getLine(4));
            this.addItem(Resources.getLine(5));
            timerPending = true;
            itemCount = 2;
            break;
        case SCREEN_NEW_GAME_CONFIRM:
            itemCount = 0;
            break;
        case SCREEN_DISTRICTS:
            leftText = new StringBuffer().append(Resources.getLine(16)).append("\n").append(Resources.getLine(84)).toString();
            this.updateStateText();
            itemCount = 4;
            timerPending = true;
            break;
        case SCREEN_PLAY:
            this.addItem(Resources.getLine(14));
            this.addItem(Resources.getLine(15));
            itemCount = 2;
            timerPending = true;
            break;
        case SCREEN_MISSION_FAILED:
            // The ending starts at ENDING_FADE_IN with an opaque fade over the 208 × 148 strip
            // between the letterbox bands.
            endingStep = ENDING_FADE_IN;
            stageStart = System.currentTimeMillis();
            itemCount = 0;
            // The cemetery starts at the top of the strip, just below the 30-px band.
            cemeteryY = 30;
            this.setFadeColor(208, 148, 255);
            break;
        case SCREEN_CAMPAIGN_END:
            endingStep = ENDING_FADE_IN;
            stageStart = System.currentTimeMillis();
            itemCount = 0;
            this.setFadeColor(208, 148, 255);
            break;
        case SCREEN_CHEAT_CODE:
            itemCount = 0;
            // Starts empty rather than null, because applyTextKey reads its length.
            typedText = "";
            break;
        case SCREEN_EXTRAS:
            this.addItem(Resources.getLine(8));
            this.addItem(Resources.getLine(9));
            this.addItem(Resources.getLine(67));
            itemCount = 3;
            timerPending = true;
            break;
        default:
            break;
        }

        // Sliding screens start their slide-in from this moment.
        if (timerPending) {
            phaseStart = System.currentTimeMillis();
            phase = 0;
        }

        ready = true;
    }

    /**
     * Lays currentLine out in BOX_RECT and gives the font the current time; the intro and nextLine
     * call it whenever a new line appears.
     */
    private final void refreshText() {
        SniperMIDlet.smallFont.setText(currentLine, BOX_RECT[0], BOX_RECT[1], BOX_RECT[2], BOX_RECT[3], 0x10 | 0x04);
        SniperMIDlet.smallFont.setStartMillis(System.currentTimeMillis());
    }

    public final short getState() {
        return state;
    }

    /**
     * The back icon sits 2 px from the bottom-right corner, and the accept icon 2 px from the left
     * edge on the same row; a 16 × 16 back icon lands at (190, 190).
     */
    public final void loadButtonIcons() {
        backIcon = Resources.loadImage("/r/iconBack.png");
        backX = 208 - backIcon.getWidth() - 2;
        backY = 208 - backIcon.getHeight() - 2;
        acceptIcon = Resources.loadImage("/r/iconAccept.png");
        acceptX = 2;
        acceptY = backY;
    }

    /**
     * Loads the images the current state draws, so state must be set first. Screens that share a
     * layout share a case: the sliding menus load the backdrop and cursor; the briefing, records
     * and districts load the window, map and slot sprites; the endings load their scenery.
     */
    public final void loadStateImages() {
        switch (state) {
        case SCREEN_SPLASH:
            logoImage = Resources.loadImage("/r/logo.png");
            // The splash starts with a fully transparent fade over the whole screen.
            this.setFadeColor(208, 208, 0);
            logoX = (208 - logoImage.getWidth()) / 2;
            logoY = (208 - logoImage.getHeight()) / 2;
            titleImage = Resources.loadImage("/r/title.png");
            logoZed = Resources.loadImage("/r/logoZed.png");
            titleW = titleImage.getWidth();
            titleH = titleImage.getHeight();
            titleX = (208 - titleW) / 2;
            titleY = (208 - titleH) / 2;
            break;
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_SOUND:
        case SCREEN_CONTINUE:
        case SCREEN_NEW_GAME_CONFIRM:
        case SCREEN_PLAY:
        case SCREEN_EXTRAS:
            menuImage = Resources.loadImage("/r/menuImage.png");
            menuCursor = Resources.loadImage("/r/menuCursor.png");
            if (menuImage == null) {
            }

            // Only the new-game confirmation draws the message frame.
            if (state == SCREEN_NEW_GAME_CONFIRM) {
                messageFrame = Resources.loadImage("/r/messageFrame.png");
            }
            break;
        case SCREEN_RECORDS:
        case SCREEN_BRIEFING:
        case SCREEN_DISTRICTS:
            windowCorner = Resources.loadImage("/r/windowcorner.png");
            copImage = Resources.loadImage("/r/cop.png");
            mapImage = Resources.loadImage("/r/map.png");
            skipImage = Resources.loadImage("/r/skip.png");
            districtLockedImage = Resources.loadImage("/r/districtLocked.png");
            districtUnlockedImage = Resources.loadImage("/r/districtUnlocked.png");
            lockedAnim = new SpriteAnimation(districtLockedImage);
            lockedAnim.loadDistrictAnimation();
            unlockedAnim = new SpriteAnimation(districtUnlockedImage);
            unlockedAnim.loadDistrictAnimation();
            break;
        case SCREEN_TEXT_ENTRY:
        case SCREEN_CHEAT_CODE:
            menuCursor = Resources.loadImage("/r/menuCursor.png");
            this.buildGlyphGrid();
            break;
        case SCREEN_MISSION_REPORT:
            clipboardImage = Resources.loadImage("/r/clipboard.png");
            clipWidth = clipboardImage.getWidth();
            clipHeight = clipboardImage.getHeight();
            clipX = (208 - clipWidth) / 2;
            clipY = (208 - clipHeight) / 2;
            gradesImage = Resources.loadImage("/r/grades.png");
            skipImage = Resources.loadImage("/r/skip.png");
            gradesAnim = new SpriteAnimation(gradesImage);
            gradesAnim.loadGradesAnimation();
            break;
        case SCREEN_CREDITS:
            logoImage = Resources.loadImage("/r/logo.png");
            logoX = (208 - logoImage.getWidth()) / 2;
            // The logo is centered in the lower half: for a 40-px logo, y = (104 - 40) / 2 + 104 =
            // 136.
            logoY = (104 - logoImage.getHeight()) / 2 + 104;
            break;
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_LANGUAGE:
            flagImages = new Image[5];

            // Files flag0.png to flag4.png, one per language index.
            for (int i = 0; i < 5; ++i) {
                flagImages[i] = Resources.loadImage(new StringBuffer().append("/r/flag").append(i).append(".png").toString());
            }
            break;
        case SCREEN_MISSION_FAILED:
            cemeteryImage = Resources.loadImage("/r/cementery.png");
            break;
        case SCREEN_CAMPAIGN_END:
            sunImage = Resources.loadImage("/r/sun.png");
            helicopterImage = Resources.loadImage("/r/helicopter.png");
            sniperFace = Resources.loadImage("/r/sniperFace.png");
            buildingsImage = Resources.loadImage("/r/buildings.png");
            bladesImage = Resources.loadImage("/r/blades.png");
            copImage = Resources.loadImage("/r/cop.png");
            bladesAnim = new SpriteAnimation(bladesImage);
            bladesAnim.loadBladesAnimation();
            break;
        default:
            break;
        }
    }

    /**
     * Uses the label as its own key and returns the new item's index, which is 0 for the first
     * item after resetState.
     */
    public final int addItem(String label) {
        return this.addItem(label, label);
    }

    public int addItem(String label, String key) {
        labels.addElement(label);
        keys.addElement(key);
        return labels.size() - 1;
    }

    @Override
    protected final void keyPressed(int keyCode) {
        // Keys are ignored before run has started the loop, while enterState is still setting up,
        // and after a transition has cleared running, so one press cannot start two transitions.
        if (running && ready) {
            this.handleKey(keyCode);
        }
    }

    @Override
    protected void keyReleased(int keyCode) {
        // Clears the held flag for the released direction. Unlike keyPressed, it runs whatever the
        // values of running and ready.
        int action = this.getGameAction(keyCode);
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            pressedUp = false;
        } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            pressedDown = false;
        } else if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
            pressedLeft = false;
        } else if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
            pressedRight = false;
        }

    }

    /**
     * Sends each key to one handler, testing number keys and game actions together: up, down and
     * left first, then the branch below for everything except right, and right last. Any key,
     * mapped or not, first resets the idle timer.
     */
    private final void handleKey(int keyCode) {
        int action = this.getGameAction(keyCode);
        this.resetIdleTimer();
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            this.onUp();
        } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            this.onDown();
        } else if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
            this.onLeft();
        } else if (keyCode != Canvas.KEY_NUM6 && action != Canvas.RIGHT) {
            // Fire is number 5 or the FIRE action, and the soft keys are matched against the
            // midlet's key codes.
            if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
                this.onFire();
            } else if (keyCode == SniperMIDlet.KEY_SOFT_LEFT) {
                // left soft key
                this.handleLeftSoft();
            } else if (keyCode == SniperMIDlet.KEY_SOFT_RIGHT) {
                // right soft key
                this.handleRightSoft();
            }
        } else {
            this.onRight();
        }

    }

    /**
     * On the listed choice screens the left soft key confirms like fire, on the briefing it skips
     * like left, and on how-to-play it returns to the main menu.
     */
    private final void handleLeftSoft() {
        switch (state) {
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_SOUND:
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_CONTINUE:
        case SCREEN_NEW_GAME_CONFIRM:
        case SCREEN_DISTRICTS:
        case SCREEN_PLAY:
        case SCREEN_MISSION_FAILED:
        case SCREEN_CAMPAIGN_END:
            this.onFire();
            break;
        case SCREEN_HOW_TO_PLAY:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_BRIEFING:
            this.onLeft();
            break;
        case SCREEN_SOUND_PROMPT:
            // In SCREEN_SOUND_PROMPT the left soft key turns sound on and the right soft key turns it
            // off; both then leave for SCREEN_SPLASH.
            midlet.music.enable();
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_SPLASH);
            break;
        default:
        }
    }

    private final void handleRightSoft() {
        // Right soft key leaves most states with changeState(STATE_MENU) and a fixed screen; in the
        // text screen it acts as right.
        switch (state) {
        case SCREEN_OPTIONS:
        case SCREEN_TEXT_ENTRY:
        case SCREEN_HOW_TO_PLAY:
        case SCREEN_PLAY:
        case SCREEN_EXTRAS:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_RECORDS:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_EXTRAS);
            break;
        case SCREEN_BRIEFING:
            this.onRight();
            break;
        case SCREEN_MISSION_REPORT:
            this.onFire();
            break;
        case SCREEN_CREDITS:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_SOUND:
            // The level is saved only here; the left and right keys change the live volume without
            // saving it.
            SniperMIDlet.saveVolume(volumeStep * 10);
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_OPTIONS);
            break;
        case SCREEN_SOUND_PROMPT:
            midlet.music.disable();
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_SPLASH);
            break;
        case SCREEN_CONTINUE:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_NEW_GAME_CONFIRM:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_CONTINUE);
            break;
        case SCREEN_DISTRICTS:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_PLAY);
            break;
        case SCREEN_CHEAT_CODE:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_EXTRAS);
            break;
        case SCREEN_LANGUAGE:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        default:
        }
    }

    /**
     * Moves the choice back with wraparound, from 0 to itemCount - 1 (0 to 5 on the main menu). It
     * refreshes the records or district text, because rightText follows the choice. On the splash
     * any direction skips, and on credits it leaves.
     */
    private final void onUp() {
        pressedUp = true;
        switch (state) {
        case SCREEN_SPLASH:
            exitRequested = true;
            break;
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_RECORDS:
        case SCREEN_HOW_TO_PLAY:
        case UNUSED_49:
        case SCREEN_SOUND:
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_CONTINUE:
        case SCREEN_DISTRICTS:
        case SCREEN_PLAY:
        case SCREEN_LANGUAGE:
        case SCREEN_EXTRAS:
            --selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = (short) (itemCount - 1);
            }

            if (state == SCREEN_RECORDS || state == SCREEN_DISTRICTS) {
                this.updateStateText();
            }
            break;
        case SCREEN_CREDITS:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        default:
        }

    }

    /**
     * Steps the level down, never below 0, and applies it at once as ten times the step: from step
     * 3 the music goes to 20.
     */
    private final void decreaseVolume() {
        if (volumeStep <= 0) {
            volumeStep = 0;
        } else {
            --volumeStep;
        }

        midlet.music.setVolume(volumeStep * 10);
    }

    /**
     * Steps the level up, never above 10, so the volume tops out at 100.
     */
    private final void increaseVolume() {
        if (volumeStep >= 10) {
            volumeStep = 10;
        } else {
            ++volumeStep;
        }

        midlet.music.setVolume(volumeStep * 10);
    }

    /**
     * Forward counterpart of onUp: itemCount - 1 wraps to 0.
     */
    private final void onDown() {
        pressedDown = true;
        switch (state) {
        case SCREEN_SPLASH:
            exitRequested = true;
            break;
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_RECORDS:
        case SCREEN_HOW_TO_PLAY:
        case UNUSED_49:
        case SCREEN_SOUND:
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_CONTINUE:
        case SCREEN_DISTRICTS:
        case SCREEN_PLAY:
        case SCREEN_LANGUAGE:
        case SCREEN_EXTRAS:
            ++selectedIndex;
            if (selectedIndex >= itemCount) {
                selectedIndex = 0;
            }

            if (state == SCREEN_RECORDS || state == SCREEN_DISTRICTS) {
                this.updateStateText();
            }
            break;
        case SCREEN_CREDITS:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        default:
        }

    }

    /**
     * Uses the same wraparound as onUp for the listed screens. On the sound screen, left lowers
     * the volume only while item 1 is selected, and on the mission report and credits it returns
     * to the main menu.
     */
    private final void onLeft() {
        pressedLeft = true;
        switch (state) {
        case SCREEN_SPLASH:
            exitRequested = true;
            break;
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_RECORDS:
        case SCREEN_HOW_TO_PLAY:
        case UNUSED_49:
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_CONTINUE:
        case SCREEN_DISTRICTS:
        case SCREEN_PLAY:
        case SCREEN_EXTRAS:
            --selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = (short) (itemCount - 1);
            }

            if (state == SCREEN_RECORDS || state == SCREEN_DISTRICTS) {
                this.updateStateText();
            }
            break;
        // Left ends the text screen at once with changeState(STATE_LEVEL), the same exit nextLine
        // uses after the last line.
        case SCREEN_BRIEFING:
            this.changeState(SniperMIDlet.STATE_LEVEL);
            break;
        case SCREEN_MISSION_REPORT:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_CREDITS:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_SOUND:
            if (selectedIndex == 1) {
                this.decreaseVolume();
            }
            break;
        default:
        }

    }

    /**
     * Turns the grid cell under the cursor into an edit of current and returns the new text. Rows
     * 0 to 2 add the letter at row × 8 + column from 'A', and row 3 columns 3 and 4 add Y and Z.
     * Columns 0 to 2 delete the last character, and columns 5 to 7 set submitPending without
     * changing the text. Letters are refused once the text has 10 characters, and delete does
     * nothing on empty text. Cursor (100, 90) is column 3, row 1, so it adds 'L'.
     */
    private final String applyTextKey(int column, int row, String current) {
        switch (row) {
        case 0:
        case 1:
        case 2: {
            int letterIndex = row * 8 + column;
            if (current.length() < 10) {
                return new StringBuffer().append(current).append(String.valueOf((char) (65 + letterIndex))).toString();
            }
            break;
        }
        case 3:
            switch (column) {
            case 0:
            case 1:
            case 2: {
                // delete key
                int length = current.length();
                if (length > 0) {
                    --length;
                    return current.substring(0, length);
                }
                break;
            }
            case 3: {
                // row × 8 + 0 is 24, so this adds 'Y'; the next case adds 'Z'.
                int letterIndex = row * 8 + 0;
                if (current.length() < 10) {
                    return new StringBuffer().append(current).append(String.valueOf((char) (65 + letterIndex))).toString();
                }
                break;
            }
            case 4: {
                int letterIndex = row * 8 + 1;
                if (current.length() < 10) {
                    return new StringBuffer().append(current).append(String.valueOf((char) (65 + letterIndex))).toString();
                }
                break;
            }
            case 5:
            case 6:
            case 7:
                // confirm key
                submitPending = true;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        return current;
    }

    /**
     * Forward counterpart of onLeft. On the briefing it shows the next line, and on the sound
     * screen it raises the volume while item 1 is selected.
     */
    private final void onRight() {
        pressedRight = true;
        switch (state) {
        case SCREEN_SPLASH:
            exitRequested = true;
            break;
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_RECORDS:
        case SCREEN_HOW_TO_PLAY:
        case UNUSED_49:
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_CONTINUE:
        case SCREEN_DISTRICTS:
        case SCREEN_PLAY:
        case SCREEN_EXTRAS:
            ++selectedIndex;
            if (selectedIndex >= itemCount) {
                selectedIndex = 0;
            }

            if (state == SCREEN_RECORDS || state == SCREEN_DISTRICTS) {
                this.updateStateText();
            }
            break;
        case SCREEN_BRIEFING:
            this.nextLine();
            break;
        case SCREEN_MISSION_REPORT:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_CREDITS:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_SOUND:
            if (selectedIndex == 1) {
                this.increaseVolume();
            }
            break;
        default:
        }

    }

    /**
     * Compares the whole typed text with each code. A match sets cheat flags on SniperMIDlet,
     * which nothing here clears, shows text 24 and keeps the text. No match shows text 25 and
     * empties the text for a new try. In both cases the message starts its 1000 ms display.
     */
    private final void applyCheat() {
        if (typedText.equals(CHEAT_CODES[0])) {
            SniperMIDlet.infiniteAmmo = true;
            messageStart = System.currentTimeMillis();
            messageVisible = true;
            messageText = Resources.getLine(24);
        } else if (typedText.equals(CHEAT_CODES[1])) {
            SniperMIDlet.invulnerable = true;
            messageStart = System.currentTimeMillis();
            messageText = Resources.getLine(24);
            messageVisible = true;
        } else if (typedText.equals(CHEAT_CODES[2])) {
            SniperMIDlet.specialBullets = true;
            messageStart = System.currentTimeMillis();
            messageText = Resources.getLine(24);
            messageVisible = true;
        } else if (typedText.equals(CHEAT_CODES[3])) {
            SniperMIDlet.specialBullets = true;
            SniperMIDlet.invulnerable = true;
            SniperMIDlet.infiniteAmmo = true;
            messageStart = System.currentTimeMillis();
            messageText = Resources.getLine(24);
            messageVisible = true;
        } else {
            messageStart = System.currentTimeMillis();
            messageVisible = true;
            messageText = Resources.getLine(25);
            typedText = "";
        }

    }

    /**
     * Confirms the current choice. On sliding screens it first restarts the phase clock in phase
     * 2, so the items slide out for a second before updateScreen applies the pendingState and
     * pendingScreenId set below. Branches that must stay on screen set phase back to 1. Other
     * screens call changeState and switchScreen at once.
     */
    private final void onFire() {
        if (timerPending) {
            phaseStart = System.currentTimeMillis();
            phase = 2;
        }

        switch (state) {
        case SCREEN_SPLASH:
            exitRequested = true;
            break;
        case SCREEN_MAIN_MENU:
            switch (selectedIndex) {
            case 0:
                pendingState = SniperMIDlet.STATE_MENU;
                pendingScreenId = SCREEN_PLAY;
                break;
            case 1:
                pendingState = SniperMIDlet.STATE_MENU;
                pendingScreenId = SCREEN_HOW_TO_PLAY;
                break;
            case 2:
                pendingState = SniperMIDlet.STATE_MENU;
                pendingScreenId = SCREEN_OPTIONS;
                break;
            case 3:
                pendingState = SniperMIDlet.STATE_MENU;
                pendingScreenId = SCREEN_EXTRAS;
                break;
            case 4:
                pendingState = SniperMIDlet.STATE_MENU;
                pendingScreenId = SCREEN_CREDITS;
                break;
            case 5:
                // The last item sets STATE_EXIT and SCREEN_NONE instead of a regular screen.
                pendingState = SniperMIDlet.STATE_EXIT;
                pendingScreenId = SCREEN_NONE;
                break;
            default:
                break;
            }
            break;
        case SCREEN_OPTIONS:
            switch (selectedIndex) {
            case 0:
                pendingState = SniperMIDlet.STATE_MENU;
                pendingScreenId = SCREEN_SOUND;
                break;
            case 1:
                pendingState = SniperMIDlet.STATE_MENU;
                pendingScreenId = SCREEN_LANGUAGE;
                break;
            default:
                break;
            }
            break;
        case SCREEN_BRIEFING:
            this.nextLine();
            break;
        case SCREEN_MISSION_REPORT:
            // During a campaign, a district of 0 after the mission leads to the campaign ending
            // and any other district to the next briefing; outside a campaign the report returns
            // to the main menu.
            if (SniperMIDlet.campaign) {
                if (SniperMIDlet.getDistrict() == 0) {
                    this.changeState(SniperMIDlet.STATE_MENU);
                    this.switchScreen(SCREEN_CAMPAIGN_END);
                } else {
                    this.changeState(SniperMIDlet.STATE_MENU);
                    this.switchScreen(SCREEN_BRIEFING);
                }
            } else {
                this.changeState(SniperMIDlet.STATE_MENU);
                this.switchScreen(SCREEN_MAIN_MENU);
            }
            break;
        case SCREEN_CREDITS:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_SOUND:
            switch (selectedIndex) {
            case 0:
                // Toggling also replaces item 0's label in place, so the menu shows the new
                // setting without being rebuilt; phase 1 cancels the slide-out.
                if (midlet.music.isEnabled()) {
                    midlet.music.stopFirst();
                    midlet.music.disable();
                    labels.setElementAt(Resources.getLine(11), 0);
                } else {
                    labels.setElementAt(Resources.getLine(10), 0);
                    midlet.music.enable();
                }

                phase = 1;
                break;
            case 1:
                // Fire on the volume item only keeps the screen open; left and right do the
                // adjusting.
                phase = 1;
                break;
            default:
                break;
            }
            break;
        case SCREEN_FIRST_LANGUAGE:
            // Loads the chosen language file from /r/ and turns each literal backslash-N pair in
            // its lines into a real newline before any text is used. The index follows the flag
            // order.
            Resources.loadTextLines(new StringBuffer().append("/r/").append(Resources.LANGUAGE_FILES[selectedIndex]).toString());

            for (int i = 0; i < Resources.lines.length; ++i) {
                Resources.lines[i] = Resources.replaceAll(Resources.lines[i], "\\N", "\n");
            }

            SniperMIDlet.setLanguage(selectedIndex);
            SniperMIDlet.saveLanguage();
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_SOUND_PROMPT);
            break;
        case SCREEN_SOUND_PROMPT:
            midlet.music.enable();
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_SPLASH);
            break;
        case SCREEN_CONTINUE:
            switch (selectedIndex) {
            case 0:
                pendingState = SniperMIDlet.STATE_MENU;
                pendingScreenId = SCREEN_BRIEFING;
                break;
            case 1:
                pendingState = SniperMIDlet.STATE_MENU;
                pendingScreenId = SCREEN_NEW_GAME_CONFIRM;
                break;
            default:
                break;
            }
            break;
        case SCREEN_NEW_GAME_CONFIRM:
            // A new game starts at district 0 with 10 lives and score 0, the same values
            // SCREEN_PLAY uses when there is no save.
            SniperMIDlet.setDistrict(0);
            SniperMIDlet.setLives(10);
            SniperMIDlet.setScore(0);
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_BRIEFING);
            break;
        case SCREEN_DISTRICTS:
            // Locked stages do nothing; an unlocked one sets the district to its index.
            if (selectedIndex < SniperMIDlet.getUnlockLevel()) {
                SniperMIDlet.setDistrict(selectedIndex);
                pendingState = SniperMIDlet.STATE_MENU;
                pendingScreenId = SCREEN_BRIEFING;
            } else {
                // Undoes the slide-out started above, so the district list stays open.
                phase = 1;
            }
            break;
        case SCREEN_PLAY:
            switch (selectedIndex) {
            case 0:
                // hasSavedGame is read only after loadSaveState. Without a saved game, district,
                // lives and score are reset before SCREEN_BRIEFING.
                SniperMIDlet.loadSaveState();
                if (SniperMIDlet.hasSavedGame) {
                    pendingState = SniperMIDlet.STATE_MENU;
                    pendingScreenId = SCREEN_CONTINUE;
                } else {
                    SniperMIDlet.setDistrict(0);
                    SniperMIDlet.setLives(10);
                    SniperMIDlet.setScore(0);
                    pendingState = SniperMIDlet.STATE_MENU;
                    pendingScreenId = SCREEN_BRIEFING;
                }

                // Set after the branch, so both a continued game and a fresh start play as a
                // campaign; the districts item below clears it.
                SniperMIDlet.campaign = true;
                break;
            case 1:
                SniperMIDlet.campaign = false;
                pendingState = SniperMIDlet.STATE_MENU;
                pendingScreenId = SCREEN_DISTRICTS;
                break;
            default:
                break;
            }
            break;
        case SCREEN_MISSION_FAILED:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_CAMPAIGN_END:
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_CHEAT_CODE:
            // Column and row come from the cursor point relative to the grid. The confirm cells
            // only set submitPending, which is handled right after.
            typedText = this.applyTextKey((cursorX - viewLeft) / cellWidth, (cursorY - viewTop) / cellHeight, typedText);
            if (submitPending) {
                this.applyCheat();
                submitPending = false;
            }
            break;
        // Loads the language the same way as the first-run language screen, but returns to the
        // main menu.
        case SCREEN_LANGUAGE:
            Resources.loadTextLines(new StringBuffer().append("/r/").append(Resources.LANGUAGE_FILES[selectedIndex]).toString());

            for (int i = 0; i < Resources.lines.length; ++i) {
                Resources.lines[i] = Resources.replaceAll(Resources.lines[i], "\\N", "\n");
            }

            SniperMIDlet.setLanguage(selectedIndex);
            SniperMIDlet.saveLanguage();
            this.changeState(SniperMIDlet.STATE_MENU);
            this.switchScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_EXTRAS:
            switch (selectedIndex) {
            case 0:
                pendingState = SniperMIDlet.STATE_MENU;
                pendingScreenId = SCREEN_RECORDS;
                break;
            case 1:
                pendingState = SniperMIDlet.STATE_MENU;
                pendingScreenId = SCREEN_CHEAT_CODE;
                break;
            case 2:
                // The last extras item leaves for STATE_DEMO with no menu screen.
                pendingState = SniperMIDlet.STATE_DEMO;
                pendingScreenId = SCREEN_NONE;
                break;
            default:
                break;
            }
            break;
        default:
        }

    }

    /**
     * Reports the next screen to the midlet and stops the loop. The repaint it forces draws
     * nothing, because paint checks running.
     */
    private final void switchScreen(short screenId) {
        midlet.setScreenId(screenId);
        running = false;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Reports the new state and stops the loop without repainting; callers pair it with
     * switchScreen when a menu screen follows.
     */
    private final void changeState(short newState) {
        midlet.setState(newState);
        running = false;
    }

    @Override
    protected final void paint(Graphics graphics) {
        // Draws only while the loop runs and the screen is set up, so paints requested during a
        // transition or before enterState finishes leave the display unchanged.
        if (running && ready) {
            if (needsClear) {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 208, 208);
                needsClear = false;
            }

            this.paintState(graphics);
        }
    }

    public final void drawBackButton(Graphics graphics) {
        // SCREEN_NEW_GAME_CONFIRM shows text labels instead of icons; the back text is shifted 3 px
        // left.
        if (state == SCREEN_NEW_GAME_CONFIRM) {
            SniperMIDlet.smallFont.drawString(graphics, Resources.getLine(37), backX - 3, backY, 0x10 | 0x04);
        } else {
            graphics.drawImage(backIcon, backX, backY, 0x10 | 0x04);
        }

    }

    /**
     * Text 36 replaces the accept icon on the new-game confirmation, at the icon's own position.
     */
    public final void drawAcceptButton(Graphics graphics) {
        if (state == SCREEN_NEW_GAME_CONFIRM) {
            SniperMIDlet.smallFont.drawString(graphics, Resources.getLine(36), acceptX, acceptY, 0x10 | 0x04);
        } else {
            graphics.drawImage(acceptIcon, acceptX, acceptY, 0x10 | 0x04);
        }

    }

    /**
     * Resets the clip to the whole screen first, so the corner shows even when drawMapPanel calls
     * it from inside the panel's clip.
     */
    private final void drawWindowCorner(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 208, 208);
        graphics.drawImage(windowCorner, x, y, 0x10 | 0x04);
    }

    /**
     * Draws the whole HUD frame but clips it to the growing box plus 8 px, so during the grow step
     * the frame appears from the top left. With the final corner (199, 74), the clip is 207 × 82
     * and shows all of it.
     */
    private final void drawHudBars(Graphics graphics) {
        graphics.setClip(0, 0, boxWidth + 8, boxHeight + 8);
        graphics.setColor(COLOR_GRAY);
        graphics.fillRect(HUD_RECT_0[0], HUD_RECT_0[1], HUD_RECT_0[2], HUD_RECT_0[3]);
        graphics.fillRect(HUD_RECT_1[0], HUD_RECT_1[1], HUD_RECT_1[2], HUD_RECT_1[3]);
        graphics.fillRect(HUD_RECT_2[0], HUD_RECT_2[1], HUD_RECT_2[2], HUD_RECT_2[3]);
        graphics.fillRect(HUD_RECT_3[0], HUD_RECT_3[1], HUD_RECT_3[2], HUD_RECT_3[3]);
        graphics.fillRect(HUD_RECT_4[0], HUD_RECT_4[1], HUD_RECT_4[2], HUD_RECT_4[3]);
        graphics.setClip(0, 0, 208, 208);
    }

    /**
     * Segments below volumeStep are lit in the level's color, and the rest are filled with the
     * same value used to clear the screen. At step 6, segments 0 to 5 are COLOR_YELLOW and
     * segments 6 to 9 are unlit.
     */
    private final void drawVolumeBar(Graphics graphics) {
        graphics.setColor(-16777216);

        for (int i = 0; i < BAR_SEGMENTS; ++i) {
            if (i < volumeStep) {
                if (volumeStep <= 4) {
                    graphics.setColor(COLOR_GREEN);
                } else if (volumeStep > 4 && volumeStep <= 7) {
                    graphics.setColor(COLOR_YELLOW);
                } else {
                    graphics.setColor(COLOR_RED);
                }
            } else {
                graphics.setColor(-16777216);
            }

            graphics.fillRect(BAR_X + i * 7, BAR_Y, BAR_SEG_WIDTH, BAR_SEG_HEIGHT);
        }

    }

    /**
     * Clips the map to the growing panel plus 8 px, then draws the corner at the panel's far
     * corner.
     */
    private final void drawMapPanel(Graphics graphics) {
        graphics.setClip(0, 0, panelWidth + 8, panelHeight + 8);
        graphics.drawImage(mapImage, 19, 76, 0x10 | 0x04);
        this.drawWindowCorner(graphics, panelWidth, panelHeight);
        graphics.setClip(0, 0, 208, 208);
    }

    private final void drawSlots(Graphics graphics) {
        // All slot sprites are placed relative to the map's top-left corner at (19, 76).
        unlockedAnim.originX = 19;
        unlockedAnim.originY = 76;
        lockedAnim.originX = 19;
        lockedAnim.originY = 76;

        // Stages up to the current district are drawn unlocked, and the current one blinks.
        // blinkPhase flips once per call, so it shows on every other frame.
        for (int i = 0; i < 4; ++i) {
            graphics.setClip(0, 0, 208, 208);
            if (i <= SniperMIDlet.getDistrict()) {
                if (i == SniperMIDlet.getDistrict()) {
                    if (blinkPhase == 0) {
                        unlockedAnim.drawFrameFromTable(graphics, i);
                    }
                } else {
                    unlockedAnim.drawFrameFromTable(graphics, i);
                }
            } else {
                lockedAnim.drawFrameFromTable(graphics, i);
            }
        }

        blinkPhase = (1 + blinkPhase) % 2;
        graphics.setClip(0, 0, 208, 208);
    }

    // draws every other line of the image, shifting each frame
    private final void drawStripes(Graphics graphics, int x, int y, Image image) {
        for (int line = 0; line < image.getHeight(); ++line) {
            // Each pass clips to one 1-px row at 2·line + stripePhase below y and draws the whole
            // image through it. The rows span twice the image height, so only half of them fall on
            // the image: a 40-px image shows 20 rows. The clip is left on the last row, so callers
            // set a new clip before drawing further.
            graphics.setClip(x, y + 2 * line + stripePhase, image.getWidth(), 1);
            graphics.drawImage(image, x, y, 0x10 | 0x04);
        }

        stripePhase = (1 + stripePhase) % 2;
    }

    private final void drawSkipIcons(Graphics graphics) {
        for (int i = 0; i < 2; ++i) {
            graphics.drawImage(skipImage, i * 10 + 6, SKIP_Y, 0x10 | 0x04);
        }

    }

    private final void drawSkipIcon(Graphics graphics) {
        graphics.drawImage(skipImage, SKIP_X, SKIP_Y, 0x10 | 0x04);
    }

    /**
     * Clears the screen and draws one intro step: the blinking box corner alone, the growing HUD,
     * the HUD with the blinking panel corner, the growing map, then the full briefing. The full
     * briefing has copImage stripes, the map, the district slots, the skip icons and the revealed
     * text. Blink steps return early, so nothing else draws in those frames.
     */
    private final void drawMapState(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        switch (animStep) {
        case INTRO_BLINK_BOX:
            switch (frameToggle) {
            case 0:
                this.drawWindowCorner(graphics, boxWidth, boxHeight);
                return;
            default:
                return;
            }
        case INTRO_GROW_BOX:
            this.drawHudBars(graphics);
            break;
        case INTRO_BLINK_PANEL:
            this.drawHudBars(graphics);
            switch (frameToggle) {
            case 0:
                this.drawWindowCorner(graphics, panelWidth, panelHeight);
                return;
            default:
                return;
            }
        case INTRO_GROW_PANEL:
            this.drawHudBars(graphics);
            this.drawMapPanel(graphics);
            break;
        case INTRO_TEXT:
            this.drawHudBars(graphics);
            this.drawStripes(graphics, 10, 9, copImage);
            this.drawMapPanel(graphics);
            this.drawSlots(graphics);
            this.drawSkipIcons(graphics);
            this.drawSkipIcon(graphics);
            this.drawAnimatedScene(graphics);
            break;
        default:
        }
    }

    /**
     * Stacks the five flags at x 89 from y 45 in steps of 25 px (45, 70, 95, 120, 145). The
     * selected flag gets a 33 × 24 COLOR_GREEN box 2 px around it, drawn before the flag, and its
     * title in the 45-px band at the top.
     */
    private final void drawFlagList(Graphics graphics) {
        int y = 45;
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);

        for (int i = 0; i < 5; ++i) {
            if (i == selectedIndex) {
                graphics.setColor(COLOR_GREEN);
                SniperMIDlet.smallFont.drawTextWrapped(graphics, Resources.LANGUAGE_TITLES[i], 0, 0, 208, 45, 0x01 | 0x02);
                graphics.fillRect(87, y - 2, 33, 24);
            }

            graphics.drawImage(flagImages[i], 89, y, 0x10 | 0x04);
            y += 25;
        }

    }

    /**
     * Moves pulseOffset one step per call, up to 10 and then down to 0, so a full swing takes 20
     * calls. drawMenuItems calls it once per frame for the selected item while the menu is at
     * rest.
     */
    private final void updatePulse() {
        ++tickCount;
        if (tickCount % 1 == 0) {
            if (pulseGrowing) {
                ++pulseOffset;
                if (pulseOffset >= 10) {
                    pulseShrinking = true;
                    pulseGrowing = false;
                }
            } else if (pulseShrinking) {
                --pulseOffset;
                if (pulseOffset == 0) {
                    pulseGrowing = true;
                    pulseShrinking = false;
                }
            }
        }

    }

    /**
     * Covers rows 0 to 29 and 178 to 207, leaving the 148-px strip from y 30 that the ending fades
     * cover.
     */
    private final void drawLetterbox(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 30);
        graphics.fillRect(0, 178, 208, 30);
    }

    /**
     * Records layout: HUD frame, copImage stripes, map, label and value columns, and one slot per
     * stage. Unlike drawSlots, a slot counts as unlocked when its index is below the unlock level,
     * and the selected slot blinks whether it is locked or not.
     */
    private final void drawRecordScreen(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setColor(COLOR_GRAY);
        graphics.fillRect(HUD_RECT_0[0], HUD_RECT_0[1], HUD_RECT_0[2], HUD_RECT_0[3]);
        graphics.fillRect(HUD_RECT_1[0], HUD_RECT_1[1], HUD_RECT_1[2], HUD_RECT_1[3]);
        graphics.fillRect(HUD_RECT_2[0], HUD_RECT_2[1], HUD_RECT_2[2], HUD_RECT_2[3]);
        graphics.fillRect(HUD_RECT_3[0], HUD_RECT_3[1], HUD_RECT_3[2], HUD_RECT_3[3]);
        graphics.fillRect(HUD_RECT_4[0], HUD_RECT_4[1], HUD_RECT_4[2], HUD_RECT_4[3]);
        this.drawStripes(graphics, 10, 9, copImage);
        graphics.setClip(0, 0, 208, 208);
        graphics.drawImage(mapImage, 19, 76, 0x10 | 0x04);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, leftText, 61, 12, 54, 56, 0x10 | 0x04);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, rightText, 115, 12, 34, 56, 0x10 | 0x08);
        unlockedAnim.originX = 19;
        unlockedAnim.originY = 76;
        lockedAnim.originX = 19;
        lockedAnim.originY = 76;

        for (int i = 0; i < 4; ++i) {
            graphics.setClip(0, 0, 208, 208);
            if (i < SniperMIDlet.getUnlockLevel()) {
                if (i == selectedIndex) {
                    if (blinkPhase == 0) {
                        unlockedAnim.drawFrameFromTable(graphics, i);
                    }
                } else {
                    unlockedAnim.drawFrameFromTable(graphics, i);
                }
            } else if (i == selectedIndex) {
                if (blinkPhase == 0) {
                    lockedAnim.drawFrameFromTable(graphics, i);
                }
            } else {
                lockedAnim.drawFrameFromTable(graphics, i);
            }
        }

        graphics.setClip(0, 0, 208, 208);
        this.drawBackButton(graphics);
        blinkPhase = (1 + blinkPhase) % 2;
    }

    /**
     * Same layout as drawRecordScreen, with a wider value column and an accept button, because a
     * stage can be chosen here.
     */
    private final void drawDistrictList(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setColor(COLOR_GRAY);
        graphics.fillRect(HUD_RECT_0[0], HUD_RECT_0[1], HUD_RECT_0[2], HUD_RECT_0[3]);
        graphics.fillRect(HUD_RECT_1[0], HUD_RECT_1[1], HUD_RECT_1[2], HUD_RECT_1[3]);
        graphics.fillRect(HUD_RECT_2[0], HUD_RECT_2[1], HUD_RECT_2[2], HUD_RECT_2[3]);
        graphics.fillRect(HUD_RECT_3[0], HUD_RECT_3[1], HUD_RECT_3[2], HUD_RECT_3[3]);
        graphics.fillRect(HUD_RECT_4[0], HUD_RECT_4[1], HUD_RECT_4[2], HUD_RECT_4[3]);
        this.drawStripes(graphics, 10, 9, copImage);
        graphics.setClip(0, 0, 208, 208);
        graphics.drawImage(mapImage, 19, 76, 0x10 | 0x04);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, leftText, 61, 12, 54, 56, 0x10 | 0x04);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, rightText, 115, 12, 54, 56, 0x10 | 0x04);
        unlockedAnim.originX = 19;
        unlockedAnim.originY = 76;
        lockedAnim.originX = 19;
        lockedAnim.originY = 76;

        for (int i = 0; i < 4; ++i) {
            graphics.setClip(0, 0, 208, 208);
            if (i < SniperMIDlet.getUnlockLevel()) {
                if (i == selectedIndex) {
                    if (blinkPhase == 0) {
                        unlockedAnim.drawFrameFromTable(graphics, i);
                    }
                } else {
                    unlockedAnim.drawFrameFromTable(graphics, i);
                }
            } else if (i == selectedIndex) {
                if (blinkPhase == 0) {
                    lockedAnim.drawFrameFromTable(graphics, i);
                }
            } else {
                lockedAnim.drawFrameFromTable(graphics, i);
            }
        }

        graphics.setClip(0, 0, 208, 208);
        this.drawAcceptButton(graphics);
        this.drawBackButton(graphics);
        blinkPhase = (1 + blinkPhase) % 2;
    }

    /**
     * Prompt text 39 is centered on the cleared screen. Text 36 sits over the left soft key and
     * text 37 on the right, matching what handleLeftSoft and handleRightSoft do on this screen.
     */
    private final void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, Resources.getLine(39), 0, 0, 208, 208, 0x01 | 0x02);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, Resources.getLine(36), acceptX, acceptY, 208, 208, 0x10 | 0x04);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, Resources.getLine(37), 0, acceptY, 206, 208, 0x10 | 0x08);
    }

    private final void drawHowToPlay(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, Resources.getLine(59), 0, 0, 208, 208, 0x01 | 0x02);
    }

    /**
     * Lays the items out on a diagonal: item i sits at (x - 5i, 147 + 10i), so six items run down
     * to y 197. In phase 0, x goes from 220, beyond the right edge, to 94; in phase 2 it goes from
     * 94 back to 220. Only at rest does the selected item get the cursor and the pulse offset.
     */
    private final void drawMenuItems(Graphics graphics) {
        int x = 94;
        int y = 147;
        switch (phase) {
        case 0:
            x = MathUtils.lerpInt(220, 94, phaseProgress);
            y = 147;
            break;
        case 1:
            x = 94;
            y = 147;
            break;
        case 2:
            x = MathUtils.lerpInt(94, 220, phaseProgress);
            y = 147;
            break;
        default:
            break;
        }

        for (int i = 0; i < itemCount; ++i) {
            int offset;
            if (i == selectedIndex && phase == 1) {
                // The cursor is placed 19 px left of and 2 px above the row's own x and y, so it
                // follows the diagonal.
                graphics.drawImage(menuCursor, x - 9 - 10, y - 2, 0x10 | 0x04);
                this.updatePulse();
                offset = pulseOffset;
            } else {
                offset = 0;
            }

            SniperMIDlet.smallFont.drawString(graphics, (String) labels.elementAt(i), x + offset, y, 0x10 | 0x04);
            x -= 5;
            y += 10;
        }

    }

    /**
     * Lets the font draw the text set by refreshText as of the current time.
     */
    public final void drawAnimatedScene(Graphics graphics) {
        SniperMIDlet.smallFont.drawAnimated(graphics, System.currentTimeMillis());
    }

    /**
     * Draws back to front: the cemetery at cemeteryY, text 29, the letterbox bands over anything
     * that has scrolled into them, then the fade over the strip during the fade steps.
     */
    private final void drawMissionFailed(Graphics graphics) {
        graphics.drawImage(cemeteryImage, 0, cemeteryY, 0x10 | 0x04);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, Resources.getLine(29), 0, 0, 208, 208, 0x01 | 0x02);
        this.drawLetterbox(graphics);
        switch (endingStep) {
        case ENDING_FADE_IN:
        case ENDING_FADE_OUT:
            graphics.drawImage(fadeImage, 0, 30, 0x10 | 0x04);
            break;
        default:
            break;
        }
        this.drawAcceptButton(graphics);
    }

    /**
     * Builds the campaign ending frame in layers. First come the sky strip and the sun. From the
     * flight step on, the blades are drawn at the helicopter's position, then the helicopter and
     * the buildings. The text-step panels follow, and the letterbox bands go last, so nothing
     * shows inside them.
     */
    private final void drawEndingScene(Graphics graphics) {
        graphics.setColor(SKY_COLOR);
        graphics.fillRect(0, 30, 208, 148);
        graphics.drawImage(sunImage, 76, 117, 0x10 | 0x04);
        // Helicopter, blades and buildings appear once the opening fade (ENDING_FADE_IN) is over.
        if (endingStep != ENDING_FADE_IN) {
            bladesAnim.originX = (short) helicopterX;
            bladesAnim.originY = (short) helicopterY;
            graphics.setClip(0, 0, 208, 208);
            bladesAnim.drawAtTime(graphics, System.currentTimeMillis());
            graphics.setClip(0, 0, 208, 208);
            graphics.drawImage(helicopterImage, helicopterX, helicopterY, 0x10 | 0x04);
            graphics.drawImage(buildingsImage, 0, buildingsY, 0x10 | 0x04);
        }

        switch (endingStep) {
        // Panels in steps ENDING_CHIEF_TEXT and ENDING_SNIPER_TEXT use the HUD_RECT layout moved 30 px
        // down, below the top band.
        case ENDING_CHIEF_TEXT:
            graphics.setColor(COLOR_GRAY);
            graphics.fillRect(HUD_RECT_0[0], HUD_RECT_0[1] + 30, HUD_RECT_0[2], HUD_RECT_0[3]);
            graphics.fillRect(HUD_RECT_1[0], HUD_RECT_1[1] + 30, HUD_RECT_1[2], HUD_RECT_1[3]);
            graphics.fillRect(HUD_RECT_2[0], HUD_RECT_2[1] + 30, HUD_RECT_2[2], HUD_RECT_2[3]);
            graphics.fillRect(HUD_RECT_3[0], HUD_RECT_3[1] + 30, HUD_RECT_3[2], HUD_RECT_3[3]);
            graphics.fillRect(HUD_RECT_4[0], HUD_RECT_4[1] + 30, HUD_RECT_4[2], HUD_RECT_4[3]);
            this.drawStripes(graphics, 10, 39, copImage);
            break;
        case ENDING_SNIPER_TEXT:
            graphics.setColor(COLOR_GRAY);
            graphics.fillRect(HUD_RECT_0[0], HUD_RECT_0[1] + 30, HUD_RECT_0[2], HUD_RECT_0[3]);
            graphics.fillRect(HUD_RECT_1[0], HUD_RECT_1[1] + 30, HUD_RECT_1[2], HUD_RECT_1[3]);
            graphics.fillRect(HUD_RECT_2[0], HUD_RECT_2[1] + 30, HUD_RECT_2[2], HUD_RECT_2[3]);
            graphics.fillRect(HUD_RECT_3[0], HUD_RECT_3[1] + 30, HUD_RECT_3[2], HUD_RECT_3[3]);
            graphics.fillRect(HUD_RECT_4[0], HUD_RECT_4[1] + 30, HUD_RECT_4[2], HUD_RECT_4[3]);
            // The sniper face stripes sit at x 131, to the right of the text that paintState draws
            // at x 10.
            this.drawStripes(graphics, 131, 39, sniperFace);
            break;
        default:
            break;
        }

        graphics.setClip(0, 0, 208, 208);
        this.drawLetterbox(graphics);
    }

    /**
     * Dispatches drawing by state, then adds the back and accept buttons that each state shows.
     */
    private final void paintState(Graphics graphics) {
        switch (state) {
        case SCREEN_SPLASH:
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 208, 208);
            // Each splash step draws its content and then fadeImage over it; fadeInSplash makes
            // the fade opaque over the step's last 1500 ms.
            switch (splashStep) {
            case 0:
                graphics.setColor(-6697984);
                graphics.fillRect(0, 0, 208, 208);
                graphics.drawImage(logoZed, 17, 0, 0x10 | 0x04);
                graphics.setColor(-16777216);
                graphics.fillRoundRect(-19, 48, 181, 129, 19, 19);
                graphics.drawImage(logoImage, logoX, logoY, 0x10 | 0x04);
                // The step 0 fade covers the whole screen; steps 1 and 2 use fades sized to the
                // logo and the title, drawn at their positions.
                graphics.drawImage(fadeImage, 0, 0, 0x10 | 0x04);
                break;
            case 1:
                SniperMIDlet.smallFont.drawTextWrapped(graphics, Resources.getLine(40), 0, 0, 208, 208, 0x01 | 0x02);
                graphics.drawImage(fadeImage, logoX, logoY, 0x10 | 0x04);
                break;
            case 2:
                graphics.drawImage(titleImage, titleX, titleY, 0x10 | 0x04);
                graphics.drawImage(fadeImage, titleX, titleY, 0x10 | 0x04);
                break;
            default:
                break;
            }
            break;
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_SOUND:
        case SCREEN_CONTINUE:
        case SCREEN_PLAY:
        case SCREEN_EXTRAS:
            graphics.drawImage(menuImage, 0, 0, 0x10 | 0x04);
            this.drawMenuItems(graphics);
            if (state != SCREEN_MAIN_MENU) {
                this.drawBackButton(graphics);
            }

            // The volume bar shows only while the volume item is selected.
            if (state == SCREEN_SOUND && selectedIndex == 1) {
                this.drawVolumeBar(graphics);
            }

            this.drawAcceptButton(graphics);
            break;
        case SCREEN_RECORDS:
            this.drawRecordScreen(graphics);
            break;
        case SCREEN_HOW_TO_PLAY:
            this.drawHowToPlay(graphics);
            this.drawBackButton(graphics);
            break;
        case SCREEN_BRIEFING:
            this.drawMapState(graphics);
            break;
        case SCREEN_MISSION_REPORT:
            this.drawGradesScreen(graphics);
            graphics.setClip(0, 0, 208, 208);
            this.drawSkipIcon(graphics);
            break;
        case SCREEN_CREDITS:
            this.drawCredits(graphics);
            graphics.setClip(0, 0, 208, 208);
            this.drawBackButton(graphics);
            break;
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_LANGUAGE:
            this.drawFlagList(graphics);
            this.drawAcceptButton(graphics);
            if (state == SCREEN_LANGUAGE) {
                this.drawBackButton(graphics);
            }
            break;
        case SCREEN_SOUND_PROMPT:
            this.drawSoundPrompt(graphics);
            break;
        case SCREEN_NEW_GAME_CONFIRM:
            this.drawOverlayPrompt(graphics);
            this.drawBackButton(graphics);
            this.drawAcceptButton(graphics);
            break;
        case SCREEN_DISTRICTS:
            this.drawDistrictList(graphics);
            break;
        case SCREEN_MISSION_FAILED:
            this.drawMissionFailed(graphics);
            break;
        case SCREEN_CAMPAIGN_END:
            switch (endingStep) {
            case ENDING_FADE_IN:
            case ENDING_FADE_OUT:
                this.drawEndingScene(graphics);
                // Fade steps draw the scene and then the fade over the strip, so the scene fades
                // in or out.
                graphics.drawImage(fadeImage, 0, 30, 0x10 | 0x04);
                break;
            case ENDING_FLIGHT:
                this.drawEndingScene(graphics);
                break;
            case ENDING_CHIEF_TEXT:
                this.drawEndingScene(graphics);
                SniperMIDlet.smallFont.drawTextWrapped(graphics, Resources.getLine(42), BOX_RECT[0], BOX_RECT[1] + 30, BOX_RECT[2], BOX_RECT[3], 0x10 | 0x04);
                break;
            case ENDING_SNIPER_TEXT:
                this.drawEndingScene(graphics);
                // Text 58 goes at the panel's left, beside the sniper face stripes.
                SniperMIDlet.smallFont.drawTextWrapped(graphics, Resources.getLine(58), 10, 39, BOX_RECT[2], BOX_RECT[3], 0x10 | 0x04);
                break;
            case ENDING_CHEAT_CODE:
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 208, 208);
                // Shows text 9, the same text that labels the cheat entry item in extras, followed
                // by the chosen code on a cleared screen.
                SniperMIDlet.smallFont.drawTextWrapped(graphics, new StringBuffer().append(Resources.getLine(9)).append(" : ").append(CHEAT_CODES[cheatIndex]).toString(), 0, 0, 208, 208, 0x01 | 0x02);
                break;
            default:
                break;
            }

            this.drawAcceptButton(graphics);
            break;
        case SCREEN_CHEAT_CODE:
            this.drawNameEntry(graphics);
            this.drawBackButton(graphics);
            break;
        default:
        }

    }

    /**
     * Draws the grid, then the cursor image with its top-left 4 px up and left of the cursor
     * point. Text 23 and the typed text go 5 px below the grid, and the result message goes 20 px
     * below it. The message hides itself once 1000 ms have passed since messageStart, checked
     * while painting.
     */
    private final void drawNameEntry(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        graphics.drawImage(glyphImage, viewLeft, viewTop, 0x10 | 0x04);
        graphics.drawImage(menuCursor, cursorX - 4, cursorY - 4, 0x10 | 0x04);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, new StringBuffer().append(Resources.getLine(23)).append(typedText).toString(), 0, viewTop + glyphImage.getHeight() + 5, 208, 20, 0x01 | 0x02);
        if (messageVisible) {
            SniperMIDlet.smallFont.drawTextWrapped(graphics, messageText, 0, viewTop + glyphImage.getHeight() + 20, 208, 20, 0x01 | 0x02);
            if (System.currentTimeMillis() - messageStart > 1000L) {
                messageVisible = false;
            }
        }

    }

    /**
     * The credits text fills the top half, and the logo starts at y 104.
     */
    private final void drawCredits(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, Resources.getLine(48), 0, 0, 208, 104, 0x01 | 0x02);
        graphics.drawImage(logoImage, logoX, 104, 0x10 | 0x04);
    }

    /**
     * Text 41 is centered in a 108 × 39 area starting at the message frame's position (50, 84).
     */
    private final void drawOverlayPrompt(Graphics graphics) {
        graphics.drawImage(messageFrame, 50, 84, 0x10 | 0x04);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, Resources.getLine(41), 50, 84, 108, 39, 0x01 | 0x02);
    }

    /**
     * Places the report relative to the clipboard. The title goes 53 px down across its width,
     * labels at +27 and numbers at +96 from 77 px down, and grade frame gradeIndex at (+106,
     * +155). The clip is reset to the full screen before each part.
     */
    private final void drawGradesScreen(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        graphics.drawImage(clipboardImage, clipX, clipY, 0x10 | 0x04);
        graphics.setClip(0, 0, 208, 208);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, titleText, clipX, clipY + 53, clipWidth, 16, 0x01 | 0x02);
        graphics.setClip(0, 0, 208, 208);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, bodyText, clipX + 27, clipY + 77, 67, 78, 0x10 | 0x04);
        graphics.setClip(0, 0, 208, 208);
        SniperMIDlet.smallFont.drawTextWrapped(graphics, statsText, clipX + 96, clipY + 77, 26, 78, 1);
        graphics.setClip(0, 0, 208, 208);
        gradesAnim.originX = (short) (clipX + 106);
        gradesAnim.originY = (short) (clipY + 155);
        gradesAnim.drawFrameFromTable(graphics, gradeIndex);
    }

    /**
     * Called on every key press and on entering the main menu.
     */
    private void resetIdleTimer() {
        idleStart = System.currentTimeMillis();
    }

    private void checkIdleTimeout(long now) {
        // Only the first menu (SCREEN_MAIN_MENU) checks this. After 5000 ms without a key, and only
        // if midlet.isRestart() holds, it changes to STATE_DEMO.
        if (now - idleStart >= 5000L && midlet.isRestart()) {
            this.changeState(SniperMIDlet.STATE_DEMO);
        }

    }

    /**
     * Lowers the credits offset by one pixel per update from 141 and holds it at -359, which it
     * reaches 500 updates later.
     */
    private final void scrollTick() {
        --scrollY;
        if (scrollY <= -359) {
            scrollY = -359;
        }

    }

    private final void advanceSplash(long now) {
        // Steps the splash 0 → 1 → 2, each with a transparent fadeImage sized to its image, then
        // switches to SCREEN_MAIN_MENU.
        if (splashStep < 2) {
            ++splashStep;
            splashStart = now;
            switch (splashStep) {
            case 0:
            case 1:
                this.setFadeColor(logoImage.getWidth(), logoImage.getHeight(), 0);
                break;
            case 2:
                this.setFadeColor(titleW, titleH, 0);
                break;
            default:
                break;
            }
        } else {
            this.switchScreen(SCREEN_MAIN_MENU);
        }

    }

    /**
     * Leaves the fade alone for the first 1500 ms of a step, then rebuilds it each update with
     * alpha rising from 0 to 255 over the next 1500 ms; at 2250 ms the progress is 0.5. The fade's
     * size follows the step: full screen, then the logo, then the title.
     */
    private final void fadeInSplash(long elapsed) {
        if (elapsed >= 1500L) {
            int alpha = MathUtils.lerpInt(0, 255, (elapsed - 1500L) * 1.0F / 1500.0F);
            switch (splashStep) {
            case 0:
                this.setFadeColor(208, 208, alpha);
                break;
            case 1:
                this.setFadeColor(logoImage.getWidth(), logoImage.getHeight(), alpha);
                break;
            case 2:
                this.setFadeColor(titleW, titleH, alpha);
                break;
            default:
                break;
            }
        }

    }

    /**
     * Advances the timers and animations of the current state once per loop pass, before that
     * frame is painted.
     */
    private final void updateScreen() {
        long now = System.currentTimeMillis();
        long elapsed;
        switch (state) {
        case SCREEN_SPLASH:
            elapsed = now - splashStart;
            this.fadeInSplash(elapsed);
            // A splash step ends at 3000 ms, or as soon as a key has requested the exit.
            if (elapsed < 3000L && !exitRequested) {
                break;
            }

            this.advanceSplash(now);
            break;
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_SOUND:
        case SCREEN_CONTINUE:
        case SCREEN_DISTRICTS:
        case SCREEN_PLAY:
        case SCREEN_EXTRAS:
            // Phase 0 ends after the one-second slide-in, and phase 2 applies the pending
            // transition after the one-second slide-out. The district screen gets the same delay
            // even though it draws no sliding items.
            switch (phase) {
            case 0:
                elapsed = now - phaseStart;
                phaseProgress = elapsed * 1.0F / 1000.0F;
                if (elapsed > ONE_SECOND_MS) {
                    phase = 1;
                }
                break;
            case 2:
                elapsed = now - phaseStart;
                phaseProgress = elapsed * 1.0F / 1000.0F;
                if (elapsed > ONE_SECOND_MS) {
                    this.changeState(pendingState);
                    this.switchScreen(pendingScreenId);
                }
                break;
            default:
                break;
            }

            // Only the main menu can time out into the demo.
            if (state == SCREEN_MAIN_MENU) {
                this.checkIdleTimeout(now);
            }
            break;
        case SCREEN_TEXT_ENTRY:
        case SCREEN_CHEAT_CODE:
            // Each held direction moves the cursor 2 px this update.
            if (pressedLeft) {
                this.moveCursorLeft();
            }

            if (pressedRight) {
                this.moveCursorRight();
            }

            if (pressedDown) {
                this.moveCursorDown();
            }

            if (pressedUp) {
                this.moveCursorUp();
            }
            break;
        case SCREEN_BRIEFING:
            this.tickIntroAnim();
            break;
        case SCREEN_CREDITS:
            this.scrollTick();
            break;
        case SCREEN_MISSION_FAILED:
            // SCREEN_MISSION_FAILED ending: fade the scene in for 5 s, scroll the cemetery
            // (ENDING_SCROLL) for 5 s, fade out for 5 s, then switch to SCREEN_MAIN_MENU.
            switch (endingStep) {
            case ENDING_FADE_IN:
                elapsed = now - stageStart;
                if (elapsed > 5000L) {
                    stageStart = now;
                    endingStep = ENDING_SCROLL;
                } else {
                    // Alpha falls from 255 to 0 over 5 s, uncovering the scene; the fade-out below
                    // reverses it.
                    this.setFadeColor(208, 148, MathUtils.lerpInt(255, 0, elapsed * 1.0F / 5000.0F));
                }
                break;
            case ENDING_FADE_OUT:
                elapsed = now - stageStart;
                if (elapsed > 5000L) {
                    // Only the screen id is reported here; the state is left as it was.
                    this.switchScreen(SCREEN_MAIN_MENU);
                } else {
                    this.setFadeColor(208, 148, MathUtils.lerpInt(0, 255, elapsed * 1.0F / 5000.0F));
                }
                break;
            case ENDING_SCROLL:
                elapsed = now - stageStart;
                if (elapsed > 5000L) {
                    endingStep = ENDING_FADE_OUT;
                    stageStart = now;
                } else {
                    cemeteryY = MathUtils.lerpInt(30, -81, elapsed * 1.0F / 6000.0F);
                }
                break;
            default:
                break;
            }
            break;
        case SCREEN_CAMPAIGN_END:
            // SCREEN_CAMPAIGN_END ending order: fade in (ENDING_FADE_IN), helicopter legs
            // (ENDING_FLIGHT), text 42 (ENDING_CHIEF_TEXT), text 58 (ENDING_SNIPER_TEXT), fade out
            // (ENDING_FADE_OUT), cheat code screen (ENDING_CHEAT_CODE), then SCREEN_CREDITS. Each
            // timed step lasts 5000 ms.
            switch (endingStep) {
            case ENDING_FADE_IN:
                elapsed = now - stageStart;
                // Flight setup: the first leg runs from SEGMENT_TABLE entry 0 to entry 1, and the
                // buildings start below the screen at 208 and rise to 131 during that leg.
                if (elapsed > 5000L) {
                    stageStart = now;
                    segmentStart = now;
                    segFrom = 0;
                    segIndex = 1;
                    buildingsY = 208;
                    buildingsFrom = 208;
                    buildingsTo = 131;
                    endingStep = ENDING_FLIGHT;
                } else {
                    this.setFadeColor(208, 148, MathUtils.lerpInt(255, 0, elapsed * 1.0F / 5000.0F));
                }
                break;
            case ENDING_FLIGHT:
                float progress = (now - segmentStart) * 1.0F / 5000.0F;
                // When a leg's 5000 ms are over, the next leg starts from the point just reached
                // with the buildings fixed at 131; after leg 1 → 2 the chief text step begins. Leg
                // 0 → 1 takes the helicopter from (-67, 51) to (-9, 79), and leg 1 → 2 takes it on
                // to (3, 135).
                if (progress > 1.0F) {
                    if (segIndex < 2) {
                        buildingsTo = 131;
                        buildingsFrom = 131;
                        segFrom = segIndex;
                        ++segIndex;
                        segmentStart = now;
                        progress = 0.0F;
                    } else {
                        stageStart = now;
                        endingStep = ENDING_CHIEF_TEXT;
                    }
                }

                buildingsY = MathUtils.lerpInt(buildingsFrom, buildingsTo, progress);
                helicopterX = MathUtils.lerpInt(SEGMENT_TABLE[segFrom][0], SEGMENT_TABLE[segIndex][0], progress);
                helicopterY = MathUtils.lerpInt(SEGMENT_TABLE[segFrom][1], SEGMENT_TABLE[segIndex][1], progress);
                break;
            case ENDING_CHIEF_TEXT:
                if (now - stageStart > 5000L) {
                    endingStep = ENDING_SNIPER_TEXT;
                    stageStart = now;
                }
                break;
            case ENDING_SNIPER_TEXT:
                if (now - stageStart > 5000L) {
                    endingStep = ENDING_FADE_OUT;
                    stageStart = now;
                    // The fade-out starts from a fully transparent fade.
                    this.setFadeColor(208, 148, 0);
                }
                break;
            case ENDING_FADE_OUT:
                elapsed = now - stageStart;
                if (elapsed > 5000L) {
                    endingStep = ENDING_CHEAT_CODE;
                    stageStart = now;
                    // Picks which code the cheat step shows.
                    cheatIndex = MathUtils.randomInt(0, 2);
                } else {
                    this.setFadeColor(208, 148, MathUtils.lerpInt(0, 255, elapsed * 1.0F / 5000.0F));
                }
                break;
            case ENDING_CHEAT_CODE:
                elapsed = now - stageStart;
                if (elapsed > 5000L) {
                    // After the code has shown for 5000 ms, the credits follow.
                    this.switchScreen(SCREEN_CREDITS);
                } else {
                    MathUtils.lerpInt(0, 255, elapsed * 1.0F / 5000.0F);
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public final void run() {
        // Loop thread body. Each pass updates, repaints and waits in serviceRepaints until paint
        // has run, then sleeps 30 ms, so each update gets one frame. An interrupt only cuts the
        // sleep short. Once a handler clears running, the pass finishes and the screen's assets
        // are released on this thread.
        running = true;

        while (running) {
            this.updateScreen();
            this.repaint();
            this.serviceRepaints();

            try {
                Thread.sleep(30L);
            } catch (InterruptedException ignored) {
            }
        }

        this.releaseResources();
    }
}
