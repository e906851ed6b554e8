import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextRulesTest {
    // replaceAll: every match is replaced, at the start and the end too; inserted text is not
    // searched again; an empty search or text and a missing match leave the text as it was.
    @Test
    public void replaceAllReplacesEveryMatchOnce() {
        assertEquals("a+b+c", Resources.replaceAll("a-b-c", "-", "+"));
        assertEquals("\nTitle\n\nBody\n", Resources.replaceAll("\\NTitle\\N\\NBody\\N", "\\N", "\n"));
        assertEquals("aaaa", Resources.replaceAll("aa", "a", "aa"));
        String s = "no break";
        assertSame(s, Resources.replaceAll(s, "", "x"));
        assertEquals("no break", Resources.replaceAll(s, "\\N", "\n"));
        assertEquals("", Resources.replaceAll("", "\\N", "\n"));
    }

    // Text loading: one entry per line of the file (the final line end starts no empty entry);
    // getLine reads them by index and gives null for a negative one.
    @Test
    public void loadsOneEntryPerLine() {
        byte[] raw = Resources.getInstance().loadResource("r/english.txt");
        String text = new String(raw);
        assertTrue(Resources.loadTextLines("/r/english.txt"));
        assertEquals(text.split("\n").length, Resources.lines.length);
        assertEquals(87, Resources.lines.length);
        assertEquals("PLAY", Resources.getLine(0));
        assertEquals(text.substring(text.lastIndexOf('\n', text.length() - 2) + 1, text.length() - 1),
            Resources.getLine(86));
        assertEquals(String.join("\n", Resources.lines) + "\n", text);
        assertNull(Resources.getLine(-1));
        assertFalse(Resources.getLine(29).contains("\n"));
    }
}
