/*
 * Shows a level list and, on a selection, starts a game on a new Display; Display calls showLevels
 * to bring the list back when a game ends.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The start: a list of the three levels; picking one plays a game, and game over brings the list
 * back.
 */
public final class GameMIDlet extends MIDlet implements CommandListener {

    private final List      levels = new List("Level", List.IMPLICIT,
        new String[] {"Easy", "Normal", "Hard"}, null);
    private final Command   exit   = new Command("Exit", Command.EXIT, 1);

    public GameMIDlet() {
        levels.addCommand(exit);
        levels.setCommandListener(this);
    }

    protected void startApp() {
        showLevels();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }

    void showLevels() {
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(levels);
    }

    public void commandAction(final Command c, final Displayable d) {
        if (c == exit) {
            destroyApp(true);
            notifyDestroyed();
        }
        else if (c == List.SELECT_COMMAND) {
            // The difficulty is set before the canvas exists, so the board for the chosen level
            // (Easy 0, Normal 1, Hard 2) is ready before the first render.
            final GameScreen game = new GameScreen(0);
            game.setDifficulty(levels.getSelectedIndex());
            // A fresh Display is made for each game; becoming current triggers its showNotify,
            // which starts the frame loop.
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(new Display(this, game));
        }
    }
}
