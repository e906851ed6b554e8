import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The first-run walk: language list, sound prompt, intro, main menu, help, credits, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static Object menu() {
        return Phone.screen();
    }

    // start: a first run opens the language list
    @Test
    public void a_firstRunOpensTheLanguageList() throws Exception {
        Phone.start();
        Phone.waitMenu(MenuScreen.SCREEN_FIRST_LANGUAGE);
        assertEquals("", SniperMIDlet.readRecord("sniperOpsLang"));
    }

    // choose a language: it is saved, the texts come from its file, the sound prompt follows
    @Test
    public void b_chosenLanguageIsSavedAndTextsSwitch() throws Exception {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_SOUND_PROMPT);
        assertEquals("2", SniperMIDlet.readRecord("sniperOpsLang"));
        InputStream in = StartTest.class.getResourceAsStream("/r/german.txt");
        assertEquals(new Scanner(in, "UTF-8").nextLine(), Resources.getLine(0));
        assertTrue(Resources.getLine(29).contains("\n") && !Resources.getLine(29).contains("\\N"));
    }

    // sound prompt (right soft: off) and the intro, skipped by a key, lead to the main menu
    @Test
    public void c_soundPromptAndIntroLeadToTheMainMenu() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(MenuScreen.SCREEN_SPLASH);
        assertFalse(Phone.midlet.music.isEnabled());
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_MAIN_MENU);
    }

    // main menu: its six items in order, the selection wraps
    @Test
    public void d_mainMenuItems() throws Exception {
        Vector<?> labels = (Vector<?>) Phone.get(menu(), "labels");
        String[] want = {Resources.getLine(0), Resources.getLine(2), Resources.getLine(1),
            Resources.getLine(86), Resources.getLine(7), Resources.getLine(3)};
        assertEquals(Arrays.asList(want), labels);
        Phone.press(Phone.UP);
        assertEquals((short) 5, Phone.get(menu(), "selectedIndex"));
        Phone.press(Phone.DOWN);
        assertEquals((short) 0, Phone.get(menu(), "selectedIndex"));
    }

    // help: item 2 opens the help page, back returns
    @Test
    public void e_help() throws Exception {
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_HOW_TO_PLAY);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMenu(MenuScreen.SCREEN_MAIN_MENU);
    }

    // credits: item 5 scrolls the credits, a key returns
    @Test
    public void f_credits() throws Exception {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_CREDITS);
        int y = (Integer) Phone.get(menu(), "scrollY");
        Phone.pause(200);
        assertTrue((Integer) Phone.get(menu(), "scrollY") < y);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_MAIN_MENU);
    }

    // exit: the last item ends the state loop and destroys the MIDlet
    @Test
    public void g_exit() throws Exception {
        Phone.press(Phone.UP, Phone.FIRE);
        Thread loop = (Thread) Phone.get(Phone.midlet, "mainThread");
        Phone.waitFor("MIDlet destroyed", 5000, () -> !loop.isAlive() && MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}
