/*
 * Shows one of ten list screens picked by the static mode, builds the rows into the shared
 * renderer during paint, and turns the chosen row into a command string plus flags stored in
 * PaintCanvas3 before switching the display back to TallaVex.screenController. paint rebuilds the
 * list only while needsRedraw is set. keyPressed reads the current cell through Draw.cellIndex and
 * either moves the list, changes the group shown in mode 1, opens a help Page, selects a row or
 * cancels. Held navigation keys go through keyRepeated, which starts a RepeatTask timer gated by
 * paintDone so that a new step fires only after the last repaint ends. Cursor positions are kept
 * in static fields so that each list reopens on the row it was left on.
 */
package tallavex;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen J2ME canvas that shows one of several list menus chosen by the static mode, turns
 * key and touch input into a pending command string, and then hands the display back to
 * TallaVex.screenController.
 */
public class PaintCanvas6
extends Canvas
implements CommandListener {
    /**
     * Picks the list screen, 1 to 10, that paint builds and keyPressed interprets. It must be set
     * before the canvas is shown, because paint reads it only while needsRedraw is set.
     */
    static int mode;
    static Calendar calendar;
    /**
     * Titles used when StringTable.language is 0. The English titles that follow are used for any
     * other language value.
     */
    static String mainMenuTitle = "\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e";
    static String commandsTitle = "\u041a\u043e\u043c\u0430\u043d\u0434\u044b";
    static String conversionTitle = "32x32=>16x64";
    static String extraEffectsTitle = "\u0414\u043e\u043f.\u044d\u0444\u0444\u0435\u043a\u0442\u044b";
    static String openAsTitle = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043a\u0430\u043a";
    static String saveAsTitle = "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043a\u0430\u043a";
    static String marksLabel = "\u041c\u0435\u0442\u043a\u0438";
    static String transparencyLabel = "\u041f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u043e\u0441\u0442\u044c";
    static String backColorLabel = "\u0426\u0432\u0435\u0442 \u0444\u043e\u043d\u0430";
    static String baseLabel = "\u0411\u0430\u0437\u043e\u0432\u044b\u0439: ";
    static String mainMenuText = "Main Menu";
    static String commandsText = "Commands";
    static String conversionText = "32x32=>16x64";
    static String extraEffectsText = "Add.effects";
    static String openAsText = "Open as";
    static String saveAsText = "Save as";
    static String marksText = "Marks";
    static String transparencyText = "Transparency";
    static String backColorText = "Back color";
    static String baseText = "Base: ";
    /**
     * Index of the group shown in mode 1, kept within 0 to mainMenuItems.length - 1 by the
     * wrap-around in keyPressed. paint resets it to 0 and then, in mode 1, restores it from
     * mainMenuIndex.
     */
    static int menuIndex = 0;
    static int[] values = new int[10];
    static int[] levels = new int[10];
    static int[] steps = new int[10];
    static boolean[] enabledFlags = new boolean[10];
    /**
     * Per-group enabled flags used when PaintCanvas3.colorByGrid is true. Row i must stay the same
     * length as menuItemsMain[i] and menuItemsEnglish[i] (4, 9, 5, 5, 16 and 6 entries), since
     * Draw.setListItems pairs labels and flags by index.
     */
    static boolean[][] menuEnabledFull = new boolean[][]{new boolean[]{true, true, true, true}, {true, true, true, true, true, true, true, true, true}, {true, true, true, true, true}, {true, true, true, true, true}, {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true}, new boolean[]{true, true, true, true, true, true}};
    /**
     * Enabled flags used when PaintCanvas3.colorByGrid is false. They match the full table except
     * that group 2 starts with three disabled items and group 4 with one. Disabled cells cannot be
     * selected, because keyPressed checks renderer.enabledCells first.
     */
    static boolean[][] menuEnabledMain = new boolean[][]{new boolean[]{true, true, true, true}, {true, true, true, true, true, true, true, true, true}, {false, false, false, true, true}, {true, true, true, true, true}, {false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true}, new boolean[]{true, true, true, true, true, true}};
    /**
     * Item labels for the six mode 1 groups. A selected label is copied as is into
     * PaintCanvas3.pendingCommand whatever the display language, so these literals also serve as
     * command names, and the English table is only shown.
     */
    static String[][] menuItemsMain = new String[][]{new String[]{"\u0412\u044b\u0445\u043e\u0434 \u0438\u0437 \u043f\u0440\u043e\u0433\u0438", "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0444\u0430\u0439\u043b", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c...", "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c..."}, new String[]{"\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0448\u0440\u0438\u0444\u0442", "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0448\u0440\u0438\u0444\u0442", "\u041e\u0431\u0437\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430", "\u0420\u0430\u0437\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430", "\u0421\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430", "\u0418\u0437\u0432\u043b\u0435\u0447\u044c FP", "\u0423\u0434\u0430\u043b\u0438\u0442\u044c BMP-\u0431\u0443\u043a\u0432\u044b", "\u0420\u0430\u0437\u0431\u043e\u0440 \u041c\u043e\u0431\u0428\u0440\u0438\u0444\u0442\u0430", "\u041c\u043e\u0437\u0430\u0438\u043a\u0430 BMP-\u0431\u0443\u043a\u0432"}, new String[]{"\u0421\u0431\u043e\u0440 \u0430\u043d\u0438\u043c.GIF", "\u0420\u0430\u0437\u0431\u043e\u0440 \u0430\u043d\u0438\u043c.GIF", "BMPs->GIFs", "???->BMP24", "\u0421\u043d\u044f\u0442\u044c 3GP/MP4 \u043a\u0430\u0434\u0440"}, new String[]{"\u0420\u0438\u0441\u0443\u043d\u043e\u043a<->\u0411\u0443\u0444\u0435\u0440", "\u041d\u0430\u043b\u043e\u0436\u0438\u0442\u044c \u0430\u043b\u044c\u0444\u0443", "\u0417\u0430\u0445\u0432\u0430\u0442 \u0434\u043b\u044f \u0432\u0441\u0442\u0430\u0432\u043a\u0438", "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u0445\u0432\u0430\u0442", "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043c\u0430\u0441\u043a\u0443"}, new String[]{"\u0422\u0438\u043f \u0440\u0438\u0441\u0443\u043d\u043a\u0430", "\u0422\u0438\u043f \u043a\u0443\u0440\u0441\u043e\u0440\u0430", "\u0427\u0438\u0441\u0442\u043a\u0430 \u043f\u0430\u043c\u044f\u0442\u0438", "\u0410\u0432\u0442\u043e\u0447\u0438\u0441\u0442\u043a\u0430", "\u0418\u043d\u0434\u0438\u043a\u0430\u0442\u043e\u0440\u044b", "\u041d\u0430\u0447\u0430\u043b\u043e \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442", "\u0427\u0435\u043c \u0440\u0438\u0441\u0443\u0435\u043c...", "\u0411\u0430\u0437\u043e\u0432\u044b\u0439 \u0434\u0438\u0441\u043a", "\u0428\u0440\u0438\u0444\u0442 \u043e\u043a\u043e\u043d", "3D-\u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441", "\u041e\u0431\u0440\u0430\u0437\u044b \u0444\u0438\u0433\u0443\u0440", "\u0423\u043b\u0443\u0447\u0448\u0438\u0442\u044c \u044d\u043b\u043b\u0438\u043f\u0441\u044b", "\u0421\u043e\u0432\u0435\u0442\u044b \u043f\u0440\u0438 \u0441\u0442\u0430\u0440\u0442\u0435", "\u0410\u0432\u0442\u043e\u043c\u0430\u0441\u0448\u0442\u0430\u0431", "\u0421\u0435\u0442\u043a\u0430", "To English"}, new String[]{"\u041f\u043e\u043c\u043e\u0449\u044c:\u0418\u043d\u0434\u0435\u043a\u0441", "\u041f\u043e\u043c\u043e\u0449\u044c:\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f", "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435", "\u041e\u0431\u044a\u0435\u043c \u043f\u0430\u043c\u044f\u0442\u0438", "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430", "\u0413\u0430\u043b\u0435\u0440\u0435\u044f PC"}};
    /**
     * Group names handed to listMenu in mode 1. The length, 6, sets the wrap point for the left
     * and right keys in keyPressed.
     */
    static String[] mainMenuItems = new String[]{"\u0424\u0430\u0439\u043b", "\u0428\u0440\u0438\u0444\u0442\u044b", "\u041e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430", "\u0410\u043b\u044c\u0444\u0430", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "\u0421\u043f\u0440\u0430\u0432\u043a\u0430"};
    /**
     * Mode 2 labels. As with mode 1, the label at the selected index becomes the pending command
     * even when processingNames is the one displayed.
     */
    static String[] processingItems = new String[]{"\u041b\u0443\u043f\u0430", "\u041f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u043e\u0441\u0442\u044c", "\u0421\u043a\u0440\u0443\u0433\u043b\u0435\u043d\u0438\u0435", "\u0410\u0434\u0430\u043f\u0442\u0430\u0446\u0438\u044f", "\u041f\u043e\u0434\u0431\u043e\u0440 \u0446\u0432\u0435\u0442\u0430", "\u041c\u0435\u0442\u043a\u0438", "\u0424\u0440\u0430\u0433\u043c\u0435\u043d\u0442", "\u0423\u0431\u0440\u0430\u0442\u044c \u0446\u0432\u0435\u0442", "\u0423\u043c\u0435\u043d\u044c\u0448\u0438\u0442\u044c \u0411/\u0422", "\u0412 \u043a\u043e\u043c\u043f\u0430\u0440\u0430\u0442\u043e\u0440", "\u0422\u043e\u043b\u0449\u0438\u043d\u0430 \u043b\u0438\u043d\u0438\u0439", "\u0422\u0438\u043f \u043b\u0438\u043d\u0438\u0438", "\u041a\u043e\u043f\u0438\u044f", "\u041f\u043b\u0435\u0435\u0440 BMX", "\u0420\u0430\u0437\u043c\u0435\u0440 \u0445\u043e\u043b\u0441\u0442\u0430", "\u0420\u0430\u0437\u043c\u0435\u0440 \u0440\u0430\u0441\u0442\u0440\u0430", "\u0428\u0438\u0440\u043e\u043a\u0438\u0439 \u044d\u043a\u0440\u0430\u043d", "\u0426\u0435\u043d\u0442\u0440\u043e\u0432\u043a\u0430", "Native-\u043c\u0435\u043d\u044e", "\u0424\u043e\u0442\u043e", "\u0411\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430", "\u041f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440"};
    /**
     * Mode 2 enabled flags when colorByGrid is true. The array must keep the same length as
     * processingItems.
     */
    static boolean[] processingEnabledFull = new boolean[]{true, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
    /**
     * Mode 2 enabled flags when colorByGrid is false. Index i has to describe the same entry as
     * processingItems[i].
     */
    static boolean[] processingEnabledSmall = new boolean[]{true, true, true, false, false, true, true, false, false, true, true, true, false, false, true, true, true, true, true, true, true, true};
    /**
     * Mode 3 labels, also used directly as the command name on selection.
     */
    static String[] conversionItems = new String[]{"\u042d\u043a\u0441\u043f\u043e\u0440\u0442", "\u041a\u043e\u043f\u0438\u044f 16\u044564", "\u041f\u043b\u0435\u0435\u0440 16x64", "\u0420\u0430\u0437\u0431\u0438\u0442\u044c"};
    /**
     * Mode 4 labels, also used as the command name. Their index is the cell used to look up help
     * through Page.pageTable[9].
     */
    static String[] effectNames = new String[]{"\u0417\u0432\u0435\u0437\u0434\u044b", "\u0416\u0430\u0440\u0430", "\u0421\u043d\u0435\u0433", "\u041f\u043b\u0430\u043c\u044f", "\u0410\u0434\u0441\u043a\u0438\u0439 \u043e\u0433\u043e\u043d\u044c", "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u0435", "\u0421\u0435\u043f\u0438\u044f", "\u0421\u0435\u0440\u043e\u0441\u0442\u044c", "\u0420\u0435\u043b\u044c\u0435\u0444", "\u0420\u0435\u0437\u043a\u043e\u0441\u0442\u044c", "\u0421\u043f\u0440\u0435\u0439", "\u0426\u0432\u0435\u0442\u043e\u0437\u0430\u043c\u0435\u043d\u0430", "\u041e\u0431\u043c\u0435\u043d \u043a\u0430\u043d\u0430\u043b\u043e\u0432"};
    /**
     * Mode 8 labels, also used as command names. The mode 8 title adds PaintCanvas3.markCount out
     * of 100.
     */
    static String[] marksItems = new String[]{"+ \u0413\u043e\u0440\u0438\u0437.\u043c\u0435\u0442\u043a\u0443", "+ \u0412\u0435\u0440\u0442.\u043c\u0435\u0442\u043a\u0443", "+ \u041a\u0440\u0435\u0441\u0442.\u043c\u0435\u0442\u043a\u0443", "- \u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044e\u044e", "- \u0412\u0441\u0435 \u043c\u0435\u0442\u043a\u0438"};
    /**
     * Mode 9 labels. Selecting one also sets PaintCanvas3.menuCmdL to 2.
     */
    static String[] alphaItems = new String[]{"\u041d\u0435\u0442", "\u0423\u043a\u0430\u0437\u0430\u0442\u044c \u0446\u0432\u0435\u0442", "\u0410\u043b\u044c\u0444\u0430 \u0432 \u0431\u0443\u0444\u0435\u0440\u0435"};
    /**
     * Mode 10 labels. Here only the index matters: the command is a fixed literal, and the chosen
     * index goes to PaintCanvas3.alphaIndex.
     */
    static String[] colorItems = new String[]{"\u0427\u0435\u0440\u043d\u044b\u0439", "\u0411\u0435\u043b\u044b\u0439", "\u041f\u0426", "\u0417\u0426", "\u041a\u043b\u0435\u0442\u043a\u0430"};
    /**
     * English labels for mode 1. They must line up entry for entry with menuItemsMain, because
     * selection always reads the other table at the same index.
     */
    static String[][] menuItemsEnglish = new String[][]{new String[]{"Exit", "Create file", "Open...", "Save..."}, new String[]{"Load font", "Unload font", "Browse font", "Unpack font", "Pack font", "Unpack FP", "Delete BMP-symbols", "Unpack MobFont", "Tile BMP-symbols"}, new String[]{"Pack aniGIF", "Unpack aniGIF", "BMPs->GIFs", "???->BMP24", "3GP/MP4 Snapshot"}, new String[]{"Picture<->CB", "Render alpha", "Capture for paste", "Cancel capture", "Create mask"}, new String[]{"Picture type", "Cursor type", "Memclean", "AutoMemclean", "Progressbars", "ZP Position", "Control setup", "Base disk", "Window font", "3D-interface", "Shape images", "Improve ellipses", "Tip of the day", "Autoscale", "Grid", "To Russian"}, new String[]{"Help:Index", "Help:Last", "Update", "Memory size", "Support", "PC Gallery"}};
    static String[] mainMenuNames = new String[]{"File", "Fonts", "Processing", "Alpha", "Options", "Help"};
    static String[] processingNames = new String[]{"Zoom", "Transparency", "Rounding", "Adaptation", "Interpolation", "Marks", "Crop", "Decrease CLR", "Decrease BPP", "Put-In stack", "Line weight", "Line type", "Frame-Copy", "BMX Player", "Canvas size", "Raster size", "Wide screen", "Centering", "Native-menu", "Camera", "Keys Block", "Pre-View"};
    static String[] conversionNames = new String[]{"Export", "Copy 16\u044564", "Player 16x64", "Explode"};
    static String[] effectNamesEn = new String[]{"Stars", "Hot air", "Snow", "Flame", "HellFire", "Combustion", "Sepia", "Grays", "Stone", "Sharpness", "Spray", "Colorswitch", "Ex-channel"};
    static String[] marksNames = new String[]{"+ Horiz.mark", "+ Vert.mark", "+ Cross mark", "- Last mark", "- All marks"};
    static String[] alphaNames = new String[]{"No", "Define color", "Alpha in Clipboard"};
    static String[] colorNames = new String[]{"Black", "White", "FC", "BC", "Grid"};
    /**
     * Internal name of the format chosen in mode 5 or 6. It is always taken from openFormatNames
     * or saveFormatNames, so the identity comparisons in keyPressed match the same interned
     * literals. A value built at run time would match none of them and would leave the command
     * empty.
     */
    static String selectedFormat = "";
    /**
     * Open formats displayed when the language is not 0. They must stay parallel to
     * openFormatNames, which is what selection reads.
     */
    static String[] openFormats = new String[]{"BMP", "BMP pic+CB", "BMX", "BM 16x64", "GIF", "WBMP", "???", "??? with alpha", "??? to clipboard", "??? pic+CB"};
    /**
     * Internal open format names. keyPressed maps each of the ten entries to a command and to the
     * pendingPaste, toClipboard and withAlpha flags.
     */
    static String[] openFormatNames = new String[]{"BMP", "BMP \u0440\u0438\u0441+\u0431\u0443\u0444", "BMX", "BM 16x64", "GIF", "WBMP", "???", "??? \u0441 \u0430\u043b\u044c\u0444\u043e\u0439", "??? \u0432 \u0431\u0443\u0444\u0435\u0440", "??? \u0440\u0438\u0441+\u0431\u0443\u0444"};
    /**
     * Mode 5 enabled flags when colorByGrid is true.
     */
    static boolean[] openEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true};
    /**
     * Mode 5 flags when colorByGrid is false. Only indices 6 to 9, the "???" entries, are
     * selectable.
     */
    static boolean[] openFlags = new boolean[]{false, false, false, false, false, false, true, true, true, true};
    /**
     * Save formats displayed when the language is not 0, parallel to saveFormatNames.
     */
    static String[] saveFormats = new String[]{"BMP", "BMP pic+CB", "BMX", "BMP24", "BMP24 pic+CB", "GIF", "PNG", "WBMP", "ICO"};
    /**
     * Internal save format names that keyPressed maps to export commands.
     */
    static String[] saveFormatNames = new String[]{"BMP", "BMP \u0440\u0438\u0441+\u0431\u0443\u0444", "BMX", "BMP24", "BMP24 \u0440\u0438\u0441+\u0431\u0443\u0444", "GIF", "PNG", "WBMP", "ICO"};
    /**
     * Mode 6 enabled flags when colorByGrid is true.
     */
    static boolean[] saveEnabled = new boolean[]{true, true, true, true, true, true, true, true, true};
    /**
     * Mode 6 flags when colorByGrid is false. Only BMP24, BMP24 pic+CB and PNG (indices 3, 4 and
     * 6) are enabled.
     */
    static boolean[] saveEnabledSmall = new boolean[]{false, false, false, true, true, false, true, false, false};
    static boolean unusedFlag = false;
    /**
     * List state shared by every instance and by RepeatTask: labels, enabled cells and the
     * selected row and column. paint fills it and keyPressed reads it.
     */
    static ListView renderer = new ListView();
    /**
     * Group menu drawn above the list in mode 1. Its selected entry is kept equal to menuIndex on
     * every paint.
     */
    static ListMenu listMenu = new ListMenu();
    /**
     * When true, the next paint rebuilds the list and restores the saved cursor. It is set by the
     * constructor and by a size change, and cleared after the clock is drawn.
     */
    boolean needsRedraw = true;
    /**
     * Row and column last chosen in mode 5, written back into renderer when the open list is
     * rebuilt.
     */
    static int openSelX = 0;
    static int openSelY = 0;
    /**
     * Row and column last chosen in mode 6.
     */
    static int saveSelX = 0;
    static int saveSelY = 0;
    /**
     * Row and column last chosen in mode 4. They are also saved when key 0 opens help, so the
     * cursor comes back to the same place.
     */
    static int effectSelX = 0;
    static int effectSelY = 0;
    /**
     * Row and column last chosen in mode 1. They are saved on selection and on help.
     */
    static int mainSelX = 0;
    static int mainSelY = 0;
    /**
     * Group in use when mode 1 last saved its cursor. paint copies it into menuIndex so the same
     * group comes back.
     */
    static int mainMenuIndex = 0;
    /**
     * Row and column saved for mode 2, on selection and on help.
     */
    static int fontSelX = 0;
    static int fontSelY = 0;
    /**
     * Timer running RepeatTask every 150 ms while a key is held. stopRepeat cancels it and clears
     * it.
     */
    Timer repeatTimer;
    RepeatTask repeatTask;
    /**
     * Raw key code being repeated. RepeatTask translates it again on each tick.
     */
    static int lastKey = 0;
    /**
     * Set at the end of a full paint and cleared by each RepeatTask tick that runs, so that
     * repeats never outrun drawing. A background-only paint returns early and leaves it unchanged.
     */
    static boolean paintDone = false;
    /**
     * True from the first keyRepeated call until stopRepeat. It keeps further platform repeat
     * events from starting a second timer.
     */
    static boolean repeating = false;
    /**
     * Ticks since the current repeat began. keyRepeated resets it to 0, and RepeatTask compares it
     * with PaintCanvas3.repeatLimit for the hold delay.
     */
    static int repeatCount;

    /**
     * Acts on the key once straight away, then starts a 150 ms timer for the following steps.
     * Later repeat events are ignored until keyReleased calls stopRepeat. The key goes to the list
     * first; if Draw.handleListKey does not use it, it falls back to keyPressed, so held left and
     * right keys keep cycling mode 1 groups.
     */
    public void keyRepeated(int key) {
        if (!repeating) {
            PaintCanvas6.lastKey = key;
            PaintCanvas6.repeatCount = 0;
            if (Draw.handleListKey(renderer, Config.translateKey(key))) {
                this.repaint();
                this.serviceRepaints();
            } else {
                this.keyPressed(PaintCanvas6.lastKey);
            }
            repeating = true;
            this.repeatTimer = new Timer();
            this.repeatTask = new RepeatTask(this);
            this.repeatTimer.schedule(this.repeatTask, 150L, 150L);
        }
    }

    /**
     * Refills the list for the group now in menuIndex, using the same row count that paint
     * computes for mode 1. Example: canvasHeight 320 and lineHeight 20 give rowH 22 and rows (320
     * - 40 - 22 - 6) / 20 = 12. In any other mode it does nothing.
     */
    public void updateMenu() {
        if (mode == 1) {
            int y = 0;
            int rowH = Draw.lineHeight() + 2;
            int rows = (PaintCanvas3.canvasHeight - Draw.lineHeight() * 2 - rowH - 6) / Draw.lineHeight();
            if (StringTable.language == 0) {
                if (PaintCanvas3.colorByGrid) {
                    Draw.setListItems(renderer, menuItemsMain[menuIndex], rows, menuEnabledFull[menuIndex]);
                } else {
                    Draw.setListItems(renderer, menuItemsMain[menuIndex], rows, menuEnabledMain[menuIndex]);
                }
            } else if (PaintCanvas3.colorByGrid) {
                Draw.setListItems(renderer, menuItemsEnglish[menuIndex], rows, menuEnabledFull[menuIndex]);
            } else {
                Draw.setListItems(renderer, menuItemsEnglish[menuIndex], rows, menuEnabledMain[menuIndex]);
            }
        }
    }

    /**
     * Cancels the repeat timer if one is running. An exception from cancel is swallowed so the
     * state is still reset. Each path that leaves the canvas calls this first, so no tick fires
     * once another screen is current.
     */
    public void stopRepeat() {
        if (repeating) {
            try {
                this.repeatTimer.cancel();
            }
            catch (Exception exception) {}
            this.repeatTimer = null;
            repeating = false;
        }
    }

    /**
     * Left empty: this class adds no Command objects, so all input arrives through the key and
     * pointer callbacks.
     */
    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Asks for full-screen mode and ignores a failure there. The canvas then still works at its
     * normal size, because paint reads getWidth and getHeight.
     */
    public PaintCanvas6() {
        try {
            this.setFullScreenMode(true);
        }
        catch (Exception exception) {
        }
        try {
            this.initListener();
            this.needsRedraw = true;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Any release ends repeating, whatever the key, so the argument is not used.
     */
    public void keyReleased(int key) {
        this.stopRepeat();
    }

    private void initListener()
    throws Exception {
        this.setCommandListener(this);
    }

    public void pointerReleased(int x, int y) {
        // The touch release is mapped to the same key code the press used, and ends any repeat
        // started by pointerPressed.
        this.keyReleased(Draw.keyAt(x, y));
        // Releasing on the area that maps to this code forces a background-only repaint through
        // KeyMapper.repaintRequested on the next paint.
        if (Draw.keyAt(x, y) == 0x1E8480) {
            KeyMapper.repaintRequested = true;
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Turns a touch into key input: Draw.keyAt gives the key for the spot. Directional keys go
     * through keyRepeated so a held touch scrolls, and all others go through keyPressed.
     */
    public void pointerPressed(int x, int y) {
        int k = Draw.keyAt(x, y);
        boolean isNav = k == Canvas.KEY_NUM2 | k == Canvas.KEY_NUM4 | k == Canvas.KEY_NUM6 | k == Canvas.KEY_NUM8 | k == PaintCanvas3.keyAltUp | k == PaintCanvas3.keyAltDown | k == PaintCanvas3.keyAltLeft | k == PaintCanvas3.keyAltRight;
        if (isNav) {
            this.keyRepeated(k);
        } else {
            this.keyPressed(k);
        }
        // The bottom-row check runs after the mapped key has already been handled. A touch there
        // can therefore act twice, once as its mapped key and once as the soft key.
        boolean inCanvas = x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight;
        if (inCanvas) {
            // A touch in the bottom row acts as the left soft key, the right soft key or key 0
            int softKeyY = PaintCanvas3.canvasHeight - Draw.lineHeight();
            boolean inSoftKeyArea = y >= softKeyY;
            // Left two fifths and right fifth of the width. With canvasWidth 240, x below 96
            // counts as left, x above 192 as right, and the rest sends key 48 (KEY_NUM0), which
            // opens help in modes 1, 2 and 4.
            boolean inLeftThird = x < 2 * PaintCanvas3.canvasWidth / 5;
            boolean inRightThird = x > 4 * PaintCanvas3.canvasWidth / 5;
            if (inSoftKeyArea & inLeftThird) {
                // keyNavUp is the cancel key in keyPressed. Pressing and releasing at once also
                // stops any repeat.
                this.keyPressed(PaintCanvas3.keyNavUp);
                this.keyReleased(PaintCanvas3.keyNavUp);
            } else if (inSoftKeyArea & inRightThird) {
                // keyNavDown is one of the select keys in keyPressed.
                this.keyPressed(PaintCanvas3.keyNavDown);
                this.keyReleased(PaintCanvas3.keyNavDown);
            } else if (inSoftKeyArea) {
                this.keyPressed(48);
                this.keyReleased(48);
            }
        }
    }

    /**
     * Handles every key event in this order: the list moves its cursor, then the shortcut, group,
     * help, select and cancel checks run. Each check is an independent if, so one key can trigger
     * more than one step. A branch that hands the display back always sets PaintCanvas3.needRedraw
     * and stops the repeat first.
     */
    public void keyPressed(int key) {
        if (Draw.handleListKey(renderer, Config.translateKey(key))) {
            this.repaint();
            this.serviceRepaints();
        }
        // In mode 1, star and pound send fixed commands and return without a list choice.
        if (key == Canvas.KEY_STAR & mode == 1) {
            PaintCanvas3.pendingCommand = "\u0412\u043b\u0435\u0432\u043e (MC60)";
            PaintCanvas3.needRedraw = true;
            this.stopRepeat();
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
        if (key == Canvas.KEY_POUND & mode == 1) {
            PaintCanvas3.pendingCommand = "\u0412\u043f\u0440\u0430\u0432\u043e (MC60)";
            PaintCanvas3.needRedraw = true;
            this.stopRepeat();
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
        // In mode 2, star sends the same literal as processingItems[11], acting as a shortcut for
        // selecting that row.
        if (key == Canvas.KEY_STAR & mode == 2) {
            PaintCanvas3.pendingCommand = "\u0422\u0438\u043f \u043b\u0438\u043d\u0438\u0438";
            PaintCanvas3.needRedraw = true;
            this.stopRepeat();
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
        // In mode 2, pound sends the same literal as the last processingItems entry.
        if (key == Canvas.KEY_POUND & mode == 2) {
            PaintCanvas3.pendingCommand = "\u041f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440";
            PaintCanvas3.needRedraw = true;
            this.stopRepeat();
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
        if (key == PaintCanvas3.keyAltRight | key == Canvas.KEY_NUM6) {
            // The pre-increment then the wrap: from group 5, ++ gives 6, which is above 5, so the
            // index goes back to 0. This runs in every mode, but only mode 1 redraws a different
            // list.
            menuIndex = ++menuIndex > mainMenuItems.length - 1 ? 0 : menuIndex;
            this.updateMenu();
            this.repaint();
            this.serviceRepaints();
        }
        if (key == PaintCanvas3.keyAltLeft | key == Canvas.KEY_NUM4) {
            // From group 0, -- gives -1, so the index wraps to the last group, 5.
            menuIndex = --menuIndex < 0 ? mainMenuItems.length - 1 : menuIndex;
            this.updateMenu();
            this.repaint();
            this.serviceRepaints();
        }
        // Key 0 opens the help page for the selected item
        if (key == Canvas.KEY_NUM0) {
            // The help page number is the section start in Page.pageOffsets plus the entry in
            // Page.pageTable for the current group and cell. The cursor is saved first, so that
            // the list comes back on the same row after help.
            if (mode == 1) {
                mainSelX = renderer.selectedRow;
                mainSelY = renderer.selectedCol;
                mainMenuIndex = menuIndex;
                Page.mode = 2;
                Page.pageIndex = Page.pageOffsets[6] + Page.pageTable[menuIndex][Draw.cellIndex(renderer)];
                Page.pendingInit = true;
                this.stopRepeat();
                PaintCanvas3.showScreen(new Page());
                return;
            }
            // Mode 2 uses section 7 and table row 6.
            if (mode == 2) {
                fontSelX = renderer.selectedRow;
                fontSelY = renderer.selectedCol;
                Page.mode = 2;
                Page.pageIndex = Page.pageOffsets[7] + Page.pageTable[6][Draw.cellIndex(renderer)];
                Page.pendingInit = true;
                this.stopRepeat();
                PaintCanvas3.showScreen(new Page());
                return;
            }
            // Mode 4 uses section 10 and table row 9. In other modes key 0 goes on to the
            // remaining checks.
            if (mode == 4) {
                effectSelX = renderer.selectedRow;
                effectSelY = renderer.selectedCol;
                Page.mode = 2;
                Page.pageIndex = Page.pageOffsets[10] + Page.pageTable[9][Draw.cellIndex(renderer)];
                Page.pendingInit = true;
                this.stopRepeat();
                PaintCanvas3.showScreen(new Page());
                return;
            }
        }
        // Selection is allowed only on an enabled cell. The enabled check uses the
        // non-short-circuit &, so Draw.cellIndex and enabledCells are evaluated for every key.
        if ((key == PaintCanvas3.keyNavDown | key == PaintCanvas3.keyFire | key == Canvas.KEY_NUM5) & renderer.enabledCells[Draw.cellIndex(renderer)]) {
            if (mode == 1) {
                mainSelX = renderer.selectedRow;
                mainSelY = renderer.selectedCol;
                mainMenuIndex = menuIndex;
                // The label from the table that is always read, whatever language is on screen,
                // becomes the command.
                PaintCanvas3.pendingCommand = menuItemsMain[menuIndex][Draw.cellIndex(renderer)];
            }
            if (mode == 2) {
                fontSelX = renderer.selectedRow;
                fontSelY = renderer.selectedCol;
                PaintCanvas3.pendingCommand = processingItems[Draw.cellIndex(renderer)];
            }
            if (mode == 3) {
                PaintCanvas3.pendingCommand = conversionItems[Draw.cellIndex(renderer)];
            }
            if (mode == 8) {
                PaintCanvas3.pendingCommand = marksItems[Draw.cellIndex(renderer)];
            }
            if (mode == 9) {
                PaintCanvas3.pendingCommand = alphaItems[Draw.cellIndex(renderer)];
                // menuCmdL 2 goes with the alpha choice. The cancel path resets it to 0.
                PaintCanvas3.menuCmdL = 2;
            }
            if (mode == 10) {
                PaintCanvas3.pendingCommand = "\u041d\u0430\u043b\u043e\u0436\u0438\u0442\u044c \u0430\u043b\u044c\u0444\u0443 2";
                // The command is fixed, and the chosen row index carries the background choice.
                PaintCanvas3.alphaIndex = Draw.cellIndex(renderer);
            }
            if (mode == 4) {
                effectSelX = renderer.selectedRow;
                effectSelY = renderer.selectedCol;
                PaintCanvas3.pendingCommand = effectNames[Draw.cellIndex(renderer)];
            }
            if (mode == 7) {
                // Picks the base file system root by index from Config.rootFsNames, which is also
                // the list shown in mode 7, and makes it the file browser's current path.
                FileOps.rootPath = Config.rootFsNames[Draw.cellIndex(renderer)];
                FileBrowserCanvas.currentPath = FileOps.rootPath;
            }
            // Every mode except 5 and 6 leaves here. Those two first translate the format and then
            // leave themselves.
            if (mode < 5 | mode > 6) {
                PaintCanvas3.needRedraw = true;
                this.stopRepeat();
                TallaVex.display.setCurrent(TallaVex.screenController);
            }
            if (mode == 5) {
                openSelX = renderer.selectedRow;
                openSelY = renderer.selectedCol;
                // The command is cleared first, so an entry without a matching branch below leaves
                // it empty.
                PaintCanvas3.pendingCommand = "";
                selectedFormat = openFormatNames[Draw.cellIndex(renderer)];
                // BMP and BMX share one open command. pendingPaste tells it whether to load into
                // the picture only (false) or as picture plus clipboard (true), as the pic+CB
                // entry does next.
                if (selectedFormat == "BMP" | selectedFormat == "BMX") {
                    PaintCanvas3.pendingPaste = false;
                    PaintCanvas3.pendingCommand = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c BM";
                }
                if (selectedFormat == "BMP \u0440\u0438\u0441+\u0431\u0443\u0444") {
                    PaintCanvas3.pendingPaste = true;
                    PaintCanvas3.pendingCommand = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c BM";
                }
                if (selectedFormat == "BM 16x64") {
                    PaintCanvas3.pendingCommand = "\u0418\u043c\u043f\u043e\u0440\u0442 16\u044564";
                }
                if (selectedFormat == "GIF") {
                    PaintCanvas3.pendingCommand = "\u0418\u043c\u043f\u043e\u0440\u0442 GIF";
                }
                if (selectedFormat == "WBMP") {
                    PaintCanvas3.pendingCommand = "\u0418\u043c\u043f\u043e\u0440\u0442 WBMP";
                }
                // The four "???" variants share one import command and set exactly one or none of
                // pendingPaste, toClipboard and withAlpha. Example: index 8, "??? to clipboard",
                // leaves only toClipboard true.
                if (selectedFormat == "???") {
                    PaintCanvas3.pendingPaste = false;
                    PaintCanvas3.toClipboard = false;
                    PaintCanvas3.withAlpha = false;
                    PaintCanvas3.pendingCommand = "\u0418\u043c\u043f\u043e\u0440\u0442 \u0445\u0437";
                }
                if (selectedFormat == "??? \u0440\u0438\u0441+\u0431\u0443\u0444") {
                    PaintCanvas3.pendingPaste = true;
                    PaintCanvas3.toClipboard = false;
                    PaintCanvas3.withAlpha = false;
                    PaintCanvas3.pendingCommand = "\u0418\u043c\u043f\u043e\u0440\u0442 \u0445\u0437";
                }
                if (selectedFormat == "??? \u0432 \u0431\u0443\u0444\u0435\u0440") {
                    PaintCanvas3.pendingPaste = false;
                    PaintCanvas3.toClipboard = true;
                    PaintCanvas3.withAlpha = false;
                    PaintCanvas3.pendingCommand = "\u0418\u043c\u043f\u043e\u0440\u0442 \u0445\u0437";
                }
                if (selectedFormat == "??? \u0441 \u0430\u043b\u044c\u0444\u043e\u0439") {
                    PaintCanvas3.pendingPaste = false;
                    PaintCanvas3.toClipboard = false;
                    PaintCanvas3.withAlpha = true;
                    PaintCanvas3.pendingCommand = "\u0418\u043c\u043f\u043e\u0440\u0442 \u0445\u0437";
                }
                PaintCanvas3.needRedraw = true;
                this.stopRepeat();
                TallaVex.display.setCurrent(TallaVex.screenController);
            }
            if (mode == 6) {
                saveSelX = renderer.selectedRow;
                saveSelY = renderer.selectedCol;
                // Same pattern as mode 5: the command is cleared, then set from the chosen save
                // format.
                PaintCanvas3.pendingCommand = "";
                selectedFormat = saveFormatNames[Draw.cellIndex(renderer)];
                // BMP and BMX share a save command. The BMP pic+CB entry uses it too, with
                // pendingPaste true.
                if (selectedFormat == "BMP" | selectedFormat == "BMX") {
                    PaintCanvas3.pendingPaste = false;
                    PaintCanvas3.pendingCommand = "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c BM";
                }
                if (selectedFormat == "BMP \u0440\u0438\u0441+\u0431\u0443\u0444") {
                    PaintCanvas3.pendingPaste = true;
                    PaintCanvas3.pendingCommand = "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c BM";
                }
                if (selectedFormat == "WBMP") {
                    PaintCanvas3.pendingCommand = "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 WBMP";
                }
                if (selectedFormat == "GIF") {
                    PaintCanvas3.pendingCommand = "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 GIF";
                }
                if (selectedFormat == "PNG") {
                    PaintCanvas3.pendingCommand = "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 PNG";
                }
                // BMP24 and BMP24 pic+CB share one export command, told apart by pendingPaste.
                if (selectedFormat == "BMP24") {
                    PaintCanvas3.pendingPaste = false;
                    PaintCanvas3.pendingCommand = "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 BMP24";
                }
                if (selectedFormat == "BMP24 \u0440\u0438\u0441+\u0431\u0443\u0444") {
                    PaintCanvas3.pendingPaste = true;
                    PaintCanvas3.pendingCommand = "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 BMP24";
                }
                if (selectedFormat == "ICO") {
                    PaintCanvas3.pendingCommand = "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 ICO";
                }
                PaintCanvas3.needRedraw = true;
                this.stopRepeat();
                TallaVex.display.setCurrent(TallaVex.screenController);
            }
        }
        // Cancel always returns to the main screen with no pending command and menuCmdL reset to
        // 0.
        if (key == PaintCanvas3.keyNavUp | key == PaintCanvas3.keyCancel) {
            PaintCanvas3.needRedraw = true;
            PaintCanvas3.menuCmdL = 0;
            PaintCanvas3.pendingCommand = "";
            this.stopRepeat();
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
    }

    /**
     * Draws the list screen. A full rebuild happens only when needsRedraw is set; later paints
     * redraw the current renderer state and the soft keys.
     */
    protected void paint(Graphics g) {
        int cellCount;
        // A request from pointerReleased draws only the background and returns. paintDone is not
        // set, so repeat ticks wait for the next full paint.
        if (KeyMapper.repaintRequested) {
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(g);
            return;
        }
        // A size change since the last layout forces a rebuild, so that the row count is worked
        // out again from the new canvas height.
        if (PaintCanvas3.prevWidth != this.getWidth() | PaintCanvas3.prevHeight != this.getHeight()) {
            CanvasHelper.resize(this.getWidth(), this.getHeight());
            this.needsRedraw = true;
        }
        Draw.drawBackground(g);
        int softkeyHeight = 0;
        // In mode 1 the list is moved down by one line plus 2 to leave room for the group menu.
        if (mode == 1) {
            softkeyHeight = Draw.lineHeight() + 2;
        }
        if (this.needsRedraw) {
            // Stops any repeat, because the cursor is about to be reset from the saved fields.
            this.stopRepeat();
            int listHeight = PaintCanvas3.canvasHeight - Draw.lineHeight() * 2 - softkeyHeight - 6;
            int rowH = Draw.lineHeight();
            // Rows that fit: for canvasHeight 320 and lineHeight 20, outside mode 1 this is (320 -
            // 40 - 0 - 6) / 20 = 13.
            cellCount = listHeight / rowH;
            // Reset so that modes other than 1 start from a known group value. Mode 1 restores its
            // own just below.
            menuIndex = 0;
            if (mode == 1) {
                menuIndex = mainMenuIndex;
                if (StringTable.language == 0) {
                    Draw.drawTitle(g, mainMenuTitle, PaintCanvas3.canvasImage);
                    if (PaintCanvas3.colorByGrid) {
                        Draw.setListItems(renderer, menuItemsMain[menuIndex], cellCount, menuEnabledFull[menuIndex]);
                    } else {
                        Draw.setListItems(renderer, menuItemsMain[menuIndex], cellCount, menuEnabledMain[menuIndex]);
                    }
                    Draw.setMenuItems(listMenu, mainMenuItems);
                    listMenu.selected = menuIndex;
                } else {
                    Draw.drawTitle(g, mainMenuText, PaintCanvas3.canvasImage);
                    if (PaintCanvas3.colorByGrid) {
                        Draw.setListItems(renderer, menuItemsEnglish[menuIndex], cellCount, menuEnabledFull[menuIndex]);
                    } else {
                        Draw.setListItems(renderer, menuItemsEnglish[menuIndex], cellCount, menuEnabledMain[menuIndex]);
                    }
                    Draw.setMenuItems(listMenu, mainMenuNames);
                    listMenu.selected = menuIndex;
                }
                // Restores the cursor saved at the last selection or help request in mode 1.
                renderer.selectedRow = mainSelX;
                renderer.selectedCol = mainSelY;
            }
            if (mode == 2) {
                if (StringTable.language == 0) {
                    Draw.drawTitle(g, commandsTitle, PaintCanvas3.canvasImage);
                    if (PaintCanvas3.colorByGrid) {
                        Draw.setListItems(renderer, processingItems, cellCount, processingEnabledFull);
                    } else {
                        Draw.setListItems(renderer, processingItems, cellCount, processingEnabledSmall);
                    }
                } else {
                    Draw.drawTitle(g, commandsText, PaintCanvas3.canvasImage);
                    if (PaintCanvas3.colorByGrid) {
                        Draw.setListItems(renderer, processingNames, cellCount, processingEnabledFull);
                    } else {
                        Draw.setListItems(renderer, processingNames, cellCount, processingEnabledSmall);
                    }
                }
                renderer.selectedRow = fontSelX;
                renderer.selectedCol = fontSelY;
            }
            if (mode == 3) {
                if (StringTable.language == 0) {
                    Draw.drawTitle(g, conversionTitle, PaintCanvas3.canvasImage);
                    Draw.setListItems(renderer, conversionItems, cellCount);
                } else {
                    Draw.drawTitle(g, conversionText, PaintCanvas3.canvasImage);
                    Draw.setListItems(renderer, conversionNames, cellCount);
                }
            }
            if (mode == 8) {
                if (StringTable.language == 0) {
                    Draw.drawTitle(g, marksLabel + ": " + Integer.toString(PaintCanvas3.markCount) + "/100", PaintCanvas3.canvasImage);
                    Draw.setListItems(renderer, marksItems, cellCount);
                } else {
                    Draw.drawTitle(g, marksText + ": " + Integer.toString(PaintCanvas3.markCount) + "/100", PaintCanvas3.canvasImage);
                    Draw.setListItems(renderer, marksNames, cellCount);
                }
            }
            if (mode == 9) {
                if (StringTable.language == 0) {
                    Draw.drawTitle(g, transparencyLabel, PaintCanvas3.canvasImage);
                    Draw.setListItems(renderer, alphaItems, cellCount);
                } else {
                    Draw.drawTitle(g, transparencyText, PaintCanvas3.canvasImage);
                    Draw.setListItems(renderer, alphaNames, cellCount);
                }
            }
            if (mode == 10) {
                if (StringTable.language == 0) {
                    Draw.drawTitle(g, backColorLabel, PaintCanvas3.canvasImage);
                    Draw.setListItems(renderer, colorItems, cellCount);
                } else {
                    Draw.drawTitle(g, backColorText, PaintCanvas3.canvasImage);
                    Draw.setListItems(renderer, colorNames, cellCount);
                }
            }
            if (mode == 4) {
                if (StringTable.language == 0) {
                    Draw.drawTitle(g, extraEffectsTitle, PaintCanvas3.canvasImage);
                    Draw.setListItems(renderer, effectNames, cellCount);
                } else {
                    Draw.drawTitle(g, extraEffectsText, PaintCanvas3.canvasImage);
                    Draw.setListItems(renderer, effectNamesEn, cellCount);
                }
                renderer.selectedRow = effectSelX;
                renderer.selectedCol = effectSelY;
            }
            // The title shows the current base root after the label. The list is the available
            // roots, the same in both languages.
            if (mode == 7) {
                if (StringTable.language == 0) {
                    Draw.drawTitle(g, baseLabel + FileOps.rootPath, PaintCanvas3.canvasImage);
                } else {
                    Draw.drawTitle(g, baseText + FileOps.rootPath, PaintCanvas3.canvasImage);
                }
                Draw.setListItems(renderer, Config.rootFsNames, cellCount);
            }
            if (mode == 5) {
                if (StringTable.language == 0) {
                    Draw.drawTitle(g, openAsTitle, PaintCanvas3.canvasImage);
                    if (PaintCanvas3.colorByGrid) {
                        Draw.setListItems(renderer, openFormatNames, cellCount, openEnabled);
                    } else {
                        // With colorByGrid false, openFlags leaves only the "???" entries
                        // selectable.
                        Draw.setListItems(renderer, openFormatNames, cellCount, openFlags);
                    }
                } else {
                    Draw.drawTitle(g, openAsText, PaintCanvas3.canvasImage);
                    if (PaintCanvas3.colorByGrid) {
                        Draw.setListItems(renderer, openFormats, cellCount, openEnabled);
                    } else {
                        Draw.setListItems(renderer, openFormats, cellCount, openFlags);
                    }
                }
                renderer.selectedRow = openSelX;
                renderer.selectedCol = openSelY;
            }
            if (mode == 6) {
                if (StringTable.language == 0) {
                    Draw.drawTitle(g, saveAsTitle, PaintCanvas3.canvasImage);
                    if (PaintCanvas3.colorByGrid) {
                        Draw.setListItems(renderer, saveFormatNames, cellCount, saveEnabled);
                    } else {
                        Draw.setListItems(renderer, saveFormatNames, cellCount, saveEnabledSmall);
                    }
                } else {
                    Draw.drawTitle(g, saveAsText, PaintCanvas3.canvasImage);
                    if (PaintCanvas3.colorByGrid) {
                        Draw.setListItems(renderer, saveFormats, cellCount, saveEnabled);
                    } else {
                        Draw.setListItems(renderer, saveFormats, cellCount, saveEnabledSmall);
                    }
                }
                renderer.selectedRow = saveSelX;
                renderer.selectedCol = saveSelY;
            }
        }
        // Clock shown between the soft keys
        calendar = Calendar.getInstance();
        // Hours are not padded and minutes are padded to two digits. Example: 9 h 5 min is shown
        // as 9:05.
        String hourStr = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        String minStr = Integer.toString(calendar.get(Calendar.MINUTE));
        if (minStr.length() == 1) {
            minStr = "0" + minStr;
        }
        // The second soft key label is drawn as enabled only when the cell under the cursor can be
        // selected.
        if (renderer.enabledCells[Draw.cellIndex(renderer)]) {
            Draw.drawSoftKeys(g, StringTable.getString(190), true, StringTable.getString(15), true);
        } else {
            Draw.drawSoftKeys(g, StringTable.getString(190), true, StringTable.getString(15), false);
        }
        // & binds tighter than |, so the clock is drawn on a rebuild or in any mode other than 1,
        // 2 and 4. Otherwise those three modes show the "0-?" hint for key 0 help. Clearing
        // needsRedraw here ends the rebuild cycle.
        if (this.needsRedraw | mode != 1 & mode != 2 & mode != 4) {
            Draw.drawText(g, hourStr + ":" + minStr, PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight, 33, 255, 0, 0, true);
            this.needsRedraw = false;
        } else {
            Draw.drawBoxedText(g, "0-?", PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight, 33, 255, 0, 0, 255, 255, 255);
        }
        // The list starts one line plus 3 down, plus the group menu height in mode 1.
        Draw.drawListView(g, renderer, Draw.lineHeight() + 3 + softkeyHeight);
        if (mode == 1) {
            listMenu.selected = menuIndex;
            Draw.drawMenu(g, listMenu, Draw.lineHeight() + 3);
        }
        // Lets the next RepeatTask tick run.
        paintDone = true;
    }

    /**
     * Timer task that repeats the held key. It keeps a reference to the canvas so that it can
     * repaint and call keyPressed on it.
     */
    static class RepeatTask
    extends TimerTask {
        private final PaintCanvas6 outer;

        RepeatTask(PaintCanvas6 outer1) {
            this.outer = outer1;
        }

        public void run() {
            // Runs only after the previous repaint has finished
            if (PaintCanvas6.paintDone) {
                PaintCanvas6.paintDone = false;
                PaintCanvas6.repeatCount++;
                int n = repeatCount;
                // When PaintCanvas3.holdEnabled is set, ticks 1 through repeatLimit - 1 are let through
                // without acting, which gives an initial delay before fast repeating. paintDone is
                // set back to true so that the next tick can run.
                boolean waiting = PaintCanvas3.holdEnabled & n > 0 & n < PaintCanvas3.repeatLimit;
                if (waiting) {
                    PaintCanvas6.paintDone = true;
                    return;
                }
                // Same routing as keyRepeated: the list cursor first, then keyPressed as the
                // fallback. A fallback that leaves the canvas calls stopRepeat, which cancels this
                // timer.
                if (Draw.handleListKey(renderer, Config.translateKey(lastKey))) {
                    this.outer.repaint();
                    this.outer.serviceRepaints();
                } else {
                    this.outer.keyPressed(lastKey);
                }
            }
        }
    }
}
