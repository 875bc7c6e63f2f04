// Stand-in for the phone's MMAPI (JSR-135) Manager, which MicroEmulator lacks for video: it makes a PatternPlayer.
package javax.microedition.media;

import java.io.IOException;

/**
 * Hands out players for the camera ("capture://video") and for video files ("file:///…"). Both
 * are PatternPlayers, whose frames are a test pattern they draw themselves.
 */
public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException();
        }
        if (locator.startsWith("capture://video") || locator.startsWith("file:")) {
            return new PatternPlayer(locator);
        }
        throw new MediaException("No player for " + locator);
    }
}
