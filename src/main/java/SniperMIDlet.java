import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet. Handles the game state machine, resource loading, save data,
 * and render helper methods shared across the codebase.
 */
public class SniperMIDlet extends MIDlet implements Runnable {

    /**
     * Compile-time constant; branches guarded by it are dropped when it is false.
     */
    public static final boolean DEBUG_MODE = false;
    public static final int MAX_UNLOCK_LEVEL = 4;
    public static final int DEFAULT_UNLOCK_LEVEL = 1;

    public static final int RESULT_NONE = 0;
    public static final int NEUTRAL_VALUE = 0;
    public static final int DEFAULT_VOLUME = 10;
    public static final short STATE_EXIT = -1;
    public static final short STATE_MENU = 0;
    public static final short STATE_LEVEL = 1;
    public static final short STATE_DEMO = 2;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;


    private short state;
    private short screenId;
    private boolean restart;
    private ScopeCanvas gameScreen;
    private LoadingScreen splashScreen;
    private SniperGame gameEngine;
    private Thread mainThread;
    private Display display;
    private MenuScreen menuScreen;
    public MusicPlayer music;

    private static int district;
    private static int lives;
    private static int score;
    private static int language;
    private static int unlockLevel;
    public static boolean hasSavedGame;
    public static BitmapFont smallFont;
    public static BitmapFont titleFont;
    public static boolean campaign;
    private static long elapsedMillis = 0L;
    private static long startTime;
    public static boolean pendingFlag;
    public static boolean invulnerable;
    public static boolean infiniteAmmo;
    public static boolean specialBullets;

    public SniperMIDlet() {
        // Must run before anything reads unlockLevel, because it loads the unlock level from RMS.
        initDefaults();
        loadFonts();
        restart = false;
        state = STATE_MENU;
        // A stored language opens the menu on the sound prompt; with no stored language it opens on
        // the language list.
        if(loadLanguage()){
            screenId = MenuScreen.SCREEN_SOUND_PROMPT;
        }
        else{
            screenId = MenuScreen.SCREEN_FIRST_LANGUAGE;
        }
        display = Display.getDisplay(this);
    }

    private void initDefaults() {
        district = 0;
        score = 0;
        unlockLevel = loadUnlockLevel();
        lives = 10;
        hasSavedGame = false;
        invulnerable = false;
        infiniteAmmo = false;
        specialBullets = false;
        campaign = false;
    }

    /**
     * Caps at MAX_UNLOCK_LEVEL (4) and writes to RMS only when the level actually grows, so
     * repeated calls at the cap do no I/O.
     */
    public static final void unlockNextLevel() {
        if (unlockLevel < MAX_UNLOCK_LEVEL) {
            unlockLevel++;
            writeRecord("sniperOpsUnlock", Integer.toString(unlockLevel));
        }
    }

    /**
     * An empty string means no record or a failed read, and falls back to level 1. Only the first
     * '#'-separated token is parsed, so "3" and "3#x" both give 3.
     */
    private static final int loadUnlockLevel() {
        String raw = readRecord("sniperOpsUnlock");
        if (raw.equals("")) {
            return DEFAULT_UNLOCK_LEVEL;
        }
        return Integer.parseInt(new TokenReader(raw, '#').nextToken());
    }

    /**
     * Stored in the same single-token format as the unlock level; an empty read gives
     * DEFAULT_VOLUME (10).
     */
    public static final int loadVolume() {
        String raw = readRecord("sniperOpsVolumen");
        if(raw.equals("")){
            return DEFAULT_VOLUME;
        }
        return Integer.parseInt(new TokenReader(raw, '#').nextToken());
    }

    public static final void saveVolume(int value) {
        writeRecord("sniperOpsVolumen", Integer.toString(value));
    }

    public static final void setLanguage(int value) {
        language = value;
    }

    public static final int getUnlockLevel() {
        return unlockLevel;
    }

    public static final int getLanguage(){
        return language;
    }

    public final void setRestart(boolean value) {
        restart = value;
    }

    public final boolean isRestart() {
        return restart;
    }

    /**
     * Measured from the value last passed to setStartTime; playLevel and playDemo reset
     * startTime to 0 before the scene runs.
     */
    public static final void updateElapsed() {
        elapsedMillis = System.currentTimeMillis() - startTime;
    }

    public static final void setStartTime(long value) {
        startTime = value;
    }

    public static final long getElapsed() {
        return elapsedMillis;
    }

    public static final int getLives() {
        return lives;
    }

    public static final void setLives(int value) {
        lives = value;
    }

    public static final void setScore(int value) {
        score = value;
    }

    /**
     * Also creates the shared MusicPlayer, so music is null until this has run.
     */
    public final void loadFonts() {
        smallFont = BitmapFont.loadFont(Resources.getInstance().loadResource("/r/smallfont_withoutstroke4d.nfont"));
        titleFont = BitmapFont.loadFont(Resources.getInstance().loadResource("/r/Sniper-Ops-Font.nfont"));
        music = new MusicPlayer();
    }

