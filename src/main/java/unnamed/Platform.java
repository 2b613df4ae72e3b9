package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Sound: players made from WAV resources, one playing at a time. Where the device has no sound,
 * the media errors are dropped and the game goes on.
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

    public Player loadSound(final String name) {
        try {
            return Manager.createPlayer(Platform.class.getResourceAsStream(name + ".wav"), "audio/x-wav");
        }
        catch (IOException e) {
            return null;
        }
        catch (MediaException e) {
            return null;
        }
        catch (IllegalArgumentException e) {
            // the emulator's Java Sound has no line to play on
            return null;
        }
    }

    public void play(final Object sound, final int loops) {
        if (sound == null) {
            return;
        }
        playing = (Player) sound;
        try {
            playing.setMediaTime(0);
            playing.setLoopCount(loops);
            playing.start();
        }
        catch (MediaException e) {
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
