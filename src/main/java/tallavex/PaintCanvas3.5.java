package tallavex;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main drawing canvas. Nearly all state is static, so every instance and both timer tasks read and
 * write the same fields. keyPressed dispatches on four states: edit mode (ignored here), the
 * confirmation dialog (menuOpen2), the cursor mode, and the scroll/zoom preview (editMode2).
 */
public class PaintCanvas3 extends Canvas implements CommandListener {

    static boolean drawOverlay = false;
    static int fillMode = 1;
    static int brushMode = 0;
    static int cornerRadius = 0;
    static boolean charPending = false;
    static boolean centerMode = false;
    static boolean longPressActive = false;
    static boolean pointerHeld = false;
    static long lastKeyTime = 0L;
    static boolean autoScale = true;
    static boolean showTips = true;
    static boolean shapeFigures = true;
    static boolean antiAlias = false;
    static boolean hintVisible = true;
    static boolean fontLoaded;
    static int brushSize2 = 1;
    static Graphics gfx;
    static int strokeStyle;

    // ── Управление ───────────────────────────────────────────────
    static int keyFire       = -26;
    static int keyAltUp      = -59;
    static int keyAltDown    = -60;
    static int keyAltLeft    = -61;
    static int keyAltRight   = -62;
    static int keyCancel     = -12;
    static int keyToggleStroke = -11;
    static int keyNavUp     = -1;
    static int keyNavDown   = -4;
    static int keySelect    = -23;
    static int keySoftAlt   = -20;
    static int keyDialAlt        = -13;
    static int keyDialAlt2       = -14;
    static int colorLimit   = 1599;

    static int offsetX2  = 0;
    static int offsetY2  = 0;
    static int contentW     = 0;
    static int contentH     = 0;
    static boolean autoClean  = true;
    static boolean antiAlias2 = true;
    static Image   blankImage    = Image.createImage(1, 1);
    static boolean fitImage     = false;
    static boolean zoomFive  = false;
    static boolean previewAlt  = false;
    static boolean compactMode    = false;
    static boolean editMode    = false;
    static boolean originSetting    = false;
    static int originFlag      = 0;
    static Image backBuffer;
    static boolean needRedraw;
    static boolean clearRequested;
    static boolean menuOpen2;
    static int zoom      = 1;
    static int selectedCount;
    static int anchorX;
    static int anchorY;
    static int currentX;
    static int currentY;
    static int fontHeight;
    static int fontIdx;
    static int animFrames;
    static int moveStep;
    static boolean gridHidden = false;
    static boolean draggingFlag;
    static boolean dirtyFlag;
    static boolean showHelpFlag;
    static boolean keyHeld = false;
    static int holdCount = 0;
    static String pendingCmd = "";
    static boolean inMenu = false;
    static boolean editMode2 = false;
    static boolean menuOpen = false;
    static boolean contentDirty = false;
    static boolean pendingFlush = false;
    static boolean exportRequested = false;
    static int colorIndex;
    static int altColor;
    static int scrollOffset;
    static byte[][] pixelGrid;
    static byte[][] backupIndices;
    static boolean hasClip;
    static int clipW;
    static int clipH;
    static boolean colorByGrid;
    static int gridOriginY = 18;
    static int cursorCol;
    static int cursorRow;
    static int areaX;
    static int areaY;
    static int originX;
    static int originY;
    static int iconIndex;
    static String pendingCommand;
    static int gridCols = 1;
    static int colCount = 1;
    static int cellsPerRow;
    static int cellsPerCol;
    static int cellsPerRow2;
    static int gridRows;
    static int maskOriginX;
    static int canvasWidth;
    static int canvasHeight;
    static int lineHeight;
    static byte[] tileBuffer = new byte[350];
    static int[] palette2;
    static int[] pixelBuffer;
    static boolean visibleFlag = false;
    static boolean showWindowFont = false;
    boolean firstPress = true;
    static int repeatKeyCode = 0;
    static boolean delayedRepeat = false;
    static boolean holdMode = false;
    static int holdTicks;

