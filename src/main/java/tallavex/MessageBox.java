package tallavex;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The message and question box: every error, notice and yes/no question. show() keeps the
 * message and opens the box in the editor (PaintCanvas3), which draws it over its own screen with
 * draw(), turns its pages and puts the answer in choice. A message shown while the box is open
 * becomes its next page.
 */
public class MessageBox {
    /**
     * Types index icons. choiceNo and choiceYes are the values choice can take.
     */
    static int errorType = 0;
    static int infoType = 1;
    static int questionType = 2;
    static int choiceNo = 0;
    static int choiceYes = 1;
    /** msg1..msg4.png, loaded by Config; a page shows icons[type]. */
    static Image[] icons = new Image[4];
    static int choice;
    /** Page shown, from 1; the last page is the one where messageIndex == messageCount. */
    static int messageIndex;
    static int messageCount;
    /** One Object[] {title icon, Integer type, String[6] lines} for each page. */
    static Vector pages = new Vector();

    static void show(Image icon, int type, String line1, String line2, String line3, String line4, String line5, String line6) {
        // A message shown while the box is closed drops the old pages and starts again at page 1.
        // While the box is open, it only adds a page.
        if (!PaintCanvas3.menuOpen2) {
            pages.removeAllElements();
            messageIndex = 1;
        }
        pages.addElement(new Object[]{icon, new Integer(type), new String[]{line1, line2, line3, line4, line5, line6}});
        messageCount = pages.size();
        PaintCanvas3.menuOpen2 = true;
        PaintCanvas3.needRedraw = true;
    }

    /**
     * The first line is the title, beside the caller's icon; the type icon and the other five
     * lines stand in a framed panel over the screen. Soft keys: "Next" on the left while pages
     * follow, else "No" for a question; "Yes" for a question, else "Ok", on the right.
     */
    static void draw(Graphics g) {
        // messageIndex counts from 1.
        Object[] page = (Object[]) pages.elementAt(messageIndex - 1);
        int type = ((Integer) page[1]).intValue();
        String[] lines = (String[]) page[2];
        int w = PaintCanvas3.canvasWidth;
        int lh = Draw.lineHeight();
        int top = lh + 4;
        int bottom = PaintCanvas3.canvasHeight - lh - 4;

        Draw.drawTitle(g, lines[0], (Image) page[0]);
        g.setColor(255, 255, 255);
        // Width w-9 with drawRect's extra pixel puts the frame's right edge at x = w-5.
        g.fillRect(4, top, w - 9, bottom - top);
        g.setColor(0, 0, 0);
        g.drawRect(4, top, w - 9, bottom - top);
        g.drawImage(icons[type], w / 2, top + 4, Graphics.TOP | Graphics.HCENTER);
        // The five lines start under the type icon and take one line height each.
        int y = top + 8 + icons[type].getHeight();
        for (int i = 1; i < 6; i++) {
            Draw.drawText(g, lines[i], w / 2, y, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, true);
            y += lh;
        }

        String left = "";
        String right = StringTable.getString(15);
        // "Next" (468) wins over "No" (195) until the last page. The right key is "Yes" (194) only
        // for a question, else "Ok" (15).
        if (messageIndex < messageCount) {
            left = StringTable.getString(468);
        } else if (type == questionType) {
            left = StringTable.getString(195);
        }
        if (type == questionType) {
            right = StringTable.getString(194);
        }
        Draw.drawSoftKeys(g, left, true, right, true);
    }
}
