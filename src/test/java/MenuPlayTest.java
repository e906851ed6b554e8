import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play menu: campaign (new, continue, overwrite prompt), free play district select, briefing to level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPlayTest {
    static Object field(String name) throws Exception {
        return Phone.get(Phone.screen(), name);
    }

    static void toPlayMenu() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_PLAY);
    }

    /** Waits for the level to run, then quits it through the pause menu. */
    static void quitLevel() throws Exception {
        Phone.waitFor("level", 20000, () -> Phone.screen() instanceof ScopeCanvas && (Byte) field("state") == 3);
        Phone.hold(Phone.RIGHT_SOFT, 100);
        Phone.hold(Phone.DOWN, 100);
        Phone.hold(Phone.FIRE, 100);
        Phone.waitMenu(MenuScreen.SCREEN_MAIN_MENU);
    }

    // campaign without a saved game: a new game starts at district 1's briefing
    @Test
    public void a_campaignNewGame() throws Exception {
        Phone.toMainMenu();
        toPlayMenu();
        assertEquals(Resources.getLine(14), ((Vector<?>) field("labels")).get(0));
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_BRIEFING);
        assertTrue(SniperMIDlet.campaign);
        assertEquals(0, SniperMIDlet.getDistrict());
    }

    // briefing to level: fire steps through district 1's four lines, then the level loads and shows
    @Test
    public void b_briefingToLevel() throws Exception {
        assertEquals(Resources.getLine(49), field("currentLine"));
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(Resources.getLine(52), field("currentLine"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("loading screen", 5000, () -> Phone.screen() instanceof LoadingScreen);
        Phone.waitFor("level", 20000, () -> Phone.screen() instanceof ScopeCanvas);
        assertFalse(((SniperGame) field("game")).isDemo());
        quitLevel();
    }

    // campaign with a saved game: CONTINUE resumes at the saved district
    @Test
    public void c_continueSavedGame() throws Exception {
        SniperMIDlet.writeRecord("sniperOps", "2#10#0");
        toPlayMenu();
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_CONTINUE);
        assertEquals(Resources.getLine(4), ((Vector<?>) field("labels")).get(0));
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_BRIEFING);
        assertEquals(2, SniperMIDlet.getDistrict());
        assertEquals(Resources.getLine(54), field("currentLine"));
        Phone.press(Phone.LEFT);
        quitLevel();
    }

    // overwrite prompt: NEW GAME over a save asks first; back keeps the save, yes starts at district 1
    @Test
    public void d_overwritePrompt() throws Exception {
        toPlayMenu();
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_CONTINUE);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_NEW_GAME_CONFIRM);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(MenuScreen.SCREEN_CONTINUE);
        assertEquals(2, SniperMIDlet.getDistrict());
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_NEW_GAME_CONFIRM);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_BRIEFING);
        assertEquals(0, SniperMIDlet.getDistrict());
        Phone.press(Phone.LEFT);
        quitLevel();
    }

    // free play: a locked district refuses, an unlocked one opens its briefing
    @Test
    public void e_freePlayDistrictSelect() throws Exception {
        toPlayMenu();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_DISTRICTS);
        assertFalse(SniperMIDlet.campaign);
        assertEquals("01\n" + Resources.getLine(81), field("rightText"));
        Phone.press(Phone.DOWN);
        assertEquals("02\n" + Resources.getLine(82), field("rightText"));
        Phone.press(Phone.FIRE);
        Phone.pause(1300);
        Phone.waitFor("a menu", 5000, () -> Phone.menuState() != -100);
        assertEquals(MenuScreen.SCREEN_DISTRICTS, Phone.menuState());
        assertEquals(0, SniperMIDlet.getDistrict());
        while ((Short) field("selectedIndex") != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_BRIEFING);
    }
}