    public void keyPressed(int i) {
        // A pending "flush" swallows exactly one key press and is then cleared, so the key that
        // triggered the flush does nothing else.
        if (Config.flushFlag & pendingCmd == "flush") {
            pendingCmd = "";
            return;
        }
        if (!editMode) {
            if (!editMode2 & !inMenu) {
                if (menuOpen2) {
                    // ── Диалог: навигация и выбор ─────────────────────────
                    if ((i == keyNavUp | i == keyCancel) & MessageBox.messageIndex == MessageBox.messageCount) {
                        MessageBox.choice = MessageBox.choiceNo;
                        menuOpen2 = false;
                    }
                    // "Yes" closes the dialog on any page.
                    if (i == keyNavDown | i == keyFire) {
                        MessageBox.choice = MessageBox.choiceYes;
                        menuOpen2 = false;
                    }
                    // This is the union of the two conditions above, so the block runs only on a
                    // key press that just closed the dialog, and MessageBox.choice already holds
                    // the answer.
                    if ((i == keyNavUp | i == keyCancel) & MessageBox.messageIndex == MessageBox.messageCount | (i == keyNavDown | i == keyFire)) {
                        // Each branch clears pendingCommand before acting, so one answer triggers
                        // one action. A "No" answer only clears the command and leaves the setting
                        // as it was.
                        if (pendingCommand == "Выход из проги") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) CanvasHelper.saveSettings(true);
                        }
                        if (pendingCommand == "Автоочистка") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) autoClean = !autoClean;
                        }
                        if (pendingCommand == "3D-интерфейс") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) GfxHelper.use3d = !GfxHelper.use3d;
                        }
                        if (pendingCommand == "Образы фигур") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) shapeFigures = !shapeFigures;
                        }
                        if (pendingCommand == "Улучшить эллипсы") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) antiAlias = !antiAlias;
                        }
                        if (pendingCommand == "Советы при старте") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) showTips = !showTips;
                        }
                        if (pendingCommand == "Автомасштаб") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) autoScale = !autoScale;
                        }
                        if (pendingCommand == "Сетка") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) drawOverlay = !drawOverlay;
                        }
                        if (pendingCommand == "Индикаторы") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) antiAlias2 = !antiAlias2;
                        }
                        if (pendingCommand == "Начало координат") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) {
                                originSetting = !originSetting;
                                // originFlag mirrors originSetting as 1 or 0.
                                if (originSetting) originFlag = 1;
                                else originFlag = 0;
                            }
                        }
                        if (pendingCommand == "Шрифт окон") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) {
                                Config.windowFont = !Config.windowFont;
                                if (Config.windowFont) {
                                    // Switching the window font changes the text height, so the
                                    // grid origin and every cell count below are recomputed from
                                    // the new height.
                                    PcfFont.load(Config.fontData);
                                    lineHeight = PcfFont.lineHeight();
                                    fontHeight = lineHeight;
                                    lineHeight = lineHeight;
                                } else {
                                    fontHeight = Font.getFont(0, 1, 8).getHeight();
                                    lineHeight = Font.getFont(0, 1, 8).getHeight();
                                    PcfFont.fontReady = false;
                                    PcfFont.glyphs = null;
                                }
                                // The grid starts five pixels below one line of text. With a
                                // 12-pixel font, gridOriginY is 17.
                                gridOriginY = GfxHelper.fontHeight() + 5;
                                if (!compactMode) {
                                    // In normal layout a 4-pixel margin is kept on each side, and
                                    // two text lines plus 12 pixels are kept vertically. For
                                    // example, a 240×320 canvas with zoom 4 and a 16-pixel font
                                    // gives (240-8)/4 = 58 columns and (320-32-12)/4 = 69 rows.
                                    // Integer division drops partial cells.
                                    cellsPerRow = (canvasWidth - 8) / zoom;
                                    cellsPerRow2 = (canvasWidth - 8) / zoom;
                                    cellsPerCol = (canvasHeight - GfxHelper.fontHeight() * 2 - 12) / zoom;
                                    gridRows = (canvasHeight - GfxHelper.fontHeight() * 2 - 12) / zoom;
                                } else if (hintVisible) {
                                    // In compact layout with the hint showing, only one text line
                                    // plus an 8-pixel margin is reserved.
                                    cellsPerRow = (canvasWidth - 8) / zoom;
                                    cellsPerRow2 = cellsPerRow;
                                    cellsPerCol = (canvasHeight - 8 - GfxHelper.fontHeight()) / zoom;
                                    gridRows = cellsPerCol;
                                } else {
                                    // In compact layout without the hint, the whole canvas is
                                    // grid. For example, 240/4 gives 60 columns.
                                    cellsPerRow = canvasWidth / zoom;
                                    cellsPerRow2 = cellsPerRow;
                                    cellsPerCol = canvasHeight / zoom;
                                    gridRows = cellsPerCol;
                                }
                                // The view offsets are clamped after the cell counts change,
                                // because fewer visible cells can leave the old view past the edge
                                // of the image.
                                CanvasHelper.clampView();
                                needRedraw = true;
                                dirtyFlag = true;
                            }
                        }
                        if (pendingCommand == "Извлечь FP") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) {
                                // A root path with no "/" gets a separator inserted before the
                                // variant folder; otherwise the root is assumed to end in one. The
                                // two branches differ only in that separator.
                                if (FileAccess.rootPath.indexOf("/") == -1) {
                                    try {
                                        new FileAccess();
                                        // A negative checkPath result makes the code create the
                                        // variant folder and then its Fonts subfolder. Each
                                        // creation has its own catch, so a failure on the parent
                                        // (for example, because it already exists) still lets the
                                        // Fonts folder be attempted.
                                        if (FileAccess.checkPath(FileAccess.rootPath + "/" + Config.getVariant() + "/Fonts") < 0) {
                                            try {
                                                new FileAccess();
                                                FileAccess.createDir(FileAccess.rootPath + "/" + Config.getVariant());
                                            } catch (Exception e) {
                                            }
                                            try {
                                                new FileAccess();
                                                FileAccess.createDir(FileAccess.rootPath + "/" + Config.getVariant() + "/Fonts");
                                            } catch (Exception e2) {
                                            }
                                        }
                                    } catch (Exception e3) {
                                    }
                                    // fontDir is set even when the checks or creations failed.
                                    // Later writes then fail individually, not here.
                                    FilePaths.fontDir = FileAccess.rootPath + "/" + Config.getVariant() + "/Fonts/";
                                } else {
                                    try {
                                        new FileAccess();
                                        if (FileAccess.checkPath(FileAccess.rootPath + Config.getVariant() + "/Fonts") < 0) {
                                            try {
                                                new FileAccess();
                                                FileAccess.createDir(FileAccess.rootPath + Config.getVariant());
                                            } catch (Exception e4) {
                                            }
                                            try {
                                                new FileAccess();
                                                FileAccess.createDir(FileAccess.rootPath + Config.getVariant() + "/Fonts");
                                            } catch (Exception e5) {
                                            }
                                        }
                                    } catch (Exception e6) {
                                    }
                                    FilePaths.fontDir = FileAccess.rootPath + Config.getVariant() + "/Fonts/";
                                }
                                // All six fonts share one try. The first font that throws skips
                                // the ones after it, and any fonts already written stay in place.
                                try {
                                    loadFont("basis10");
                                    loadFont("dendy");
                                    loadFont("robofont1");
                                    loadFont("robofont2");
                                    loadFont("robofont3");
                                    loadFont("robofont4");
                                } catch (Exception e7) {
                                }
                            }
                        }
                        // These commands carry a step number as a suffix. Closing the dialog
                        // advances the multi-step flow to its next step rather than finishing it.
                        if (pendingCommand == "Фото(MIDP2)15") pendingCommand = "Фото(MIDP2)18";
                        // For this step, the answer is stored in fontLoaded, and only the last
                        // message page moves the flow on.
                        if ((pendingCommand == "Фото(MIDP2)3") & MessageBox.messageIndex == MessageBox.messageCount) {
                            pendingCommand = "Фото(MIDP2)4";
                            fontLoaded = MessageBox.choice == MessageBox.choiceYes;
                        }
                        if (pendingCommand == "Разбор шрифта15") pendingCommand = "Разбор шрифта18";
                        if (pendingCommand == "Выбрали стиль15") pendingCommand = "Выбрали стиль18";
                        menuOpen2 = false;
                        needRedraw = true;
                        repaint();
                        serviceRepaints();
                    }
                } else {
                    // ── Режим курсора ──────────────────────────────────────
                    if (keyHeld) holdCount++;
                    else holdCount = 0;
                    // A pending character overlay is dropped on the next key and the screen is
                    // marked for a full redraw.
                    if (charPending) {
                        charPending = false;
                        needRedraw = true;
                    }
                    // Held keys move the cursor faster the longer they are held
                    if (holdMode & (iconIndex < 1 | iconIndex > 2 | iconIndex == 1 & !gridHidden)) {
                        // The step grows by one per three ticks past the hold limit. With
                        // holdLimit 10 and holdTicks 25, the step is 15/3 + 1 = 6. Before the
                        // limit is reached the result would be under 1, so it is raised to 1.
                        moveStep = (holdTicks - Config.holdLimit) / 3 + 1;
                        if (moveStep < 1) moveStep = 1;
                        // The step is capped at 20, and holdTicks is pinned at 60 so the counter
                        // stops growing while the key stays down.
                        if (moveStep > 20) {
                            moveStep = 20;
                            holdTicks = 60;
                        }
                    } else {
                        moveStep = 1;
                        holdTicks = 0;
                    }
                    // Exchange digit keys 2, 8, 4, 6 with the alternate direction keys
                    if (!Flags.swapKeys) {
                        if (i == 50) i = keyAltUp;
                        else if (i == keyAltUp) i = 50;
                        if (i == 56) i = keyAltDown;
                        else if (i == keyAltDown) i = 56;
                        if (i == 52) i = keyAltLeft;
                        else if (i == keyAltLeft) i = 52;
                        if (i == 54) i = keyAltRight;
                        else if (i == keyAltRight) i = 54;
                    }
                    // The fire key is handled as digit 5, the "apply" key below.
                    if (i == keyFire) i = 53;
                    if (i == colorLimit) {
                        showHelpFlag = false;
                        repaint();
                        serviceRepaints();
                    }
                    // Digits 1–9 (codes 49–57) move the cursor in the eight directions of the
                    // keypad layout. In area tools, the pre-move cursor is first stored as the
                    // area corner, so the area always spans from where the cursor was to where it
                    // goes. The cursor is not clamped here.
                    if (i == 49) {
                        draggingFlag = false;
                        if (iconIndex == 1 & gridHidden) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        if (iconIndex == 2) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        cursorCol -= moveStep;
                        cursorRow -= moveStep;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == 50) {
                        draggingFlag = false;
                        if (iconIndex == 1 & gridHidden) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        if (iconIndex == 2) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        cursorRow -= moveStep;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == 51) {
                        draggingFlag = false;
                        if (iconIndex == 1 & gridHidden) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        if (iconIndex == 2) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        cursorCol += moveStep;
                        cursorRow -= moveStep;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == 52) {
                        draggingFlag = false;
                        if (iconIndex == 1 & gridHidden) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        if (iconIndex == 2) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        cursorCol -= moveStep;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == 54) {
                        draggingFlag = false;
                        if (iconIndex == 1 & gridHidden) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        if (iconIndex == 2) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        cursorCol += moveStep;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == 55) {
                        draggingFlag = false;
                        if (iconIndex == 1 & gridHidden) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        if (iconIndex == 2) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        cursorCol -= moveStep;
                        cursorRow += moveStep;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == 56) {
                        draggingFlag = false;
                        if (iconIndex == 1 & gridHidden) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        if (iconIndex == 2) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        cursorRow += moveStep;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == 57) {
                        draggingFlag = false;
                        if (iconIndex == 1 & gridHidden) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        if (iconIndex == 2) {
                            areaX = cursorCol;
                            areaY = cursorRow;
                            dirtyFlag = true;
                            repaint();
                            serviceRepaints();
                        }
                        cursorCol += moveStep;
                        cursorRow += moveStep;
                        repaint();
                        serviceRepaints();
                    }
                    // Digit 5 applies the current tool at the cursor. Grid coordinates plus
                    // originX/originY give image coordinates.
                    if (i == 53) {
                        contentDirty = true;
                        if (iconIndex < 3) {
                            // The buffers are backed up before every change so that the change can
                            // be swapped back out.
                            CanvasHelper.backupBuffers();
                            if (iconIndex == 1) {
                                if (!gridHidden) gridHidden = true;
                                else gridHidden = false;
                            }
                            if (iconIndex == 0) {
                                // When brushMode is non-zero, the pixel gets a blend of the
                                // current color and the existing pixel instead of a plain
                                // overwrite.
                                if (brushMode > 0) setPixel(cursorCol + originX, cursorRow + originY, Painter.blendColors(colorIndex, getPixel(cursorCol + originX, cursorRow + originY), brushMode));
                                else {
                                    setPixel(cursorCol + originX, cursorRow + originY, colorIndex);
                                    // In grid-color mode, the single 1×1 cell is also repainted
                                    // from pixelGrid at the same image position.
                                    if (colorByGrid) CanvasHelper.fillPaletteRect(cursorCol + originX, cursorRow + originY, pixelGrid[cursorCol + originX][cursorRow + originY], 1, 1);
                                }
                            }
                        }
                        // Tools 5–12 take two presses. The first (animFrames 0) stores the anchor.
                        // The second (animFrames 1) draws from the anchor to the cursor, in black
                        // on a back buffer cleared to white, and then commits that shape.
                        if (iconIndex > 4 & iconIndex < 13) {
                            if (animFrames == 1) {
                                CanvasHelper.backupBuffers();
                                animFrames = 0;
                                currentX = areaX + originX;
                                currentY = areaY + originY;
                                gfx = backBuffer.getGraphics();
                                gfx.setColor(255, 255, 255);
                                gfx.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                                gfx.setColor(0, 0, 0);
                                if (iconIndex == 5) {
                                    gfx.setStrokeStyle(strokeStyle);
                                    gfx.drawLine(anchorX, anchorY, currentX, currentY);
                                }
                                if (iconIndex == 6) {
                                    if (currentX < anchorX) {
                                        int swap = anchorX;
                                        anchorX = currentX;
                                        currentX = swap;
                                    }
                                    if (currentY < anchorY) {
                                        int swap = anchorY;
                                        anchorY = currentY;
                                        currentY = swap;
                                    }
                                    gfx.setStrokeStyle(strokeStyle);
                                    // The ellipse's bounding box runs from anchor to cursor. The
                                    // corners are swapped first so that width and height are never
                                    // negative.
                                    if (!antiAlias) gfx.drawArc(anchorX, anchorY, currentX - anchorX, currentY - anchorY, 0, 360);
                                    else drawSmoothOutline(gfx, anchorX, anchorY, currentX - anchorX, currentY - anchorY, 0, 360);
                                }
                                if (iconIndex == 7) {
                                    // Filled shapes need one extra pixel because a fill covers w×h
                                    // pixels while an outline spans w+1. For example, anchor 2 and
                                    // cursor 5 give width 4 and cover 2..5. When the cursor is
                                    // left of the anchor, the anchor is bumped before the swap:
                                    // anchor 5 and cursor 2 become 2..6, also width 4.
                                    if (currentX >= anchorX) currentX++;
                                    if (currentY >= anchorY) currentY++;
                                    if (currentX < anchorX) {
                                        anchorX++;
                                        int swap = anchorX;
                                        anchorX = currentX;
                                        currentX = swap;
                                    }
                                    if (currentY < anchorY) {
                                        anchorY++;
                                        int swap = anchorY;
                                        anchorY = currentY;
                                        currentY = swap;
                                    }
                                    if (!antiAlias) gfx.fillArc(anchorX, anchorY, currentX - anchorX, currentY - anchorY, 0, 360);
                                    else fillSmoothOutline(gfx, anchorX, anchorY, currentX - anchorX, currentY - anchorY, 0, 360);
                                }
                                if (iconIndex == 8) {
                                    gfx.setStrokeStyle(strokeStyle);
                                    // The anchor is the center and the cursor gives the radii. For
                                    // example, anchor 10 and cursor 13 give a box from 7 with
                                    // width 6.
                                    if (!antiAlias) gfx.drawArc(anchorX - Math.abs(currentX - anchorX), anchorY - Math.abs(currentY - anchorY), 2 * Math.abs(currentX - anchorX), 2 * Math.abs(currentY - anchorY), 0, 360);
                                    else drawSmoothOutline(gfx, anchorX - Math.abs(currentX - anchorX), anchorY - Math.abs(currentY - anchorY), 2 * Math.abs(currentX - anchorX), 2 * Math.abs(currentY - anchorY), 0, 360);
                                }
                                if (iconIndex == 9) {
                                    // The fill adds 1 to each size for the same reason as the
                                    // other filled shapes, so the filled ellipse matches the
                                    // outline.
                                    if (!antiAlias) gfx.fillArc(anchorX - Math.abs(currentX - anchorX), anchorY - Math.abs(currentY - anchorY), 2 * Math.abs(currentX - anchorX) + 1, 2 * Math.abs(currentY - anchorY) + 1, 0, 360);
                                    else fillSmoothOutline(gfx, anchorX - Math.abs(currentX - anchorX), anchorY - Math.abs(currentY - anchorY), 2 * Math.abs(currentX - anchorX) + 1, 2 * Math.abs(currentY - anchorY) + 1, 0, 360);
                                }
                                if (iconIndex == 10) {
                                    if (currentX < anchorX) {
                                        int swap = anchorX;
                                        anchorX = currentX;
                                        currentX = swap;
                                    }
                                    if (currentY < anchorY) {
                                        int swap = anchorY;
                                        anchorY = currentY;
                                        currentY = swap;
                                    }
                                    gfx.setStrokeStyle(strokeStyle);
                                    // A cornerRadius of 0 draws square corners. Any other value is
                                    // used as both arc sizes.
                                    if (cornerRadius == 0) gfx.drawRect(anchorX, anchorY, currentX - anchorX, currentY - anchorY);
                                    else gfx.drawRoundRect(anchorX, anchorY, currentX - anchorX, currentY - anchorY, cornerRadius, cornerRadius);
                                }
                                if (iconIndex == 11) {
                                    if (currentX >= anchorX) currentX++;
                                    if (currentY >= anchorY) currentY++;
                                    if (currentX < anchorX) {
                                        anchorX++;
                                        int swap = anchorX;
                                        anchorX = currentX;
                                        currentX = swap;
                                    }
                                    if (currentY < anchorY) {
                                        anchorY++;
                                        int swap = anchorY;
                                        anchorY = currentY;
                                        currentY = swap;
                                    }
                                    if (cornerRadius == 0) gfx.fillRect(anchorX, anchorY, currentX - anchorX, currentY - anchorY);
                                    else gfx.fillRoundRect(anchorX, anchorY, currentX - anchorX, currentY - anchorY, cornerRadius, cornerRadius);
                                }
                                // The polyline tool draws one segment and then moves the anchor to
                                // the cursor with animFrames back at 1, so each press continues
                                // the line. Nothing here ends the chain.
                                if (iconIndex == 12) {
                                    gfx.setStrokeStyle(strokeStyle);
                                    gfx.drawLine(anchorX, anchorY, currentX, currentY);
                                    animFrames = 1;
                                    anchorX = areaX + originX;
                                    anchorY = areaY + originY;
                                }
                                // The stroke style is reset to solid so that the commit and later
                                // drawing are not dotted.
                                gfx.setStrokeStyle(0);
                                // A brush wider than 1 renders the shape as a stroke. Otherwise a
                                // plain brush commits the buffer as it is, and a blending brush
                                // hands over the color.
                                if (brushSize2 > 1) {
                                    renderBrushStroke();
                                } else if (brushMode == 0) {
                                    Painter.commit();
                                } else {
                                    Painter.setBrushColor(colorIndex);
                                }
                                needRedraw = true;
                            } else if (animFrames == 0) {
                                animFrames = 1;
                                anchorX = areaX + originX;
                                anchorY = areaY + originY;
                                contentDirty = true;
                            }
                        }
                        // The triangle tool takes three presses. Presses one and two store two
                        // vertices, and the third uses the cursor as the last vertex and draws all
                        // three edges.
                        if (iconIndex == 13) {
                            if (animFrames == 0) {
                                animFrames = 1;
                                anchorX = areaX + originX;
                                anchorY = areaY + originY;
                                contentDirty = true;
                            } else if (animFrames == 1) {
                                animFrames = 2;
                                currentX = areaX + originX;
                                currentY = areaY + originY;
                                contentDirty = true;
                            } else if (animFrames == 2) {
                                CanvasHelper.backupBuffers();
                                animFrames = 0;
                                gfx = backBuffer.getGraphics();
                                gfx.setColor(255, 255, 255);
                                gfx.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                                gfx.setColor(0, 0, 0);
                                gfx.setStrokeStyle(strokeStyle);
                                gfx.drawLine(anchorX, anchorY, currentX, currentY);
                                gfx.drawLine(areaX + originX, areaY + originY, currentX, currentY);
                                gfx.drawLine(areaX + originX, areaY + originY, anchorX, anchorY);
                                if (brushSize2 > 1) renderBrushStroke();
                                else if (brushMode == 0) Painter.commit();
                                else Painter.setBrushColor(colorIndex);
                                needRedraw = true;
                            }
                        }
                        // Tools 3 and 4 only set request flags after the backup. The work itself
                        // happens where those flags are read.
                        if (iconIndex == 3) {
                            CanvasHelper.backupBuffers();
                            pendingFlush = true;
                            needRedraw = true;
                        }
                        if (iconIndex == 4) {
                            CanvasHelper.backupBuffers();
                            exportRequested = true;
                            needRedraw = true;
                        }
                        // Tool 14 leaves for the main menu and clears the redraw flags, so this
                        // canvas does not paint again on the way out.
                        if (iconIndex == 14) {
                            dirtyFlag = false;
                            needRedraw = false;
                            keyReleased(2000000);
                            showScreen(new MainMenu());
                            return;
                        }
                        repaint();
                        serviceRepaints();
                    }
                    if (i == keyNavUp) {
                        if (selectedCount > 0) {
                            // With a selection, the color index is inverted within 0..255 and then
                            // narrowed to a byte. For example, 10 becomes 245, which is stored as
                            // -11. That is why readers convert it back with toUnsigned.
                            colorIndex = (byte) (255 - colorIndex);
                            contentDirty = true;
                            repaint();
                            serviceRepaints();
                        } else {
                            // Without a selection, the color picker opens. In grid-color mode it
                            // starts from the current pair of indices; otherwise, unless it is in
                            // slider mode, it starts from its own saved pair.
                            if (colorByGrid) {
                                ColorPickerCanvas.foregroundIndex = toUnsigned(colorIndex);
                                ColorPickerCanvas.backgroundIndex = toUnsigned(altColor);
                            } else if (!ColorPickerCanvas.sliderMode) {
                                ColorPickerCanvas.foregroundIndex = ColorPickerCanvas.savedForeground;
                                ColorPickerCanvas.backgroundIndex = ColorPickerCanvas.savedBackground;
                            }
                            // The held key is released before every screen switch, so the hold
                            // timer does not keep repeating into the new screen.
                            keyReleased(2000000);
                            showScreen(new ColorPickerCanvas());
                        }
                        return;
                    }
                    if (i == keyToggleStroke) {
                        if (strokeStyle == 0) strokeStyle = 1;
                        else strokeStyle = 0;
                        contentDirty = true;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == keyAltRight) {
                        PaintCanvas6.mode = 2;
                        needRedraw = true;
                        keyReleased(2000000);
                        showScreen(new PaintCanvas6());
                        return;
                    }
                    if (i == keyAltLeft) {
                        // A 32×32 image with a selection opens the other canvas in mode 3 instead
                        // of swapping colors.
                        if (gridCols == 32 & colCount == 32 & selectedCount > 0) {
                            PaintCanvas6.mode = 3;
                            needRedraw = true;
                            keyReleased(2000000);
                            showScreen(new PaintCanvas6());
                            return;
                        }
                        int previousColor = colorIndex;
                        colorIndex = altColor;
                        altColor = previousColor;
                        contentDirty = true;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == keyAltDown) {
                        // This picks the color under the cursor. A second press on a pixel already
                        // equal to the current color swaps the pair instead, with the picked pixel
                        // becoming the alternate color.
                        if (colorIndex != getPixel(cursorCol + originX, cursorRow + originY)) {
                            colorIndex = getPixel(cursorCol + originX, cursorRow + originY);
                        } else {
                            colorIndex = altColor;
                            altColor = getPixel(cursorCol + originX, cursorRow + originY);
                        }
                        contentDirty = true;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == keyAltUp) {
                        // The working buffer is swapped with the backup, which undoes the last
                        // change. A second press restores it.
                        CanvasHelper.swapBuffers();
                        clearRequested = true;
                        needRedraw = true;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == 48) {
                        PaintCanvas6.mode = 1;
                        needRedraw = true;
                        keyReleased(2000000);
                        showScreen(new PaintCanvas6());
                        return;
                    }
                    // Toggling preview mode starts from an unscrolled, unfitted view.
                    if (i == keyCancel | i == keyDialAlt2 | Config.deviceModel == "-=Motorola=-" & i == keySelect) {
                        editMode2 = !editMode2;
                        firstPress = true;
                        fitImage = false;
                        offsetX2 = 0;
                        offsetY2 = 0;
                        needRedraw = true;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == keyNavDown) {
                        // Any unfinished two- or three-press shape is abandoned before opening the
                        // editor.
                        if (animFrames != 0) {
                            animFrames = 0;
                        }
                        draggingFlag = true;
                        EditScreen.tabIndex = 0;
                        keyReleased(2000000);
                        showScreen(new EditScreen());
                        return;
                    }
                    // The star key (42) opens the editor's second tab only when nothing is
                    // selected.
                    if (i == 42 & selectedCount == 0) {
                        draggingFlag = true;
                        EditScreen.tabIndex = 1;
                        keyReleased(2000000);
                        showScreen(new EditScreen());
                        return;
                    }
                    if (i == 35) {
                        draggingFlag = true;
                        EditScreen.tabIndex = 2;
                        keyReleased(2000000);
                        showScreen(new EditScreen());
                        return;
                    }
                    if (Config.deviceModel == "-=Siemens=-" & (i == keySoftAlt | i == keyDialAlt)) {
                        pendingCommand = "Фото";
                        repaint();
                        serviceRepaints();
                    }
                }
            } else {

                // ── Скролл/зум ─────────────────────────────────────────
                if (!inMenu) {
                    // In preview mode, the content size is the image size, or the clip size when
                    // previewing the clip. zoomFive shows it five times larger, and fitImage uses
                    // blankImage's size. The sizes are computed before handling the key, so a
                    // toggle below clamps against the size from before that toggle.
                    if (!fitImage) {
                        contentW = colCount;
                        contentH = gridCols;
                        if (previewAlt & hasClip) {
                            contentW = clipW;
                            contentH = clipH;
                        }
                        if (zoomFive) {
                            contentW *= 5;
                            contentH *= 5;
                        }
                    } else {
                        contentW = blankImage.getWidth();
                        contentH = blankImage.getHeight();
                    }
                    if (i == 42) {
                        zoomFive = !zoomFive;
                        // The offsets are kept in [canvasWidth - contentW, 0]. With a 240 canvas
                        // and 400 content, the range is -160..0. When the content is narrower than
                        // the canvas, the second check wins and the offset ends at 0.
                        if (offsetX2 + contentW < canvasWidth) offsetX2 = canvasWidth - contentW;
                        if (offsetX2 > 0) offsetX2 = 0;
                        if (offsetY2 + contentH < canvasHeight) offsetY2 = canvasHeight - contentH;
                        if (offsetY2 > 0) offsetY2 = 0;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == keyNavUp) {
                        previewAlt = !previewAlt;
                        if (offsetX2 + contentW < canvasWidth) offsetX2 = canvasWidth - contentW;
                        if (offsetX2 > 0) offsetX2 = 0;
                        if (offsetY2 + contentH < canvasHeight) offsetY2 = canvasHeight - contentH;
                        if (offsetY2 > 0) offsetY2 = 0;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == 53 | i == keyFire) {
                        fitImage = !fitImage;
                        if (offsetX2 + contentW < canvasWidth) offsetX2 = canvasWidth - contentW;
                        if (offsetX2 > 0) offsetX2 = 0;
                        if (offsetY2 + contentH < canvasHeight) offsetY2 = canvasHeight - contentH;
                        if (offsetY2 > 0) offsetY2 = 0;
                        repaint();
                        serviceRepaints();
                    }
                    // Scrolling moves 20 pixels per press and is allowed only along an axis where
                    // the content is larger than the canvas.
                    if (contentW > canvasWidth) {
                        if (i == 54 | i == keyAltRight) {
                            offsetX2 -= 20;
                            if (offsetX2 + contentW < canvasWidth) offsetX2 = canvasWidth - contentW;
                            repaint();
                            serviceRepaints();
                        }
                        if (i == 52 | i == keyAltLeft) {
                            offsetX2 += 20;
                            if (offsetX2 > 0) offsetX2 = 0;
                            repaint();
                            serviceRepaints();
                        }
                    }
                    if (contentH > canvasHeight) {
                        if (i == 56 | i == keyAltDown) {
                            offsetY2 -= 20;
                            if (offsetY2 + contentH < canvasHeight) offsetY2 = canvasHeight - contentH;
                            repaint();
                            serviceRepaints();
                        }
                        if (i == 50 | i == keyAltUp) {
                            offsetY2 += 20;
                            if (offsetY2 > 0) offsetY2 = 0;
                            repaint();
                            serviceRepaints();
                        }
                    }
                    // Diagonal scrolling needs both axes to overflow. Otherwise these keys do
                    // nothing.
                    if (contentH > canvasHeight & contentW > canvasWidth) {
                        if (i == 57) {
                            offsetX2 -= 20;
                            if (offsetX2 + contentW < canvasWidth) offsetX2 = canvasWidth - contentW;
                            offsetY2 -= 20;
                            if (offsetY2 + contentH < canvasHeight) offsetY2 = canvasHeight - contentH;
                            repaint();
                            serviceRepaints();
                        }
                        if (i == 55) {
                            offsetX2 += 20;
                            if (offsetX2 > 0) offsetX2 = 0;
                            offsetY2 -= 20;
                            if (offsetY2 + contentH < canvasHeight) offsetY2 = canvasHeight - contentH;
                            repaint();
                            serviceRepaints();
                        }
                        if (i == 51) {
                            offsetX2 -= 20;
                            if (offsetX2 + contentW < canvasWidth) offsetX2 = canvasWidth - contentW;
                            offsetY2 += 20;
                            if (offsetY2 > 0) offsetY2 = 0;
                            repaint();
                            serviceRepaints();
                        }
                        if (i == 49) {
                            offsetX2 += 20;
                            if (offsetX2 > 0) offsetX2 = 0;
                            offsetY2 += 20;
                            if (offsetY2 > 0) offsetY2 = 0;
                            repaint();
                            serviceRepaints();
                        }
                    }
                }
                // Cancel or the pound key (35) leaves preview mode. The handling of menuOpen
                // relies on not being inside a menu.
                if (!inMenu & (i == keyCancel | i == keyDialAlt2 | i == 35 | Config.deviceModel == "-=Motorola=-" & i == keySelect)) {
                    firstPress = true;
                    editMode2 = !editMode2;
                    menuOpen = false;
                    needRedraw = true;
                    repaint();
                    serviceRepaints();
                }
            }
        }
    }


    /**
     * This task emulates key repeat. Each run consumes the delayedRepeat flag and counts a tick.
     * While a hold is active, it re-arms itself silently until holdTicks reaches holdLimit, then
     * replays the stored key code through keyPressed.
     */
    static class KeyHoldTask extends TimerTask {
        private final PaintCanvas3 owner;

        KeyHoldTask(PaintCanvas3 paintCanvas3) {
            this.owner = paintCanvas3;
        }

        public void run() {
            if (delayedRepeat) {
                delayedRepeat = false;
                holdTicks++;
                // holdTicks must be positive and below the limit to wait, so once the limit is
                // reached every run replays the key.
                if (GfxHelper.holdActive & holdTicks > 0 & holdTicks < Config.holdLimit) {
                    delayedRepeat = true;
                    return;
                }
                owner.keyPressed(repeatKeyCode);
            }
        }
    }

    /**
     * This task repaints only while editMode is on. If the pointer has been held more than 1000 ms
     * since lastKeyTime, it fires a single pound-key repeat instead and clears pointerHeld so that
     * happens once per hold.
     */
    static class RepaintTask extends TimerTask {
        private final PaintCanvas3 owner;

        RepaintTask(PaintCanvas3 paintCanvas3) {
            this.owner = paintCanvas3;
        }

        public void run() {
            if (editMode) {
                if (pointerHeld) {
                    if (System.currentTimeMillis() - lastKeyTime > 1000) {
                        pointerHeld = false;
                        owner.keyRepeated(Canvas.KEY_POUND);
                    }
                    return;
                }
                owner.repaint();
                owner.serviceRepaints();
            }
        }
    }
}
