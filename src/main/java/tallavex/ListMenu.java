package tallavex;

/** A one-line menu of items that Draw shows and steps through (mode choice, menu tabs). */
public class ListMenu {
    /**
     * Starts empty. selected indexes items.
     */
    String[] items = new String[0];
    int selected;
}
