/*
 * Animates one burst: start stamps GameScreen.tick and sets state to 1, and draw works out the
 * frame from the ticks since then.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The burst of a cleared piece: the ball sprite's frames 11 to 13, 16 ticks each.
 */
final class Explosion {
    int     state;
    private int x;
    private int y;
    private int color;
    private int startTick;

    void start(final int x, final int y, final int color) {
        this.x = x;
        this.y = y;
        this.color = color;
        startTick = GameScreen.tick;
        state = 1;
    }

    void draw(final Graphics g) {
        // For example 40 ticks after start gives frame 2, sprite frame 13; at 48 ticks frame is 3,
        // so state drops to 0 and nothing is drawn.
        final int frame = (GameScreen.tick - startTick) / 16;
        if (frame >= 3) {
            state = 0;
            return;
        }
        GameScreen.ballSprites[color].draw(g, 11 + frame, x, y);
    }
}
