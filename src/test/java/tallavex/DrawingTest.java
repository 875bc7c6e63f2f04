/*
 * Editor drawing is tested through one editor session set up once for the whole class. State
 * carries over between tests, so each test uses its own picture cells. Each test that changes a
 * setting (line weight, transparency, rounding, zoom) sets it back at the end. Keys go through the
 * headless phone, and key() waits until the event thread has handled each one. Results are read
 * either from the picture's pixels or from a fresh render of the screen.
 */
package tallavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drawing in the editor with the keys of the Nokia profile, on a white 24-bit picture of 48x40:
 * the cursor and '5', the tools tab, undo, the colour keys and screens, line weight,
 * transparency, rounding, marks and the view commands. Each test draws in its own part of the
 * picture.
 */
public class DrawingTest {
    /**
     * The paper colour masked to 24 bits, the form pixel() and screen() return.
     */
    static final int WHITE = 0xFFFFFF;

    /**
     * The two typed numbers are the picture's width 48 and height 40. The last key must land in
     * the editor with colour-by-grid off, or every test would start on the wrong screen.
     */
    @BeforeClass
    public static void editor() throws Exception {
        // Phone.editor's walk, with 24bpp chosen on the session options screen
        Phone.start();
        Phone.paint();
        key(Canvas.KEY_NUM5);
        Phone.press(Canvas.KEY_NUM4);
        Phone.press(PaintCanvas3.keyNavUp);
        Thread.sleep(500);
        Phone.paint();
        Phone.press(PaintCanvas3.keyNavDown);
        Phone.press(PaintCanvas3.keyAltRight);
        Phone.press(PaintCanvas3.keyFire);
        Phone.press(PaintCanvas3.keyNavDown);
        Phone.press(PaintCanvas3.keyNavDown);
        Phone.type(48);
        Phone.press(PaintCanvas3.keyAltDown);
        Phone.type(40);
        assertTrue(Phone.press(PaintCanvas3.keyNavDown) instanceof PaintCanvas3);
        assertTrue(!PaintCanvas3.colorByGrid);
    }

    /** A key for cursor and list moves: waits only until the emulator has handled it. */
    static void key(int code) throws Exception {
        // Press and release go straight to the emulated display, which queues them on the event
        // thread.
        Phone.display.keyPressed(code);
        Phone.display.keyReleased(code);
        final boolean[] done = new boolean[1];
        // callSerially runs the Runnable after the events already queued, so its flag shows both
        // key events were handled. A one-element array is used because an anonymous class can
        // capture only a final variable, and this one must be changed.
        TallaVex.display.callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        while (!done[0]) {
            Thread.sleep(5);
        }
        // Paints the screen after each key so that the editor's state from painting is kept up to
        // date.
        Phone.paintOn(Phone.screen);
    }

    /** Moves the cursor with the joystick to picture cell (x, y). */
    static void moveTo(int x, int y) throws Exception {
        while (PaintCanvas3.originX + PaintCanvas3.cursorCol < x) key(PaintCanvas3.keyAltRight);
        while (PaintCanvas3.originX + PaintCanvas3.cursorCol > x) key(PaintCanvas3.keyAltLeft);
        while (PaintCanvas3.originY + PaintCanvas3.cursorRow < y) key(PaintCanvas3.keyAltDown);
        while (PaintCanvas3.originY + PaintCanvas3.cursorRow > y) key(PaintCanvas3.keyAltUp);
    }

    /** Picks tool n on the tools tab (right soft key). */
    static void tool(int n) throws Exception {
        // Tools sit five to a row, so the row is matched first and then the column: n = 10 moves
        // down to row 2, then right until the index is 10.
        assertTrue(Phone.press(PaintCanvas3.keyNavDown) instanceof PaintEditorCanvas);
        while (PaintEditorCanvas.selectedIndex / 5 != n / 5) key(PaintCanvas3.keyAltDown);
        while (PaintEditorCanvas.selectedIndex != n) key(PaintCanvas3.keyAltRight);
        Phone.press(PaintCanvas3.keyFire);
        assertEquals(n, PaintCanvas3.iconIndex);
    }

    /** A two-press shape from (x1, y1) to (x2, y2). */
    static void shape(int n, int x1, int y1, int x2, int y2) throws Exception {
        // The first '5' anchors the shape at (x1, y1); the second, at (x2, y2), completes it.
        tool(n);
        moveTo(x1, y1);
        key(Canvas.KEY_NUM5);
        moveTo(x2, y2);
        key(Canvas.KEY_NUM5);
    }

