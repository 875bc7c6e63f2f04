package tallavex;

/** Frame position and frame count; Config.resetState starts them at frame 1 of 1. */
public class FrameCounter {
    /**
     * Both counters stay 0 until Config.resetState runs.
     */
    static int current;
    static int total;
}
