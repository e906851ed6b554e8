import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FontRulesTest {
    static BitmapFont font;

    @BeforeClass
    public static void up() {
        Phone.start();
        font = SniperMIDlet.smallFont;
    }

    // Inked columns and rows {x0, x1, y0, y1} of text drawn white on black by draw.
    interface Draw {
        void on(Graphics g);
    }

    static int[] ink(Draw d) {
        Image im = Image.createImage(208, 60);
        Graphics g = im.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 208, 60);
        d.on(g);
        int[] p = new int[208 * 60];
        im.getRGB(p, 0, 208, 0, 0, 208, 60);
        int[] b = {208, -1, 60, -1};
        for (int i = 0; i < p.length; i++) {
            if ((p[i] & 0xFFFFFF) != 0) {
                b[0] = Math.min(b[0], i % 208);
                b[1] = Math.max(b[1], i % 208);
                b[2] = Math.min(b[2], i / 208);
                b[3] = Math.max(b[3], i / 208);
            }
        }
        return b;
    }

    // Wrapping: lines break between words, keep within the width, a line break ends a line and an
    // empty line stays {0, 0, 0}.
    @Test
    public void wrapsBetweenWordsWithinTheWidth() {
        char[] c = "The city has lost its best marksman today\n\nEND".toCharArray();
        short[][] lines = font.layoutLines(c, 60);
        StringBuilder text = new StringBuilder();
        for (short[] l : lines) {
            if (l[2] != 0) {
                assertTrue(l[0] == 0 || c[l[0] - 1] == ' ' || c[l[0] - 1] == '\n');
                assertTrue(l[1] == c.length - 1 || c[l[1] + 1] == ' ' || c[l[1] + 1] == '\n');
                assertTrue(l[2] <= 60);
                text.append(new String(c, l[0], l[1] - l[0] + 1)).append('|');
            }
        }
        assertEquals("The city|has lost its|best|marksman|today|END|", text.toString());
        assertEquals(font.measureWidth("The city".toCharArray()), lines[0][2]);
        assertArrayEquals(new short[] {0, 0, 0}, lines[lines.length - 2]);
    }

    // Glyph lookup (sorted on load, binary search): both fonts hold every char of every language.
    @Test
    public void everyTextCharHasAGlyph() {
        StringBuilder missing = new StringBuilder();
        for (String file : Resources.LANGUAGE_FILES) {
            Resources.loadTextLines("/r/" + file);
            String all = String.join("", Resources.lines) + String.join("", Resources.LANGUAGE_TITLES) + "0123456789";
            for (char ch : all.toCharArray()) {
                for (BitmapFont f : new BitmapFont[] {font, SniperMIDlet.titleFont}) {
                    if (ch != ' ' && f.measureWidth(new char[] {ch}) == 0) {
                        missing.append(ch);
                    }
                }
            }
        }
        assertEquals("", missing.toString());
    }

    // Alignment: LEFT starts at x, HCENTER centres on x, RIGHT ends at x; BOTTOM sits higher
    // than TOP; LEFT returns the width with trailing spacing, the others the measured width.
    // Lines advance by lineHeight + charSpacing, which lineForY divides by.
    @Test
    public void alignsTextOnItsAnchor() {
        int w = font.measureWidth("HELLO".toCharArray());
        int[] r = new int[3];
        int[] left = ink(g -> r[0] = font.drawString(g, "HELLO", 100, 30, Graphics.LEFT | Graphics.TOP));
        int[] mid = ink(g -> r[1] = font.drawString(g, "HELLO", 100, 30, Graphics.HCENTER | Graphics.TOP));
        int[] right = ink(g -> r[2] = font.drawString(g, "HELLO", 100, 30, Graphics.RIGHT | Graphics.BOTTOM));
        assertArrayEquals(new int[] {w + font.letterSpacing, w, w}, r);
        assertEquals(100, left[0]);
        assertEquals(100 - w / 2, mid[0]);
        assertEquals(99, right[1]);
        assertEquals(w - 1, left[1] - left[0]);
        assertEquals(font.charSpacing + font.lineHeight, left[3] - right[3]);
        assertEquals(2, font.lineForY(2 * (font.lineHeight + font.charSpacing) + 1));
    }

    // Reveal: after t ms at speed s (10 until one is set), chars 0 .. t*s/1000 are drawn, each
    // at its final place.
    @Test
    public void revealDrawsCharsUpToTheElapsedCount() {
        BitmapFont fresh = BitmapFont.loadFont(Resources.getInstance().loadResource("/r/smallfont_withoutstroke4d.nfont"));
        fresh.setText("HELLO WORLD", 0, 0, 208, 60, Graphics.LEFT | Graphics.TOP);
        fresh.setStartMillis(1000);
        assertEquals(font.measureWidth("HELL".toCharArray()) - 1, ink(g -> fresh.drawAnimated(g, 1300))[1]);
        font.setText("HELLO WORLD", 0, 0, 208, 60, Graphics.LEFT | Graphics.TOP);
        font.setRevealSpeed(10);
        font.setStartMillis(1000);
        int[] part = ink(g -> font.drawAnimated(g, 1300));
        int[] all = ink(g -> font.drawAnimated(g, 3000));
        assertEquals(0, part[0]);
        assertEquals(font.measureWidth("HELL".toCharArray()) - 1, part[1]);
        assertEquals(font.measureWidth("HELLO WORLD".toCharArray()) - 1, all[1]);
    }
}