    static int pixel(int x, int y) {
        // The high byte is masked off so values compare with 24-bit constants such as WHITE.
        return PaintCanvas3.getPixel(x, y) & 0xFFFFFF;
    }

    static int ink() {
        return PaintCanvas3.colorIndex & 0xFFFFFF;
    }

    /** The screen as the editor paints it afresh when a screen returns to it. */
    static int screen(int x, int y) throws Exception {
        // A fresh 176x220 image stands for the phone screen, and needRedraw forces a full repaint
        // instead of an update of changed parts.
        Image shot = Image.createImage(176, 220);
        PaintCanvas3.needRedraw = true;
        Phone.paintOn(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void fivePutsAPixelAtTheCursor() throws Exception {
        tool(0);
        moveTo(2, 30);
        key(Canvas.KEY_NUM5);
        assertEquals(ink(), pixel(2, 30));
        // The neighbour staying white shows the default brush marks a single pixel.
        assertEquals(WHITE, pixel(3, 30));
    }

    @Test
    public void twoUndoesAndRedoes() throws Exception {
        tool(0);
        moveTo(4, 30);
        key(Canvas.KEY_NUM5);
        // '2' toggles: the first press undoes the pixel, the second brings it back.
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(WHITE, pixel(4, 30));
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(ink(), pixel(4, 30));
    }

    @Test
    public void frameToolDrawsTheOutline() throws Exception {
        // Both corners are inclusive: rows 2 and 6 are inked from x 2 to 8, and columns 2 and 8
        // between them; the inside (5,4) and the outside (9,4) stay white.
        shape(10, 2, 2, 8, 6);
        for (int i = 2; i <= 8; i++) {
            assertEquals(ink(), pixel(i, 2));
            assertEquals(ink(), pixel(i, 6));
        }
        assertEquals(ink(), pixel(2, 4));
        assertEquals(ink(), pixel(8, 4));
        assertEquals(WHITE, pixel(5, 4));
        assertEquals(WHITE, pixel(9, 4));
    }

    @Test
    public void fillFillsTheEnclosedArea() throws Exception {
        // The fill starts inside the frame at (12,2)-(18,6) and stops at its outline; points
        // outside it, right and below, stay white.
        shape(10, 12, 2, 18, 6);
        tool(3);
        moveTo(15, 4);
        key(Canvas.KEY_NUM5);
        assertEquals(ink(), pixel(13, 3));
        assertEquals(ink(), pixel(17, 5));
        assertEquals(WHITE, pixel(19, 4));
        assertEquals(WHITE, pixel(15, 7));
    }

    @Test
    public void lineWeightThickensTheLine() throws Exception {
        // Two '#' presses raise the weight. The line on row 3 then also covers rows 2 and 4, but
        // not row 6. Pressing '0' at the end sets brushSize2 back to 1 for the later tests.
        assertTrue(Phone.command("Толщина линий") instanceof SettingsCanvas);
        Phone.press(Canvas.KEY_POUND);
        Phone.press(Canvas.KEY_POUND);
        Phone.press(PaintCanvas3.keyNavDown);
        shape(5, 24, 3, 30, 3);
        for (int i = 24; i <= 30; i++) {
            assertEquals(ink(), pixel(i, 2));
            assertEquals(ink(), pixel(i, 4));
        }
        assertEquals(WHITE, pixel(27, 6));
        Phone.command("Толщина линий");
        Phone.press(Canvas.KEY_NUM0);
        Phone.press(PaintCanvas3.keyNavDown);
        assertEquals(1, PaintCanvas3.brushSize2);
    }

    @Test
    public void transparencyBlendsThePixel() throws Exception {
        assertTrue(Phone.command("Прозрачность") instanceof SettingsCanvas);
        key(Canvas.KEY_NUM5);
        Phone.press(PaintCanvas3.keyNavDown);
        tool(0);
        moveTo(6, 30);
        key(Canvas.KEY_NUM5);
        int c = ink();
        // Half the ink is laid over white. Each channel is halved, and the mask stops a channel's
        // low bit from moving into the next one; half of white, 0x7F7F7F, is then added. Ink
        // 0xFF0000 gives 0x7F7F7F + 0x7F0000 = 0xFE7F7F.
        int half = 0x7F7F7F + ((c >> 1) & 0x7F7F7F);
        assertEquals(half, pixel(6, 30));
        Phone.command("Прозрачность");
        Phone.press(Canvas.KEY_NUM0);
        Phone.press(PaintCanvas3.keyNavDown);
    }

    @Test
    public void roundingRoundsTheFrameCorners() throws Exception {
        assertTrue(Phone.command("Скругление") instanceof SettingsCanvas);
        for (int i = 0; i < 6; i++) {
            key(PaintCanvas3.keyAltRight);
        }
        Phone.press(PaintCanvas3.keyNavDown);
        // With rounding set, the frame (34,2)-(46,12) leaves its corner white but inks the middles
        // of the top edge (40,2) and the left edge (34,7).
        shape(10, 34, 2, 46, 12);
        assertEquals(WHITE, pixel(34, 2));
        assertEquals(ink(), pixel(40, 2));
        assertEquals(ink(), pixel(34, 7));
        Phone.command("Скругление");
        Phone.press(Canvas.KEY_NUM0);
        Phone.press(PaintCanvas3.keyNavDown);
    }

    @Test
    public void colourKeysSwapAndPick() throws Exception {
        int ink = PaintCanvas3.colorIndex;
        int paper = PaintCanvas3.altColor;
        // '4' swaps ink and paper; the second '4' swaps them back.
        Phone.press(Canvas.KEY_NUM4);
        assertEquals(paper, PaintCanvas3.colorIndex);
        assertEquals(ink, PaintCanvas3.altColor);
        Phone.press(Canvas.KEY_NUM4);
        tool(0);
        moveTo(8, 30);
        key(Canvas.KEY_NUM5);
        // After the swap the ink is the old paper, and '8' picks the colour under the cursor, the
        // pixel just drawn, giving the original ink back.
        Phone.press(Canvas.KEY_NUM4);
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(ink, PaintCanvas3.colorIndex);
    }

    @Test
    public void paletteAndColourEditorSetTheInk() throws Exception {
        assertTrue(Phone.press(PaintCanvas3.keyNavUp) instanceof ColorPickerCanvas);
        for (int i = 0; i < 3; i++) key(Canvas.KEY_NUM6);
        for (int i = 0; i < 2; i++) key(Canvas.KEY_NUM8);
        Phone.press(PaintCanvas3.keyNavDown);
        assertEquals(0x2400FF, ink());

        Phone.press(PaintCanvas3.keyNavUp);
        // Going up from the palette opens the colour editor, and its '6' presses raise the green
        // byte: 0x2400FF becomes 0x2405FF after five of them.
        assertTrue(Phone.press(PaintCanvas3.keyNavUp) instanceof ColorPickerCanvas3);
        for (int i = 0; i < 5; i++) key(Canvas.KEY_NUM6);
        assertTrue(Phone.press(PaintCanvas3.keyNavDown) instanceof PaintCanvas3);
        assertEquals(0x2405FF, ink());

        Phone.press(PaintCanvas3.keyNavUp);
        Phone.press(PaintCanvas3.keyNavUp);
        key(Canvas.KEY_NUM9);
        // Leaving the colour editor with the left soft key after '9' keeps the ink, as the
        // unchanged 0x2405FF shows.
        assertTrue(Phone.press(PaintCanvas3.keyNavUp) instanceof ColorPickerCanvas);
        assertEquals(0x2405FF, ink());
        assertTrue(Phone.press(PaintCanvas3.keyNavDown) instanceof PaintCanvas3);

        // The paper side picked on the palette is the one the colour editor changes (5: green 0)
        int before = ink();
        Phone.press(PaintCanvas3.keyNavUp);
        // Fire on the palette switches to the paper side, so the colour editor's '5' changes only
        // altColor.
        key(PaintCanvas3.keyFire);
        assertTrue(Phone.press(PaintCanvas3.keyNavUp) instanceof ColorPickerCanvas3);
        key(Canvas.KEY_NUM5);
        assertTrue(Phone.press(PaintCanvas3.keyNavDown) instanceof PaintCanvas3);
        assertEquals(before, ink());
        assertEquals(0, PaintCanvas3.greenOf(PaintCanvas3.altColor));
    }

    @Test
    public void editorKeysOpenTheirScreens() throws Exception {
        assertTrue(Phone.press(Canvas.KEY_NUM6) instanceof PaintCanvas6);
        assertEquals(2, PaintCanvas6.mode);
        Phone.press(PaintCanvas3.keyNavUp);
        assertTrue(Phone.press(Canvas.KEY_NUM0) instanceof PaintCanvas6);
        assertEquals(1, PaintCanvas6.mode);
        Phone.press(PaintCanvas3.keyNavUp);
        // The right soft key, '*' and '#' open tabs 0, 1 and 2 of the same tools screen.
        int[] keys = {PaintCanvas3.keyNavDown, Canvas.KEY_STAR, Canvas.KEY_POUND};
        for (int tab = 0; tab < 3; tab++) {
            assertTrue(Phone.press(keys[tab]) instanceof PaintEditorCanvas);
            assertEquals(tab, PaintEditorCanvas.tabIndex);
            assertTrue(Phone.press(PaintCanvas3.keyNavUp) instanceof PaintCanvas3);
        }
    }

    @Test
    public void marksAreDrawnOverThePicture() throws Exception {
        moveTo(20, 20);
        assertTrue(Phone.command("Метки") instanceof PaintCanvas6);
        assertTrue(Phone.press(PaintCanvas3.keyFire) instanceof PaintCanvas3);
        // A mark is drawn across the cursor's row. That row starts zoom pixels a cell below the
        // grid top, so gridLeft + 30 on it should not show the paper.
        int top = PaintCanvas3.gridOriginY + 20 * PaintCanvas3.zoom;
        assertNotEquals(WHITE, screen(PaintCanvas3.gridLeft + 30, top));
        Phone.command("Метки");
        // Four moves down pick the entry that clears every mark, after which the same screen point
        // is white again.
        for (int i = 0; i < 4; i++) key(PaintCanvas3.keyAltDown);
        Phone.press(PaintCanvas3.keyFire);
        assertEquals(0, PaintCanvas3.markCount);
        assertEquals(WHITE, screen(PaintCanvas3.gridLeft + 30, top));
    }

    @Test
    public void previewShowsThePictureInTheMiddle() throws Exception {
        tool(0);
        moveTo(10, 30);
        key(Canvas.KEY_NUM5);
        Phone.command("Предпросмотр");
        // At scale 1 the 48x40 picture is centred at (64, 90), so cell (10,30) is screen point
        // (74, 120) and (11,30) the point beside it.
        assertEquals(ink(), screen((176 - 48) / 2 + 10, (220 - 40) / 2 + 30));
        assertEquals(WHITE, screen((176 - 48) / 2 + 11, (220 - 40) / 2 + 30));
        Phone.press(Canvas.KEY_POUND);
        assertTrue(!PaintCanvas3.editMode2);
    }

    @Test
    public void wideScreenEdgeToEdgeShowsThePictureAtTheCorner() throws Exception {
        tool(0);
        moveTo(0, 0);
        key(Canvas.KEY_NUM5);
        moveTo(12, 30);
        Phone.command("Широкий экран");
        // Two commands reach the edge-to-edge mode, where the picture starts at screen (0,0); a
        // third brings back the offset of the title bar.
        Phone.command("Широкий экран");
        assertEquals(0, PaintCanvas3.gridOriginY);
        assertEquals(ink(), screen(0, 0));
        assertEquals(WHITE, screen(1, 1));
        Phone.command("Широкий экран");
        assertNotEquals(0, PaintCanvas3.gridOriginY);
    }

    @Test
    public void zoomAndCenteringShowTheCursorInTheMiddle() throws Exception {
        assertTrue(Phone.command("Лупа") instanceof EditorCanvas);
        Phone.press(Canvas.KEY_NUM8);
        Phone.press(PaintCanvas3.keyNavDown);
        assertEquals(8, PaintCanvas3.zoom);
        tool(0);
        moveTo(14, 30);
        key(Canvas.KEY_NUM5);
        moveTo(17, 30);
        Phone.command("Центровка");
        // Centring puts the cursor column in the middle of the visible cells.
        assertEquals(PaintCanvas3.cellsPerRow / 2, PaintCanvas3.cursorCol);
        // The pixel drawn at 14 is three cells left of the cursor at 17, each cell 8 pixels wide.
        // Adding 4 samples the cell's centre; x - 4 falls in cell 13, which is white.
        int x = PaintCanvas3.gridLeft + (PaintCanvas3.cursorCol - 3) * 8;
        int y = PaintCanvas3.gridOriginY + PaintCanvas3.cursorRow * 8;
        assertEquals(ink(), screen(x + 4, y + 4));
        assertEquals(WHITE, screen(x - 4, y + 4));
        Phone.command("Лупа");
        // '1' sets zoom back to 1 for the later tests, whose screen positions assume it.
        Phone.press(Canvas.KEY_NUM1);
        Phone.press(PaintCanvas3.keyNavDown);
    }
}
