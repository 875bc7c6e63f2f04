package tallavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The start as a user walks it (splash, language, tip, picture type, size limit, "What do you
 * want?", a new 32x24 picture) reaches the editor; its menu opens, and Exit asks, then ends.
 */
public class StartTest {
    @Test
    public void startReachesTheEditorAndExitEnds() throws Exception {
        assertTrue(Phone.editor(32, 24) instanceof PaintCanvas3);
        assertEquals(1, StringTable.language);
        assertEquals(32, PaintCanvas3.colCount);
        assertEquals(24, PaintCanvas3.gridCols);

        // Key 0 must open the menu first, so that Fire then picks its "Exit" entry.
        assertTrue(Phone.press(Canvas.KEY_NUM0) instanceof PaintCanvas6);
        assertTrue(Phone.press(PaintCanvas3.keyFire) instanceof PaintCanvas3); // "Exit" asks
        assertTrue(MessageBox.messageCount > 0);
        Phone.press(PaintCanvas3.keyNavDown); // "Yes"
        // The test sees the program end only through TallaVex.instance becoming null.
        assertNull(TallaVex.instance);
    }
}