    public final void setState(short value)    {
        this.state = value;
    }

    public final void setScreenId(short value)    {
        this.screenId = value;
    }

    /**
     * Each step blocks: splashScreen.run() finishes loading before the scope canvas is shown, and
     * gameScreen.run() returns only when the level ends.
     */
    private void playLevel() {
        // Create the loading screen and display it.
        splashScreen = new LoadingScreen();
        splashScreen.setTotal(10);
        display.setCurrent(splashScreen);
        // Create the game engine.
        gameEngine = new SniperGame(this, splashScreen, false);
        // Create the canvas on which the game engine will render the 3D world.
        gameScreen = new ScopeCanvas(this, gameEngine, splashScreen);
        // Register the canvas as the game engine's state listener.
        gameEngine.setStateListener(gameScreen);
        // Run the loading screen.
        if (splashScreen != null) {
            splashScreen.run();
        }
        // Reset time measuring variables.
        elapsedMillis = 0;
        startTime = 0;
        // Start rendering the scene.
        if (gameScreen != null) {
            display.setCurrent(gameScreen);
            gameScreen.run();
        }
        // Free resources and prepare objects for garbage collection.
        gameEngine.releaseResources();
        gameEngine = null;
        gameScreen = null;
        splashScreen = null;
        // Free object memory.
        System.gc();
    }

    /**
     * Same sequence as playLevel, with true passed to SniperGame.
     */
    private void playDemo() {
        splashScreen = new LoadingScreen();
        display.setCurrent(splashScreen);
        splashScreen.setTotal(10);
        gameEngine = new SniperGame(this, splashScreen, true);
        gameScreen = new ScopeCanvas(this, gameEngine, splashScreen);
        gameEngine.setStateListener(gameScreen);
        if (splashScreen != null) {
            splashScreen.run();
        }
        elapsedMillis = 0;
        startTime = 0;
        if (gameScreen != null) {
            display.setCurrent(gameScreen);
            gameScreen.run();
        }
        gameEngine.releaseResources();
        gameEngine = null;
        gameScreen = null;
        splashScreen = null;
        System.gc();
    }

    protected void destroyApp( boolean bln ) throws MIDletStateChangeException{  }
    protected void pauseApp(){}

