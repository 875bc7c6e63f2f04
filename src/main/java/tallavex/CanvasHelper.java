/*
 * Provides static helpers that work on the editor's shared static state, mostly fields of
 * PaintCanvas3, Config and Draw. Work splits on PaintCanvas3.colorByGrid. When it is set, the
 * picture lives in a byte grid of palette indices with a 256-entry RGB palette and is painted into
 * mainImage; otherwise it lives directly in images. resize derives screen and cell counts and ends
 * in clampView, which fits the view and keeps the cursor centred. backupBuffers saves the current
 * document into parallel fields, swapBuffers exchanges the two, and ditherGrid calls backupBuffers
 * before changing pixels. initCanvas allocates the grids and images the pixel methods use, and
 * saveSettings writes preferences to a record store in a fixed order.
 */
package tallavex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Holds no instance state; every method reads and writes static fields of other classes, so each
 * call takes effect program-wide.
 */
public class CanvasHelper {


    /**
     * Returns a deep copy in which every row is a new array. Sizes come from row 0, so the grid
     * needs at least one row and no row may be longer than row 0; a 3x5 grid gives a new 3x5 array
     * that shares nothing with the source.
     */
    public static byte[][] copyGrid(byte[][] grid) {
        byte[][] duplicate = new byte[grid.length][grid[0].length];
        for (int i = 0; i < grid.length; i++) {
            System.arraycopy(grid[i], 0, duplicate[i], 0, grid[i].length);
        }
        return duplicate;
    }

    /**
     * Stores a new canvas size and rederives everything that depends on it: the drawing area,
     * touch button sizes, the size fields of the other screens, and how many cells fit at the
     * current zoom. canvasW/canvasH keep the full size while canvasWidth/canvasHeight become the
     * drawing area, which on touch screens is half of it. It finishes with clampView so the view
     * and cursor fit the new counts.
     */
    static void resize(int newWidth, int newHeight) {
        PaintCanvas3.canvasW = newWidth;
        PaintCanvas3.canvasH = newHeight;
        PaintCanvas3.canvasWidth = PaintCanvas3.canvasW;
        PaintCanvas3.canvasHeight = PaintCanvas3.canvasH;
        PaintCanvas3.prevWidth = PaintCanvas3.canvasW;
        PaintCanvas3.prevHeight = PaintCanvas3.canvasH;
        Config.canvasw = PaintCanvas3.canvasW;
        Config.canvash = PaintCanvas3.canvasH;
        // On touch screens half of the longer side goes to buttons. Portrait 240x320 gives a
        // 240x160 area, bw = 320/8 = 40, bw2 = 240/4 = 60 and bh = 320 - 4*40 = 160; landscape
        // 320x240 gives a 160x240 area, bw = 240/4 = 60, bw2 = 320/8 = 40 and bh = 240.
        if (Config.useTouch) {
            if (Config.canvash >= Config.canvasw) {
                PaintCanvas3.canvasHeight = PaintCanvas3.canvasH / 2;
                Config.bw = PaintCanvas3.canvasH / 8;
                Config.bw2 = PaintCanvas3.canvasW / 4;
                Draw.cellW = Config.bw2;
                Draw.cellH = Config.bw;
                Config.bh = PaintCanvas3.canvasH - (Config.bw * 4);
                Draw.remainder = Config.bh;
            } else {
                PaintCanvas3.canvasWidth = PaintCanvas3.canvasW / 2;
                Config.bw = PaintCanvas3.canvasH / 4;
                Config.bw2 = PaintCanvas3.canvasW / 8;
                Draw.cellW = Config.bw2;
                Draw.cellH = Config.bw;
                Config.bh = PaintCanvas3.canvasH;
                Draw.remainder = Config.bh;
            }
        }
        Config.screenw = PaintCanvas3.canvasWidth;
        Config.screenh = PaintCanvas3.canvasHeight;
        Draw.viewW = PaintCanvas3.canvasWidth;
        Draw.viewH = PaintCanvas3.canvasHeight;
        // These four counts are overwritten by the compactMode branch below, which picks the
        // margins actually kept.
        PaintCanvas3.cellsPerRow2 = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
        PaintCanvas3.cellsPerCol = (PaintCanvas3.canvasHeight - (Draw.lineHeight() * 2) - 12) / PaintCanvas3.zoom;
        PaintCanvas3.cellsPerRow = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
        PaintCanvas3.gridRows = (PaintCanvas3.canvasHeight - (Draw.lineHeight() * 2) - 12) / PaintCanvas3.zoom;
        ToggleCanvas.screenWidth = PaintCanvas3.canvasWidth;
        ToggleCanvas.screenHeight = PaintCanvas3.canvasHeight;
        PaintEditorCanvas.canvasWidth = PaintCanvas3.canvasWidth;
        PaintEditorCanvas.canvasHeight = PaintCanvas3.canvasHeight;
        SupportCanvas.screenWidth = PaintCanvas3.canvasWidth;
        SupportCanvas.screenHeight = PaintCanvas3.canvasHeight;
        AboutCanvas.screenWidth = PaintCanvas3.canvasWidth;
        AboutCanvas.screenHeight = PaintCanvas3.canvasHeight;
        // Non-compact layout reserves 8 pixels across and two text lines plus 12 pixels down;
        // compact with the hint reserves 8 pixels across and 8 plus one text line down; compact
        // without it uses the whole area. With a 240x160 area, zoom 4 and line height 14,
        // non-compact gives (240-8)/4 = 58 columns and (160-28-12)/4 = 30 rows. A zoom of 0 throws
        // here.
        if (!PaintCanvas3.compactMode) {
            PaintCanvas3.cellsPerRow2 = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
            PaintCanvas3.cellsPerRow = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
            PaintCanvas3.cellsPerCol = (PaintCanvas3.canvasHeight - (Draw.lineHeight() * 2) - 12) / PaintCanvas3.zoom;
            PaintCanvas3.gridRows = (PaintCanvas3.canvasHeight - (Draw.lineHeight() * 2) - 12) / PaintCanvas3.zoom;
        } else {
            if (PaintCanvas3.hintVisible) {
                PaintCanvas3.cellsPerRow2 = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
                PaintCanvas3.cellsPerRow = PaintCanvas3.cellsPerRow2;
                PaintCanvas3.cellsPerCol = (PaintCanvas3.canvasHeight - 8 - Draw.lineHeight()) / PaintCanvas3.zoom;
                PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
            } else {
                PaintCanvas3.cellsPerRow2 = PaintCanvas3.canvasWidth / PaintCanvas3.zoom;
                PaintCanvas3.cellsPerRow = PaintCanvas3.cellsPerRow2;
                PaintCanvas3.cellsPerCol = PaintCanvas3.canvasHeight / PaintCanvas3.zoom;
                PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
            }
        }
        clampView();
    }

