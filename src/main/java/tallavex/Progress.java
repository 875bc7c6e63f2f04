package tallavex;

/** The step a progress display has reached; Config.resetState puts it back to 0 at start. */
public class Progress {
    /**
     * Static, so one step is shared by every screen that reads it.
     */
    static int step;
}
