package main;

import javax.microedition.lcdui.Image;

import unnamed.Painter;

/**
 * The resource loader behind Painter.loader, and the images and tables that several screens share.
 * A .kng file is a PNG image.
 */
public class Assets
{
    /** The three bitmap number fonts, /img/num/0..2.kng. */
    public static Image[] fonts;
    /** The pieces of the title logo. */
    public static Image[] titleImages;
    /** The speakers' portraits, hero id 0..3. */
    public static Image[] portraits;
    /**
     * Per hero (4 x 15 talent slots) the hero level that the first point of a talent needs; each
     * learned level adds GameConfig.skillCosts of the slot.
     */
    public static byte[] skillBase = { 1, 6, 6, 11, 11, 18, 18, 18, 25, 25, 31, 31, 39, 47, 55,
            1, 6, 6, 11, 11, 18, 18, 18, 25, 25, 31, 31, 39, 47, 55,
            1, 6, 6, 11, 11, 18, 18, 18, 25, 25, 31, 31, 39, 47, 55,
            1, 6, 6, 11, 11, 18, 18, 18, 25, 25, 31, 31, 39, 47, 55 };

    public Image loadImage(String path)
    {
        return Painter.loadImage(path);
    }

    /** n images named prefix + i + ".kng". */
    public Image[] loadImages(String prefix, int n)
    {
        Image[] images = new Image[n];
        for (int i = 0; i < n; i++)
        {
            images[i] = loadImage(prefix + i + ".kng");
        }
        return images;
    }

    /** Starts an animation state {step, ticks left, flip} at the first step of anim. */
    public static void initAnim(short[] state, short[][] anim, int flip)
    {
        state[0] = 0;
        state[1] = anim[0][1];
        state[2] = (short) flip;
    }
}
