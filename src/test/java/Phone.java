import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SniperMIDlet in MicroEmulator's headless host (record stores in memory), once per test
 * JVM, and drives it as a player would: key presses on the current screen.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static SniperMIDlet midlet;

    static synchronized SniperMIDlet start() {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "SniperMIDlet"});
            midlet = (SniperMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable screen() {
        return display().getCurrent();
    }

    static void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            pause(60);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to ms for check; fails the test with message when it never holds. */
    static void waitFor(String message, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + message);
            }
            pause(20);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** The menu screen's state once it is ready for keys, or -100 while another screen shows. */
    static int menuState() throws Exception {
        Displayable d = screen();
        if (!(d instanceof MenuScreen) || !(Boolean) get(d, "ready") || !(Boolean) get(d, "running")) {
            return -100;
        }
        return (Short) get(d, "state");
    }

    static void waitMenu(int state) throws Exception {
        waitFor("menu state " + state, 15000, () -> menuState() == state);
        pause(100);
    }

    /** Holds key down for ms, for screens that poll held keys. */
    static void hold(int key, long ms) {
        display().keyPressed(key);
        pause(ms);
        display().keyReleased(key);
        pause(60);
    }

    /** First run: English, sound off, intro skipped; returns on the main menu. */
    static void toMainMenu() throws Exception {
        start();
        waitMenu(MenuScreen.SCREEN_FIRST_LANGUAGE);
        press(FIRE);
        waitMenu(MenuScreen.SCREEN_SOUND_PROMPT);
        press(RIGHT_SOFT);
        waitMenu(MenuScreen.SCREEN_SPLASH);
        press(FIRE);
        waitMenu(MenuScreen.SCREEN_MAIN_MENU);
    }

    /** A first run to a level as a player: language, sound off, intro, play, campaign or free play district 1, briefing. */
    static void enterLevel(boolean campaign) throws Exception {
        toMainMenu();
        press(FIRE);
        waitMenu(MenuScreen.SCREEN_PLAY);
        if (campaign) {
            press(FIRE);
        } else {
            press(DOWN, FIRE);
            waitMenu(MenuScreen.SCREEN_DISTRICTS);
            press(FIRE);
        }
        briefing();
    }

    /** Steps through the briefing until the level loads. */
    static void briefing() throws Exception {
        waitMenu(MenuScreen.SCREEN_BRIEFING);
        waitFor("briefing ends", 15000, () -> {
            if (menuState() == MenuScreen.SCREEN_BRIEFING) {
                press(FIRE);
            }
            return !(screen() instanceof MenuScreen);
        });
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }

    /** Calls owner's own method of that name taking args.length arguments. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : owner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(owner, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
