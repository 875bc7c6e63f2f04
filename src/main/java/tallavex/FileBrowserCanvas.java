/*
 * A full-screen MIDP canvas that browses storage through FileOps and hands a chosen path on to
 * another screen. It shows either the list of drive roots or the entries of one folder. The
 * listing lives in static fields (currentPath, names, entryIcons, isDirectory, fileList), which
 * loadEntries or loadRoots fill and which paint and the key handlers read; savedX and savedY keep
 * the cursor for each folder depth, so going back restores it. Keys, pointer taps and commands
 * move the cursor, enter or leave folders, delete, rename or create entries, or open a file;
 * openScreen then dispatches on the static mode, which must be set before construction because the
 * constructor reads it. Three preview modes (numbered GIF frames, numbered BMP glyphs, or the
 * image or PCF font under the cursor) replace the list in paint, and a Timer-driven RepeatTask
 * keeps scrolling while a key is held.
 */
package tallavex;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

public class FileBrowserCanvas extends Canvas implements CommandListener {

  static boolean showHint = false;
  /**
   * Cleared by the first paint, which also stops any key repeat left running from an earlier use
   * of the canvas.
   */
  static boolean firstPaint = true;
  /**
   * Directory flag per listing index, with room for 1000 entries; loadEntries clears every slot
   * before refilling, so flags from a longer previous listing never linger.
   */
  static boolean[] isDirectory = new boolean[1000];
  static int pendingKey;

  /**
   * Icon slots by kind: 0 folder, 1 generic file, 6 drive root; the other indices are chosen per
   * file extension in loadEntries.
   */
  static Image[] icons = new Image[11];
  /**
   * Entry names of the current listing; loadEntries and loadRoots replace the whole array, so the
   * initial 1000-slot size lasts only until the first load.
   */
  static String[] names = new String[1000];
  static Image[] entryIcons;
  /**
   * Folder being listed. An empty string means the drive list is showing, and a bare drive such as
   * "a:" needs pathSeparator "/" before a name is appended.
   */
  static String currentPath = "a:";
  /**
   * Recomputed from currentPath before each use: "/" only when the path ends with ':', otherwise
   * empty, because folder paths already end with '/'.
   */
  static String pathSeparator = "";
  /**
   * Path handed to the destination screen by openScreen; the cancel command sets it to an empty
   * string.
   */
  static String pendingPath;

  /**
   * Destination selector read by openScreen; for 13 and 19 to 23 the constructor also checks that
   * currentPath still exists before listing it.
   */
  static int mode;
  static int scanIndex;
  /**
   * Index of the numbered file that paint found in a preview mode, or -1; the preview key handlers
   * only open it when it is 0 or more.
   */
  static int selectedIndex;

  private TextBox textBox;
  private Form form;
  static FileOps fileStore;
  /**
   * Model drawn for a non-empty listing; messageView, holding the single line from messageLines,
   * is drawn instead when emptyListing is true.
   */
  static ListView fileList = new ListView();
  static ListView messageView = new ListView();
  static String[] messageLines = {""};
  /**
   * Set on every normal list paint, so the delete, rename and new-folder dialogs can return to
   * this canvas.
   */
  static Displayable previousScreen;

  /**
   * True when the listing call threw; the icon loop is then skipped and an empty list is shown.
   */
  static boolean loadFailed = false;
  static boolean glyphMode = false;
  static boolean frameMode = false;
  static boolean colorMode = false;
  /**
   * GIF frame number to preview, kept at 1 or more; colorValue is a character code kept between 1
   * and 255.
   */
  static int frameNumber = 1;
  static int colorValue = 1;
  /**
   * Cursor row and column saved for each folder depth, indexed by depth, with room for 500 levels;
   * entering a folder zeroes the next level.
   */
  static int savedX[] = new int[500];
  static int savedY[] = new int[500];
  static int depth = 0;
  /**
   * Set by RepeatTask so that the next preview step moves by 5 instead of 1; the step clears it
   * again.
   */
  static boolean fastStep = false;
  /**
   * True when the last listing had no entries; paint then draws messageView instead of fileList.
   */
  static boolean emptyListing = false;

  /**
   * Set by paint from the active preview mode: the extension to match and the number to search
   * for.
   */
  String extension;
  String lowerExtension;
  int currentValue;

  /**
   * Fires RepeatTask every 150 ms while a key is held; reset to null by stopRepeat.
   */
  Timer repeatTimer;
  RepeatTask repeatTask;

  static int heldKey = 0;
  /**
   * Handshake between paint and RepeatTask: paint sets it, and the task clears it before acting,
   * so ticks wait for the previous repaint.
   */
  static boolean painted = false;
  /**
   * Keeps keyRepeated from starting a second timer while one is running.
   */
  static boolean repeating = false;
  static int repeatCount;

