package tallavex;

/** The display's backlight: keeps it lit through MIDP's Display.flashBacklight. */
public class Backlight {

    static void keepOn() {
        // Integer.MAX_VALUE milliseconds, so the light stays on instead of flashing briefly.
        TallaVex.display.flashBacklight(Integer.MAX_VALUE);
    }
}
