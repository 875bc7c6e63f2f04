/*
 * Text box for a GIF file path, seeded from FileBrowserCanvas.pendingPath; OK and Cancel both
 * resolve and store the entered path and return to the main screen, recording which was used in
 * PaintCanvas3.menuCmdJ, while a third command opens FileBrowserCanvas instead.
 */
package tallavex;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/** Dialog for entering the GIF file path; can also open the file browser. */
public class GifNameBox extends TextBox implements CommandListener {
   public GifNameBox() {
      // Holds at most 255 characters with constraint 0 (ANY).
      super("GIF =>", FileBrowserCanvas.pendingPath, 255, 0);

      try {
         this.initCommands();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void initCommands() throws Exception {
      this.setCommandListener(this);
      // Types 5, 3 and 4 are Command.HELP, CANCEL and OK; commandAction tells the commands apart
      // by type alone.
      this.addCommand(new Command(StringTable.getString(196), 5, 3));
      this.addCommand(new Command(StringTable.getString(14), 3, 2));
      this.addCommand(new Command(StringTable.getString(15), 4, 1));
   }

   public void commandAction(Command c, Displayable displayable) {
      // When hideMenu is set, every command first issues this platform request; a failure is
      // ignored.
      if(Draw.hideMenu) {
         try {
            TallaVex.instance.platformRequest("hidemenu");
         } catch (ConnectionNotFoundException e) {
            ;
         }
      }

      // Cancel records 0 and OK records 1; both still save the path below.
      if(c.getCommandType() == 3) {
         PaintCanvas3.menuCmdJ = 0;
      }

      if(c.getCommandType() == 4) {
         PaintCanvas3.menuCmdJ = 1;
      }

      if((c.getCommandType() == 4 | c.getCommandType() == 3)) {
         PaintCanvas3.needRedraw = true;
         PaintCanvas3.filePath = CanvasHelper.resolvePath(this.getString());
         FileBrowserCanvas.pendingPath = PaintCanvas3.filePath;
         TallaVex.display.setCurrent(TallaVex.screenController);
      }

      if(c.getCommandType() == 5) {
         FileBrowserCanvas.mode = 9;
         FileBrowserCanvas.firstPaint = true;
         PaintCanvas3.showScreen(new FileBrowserCanvas());
      }

   }
}
