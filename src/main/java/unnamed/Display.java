/*
 * Runs a GameScreen on a full-screen canvas: showNotify starts a thread that repaints and then
 * sleeps 40 ms for as long as running is set. Each paint draws the optional Background bar, then
 * passes GameScreen.render the milliseconds since the previous paint. Key presses and repeats
 * become game codes through gameCode, with repeats marked by 0x100000, and taps go to onPointer
 * unchanged. When render returns -1 the loop stops and the MIDlet's level list comes back.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that runs a GameScreen: a frame about every 40 ms, keys and taps passed
 * on in the codes that GameScreen.onKey reads.
 */
public final class Display extends Canvas implements Runnable {

    /**
     * Set from the canvas size when a Display is built and read by Background; being static, the
     * size of the latest Display built is the one in effect.
     */
    public static int       width;
    public static int       height;
    private final GameMIDlet midlet;
    private final GameScreen game;
    private long            lastFrame;
    /**
     * Written by the UI callbacks and read by the frame thread, hence volatile.
     */
    private volatile boolean running;

    public Display(final GameMIDlet midlet, final GameScreen game) {
        this.midlet = midlet;
        this.game = game;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    /**
     * Reads a classpath resource whole, or returns null when there is none.
     */
    public static byte[] loadResource(final String name) {
        final InputStream in = Display.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        try {
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    protected void showNotify() {
        running = true;
        // Restarts the clock so that the first paint after showing does not count the time spent
        // hidden.
        lastFrame = System.currentTimeMillis();
        new Thread(this).start();
    }

    protected void hideNotify() {
        running = false;
    }

    public void run() {
        while (running) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(40);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(final Graphics g) {
        final long now = System.currentTimeMillis();
        final int ms = (int) (now - lastFrame);
        lastFrame = now;
        if (Background.enabled) {
            Background.draw(g);
        }
        // -1 means the game is over; testing running as well makes showLevels run once, even if
        // another paint comes before the loop sees the flag.
        if (game.render(g, ms, 0) == -1 && running) {
            running = false;
            midlet.showLevels();
        }
    }

    protected void keyPressed(final int keyCode) {
        final int code = gameCode(keyCode);
        if (code != 0) {
            game.onKey(code);
        }
    }

    protected void keyRepeated(final int keyCode) {
        final int code = gameCode(keyCode);
        if (code != 0) {
            // A held right key, for example, arrives as 0x04 | 0x100000 = 0x100004.
            game.onKey(code | 0x100000);
        }
    }

    protected void pointerPressed(final int x, final int y) {
        game.onPointer(x, y);
    }

    /**
     * Number keys give 1 << (9 + digit); the game actions give 0x01 to 0x10; others give 0.
     */
    private int gameCode(final int keyCode) {
        // Number keys are tested first, so they keep their own codes even where the device also
        // maps them to game actions; for example KEY_NUM5 gives 1 << 14 = 16384 and KEY_NUM9 gives
        // 1 << 18.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (9 + keyCode - KEY_NUM0);
        }
        switch (getGameAction(keyCode)) {
        case FIRE:
            return 0x01;
        case LEFT:
            return 0x02;
        case RIGHT:
            return 0x04;
        case UP:
            return 0x08;
        case DOWN:
            return 0x10;
        default:
            return 0;
        }
    }
}
