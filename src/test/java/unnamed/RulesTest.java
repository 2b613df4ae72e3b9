/*
 * Uses JobsTest's offscreen helpers to check single rules, setting the static board by hand before
 * each move and reading the score, the board cells and the cursor fields afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.JobsTest.arrive;
import static unnamed.JobsTest.frames;
import static unnamed.JobsTest.lay;
import static unnamed.JobsTest.move;
import static unnamed.JobsTest.play;
import static unnamed.JobsTest.tap;

import org.junit.Test;

/**
 * The rules the jobs rest on: the path search, the score table, the cursor's wrap, the sines.
 */
public class RulesTest {

    @Test
    public void pathsGoAroundPiecesAndAWalledPieceStays() {
        final GameScreen game = play(0);
        // (0, 0) is walled in by colour 1 at (1, 0) and (0, 1), so the send to (3, 3) cannot
        // happen: after 50 frames the piece, the empty target and the selection are all unchanged.
        lay("01..", "1...", "....", "....");
        tap(game, 0, 0);
        tap(game, 3, 3);
        frames(game, 50);
        assertEquals(0, GameScreen.board[0][0]);
        assertEquals(-1, GameScreen.board[3][3]);
        assertEquals(0, game.selectedCol);

        lay("01..", ".1..", "....", "...."); // (0, 0) stays selected; the way is round column 1
        tap(game, 2, 0);
        arrive(game);
        assertEquals(-1, GameScreen.board[0][0]);
        assertEquals(0, GameScreen.board[2][0]);
    }

    @Test
    public void eachLevelScoresARunByItsLength() {
        final int[][] easy = {{3, 10}, {4, 40}};
        final int[][] normal = {{4, 10}, {5, 50}, {6, 150}};
        final int[][] hard = {{4, 100}, {5, 300}, {6, 700}};
        final int[][][] levels = {easy, normal, hard};
        for (int level = 0; level < 3; ++level) {
            for (int i = 0; i < levels[level].length; ++i) {
                final int run = levels[level][i][0];
                final GameScreen game = play(level);
                for (int col = 0; col < GameScreen.columns; ++col) {
                    for (int row = 0; row < GameScreen.rows; ++row) {
                        // Fills row 0 from column 0 to run - 2 with colour 0; for example a run of
                        // 4 fills columns 0 to 2, and moving the piece at (3, 1) to (3, 0)
                        // completes the run, worth 100 points on Hard.
                        GameScreen.board[col][row] = col < run - 1 && row == 0 ? 0 : -1;
                    }
                }
                GameScreen.board[run - 1][1] = 0;
                GameScreen.board[0][GameScreen.rows - 1] = 1; // keeps the board from emptying
                move(game, run - 1, 1, run - 1, 0);
                assertEquals("level " + level + ", run " + run, levels[level][i][1], game.score);
                assertEquals(-1, GameScreen.board[0][0]);
            }
        }
    }

    @Test
    public void theCursorWrapsAtTheEdges() {
        final GameScreen game = play(1);
        // Left from column 0 wraps to column 5 on the 6-column Normal board.
        game.onKey(0x02);
        assertEquals(5, game.cursorCol);
        // 32768 = 1 << 15 is KEY_NUM6, right, which wraps column 5 to 0; 2048 = 1 << 11 is
        // KEY_NUM2, up, which wraps row 0 to 5; the repeated DOWN then wraps row 5 back to 0.
        game.onKey(32768);
        assertEquals(0, game.cursorCol);
        game.onKey(2048);
        assertEquals(5, game.cursorRow);
        game.onKey(0x10 | 0x100000);
        assertEquals(0, game.cursorRow);
    }

    @Test
    public void theSineTablePeaksAtAQuarterAndWraps() {
        new GameScreen(0);
        // A turn is 256 steps: 64 is a quarter turn at about 255, 192 is its negative, and 260
        // matches 4 because the index wraps.
        assertEquals(0, GameScreen.sinLookup(0));
        assertTrue(Math.abs(GameScreen.sinLookup(64) - 255) <= 3);
        assertEquals(-GameScreen.sinLookup(64), GameScreen.sinLookup(192));
        assertEquals(GameScreen.sinLookup(4), GameScreen.sinLookup(260));
        assertTrue(GameScreen.sinLookup(-1) < 0);
    }
}