    protected void exitApp() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }
    
    protected void startApp() throws MIDletStateChangeException {
        // The state loop in run() executes on this thread, started once the host has registered
        // the MIDlet (the host finds images through it), so startApp returns without waiting for
        // the menu.
        if (mainThread == null) {
            mainThread = new Thread(this);
            mainThread.start();
        }
    }

    /**
     * Runs the menu loop and handles transitions into the requested game state.
     */
    private final void runMenu() {
        // The menu screen is reused across returns to the menu and dropped only when leaving for
        // gameplay.
        if(menuScreen == null) {
             menuScreen = new MenuScreen(this);
        }
        menuScreen.enterState(this.screenId);
        showScreen(menuScreen);
        // Menu music is started only for the splash screen.
        if (screenId == MenuScreen.SCREEN_SPLASH)
        {
            music.playFirst();
        }
        menuScreen.run();
        // Before gameplay the music is stopped and the menu is released so its memory is free
        // while the level loads.
        if (state == STATE_DEMO || state == STATE_LEVEL) {
            music.stopFirst();
            menuScreen = null;
            gcAndSleep();
        }
    }

    /**
     * Sets the display to the given screen and triggers a repaint.
     */
    private final void showScreen(Canvas canvas){
        display.setCurrent(canvas);
        canvas.repaint();
    }

    /**
     * Main state loop that transitions between menu and gameplay states.
     */
    public final void run() {
        // Each helper blocks until its screen returns, after which the state is checked again.
        // STATE_EXIT ends the loop and exits the MIDlet.
        while (state != STATE_EXIT)   {
            switch (state) {
                case STATE_LEVEL:
                    playLevel();
                    break;
                case STATE_MENU:
                    runMenu();
                    break;
                case STATE_DEMO:
                    playDemo();
                    break;    
            }
        }
        exitApp();
    }

    /**
     * Load the most recent save state string from RMS.
     */
    public static final void loadSaveState() {
        String saveState = readRecord("sniperOps");
        if (saveState.equals("")) {
            hasSavedGame = false;
        } else {
            hasSavedGame = true;
            parseSaveState(saveState);
        }
    }

    /**
     * Load the persisted language selection and its text table.
     */
    public static final boolean loadLanguage() {
        String raw = readRecord("sniperOpsLang");
        if (raw.equals("")){
            return false;
        }
        language = Integer.parseInt(new TokenReader(raw, '#').nextToken());
        Resources.loadTextLines("/r/" + Resources.LANGUAGE_FILES[language]);
        // Text files mark line breaks with the two characters backslash and N; they become real
        // newlines here.
        for(int index = 0; index < Resources.lines.length; index++) {
            Resources.lines[index] = Resources.replaceAll(Resources.lines[index], "\\N", "\n");
        }
        return true;
    }

    /**
     * Persist the current language selection to RMS.
     */
    public static final void saveLanguage() {
        writeRecord("sniperOpsLang", Integer.toString(language));
    }

    private static final void parseSaveState(String saveState) {
        TokenReader tokens = new TokenReader(saveState, '#');
        district = Integer.parseInt(tokens.nextToken());
        lives = Integer.parseInt(tokens.nextToken());
    }

    public static final void setDistrict(int value) {
        district = value;
    }

    public static final int getDistrict() {
        return district;
    }

    public static final int getScore() {
        return score;
    }

    /**
     * Writes a string record to the RMS store and replaces any existing data.
     */
    public static void writeRecord(String str, String record){
        try{
            RecordStore rs = RecordStore.openRecordStore(str, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()){
                rs.deleteRecord(re.nextRecordId());
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // writeUTF prefixes a two-byte length, which readUTF in readRecord expects.
            dos.writeUTF(record);
            byte[] b = baos.toByteArray();
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears all records in the given RMS store.
     */
    public static void clearRecordStore(String recordStoreName){
        try{
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // iterate all records and delete them
            while (re.hasNextElement()){
                rs.deleteRecord(re.nextRecordId());
            }
            // remove record store from device, which must be closed first
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(recordStoreName);
        }   
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the first record from the given RMS store.
     */
    public static String readRecord(String str){
        String data = "";
        try{
            RecordStore rs = RecordStore.openRecordStore(str, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] raw = re.nextRecord();
            rs.closeRecordStore();
            ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            DataInputStream dis = new DataInputStream(bais);
            data = dis.readUTF();
        } catch (Exception e){
        }
        return data;
    }

    /**
     * Places a mesh into the world using a uniform scale, rotation and translation.
     */
    public static final void placeMesh(float tx, float ty, float tz, float scale, float angle, Mesh mesh) {
        if (mesh == null) {
            return;
        }

        try {
            mesh.scale(scale,scale,scale);
            mesh.setOrientation(angle,0,1,0);
            mesh.setTranslation(tx,ty,tz);
        } catch (Exception e) {
        }
    }

    /**
     * Enables or disables picking/rendering for a mesh.
     */
    public static final void setMeshFlags(boolean picking,boolean rendering, Mesh mesh) {
        if (mesh == null) {
            return;
        }

        mesh.setRenderingEnable(rendering);
        mesh.setPickingEnable(picking);
    }

    /**
     * Loads a single group from a world file and returns its mesh.
     */
	public static final Mesh loadGroupMesh(String fileName, int id) {
		Group group = null;
        World world = null;
        Mesh mesh = null;
        int groupId = id - 1;

		try {
			Object3D[] arrayOfTemp = Loader.load(fileName);
			for (int i = 0; i < arrayOfTemp.length; i++) { // search for the target World
				if (arrayOfTemp[i] instanceof World) {
					world = (World)arrayOfTemp[i];
					break;
				}
			}

            group = (Group)world.find(groupId);
            // The group is detached from the world and the mesh from the group, so the mesh has no
            // parent and can be added to another node.
            world.removeChild(group);
            mesh = (Mesh)group.find(id);
            PolygonMode pmode = mesh.getAppearance(0).getPolygonMode();
            pmode.setPerspectiveCorrectionEnable(true);
            pmode.setCulling(PolygonMode.CULL_BACK);
            group.removeChild(mesh);
			System.gc();
			return mesh;
		} catch (Exception localException) {
			localException.printStackTrace();
			return null;
		}
    }

    /**
     * Runs the garbage collector and sleeps briefly to let memory be released.
     */
    public static final void gcAndSleep(){
        System.gc();
        try {Thread.sleep(20);} catch (Exception e){}
    }

    /**
     * Loads the first world in a resource file and returns the requested mesh.
     */
    public static final Mesh loadWorldMesh(String szName, int id) {
        Mesh mesh = null;
        World world = null;
        int rotate = NEUTRAL_VALUE;
        
        try {
            Object3D[] objTree = Loader.load(szName);

            for (int i = 0; i < objTree.length; i++) {
                if (objTree[i] instanceof World) {
                    world = (World)objTree[i];
                    // Only a World that is the first loaded object gets the -90 degree turn about
                    // the X axis.
                    if (i == 0) rotate = 1;
                    break;
                }
            }
            mesh = (Mesh)world.find(id);
            
            if (rotate == 1) {
                mesh.setOrientation(-90,1,0,0);
            }
            
            PolygonMode pmode = mesh.getAppearance(0).getPolygonMode();
            pmode.setPerspectiveCorrectionEnable(true);
            pmode.setCulling(PolygonMode.CULL_BACK);
            
            // Detached so the mesh can be added to another parent; picking is turned off for it.
            world.removeChild(mesh);
            mesh.setPickingEnable(false);
            
            System.gc();
            return mesh;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
