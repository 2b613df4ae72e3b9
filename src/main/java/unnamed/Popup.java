package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An awarded amount over the ball at (x, y), rising by a ball's height in half a second.
 */
final class Popup {
    int     state;
    private int x;
    private int y;
    private String text;
    private int startTick;

    void start(final int x, final int y, final int amount) {
        this.x = x;
        this.y = y;
        text = String.valueOf(amount);
        startTick = GameScreen.tick;
        state = 1;
    }

    void draw(final Graphics g) {
        final int t = GameScreen.tick - startTick;
        if (t >= 128) {
            state = 0;
            return;
        }
        final GameScreen game = GameScreen.instance;
        final int top = y + (game.ballHeight - game.scoreFont.getHeight()) / 2;
        game.scoreFont.drawString(g, text, x + game.ballWidth / 2, top - t * game.ballHeight / 128, 2);
    }
}
