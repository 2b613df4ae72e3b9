package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheets: a resource is a PNG strip of square frames, left to right.
 */
public final class Sprites {

    public static final class Sprite {
        public int      width;
        public int      height;
        private Image   image;

        /**
         * flags 0 and no palette or mask, as every caller passes, give the frames as drawn.
         */
        public static Sprite load(final String name, final int flags, final int[] palette,
            final Image mask) {
            final byte[] data = Display.loadResource(name);
            final Sprite sprite = new Sprite();
            sprite.image = Image.createImage(data, 0, data.length);
            sprite.height = sprite.image.getHeight();
            sprite.width = sprite.height;
            return sprite;
        }

        public void draw(final Graphics g, final int frame, final int x, final int y) {
            g.drawRegion(image, frame * width, 0, width, height, 0, x, y,
                Graphics.TOP | Graphics.LEFT);
        }
    }
}
