/*
 * Renders text from a glyph atlas image described by a compact binary font: readFont fills the
 * spacing header, a table of atlas rectangles and a per-character list of rectangle indices, then
 * sorts the characters so binarySearch can find them. drawChar resolves a character to its parts,
 * and drawGlyph blits each part above a baseline, while drawChars and drawWord advance a pen by
 * each first part's width plus letterSpacing. layoutLines breaks text into {first, last, width}
 * lines, which drawWrappedChars, drawLines and drawLinesRange position in a box. For the timed
 * reveal, setText stores the text and box and setStartMillis the time base; drawAnimated, which
 * needs setText to have run, turns elapsed time into revealCount and draws only characters whose
 * index does not exceed it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont 
{
    /**
     * Vertical gap: each line advances lineHeight + charSpacing, and top-aligned text starts
     * charSpacing below the box top. It is read unsigned and then cast, so stored values above 127
     * become negative.
     */
    public byte charSpacing;
    /**
     * Read as a signed byte, unlike the other three header values.
     */
    public byte lineHeight;
    /**
     * Horizontal gap added after every drawn glyph and between measured characters.
     */
    public byte letterSpacing;
    /**
     * Advance used for ' ', which is never looked up as a glyph when drawing.
     */
    public byte spaceWidth;
      
   
    public static final int MODE_NORMAL         = 0;
    public static final int MODE_ONE		= 1;
    public static final int MODE_TWO	= 2;
    public static final int MODE_THREE         = 3;
    public static final int MODE_FOUR		= 4;
    public static final int MODE_FIVE 		= 5;

    public static final int WRAP_NONE = 0;

    public static final int WRAP_WORD = 1;

    public static final int WRAP_CHAR = 2;
    
    /**
     * One row per atlas rectangle: image x, image y, width and height (each 0..255), then the
     * signed x and y offsets (-128..127) that drawGlyph applies.
     */
    private short[][] glyphRects;
    /**
     * Parallel to glyphIndex and kept in ascending order by sortGlyphs so binarySearch works.
     */
    private char[] glyphChars;
    /**
     * Indices into glyphRects for each character; the first index gives the part whose width is
     * the character's advance.
     */
    private short[][] glyphIndex;

    /**
     * Atlas decoded from the trailing bytes of the font data; every part is cut from it with
     * drawRegion.
     */
    public Image glyphImage;

    public static final int DEFAULT_SPEED = 10;
    /**
     * Highest text index drawn by drawRevealedWord, recomputed from elapsed time in drawAnimated.
     */
    private int revealCount;

    /**
     * Characters revealed per second, since drawAnimated multiplies elapsed milliseconds by it and
     * divides by 1000.
     */
    private int revealSpeed = DEFAULT_SPEED;

    // Mutable layout state used by setText and drawAnimated.
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    private int textMode;
    /**
     * Time base subtracted from the time passed to drawAnimated.
     */
    private long startMillis;
    private String text;


    public BitmapFont ()
    {
        super();
    }

    /**
     * The whole array is the stream, so the image bytes are whatever follows the character table.
     */
    public static BitmapFont loadFont (byte[] pFontInfo)
    {
        DataInputStream pDataStream = new DataInputStream(new ByteArrayInputStream(pFontInfo));
        return readFont(pDataStream);
    }

    /**
     * Returns null if reading throws IOException, which includes a stream that ends inside the
     * header or the tables.
     */
    public static BitmapFont readFont (DataInputStream pDataStream)
    {
        final BitmapFont pFont = new BitmapFont();
        try {
            // Read header
            pFont.charSpacing = (byte)pDataStream.readUnsignedByte();
            pFont.lineHeight = pDataStream.readByte();
            pFont.letterSpacing = (byte)pDataStream.readUnsignedByte();
            pFont.spaceWidth = (byte)pDataStream.readUnsignedByte();
            // Read rects
            pFont.glyphRects = new short[ (short) pDataStream.readUnsignedByte() ][6];
            for (int i = 0; i < pFont.glyphRects.length; ++i)
            {
                pFont.glyphRects[i][0] = (short)pDataStream.readUnsignedByte();
                pFont.glyphRects[i][1] = (short)pDataStream.readUnsignedByte();
                pFont.glyphRects[i][2] = (short)pDataStream.readUnsignedByte();
                pFont.glyphRects[i][3] = (short)pDataStream.readUnsignedByte();
                // Offsets are signed so parts can shift either way from the pen and the baseline.
                pFont.glyphRects[i][4] = (short)pDataStream.readByte();
                pFont.glyphRects[i][5] = (short)pDataStream.readByte();
            }
            // Read names and rect indexes
            short nIndexArrayLength = (short)pDataStream.readUnsignedByte();
            pFont.glyphChars = new char[nIndexArrayLength];
            pFont.glyphIndex = new short[nIndexArrayLength][];
            for (int i = 0; i < pFont.glyphChars.length; ++i)
            {
                // readChar takes two big-endian bytes, one UTF-16 code unit per entry.
                final char cChar = pDataStream.readChar();
                final short nRectsCount = (short) pDataStream.readUnsignedByte();
                final short[] rectsArray = new short[nRectsCount];
                for (int j = 0; j < nRectsCount; ++j)
                {
                    rectsArray[j] = (short)pDataStream.readUnsignedByte();
                }
                pFont.glyphChars[i] = cChar;
                pFont.glyphIndex[i] = rectsArray;
            }
            // Load image
            final ByteArrayOutputStream pBOS = new ByteArrayOutputStream();
            // Everything left in the stream, copied in 100-byte chunks until read returns -1,
            // becomes the atlas image, so the image must come last.
            byte[] buffer = new byte[100];
            for (int nRead = pDataStream.read(buffer); nRead != -1; nRead = pDataStream.read(buffer))
                pBOS.write(buffer, 0, nRead);
            buffer = pBOS.toByteArray();
            pBOS.close();
            pFont.glyphImage = Image.createImage(buffer, 0, buffer.length);
            // Stream order is arbitrary, so sorting must come before any lookup because
            // binarySearch assumes ascending glyphChars.
            pFont.sortGlyphs();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return pFont;
    }


    // ------------------------------------ TEXT OUTPUT ------------------------------------
    /*
     * Draw a paragraph that was laid out and wrapped already.
     * Each line contains an array of three shorts {startLetter, endLetter, lineWidth};
     */ 
    public void drawLines(Graphics pGraphics, final char[] cTxt, int x, int y, int width, int height, int nMode,
            short[][] nLines)
    {
        // y is the first baseline; lines with zero width draw nothing but still take vertical
        // space, which keeps blank lines.
        int i;
        for (i = 0; i < nLines.length; ++i)
        {
            if (nLines[i][2] != 0)
            {
                drawWord(pGraphics, cTxt, x, y, nMode, nLines[i]);
            }
            y += lineHeight + charSpacing;
        }
    }


    /**
     *Wraps through text, laying it out in lines to be used for rendering..  <BR>
     * See <CODE>drawWrappedChars(Graphics, char[], int, int, int, int, int) </CODE> for details.
     */
    public short[][] drawTextWrapped(Graphics pGraphics, final String str, int x, int y, int width, int height,
            int nMode)
    {
        return drawWrappedChars(pGraphics, str.toCharArray(), x, y, width, height, nMode);
    }

    /**
      @return A list of lines, each element being a 3-element short array, containing:
     *         	the index of the first char
     *         	the index of the last char
     *         	the actual width of the line
     * 		Note: Whitespaces are NOT included in the ranges.
     */
    public short[][] drawWrappedChars(Graphics g, final char[] cTxt, int x, int y, int width, int height,
            int nMode)
    {
        // Lines come from layoutLines using the box width; height only limits how many of them are
        // drawn.
        short[][] nLines = layoutLines(cTxt, width);
        // For example, height 100 and charSpacing 4 allow 24 lines, reduced to the number actually
        // laid out.
        int maxLines = height / charSpacing - 1;
        if (nLines.length < maxLines)
            maxLines = nLines.length;
        int posY = y;
        int boxHeight = maxLines * (lineHeight + charSpacing);
        // With BOTTOM, y is the box bottom and the block of boxHeight sits above it. VCENTER
        // splits the spare height: three lines with lineHeight 12 and charSpacing 4 give boxHeight
        // 48, so in a box of height 100 the first baseline is at y + 4 + 26.
        if ((nMode & Graphics.BOTTOM) != 0) {// text at bottom of box
            posY = y - boxHeight;
        } else if ((nMode & Graphics.VCENTER) != 0) {// text at vCenter of box
            posY += charSpacing + ((height - boxHeight) >> 1);
        } else { // text at top of box
            posY += charSpacing;
        }
        // posX becomes the anchor, which is the left edge, the right edge or the centre of the
        // box; drawWord then subtracts all or half of each line's width.
        int posX = x;
        if ((nMode & Graphics.RIGHT) != 0) {// text justified right
            posX += width;
        } else if ((nMode & Graphics.HCENTER) != 0) {// text at hCenter of box
            posX += width / 2;
        }
        int startLetter = 0;
        int endLetter;
        int i;
        for (i = 0; i < maxLines; ++i) {
            endLetter = startLetter;
            // Zero-width entries come from lines with no letters, whose rows layoutLines leaves at
            // zero.
            if (nLines[i][2] != 0) { // has at least one character
                drawWord(g, cTxt, posX, posY, nMode, nLines[i]);
            }
            posY += lineHeight + charSpacing;
        }
        // Returns every laid-out line, including those past maxLines, so a caller can draw later
        // pages with drawLinesRange.
        return nLines;
    }

    /**
     * Draw a range of lines as laid out by *drawWrappedChars()*. Lines will be quietly
     * restricted to ones that actually exist.
     */
    public void drawLinesRange(Graphics g, final char[] cTxt, short[][] nLines, int x, int y, int width, int nMode,
            int nStart, int nCount)
    {
        int startLetter;
        int endLetter;
        int maxLines;
        int posY;
        maxLines = nStart + nCount;
        if (maxLines > nLines.length)
            maxLines = nLines.length;
        // Always top-aligned: no vertical mode is applied here, only horizontal ones.
        posY = y + charSpacing;
        int posX = x;
        if ((nMode & Graphics.RIGHT) != 0) {// Text justified right
            posX += width;
        } else if ((nMode & Graphics.HCENTER) != 0) {// Text justified hCenter
            posX += width / 2;
        }
        startLetter = 0;
        endLetter = 0;
        int i;
        for (i = nStart; i < maxLines; ++i) {
            endLetter = startLetter;
            if (nLines[i][2] != 0)// Has at least one character
            {
                drawWord(g, cTxt, posX, posY, nMode, nLines[i]);
            }
            posY += lineHeight + charSpacing;
        }
    }

    /**
     * x is the caller's anchor: the left edge, or the right edge or centre when RIGHT or HCENTER
     * is set.
     */
    private void drawWord (Graphics pGraphics, char[] cTxt, int x, int y, int nMode, short[] nLineDefinition)
    {
        if ((nMode & Graphics.RIGHT) != 0) 			x -= nLineDefinition[2];
        else if ((nMode & Graphics.HCENTER) != 0) 		x -= nLineDefinition[2] / 2;
        // The end index is inclusive, so a line {2, 4, w} draws three characters.
        for (int i = nLineDefinition[0]; i < nLineDefinition[1] + 1; ++i)
        {
            x += drawChar(pGraphics, cTxt[i], x, y) + letterSpacing;
        }
    }

    /**
     * Use for drawing strings or parts of them. Use <CODE>drawTextWrapped()<CODE> or
     * <CODE>drawWrappedChars()<CODE> to draw paragraphs.
     *
     * @return	The width used by the text. NOTE: if aligning HCENTER or RIGHT, the function
     *			calls measureWidth() first.
     */
    public int drawString (Graphics pGraphics, final String str, int x, int y, int nMode)
    {
        return drawChars(pGraphics, str.toCharArray(), x, y, nMode);
    }

    /**
     * @see #drawString(Graphics,String, int, int, int)
     */
    public int drawChars (Graphics pGraphics, final char[] cTxt, int x, int y, int nMode)
    {
        // Apply vertical alignment modes
        if ((nMode & Graphics.TOP) != 0) 		y += charSpacing;
        else if ((nMode & Graphics.BOTTOM) != 0) 	y -= lineHeight;
        else if ((nMode & Graphics.VCENTER) != 0) 	y += charSpacing / 2;
        // Apply horizontal alignment modes; these need to measure the width of the text first.
        int nWidth = 0;
        // RIGHT and HCENTER need the width before the first glyph is drawn, so measureWidth runs
        // first and the pen starts at x minus all or half of it.
        if ((nMode & Graphics.RIGHT) != 0) 			{nWidth = measureWidth(cTxt); x -= nWidth;}
        else if ((nMode & Graphics.HCENTER) != 0) 		{nWidth = measureWidth(cTxt); x -= nWidth / 2;}
        if (nWidth == 0) { // Width not known yet, accumulate it while drawing
            for (int i = 0; i < cTxt.length; ++i)
            {
                nWidth += drawChar(pGraphics, cTxt[i], x + nWidth, y) + letterSpacing;
            }
        } else {
            // Width already measured, just advance the pen
            for (int i = 0; i < cTxt.length; ++i)
            {
                x += drawChar(pGraphics, cTxt[i], x, y) + letterSpacing;
            }
        }
        // The branches report different widths. For "ab" with glyph widths 5 and 6 and
        // letterSpacing 1, left alignment returns 13 because the trailing spacing is included,
        // while RIGHT or HCENTER return measureWidth's 12.
        return nWidth;
    }

    /**
     * Draw a single character, including all glyph parts.
     * @return The width of the first glyph part, the space width for a space,
     *         or zero if the character is not in the font.
     */

    public int drawChar (Graphics pGraphics, char cChar, int x, int y)
    {
        // Spaces return spaceWidth without a lookup and draw nothing; characters missing from the
        // font draw nothing and return 0.
        if (cChar == ' ') {// whitespace not handled as glyphs
            return spaceWidth;
        }
        int pos;
        int charNumber = -1;
        pos = binarySearch(cChar, 0, glyphChars.length - 1);
        if (pos != -1) {
            charNumber = pos;
        } else {// 	Character not found.
            return 0;
        }
        final short[] nGlyphParts = glyphIndex[charNumber];
        int nWidth = 0;
        // Only the first part sets the advance; the remaining parts are drawn at the same pen
        // position, each placed by its own offsets.
        nWidth = drawGlyph(pGraphics, glyphRects[nGlyphParts[0]], x, y);
        for (int i = 1; i < nGlyphParts.length; ++i) { // Draw the rest of the glyphParts
            drawGlyph(pGraphics, glyphRects[nGlyphParts[i]], x, y);
        }
        return nWidth;
    }

    /* Draw a glyph part, offset by its x/y offsets and placed above the base line.
     * @return The width of the glyph part
     */
    private int drawGlyph(Graphics g, short[] nGlyph, int x, int y) {
        // The x offset is subtracted, so a positive offset moves the part left of the pen.
        x -= nGlyph[4];
        final int nRegionX = nGlyph[0];
        final int nRegionY = nGlyph[1];
        final int nWidth = nGlyph[2];
        final int nHeight = nGlyph[3];
        // y acts as a baseline, and the part's bottom edge lands at y minus its y offset: height
        // 10, y offset 2 and y 50 give a top of 38 and a bottom of 48.
        y -= nGlyph[5];
        y -= nHeight;
        g.drawRegion(glyphImage, nRegionX, nRegionY, nWidth, nHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
        return nWidth;
    }

    private void sortGlyphs() {
        quickSort(0, glyphChars.length - 1);
    }

    /**
     * Partitions around the middle character and swaps glyphChars and glyphIndex entries together,
     * so each character keeps its own part list; the i < right and j > left guards stop the scans
     * at the range ends.
     */
    private void quickSort(int left, int right) {
        int i = left, j = right;
        char tmpChar;
        short[] tmpParts;
        final char pivot = glyphChars[(left + right) / 2];
        /* partition */
        while (true)
        {
            while (glyphChars[i] < pivot && i < right)
                i++;
            while (pivot < glyphChars[j] && j > left)
                j--;
            if (i <= j)
            {
                tmpChar = glyphChars[i];
                tmpParts = glyphIndex[i];
                glyphChars[i] = glyphChars[j];
                glyphIndex[i] = glyphIndex[j];
                glyphChars[j] = tmpChar;
                glyphIndex[j] = tmpParts;
                i++;
                j--;
            }
            if (i > j)
                break;
        }
        /* recursion */
        if (left < j)
            quickSort(left, j);
        if (i < right)
            quickSort(i, right);
    }

    public int lineForY (int iY)
    {
        return iY / (lineHeight + charSpacing);
    }

    /**
     * lineLength counts the pending text's width with a letterSpacing after every letter and
     * space, and cLastType records whether the previous character was a letter 'C', a space 'S' or
     * a break 'N'. With nWidth 30, letterSpacing 1, spaceWidth 3 and letters 5 wide, "ab cd"
     * reaches 28 at its last letter and yields the single line {0, 4, 27}.
     */
    public short[][] layoutLines(char[] cTxt, int nWidth) {
        Vector lineVector = new Vector();
        int lineLength = 0;
        short[] lineInfo;
        int line = 0;
        int startLetter = 0;
        int endLetter = 0;
        int lastSeparator = 0;
        boolean isStartOfLine = true;
        char cLastType = '0';
        char cCurrentType = '0';
        int realLineLength = 0;
        lineLength = 0;
        for (int i = 0; i < cTxt.length; ++i)
        {
            cCurrentType = cTxt[i];
            switch (cCurrentType)
            {
                case '\n':// Line break
                    endLetter = i - 1;
                    realLineLength = lineLength - letterSpacing;
                    cLastType = 'N';																						// Current char is an enter
                    break;
                case ' ':
                    // A space after a letter closes a word, so the line can end there, with its
                    // width minus the trailing letterSpacing.
                    if (cLastType == 'C') {
                        endLetter = i - 1;
                        realLineLength = lineLength - letterSpacing;
                    }
                    lineLength += spaceWidth + letterSpacing;
                    cLastType = 'S';																						// current char is a space
                    break;
                default:
                    if (isStartOfLine) {
                        startLetter = i;
                        isStartOfLine = false;
                    }
                    // A letter after a space or a break starts a new word; lastSeparator remembers
                    // it in case the line must break before it.
                    if (cLastType == 'S')																								// last was space
                    {
                        lastSeparator = i;
                    }
                    else if (cLastType == 'N') 			lastSeparator = i;							// last was a break
                    lineLength += charWidth(cCurrentType) + letterSpacing;
                    cLastType = 'C';
            }
            // The last character always closes the pending line, even without a trailing break.
            if (i == (cTxt.length - 1)) {
                endLetter = i;
                realLineLength = lineLength - letterSpacing;
                cLastType = 'N';
            }
            // With nWidth 20 in the same example, the 'c' raises lineLength to 22, so {0, 1, 11}
            // is emitted while "cd" is still pending.
            if ((lineLength >= nWidth) || (cLastType == 'N')) {
                lineInfo = new short[3];

                // Rows for lines with no letters, such as blank lines between breaks, stay {0, 0,
                // 0}.
                if (!isStartOfLine) {
                    lineInfo[0] = (short)(startLetter);
                    lineInfo[1] = (short)(endLetter); 
                    lineInfo[2] = (short)(realLineLength);
                }
                lineVector.addElement(lineInfo);
                // If the latest word began inside the emitted range, the next letter starts a
                // fresh line; otherwise that word moves to the next line.
                if (lastSeparator <= endLetter) {
                    isStartOfLine = true;
                } else {
                    // In the nWidth 20 example, startLetter becomes 3 and the two subtractions
                    // take lineLength from 22 to 18 and then to 6, the width of 'c' plus its
                    // spacing. Then 'd' adds 6 and closes the line {3, 4, 11}.
                    startLetter = lastSeparator;
                    lineLength -= ((lastSeparator - endLetter) * spaceWidth - 2);
                }
                lineLength -= realLineLength + letterSpacing;
            }
        }
        short[][] resultLines = new short[lineVector.size()][];
        final Enumeration pLines = lineVector.elements();
        for (line = 0; line < resultLines.length; ++line)
        {
            resultLines[line] = (short[])pLines.nextElement();
        }
        return resultLines;
    }

    /**
     * @return The width of the given text in pixels.
     */
    public int measureWidth  (final char[] cTxt)
    {
        // Empty text measures 0; otherwise letterSpacing is added only between characters, so
        // widths 5 and 6 with spacing 1 measure 12.
        if (cTxt.length < 1) 	return 0;
        int nAccum = 0;
        int i = 0;
        nAccum += charWidth(cTxt[i]);
        for (++i; i < cTxt.length; ++i)
        {
            nAccum += charWidth(cTxt[i]) + letterSpacing;
        }
        return nAccum;
    }

    /**
     * Uses the width of the character's first part, which matches the advance drawChar returns for
     * glyphs.
     */
    private int charWidth (char cCharCode)
    {
        short[] nRect = getGlyphRects(cCharCode, 0);
        if (nRect == null) // Glyph not found
        {
            // A space that is not in the font measures as spaceWidth; any other missing character
            // is reported on standard output and measures 0.
            if (cCharCode == ' ') return spaceWidth;
            	// Whitespace, no glyphs
            System.out.println("Character " + (cCharCode) + " not found (code " + 
            		(int) cCharCode + ")");
            return 0;
        }
        return nRect[2];
    }
    /**
     * nPos picks which of the character's parts to return; null means the character is not in the
     * font.
     */
    private short[] getGlyphRects (final char cChar, int nPos)
    {
        int pos;
        int charNumber = -1;
        pos = binarySearch(cChar, 0, glyphChars.length - 1);
        if (pos != -1) charNumber = pos;
        else {// 		Character not found.
            return null;
        }
        return glyphRects[glyphIndex[charNumber][nPos]];
    }
    /**
     * Recursive search over the inclusive range that returns the position in glyphChars or -1; it
     * is correct only while glyphChars is sorted ascending.
     */
    private int binarySearch (char key, int lower_limit, int upper_limit)
    {
        int mid = (lower_limit + upper_limit) / 2;
        if (upper_limit < lower_limit) return -1;
        if (glyphChars[mid] == key) return mid;
        if (key < glyphChars[mid])
        {
            return binarySearch(key, lower_limit, mid - 1);
        }
        else
        {
            return binarySearch(key, mid + 1, upper_limit);
        }
    }
    
    /**
     * Also resets revealCount, though drawAnimated recomputes it from the time.
     */
    public final void setStartMillis(long value) {
        startMillis = value;
        revealCount = 0;
    }

    public final void setText(String value, int x, int y, int width, int height, int mode) {
        text = value;
        textX = x;
        textY = y;
        textWidth = width;
        textHeight = height;
        textMode = mode;
    }

    /**
     * Zero or negative speeds fall back to DEFAULT_SPEED.
     */
    public final void setRevealSpeed(int value) {
        if (value <= 0) {
            revealSpeed = DEFAULT_SPEED;
        } else {
            revealSpeed = value;
        }
    }

    public final void drawAnimated(Graphics g, long time) {
        // With startMillis 1000, time 1750 and speed 10, revealCount is 7, so text indices 0
        // through 7 may appear.
        revealCount = (int)(((time - startMillis) * revealSpeed) / 1000);
        drawRevealedText(g, text, textX, textY, textWidth, textHeight, textMode);
    }
    
    public short[][] drawRevealedText(Graphics g, final String str,
            int x, int y, int nWidth, int nHeight, int pAlignment) {
        return drawRevealedChars(g, str.toCharArray(), x, y, nWidth, nHeight, pAlignment);
    }

    /**
     * Lays out and positions text exactly like drawWrappedChars, differing only in drawing through
     * drawRevealedWord.
     */
    public short[][] drawRevealedChars(Graphics g, final char[] cTxt, int x,
            int y, int nWidth, int nHeight, int nMode) {
        int startLetter, endLetter, textAlignmentY, textAlignmentX;
        int nLines, boxHeight;
        final short[][] nLineInfo = layoutLines(cTxt, nWidth);
        nLines = nHeight / charSpacing - 1;
        if (nLineInfo.length < nLines) nLines = nLineInfo.length;
        textAlignmentY = y;
        boxHeight = nLines * (lineHeight + charSpacing);
        if ((nMode & Graphics.BOTTOM) != 0) { // text at bottom of box
            textAlignmentY = y - boxHeight;
        } else if ((nMode & Graphics.VCENTER) != 0) { // text at vCenter of box
            textAlignmentY += charSpacing + ((nHeight - boxHeight) >> 1);
        } else { // text at top of box
            textAlignmentY += charSpacing;
        }
        textAlignmentX = x;
        if ((nMode & Graphics.RIGHT) != 0) { // text justified right
            textAlignmentX += nWidth;
        } else if ((nMode & Graphics.HCENTER) != 0) {
            textAlignmentX += nWidth / 2;
        }
        startLetter = 0;
        endLetter = 0;
        for (int i = 0; i < nLines; ++i) {
            endLetter = startLetter;
            if (nLineInfo[i][2] != 0) {
                drawRevealedWord(g, cTxt, textAlignmentX, textAlignmentY, nMode, nLineInfo[i]);
            }
            textAlignmentY += lineHeight + charSpacing;
        }
        return nLineInfo;
    }

    private void drawRevealedWord(Graphics g, final char[] cTxt, int x, int y, int nMode,
            final short[] nLineInfo) {
        if ((nMode & Graphics.RIGHT) != 0) {
            x -= nLineInfo[2];
        } else if ((nMode & Graphics.HCENTER) != 0) {
            x -= nLineInfo[2] / 2;
        }
        for (int i = nLineInfo[0]; i < nLineInfo[1] + 1; ++i) {
            // revealCount is compared with the index into the whole text, not the position within
            // the line, so lines fill in order. Spaces and breaks also use up indices, and once a
            // character is skipped, every later one on the line is skipped too.
            if (i <= revealCount) {
                x += drawChar(g, cTxt[i], x, y) + letterSpacing;
            }
        }
    }

}
