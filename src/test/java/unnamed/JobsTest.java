/*
 * Drives the game end to end in two ways: pick goes through the MIDlet in the emulator's headless
 * device, while play renders a GameScreen offscreen, so each frame is under the test's control.
 * lay, tap, move and arrive set the static board and feed input in board coordinates, and count
 * and pieces read back the active effects and the occupied cells. Each test lays out its own board
 * after play or pick.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One test a job of the game, each through the MIDlet, the canvas or GameScreen as they join.
 */
public class JobsTest {

    static GameMIDlet   midlet;
    static Graphics     g;

    /** Starts the MIDlet in the emulator's headless device once; the level list shows. */
    static void start() {
        if (midlet == null) {
            // Launched only once, guarded by midlet being null, and reused by every later test.
            Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            g = Image.createImage(176, 220).getGraphics();
        }
        // Reset on every call, since Display's constructor and tests such as the one setting
        // height to 160 change these statics.
        Display.width = 176;
        Display.height = 220;
    }

    static javax.microedition.lcdui.Displayable current() {
        return javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
    }

    /** Picks a level from the MIDlet's list; the emulator's frame loop plays the game. */
    static GameScreen pick(final int level) throws InterruptedException {
        start();
        // Waits up to 100 × 20 ms = 2 s for the level list to be current.
        for (int i = 0; i < 100 && !(current() instanceof List); ++i) {
            Thread.sleep(20);
        }
        final List levels = (List) current();
        levels.setSelectedIndex(level, true);
        // Calls the listener directly, as if Select had been pressed on the chosen entry.
        midlet.commandAction(List.SELECT_COMMAND, levels);
        // Read right after commandAction, which has just built the new GameScreen.
        final GameScreen game = GameScreen.instance;
        // the first render has made the board once the first new piece drops
        for (int i = 0; i < 100 && (game.movers == null || game.movers[0].state == 0); ++i) {
            Thread.sleep(20);
        }
        return game;
    }

    /** A game of the level on an offscreen screen, played through READY-GO in 40 ms frames. */
    static GameScreen play(final int level) {
        start();
        final GameScreen game = new GameScreen(0);
        game.setDifficulty(level);
        // 95 frames of 40 ms, 3.8 s of game time.
        frames(game, 95);
        return game;
    }

    static void frames(final GameScreen game, final int n) {
        for (int i = 0; i < n; ++i) {
            game.render(g, 40, 0);
        }
    }

    /** Lays out the board, a string a row: '.' empty, a digit a colour. */
    static void lay(final String... rows) {
        for (int row = 0; row < rows.length; ++row) {
            for (int col = 0; col < rows[row].length(); ++col) {
                final char c = rows[row].charAt(col);
                // Strings are rows and characters are columns, so lay("1..") sets board[0][0] to
                // 1; cells beyond the strings keep their values.
                GameScreen.board[col][row] = c == '.' ? -1 : c - '0';
            }
        }
    }

    static void tap(final GameScreen game, final int col, final int row) {
        // The board is centred across the 176-pixel width and starts 220 / 64 = 3 pixels down; on
        // Easy a cellWidth of 44 makes x0 0, so the centre of column 1 is at x 66.
        final int x0 = (176 - GameScreen.columns * game.cellWidth) / 2;
        game.onPointer(x0 + col * game.cellWidth + game.cellWidth / 2,
            220 / 64 + row * game.cellHeight + game.cellHeight / 2);
    }

    /** Taps a piece, then a cell, and renders until the piece has arrived there. */
    static void move(final GameScreen game, final int fromCol, final int fromRow, final int toCol,
        final int toRow) {
        tap(game, fromCol, fromRow);
        tap(game, toCol, toRow);
        arrive(game);
    }

    /** Renders until the selected piece has arrived, and no further. */
    static void arrive(final GameScreen game) {
        // selectedCol goes back to -1 when the selection clears; the 300-frame cap keeps an
        // unreachable target from hanging the test.
        for (int i = 0; i < 300 && game.selectedCol != -1; ++i) {
            game.render(g, 40, 0);
        }
    }

    static int count(final Object[] pool) {
        int n = 0;
        for (int i = 0; i < pool.length; ++i) {
            // A pool holds Mover, Popup or Explosion objects, and state 1 marks an active one.
            if (pool[i] instanceof Mover && ((Mover) pool[i]).state == 1
                || pool[i] instanceof Popup && ((Popup) pool[i]).state == 1
                || pool[i] instanceof Explosion && ((Explosion) pool[i]).state == 1) {
                ++n;
            }
        }
        return n;
    }

    static int pieces() {
        int n = 0;
        for (int col = 0; col < GameScreen.columns; ++col) {
            for (int row = 0; row < GameScreen.rows; ++row) {
                n += GameScreen.board[col][row] == -1 ? 0 : 1;
            }
        }
        return n;
    }

    @Test
    public void levelChoiceSetsTheBoardBeforeTheFirstRender() throws InterruptedException {
        // Easy has a 4x4 board and the other levels 6x6, so cellWidth is 176 / 4 = 44 or 176 / 6 =
        // 29.
        final int[] sizes = {4, 6, 6};
        for (int level = 0; level < 3; ++level) {
            final GameScreen game = pick(level);
            assertTrue(current() instanceof Display);
            assertEquals(level, game.difficulty);
            assertEquals(sizes[level], GameScreen.board.length);
            assertEquals(176 / sizes[level], game.cellWidth);
            // Brings the list back so that the next pick finds it.
            midlet.showLevels();
        }
    }

