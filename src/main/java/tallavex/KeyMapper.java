package tallavex;

/** Key and redraw state the screens share. */
public class KeyMapper {
    // Set when the pointer is released off the touch keys: the next paint redraws only the pad
    static boolean repaintRequested;
    // Last choice on the picture-mode screen (BitDepthCanvas)
    static int selectedDepth;
}
