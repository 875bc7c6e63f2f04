/*
 * A text box, prefilled with FileBrowserCanvas.pendingPath, that records OK as 1 or Cancel as 0 in
 * PaintCanvas3.menuCmdI. On either choice it stores the resolved path and returns to the main
 * screen. Its help command instead opens a FileBrowserCanvas in mode 6.
 */
package tallavex;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// Окно выбора действия с WBMP
public class WbmpFormatBox extends TextBox implements CommandListener{

    public WbmpFormatBox() {		
	// Under MIDP, initial text longer than the 255-character limit makes this constructor throw
	// IllegalArgumentException.
	super("WBMP =>", FileBrowserCanvas.pendingPath , 255, TextField.ANY);
	
	try{
            initCommands();
	} catch (Exception e) {
            e.printStackTrace();
	}

    }

    private void initCommands() throws Exception{
        setCommandListener(this);
        addCommand(new Command(StringTable.getString(196), Command.HELP, 3));
        addCommand(new Command(StringTable.getString(14), Command.CANCEL, 2));
        addCommand(new Command(StringTable.getString(15), Command.OK, 1));
    }

    public void commandAction(Command c, Displayable d) {
        // A failed platform request is ignored, and command handling goes on either way.
        if (Draw.hideMenu){
            try {
                ((MIDlet)TallaVex.instance).platformRequest("hidemenu");
            } catch (ConnectionNotFoundException ex) {
            }
        }
        if(c.getCommandType() == Command.CANCEL){
            PaintCanvas3.menuCmdI = 0;
        }
        if(c.getCommandType() == Command.OK){
            PaintCanvas3.menuCmdI = 1;
        }
        // Cancel writes the resolved path into filePath and pendingPath just as OK does. Only
        // menuCmdI tells the two apart.
        if(c.getCommandType() == Command.OK | c.getCommandType() == Command.CANCEL){
            PaintCanvas3.needRedraw = true;
            PaintCanvas3.filePath = CanvasHelper.resolvePath(this.getString());
            FileBrowserCanvas.pendingPath = PaintCanvas3.filePath;
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
        if(c.getCommandType() == Command.HELP){
            // The browser is set up through its static fields before it is constructed.
            FileBrowserCanvas.mode = 6;
            FileBrowserCanvas.firstPaint = true;
            PaintCanvas3.showScreen(new FileBrowserCanvas());  
        }
    }
}
