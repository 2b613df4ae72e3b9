package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The title font: 8x8 glyphs of 8 bit rows each, for codes 0 up to the count given, scaled to
 * squares size / 2 high and wide.
 */
public final class LargeFont {

    private final byte[]    glyphs;
    private final int       count;

    public LargeFont(final String name, final int count) {
        glyphs = Display.loadResource(name);
        this.count = count;
    }

    /**
     * x and y are the top left in 8.8 fixed point. Returns the width in 1/256ths of size; with g
     * null it only measures. flags is unused.
     */
    public int drawString(final Graphics g, final String text, final int size, final int x,
        final int y, final int rgb, final int flags) {
        if (g != null) {
            g.setColor(rgb);
            final int top = y >> 8;
            for (int i = 0; i < text.length(); ++i) {
                final int glyph = (text.charAt(i) % count) * 8;
                final int left = (x >> 8) + i * size / 2;
                for (int row = 0; row < 8; ++row) {
                    final int y0 = top + row * size / 16;
                    final int y1 = top + (row + 1) * size / 16;
                    for (int col = 0; col < 8; ++col) {
                        if ((glyphs[glyph + row] & (0x80 >> col)) != 0) {
                            final int x0 = left + col * size / 16;
                            g.fillRect(x0, y0, left + (col + 1) * size / 16 - x0, y1 - y0);
                        }
                    }
                }
            }
        }
        return text.length() * 128;
    }
}