  public FileBrowserCanvas() {

    try {
      // A failure to enter full-screen mode is ignored, so the rest of construction still runs.
      this.setFullScreenMode(true);
    }
    catch (Exception e) {}

    try {
      // buildCommands also performs the first listing, so mode and currentPath must be set before
      // the canvas is constructed.
      buildCommands();

      int listHeight;

      // Visible rows never use a line pitch smaller than 18 px. For a 320 px canvas: with
      // lineHeight 20, (320-20-6)/20 = 14 rows; with lineHeight 12, (320-12-6)/18 = 16 rows.
      if (Draw.lineHeight() >= 18) {
        listHeight = (PaintCanvas3.canvasHeight - Draw.lineHeight() - 6) / Draw.lineHeight();
      }
      else {
        listHeight = (PaintCanvas3.canvasHeight - Draw.lineHeight() - 6) / 18;
      }

      // Text shown in place of the list when a folder or the drive list is empty.
      messageLines[0] = StringTable.getString(574);
      Draw.setListItems(messageView, messageLines, listHeight);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Lists currentPath through FileOps.list, assigns each entry a folder flag and an icon, then
   * loads the list model and restores the cursor saved for the current depth. It does not repaint;
   * callers do that.
   */
  public void loadEntries() {
    int fileCount;

    try {
      if (currentPath.endsWith("//")) {
        currentPath = currentPath.substring(0, currentPath.length() - 1);
      }

      pathSeparator = "";

      if (currentPath.endsWith(":")) {
        pathSeparator = "/";
      }

      loadFailed = false;
      // Resets to empty arrays first, so a listing that throws leaves an empty list rather than
      // the previous folder's entries.
      names = new String[0];
      entryIcons = new Image[0];

      if (Draw.lineHeight() >= 18) {
        fileCount = (PaintCanvas3.canvasHeight - Draw.lineHeight() - 6) / Draw.lineHeight();
      }
      else {
        fileCount = (PaintCanvas3.canvasHeight - Draw.lineHeight() - 6) / 18;
      }

      // A null result is treated the same as an empty folder.
      names = FileOps.list(currentPath + pathSeparator);

      if (names != null) {
        entryIcons = new Image[names.length];
        emptyListing = false;

        if (names.length > 0) {
          emptyListing = false;
        }
        else {
          emptyListing = true;
        }
      }
      else {
        names = new String[0];
        emptyListing = true;
      }
    }
    catch (Exception e) {
      loadFailed = true;
    }

    String entryName = "";
    int slotIndex = 0;

    // Every flag is cleared, so an entry whose directory check throws stays a file.
    for (slotIndex = 0; slotIndex < 1000 ; slotIndex++) {
      isDirectory[slotIndex] = false;
    }

    if (!loadFailed) {
      for (int index = 0; index < names.length; index++) {
        entryName = names[index];

        // The trailing slash is removed only from the displayed name; entryName still holds the
        // name as listed.
        if (names[index].endsWith("/")) {
          names[index] = names[index].substring(0, names[index].length() - 1);
        }

        // With FileOps.apiType 1 the directory check always uses the name with exactly one
        // trailing slash; otherwise it uses the raw listed name. E.g. currentPath "a:" and entry
        // "pics/" give display name "pics" and query "a:/pics/".
        if (FileOps.apiType == 1) {
          entryName = names[index] + "/";
        }

        try {
          if (FileOps.isDirectory(currentPath + pathSeparator + entryName)) {
            isDirectory[index] = true;
            entryIcons[index] = icons[0];
          }
          else {
            isDirectory[index] = false;

            // Extensions are matched case-insensitively through toUpperCase; .JPG and .JPEG share
            // icon 9, .3GP and .MP4 share icon 10, and any other file gets icon 1.
            if (names[index].toUpperCase().endsWith(".BMP")) {
              entryIcons[index] = icons[2];
            }
            else if (names[index].toUpperCase().endsWith(".BMX")) {
              entryIcons[index] = icons[3];
            }
            else if (names[index].toUpperCase().endsWith(".WBMP")) {
              entryIcons[index] = icons[4];
            }
            else if (names[index].toUpperCase().endsWith(".GIF")) {
              entryIcons[index] = icons[5];
            }
            else if (names[index].toUpperCase().endsWith(".PCF")) {
              entryIcons[index] = icons[7];
            }
            else if (names[index].toUpperCase().endsWith(".PNG")) {
              entryIcons[index] = icons[8];
            }
            else if (names[index].toUpperCase().endsWith(".JPG")) {
              entryIcons[index] = icons[9];
            }
            else if (names[index].toUpperCase().endsWith(".JPEG")) {
              entryIcons[index] = icons[9];
            }
            else if (names[index].toUpperCase().endsWith(".3GP")) {
              entryIcons[index] = icons[10];
            }
            else if (names[index].toUpperCase().endsWith(".MP4")) {
              entryIcons[index] = icons[10];
            }
            else {
              entryIcons[index] = icons[1];
            }
          }
        }
        catch (Exception e) {
          // A failing check shows the generic file icon, and isDirectory keeps false from the
          // reset above.
          entryIcons[index] = icons[1];
        }
      }
    }

  int listHeight;

    if (Draw.lineHeight() >= 18) {
      listHeight = (PaintCanvas3.canvasHeight - Draw.lineHeight() - 6) / Draw.lineHeight();
    }
    else {
      listHeight = (PaintCanvas3.canvasHeight - Draw.lineHeight() - 6) / 18;
    }

    // The cursor is restored only after the items are set; a newly entered folder has 0,0 saved
    // for its depth, so it opens at the top.
    Draw.setListItems(fileList, names, entryIcons, listHeight);

    fileList.selectedRow = savedX[depth];
    fileList.selectedCol = savedY[depth];
  }

  /**
   * Adds seven commands whose labels come from string entries 346 to 352; commandAction identifies
   * each one by fetching the same entries again.
   */
  private void buildCommands() throws Exception {
    addCommand(new Command(StringTable.getString(346), Command.ITEM, 1));
    addCommand(new Command(StringTable.getString(347), Command.CANCEL, 2));
    addCommand(new Command(StringTable.getString(348), Command.ITEM, 3));
    addCommand(new Command(StringTable.getString(349), Command.ITEM, 4));
    addCommand(new Command(StringTable.getString(350), Command.ITEM, 5));
    addCommand(new Command(StringTable.getString(351), Command.ITEM, 6));
    addCommand(new Command(StringTable.getString(352), Command.ITEM, 7));
    setCommandListener(this);

    // In these modes a usable current path is reopened directly; when exists reports it
    // invalid, the drive list is shown from depth 0.
    int fontGuard = 0;

    if (mode == 13) fontGuard = 1;
    if (mode == 19) fontGuard = 1;
    if (mode == 20) fontGuard = 1;
    if (mode == 21) fontGuard = 1;
    if (mode == 22) fontGuard = 1;
    if (mode == 23) fontGuard = 1;

    if (fontGuard != 0) {
      new FileOps();
      // A negative result sends the browser back to the drive list, with the saved cursor reset to
      // the top.
      if (FileOps.exists(currentPath) < 0) {
        savedX[0] = 0;
        savedY[0] = 0;
        depth = 0;
        loadRoots();
      }
      else {
        loadEntries();
      }
    }
    else {
      loadEntries();
    }
  }

  /**
   * Builds the drive list. With apiType 2 it uses FileOps.listRoots; otherwise it probes 14 volume
   * names, keeping each "x:" whose "x:/" listing does not throw. The path is then set to empty to
   * mark drive-list mode.
   */
  public void loadRoots() {
    String[] rootPaths = new String[20];

    int rootCount = 0;
    int checkIndex = 0;

    if (FileOps.apiType == 2) {
      try {
        rootPaths = FileOps.listRoots();
        rootCount = rootPaths.length;
      }
      catch (IOException e) {}

      // On Android, with no roots reported, the list falls back to "/" and "sdcard/".
      if (rootCount == 0 & Config.systemType == "-=Android=-") {
        rootPaths = new String[20];
        rootPaths[0] = "/";
        rootPaths[1] = "sdcard/";
        rootCount = 2;
      }
    }
    else {
      rootPaths = new String[20];
      String[] volumeNames = {"a", "b", "c", "d", "e", "f", "g", "0", "1", "2", "3", "4", "5", "6"};

      for (checkIndex = 0; checkIndex < volumeNames.length; ++checkIndex) {
        String volumeName = volumeNames[checkIndex] + ":";

        try {
          FileOps.list(volumeName + "/");
          rootPaths[rootCount] = volumeName;
          ++rootCount;
        }
        catch (Exception e) {}
      }
    }

    if (rootCount > 0) {
      emptyListing = false;
    }
    else {
      emptyListing = true;
    }

    // Only the first rootCount slots are copied, and every root gets icon 6.
    names = new String[rootCount];
    entryIcons = new Image[rootCount];

    checkIndex = 0;

    while (checkIndex < rootCount) {
      names[checkIndex] = rootPaths[checkIndex];
      entryIcons[checkIndex] = icons[6];
      ++checkIndex;
    }

    int listHeight;

    if (Draw.lineHeight() >= 18) {
      listHeight = (PaintCanvas3.canvasHeight - Draw.lineHeight() - 6) / Draw.lineHeight();
    }
    else {
      listHeight = (PaintCanvas3.canvasHeight - Draw.lineHeight() - 6) / 18;
    }

    Draw.setListItems(fileList, names, entryIcons, listHeight);

    fileList.selectedRow = savedX[depth];
    fileList.selectedCol = savedY[depth];

    // The empty path is what openSelected, keyPressed and paint test to recognise the drive list.
    currentPath = "";

    // Unlike loadEntries, this repaints at once, because command handlers call it without
    // repainting.
    this.repaint();
    this.serviceRepaints();
  }

  /**
   * Dispatches on the label of the command fired from this canvas or from the dialogs it opens.
   * Dialog results reload the listing, stop any repeat and return to previousScreen.
   */
  public void commandAction(Command action, Displayable screen) {
    if (Draw.hideMenu) {
      try {
        // If the platform cannot handle this request, the exception is ignored and the command is
        // still processed.
        TallaVex.instance.platformRequest("hidemenu");
      }
      catch (ConnectionNotFoundException e) {}
    }

    // Labels are compared with == against StringTable.getString, so this relies on StringTable.getString handing back
    // the same String instance that was used to build each Command.
    if (action.getLabel() == StringTable.getString(348)) {
      // Chooses the folder itself: the current path, not an entry, goes to the destination screen.
      pendingPath = currentPath;
      depth = 0;
      savedX[0] = 0;
      savedY[0] = 0;
      openScreen();
    }

    if (action.getLabel() == StringTable.getString(350)) {
      // The confirmation names the entry under the cursor; its buttons (356 confirm, 355 cancel)
      // come back to this method because the form's listener is this canvas.
      form = new Form(StringTable.getString(353));
      form.append(new StringItem("", StringTable.getString(354) + fileList.items[Draw.cellIndex(fileList)] + "?"));
      form.addCommand(new Command(StringTable.getString(355), Command.CANCEL, 1));
      form.addCommand(new Command(StringTable.getString(356), Command.OK, 2));
      form.setCommandListener(this);
      stopRepeat();
      PaintCanvas3.showScreen(form);
      return;
    }

    if (action.getLabel() == StringTable.getString(356)) {
      try {
        new FileOps();
        // Delete failures are ignored; the listing is reloaded either way, so the list shows what
        // actually remains.
        FileOps.delete(currentPath + pathSeparator + fileList.items[Draw.cellIndex(fileList)]);
      }
      catch (Exception e) {}

      loadEntries();
      stopRepeat();
      PaintCanvas3.showScreen(previousScreen);
      return;
    }

    if (action.getLabel() == StringTable.getString(351)) {
      // The rename box takes at most 255 characters, with constraint 0 (any text), and starts with
      // the current name.
      textBox = new TextBox(StringTable.getString(357), "", 255, 0);
      textBox.addCommand(new Command(StringTable.getString(357), Command.OK, 1));
      textBox.addCommand(new Command(StringTable.getString(358), Command.CANCEL, 2));
      textBox.setString(fileList.items[Draw.cellIndex(fileList)]);
      textBox.setCommandListener(this);
      stopRepeat();
      PaintCanvas3.showScreen(textBox);
      return;
    }

    if (action.getLabel() == StringTable.getString(357)) {
      try {
        new FileOps();
        // The new name is placed in the same folder as the old one.
        FileOps.rename(currentPath + pathSeparator + fileList.items[Draw.cellIndex(fileList)], currentPath + pathSeparator + textBox.getString());
      }
      catch (Exception e) {}

      loadEntries();
      stopRepeat();
      PaintCanvas3.showScreen(previousScreen);
      return;
    }

    if (action.getLabel() == StringTable.getString(352)) {
      savedX[0] = 0;
      savedY[0] = 0;
      depth = 0;
      loadRoots();
    }

    // Matches only the OK button labelled 359, which the new-folder TextBox adds below.
    if (action.getCommandType() == Command.OK & action.getLabel() == StringTable.getString(359)) {
      try {
        new FileOps();
        FileOps.makeDirectory(currentPath + pathSeparator + textBox.getString());
      }
      catch (Exception e) {}

      loadEntries();
      stopRepeat();
      PaintCanvas3.showScreen(previousScreen);
      return;
    }

    // Either cancel label (from the rename or new-folder box, or from the delete form) returns to
    // the list after a reload.
    if (action.getLabel() == StringTable.getString(358) | action.getLabel() == StringTable.getString(355)) {
      loadEntries();
      stopRepeat();
      PaintCanvas3.showScreen(previousScreen);
      return;
    }

    if (action.getLabel() == StringTable.getString(349)) {
      textBox = new TextBox(StringTable.getString(349), "", 255, 0);
      textBox.addCommand(new Command(StringTable.getString(359), Command.OK, 1));
      textBox.addCommand(new Command(StringTable.getString(358), Command.CANCEL, 2));
      textBox.setCommandListener(this);
      stopRepeat();
      PaintCanvas3.showScreen(textBox);
      return;
    }

    if (action.getLabel() == StringTable.getString(346)) {
      // Replays the alternate right key through keyPressed, so the command opens entries the same
      // way the keypad does.
      keyPressed(PaintCanvas3.keyAltRight);
    }

    if (action.getLabel() == StringTable.getString(347)) {
      // Cancel passes an empty pendingPath on to the destination screen.
      pendingPath = "";
      depth = 0;
      savedX[0] = 0;
      savedY[0] = 0;
      openScreen();
    }
  }

  /**
   * Only the first repeat event acts: it handles the key once, then starts a timer whose first
   * tick comes after 150 ms. Further repeat events are ignored until stopRepeat clears repeating.
   */
  public void keyRepeated(int key) {
    if (!repeating) {
      heldKey = key;
      repeatCount = 0;

      if (!frameMode & !colorMode) {
        if (Draw.handleListKey(fileList, Config.translateKey(key))) {
          this.repaint();
          this.serviceRepaints();
        }
      }
      else {
        // In a preview mode the held key steps the frame or character number through keyPressed
        // instead of moving the list.
        keyPressed(heldKey);
      }

      repeating = true;
      repeatTimer = new Timer();
      repeatTask = new RepeatTask(this);
      repeatTimer.schedule(repeatTask, 150, 150);
    }
  }

  /**
   * Does nothing when no repeat is running; exceptions from cancel are ignored so the flags are
   * always reset.
   */
  public void stopRepeat() {
    if (repeating) {
      try {
        repeatTimer.cancel();
      }
      catch (Exception e) {}

      repeatTimer = null;
      repeating = false;
    }
  }

  public void keyReleased(int key) {
    stopRepeat();
  }

  /**
   * Lifting the pointer ends any repeat; when Draw.keyAt returns 2000000, the next paint only
   * draws the background.
   */
  public void pointerReleased(int x, int y) {
    keyReleased(Draw.keyAt(x, y));

    if (Draw.keyAt(x, y) == 2000000) {
      KeyMapper.repaintRequested = true;
      this.repaint();
      this.serviceRepaints();
    }
  }

  public void pointerPressed(int x, int y) {
    int key = Draw.keyAt(x, y);

    // Touching an up or down key starts auto-repeat at once, so scrolling goes on until
    // pointerReleased stops it; other keys act once.
    if (key == Canvas.KEY_NUM2 | key == Canvas.KEY_NUM8 | key == PaintCanvas3.keyAltUp | key == PaintCanvas3.keyAltDown) {
      keyRepeated(key);
    }
    else {
      keyPressed(key);
    }
  }

  public void keyPressed(int key) {
    // The separator is recomputed because commands or navigation may have changed currentPath
    // since it was last set.
    pathSeparator = "";

    if (currentPath.endsWith(":")) {
      pathSeparator = "/";
    }

    if (frameMode) {
      // Translated key 1 steps back and 6 steps forward, by 5 when RepeatTask set fastStep. The
      // frame never drops below 1, e.g. 3 with fastStep gives -2, clamped to 1; there is no upper
      // limit.
      if (Config.translateKey(key) == 1) {
        if (!fastStep) {
          frameNumber--;
        }
        else {
          frameNumber = frameNumber - 5;
          fastStep = false;
        }

        if (frameNumber < 1) {
          frameNumber = 1;
        }

        this.repaint();
        this.serviceRepaints();
      }

      if (Config.translateKey(key) == 6) {
        if (!fastStep) {
          frameNumber++;
        }
        else {
          frameNumber = frameNumber + 5;
          fastStep = false;
        }

        this.repaint();
        this.serviceRepaints();
      }

      if (key == '3') {
        frameMode = !frameMode;
        frameNumber = 1;
        this.repaint();
        this.serviceRepaints();
      }

      // Opens the numbered file found by the last paint, but only when one was found and the
      // folder is not empty.
      if (selectedIndex >= 0 & (Config.translateKey(key) == 5 | key == PaintCanvas3.keyFire | key == PaintCanvas3.keyAltRight) & !emptyListing) {
        pendingPath = currentPath + pathSeparator + fileList.items[selectedIndex];
        depth = 0;
        savedX[0] = 0;
        savedY[0] = 0;

        openScreen();
      }
    }
    else if (colorMode) {
      if (Config.translateKey(key) == 1) {
        if (!fastStep) {
          colorValue--;
        }
        else {
          colorValue = colorValue - 5;
          fastStep = false;
        }

        if (colorValue < 1) {
          colorValue = 1;
        }

        this.repaint();
        this.serviceRepaints();
      }

      if (Config.translateKey(key) == 6) {
        if (!fastStep) {
          colorValue++;
        }
        else {
          colorValue = colorValue + 5;
          fastStep = false;
        }

        // The character code stays between 1 and 255; e.g. 253 with fastStep would give 258 and is
        // clamped to 255.
        if (colorValue > 255) {
          colorValue = 255;
        }

        this.repaint();
        this.serviceRepaints();
      }

      if (key == '7') {
        colorMode = !colorMode;
        // Leaving colour mode also resets the code to 32, so entering it again always starts
        // there.
        colorValue = 32;
        this.repaint();
        this.serviceRepaints();
      }

      if (selectedIndex >= 0 & (Config.translateKey(key) == 5 | key == PaintCanvas3.keyFire | key == PaintCanvas3.keyAltRight) & !emptyListing) {
        pendingPath = currentPath + pathSeparator + fileList.items[selectedIndex];
        depth = 0;
        savedX[0] = 0;
        savedY[0] = 0;

        openScreen();
      }
    }
    else {
      // From list mode, '3' starts frame preview at 1, '7' starts character preview at 32, and '1'
      // toggles preview of the entry under the cursor.
      if (key == '3') {
        frameMode = !frameMode;
        frameNumber = 1;
        this.repaint();
        this.serviceRepaints();
      }

      if (key == '7') {
        colorMode = !colorMode;
        colorValue = 32;
        this.repaint();
        this.serviceRepaints();
      }

      if (key == '1') {
        glyphMode = !glyphMode;
        this.repaint();
        this.serviceRepaints();
      }

      if (Draw.handleListKey(fileList, Config.translateKey(key))) {
        this.repaint();
        this.serviceRepaints();
      }

      // Translated key 5, fire, alternate right or the digit '5' opens the entry under the cursor.
      if ((Config.translateKey(key) == 5 | key == PaintCanvas3.keyFire | key == PaintCanvas3.keyAltRight | key == '5')) {
        openSelected();
        this.repaint();
        this.serviceRepaints();
      }

      // Going back is possible only inside a folder. Depth drops first, so the parent's saved
      // cursor is restored; at depth 0 the saved cursor is reset instead.
      if ((Config.translateKey(key) == 2 | key == PaintCanvas3.keyAltLeft | key == PaintCanvas3.keyCancel) & !currentPath.equals("")) {
        if (depth > 0) {
          --depth;
        }
        else {
          savedX[0] = 0;
          savedY[0] = 0;
        }

        // More than one slash means a parent folder remains. E.g. "a:/pics/" (slashes at 2 and 7)
        // goes up to "a:", while "a:" has none and returns to the drive list.
        if (currentPath.indexOf('/') != currentPath.lastIndexOf('/')) {
          goUp();
          this.repaint();
          this.serviceRepaints();
        }
        else {
          loadRoots();
        }
      }
    }
  }

  /**
   * Handles three cases: on the drive list the chosen root becomes currentPath; for a folder its
   * name and "/" are appended; for a file its full path becomes pendingPath and openScreen runs.
   * Errors such as an empty list are ignored.
   */
  public void openSelected() {
    pathSeparator = "";

    if (currentPath.endsWith(":")) {
      pathSeparator = "/";
    }

    try {
      if (currentPath.equals("")) {
        // Saves the cursor of the level being left and zeroes the next level, so loadEntries opens
        // the new folder at the top.
        savedX[depth] = fileList.selectedRow;
        savedY[depth] = fileList.selectedCol;
        depth++;
        savedX[depth] = 0;
        savedY[depth] = 0;
        currentPath = fileList.items[Draw.cellIndex(fileList)];
        loadEntries();
      }
      else if (isDirectory[Draw.cellIndex(fileList)]) {
        savedX[depth] = fileList.selectedRow;
        savedY[depth] = fileList.selectedCol;
        depth++;
        savedX[depth] = 0;
        savedY[depth] = 0;
        // E.g. "a:" + "/" + "pics" + "/" gives "a:/pics/"; the trailing slash is what goUp and the
        // back check rely on.
        currentPath = currentPath + pathSeparator + fileList.items[Draw.cellIndex(fileList)] + "/";
        loadEntries();
      }
      else {
        pendingPath = currentPath + pathSeparator + fileList.items[Draw.cellIndex(fileList)];
        depth = 0;
        savedX[0] = 0;
        savedY[0] = 0;

        openScreen();
      }
    }
    catch (Exception e) {}
  }

  /**
   * Drops the trailing slash, then cuts after the previous slash: "a:/pics/" becomes "a:/pics",
   * then "a:/". Except with apiType 2, a bare "x:/" is then shortened to "x:", so the next back
   * returns to the drive list.
   */
  public void goUp() {
    currentPath = currentPath.substring(0, currentPath.length() - 1);
    currentPath = currentPath.substring(0, currentPath.lastIndexOf('/') + 1);

    if (FileOps.apiType != 2 & currentPath.endsWith(":/")) {
      currentPath = currentPath.charAt(0) + ":";
    }

    loadEntries();
  }

  public void openScreen() {
    // When a choice is made from the drive list, the path falls back to FileOps.rootPath so
    // that later screens get a real folder.
    if (currentPath.equals("")) {
        currentPath = FileOps.rootPath;
    }

    // mode selects which screen or PaintCanvas3 command receives pendingPath. Modes that hand over
    // a command string set needRedraw and return to TallaVex.screenController.
    if (mode == 1) {
      // Every branch stops the repeat timer before switching screens, so RepeatTask does not keep
      // driving this canvas once it is hidden. A mode outside 1 to 23 matches no branch, and
      // nothing happens.
      stopRepeat();
      PaintCanvas3.showScreen(new TextInputScreen());
      return;
    }

    if (mode == 2) {
      stopRepeat();
      PaintCanvas3.showScreen(new BmSaveCanvas());
      return;
    }

    if (mode == 3) {
      stopRepeat();
      PaintCanvas3.showScreen(new Import16x64());
      return;
    }

    if (mode == 4) {
      stopRepeat();
      PaintCanvas3.showScreen(new ExportMenu());
      return;
    }

    if (mode == 5) {
      stopRepeat();
      PaintCanvas3.showScreen(new WbmpNameBox());
      return;
    }

    if (mode == 6) {
      stopRepeat();
      PaintCanvas3.showScreen(new WbmpFormatBox());
      return;
    }

    if (mode == 7) {
      stopRepeat();
      PaintCanvas3.showScreen(new Bmp24FormatBox());
      return;
    }

    if (mode == 8) {
      stopRepeat();
      PaintCanvas3.showScreen(new GifNameBox2());
      return;
    }

    if (mode == 9) {
      stopRepeat();
      PaintCanvas3.showScreen(new GifNameBox());
      return;
    }

    if (mode == 10) {
      // Modes 10, 12, 13, 16, 17 and 19 to 23 set a fixed command string instead of opening a new
      // screen; the other modes open a screen.
      PaintCanvas3.needRedraw = true;
      PaintCanvas3.pendingCommand = "Видео-GIF3";
      stopRepeat();
      PaintCanvas3.showScreen(TallaVex.screenController);
      return;
    }

    if (mode == 11) {
      stopRepeat();
      PaintCanvas3.showScreen(new IcoSizeBox());
      return;
    }

    if (mode == 12) {
      PaintCanvas3.needRedraw = true;
      PaintCanvas3.pendingCommand = "Разбор GIF3";
      stopRepeat();
      PaintCanvas3.showScreen(TallaVex.screenController);
      return;
    }

    if (mode == 13) {
      PaintCanvas3.needRedraw = true;
      PaintCanvas3.pendingCommand = "Выбрали шрифт";
      stopRepeat();
      PaintCanvas3.showScreen(TallaVex.screenController);
      return;
    }

    if (mode == 14) {
      stopRepeat();
      PaintCanvas3.showScreen(new BatchCreateCanvas());
      return;
    }

    if (mode == 15) {
      stopRepeat();
      PaintCanvas3.showScreen(new TextInputBox());
      return;
    }

    if (mode == 16) {
      PaintCanvas3.needRedraw = true;
      PaintCanvas3.pendingCommand = "??? -> BMP3";
      stopRepeat();
      PaintCanvas3.showScreen(TallaVex.screenController);
      return;
    }

    if (mode == 17) {
      PaintCanvas3.needRedraw = true;
      PaintCanvas3.pendingCommand = "3GP -> BMP3";
      stopRepeat();
      PaintCanvas3.showScreen(TallaVex.screenController);
      return;
    }

    if (mode == 18) {
      stopRepeat();
      PaintCanvas3.showScreen(new PngFormatBox());
      return;
    }

    if (mode == 19) {
      PaintCanvas3.needRedraw = true;
      PaintCanvas3.pendingCommand = "Выбрали разборный";
      stopRepeat();
      PaintCanvas3.showScreen(TallaVex.screenController);
      return;
    }

    if (mode == 20) {
      PaintCanvas3.needRedraw = true;
      PaintCanvas3.pendingCommand = "Выбрали сборный";
      stopRepeat();
      PaintCanvas3.showScreen(TallaVex.screenController);
      return;
    }

    if (mode == 21) {
      PaintCanvas3.needRedraw = true;
      PaintCanvas3.pendingCommand = "Выбрали удалить";
      stopRepeat();
      PaintCanvas3.showScreen(TallaVex.screenController);
      return;
    }

    if (mode == 22) {
      PaintCanvas3.needRedraw = true;
      PaintCanvas3.pendingCommand = "Выбрали стиль2";
      stopRepeat();
      PaintCanvas3.showScreen(TallaVex.screenController);
      return;
    }

    if (mode == 23) {
      PaintCanvas3.needRedraw = true;
      PaintCanvas3.pendingCommand = "Мозаика BMP-букв2";
      stopRepeat();
      PaintCanvas3.showScreen(TallaVex.screenController);
      return;
    }
  }

  /**
   * Draws one of four views: the background alone when KeyMapper requested it, a numbered-file
   * preview in frame or colour mode, the list, or a preview of the entry under the cursor when
   * glyphMode is on.
   */
  protected void paint(Graphics g) {
    if (KeyMapper.repaintRequested) {
      KeyMapper.repaintRequested = false;
      Draw.drawBackground(g);
      return;
    }

    if (firstPaint) {
      firstPaint = false;
      stopRepeat();
    }

    // After a size change the canvas is resized and the current listing reloaded, so the row count
    // matches the new height.
    if (PaintCanvas3.prevWidth != this.getWidth() |
        PaintCanvas3.prevHeight != this.getHeight()) {
      CanvasHelper.resize(this.getWidth(), this.getHeight());

      if (currentPath.equals("")) {
        loadRoots();
      }
      else {
        loadEntries();
      }
    }

    try {
      // Colour mode wins when both flags are set: it switches frame mode off. The search is
      // case-insensitive, e.g. colorValue 65 looks for an item whose upper-case name is "65.BMP".
      if (frameMode | colorMode) {
        extension = ".GIF";
        lowerExtension = ".gif";
        currentValue = frameNumber;

        if (colorMode) {
          extension = ".BMP";
          lowerExtension = ".bmp";
          frameMode = false;
          frameNumber = 1;
          currentValue = colorValue;
        }

        selectedIndex = -1;

        for (scanIndex = 0; scanIndex < fileList.items.length; scanIndex++) {
          if (fileList.items[scanIndex].toUpperCase().equals(Integer.toString(currentValue) + extension)) {
            selectedIndex = scanIndex;

            Image image;

            new FileOps();

            try {
              g.setColor(255, 255, 255);
              g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
              // The whole file is read into memory and decoded with Image.createImage; a read or
              // decode failure draws a red cross instead.
              int fileHandle = FileOps.open(currentPath + pathSeparator + fileList.items[selectedIndex]);
              int fileSize = FileOps.size(fileHandle);
              byte[] imageData = new byte[fileSize];
              FileOps.read(fileHandle, imageData, 0, fileSize);
              FileOps.close(fileHandle);
              image = Image.createImage(imageData, 0, fileSize);
              g.setColor(255, 128, 0);
              g.setStrokeStyle(Graphics.SOLID);
              // The frame sits one pixel outside the image: a solid orange rectangle with a dotted
              // dark line over it. Anchor 20 is TOP|LEFT, 33 is BOTTOM|HCENTER and 36 is
              // BOTTOM|LEFT.
              g.drawRect((PaintCanvas3.canvasWidth - image.getWidth()) / 2 - 1, (PaintCanvas3.canvasHeight - image.getHeight()) / 2 - 1, image.getWidth() + 1, image.getHeight() + 1);
              g.setColor(128, 64, 0);
              g.setStrokeStyle(Graphics.DOTTED);
              g.drawRect((PaintCanvas3.canvasWidth - image.getWidth()) / 2 - 1, (PaintCanvas3.canvasHeight - image.getHeight()) / 2 - 1, image.getWidth() + 1, image.getHeight() + 1);
              g.setStrokeStyle(Graphics.SOLID);
              g.drawImage(image, (PaintCanvas3.canvasWidth - image.getWidth()) / 2, (PaintCanvas3.canvasHeight - image.getHeight()) / 2, 20);
              Draw.drawBoxedText(g, Integer.toString(image.getWidth()) + "x" + Integer.toString(image.getHeight()), (PaintCanvas3.canvasWidth / 2), PaintCanvas3.canvasHeight, 33, 0, 0, 0, 255, 255, 255);
            }
            catch (Exception e) {
              g.setColor(255, 0, 0);
              g.drawLine(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
              g.drawLine(PaintCanvas3.canvasWidth, 0, 0, PaintCanvas3.canvasHeight);
            }

            g.drawImage(fileList.itemIcons[selectedIndex], 0, PaintCanvas3.canvasHeight - Draw.lineHeight(), 36);
            Draw.drawBoxedText(g, fileList.items[selectedIndex], (PaintCanvas3.canvasWidth / 2), PaintCanvas3.canvasHeight - Draw.lineHeight() - 2, 33, 0, 0, 0, 255, 255, 255);
            break;
          }
        }

        // No file with that number: a red cross on white, with the missing name in grey.
        if (selectedIndex < 0) {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
          g.setColor(255, 0, 0);
          g.drawLine(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
          g.drawLine(PaintCanvas3.canvasWidth, 0, 0, PaintCanvas3.canvasHeight);

          if (frameMode) {
            Draw.drawBoxedText(g, Integer.toString(frameNumber) + lowerExtension, (PaintCanvas3.canvasWidth / 2), PaintCanvas3.canvasHeight - Draw.lineHeight() - 2, 33, 160, 160, 160, 255, 255, 255);
          }

          if (colorMode) {
            Draw.drawBoxedText(g, Integer.toString(colorValue) + lowerExtension, (PaintCanvas3.canvasWidth / 2), PaintCanvas3.canvasHeight - Draw.lineHeight() - 2, 33, 160, 160, 160, 255, 255, 255);
          }
        }

        if (colorMode) {
          if (colorValue > 31) {
            // Shows the character for the current code, taken from BitmapFont.glyphOrder at index
            // colorValue - 32; codes below 32 and from 176 to 223 show no character.
            if (colorValue < 176 | colorValue > 223) {
              Draw.drawBoxedText(g, StringTable.getString(292) + ": " + BitmapFont.glyphOrder.substring(colorValue - 32, colorValue - 31), (PaintCanvas3.canvasWidth / 2), PaintCanvas3.canvasHeight - Draw.lineHeight() * 2 - 2, 33, 0, 0, 0, 255, 255, 255);
            }
          }
        }
      }
      else if (!glyphMode) {
        // Recorded here, while the list is on screen, so dialogs return to this canvas.
        previousScreen = Display.getDisplay(TallaVex.instance).getCurrent();

        if (currentPath.equals("")) {
          if (Config.systemType == "-=Android=-") {
            Draw.drawTitle(g, StringTable.getString(636), PaintCanvas3.canvasImage);
          }
          else {
            Draw.drawTitle(g, StringTable.getString(360), PaintCanvas3.canvasImage);
          }
        }
        else {
          Draw.drawTitle(g, currentPath, PaintCanvas3.canvasImage);
        }

        if (!emptyListing) {
          Draw.drawListView(g, fileList);
        }
        else {
          Draw.drawListView(g, messageView);
        }
      }
      else {
        // Preview of the entry under the cursor. A PCF file is loaded to draw sample text; any
        // other file is decoded as an image.
        Image image;
        String pcfPath;

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
        pcfPath = currentPath + pathSeparator + fileList.items[Draw.cellIndex(fileList)];

        try {
          if (pcfPath.toUpperCase().endsWith(".PCF")) {
            PcfFont.load(pcfPath);
            g.setColor(0, 0, 0);
            PcfFont.drawText(g, "ABCabc\nАБВабв\n1234567890", 0, 0, false, PcfFont.wrapWidth, 0, false, true);
            // The previewed font is unloaded again, and the configured custom font, if any, is
            // reselected so the app's text height goes back to that font.
            PcfFont.loaded = false;
            PcfFont.data = null;

            if (Config.useCustomFont) {
              PcfFont.select(Config.fontPath);
              PaintCanvas3.textHeight = PcfFont.height();
              PaintCanvas3.fontHeight = PaintCanvas3.textHeight;
            }
          }
        }
        catch (Exception e) {
          g.setColor(255, 0, 0);
          g.drawLine(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
          g.drawLine(PaintCanvas3.canvasWidth, 0, 0, PaintCanvas3.canvasHeight);

          // The custom font is restored on failure as well, since the preview font may have been
          // partly loaded.
          if (Config.useCustomFont) {
            PcfFont.select(Config.fontPath);
            PaintCanvas3.textHeight = PcfFont.height();
            PaintCanvas3.fontHeight = PaintCanvas3.textHeight;
          }
        }

        new FileOps();

        try {
          if (!pcfPath.toUpperCase().endsWith(".PCF")) {
            int fileHandle = FileOps.open(pcfPath);
            int fileSize = FileOps.size(fileHandle);
            byte[] imageData = new byte[fileSize];
            FileOps.read(fileHandle, imageData, 0, fileSize);
            FileOps.close(fileHandle);
            image = Image.createImage(imageData, 0, fileSize);
            g.setColor(255, 128, 0);
            g.setStrokeStyle(Graphics.SOLID);
            g.drawRect((PaintCanvas3.canvasWidth - image.getWidth()) / 2 - 1, (PaintCanvas3.canvasHeight - image.getHeight()) / 2 - 1, image.getWidth() + 1, image.getHeight() + 1);
            g.setColor(128, 64, 0);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect((PaintCanvas3.canvasWidth - image.getWidth()) / 2 - 1, (PaintCanvas3.canvasHeight - image.getHeight()) / 2 - 1, image.getWidth() + 1, image.getHeight() + 1);
            g.setStrokeStyle(Graphics.SOLID);
            g.drawImage(image, (PaintCanvas3.canvasWidth - image.getWidth()) / 2, (PaintCanvas3.canvasHeight - image.getHeight()) / 2, 20);
            Draw.drawBoxedText(g, Integer.toString(image.getWidth()) + "x" + Integer.toString(image.getHeight()), (PaintCanvas3.canvasWidth / 2), PaintCanvas3.canvasHeight, 33, 0, 0, 0, 255, 255, 255);
          }
        }
        catch (Exception e) {
          g.setColor(255, 0, 0);
          g.drawLine(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
          g.drawLine(PaintCanvas3.canvasWidth, 0, 0, PaintCanvas3.canvasHeight);
        }

        g.drawImage(fileList.itemIcons[Draw.cellIndex(fileList)], 0, PaintCanvas3.canvasHeight - Draw.lineHeight(), 36);
        Draw.drawBoxedText(g, fileList.items[Draw.cellIndex(fileList)], (PaintCanvas3.canvasWidth / 2), PaintCanvas3.canvasHeight - Draw.lineHeight() - 2, 33, 0, 0, 0, 255, 255, 255);
      }
    }
    catch (Exception e) {}

    Draw.drawBackground(g);
    // Lets the next RepeatTask tick act, as this repaint has now finished.
    painted = true;
  }

  /**
   * Timer task run every 150 ms on the timer's thread while a key is held. It acts only once paint
   * has set painted, then clears it until the next paint.
   */
  static class RepeatTask extends TimerTask {

    private final FileBrowserCanvas owner;
    RepeatTask(FileBrowserCanvas owner) { this.owner = owner; }

    public void run() {
      if (painted) {
        painted = false;
        repeatCount++;

        // While slow repeat is on, the first PaintCanvas3.repeatLimit - 1 ticks only restore the painted
        // flag, so the held key waits that many 150 ms ticks before it starts scrolling; the
        // painted flag also stops ticks from stacking while the previous repaint is still pending.
        if (PaintCanvas3.holdEnabled & repeatCount > 0 & repeatCount < PaintCanvas3.repeatLimit) {
          painted = true;
        }
        else {
          // After the delay, each tick scrolls the list with the held key or, in a preview mode,
          // steps the number by 5 through keyPressed.
          if (!frameMode & !colorMode) {
            if (Draw.handleListKey(fileList, Config.translateKey(heldKey))) {
              owner.repaint();
              owner.serviceRepaints();
            }
          }
          else {
            fastStep = true;
            owner.keyPressed(heldKey);
          }
        }
      }
    }
  }
}
