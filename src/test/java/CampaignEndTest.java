import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CampaignEndTest {
    // The campaign's end: a save at district 4, continued (GODMODE on, so the shooters hold fire)
    // and played through its stages and vehicle, goes from the grades to the helicopter ending,
    // then to the main menu.
    @Test
    public void lastDistrictEndsTheCampaign() throws Exception {
        Phone.toMainMenu();
        SniperMIDlet.writeRecord("sniperOps", "3#9#0");
        SniperMIDlet.invulnerable = true;
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_PLAY);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_CONTINUE);
        Phone.press(Phone.FIRE);
        Phone.briefing();
        LevelPlay.waitPlay();
        SniperGame g = LevelPlay.game();
        assertEquals(3, LevelPlay.num("terrainType"));
        LevelPlay.play(240000, g::isLevelEnded);
        Phone.waitFor("vehicle", 30000, () -> LevelPlay.find(3) != null);
        while (LevelPlay.find(3) != null) {
            LevelEndTest.shootPart(4);
        }
        Phone.waitFor("level complete", 10000, g::isLevelComplete);
        Phone.waitMenu(MenuScreen.SCREEN_MISSION_REPORT);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_CAMPAIGN_END);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(MenuScreen.SCREEN_MAIN_MENU);
    }
}
