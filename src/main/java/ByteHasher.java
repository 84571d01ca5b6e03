/*
 * Turns lines of a bundled text resource into byte arrays of indexes into a character table, then
 * measures, wraps, pages and draws them with MIDP fonts. The constructor reads /texts.txt and
 * encodes each line through toBytes, and loadPackText hands these arrays out by line number.
 * Paging runs buildPages, then wrapText, then the visible width checks. Drawing runs drawLines,
 * then drawText. Measuring and drawing calls without a face argument use the face field, so
 * setFace, and setStyle for the colour, must be called before them.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ByteHasher
{
    // index = code: 0-4 control codes, 5 space, 70 line break ('|' in the texts file)
    private static final String CHARS = "\0\1\2\3\4 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,|!\"#$%&'()*+-/:;<=>?@[\\]^_`{}~";
    private static final String[] LANGUAGES = {
        "English"
    };
    private static final String[][] ITEMS = {
        { "Select", "Exit", "Back", "Language", "Choose a language", "Language: English" }
    };

    public static boolean reverseOrder = false;

    /**
     * Indexed by face: 0 is bold medium, and 1 and 2 are both plain small.
     */
    private final Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
    };
    /**
     * Holds one entry per resource line. It stays empty if reading fails, and then every id yields
     * an empty array.
     */
    private byte[][] texts = new byte[0][];
    private int face = 0;
    private int style = 0;

    public ByteHasher()
    {
        try
        {
            InputStream in = getClass().getResourceAsStream("/texts.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            Vector lines = new Vector();
            int c;
            // Each '\n' ends a line, so a blank line in the middle still takes an id and keeps
            // later ids aligned. Carriage returns and the byte-order mark are dropped.
            while ((c = reader.read()) != -1)
            {
                if (c == '\n')
                {
                    lines.addElement(toBytes(line.toString()));
                    line.setLength(0);
                }
                else if (c != '\r' && c != 0xFEFF)
                {
                    line.append((char) c);
                }
            }
            // Keeps a last line that has no closing newline. An empty tail adds nothing.
            if (line.length() > 0)
                lines.addElement(toBytes(line.toString()));
            reader.close();
            texts = new byte[lines.size()][];
            lines.copyInto(texts);
        }
        catch (Exception e)
        {
        }
        selectItem(0);
    }

    public static byte[] toBytes(String s)
    {
        if (s == null)
            return new byte[0];
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++)
        {
            int k = CHARS.indexOf(s.charAt(i));
            // A character not in the table becomes the code of '?'. A literal '|' becomes 70 and
            // so acts as a line break.
            b[i] = (byte) (k < 0 ? CHARS.indexOf('?') : k);
        }
        return b;
    }

    public static String decode(byte[] b)
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++)
        {
            // Masking gives 0..255, not a negative index.
            int k = b[i] & 0xFF;
            s.append(k < CHARS.length() ? CHARS.charAt(k) : '?');
        }
        return s.toString();
    }

    // the printable part of text[from..to), control codes and line breaks left out
    private static String visible(byte[] text, int from, int to)
    {
        StringBuffer s = new StringBuffer();
        for (int i = from; i < to; i++)
        {
            int k = text[i] & 0xFF;
            if (k > 4 && k != 70)
                s.append(k < CHARS.length() ? CHARS.charAt(k) : '?');
        }
        return s.toString();
    }

    public byte[] loadPackText(int id)
    {
        // An out-of-range id gives an empty text rather than an exception.
        if (id < 0 || id >= texts.length)
            return new byte[0];
        return texts[id];
    }

    public byte[][] getPages()
    {
        byte[][] names = new byte[LANGUAGES.length][];
        for (int i = 0; i < names.length; i++)
            names[i] = toBytes(LANGUAGES[i]);
        return names;
    }

    public byte[] getItem(int lang, int k)
    {
        return toBytes(ITEMS[lang][k]);
    }

    public void selectItem(int lang)
    {
        // English names put the 72..92 part first
        reverseOrder = false;
    }

    public void setFace(int face)
    {
        this.face = face;
    }

    public void setStyle(int v)
    {
        style = v;
    }

    public int getPageWidth()
    {
        return face;
    }

    public int lineSpacing(int face)
    {
        return fonts[face].getHeight();
    }

    public int getHeight()
    {
        return fonts[face].getHeight();
    }

    // the height of the capitals: the tight row pitch
    public int getLineHeight(int face)
    {
        return fonts[face].getBaselinePosition() - getAscent(face);
    }

    // the blank rows above the capitals, about a sixth of a system font's height
    public int getAscent(int face)
    {
        return fonts[face].getHeight() / 6;
    }

    public int getTopMargin()
    {
        return getAscent(face);
    }

    public int charWidth(int code)
    {
        // Control codes, line breaks and codes past the table take no width, which matches what
        // visible leaves out.
        if (code <= 4 || code == 70 || code >= CHARS.length())
            return 0;
        return fonts[face].charWidth(CHARS.charAt(code));
    }

    public int textWidth(byte[] text)
    {
        if (text == null)
            return 0;
        return fonts[face].stringWidth(visible(text, 0, text.length));
    }

    public void drawText(Graphics g, int id, int x, int y, int anchor)
    {
        drawText(g, loadPackText(id), x, y, anchor);
    }

    public void drawText(Graphics g, byte[] text, int x, int y, int anchor)
    {
        if (text == null)
            return;
        Font font = fonts[face];
        if ((anchor & Graphics.VCENTER) != 0)
        {
            // MIDP drawString rejects VCENTER, so the anchor is turned into TOP and y is raised by
            // half the baseline height.
            y -= font.getBaselinePosition() >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // dark text only for the small face on light boxes (face 2, variant 0)
        g.setColor(face == 2 && style == 0 ? 0x000000 : 0xFFFFFF);
        g.setFont(font);
        g.drawString(visible(text, 0, text.length), x, y, anchor);
    }

    public int drawLines(Graphics g, byte[][] lines, int x, int y, int anchor, int spacing)
    {
        if (lines == null)
            return y;
        int step = pitch(face, spacing);
        if ((anchor & Graphics.VCENTER) != 0)
        {
            // Raises y by half the block's height, which is (n-1) steps plus one baseline. The
            // method returns the y just below the last line, that is, the start y plus n steps.
            y -= ((lines.length - 1) * step + fonts[face].getBaselinePosition()) >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        for (int i = 0; i < lines.length; i++)
        {
            drawText(g, lines[i], x, y, anchor);
            y += step;
        }
        return y;
    }

    // line pitch of a face; negative spacings were meant for bitmap fonts with blank rows, so close up only as far as the glyphs allow
    private int pitch(int face, int spacing)
    {
        // For example, with a line height of 20, a spacing of -5 and a baseline of 16, the pitch
        // is max(15, 17) = 17.
        return Math.max(lineSpacing(face) + spacing, fonts[face].getBaselinePosition() + 1);
    }

    public byte[][] wrapText(byte[] text, int width, int face)
    {
        Font font = fonts[face];
        Vector lines = new Vector();
        int start = 0;
        int end = 0;
        int i = 0;
        while (i <= text.length)
        {
            int k = i;
            // Scans k to the end of the current word, which stops at a space, a break or the end.
            while (k < text.length && text[k] != 5 && text[k] != 70)
                k++;
            // This check is skipped while the line is still empty, so a word wider than width
            // stays whole on its own line. For "ab cd", when "ab cd" is too wide, "ab" is emitted,
            // and start moves to i, the first byte of "cd".
            if (end > start && font.stringWidth(visible(text, start, k)) > width)
            {
                lines.addElement(cut(text, start, end));
                start = i;
            }
            end = k;
            // Ends the line at a break or at the end of the text. An empty text therefore yields
            // one empty line, and a trailing break adds an empty last line.
            if (k >= text.length || text[k] == 70)
            {
                lines.addElement(cut(text, start, end));
                start = k + 1;
            }
            i = k + 1;
        }
        byte[][] result = new byte[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    private static byte[] cut(byte[] text, int from, int to)
    {
        byte[] b = new byte[to - from];
        System.arraycopy(text, from, b, 0, b.length);
        return b;
    }

    public byte[][] wrapTextById(int id, int width, int face)
    {
        return wrapText(loadPackText(id), width, face);
    }

    public byte[][][] layout(int width, int height, int id, int face, int spacing)
    {
        return buildPages(width, height, loadPackText(id), face, spacing);
    }

    public byte[][][] buildPages(int width, int height, byte[] text, int face, int spacing)
    {
        byte[][] lines = wrapText(text, width, face);
        int step = pitch(face, spacing);
        // Only the last row needs a full line height; the others need one step each. For example,
        // with a height of 100, a step of 17 and a line spacing of 20, this gives 97 / 17 = 5
        // rows, using 4*17+20 = 88 pixels.
        int rows = (height + step - lineSpacing(face)) / step;
        if (rows < 1)
            rows = 1;
        // Rounds up. For example, 12 lines at 5 rows give 3 pages holding 5, 5 and 2 lines.
        byte[][][] pages = new byte[(lines.length + rows - 1) / rows][][];
        for (int p = 0; p < pages.length; p++)
        {
            int n = Math.min(rows, lines.length - p * rows);
            pages[p] = new byte[n][];
            System.arraycopy(lines, p * rows, pages[p], 0, n);
        }
        return pages;
    }

    public byte[] concat(byte[] a, byte[] b)
    {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public byte[] appendByte(byte[] a, byte c)
    {
        return concat(a, new byte[] { c });
    }

    public byte[] compose(byte[] a, byte[] b, byte sep)
    {
        // Gives a, then sep, then b. A sep of 5 joins with a space, and a sep of 70 joins with a
        // line break.
        return concat(appendByte(a, sep), b);
    }

    public byte[] joinTexts(int idA, int idB, byte sep)
    {
        // A missing id contributes an empty part, so the result can be only the separator.
        return compose(loadPackText(idA), loadPackText(idB), sep);
    }
}
