/*
 * Text box for entering a GIF file path, prefilled with FileBrowserCanvas.pendingPath and limited
 * to 255 characters. OK and Cancel both resolve the typed text with CanvasHelper.resolvePath,
 * store it in PaintCanvas3.filePath and pendingPath, and return to the screen controller. The
 * screen command instead opens a FileBrowserCanvas in mode 8.
 */
package tallavex;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class GifNameBox2 extends TextBox implements CommandListener{
  public GifNameBox2() {
    super("<= GIF",
      FileBrowserCanvas.pendingPath, 255, 0);
    try {
      addCommands();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void addCommands() throws Exception {
    setCommandListener(this);
    addCommand(new Command(StringTable.getString(196), Command.SCREEN, 3));
    addCommand(new Command(StringTable.getString(14), Command.CANCEL, 2));
    addCommand(new Command(StringTable.getString(15), Command.OK, 1));
  }

  public void commandAction(Command cmd, Displayable dis) {
    // When Draw.hideMenu is set, each command first sends a hidemenu platform request, and a
    // ConnectionNotFoundException is ignored.
    if (Draw.hideMenu) {
      try {
        ((MIDlet) TallaVex.instance).platformRequest("hidemenu");
      } catch (ConnectionNotFoundException e) {
      }
    }
    // Cancel still saves the typed path. Only menuCmdF, 0 for Cancel and 1 for OK, tells the two
    // apart.
    if (cmd.getCommandType() == Command.CANCEL) {
      PaintCanvas3.menuCmdF = 0;
    }
    if (cmd.getCommandType() == Command.OK) {
      PaintCanvas3.menuCmdF = 1;
    }
    if (cmd.getCommandType() == Command.OK | cmd.getCommandType() == Command.CANCEL) {
      PaintCanvas3.needRedraw = true;
      PaintCanvas3.filePath = CanvasHelper.resolvePath(getString());
      FileBrowserCanvas.pendingPath = PaintCanvas3.filePath;
      TallaVex.display.setCurrent(TallaVex.screenController);
    }
    if (cmd.getCommandType() == Command.SCREEN) {
      FileBrowserCanvas.mode = 8;
      FileBrowserCanvas.firstPaint = true;
      PaintCanvas3.showScreen(new FileBrowserCanvas());
    }
  }
}
