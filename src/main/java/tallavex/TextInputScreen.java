/*
 * Text box for editing a path, prefilled from FileBrowserCanvas.pendingPath and limited to 255
 * characters. OK and Cancel both resolve the typed text into PaintCanvas3.filePath, copy it back
 * to pendingPath and return to the screen controller, differing only in menuCmdC (1 or 0). Help
 * opens a FileBrowserCanvas in mode 1.
 */
package tallavex;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class TextInputScreen extends TextBox implements CommandListener
{
	public TextInputScreen()
	{
		super("<== BM", FileBrowserCanvas.pendingPath, 255, TextField.ANY);
		try { addCommands(); }
		catch (Exception e) { e.printStackTrace(); }
	}

	private void addCommands() throws Exception
	{
		addCommand(new Command(StringTable.getString(196), Command.HELP, 3));
		addCommand(new Command(StringTable.getString(14), Command.CANCEL, 2));
		addCommand(new Command(StringTable.getString(15), Command.OK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable s)
	{
		// When hideMenu is set, every command first issues a platformRequest, and a
		// ConnectionNotFoundException from it is ignored.
		if(Draw.hideMenu)
		{
			try { ((MIDlet)TallaVex.instance).platformRequest("hidemenu"); }
			catch (ConnectionNotFoundException e) { }
		}
		if(c.getCommandType()==Command.CANCEL) PaintCanvas3.menuCmdC = 0;
		if(c.getCommandType()==Command.OK) PaintCanvas3.menuCmdC = 1;

		if(c.getCommandType()==Command.OK | c.getCommandType()==Command.CANCEL)
		{
			PaintCanvas3.filePath = CanvasHelper.resolvePath(getString());
			FileBrowserCanvas.pendingPath = PaintCanvas3.filePath;
			PaintCanvas3.needRedraw = true;
			TallaVex.display.setCurrent(TallaVex.screenController);
		}

		if(c.getCommandType()==Command.HELP)
		{
			// mode and firstPaint are static, so they are set before the browser is created and
			// shown.
			FileBrowserCanvas.mode = 1;
			FileBrowserCanvas.firstPaint = true;
			PaintCanvas3.showScreen(new FileBrowserCanvas());
		}
	}
}
