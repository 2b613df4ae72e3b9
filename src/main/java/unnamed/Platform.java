package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Sound: WAV resources, each play on a player of its own, one playing at a time. Where the device
 * has no sound, the media errors are dropped and the game goes on.
 */
public final class Platform {

    private static Platform instance;
    private Player          playing;

    public static Platform getInstance() {
        if (instance == null) {
            instance = new Platform();
        }
        return instance;
    }

    /** The WAV's bytes, or null where the resource is missing. */
    public Object loadSound(final String name) {
        return Display.loadResource(name + ".wav");
    }

    public void play(final Object sound, final int loops) {
        if (sound == null) {
            return;
        }
        // the emulator's player closes when its clip stops, so each play gets a new one
        try {
            playing = Manager.createPlayer(new ByteArrayInputStream((byte[]) sound), "audio/x-wav");
            // a new player plays once; the emulator's setLoopCount(1) would play twice
            if (loops != 1) {
                playing.setLoopCount(loops);
            }
            playing.start();
        }
        catch (IOException e) {
            playing = null;
        }
        catch (MediaException e) {
            playing = null;
        }
        catch (IllegalArgumentException e) {
            // the emulator's Java Sound has no line to play on
            playing = null;
        }
    }

    public void stop() {
        if (playing == null) {
            return;
        }
        try {
            playing.stop();
        }
        catch (MediaException e) {
            playing = null;
        }
    }
}
