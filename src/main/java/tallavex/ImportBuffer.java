package tallavex;

/**
 * The encoded picture (the bytes of a camera snapshot) waiting for PaintCanvas2's action 12,
 * which scales it into the editor and then drops it.
 */
public class ImportBuffer {
    /**
     * Holds the whole encoded file, not decoded pixels.
     */
    static byte[] imageData;
}
