package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.Assets;

/**
 * Static helpers shared by every screen: drawing (sprite frames, animations, images, text, digits,
 * bars), the table readers on the shared read cursor, the item lists and small utilities. The
 * engine class main.Draw extends this class, so GameCore, DialogBox and Actor reach the same
 * members as Draw.x.
 */
public class Painter
{
    /** The one image loader. */
    public static Assets loader;
    /** Shared read cursor of the table readers; callers set it to 0 once per file. */
    public static int readPos;
    /** Second cursor, into saved map state. */
    public static int statePos;
    /** Set once the popup animation of a DialogBox has played to its end; the box then shows its text. */
    public static boolean textReady;
    private static final Random rnd = new Random();
    private static final int[] barColors = { 0xE02020, 0x20A0E0, 0xE0C020 };

    public static void createAssets()
    {
        loader = new Assets();
    }

    public static void log(String s)
    {
        System.out.println(s);
    }

    /** A random number from min to max, both included. */
    public static int random(int min, int max)
    {
        return min + (rnd.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            log("no image " + path);
            return null;
        }
    }

    /** The whole resource as bytes, or null when it is missing. */
    public static byte[] readResource(String path)
    {
        try
        {
            InputStream in = Painter.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;)
            {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            log("no data " + path);
            return null;
        }
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Draws one composed frame. frames[c] = {sx, sy, w, h} is a cell of the sheet; parts[frame][p] =
     * {cell, dx, dy, transform} places a cell relative to (x, y). A non-zero flip mirrors the frame
     * about x.
     */
    public static void drawFrame(Graphics g, Image sheet, short[][] frames, short[][][] parts, int frame, int x, int y, int flip)
    {
        if (sheet == null || frame < 0 || frame >= parts.length)
        {
            return;
        }
        for (int p = 0; p < parts[frame].length; p++)
        {
            short[] part = parts[frame][p];
            short[] cell = frames[part[0]];
            int transform = part.length > 3 ? part[3] : 0;
            int dx = part[1];
            if (flip != 0)
            {
                dx = -dx - ((transform & 4) != 0 ? cell[3] : cell[2]);
                transform ^= Sprite.TRANS_MIRROR;
            }
            g.drawRegion(sheet, cell[0], cell[1], cell[2], cell[3], transform, x + dx, y + part[2], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws step state[0] of animation anim (anims[anim][step] = {frame, ticks}) and counts state[1]
     * down; at the end of the steps the last one stays. Returns true once the animation has ended.
     */
    public static boolean drawAnimation(Graphics g, Image sheet, short[][] frames, short[][][] parts, short[][][] anims, int anim, short[] state, int x, int y, int flip)
    {
        short[][] steps = anims[anim];
        if (state[0] >= steps.length)
        {
            state[0] = (short) (steps.length - 1);
        }
        drawFrame(g, sheet, frames, parts, steps[state[0]][0], x, y, flip);
        if (--state[1] <= 0 && state[0] < steps.length - 1)
        {
            state[0]++;
            state[1] = steps[state[0]][1];
        }
        return state[0] == steps.length - 1 && state[1] <= 0;
    }

    /** The dialog popup: once its animation has ended, textReady lets the box show its text. */
    public static void drawAnimated(Graphics g, Image sheet, short[][] frames, short[][][] parts, short[][][] anims, int anim, short[] state, int x, int y, int flip)
    {
        if (drawAnimation(g, sheet, frames, parts, anims, anim, state, x, y, flip))
        {
            textReady = true;
        }
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor)
    {
        if (img != null)
        {
            g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    public static void drawImageAligned(Graphics g, Image img, int x, int y, int anchor)
    {
        drawImage(g, img, x, y, anchor);
    }

    public static void drawImageAt(Graphics g, Image img, int x, int y, int anchor)
    {
        drawImage(g, img, x, y, anchor);
    }

    public static void drawPortrait(Graphics g, Image img, int x, int y, int anchor)
    {
        drawImage(g, img, x, y, anchor);
    }

    /** The image mirrored left to right, for the right half of symmetric art. */
    public static void drawImageMirrored(Graphics g, Image img, int x, int y, int anchor)
    {
        if (img != null)
        {
            drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        }
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
    {
        if (img != null)
        {
            g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    private static final int[] tileTransforms = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
            Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

    /** The map tiles' form: code & 3 turns by quarter turns, bit 2 mirrors. */
    public static void drawRegion(Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int code, Graphics g)
    {
        drawRegion(g, img, sx, sy, w, h, tileTransforms[code & 7], x, y, anchor);
    }

    /** Text with a one-pixel outline; mode 1 centres it on x, 4 ends it at x, any other mode starts it at x. */
    public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int mode)
    {
        int anchor = (mode == 1 ? Graphics.HCENTER : mode == 4 ? Graphics.RIGHT : Graphics.LEFT) | Graphics.TOP;
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Digits from a bitmap font: the image is a strip of 11 equal glyphs, 0 to 9 then '/'. HCENTER
     * centres the number on x, RIGHT ends it at x, any other anchor starts it at x.
     */
    public static void drawNumber(Graphics g, Image font, int fontIdx, String digits, int x, int y, int anchor)
    {
        if (font == null)
        {
            return;
        }
        int w = font.getWidth() / 11;
        int width = w * digits.length();
        if (anchor == Graphics.HCENTER)
        {
            x -= width / 2;
        }
        else if (anchor == Graphics.RIGHT)
        {
            x -= width;
        }
        for (int i = 0; i < digits.length(); i++)
        {
            char c = digits.charAt(i);
            int glyph = c == '/' ? 10 : c - '0';
            if (glyph >= 0 && glyph <= 10)
            {
                g.drawRegion(font, glyph * w, 0, w, font.getHeight(), 0, x + i * w, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** A bar filled by value / max; colorIdx 0 is the HP colour, 2 the experience colour. */
    public static void drawBar(Graphics g, int x, int y, int value, int max, int colorIdx, int width, int height)
    {
        g.setColor(0x202020);
        g.fillRect(x, y, width, height);
        int fill = max <= 0 ? 0 : Math.max(0, Math.min(width, (int) ((long) width * value / max)));
        g.setColor(barColors[colorIdx % barColors.length]);
        g.fillRect(x, y, fill, height);
    }

    public static int measureText(String s, Font font)
    {
        return font.stringWidth(s);
    }

    // ---------------------------------------------------------------- tables

    /** Rows of bytes: a count byte, then for each row a length byte and that many bytes. */
    public static byte[][] readByteTable(byte[] data)
    {
        byte[][] table = new byte[data[readPos++] & 0xff][];
        for (int i = 0; i < table.length; i++)
        {
            table[i] = new byte[data[readPos++] & 0xff];
            System.arraycopy(data, readPos, table[i], 0, table[i].length);
            readPos += table[i].length;
        }
        return table;
    }

    /**
     * Rows of numbers: a count byte, then for each row a length byte and that many values; mode 1
     * stores each value as a big-endian short, mode 0 as a signed byte.
     */
    public static short[][] readShortTable(byte[] data, int mode)
    {
        short[][] table = new short[data[readPos++] & 0xff][];
        for (int i = 0; i < table.length; i++)
        {
            table[i] = new short[data[readPos++] & 0xff];
            for (int k = 0; k < table[i].length; k++)
            {
                table[i][k] = mode == 1 ? (short) ((data[readPos++] << 8) | (data[readPos++] & 0xff)) : data[readPos++];
            }
        }
        return table;
    }

    /** Sprite cells {sx, sy, w, h}: the short table of mode 1. */
    public static short[][] readFrames(byte[] data)
    {
        return readShortTable(data, 1);
    }

    /** A count byte, then that many short tables of mode 1 (frame parts, or animation steps). */
    public static short[][][] readParts(byte[] data)
    {
        short[][][] table = new short[data[readPos++] & 0xff][][];
        for (int i = 0; i < table.length; i++)
        {
            table[i] = readShortTable(data, 1);
        }
        return table;
    }

    /** A count byte, then for each string a length byte and that many characters as readString reads them. */
    public static String[] readStringTable(byte[] data)
    {
        String[] table = new String[data[readPos++] & 0xff];
        for (int i = 0; i < table.length; i++)
        {
            int n = data[readPos++] & 0xff;
            table[i] = readString(data, readPos, n);
            readPos += n << 1;
        }
        return table;
    }

    /** nChars characters of two bytes each, low byte first, like the text packs. */
    public static String readString(byte[] data, int off, int nChars)
    {
        StringBuffer sb = new StringBuffer(nChars);
        for (int i = 0; i < nChars; i++)
        {
            sb.append((char) ((data[off + 2 * i] & 0xff) | ((data[off + 2 * i + 1] & 0xff) << 8)));
        }
        return sb.toString();
    }

    /** Big-endian pairs of bytes to shorts, for the record store. */
    public static short[] toShorts(byte[] data)
    {
        short[] s = new short[data.length >> 1];
        for (int i = 0; i < s.length; i++)
        {
            s[i] = (short) ((data[2 * i] << 8) | (data[2 * i + 1] & 0xff));
        }
        return s;
    }

    public static byte[] toBytes(short[] s)
    {
        byte[] data = new byte[s.length << 1];
        for (int i = 0; i < s.length; i++)
        {
            data[2 * i] = (byte) (s[i] >> 8);
            data[2 * i + 1] = (byte) s[i];
        }
        return data;
    }

    // ---------------------------------------------------------------- item lists of int[]{id, count}

    public static int indexOfItem(Vector list, int id)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (((int[]) list.elementAt(i))[0] == id)
            {
                return i;
            }
        }
        return -1;
    }

    public static int getItemAmount(Vector list, int id)
    {
        int i = indexOfItem(list, id);
        return i < 0 ? 0 : ((int[]) list.elementAt(i))[1];
    }

    public static void addItem(Vector list, int id, int count)
    {
        int i = indexOfItem(list, id);
        if (i < 0)
        {
            list.addElement(new int[] { id, count });
        }
        else
        {
            ((int[]) list.elementAt(i))[1] += count;
        }
    }

    /** Takes count away; the entry leaves the list when nothing is left. */
    public static void removeItem(Vector list, int id, int count)
    {
        int i = indexOfItem(list, id);
        if (i >= 0 && (((int[]) list.elementAt(i))[1] -= count) <= 0)
        {
            list.removeElementAt(i);
        }
    }
}
