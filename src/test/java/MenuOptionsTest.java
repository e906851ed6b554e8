/*
 * Drives the main menu's options and extras through key presses and reads the current screen's
 * private fields to check labels, texts and stored records. The five tests run in name order and
 * share one emulator. Each test starts on the screen where the previous one ended, so the key
 * paths only work in that order. Records written through SniperMIDlet set up some cases and check
 * the results of others.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Scanner;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options (sound, volume, language) and extras (records, cheat code, demo) from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuOptionsTest {
    /**
     * Reads a private field of whatever screen is current at the time of the call, so it must come
     * after the matching waitMenu.
     */
    static Object field(String name) throws Exception {
        return Phone.get(Phone.screen(), name);
    }

    // options: fire toggles the sound, left/right on VOLUME change it, back saves it
    @Test
    public void a_soundAndVolume() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_OPTIONS);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_SOUND);
        assertEquals(Resources.getLine(11), ((Vector<?>) field("labels")).get(0));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.midlet.music.isEnabled());
        assertEquals(Resources.getLine(10), ((Vector<?>) field("labels")).get(0));
        // DOWN moves to the volume row, then three rights and one left leave a net two steps to
        // the right.
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        assertEquals(30, Phone.midlet.music.getVolume());
        // The volume is not stored while the screen is open; the right soft key on the next line
        // writes "30".
        assertEquals("", SniperMIDlet.readRecord("sniperOpsVolumen"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(MenuScreen.SCREEN_OPTIONS);
        assertEquals("30", SniperMIDlet.readRecord("sniperOpsVolumen"));
    }

    // language change from options: saved, texts and menu labels switch
    @Test
    public void b_languageFromOptions() throws Exception {
        // Relies on the previous test ending on the options screen.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_LANGUAGE);
        // The fourth language entry is stored as index "3".
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_MAIN_MENU);
        assertEquals("3", SniperMIDlet.readRecord("sniperOpsLang"));
        // The first line of the Italian resource must equal the first menu label.
        String first = new Scanner(getClass().getResourceAsStream("/r/italian.txt"), "UTF-8").nextLine();
        assertEquals(first, ((Vector<?>) field("labels")).get(0));
    }

    // records: each district shows its own stored score, accuracy and grade
    @Test
    public void c_recordsPerDistrict() throws Exception {
        SniperMIDlet.writeRecord("sniperOpsRecordStage1", "1200#85.5");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_EXTRAS);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_RECORDS);
        assertEquals("01\n0\n0\n" + Resources.getLine(83), field("rightText"));
        Phone.press(Phone.DOWN);
        assertEquals("02\n1200\n85\nB", field("rightText"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(MenuScreen.SCREEN_EXTRAS);
    }

    /** Walks the letter-grid cursor with held arrow keys onto a cell, then presses fire there. */
    static void typeAt(int col, int row) throws Exception {
        for (int i = 0; i < 50; i++) {
            // Cell centres lie at 48 + 16·col and 80 + 16·row. For example, cell (4, 2) is at
            // (112, 112).
            int dx = 48 + col * 16 - (Integer) field("cursorX"), dy = 80 + row * 16 - (Integer) field("cursorY");
            // Within 5 pixels on an axis, that axis counts as reached.
            int h = dx > 5 ? Phone.RIGHT : dx < -5 ? Phone.LEFT : 0, v = dy > 5 ? Phone.DOWN : dy < -5 ? Phone.UP : 0;
            if (h == 0 && v == 0) {
                Phone.press(Phone.FIRE);
                return;
            }
            // Holds for 15 ms per pixel of the shorter remaining distance when both axes move, so
            // the diagonal stops when one axis arrives and the other is finished on a later pass.
            int ms = 15 * (h == 0 ? Math.abs(dy) : v == 0 ? Math.abs(dx) : Math.min(Math.abs(dx), Math.abs(dy)));
            for (int k : new int[] {h, v}) {
                if (k != 0) {
                    Phone.display().keyPressed(k);
                }
            }
            Phone.pause(ms);
            Phone.display().keyReleased(h);
            Phone.display().keyReleased(v);
            // Lets the cursor come to rest before the next distance is read.
            Phone.pause(60);
        }
        // Fifty passes without reaching the cell fail the test.
        throw new AssertionError("cursor never reached " + col + "," + row);
    }

    // cheat code: a wrong code says so and clears; AMMO is accepted and sets its flag
    @Test
    public void d_cheatCode() throws Exception {
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_CHEAT_CODE);
        typeAt(4, 2);
        typeAt(5, 3);
        assertEquals(Resources.getLine(25), field("messageText"));
        assertEquals("", field("typedText"));
        assertFalse(SniperMIDlet.infiniteAmmo);
        // Pairs of (col, row) for five cells; after them the typed text reads AMMO.
        int[] ammo = {0, 0, 4, 1, 4, 1, 6, 1, 5, 3};
        for (int i = 0; i < ammo.length; i += 2) {
            typeAt(ammo[i], ammo[i + 1]);
        }
        assertEquals("AMMO", field("typedText"));
        assertEquals(Resources.getLine(24), field("messageText"));
        assertTrue(SniperMIDlet.infiniteAmmo);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(MenuScreen.SCREEN_EXTRAS);
    }

    // demo: runs the game in demo mode, fire ends it back on the extras menu
    @Test
    public void e_demoAndBack() throws Exception {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // The demo counts as running only once the scope canvas reaches state 3.
        Phone.waitFor("demo running", 20000, () -> Phone.screen() instanceof ScopeCanvas && (Byte) field("state") == 3);
        assertTrue(((SniperGame) field("game")).isDemo());
        // Fire is held rather than pressed because the scope canvas polls held keys.
        Phone.hold(Phone.FIRE, 100);
        Phone.waitMenu(MenuScreen.SCREEN_EXTRAS);
    }
}
