/*
 * Lets the user edit a path prefilled from FileBrowserCanvas.pendingPath. OK and Cancel both
 * resolve the typed text into PaintCanvas3.filePath and pendingPath and return to the main screen;
 * they differ only in the menuCmdG they set. Help opens a FileBrowserCanvas in mode 15.
 */
package tallavex;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class TextInputBox extends TextBox implements CommandListener {
  public TextInputBox() {
    // Allows up to 255 characters; constraint 0 is TextField.ANY.
    super("<= ???", FileBrowserCanvas.pendingPath, 255, 0);
    try {
      addMenuCommands();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void addMenuCommands() throws Exception {
    setCommandListener(this);
    // Types 5, 3 and 4 are MIDP's HELP, CANCEL and OK, which commandAction dispatches on.
    addCommand(new Command(StringTable.getString(196), 5, 3));
    addCommand(new Command(StringTable.getString(14), 3, 2));
    addCommand(new Command(StringTable.getString(15), 4, 1));
  }
  
  public void commandAction(Command command, Displayable display) {
    if (Draw.hideMenu) {
      try {
        ((MIDlet)TallaVex.instance).platformRequest("hidemenu");
      } catch (ConnectionNotFoundException ignored) {}
    }
    if (command.getCommandType() == 3) {
      PaintCanvas3.menuCmdG = 0;
    }
    if (command.getCommandType() == 4) {
      PaintCanvas3.menuCmdG = 1;
    }
    if ((command.getCommandType() == 4) | (command.getCommandType() == 3)) {
      PaintCanvas3.needRedraw = true;
      PaintCanvas3.filePath = CanvasHelper.resolvePath(getString());
      FileBrowserCanvas.pendingPath = PaintCanvas3.filePath;
      TallaVex.display.setCurrent(TallaVex.screenController);
    }
    if (command.getCommandType() == 5) {
      FileBrowserCanvas.mode = 15;
      FileBrowserCanvas.firstPaint = true;
      PaintCanvas3.showScreen(new FileBrowserCanvas());
    }

  }
  
}
