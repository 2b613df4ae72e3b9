package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A copper bar: while enabled, Display fills screen row y with palette[(y + offset) & 0xff]
 * before each render.
 */
public final class Background {

    public static int[]     palette;
    public static int       offset;
    public static boolean   enabled;

    static void draw(final Graphics g) {
        for (int y = 0; y < Display.height; ++y) {
            g.setColor(palette[(y + offset) & 0xff]);
            g.fillRect(0, y, Display.width, 1);
        }
    }
}