    @Test
    public void newGameLandsThreePiecesAndPlaysAfterReadyGo() {
        start();
        final GameScreen game = new GameScreen(0);
        game.setDifficulty(2);
        frames(game, 80); // 800 ticks: GO is still showing
        assertEquals(3, pieces());
        // While GO shows, the right key leaves cursorCol at 0; 15 frames later the same key moves
        // it to 1.
        game.onKey(0x04);
        assertEquals(0, game.cursorCol);
        frames(game, 15);
        game.onKey(0x04);
        assertEquals(1, game.cursorCol);
    }

    @Test
    public void keysMoveTheCursorAndSendTheSelectedPiece() {
        final GameScreen game = play(0);
        final Display canvas = new Display(midlet, game);
        lay("....", "2...", "....", "....");
        // DOWN then FIRE, from the cursor's start at (0, 0), select the piece at (0, 1).
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(0, game.selectedCol);
        assertEquals(1, game.selectedRow);
        // Number keys act as moves: 6 pressed and then repeated goes right twice, 8 goes down and
        // 5 sends the piece to (2, 2).
        canvas.keyPressed(Canvas.KEY_NUM6);
        canvas.keyRepeated(Canvas.KEY_NUM6);
        canvas.keyPressed(Canvas.KEY_NUM8);
        canvas.keyPressed(Canvas.KEY_NUM5);
        arrive(game);
        assertEquals(2, GameScreen.board[2][2]);
        assertEquals(-1, GameScreen.board[0][1]);
        frames(game, 15); // the new pieces land
        lay("....", "....", "..2.", "....");
        Display.height = 160; // a screen less than 176 pixels tall still moves pieces
        // 5 picks up the piece at (2, 2), where the cursor was left, 4 moves left and 5 sends it
        // to (1, 2).
        canvas.keyPressed(Canvas.KEY_NUM5);
        canvas.keyPressed(Canvas.KEY_NUM4);
        canvas.keyPressed(Canvas.KEY_NUM5);
        arrive(game);
        assertEquals(2, GameScreen.board[1][2]);
    }

    @Test
    public void tapsSelectAndSendAndTapsOffTheBoardDoNothing() {
        final GameScreen game = play(1);
        lay("......", "......", "......", "......", "......", "3.....");
        // The tap selects the piece at (0, 5) and hides the cursor, which shows as cursorCol -1.
        tap(game, 0, 5);
        assertEquals(-1, game.cursorCol);
        assertEquals(5, game.selectedRow);
        game.onPointer(100, 1); // above the board, over column 3
        game.onPointer(175, 219); // under the board
        frames(game, 5);
        assertEquals(3, GameScreen.board[0][5]);
        tap(game, 3, 0);
        arrive(game);
        assertEquals(3, GameScreen.board[3][0]);
        frames(game, 15); // the new pieces land; play goes on
        game.onKey(0x04);
        assertEquals(1, game.cursorCol);
    }

    @Test
    public void aDiagonalOfFourScoresFortyOnceAndAnEmptyBoardRefills() {
        final GameScreen game = play(0);
        // Colour 1 sits at (0, 0), (1, 1), (2, 2) and (3, 0); moving (3, 0) to (3, 3) completes
        // the diagonal, which scores 40 on Easy with one popup and four explosions, and leaves an
        // empty board that three new drops refill.
        lay("1..1", ".1..", "..1.", "....");
        move(game, 3, 0, 3, 3);
        assertEquals(40, game.score);
        assertEquals(1, count(game.popups));
        assertEquals(4, count(game.sparks));
        assertEquals(0, pieces());
        assertEquals(3, count(game.movers));
        frames(game, 15);
        final int before = game.score;
        lay("2...", "..2.", ".2..", "2...");
        move(game, 0, 0, 3, 0); // top right to bottom left
        assertEquals(before + 40, game.score);
    }

    @Test
    public void aMoveThatClearsNothingBringsThreePiecesWhoseLinesClear() {
        final GameScreen game = play(0);
        lay("0...", "....", "....", "123.");
        // (0, 0) to (1, 1) makes no line, so three drops start, and the board holds four pieces
        // until they land.
        move(game, 0, 0, 1, 1);
        assertEquals(4, pieces());
        assertEquals(3, count(game.movers));
        lay("....", ".0..", "....", "111."); // a line that the landing completes
        frames(game, 15);
        assertEquals(0, count(game.movers));
        assertEquals(-1, GameScreen.board[0][3]);
        // At least 10, the Easy score for a run of three.
        assertTrue(game.score >= 10);
    }

    @Test
    public void aFullBoardEndsTheGameAndFireShowsTheLevelsAgain() throws InterruptedException {
        final GameScreen game = pick(0);
        final Display canvas = (Display) current();
        lay("0123", "1230", "2301", "3012");
        // Presses 5 every 50 ms, for up to 7.5 s, until the canvas is replaced; Display.paint
        // calls showLevels once render returns -1.
        for (int i = 0; i < 150 && current() == canvas; ++i) {
            Thread.sleep(50);
            canvas.keyPressed(Canvas.KEY_NUM5);
        }
        assertTrue(game.exitRequested);
        assertNotSame(canvas, current());
        assertSame(List.class, current().getClass());
    }
}
