package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A white 8x8 font: 8 bytes of bit rows a glyph, the top bit leftmost, the first glyph's code
 * given. Anchor 2 centres the text on x; any other anchor puts its left edge there.
 */
public final class BitmapFont {

    public int              spacing;
    private final byte[]    glyphs;
    private final int       first;

    public BitmapFont(final String name, final int first) {
        glyphs = Display.loadResource(name);
        this.first = first;
    }

    public int getHeight() {
        return 8;
    }

    public void drawString(final Graphics g, final String text, int x, final int y,
        final int anchor) {
        if (anchor == 2) {
            x -= text.length() * (8 + spacing) / 2;
        }
        g.setColor(0xffffff);
        for (int i = 0; i < text.length(); ++i) {
            final int glyph = (text.charAt(i) - first) * 8;
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 8; ++col) {
                    if ((glyphs[glyph + row] & (0x80 >> col)) != 0) {
                        g.fillRect(x + col, y + row, 1, 1);
                    }
                }
            }
            x += 8 + spacing;
        }
    }
}
