package tallavex;

/**
 * The control setting kept in settings record 4: while swapKeys is false the editor exchanges the
 * digit keys 2, 4, 6, 8 with the joystick codes.
 */
public class Flags {
    /**
     * A static boolean starts false, so the exchange is active until the setting is loaded.
     */
    static boolean swapKeys;
}
