package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A new piece dropping from above the screen to its cell; on arrival it is put on the board.
 */
final class Mover {
    private static final int DURATION = 96; // ticks, under 0.4 s
    int     state;
    private int x;
    private int y;
    private int color;
    private int col;
    private int row;
    private int startTick;

    void start(final int x, final int y, final int color, final int col, final int row) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.col = col;
        this.row = row;
        startTick = GameScreen.tick;
        state = 1;
    }

    void draw(final Graphics g) {
        final Sprites.Sprite sprite = GameScreen.ballSprites[color];
        final int left = DURATION - (GameScreen.tick - startTick);
        if (left <= 0) {
            GameScreen.board[col][row] = color;
            state = 0;
            sprite.draw(g, 0, x, y);
        }
        else {
            sprite.draw(g, 0, x, y - (y + sprite.height) * left / DURATION);
        }
    }
}
