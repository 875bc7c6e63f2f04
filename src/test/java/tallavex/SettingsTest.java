/*
 * The tests share one editor, started with a 32x24 picture, and act through Phone and the static
 * fields of PaintCanvas3, Config and FileBrowserCanvas. The restart is imitated without a new
 * emulator: the settings are saved, the field is set back to its old value, and they are read
 * again. The file browser is built directly and its commands are given through commandAction
 * rather than through its menu. Each test leaves the editor, or its menu, as the current screen,
 * as the other tests expect.
 */
package tallavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings and start-up screens as a user runs them: an Options toggle survives a restart (saved
 * on exit, read at start), the file browser makes a folder, the keys block locks and unlocks.
 */
public class SettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.editor(32, 24);
    }

    @Test
    public void optionToggleSurvivesRestart() throws Exception {
        // The old value is kept so that the test passes whichever state the grid starts in.
        boolean grid = PaintCanvas3.drawOverlay;
        Phone.command("Сетка");
        Phone.press(PaintCanvas3.keyNavDown); // "Yes"
        assertEquals(!grid, PaintCanvas3.drawOverlay);

        CanvasHelper.saveSettings(false);
        PaintCanvas3.drawOverlay = grid;
        // Clearing settingsLoaded lets loadSettings run again, so the toggled value must come back
        // from what saveSettings wrote, not from the field, which was just set back.
        Config.settingsLoaded = false;
        Config.loadSettings();
        assertEquals(!grid, PaintCanvas3.drawOverlay);
    }

    @Test
    public void fileBrowserMakesAFolderAndListsIt() throws Exception {
        FileBrowserCanvas.mode = 1;
        FileBrowserCanvas.currentPath = "c/";
        FileBrowserCanvas browser = new FileBrowserCanvas();
        PaintCanvas3.showScreen(browser);
        Phone.paint();
        // commandAction is called directly with a command of that label; the next paint returns
        // the TextBox it opens for the name.
        browser.commandAction(new Command(StringTable.getString(349), Command.ITEM, 4), browser); // New folder
        TextBox box = (TextBox) Phone.paint();
        box.setString("Fresh");
        // The OK command is given with the TextBox as its screen, making Fresh under c/, which
        // Phone.file maps into the temporary root.
        browser.commandAction(new Command(StringTable.getString(359), Command.OK, 1), box);
        Phone.paint();

        assertTrue(Phone.file("c/Fresh").isDirectory());
        assertTrue(Arrays.asList(FileBrowserCanvas.fileList.items).contains("Fresh"));
        // An empty command puts the editor back as the current screen for the next test.
        Phone.command("");
    }

    @Test
    public void keysBlockLocksAndHashUnlocks() throws Exception {
        Phone.command("Блокировка");
        assertTrue(PaintCanvas3.editMode);
        assertTrue(Phone.press(Canvas.KEY_NUM0) instanceof PaintCanvas3); // the menu stays shut
        // keyRepeated stands for the key being held, which is what unlocks the keys; a single
        // press of 0 afterwards opens the menu again.
        Phone.display.keyRepeated(Canvas.KEY_POUND); // '#' held
        Phone.paint();
        assertFalse(PaintCanvas3.editMode);
        assertTrue(Phone.press(Canvas.KEY_NUM0) instanceof PaintCanvas6);
        Phone.press(PaintCanvas3.keyNavUp);
    }
}
