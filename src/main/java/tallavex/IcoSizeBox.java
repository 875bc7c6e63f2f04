/*
 * Lets the user edit a path of up to 255 characters, prefilled from
 * `FileBrowserCanvas.pendingPath`. OK and Cancel record the choice in `PaintCanvas3.menuCmdK` (1
 * or 0), store the resolved text as the file path and return to the main screen; Help opens a file
 * browser in mode 11 instead.
 */
package tallavex;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class IcoSizeBox extends TextBox 
implements CommandListener
{

	public IcoSizeBox() {
		super("ICO 16x16 =>", FileBrowserCanvas.pendingPath, 255, TextField.ANY);
		try { addCommands();} catch (Exception e){e.printStackTrace();};
	}
	
	private void addCommands() throws Exception{
		this.setCommandListener(this);	
		this.addCommand(new Command(StringTable.getString(196), Command.HELP, 3));
		this.addCommand(new Command(StringTable.getString(14), Command.CANCEL, 2));
		this.addCommand(new Command(StringTable.getString(15), Command.OK, 1));

	}
	
	/**
	 * When `Draw.hideMenu` is set, a "hidemenu" platform request is made first, and a failure to
	 * connect is ignored.
	 */
	public void commandAction(Command c, Displayable d) {
      if ( Draw.hideMenu ) {
        try {
          TallaVex.instance.platformRequest("hidemenu");
        } catch (ConnectionNotFoundException ce) {
          // do nothing
        }
      }
		if (c.getCommandType()==Command.CANCEL) {
			PaintCanvas3.menuCmdK=0;
		}

		if (c.getCommandType()==Command.OK) {
			PaintCanvas3.menuCmdK=1;
		}

		// Both OK and Cancel store the typed path, resolved by `CanvasHelper`, in
		// `PaintCanvas3.filePath` and copy it back to `pendingPath` for the next time this box
		// opens.
		if (c.getCommandType()==Command.OK|c.getCommandType()==Command.CANCEL) {
			PaintCanvas3.needRedraw=true;
			PaintCanvas3.filePath=CanvasHelper.resolvePath(this.getString());
			FileBrowserCanvas.pendingPath=PaintCanvas3.filePath;
			TallaVex.display.setCurrent(TallaVex.screenController);;
		}
		if (c.getCommandType()==Command.HELP) {
			FileBrowserCanvas.mode=11;
			FileBrowserCanvas.firstPaint=true;
			PaintCanvas3.showScreen(new FileBrowserCanvas());
		}
	}

}
