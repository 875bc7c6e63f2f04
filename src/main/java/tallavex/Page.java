package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The help screen: "Помощь:Индекс", "Помощь:Последняя", and key '0' in the menus and on the
 * editor's tabs for the item under the cursor. Its chapters are the program's menus and a
 * chapter's pages are the menu's items. The program holds no help text beyond their names, so a
 * page shows its title. The index lists the chapters ("Выбери раздел"), a chapter its pages;
 * left and right turn the pages.
 * Menu list r holds items[r]; its item i is page pageOffsets[c] + pageTable[r][i], c being the
 * list's chapter. The chapters have the numbers the callers give them: 6 the main menu (lists
 * 0-5, its tabs), 7 the commands (list 6), 9, 10 and 11 the editor's tabs (lists 7, 8 and 10;
 * the extra effects, list 9, follow their tab's items in 10). No other number has a chapter.
 */
public class Page extends Canvas {
    /** 1 the index, or the last page if there is one; 2 page pageIndex; 3 the page titled title. */
    static int mode = 1;
    /** The page shown last, -1 for none. */
    static int pageIndex = -1;
    static String title = "";
    /** Set by the callers: the texts are taken again and the page or index chosen on the next paint. */
    static boolean pendingInit;
    /** Each chapter's title prefix ("" where the code names none), null where there is no chapter. */
    static String[] groups;
    static String[][] items;
    /**
     * One offset for each chapter number 0-11. A number with no list gets an empty range, equal to
     * the next offset.
     */
    static int[] pageOffsets = new int[12];
    /**
     * One row of page numbers for each of the 11 lists in items.
     */
    static int[][] pageTable = new int[11][];
    /**
     * chapterOf[r] is list r's chapter. Lists 8 and 9 share chapter 10.
     */
    static final int[] chapterOf = {6, 6, 6, 6, 6, 6, 7, 9, 10, 10, 11};
    static int pageCount;
    /** The chapters in the order the index lists them. */
    static int[] chapters;
    /** 0 the index, 1 the pages of chapter, 2 a page. */
    static int view;
    static int chapter;
    static ListView list = new ListView();

    static {
        // Page numbers exist from class load. init builds them again, so a change of language
        // shows.
        build();
    }