    /**
     * Fits the view to the document and re-centres it on the cursor. colCount is the document
     * width and gridCols its height as used here, matched against cellsPerRow and cellsPerCol;
     * cellsPerRow2 and gridRows become the visible counts, never more than the document. The
     * absolute cursor cell (origin plus cursor) is kept, the origin moves so the cursor sits
     * mid-view, then the origin is pushed back into 0..size-visible and the cursor shifted by the
     * same amount. areaX/areaY follow the cursor.
     */
    static void clampView() {
        // The test means size <= cellsPerRow; a 10-column document in a 20-column view shows 10
        // columns.
        if (PaintCanvas3.colCount < PaintCanvas3.cellsPerRow + 1) {
            PaintCanvas3.cellsPerRow2 = PaintCanvas3.colCount;
        } else {
            PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
        }
        if (PaintCanvas3.gridCols < PaintCanvas3.cellsPerCol + 1) {
            PaintCanvas3.gridRows = PaintCanvas3.gridCols;
        } else {
            PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
        }
        int absX = PaintCanvas3.originX + PaintCanvas3.cursorCol;
        int absY = PaintCanvas3.originY + PaintCanvas3.cursorRow;
        PaintCanvas3.originX = absX - (PaintCanvas3.cellsPerRow / 2);
        PaintCanvas3.originY = absY - (PaintCanvas3.cellsPerCol / 2);
        PaintCanvas3.cursorCol = PaintCanvas3.cellsPerRow / 2;
        PaintCanvas3.cursorRow = PaintCanvas3.cellsPerCol / 2;
        PaintCanvas3.areaX = PaintCanvas3.cursorCol;
        PaintCanvas3.areaY = PaintCanvas3.cursorRow;
        // Left edge: with colCount 100, cellsPerRow 20, originX 5 and cursorCol 3, absX is 8, so
        // originX becomes -2 and cursorCol 10; this step turns them into originX 0 and cursorCol
        // 8, still absolute column 8.
        if (PaintCanvas3.originX < 0) {
            PaintCanvas3.cursorCol = PaintCanvas3.cursorCol + PaintCanvas3.originX;
            PaintCanvas3.originX = 0;
            PaintCanvas3.areaX = PaintCanvas3.cursorCol;
        }
        if (PaintCanvas3.originY < 0) {
            PaintCanvas3.cursorRow = PaintCanvas3.cursorRow + PaintCanvas3.originY;
            PaintCanvas3.originY = 0;
            PaintCanvas3.areaY = PaintCanvas3.cursorRow;
        }
        // Right edge: with colCount 100, 20 visible and absX 95, originX is 85 and cursorCol 10;
        // 85 > 80, so cursorCol becomes 10 + 85 - 100 + 20 = 15 and originX 80, again absolute
        // column 95.
        if (PaintCanvas3.originX > PaintCanvas3.colCount - PaintCanvas3.cellsPerRow2) {
            PaintCanvas3.cursorCol = PaintCanvas3.cursorCol + PaintCanvas3.originX - PaintCanvas3.colCount + PaintCanvas3.cellsPerRow2;
            PaintCanvas3.originX = PaintCanvas3.colCount - PaintCanvas3.cellsPerRow2;
            PaintCanvas3.areaX = PaintCanvas3.cursorCol;
        }
        if (PaintCanvas3.originY > PaintCanvas3.gridCols - PaintCanvas3.gridRows) {
            PaintCanvas3.cursorRow = PaintCanvas3.cursorRow + PaintCanvas3.originY - PaintCanvas3.gridCols + PaintCanvas3.gridRows;
            PaintCanvas3.originY = PaintCanvas3.gridCols - PaintCanvas3.gridRows;
            PaintCanvas3.areaY = PaintCanvas3.cursorRow;
        }
    }

    /**
     * Returns the name unchanged except on one platform, where a name without a drive prefix is
     * placed under FileOps.rootPath: into the directory from Config.getImgDirName() when
     * selectedCount is below 2, into Animations when it is exactly 2, and nowhere else for larger
     * counts. For example "pic.png" becomes rootPath + "/" + dir + "/pic.png", while a name whose
     * second and third characters are ":/" comes back as is.
     */
    static String resolvePath(String filePath) {
        String path = "";
        path = filePath;
        // The platform test is a reference comparison, so it holds only when Config.systemType is
        // the same string constant. substring(1, 3) throws on a non-empty name shorter than 3
        // characters.
        if ((Config.systemType == "-=Siemens=-") & !path.equals("") && !path.substring(1, 3).equals(":/")) {
            // & binds tighter than &&, so the substring test above runs only after the platform
            // and non-empty tests both pass.
            if (PaintCanvas3.selectedCount < 2) {
                path = FileOps.rootPath + "/" + Config.getImgDirName() + "/" + path;
            }
            if (PaintCanvas3.selectedCount == 2) {
                path = FileOps.rootPath + "/Animations/" + path;
            }
        }
        return path;
    }

