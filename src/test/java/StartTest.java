import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunOpensTheLanguageList() throws Exception {
        Phone.start();
        Phone.waitMenu(11);
        assertEquals("", SniperMIDlet.readRecord("sniperOpsLang"));
    }
}
