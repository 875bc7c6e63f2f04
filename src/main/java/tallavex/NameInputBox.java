/*
 * Prompts for the GIF file name, seeded from and written back to GifAssembler.fileName. On OK it
 * sets PaintCanvas3.pendingCommand to one of two fixed strings chosen by titleIndex and returns to
 * the main screen; Cancel clears pendingCommand and returns.
 */
package tallavex;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/** Text entry dialog; on OK stores the text and queues a follow-up command for the main canvas. */
public class NameInputBox extends TextBox implements CommandListener {
   /**
    * Chooses which command OK queues, 0 or 1; any other value leaves pendingCommand as it was.
    */
   static int titleIndex = 0;

   public NameInputBox() {
      // The text box is seeded from GifAssembler.fileName and limited to 256 characters, with no input
      // constraints (0 = ANY).
      super(StringTable.getString(551), GifAssembler.fileName, 256, 0);

      try {
         this.initCommands();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void initCommands() throws Exception {
      this.setCommandListener(this);
      // Types 4 and 3 are Command.OK and CANCEL; commandAction checks only the type.
      this.addCommand(new Command(StringTable.getString(15), 4, 1));
      this.addCommand(new Command(StringTable.getString(14), 3, 2));
   }

   public void commandAction(Command c, Displayable displayable) {
      if(Draw.hideMenu) {
         try {
            TallaVex.instance.platformRequest("hidemenu");
         } catch (ConnectionNotFoundException e) {
            ;
         }
      }

      // OK keeps the typed text as the file name, even when empty, and marks the main screen for
      // redraw.
      if(c.getCommandType() == 4) {
         PaintCanvas3.needRedraw = true;
         GifAssembler.fileName = this.getString();
         if(titleIndex == 0) {
            PaintCanvas3.pendingCommand = "\u0412\u0438\u0434\u0435\u043e-GIF4";
         }

         if(titleIndex == 1) {
            PaintCanvas3.pendingCommand = "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0431\u043e\u0440\u043d\u044b\u04392";
         }

         PaintCanvas3.showScreen(TallaVex.screenController);
      } else if(c.getCommandType() == 3) {
         // Cancel clears any queued command and leaves GifAssembler.fileName unchanged.
         PaintCanvas3.pendingCommand = "";
         PaintCanvas3.needRedraw = true;
         PaintCanvas3.showScreen(TallaVex.screenController);
      }

   }
}