    /**
     * Returns true only when both media classes load; the second is looked up only after the first
     * succeeds, and an exception from either lookup leaves the result false.
     */
    static boolean hasMediaSupport() {
        boolean result = false;
        try {
            Class.forName("javax.microedition.media.control.VideoControl");
            try {
                Class.forName("javax.microedition.media.Player");
                result = true;
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Normalises the selection rectangle so it lies inside the document with positive size. Both
     * corners are clamped into columns 0..colCount-1 and rows 0..gridCols-1, swapped if reversed,
     * and width and height rebuilt from them, so each is at least 1. Origin -3 with width 5 in a
     * 100-wide document gives columns 0..1 and width 2.
     */
    static void clampSelection() {
        int startX = PaintCanvas3.maskOriginX;
        int startY = PaintCanvas3.maskOriginY;
        int endX = PaintCanvas3.maskOriginX + PaintCanvas3.maskWidth - 1;
        int endY = PaintCanvas3.maskOriginY + PaintCanvas3.maskHeight - 1;
        if (startX < 0) {
            startX = 0;
        }
        if (startX > PaintCanvas3.colCount - 1) {
            startX = PaintCanvas3.colCount - 1;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (startY > PaintCanvas3.gridCols - 1) {
            startY = PaintCanvas3.gridCols - 1;
        }
        if (endX < 0) {
            endX = 0;
        }
        if (endX > PaintCanvas3.colCount - 1) {
            endX = PaintCanvas3.colCount - 1;
        }
        if (endY < 0) {
            endY = 0;
        }
        if (endY > PaintCanvas3.gridCols - 1) {
            endY = PaintCanvas3.gridCols - 1;
        }
        // Negative sizes end up here: origin 10 with width -4 gives endX 5, which swaps to columns
        // 5..10 and width 6.
        if (endX < startX) {
            int tmp = startX;
            startX = endX;
            endX = tmp;
        }
        if (endY < startY) {
            int tmp = startY;
            startY = endY;
            endY = tmp;
        }
        PaintCanvas3.maskOriginX = startX;
        PaintCanvas3.maskOriginY = startY;
        PaintCanvas3.maskWidth = endX - startX + 1;
        PaintCanvas3.maskHeight = endY - startY + 1;
    }

    /**
     * Draws every guide mark over a grid whose top-left screen pixel is (left, top), showing width
     * x height cells of cellSize pixels from cell (offsetX, offsetY). Drawing is clipped to that
     * area and the clip is reset to the whole canvas on return. markType 1 draws a row band at
     * markY, 2 a column band at markX, 3 both; other types draw nothing.
     */
    static void drawGuides(Graphics g, int left, int top, int width, int height, int offsetX, int offsetY, int cellSize) {
        g.clipRect(left, top, width * cellSize, height * cellSize);
        int lineWidth = 0;
        int dash = 0;
        for (int i = 0; i < PaintCanvas3.markCount; i++) {
            if (PaintCanvas3.markType[i] == 1) {
                g.setStrokeStyle(0);
                g.setColor(255, 0, 255);
                // A band is cellSize one-pixel lines filling a whole cell; a row mark at markY 7
                // with offsetY 5 and cellSize 4 covers screen rows top+8 to top+11.
                for (int j = 0; j < cellSize; j++) {
                    g.drawLine(left, top + j + (PaintCanvas3.markY[i] * cellSize) - (offsetY * cellSize), left + (width * cellSize), top + j + (PaintCanvas3.markY[i] * cellSize) - (offsetY * cellSize));
                }
                // The same lines are drawn again with stroke style 1 (Graphics.DOTTED) in green
                // over the solid magenta, so the band shows both colours.
                g.setColor(0, 255, 0);
                g.setStrokeStyle(1);
                for (int j = 0; j < cellSize; j++) {
                    g.drawLine(left, top + j + (PaintCanvas3.markY[i] * cellSize) - (offsetY * cellSize), left + (width * cellSize), top + j + (PaintCanvas3.markY[i] * cellSize) - (offsetY * cellSize));
                }
            }
            if (PaintCanvas3.markType[i] == 2) {
                g.setStrokeStyle(0);
                g.setColor(255, 0, 255);
                for (int j = 0; j < cellSize; j++) {
                    g.drawLine(left + j + (PaintCanvas3.markX[i] * cellSize) - (offsetX * cellSize), top, left + j + (PaintCanvas3.markX[i] * cellSize) - (offsetX * cellSize), top + (height * cellSize));
                }
                g.setColor(0, 255, 0);
                g.setStrokeStyle(1);
                for (int j = 0; j < cellSize; j++) {
                    g.drawLine(left + j + (PaintCanvas3.markX[i] * cellSize) - (offsetX * cellSize), top, left + j + (PaintCanvas3.markX[i] * cellSize) - (offsetX * cellSize), top + (height * cellSize));
                }
            }
            if (PaintCanvas3.markType[i] == 3) {
                g.setStrokeStyle(0);
                g.setColor(255, 0, 255);
                for (int j = 0; j < cellSize; j++) {
                    g.drawLine(left, top + j + (PaintCanvas3.markY[i] * cellSize) - (offsetY * cellSize), left + (width * cellSize), top + j + (PaintCanvas3.markY[i] * cellSize) - (offsetY * cellSize));
                }
                g.setColor(0, 255, 0);
                g.setStrokeStyle(1);
                for (int j = 0; j < cellSize; j++) {
                    g.drawLine(left, top + j + (PaintCanvas3.markY[i] * cellSize) - (offsetY * cellSize), left + (width * cellSize), top + j + (PaintCanvas3.markY[i] * cellSize) - (offsetY * cellSize));
                }
                g.setStrokeStyle(0);
                g.setColor(255, 0, 255);
                for (int j = 0; j < cellSize; j++) {
                    g.drawLine(left + j + (PaintCanvas3.markX[i] * cellSize) - (offsetX * cellSize), top, left + j + (PaintCanvas3.markX[i] * cellSize) - (offsetX * cellSize), top + (height * cellSize));
                }
                g.setColor(0, 255, 0);
                g.setStrokeStyle(1);
                for (int j = 0; j < cellSize; j++) {
                    g.drawLine(left + j + (PaintCanvas3.markX[i] * cellSize) - (offsetX * cellSize), top, left + j + (PaintCanvas3.markX[i] * cellSize) - (offsetX * cellSize), top + (height * cellSize));
                }
            }
        }
        // Leaves the stroke solid for whatever draws next.
        g.setStrokeStyle(Graphics.SOLID);
        g.setClip(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
    }

    /**
     * Reports whether the 256-entry palette still holds the generated 3-3-2 colours: index i has
     * red level i/32 and green level (i%32)/4, each scaled by 3643/100, and blue level i%4 scaled
     * by 85. Outside palette mode it returns true without looking.
     */
    static boolean isPaletteDefault() {
        boolean isDefault = true;
        int i = 0;
        if (PaintCanvas3.colorByGrid) {
            // The loop stops at the first mismatch because isDefault is part of its condition.
            while ((i < 256) & isDefault) {
                int redIdx = i / 32;
                int greenIdx = (i % 32) / 4;
                int blueIdx = i % 4;
                // Index 255 expects levels 7, 7, 3, giving 7*3643/100 = 255 twice and 3*85 = 255,
                // all stored as byte -1; index 37 expects 36, 36 and 85.
                if (PaintCanvas3.palette[i * 3] != (byte) ((redIdx * 3643) / 100) | PaintCanvas3.palette[(i * 3) + 1] != (byte) ((greenIdx * 3643) / 100) | PaintCanvas3.palette[(i * 3) + 2] != (byte) (blueIdx * 85)) {
                    isDefault = false;
                }
                i++;
            }
        } else {
            isDefault = true;
        }
        return isDefault;
    }

    /**
     * Turns the picture two-tone in palette mode: each cell becomes index 0 or index 255 (byte -1)
     * by its grayLevel, and the clipboard grid, when present, gets the same treatment. The state
     * before dithering is saved first through backupBuffers, so swapBuffers can bring it back.
     * Image mode does nothing.
     */
    static void ditherGrid() {
        if (PaintCanvas3.colorByGrid) {
            backupBuffers();
            for (int x = 0; x < PaintCanvas3.colCount; x++) {
                for (int y = 0; y < PaintCanvas3.gridCols; y++) {
                    int checker = 28;
                    int offset = (y * PaintCanvas3.colCount) + x;
                    int gray = PaintCanvas3.grayLevel(PaintCanvas3.pixelGrid[x][y]);
                    // Gray below 100 gives 0, 156 and above gives 255, and 100 to 155 follows the
                    // pattern below; gray 130 at (1, 0) in a 100-wide grid has offset 1, parity 1
                    // against row parity 0, so it becomes 255.
                    if (gray < 128 - checker) {
                        PaintCanvas3.pixelGrid[x][y] = 0;
                    } else {
                        // offset / colCount is the row y, so the test compares the parity of x +
                        // y*colCount with that of y: for an even width cells whose x and y share
                        // parity get 0, a checkerboard; for an odd width cells with even x get 0.
                        if (gray < 128 + checker & offset % 2 == offset / PaintCanvas3.colCount % 2) {
                            PaintCanvas3.pixelGrid[x][y] = (byte) 0;
                        } else {
                            PaintCanvas3.pixelGrid[x][y] = (byte) ((-1));
                        }
                    }
                }
            }
            // The clipboard grid uses clipW as its row length in the same formula, so its pattern
            // follows its own width.
            if (PaintCanvas3.hasClip) {
                for (int ix = 0; ix < PaintCanvas3.clipW; ix++) {
                    for (int iy = 0; iy < PaintCanvas3.clipH; iy++) {
                        int d = 28;
                        int k = (iy * PaintCanvas3.clipW) + ix;
                        int overlap = PaintCanvas3.grayLevel(PaintCanvas3.backupIndices[ix][iy]);
                        if (overlap < 128 - d) {
                            PaintCanvas3.backupIndices[ix][iy] = (byte) 0;
                        } else {
                            if (overlap < 128 + d & k % 2 == k / PaintCanvas3.clipW % 2) {
                                PaintCanvas3.backupIndices[ix][iy] = (byte) 0;
                            } else {
                                PaintCanvas3.backupIndices[ix][iy] = (byte) ((-1));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewrites the settings store from scratch and then, when isExit is set, calls TallaVex.exit.
     * The store is deleted first so it holds only the records added here, one per setting in a
     * fixed order, and whatever reads it back must use the same order. Every record is one byte
     * except the four-byte zoom step.
     */
    static void saveSettings(boolean isExit) {
        RecordStore rs = null;
        try {
            // Deleting fails when the store does not exist yet; that exception is ignored.
            RecordStore.deleteRecordStore("pcdata");
        } catch (RecordStoreException ex) {
        }
        try {
            rs = RecordStore.openRecordStore("pcdata", true);
            byte[] flags = new byte[1];

            // Order: language, adaptPalette, colorPickFlag, swapKeys, autoClean, antiAlias2,
            // layout code, root index, originSetting, modeSetting, useCustomFont, zoomStep,
            // brushRadius, threeDInterface, shapeFigures, showTips, autoScale, drawOverlay,
            // antiAlias, 19 records in all. Booleans are stored as 1 or 0.
            flags[0] = (byte) StringTable.language;
            rs.addRecord(flags, 0, 1);

            if (PaintCanvas3.adaptPalette) {
                flags[0] = 1;
            } else {
                flags[0] = 0;
            }
            rs.addRecord(flags, 0, 1);

            if (PaintCanvas3.colorPickFlag) {
                flags[0] = 1;
            } else {
                flags[0] = 0;
            }
            rs.addRecord(flags, 0, 1);

            if (Flags.swapKeys) {
                flags[0] = 1;
            } else {
                flags[0] = 0;
            }
            rs.addRecord(flags, 0, 1);

            if (PaintCanvas3.autoClean) {
                flags[0] = 1;
            } else {
                flags[0] = 0;
            }
            rs.addRecord(flags, 0, 1);

            if (PaintCanvas3.antiAlias2) {
                flags[0] = 1;
            } else {
                flags[0] = 0;
            }
            rs.addRecord(flags, 0, 1);
            // Exactly one of the three tests holds, so the layout record is always 5 (not
            // compact), 6 (compact with hint) or 7 (compact without hint).
            if (!PaintCanvas3.compactMode) {
                flags[0] = 5;
            }
            if (PaintCanvas3.compactMode & PaintCanvas3.hintVisible) {
                flags[0] = 6;
            }
            if (PaintCanvas3.compactMode & !PaintCanvas3.hintVisible) {
                flags[0] = 7;
            }
            rs.addRecord(flags, 0, 1);
            flags[0] = 0;
            // The index of FileOps.rootPath in Config.rootFsNames, found by reference comparison,
            // so only the same string object matches; with no match it stays 0, with several the
            // last wins.
            for (int i = 0; i < Config.rootFsNames.length; i++) {
                if (Config.rootFsNames[i] == FileOps.rootPath) {
                    flags[0] = (byte) i;
                }
            }
            rs.addRecord(flags, 0, 1);

            if (PaintCanvas3.originSetting) {
                flags[0] = 1;
            } else {
                flags[0] = 0;
            }
            rs.addRecord(flags, 0, 1);

            flags[0] = (byte) Config.modeSetting;
            rs.addRecord(flags, 0, 1);

            if (Config.useCustomFont) {
                flags[0] = 1;
            } else {
                flags[0] = 0;
            }
            rs.addRecord(flags, 0, 1);

            // zoomStep is split low byte first; 300 is stored as 44, 1, 0, 0.
            byte[] zoomBuffer = new byte[4];
            zoomBuffer[0] = (byte) (PaintCanvas3.zoomStep & 0xff);
            zoomBuffer[1] = (byte) ((PaintCanvas3.zoomStep >> 8) & 0xff);
            zoomBuffer[2] = (byte) ((PaintCanvas3.zoomStep >> 16) & 0xff);
            zoomBuffer[3] = (byte) ((PaintCanvas3.zoomStep >> 24) & 0xff);
            rs.addRecord(zoomBuffer, 0, 4);

            flags[0] = PaintCanvas3.brushRadius;
            rs.addRecord(flags, 0, 1);

            if (Draw.threeDInterface) {
                flags[0] = 1;
            } else {
                flags[0] = 0;
            }
            rs.addRecord(flags, 0, 1);

            if (PaintCanvas3.shapeFigures) {
                flags[0] = 1;
            } else {
                flags[0] = 0;
            }
            rs.addRecord(flags, 0, 1);

            if (PaintCanvas3.showTips) {
                flags[0] = 1;
            } else {
                flags[0] = 0;
            }
            rs.addRecord(flags, 0, 1);

            if (PaintCanvas3.autoScale) {
                flags[0] = 1;
            } else {
                flags[0] = 0;
            }
            rs.addRecord(flags, 0, 1);

            if (PaintCanvas3.drawOverlay) {
                flags[0] = 1;
            } else {
                flags[0] = 0;
            }
            rs.addRecord(flags, 0, 1);


            if (PaintCanvas3.antiAlias) {
                flags[0] = 1;
            } else {
                flags[0] = 0;
            }
            rs.addRecord(flags, 0, 1);
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ex1) {
            } catch (RecordStoreException ex2) {
            }
        }
        // Exit runs whether or not saving succeeded.
        if (isExit) {
            TallaVex.exit();
        }
    }

    /**
     * Exchanges the current document with the copy made by backupBuffers, so a second call swaps
     * back. Sizes, selection rectangle and selectedCount trade places with scrollRow, fontIndex,
     * panX/panY/panW/panH and anchorIndex, and the visible counts are refitted. In palette mode
     * pixelGrid with shadowGrid and palette with paletteCopy are swapped; in image mode the
     * contents of mainImage and scratchImage are.
     */
    static void swapBuffers() {
        int tmp = PaintCanvas3.colCount;
        PaintCanvas3.colCount = PaintCanvas3.scrollRow;
        PaintCanvas3.scrollRow = tmp;
        tmp = PaintCanvas3.gridCols;
        PaintCanvas3.gridCols = PaintCanvas3.fontIndex;
        PaintCanvas3.fontIndex = tmp;
        tmp = PaintCanvas3.maskWidth;
        PaintCanvas3.maskWidth = PaintCanvas3.panW;
        PaintCanvas3.panW = tmp;
        tmp = PaintCanvas3.maskHeight;
        PaintCanvas3.maskHeight = PaintCanvas3.panH;
        PaintCanvas3.panH = tmp;
        tmp = PaintCanvas3.maskOriginX;
        PaintCanvas3.maskOriginX = PaintCanvas3.panX;
        PaintCanvas3.panX = tmp;
        tmp = PaintCanvas3.maskOriginY;
        PaintCanvas3.maskOriginY = PaintCanvas3.panY;
        PaintCanvas3.panY = tmp;
        tmp = PaintCanvas3.selectedCount;
        PaintCanvas3.selectedCount = PaintCanvas3.anchorIndex;
        PaintCanvas3.anchorIndex = tmp;
        // Same refit as in clampView: the visible counts never exceed the restored document size.
        if (PaintCanvas3.colCount < PaintCanvas3.cellsPerRow + 1) {
            PaintCanvas3.cellsPerRow2 = PaintCanvas3.colCount;
        } else {
            PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
        }
        if (PaintCanvas3.gridCols < PaintCanvas3.cellsPerCol + 1) {
            PaintCanvas3.gridRows = PaintCanvas3.gridCols;
        } else {
            PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
        }
        // brushMask serves as the temporary for a three-way row copy and is left holding the grid
        // that was current before the swap.
        if (PaintCanvas3.colorByGrid) {
            PaintCanvas3.brushMask = new byte[PaintCanvas3.pixelGrid.length][PaintCanvas3.pixelGrid[0].length];
            for (int i = 0; i < PaintCanvas3.pixelGrid.length; i++) {
                System.arraycopy(PaintCanvas3.pixelGrid[i], 0, PaintCanvas3.brushMask[i], 0, PaintCanvas3.pixelGrid[i].length);
                System.arraycopy(PaintCanvas3.shadowGrid[i], 0, PaintCanvas3.pixelGrid[i], 0, PaintCanvas3.shadowGrid[i].length);
                System.arraycopy(PaintCanvas3.brushMask[i], 0, PaintCanvas3.shadowGrid[i], 0, PaintCanvas3.brushMask[i].length);
            }
            // fontBuffer is the temporary for the palette swap; 768 bytes is 256 entries of three
            // channels.
            PaintCanvas3.fontBuffer = new byte[768];
            System.arraycopy(PaintCanvas3.palette, 0, PaintCanvas3.fontBuffer, 0, PaintCanvas3.palette.length);
            System.arraycopy(PaintCanvas3.paletteCopy, 0, PaintCanvas3.palette, 0, PaintCanvas3.paletteCopy.length);
            System.arraycopy(PaintCanvas3.fontBuffer, 0, PaintCanvas3.paletteCopy, 0, PaintCanvas3.fontBuffer.length);
        } else {
            // cellGraphics draws into mainImage and cellGraphics2 into scratchImage, both set in
            // initCanvas, so mainImage is copied to temp, scratchImage drawn over mainImage, and
            // temp drawn into scratchImage.
            Image temp = Image.createImage(PaintCanvas3.sizeLimitW, PaintCanvas3.sizeLimitH);
            Graphics gt = temp.getGraphics();
            gt.drawImage(PaintCanvas3.mainImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            PaintCanvas3.cellGraphics.drawImage(PaintCanvas3.scratchImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            PaintCanvas3.cellGraphics2.drawImage(temp, 0, 0, Graphics.LEFT | Graphics.TOP);
            temp = null;
        }
    }

    /**
     * Crops the document to the selection rectangle: selected cells move to the top-left, the
     * document size becomes the selection size, and view and cursor return to the origin. In
     * palette mode each moved cell is also repainted into mainImage one pixel at a time. The
     * rectangle must lie inside the grid arrays, as clampSelection arranges.
     */
    static void flushBuffer() {
        Graphics g2 = PaintCanvas3.mainImage.getGraphics();
        if (PaintCanvas3.colorByGrid) {
            int cIdx = 0;
            int cIdx2 = 0;
            int cIdx3 = 0;
            // Source and destination overlap in pixelGrid, so reads come from a full copy; a 20x15
            // selection at (10, 5) moves cell (10, 5) to (0, 0) and (29, 19) to (19, 14).
            PaintCanvas3.brushMask = new byte[PaintCanvas3.pixelGrid.length][PaintCanvas3.pixelGrid[0].length];
            for (int i = 0; i < PaintCanvas3.pixelGrid.length; i++) {
                System.arraycopy(PaintCanvas3.pixelGrid[i], 0, PaintCanvas3.brushMask[i], 0, PaintCanvas3.pixelGrid[i].length);
            }
            for (int j2 = 0; j2 < PaintCanvas3.maskHeight; j2++) {
                for (int i2 = 0; i2 < PaintCanvas3.maskWidth; i2++) {
                    PaintCanvas3.pixelGrid[i2][j2] = PaintCanvas3.brushMask[PaintCanvas3.maskOriginX + i2][PaintCanvas3.maskOriginY + j2];
                    g2.setColor(PaintCanvas3.paletteColor(PaintCanvas3.pixelGrid[i2][j2]));
                    g2.fillRect(i2, j2, 1, 1);
                }
            }
            PaintCanvas3.brushMask = null;
        } else {
            // Image mode shifts mainImage onto itself by the negative selection origin; 0x14 is
            // Graphics.TOP | Graphics.LEFT.
            g2.drawImage(PaintCanvas3.mainImage, -PaintCanvas3.maskOriginX, -PaintCanvas3.maskOriginY, 0x14);
        }
        PaintCanvas3.maskOriginY = 0;
        PaintCanvas3.maskOriginX = 0;
        // Cells beyond the new size keep their old values but fall outside colCount and gridCols.
        PaintCanvas3.colCount = PaintCanvas3.maskWidth;
        PaintCanvas3.gridCols = PaintCanvas3.maskHeight;
        if (PaintCanvas3.colCount < PaintCanvas3.cellsPerRow + 1) {
            PaintCanvas3.cellsPerRow2 = PaintCanvas3.colCount;
        } else {
            PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
        }
        if (PaintCanvas3.gridCols < PaintCanvas3.cellsPerCol + 1) {
            PaintCanvas3.gridRows = PaintCanvas3.gridCols;
        } else {
            PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
        }
        PaintCanvas3.cursorRow = 0;
        PaintCanvas3.cursorCol = 0;
        PaintCanvas3.areaX = 0;
        PaintCanvas3.areaY = 0;
        PaintCanvas3.originY = 0;
        PaintCanvas3.originX = 0;
    }

    // Maps an RGB colour to a 3-3-2 palette index, randomly rounding each channel up or down.
    static byte toPaletteIndex(int red, int green, int blue) {
        int redLevel = 0;
        int greenLevel = 0;
        int blueLevel = 0;
        int redTemp = 0;
        int greenTemp = 0;
        int blueTemp = 0;
        red = PaintCanvas3.toUnsigned(red);
        green = PaintCanvas3.toUnsigned(green);
        blue = PaintCanvas3.toUnsigned(blue);
        // Levels start as truncated 3-bit red and green (c*7/255) and 2-bit blue (c/85); red 100
        // gives level 2, whose value 2*255/7 is 72.
        redLevel = red * 7 / 255;

        greenLevel = green * 7 / 255;

        blueLevel = blue / 85;

        // The candidate is the neighbouring level on the side the channel lies, clamped to 0..7
        // (0..3 for blue); red 100 lies above 72, so its candidate is 3, while a channel equal to
        // its level value keeps that level.
        if (red > redLevel * 255 / 7) {
            redTemp = redLevel + 1;
        }
        if (red < redLevel * 255 / 7) {
            redTemp = redLevel - 1;
        }
        if (red == redLevel * 255 / 7) {
            redTemp = redLevel;
        }
        if (redTemp > 7) {
            redTemp = 7;
        }
        if (redTemp < 0) {
            redTemp = 0;
        }
        if (green > greenLevel * 255 / 7) {
            greenTemp = greenLevel + 1;
        }
        if (green < greenLevel * 255 / 7) {
            greenTemp = greenLevel - 1;
        }
        if (green == greenLevel * 255 / 7) {
            greenTemp = greenLevel;
        }
        if (greenTemp > 7) {
            greenTemp = 7;
        }
        if (greenTemp < 0) {
            greenTemp = 0;
        }
        if (blue > blueLevel * 85) {
            blueTemp = blueLevel + 1;
        }
        if (blue < blueLevel * 85) {
            blueTemp = blueLevel - 1;
        }
        if (blue == blueLevel * 85) {
            blueTemp = blueLevel;
        }
        if (blueTemp > 3) {
            blueTemp = 3;
        }
        if (blueTemp < 0) {
            blueTemp = 0;
        }

        // A channel moves to its candidate with a chance set by how far it lies past its level:
        // red 100 gives 100 - 2*36 = 28, and a random value in 0..35 is below 28 in 28 of 36
        // cases. Blue draws from 0..84 against blue - level*85. & evaluates both sides, so a
        // random number is drawn even when level and candidate are equal.
        if (redLevel != redTemp & Math.abs(PaintCanvas3.random.nextInt() % 36) < red - (redLevel * 36)) {
            redLevel = redTemp;
        }
        if (greenLevel != greenTemp & Math.abs(PaintCanvas3.random.nextInt() % 36) < green - (greenLevel * 36)) {
            greenLevel = greenTemp;
        }
        if (blueLevel != blueTemp & Math.abs(PaintCanvas3.random.nextInt() % 85) < blue - (blueLevel * 85)) {
            blueLevel = blueTemp;
        }

        // Packs red*32 + green*4 + blue into 0..255; levels 3, 5, 2 give 118, and values over 127
        // become negative bytes.
        return (byte) (redLevel * 32 + greenLevel * 4 + blueLevel);
    }

    /**
     * In palette mode this returns a palette index, dithered unless adaptPalette is set, in which
     * case the channels are truncated to 3-3-2. Otherwise it returns opaque ARGB.
     */
    static int rgbToColor(int red, int green, int blue) {
        int red2 = 0;
        int green2 = 0;
        int blue2 = 0;
        int result = 0;
        if (PaintCanvas3.colorByGrid) {
            if (!PaintCanvas3.adaptPalette) {
                // The byte casts keep only the low eight bits of each channel, so 300 is read as
                // 44.
                result = toPaletteIndex((byte) red, (byte) green, (byte) blue);
            } else {
                red2 = PaintCanvas3.toUnsigned(((byte) red));
                green2 = PaintCanvas3.toUnsigned(((byte) green));
                blue2 = PaintCanvas3.toUnsigned(((byte) blue));

                // Plain truncation to 3-3-2: (200, 100, 50) gives 6, 3 and 0, so index 6*32 + 3*4
                // + 0 = 204.
                red2 /= 32;
                green2 /= 32;
                blue2 /= 64;
                result = (red2 * 32) + (green2 * 4) + blue2;
            }
        } else {
            result = PaintCanvas3.packArgb(255, red, green, blue);
        }
        return result;
    }

    /**
     * Converts RGB without dithering: in palette mode each channel goes through clamp255 and
     * toUnsigned and is truncated to a 3-3-2 index whatever adaptPalette says; otherwise it packs
     * opaque ARGB from the raw channels. (255, 255, 255) maps to 7*32 + 7*4 + 3 = 255.
     */
    static int mapColor(int red, int green, int blue) {
        int result = 0;
        int red2 = 0;
        int green2 = 0;
        int blue2 = 0;
        if (PaintCanvas3.colorByGrid) {
            red = PaintCanvas3.clamp255(red);
            red2 = PaintCanvas3.toUnsigned(red);
            green = PaintCanvas3.clamp255(green);
            green2 = PaintCanvas3.toUnsigned(green);
            blue = PaintCanvas3.clamp255(blue);
            blue2 = PaintCanvas3.toUnsigned(blue);

            red2 /= 32;
            green2 /= 32;
            blue2 /= 64;
            result = (red2 * 32) + (green2 * 4) + blue2;
        } else {
            result = PaintCanvas3.packArgb(255, red, green, blue);
        }
        return result;
    }

    /**
     * Counts the distinct palette indices used within the current document size, 0 to 256; in
     * image mode nothing is marked and the result is 0.
     */
    static int countColors() {
        int used = 0;
        int count = 0;
        boolean[] seen = new boolean[256];
        for (int i = 0; i < 256; i++) {
            seen[i] = false;
        }
        if (PaintCanvas3.colorByGrid) {
            for (int y = 0; y < PaintCanvas3.gridCols; y++) {
                for (int x = 0; x < PaintCanvas3.colCount; x++) {
                    // toUnsigned turns the byte into a slot 0..255, so byte -1 marks slot 255.
                    used = PaintCanvas3.toUnsigned(PaintCanvas3.pixelGrid[x][y]);
                    seen[used] = true;
                }
            }
        }


        for (int j = 0; j < 256; j++) {
            if (seen[j]) {

                count++;
            }
        }
        return count;
    }

    /**
     * Repaints every document cell into mainImage with the RGB of its palette entry, one 1x1
     * fillRect per cell, bringing the image back in line with pixelGrid and palette. Image mode
     * does nothing.
     */
    static void renderPixels() {
        if (PaintCanvas3.colorByGrid) {
            Graphics gp = PaintCanvas3.mainImage.getGraphics();
            for (int y = 0; y < PaintCanvas3.gridCols; y++) {
                for (int x = 0; x < PaintCanvas3.colCount; x++) {
                    gp.setColor(PaintCanvas3.toUnsigned(PaintCanvas3.palette[PaintCanvas3.toUnsigned(PaintCanvas3.pixelGrid[x][y]) * 3]), PaintCanvas3.toUnsigned(PaintCanvas3.palette[PaintCanvas3.toUnsigned(PaintCanvas3.pixelGrid[x][y]) * 3 + 1]), PaintCanvas3.toUnsigned(PaintCanvas3.palette[PaintCanvas3.toUnsigned(PaintCanvas3.pixelGrid[x][y]) * 3 + 2]));
                    gp.fillRect(x, y, 1, 1);
                }
            }
        }
    }

    /**
     * Fills a rectangle of mainImage with the RGB of palette entry color, in palette mode only;
     * pixelGrid is not touched, so the grid has to be updated separately to match.
     */
    static void fillPaletteRect(int x, int y, byte color, int width, int height) {
        if (PaintCanvas3.colorByGrid) {
            Graphics gp = PaintCanvas3.mainImage.getGraphics();
            gp.setColor(PaintCanvas3.toUnsigned(PaintCanvas3.palette[PaintCanvas3.toUnsigned(color) * 3]), PaintCanvas3.toUnsigned(PaintCanvas3.palette[PaintCanvas3.toUnsigned(color) * 3 + 1]), PaintCanvas3.toUnsigned(PaintCanvas3.palette[PaintCanvas3.toUnsigned(color) * 3 + 2]));
            gp.fillRect(x, y, width, height);
        }
    }

    /**
     * Resets the editor to a fresh colCount x gridCols document and allocates its buffers at the
     * maximum size sizeLimitW x sizeLimitH: tool and menu state, view and cursor, a selection
     * covering the whole document, the monochrome BMP header in tileBuffer, and the grids or
     * images of the current mode. colCount, gridCols and the size limits must be set before the
     * call.
     */
    static void initCanvas() {
        PaintCanvas3.strokeStyle = 0;
        PaintCanvas3.fontHeight = Draw.lineHeight();
        // The int cast keeps only the low 32 bits of the doubled clock value.
        PaintCanvas3.seed = (int) (1 + System.currentTimeMillis() * 2);
        PaintCanvas3.resetFlag = false;
        PaintCanvas3.selectedCount = 0;
        if (PaintCanvas3.colorByGrid) {
            PaintCanvas3.colorIndex = 0;
            PaintCanvas3.altColor = -1;
        } else {
            PaintCanvas3.colorIndex = PaintCanvas3.packArgb(255, 0, 0, 0);
            PaintCanvas3.altColor = PaintCanvas3.packArgb(255, 255, 255, 255);
        }
        PaintCanvas3.compactMode2 = false;
        PaintCanvas3.animFrames = 0;
        PaintCanvas3.pendingCommand = "";
        PaintCanvas3.menuCmdC = 0;
        PaintCanvas3.menuCmdD = 0;
        PaintCanvas3.menuCmdE = 0;
        PaintCanvas3.menuCmdF = 0;
        PaintCanvas3.menuCmdG = 0;
        PaintCanvas3.menuCmdA = 0;
        PaintCanvas3.menuCmdB = 0;
        PaintCanvas3.menuCmdH = 0;
        PaintCanvas3.menuCmdI = 0;
        PaintCanvas3.menuCmdK = 0;
        PaintCanvas3.menuCmdJ = 0;
        PaintCanvas3.menuCmdL = 0;
        PaintCanvas3.fileActionPending = false;
        PaintCanvas3.menuOpen2 = false;
        PaintCanvas3.needRedraw = true;
        PaintCanvas3.cursorCol = 0;
        PaintCanvas3.cursorRow = 0;
        PaintCanvas3.areaX = 0;
        PaintCanvas3.areaY = 0;
        PaintCanvas3.originX = 0;
        PaintCanvas3.originY = 0;
        PaintCanvas3.iconIndex = 0;
        PaintCanvas3.lastOffsetX = 0;
        PaintCanvas3.lastOffsetY = 0;
        PaintCanvas3.fitTop = 0;
        PaintCanvas3.dirty = false;
        PaintCanvas3.viewHeight = 180;
        // Row length is colCount/8 bytes but at least 4: 100 columns give 12 bytes, and with 80
        // rows the data is 960 bytes and the file 960 + 62 = 1022, whose low byte is stored as -2.
        PaintCanvas3.monoBmpRowBytes = PaintCanvas3.colCount / 8;
        if (PaintCanvas3.monoBmpRowBytes < 4) {
            PaintCanvas3.monoBmpRowBytes = 4;
        }
        PaintCanvas3.monoBmpDataSize = PaintCanvas3.monoBmpRowBytes * PaintCanvas3.gridCols;
        PaintCanvas3.monoBmpFileSize = PaintCanvas3.monoBmpDataSize + 62;
        // Only the low byte of each size is kept.
        PaintCanvas3.monoBmpFileSizeByte = (byte) PaintCanvas3.monoBmpFileSize;
        PaintCanvas3.monoBmpDataSizeByte = (byte) PaintCanvas3.monoBmpDataSize;
        PaintCanvas3.gridOriginY = Draw.lineHeight() + 5;
        // The back buffer is rounded up to a multiple of 8 in each direction: 100 becomes 104, 96
        // stays 96.
        if (PaintCanvas3.sizeLimitW % 8 == 0) {
            PaintCanvas3.backBufferWidth = PaintCanvas3.sizeLimitW;
        } else {
            PaintCanvas3.backBufferWidth = (PaintCanvas3.sizeLimitW / 8 + 1) * 8;
        }
        if (PaintCanvas3.sizeLimitH % 8 == 0) {
            PaintCanvas3.backBufferHeight = PaintCanvas3.sizeLimitH;
        } else {
            PaintCanvas3.backBufferHeight = (PaintCanvas3.sizeLimitH / 8 + 1) * 8;
        }
        PaintCanvas3.maskOriginY = 0;
        PaintCanvas3.maskOriginX = 0;
        PaintCanvas3.maskWidth = PaintCanvas3.colCount;
        PaintCanvas3.maskHeight = PaintCanvas3.gridCols;
        PaintCanvas3.resetViewport();

        // Header of a monochrome BMP file
        for (int i = 0; i < 350; i++) {
            PaintCanvas3.tileBuffer[i] = 0;
        }
        // BMP layout: signature, file size at offset 2, pixel data offset 62 at 10 (14-byte file
        // header, 40-byte info header and two 4-byte palette entries), info header size 40 at 14,
        // width at 18, height at 22, one plane at 26, one bit per pixel at 28 and data size at 34.
        PaintCanvas3.tileBuffer[0] = 'B';
        PaintCanvas3.tileBuffer[1] = 'M';
        PaintCanvas3.tileBuffer[2] = PaintCanvas3.monoBmpFileSizeByte;

        PaintCanvas3.tileBuffer[10] = 62;

        PaintCanvas3.tileBuffer[14] = 40;

        // Width and height go in as two little-endian bytes each; 300 columns give 44 and 1.
        PaintCanvas3.tileBuffer[18] = (byte) (PaintCanvas3.colCount % 256);
        PaintCanvas3.tileBuffer[19] = (byte) (PaintCanvas3.colCount / 256);
        PaintCanvas3.tileBuffer[22] = (byte) (PaintCanvas3.gridCols % 256);
        PaintCanvas3.tileBuffer[23] = (byte) (PaintCanvas3.gridCols / 256);
        PaintCanvas3.tileBuffer[26] = 1;
        PaintCanvas3.tileBuffer[28] = 1;

        PaintCanvas3.tileBuffer[34] = PaintCanvas3.monoBmpDataSizeByte;
        // Bytes 58 to 60 make the second palette entry white, so bit 1 is white while bit 0 stays
        // black from the zero fill.
        PaintCanvas3.tileBuffer[58] = (byte) (-1);

        PaintCanvas3.tileBuffer[59] = (byte) (-1);

        PaintCanvas3.tileBuffer[60] = (byte) (-1);
        // Palette mode allocates the current, backup and clipboard index grids at maximum size and
        // builds the palette; image mode instead creates scratchImage, which holds the backup.
        if (PaintCanvas3.colorByGrid) {
            PaintCanvas3.scratchImage = null;
            PaintCanvas3.pixelGrid = new byte[PaintCanvas3.sizeLimitW][PaintCanvas3.sizeLimitH];
            PaintCanvas3.shadowGrid = new byte[PaintCanvas3.sizeLimitW][PaintCanvas3.sizeLimitH];
            PaintCanvas3.backupIndices = new byte[PaintCanvas3.sizeLimitW][PaintCanvas3.sizeLimitH];
            PaintCanvas3.buildPalette();
        } else {
            PaintCanvas3.pixelGrid = null;
            PaintCanvas3.shadowGrid = null;
            PaintCanvas3.backupIndices = null;
            PaintCanvas3.scratchImage = Image.createImage(PaintCanvas3.sizeLimitW, PaintCanvas3.sizeLimitH);
        }
        // Only the sizeLimitW x sizeLimitH part of the rounded-up back buffer is filled white.
        PaintCanvas3.backBuffer = Image.createImage(PaintCanvas3.backBufferWidth, PaintCanvas3.backBufferHeight);
        Graphics g = PaintCanvas3.backBuffer.getGraphics();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, PaintCanvas3.sizeLimitW, PaintCanvas3.sizeLimitH);
        // The picture starts filled with the colour paletteColor gives for altColor, which was set
        // above for the current mode.
        PaintCanvas3.mainImage = Image.createImage(PaintCanvas3.sizeLimitW, PaintCanvas3.sizeLimitH);
        PaintCanvas3.cellGraphics = PaintCanvas3.mainImage.getGraphics();
        PaintCanvas3.cellGraphics.setColor(PaintCanvas3.paletteColor(PaintCanvas3.altColor));
        PaintCanvas3.cellGraphics.fillRect(0, 0, PaintCanvas3.sizeLimitW, PaintCanvas3.sizeLimitH);
        // cellGraphics2 exists only in image mode; backupBuffers and swapBuffers draw through it.
        if (!PaintCanvas3.colorByGrid) {
            PaintCanvas3.cellGraphics2 = PaintCanvas3.scratchImage.getGraphics();
        }
        // Board.syncFromBuffer runs before Board.clearToBackground, which reads the palette it
        // takes; the second assignment of pendingCommand below repeats the reset after them.
        Board.syncFromBuffer();
        Board.clearToBackground();


        PaintCanvas3.pendingCommand = "";
    }

    /**
     * In palette mode rebuilds clipboardImage from the clipboard grid backupIndices, one pixel per
     * cell through paletteColor; in both modes it then clears inMenu.
     */
    static void rebuildThumbnail() {
        if (PaintCanvas3.colorByGrid) {
            PaintCanvas3.clipboardImage = Image.createImage(PaintCanvas3.clipW, PaintCanvas3.clipH);
            Graphics gp = PaintCanvas3.clipboardImage.getGraphics();
            for (int y = 0; y < PaintCanvas3.clipH; y++) {
                for (int x = 0; x < PaintCanvas3.clipW; x++) {
                    gp.setColor(PaintCanvas3.paletteColor(PaintCanvas3.backupIndices[x][y]));
                    gp.fillRect(x, y, 1, 1);
                }
            }
        }
        PaintCanvas3.inMenu = false;
    }

    /**
     * Resets tool, menu, cursor and view state for the current document without reallocating
     * anything, then refits the visible counts and calls resetViewport. With restoreBuffers set,
     * the clipboard image is rebuilt when there is a clip and the current document is saved
     * through backupBuffers.
     */
    static void resetState(boolean restoreBuffers) {
        if (PaintCanvas3.colorByGrid) {
            PaintCanvas3.colorIndex = 0;
            PaintCanvas3.altColor = -1;
        } else {
            PaintCanvas3.colorIndex = PaintCanvas3.packArgb(255, 0, 0, 0);
            PaintCanvas3.altColor = PaintCanvas3.packArgb(255, 255, 255, 255);
        }
        PaintCanvas3.strokeStyle = 0;
        PaintCanvas3.compactMode2 = false;
        PaintCanvas3.animFrames = 0;
        PaintCanvas3.pendingCommand = "";
        PaintCanvas3.menuCmdC = 0;
        PaintCanvas3.menuCmdD = 0;
        PaintCanvas3.menuCmdE = 0;
        PaintCanvas3.menuCmdG = 0;
        PaintCanvas3.menuCmdA = 0;
        PaintCanvas3.menuCmdB = 0;
        PaintCanvas3.menuCmdH = 0;
        PaintCanvas3.menuCmdI = 0;
        PaintCanvas3.menuCmdK = 0;
        PaintCanvas3.menuCmdJ = 0;
        PaintCanvas3.menuCmdL = 0;
        PaintCanvas3.menuCmdF = 0;
        PaintCanvas3.draggingFlag = false;
        PaintCanvas3.fileActionPending = false;
        PaintCanvas3.editMode2 = false;
        PaintCanvas3.menuOpen = false;
        PaintCanvas3.cursorCol = 0;
        PaintCanvas3.cursorRow = 0;
        PaintCanvas3.areaX = 0;
        PaintCanvas3.areaY = 0;
        PaintCanvas3.originX = 0;
        PaintCanvas3.originY = 0;
        PaintCanvas3.iconIndex = 0;
        PaintCanvas3.lastOffsetX = 0;
        PaintCanvas3.lastOffsetY = 0;
        PaintCanvas3.fitTop = 0;
        PaintCanvas3.inMenu = false;
        if (PaintCanvas3.colCount < PaintCanvas3.cellsPerRow + 1) {
            PaintCanvas3.cellsPerRow2 = PaintCanvas3.colCount;
        } else {
            PaintCanvas3.cellsPerRow2 = PaintCanvas3.cellsPerRow;
        }
        if (PaintCanvas3.gridCols < PaintCanvas3.cellsPerCol + 1) {
            PaintCanvas3.gridRows = PaintCanvas3.gridCols;
        } else {
            PaintCanvas3.gridRows = PaintCanvas3.cellsPerCol;
        }
        PaintCanvas3.resetViewport();
        if (restoreBuffers) {
            if (PaintCanvas3.hasClip) {
                rebuildThumbnail();
            }
            backupBuffers();
        }
    }

    /**
     * Copies the current document into the backup that swapBuffers exchanges with: selectedCount,
     * size and selection rectangle go into anchorIndex, scrollRow, fontIndex and
     * panX/panY/panW/panH.
     */
    static void backupBuffers() {
        int extra = 0;
        PaintCanvas3.anchorIndex = PaintCanvas3.selectedCount;
        PaintCanvas3.scrollRow = PaintCanvas3.colCount;
        PaintCanvas3.fontIndex = PaintCanvas3.gridCols;
        PaintCanvas3.panX = PaintCanvas3.maskOriginX;
        PaintCanvas3.panY = PaintCanvas3.maskOriginY;
        PaintCanvas3.panW = PaintCanvas3.maskWidth;
        PaintCanvas3.panH = PaintCanvas3.maskHeight;
        // Palette mode copies palette into paletteCopy and each pixelGrid row into shadowGrid;
        // both targets must already exist at least as large, as initCanvas allocates them.
        if (PaintCanvas3.colorByGrid) {
            System.arraycopy(PaintCanvas3.palette, 0, PaintCanvas3.paletteCopy, 0, PaintCanvas3.palette.length);
            for (int row = 0; row < PaintCanvas3.pixelGrid.length; row++) {
                System.arraycopy(PaintCanvas3.pixelGrid[row], 0, PaintCanvas3.shadowGrid[row], 0, PaintCanvas3.pixelGrid[row].length);
            }
        } else {
            // Image mode draws mainImage into scratchImage through cellGraphics2 at (0, 0),
            // anchored TOP | LEFT.
            PaintCanvas3.cellGraphics2.drawImage(PaintCanvas3.mainImage, 0, 0, 0x14);
        }
    }
}