    public Page() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
        }
    }

    /** Takes the menus' names in the current language and numbers their pages. */
    static void build() {
        boolean ru = StringTable.language == 0;
        String[][] tabs = ru ? PaintCanvas6.menuItemsMain : PaintCanvas6.menuItemsEnglish;
        String[][] editor = PaintEditorCanvas.menuLabels[ru ? 0 : 1];
        // The order here fixes the list numbers that chapterOf and pageTable use.
        items = new String[][]{tabs[0], tabs[1], tabs[2], tabs[3], tabs[4], tabs[5],
                ru ? PaintCanvas6.processingItems : PaintCanvas6.processingNames,
                editor[0], editor[1], ru ? PaintCanvas6.effectNames : PaintCanvas6.effectNamesEn, editor[2]};
        groups = new String[12];
        groups[6] = (ru ? PaintCanvas6.mainMenuTitle : PaintCanvas6.mainMenuText) + ": ";
        groups[7] = (ru ? PaintCanvas6.commandsTitle : PaintCanvas6.commandsText) + ": ";
        groups[9] = "";
        groups[10] = "";
        groups[11] = "";
        int page = 0;
        int n = 0;
        // Chapters are numbered in turn, and a chapter's lists in list order. Chapter c holds
        // pages pageOffsets[c] up to chapterEnd(c) - 1 without gaps.
        for (int c = 0; c < groups.length; c++) {
            pageOffsets[c] = page;
            if (groups[c] != null) {
                n++;
            }
            for (int r = 0; r < items.length; r++) {
                if (chapterOf[r] == c) {
                    pageTable[r] = new int[items[r].length];
                    for (int i = 0; i < items[r].length; i++) {
                        // Kept relative to the chapter. If list 8 has 5 items, list 9's first item
                        // is 5.
                        pageTable[r][i] = page++ - pageOffsets[c];
                    }
                }
            }
        }
        pageCount = page;
        chapters = new int[n];
        n = 0;
        for (int c = 0; c < groups.length; c++) {
            if (groups[c] != null) {
                chapters[n++] = c;
            }
        }
    }

    /** The list that holds page p. */
    static int listOf(int p) {
        for (int r = 0; r < items.length; r++) {
            int first = pageOffsets[chapterOf[r]] + pageTable[r][0];
            if (p >= first & p < first + items[r].length) {
                return r;
            }
        }
        // A page outside every list falls back to list 0.
        return 0;
    }

    static String pageName(int p) {
        int r = listOf(p);
        return items[r][p - pageOffsets[chapterOf[r]] - pageTable[r][0]];
    }

    static String pageTitle(int p) {
        return groups[chapterOf[listOf(p)]] + pageName(p);
    }

    static int chapterEnd(int c) {
        // Chapter 11 is the last, so its end is pageCount.
        return c + 1 < pageOffsets.length ? pageOffsets[c + 1] : pageCount;
    }

    /** The chapter's name, or without one the names of its first and last pages. */
    static String chapterName(int c) {
        // A named prefix ends in ": ", so "Menu: " gives "Menu". An empty prefix names the chapter
        // by the range of its pages.
        if (groups[c].length() > 2) {
            return groups[c].substring(0, groups[c].length() - 2);
        }
        return pageName(pageOffsets[c]) + " ... " + pageName(chapterEnd(c) - 1);
    }

    static int rows(int top) {
        // Rows that fit between top and the soft-key line, less 2 px.
        return (PaintCanvas3.canvasHeight - top - Draw.lineHeight() - 2) / Draw.lineHeight();
    }

    static void select(int i) {
        // Shows item i on the last row, or from the top when it fits. With 5 rows and i = 7, the
        // first row is 3 and the cursor row is 4.
        list.selectedRow = Math.max(0, i - list.rows + 1);
        list.selectedCol = i - list.selectedRow;
    }

    static void showIndex() {
        view = 0;
        String[] names = new String[chapters.length];
        int at = 0;
        for (int i = 0; i < chapters.length; i++) {
            names[i] = chapterName(chapters[i]);
            // The cursor starts on the chapter of the page shown last.
            if (pageIndex >= 0 && chapters[i] == chapterOf[listOf(pageIndex)]) {
                at = i;
            }
        }
        Draw.setListItems(list, names, rows(2 * Draw.lineHeight() + 6));
        select(at);
    }

    static void showChapter(int c) {
        view = 1;
        chapter = c;
        String[] names = new String[chapterEnd(c) - pageOffsets[c]];
        for (int i = 0; i < names.length; i++) {
            names[i] = pageName(pageOffsets[c] + i);
        }
        Draw.setListItems(list, names, rows(Draw.lineHeight() + 3));
        // The cursor moves only if the last page belongs to this chapter.
        if (pageIndex >= pageOffsets[c] & pageIndex < chapterEnd(c)) {
            select(pageIndex - pageOffsets[c]);
        }
    }

    static void init() {
        build();
        if (mode == 3) {
            // The last matching title wins. With none, the title alone is shown.
            pageIndex = -1;
            for (int p = 0; p < pageCount; p++) {
                if (pageTitle(p).equals(title)) {
                    pageIndex = p;
                }
            }
        }
        // Mode 1 with a last page opens it directly. Modes 2 and 3 always open a page.
        if (mode == 1 & pageIndex < 0) {
            showIndex();
        } else {
            view = 2;
        }
    }

    /** Back to the menu or the editor tab the help was asked from, else to the editor. */
    void leave() {
        if (mode == 2) {
            PaintCanvas3.showScreen(new PaintCanvas6());
        } else if (mode == 3) {
            PaintCanvas3.showScreen(new PaintEditorCanvas());
        } else {
            PaintCanvas3.needRedraw = true;
            TallaVex.display.setCurrent(TallaVex.screenController);
        }
    }

    protected void paint(Graphics g) {
        if (KeyMapper.repaintRequested) {
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(g);
            return;
        }
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            CanvasHelper.resize(getWidth(), getHeight());
        }
        if (pendingInit) {
            pendingInit = false;
            init();
        }
        Draw.drawBackground(g);
        if (view == 0) {
            Draw.drawTitle(g, StringTable.getString(626), PaintCanvas3.canvasImage);
            Draw.drawText(g, StringTable.getString(627), 4, Draw.lineHeight() + 4, Graphics.TOP | Graphics.LEFT, 0, 0, 0, true);
            Draw.drawListView(g, list, 2 * Draw.lineHeight() + 6);
        }
        if (view == 1) {
            Draw.drawTitle(g, chapterName(chapter), PaintCanvas3.canvasImage);
            Draw.drawListView(g, list);
        }
        if (view == 2) {
            Draw.drawTitle(g, StringTable.getString(504), PaintCanvas3.canvasImage);
            Draw.drawTextBlock(g, pageIndex >= 0 ? pageTitle(pageIndex) : title, PaintCanvas3.canvasWidth / 2, 2 * Draw.lineHeight() + 6, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, true);
        }
        // The right soft key works only in the lists.
        Draw.drawSoftKeys(g, StringTable.getString(190), true, StringTable.getString(240), view < 2);
    }

    public void pointerReleased(int x, int y) {
        keyReleased(Draw.keyAt(x, y));
        if (Draw.keyAt(x, y) == 2000000) {
            KeyMapper.repaintRequested = true;
            repaint();
            serviceRepaints();
        }
    }

    public void pointerPressed(int x, int y) {
        keyPressed(Draw.keyAt(x, y));
        // On the bottom line the left 2/5 steps up and the part past 4/5 steps down. The middle
        // does nothing.
        if (x < PaintCanvas3.canvasWidth & y >= PaintCanvas3.canvasHeight - Draw.lineHeight() & y < PaintCanvas3.canvasHeight) {
            if (x < 2 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
            } else if (x > 4 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavDown);
            }
        }
    }

    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public void keyPressed(int keyCode) {
        int action = Config.translateKey(keyCode);
        if (view < 2 && Draw.handleListKey(list, action)) {
            repaint();
            serviceRepaints();
            return;
        }
        if (view == 2 & pageIndex >= 0 & (action == Canvas.LEFT | action == Canvas.RIGHT)) {
            // Adding pageCount keeps the value non-negative. With 30 pages, LEFT from page 0 gives
            // 29. Turning crosses chapters.
            pageIndex = (pageIndex + pageCount + (action == Canvas.LEFT ? -1 : 1)) % pageCount;
        }
        if (view < 2 & (action == Canvas.FIRE | keyCode == PaintCanvas3.keyNavDown)) {
            int i = Draw.cellIndex(list);
            if (view == 0) {
                showChapter(chapters[i]);
            } else {
                pageIndex = pageOffsets[chapter] + i;
                view = 2;
            }
        } else if (keyCode == PaintCanvas3.keyNavUp | keyCode == PaintCanvas3.keyCancel) {
            // Back from a page returns to its chapter only when the help opened on the index.
            // Otherwise it leaves.
            if (view == 2 & mode == 1) {
                showChapter(chapterOf[listOf(pageIndex)]);
            } else if (view == 1) {
                showIndex();
            } else {
                leave();
                return;
            }
        }
        repaint();
        serviceRepaints();
    }
}
