/*
 * Collects a file path in a text box and hands it back to the editor. Every command first sends
 * the "hidemenu" platform request when Draw.hideMenu is set. OK and Cancel store the resolved text
 * as both the editor's file path and the pending path and return to the screen controller, while
 * Help opens the file browser.
 */
package tallavex;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Path box for "Импорт 16х64" (import a 16x64 picture), seeded with the pending path. OK sets
 * menuCmdD to 1, Cancel to 0; the file browser (mode 3) picks a path instead of typing it.
 */
public class Import16x64 extends TextBox implements CommandListener {

    public Import16x64() {
        // The box starts with the pending path and takes up to 255 characters of any kind.
        super("<= 16x64", FileBrowserCanvas.pendingPath, 255, TextField.ANY);
        setCommandListener(this);
        addCommand(new Command(StringTable.getString(196), Command.HELP, 3));
        addCommand(new Command(StringTable.getString(14), Command.CANCEL, 2));
        addCommand(new Command(StringTable.getString(15), Command.OK, 1));
    }

    public void commandAction(Command c, Displayable d) {
        if (Draw.hideMenu) {
            try {
                ((MIDlet) TallaVex.instance).platformRequest("hidemenu");
            } catch (ConnectionNotFoundException ex) {
            }
        }
        if (c.getCommandType() == Command.CANCEL) {
            PaintCanvas3.menuCmdD = 0;
        }
        if (c.getCommandType() == Command.OK) {
            PaintCanvas3.menuCmdD = 1;
        }
        // Cancel also keeps the typed path, so the box and the browser start from it next time;
        // only menuCmdD tells the two commands apart.
        if (c.getCommandType() == Command.OK | c.getCommandType() == Command.CANCEL) {
            PaintCanvas3.needRedraw = true;
            PaintCanvas3.filePath = CanvasHelper.resolvePath(getString());
            FileBrowserCanvas.pendingPath = PaintCanvas3.filePath;
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
        if (c.getCommandType() == Command.HELP) {
            FileBrowserCanvas.mode = 3;
            FileBrowserCanvas.firstPaint = true;
            PaintCanvas3.showScreen(new FileBrowserCanvas());
        }
    }
}
