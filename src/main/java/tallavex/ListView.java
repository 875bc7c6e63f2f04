package tallavex;

import javax.microedition.lcdui.Image;

/** A scrolling list that Draw fills, draws and moves through (file, message and menu lists). */
public class ListView {
    /**
     * The item under the cursor is selectedRow + selectedCol, as Page.select sets them.
     */
    String[] items = new String[0];
    // Icons drawn before the items (the file list), or null
    Image[] itemIcons;
    // Items that can be chosen; the others are drawn grey
    boolean[] enabledCells = new boolean[0];
    // Rows shown on one page
    int rows = 1;
    // First row shown, and the cursor's row on the page
    int selectedRow, selectedCol;
}
