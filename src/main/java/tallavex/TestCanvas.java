package tallavex;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Text entry of the text tool. Key 0 on the text canvas (PaintCanvas5) sends "tt", which opens
 * this box with PaintCanvas5.text; Ok keeps the edited text, and both Ok and Cancel send "rett",
 * which shows the text canvas again.
 */
public class TestCanvas extends TextBox implements CommandListener {
    public TestCanvas() {
        // The box holds at most 255 characters with no input constraint (0 is TextField.ANY).
        // TextBox rejects starting text longer than that, so PaintCanvas5.text must stay within
        // 255.
        super(StringTable.getString(291), PaintCanvas5.text, 255, 0);
        setCommandListener(this);
        addCommand(new Command(StringTable.getString(14), Command.CANCEL, 2));
        addCommand(new Command(StringTable.getString(15), Command.OK, 1));
    }

    public void commandAction(Command command, Displayable display) {
        // "hidemenu" is asked of the platform before leaving; where the platform refuses it, the
        // screen changes anyway.
        if (Draw.hideMenu) {
            try {
                ((MIDlet) TallaVex.instance).platformRequest("hidemenu");
            } catch (ConnectionNotFoundException ignored) {
            }
        }
        // Cancel keeps the old text but still sends "rett", so the text canvas always comes back.
        if (command.getCommandType() == Command.OK) {
            PaintCanvas5.text = getString();
        }
        PaintCanvas3.pendingCommand = "rett";
        PaintCanvas3.needRedraw = true;
        TallaVex.display.setCurrent(TallaVex.screenController);
    }
}
