package tallavex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all editor state is static, so other screens read and set it directly (pendingCommand,
 * the menuCmd counters, the mask bounds, the colors) before giving the display back. The instance
 * fields hold drawing scratch, the split-view cursor offsets, the timers and touch state.
 */
public class PaintCanvas3 extends Canvas implements CommandListener {
    static boolean overlayEnabled = false;
    static int roundCorners = 0;
    static long lastKeyTime = 0L;
    static boolean shape_drawing = true;
    static boolean smoothMode = false;
    static boolean draw_hint = true;
    /**
     * Stroke style handed to Graphics.setStrokeStyle: 0 is SOLID and 1 is DOTTED. Two toggles flip
     * it between those values, previews and commits use it for lines and outlines, and
     * drawSmoothOutline plots every other step when it is 1.
     */
    static int strokeStyle;
    static boolean compactMode = false;
    static boolean qwertyMode;
    static boolean update_grid;
    static int zoomFactor = 1;
    static int selected_tool_icon;
    static int selected_pixel_x;
    static int selected_pixel_y;
    static int last_selected_pixel_x;
    static int last_selected_pixel_y;
    static int pointCount;
    int selected_offset_x;
    int selected_offset_y;
    static Image[] toolIcons = new Image[3];
    static int selected_color;
    static int colorIndex;
    static byte[][] pixels;
    static Image amap;
    static boolean colorByGrid;
    static int gridX_start = 4;
    static int gridY_start = 18;
    static int cursor_x;
    static int cursor_y;
    static int origin_x;
    static int origin_y;
    static int selected_animation;
    static int row_count = 1;
    static int col_count = 1;
    static int view_cols;
    static int view_rows;
    static int canvas_wd;
    static int canvas_ht;
    /**
     * Two RGB triplets, both starting as pure red, between which renderScene chooses the drawing
     * color in indexed mode, according to whether the index under the cursor is zero.
     */
    int colorRed = 255;
    int colorGreen = 0;
    int colorBlue = 0;
    int altColorRed = 255;
    int altColorGreen = 0;
    int altColorBlue = 0;
    /**
     * Scratch for swapping coordinate pairs in drawShape so the smaller value comes first.
     */
    int swapTemp;
    /**
     * Screen coordinates of the shape preview, recomputed on every drawShape call: point 1 comes
     * from the anchor, point 2 from the cursor or the second triangle vertex, and point 3 from the
     * cursor for triangles only.
     */
    int shapeX1;
    int shapeY1;
    int shapeX2;
    int shapeY2;
    int shapeX3;
    int shapeY3;

    // Filled ellipse drawn with 1-pixel strips along both axes
    public void drawSmoothFill(Graphics g, int startX, int startY, int width, int height, int bar, int sectionLength) {
        // The box is moved to pixel centres: it runs from startX + 0.5 to startX + width - 0.5, so
        // a width of 5 gives radius 2 about a centre at startX + 2.5 and the filled shape spans
        // exactly width columns.
        float x0 = startX + 0.5F;
        float y0 = startY + 0.5F;
        float x1 = width - 1.0F + startX + 0.5F;
        float y1 = height - 1.0F + startY + 0.5F;

        // A negative width or height puts x1 before x0, and the swap keeps the radii positive. A
        // width of 0 also swaps and gives radius 0.5, which floors to 0, so that pass draws
        // nothing.
        if (x1 < x0) {
            float temp = x1;
            x1 = x0;
            x0 = temp;
        }
        if (y1 < y0) {
            float temp = y1;
            y1 = y0;
            y0 = temp;
        }

        // Centre and radii in the same half-pixel coordinates; the radii come out as (width - 1) /
        // 2 and (height - 1) / 2.
        float centerX = x0 + ((x1 - x0) / 2);
        float centerY = y0 + ((y1 - y0) / 2);
        float radiusX = Math.abs(x1 - x0) / 2;
        float radiusY = Math.abs(y1 - y0) / 2;

        // Horizontal strips, one per row offset from the centre, cover the shape where it is wide;
        // the vertical strips of the second pass fill the narrow ends that whole-row steps would
        // skip. A radius that floors to 0 skips its pass, which also keeps i * i / (r * r) from
        // dividing by zero.
        if (Math.floor(radiusY) != 0) {
            // y axis ellipse
            for (int i = 0; i <= radiusY; i++) {
                // Half-length of the strip at row offset i, from the ellipse equation. For a 5x3
                // box at 0,0 (centre 2.5, 1.5, radii 2 and 1): i = 0 gives columns 0..4 on row 1
                // and i = 1 gives column 2 on rows 0 and 2; the vertical pass adds columns 1 and 3
                // on rows 0..2, so rows 0, 1 and 2 end up holding columns 1..3, 0..4 and 1..3.
                float perpendicular = (float) Math.sqrt(radiusX * radiusX * (1 - (i * i) / (radiusY * radiusY)));
                float regionOf0 = i;
                // The 0.2 pushes each copy away from the centre before flooring, so +i and -i land
                // on separate rows: centre 1.5 with i = 1 gives rows floor(2.7) = 2 and floor(0.3)
                // = 0, while at i = 0 both copies fall on row 1.
                g.fillRect((int) Math.floor(centerX - perpendicular),
                        (int) Math.floor((centerY + regionOf0 + 0.2F)),
                        (int) Math.floor(centerX + perpendicular) - (int) Math.floor(centerX - perpendicular) + 1, 1);
                g.fillRect((int) Math.floor(centerX - perpendicular),
                        (int) Math.floor((centerY - regionOf0 - 0.2F)),
                        (int) Math.floor(centerX + perpendicular) - (int) Math.floor(centerX - perpendicular) + 1, 1);
            }
        }
        if (Math.floor(radiusX) != 0) {
            // x axis ellipse
            for (int i = 0; i <= radiusX; i++) {
                // The same equation with the axes exchanged: the half-height of a vertical strip
                // at column offset i.
                float perpendicular = (float) Math.sqrt(radiusY * radiusY * (1 - (i * i) / (radiusX * radiusX)));
                float regionOf = i;
                g.fillRect((int) Math.floor(centerX + regionOf + 0.2F), (int) Math.floor(centerY - perpendicular),
                        1, (int) Math.floor(centerY + perpendicular) - (int) Math.floor(centerY - perpendicular) + 1);
                g.fillRect((int) Math.floor(centerX - regionOf - 0.2F), (int) Math.floor(centerY - perpendicular),
                        1, (int) Math.floor(centerY + perpendicular) - (int) Math.floor(centerY - perpendicular) + 1);
            }
        }
    }

    // Ellipse outline plotted pixel by pixel; stroke style 1 draws every other step
    public void drawSmoothOutline(Graphics g, int startX, int startY, int width, int height, int bar, int sectionLength) {
        // Unlike the fill, the far corner is not pulled in by one, and the centre gets an extra
        // 0.5 that every plot takes back through maxO. For a box from 0 with width 4 the centre is
        // 3, and the extreme points land on columns 0 and 4, the span that drawArc(0, 0, 4, 4)
        // covers.
        float x0 = startX + 0.5F;
        float y0 = startY + 0.5F;
        float x1 = width + startX + 0.5F;
        float y1 = height + startY + 0.5F;
        float maxO = 0.5F;

        if (x1 < x0) {
            float temp = x1;
            x1 = x0;
            x0 = temp;
        }
        if (y1 < y0) {
            float temp = y1;
            y1 = y0;
            y0 = temp;
        }

        float centerX = x0 + 0.5F + ((x1 - x0) / 2);
        float centerY = y0 + 0.5F + ((y1 - y0) / 2);
        float radiusX = Math.abs(x1 - x0) / 2;
        float radiusY = Math.abs(y1 - y0) / 2;

        // Each pass plots four single pixels per step, one per quadrant, instead of strips; the
        // two passes together close the gaps one axis alone would leave on the steep parts.
        if (Math.floor(radiusY) != 0) {
            // y axis ellipse
            for (int i = 0; i <= radiusY; i++) {
                float perpendicular = (float) Math.sqrt(radiusX * radiusX * (1 - (i * i) / (radiusY * radiusY)));
                float regionOf0 = i;
                // With strokeStyle 1 only even steps are plotted, which gives a dotted outline;
                // for any other style the second term is true and every step is plotted.
                if ((strokeStyle == 1 & i % 2 == 0) | (strokeStyle != 1 & 1 == 1)) {
                    g.fillRect((int) Math.floor(centerX + perpendicular - maxO),
                            (int) Math.floor((centerY + regionOf0 + 0.2F - maxO)), 1, 1);
                    g.fillRect((int) Math.floor(centerX - perpendicular - maxO),
                            (int) Math.floor((centerY + regionOf0 + 0.2F - maxO)), 1, 1);
                    g.fillRect((int) Math.floor(centerX + perpendicular - maxO),
                            (int) Math.floor((centerY - regionOf0 - 0.2F - maxO)), 1, 1);
                    g.fillRect((int) Math.floor(centerX - perpendicular - maxO),
                            (int) Math.floor((centerY - regionOf0 - 0.2F - maxO)), 1, 1);
                }
            }
        }
        // The second pass walks along x and plots the top and bottom points of each column with
        // the same dotting rule.
        if (Math.floor(radiusX) != 0) {
            // x axis ellipse
            for (int i = 0; i <= radiusX; i++) {
                float perpendicular = (float) Math.sqrt(radiusY * radiusY * (1 - (i * i) / (radiusX * radiusX)));
                float regionOf = i;
                if ((strokeStyle == 1 & i % 2 == 0) | (strokeStyle != 1 & 1 == 1)) {
                    g.fillRect((int) Math.floor(centerX + regionOf + 0.2F - maxO),
                            (int) Math.floor(centerY + perpendicular - maxO), 1, 1);
                    g.fillRect((int) Math.floor(centerX - regionOf - 0.2F - maxO),
                            (int) Math.floor(centerY + perpendicular - maxO), 1, 1);
                    g.fillRect((int) Math.floor(centerX + regionOf + 0.2F - maxO),
                            (int) Math.floor(centerY - perpendicular - maxO), 1, 1);
                    g.fillRect((int) Math.floor(centerX - regionOf - 0.2F - maxO),
                            (int) Math.floor(centerY - perpendicular - maxO), 1, 1);
                }
            }
        }
    }

    // Preview of the shape being drawn with the current tool
    public void drawShape(Graphics g) {
        // Grid pixel to screen pixel: the origin is subtracted, the zoom scales the result, and
        // half a zoom cell is added to reach the cell centre. With gridLeft 4, pixel 10, origin
        // 2, zoom 4 and offset 0 the result is 4 + 40 - 8 + 2 = 38.
        shapeX1 = gridLeft + (anchorX * zoom) + cursorOffsetX - (originX * zoom)
                + (zoom / 2);
        shapeY1 = gridOriginY + (anchorY * zoom) + cursorOffsetY - (originY * zoom)
                + (zoom / 2);

        // Calculate shape coordinates
        if (iconIndex != 13) {
            // The cursor is already counted from the view's top-left, so no origin is taken off,
            // while the anchor above is an image coordinate and needs it. Zoom 4, gridLeft 4,
            // offset 0 and cursor column 5 give 4 + 20 + 2 = 26.
            shapeX2 = gridLeft + (cursorCol * zoom) + cursorOffsetX + (zoom / 2);
            shapeY2 = gridOriginY + (cursorRow * zoom) + cursorOffsetY + (zoom / 2);
        } else {
            // triangle draw
            shapeX2 = gridLeft + (currentX * zoom) + cursorOffsetX
                    - (originX * zoom) + (zoom / 2);
            // For a triangle, point 2 is the second vertex placed with the action key, an image
            // coordinate like the anchor, and point 3 follows the cursor.
            shapeY2 = gridOriginY + (currentY * zoom) + cursorOffsetY
                    - (originY * zoom) + (zoom / 2);

            shapeX3 = gridLeft + (cursorCol * zoom) + cursorOffsetX + (zoom / 2);
            shapeY3 = gridOriginY + (cursorRow * zoom) + cursorOffsetY + (zoom / 2);
        }

        // Nothing is previewed while shape previews are off or compactMode2 is set; the
        // coordinates above are still updated either way.
        if (shapeFigures & !compactMode2) {

            // Only one tool index can match. Each outline tool puts the stroke back to SOLID
            // afterwards so the dotted style does not carry into later drawing on the same
            // Graphics.
            if (iconIndex == 5) {
                g.setStrokeStyle(strokeStyle);
                g.setColor(paletteColor(colorIndex));
                g.drawLine(shapeX1, shapeY1, shapeX2, shapeY2);
                g.setStrokeStyle(Graphics.SOLID);
            }

            // The two points are opposite corners of the bounding box. The swaps put the smaller
            // value first so drawArc gets a non-negative width and height whichever way the cursor
            // moved.
            if (iconIndex == 6) {
                if (shapeX2 < shapeX1) {
                    swapTemp = shapeX1;
                    shapeX1 = shapeX2;
                    shapeX2 = swapTemp;
                }
                if (shapeY2 < shapeY1) {
                    swapTemp = shapeY1;
                    shapeY1 = shapeY2;
                    shapeY2 = swapTemp;
                }
                g.setStrokeStyle(strokeStyle);
                g.setColor(paletteColor(colorIndex));

                // antiAlias switches ellipses from drawArc to the pixel-plotted drawSmoothOutline,
                // which takes the same box.
                if (!antiAlias) {
                    g.drawArc(shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1, 0, 360);
                } else {
                    drawSmoothOutline(g, shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1, 0, 360);
                }

                g.setStrokeStyle(Graphics.SOLID);
            }

            // Filled shapes push the far edge out by one because fillArc and fillRect cover [x, x
            // + width): x1 = 10 and x2 = 14 become width 5, covering 10..14. When the cursor is
            // left of the anchor the anchor edge is pushed out before the swap instead: x1 = 14
            // and x2 = 10 become x1 10 and x2 15, again width 5 covering 10..14.
            if (iconIndex == 7) {
                if (shapeX2 >= shapeX1) {
                    shapeX2 += 1;
                }
                if (shapeY2 >= shapeY1) {
                    shapeY2 += 1;
                }
                if (shapeX2 < shapeX1) {
                    shapeX1 += 1;

                    swapTemp = shapeX1;
                    shapeX1 = shapeX2;
                    shapeX2 = swapTemp;
                }
                if (shapeY2 < shapeY1) {
                    shapeY1 += 1;

                    swapTemp = shapeY1;
                    shapeY1 = shapeY2;
                    shapeY2 = swapTemp;
                }
                g.setColor(paletteColor(colorIndex));
                if (!antiAlias) {
                    g.fillArc(shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1, 0, 360);
                } else {
                    drawSmoothFill(g, shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1, 0, 360);
                }
            }
            // Tools 8 and 9 use the anchor as the centre and the cursor distance as the radii:
            // centre 10 and cursor 13 (or 7) give a box from 7 with width 6 for the outline, which
            // spans columns 7..13.
            if (iconIndex == 8) {
                g.setColor(paletteColor(colorIndex));
                g.setStrokeStyle(strokeStyle);
                if (!antiAlias) {
                    g.drawArc(shapeX1 - Math.abs(shapeX2 - shapeX1), shapeY1 - Math.abs(shapeY2 - shapeY1),
                            2 * Math.abs(shapeX2 - shapeX1), 2 * Math.abs(shapeY2 - shapeY1), 0, 360);
                } else {
                    drawSmoothOutline(g, shapeX1 - Math.abs(shapeX2 - shapeX1), shapeY1 - Math.abs(shapeY2 - shapeY1),
                            2 * Math.abs(shapeX2 - shapeX1), 2 * Math.abs(shapeY2 - shapeY1), 0, 360);
                }
                g.setStrokeStyle(Graphics.SOLID);
            }
            if (iconIndex == 9) {
                g.setColor(paletteColor(colorIndex));
                if (!antiAlias) {
                    // The filled form adds 1 to each size so both extreme rows and columns are
                    // covered: the same centre 10 and cursor 13 fill columns 7 through 13.
                    g.fillArc(shapeX1 - Math.abs(shapeX2 - shapeX1), shapeY1 - Math.abs(shapeY2 - shapeY1),
                            2 * Math.abs(shapeX2 - shapeX1) + 1, 2 * Math.abs(shapeY2 - shapeY1) + 1, 0, 360);
                } else {
                    drawSmoothFill(g, shapeX1 - Math.abs(shapeX2 - shapeX1), shapeY1 - Math.abs(shapeY2 - shapeY1),
                            2 * Math.abs(shapeX2 - shapeX1) + 1, 2 * Math.abs(shapeY2 - shapeY1) + 1, 0, 360);
                }
            }
            // Rectangles order the corners the same way as tool 6, then draw square or rounded
            // corners depending on cornerRadius.
            if (iconIndex == 10) {
                g.setColor(paletteColor(colorIndex));

                if (shapeX2 < shapeX1) {
                    swapTemp = shapeX1;
                    shapeX1 = shapeX2;
                    shapeX2 = swapTemp;
                }
                if (shapeY2 < shapeY1) {
                    swapTemp = shapeY1;
                    shapeY1 = shapeY2;
                    shapeY2 = swapTemp;
                }
                g.setStrokeStyle(strokeStyle);

                // A cornerRadius value of 0 means square corners. Any other value is used as both
                // the arc width and the arc height.
                if (cornerRadius == 0) {
                    g.drawRect(shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1);
                } else {
                    g.drawRoundRect(shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1, cornerRadius, cornerRadius);
                }
                g.setStrokeStyle(Graphics.SOLID);
            }
            // Filled rectangles extend and order the corners exactly as tool 7 does, so the fill
            // includes both the anchor cell and the cursor cell.
            if (iconIndex == 11) {
                g.setColor(paletteColor(colorIndex));
                if (shapeX2 >= shapeX1) {
                    shapeX2 += 1;
                }
                if (shapeY2 >= shapeY1) {
                    shapeY2 += 1;
                }

                if (shapeX2 < shapeX1) {
                    shapeX1 += 1;

                    swapTemp = shapeX1;
                    shapeX1 = shapeX2;
                    shapeX2 = swapTemp;
                }
                if (shapeY2 < shapeY1) {
                    shapeY1 += 1;

                    swapTemp = shapeY1;
                    shapeY1 = shapeY2;
                    shapeY2 = swapTemp;
                }

                if (cornerRadius == 0) {
                    g.fillRect(shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1);
                } else {
                    g.fillRoundRect(shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1, cornerRadius,
                            cornerRadius);
                }
            }

            // Tool 12 previews one segment from the anchor; when a segment is committed keyPressed
            // moves the anchor to its end, so successive segments join into a chain.
            if (iconIndex == 12) {
                g.setColor(paletteColor(colorIndex));

                g.setStrokeStyle(strokeStyle);
                g.drawLine(shapeX1, shapeY1, shapeX2, shapeY2);
                g.setStrokeStyle(Graphics.SOLID);
            }

            // triangle drawing
            if (iconIndex == 13) {
                // With one vertex placed only the edge from it to the cursor is shown; after the
                // second vertex all three edges are drawn, closing the triangle through the
                // cursor.
                if (animFrames == 1) {
                    g.setStrokeStyle(strokeStyle);
                    g.setColor(paletteColor(colorIndex));
                    g.drawLine(shapeX1, shapeY1, shapeX3, shapeY3);
                    g.setStrokeStyle(Graphics.SOLID);
                } else if (animFrames == 2) {
                    g.setStrokeStyle(strokeStyle);
                    g.setColor(paletteColor(colorIndex));
                    g.drawLine(shapeX1, shapeY1, shapeX3, shapeY3);
                    g.drawLine(shapeX1, shapeY1, shapeX2, shapeY2);
                    g.drawLine(shapeX2, shapeY2, shapeX3, shapeY3);
                    g.setStrokeStyle(Graphics.SOLID);
                }
            }
        }
    }

    /**
     * Draws the picture part of the editor: the image (a direct blit at zoom 1, Board's cell grid
     * above that), its frame, the shape preview with its marked points, the format icon, the
     * quarter ticks, and the cursor offsets that paint2 uses next. It returns with the clip reset
     * to the whole canvas.
     */
    public void renderScene(Graphics g) {
        // At zoom 1 the picture is blitted from mainImage. The split layout applies only to a 32
        // by 32 image with compactMode2 set; any other image is drawn as one block scrolled by
        // originX and originY.
        if (zoom == 1) {

            // whole image in one view
            if (!(gridCols == 32 & colCount == 32 & compactMode2)) {
                // update_grid asks for CanvasHelper.renderPixels before the image is shown; it is
                // cleared here so that work runs once per request.
                if (update_grid) {
                    CanvasHelper.renderPixels();
                    update_grid = false;
                }

                // In compact mode with the title bar visible, a grey patch in the lower right
                // corner is painted over first.
                if (compactMode & hintVisible) {
                    g.setColor(0xc4, 0xc4, 0xc4);
                    g.fillRect(canvasWidth - 23, canvasHeight - 29, 17, 27);
                }
                // Drawing the image at gridLeft - originX puts image column originX at the grid's
                // left edge; the clip cuts off the columns scrolled out of view.
                g.clipRect(gridLeft, gridOriginY, cellsPerRow2, gridRows);
                g.drawImage(mainImage, gridLeft - originX, gridOriginY - originY, 20);
                g.setClip(0, 0, canvasWidth, canvasHeight);

                // grid rectangle
                g.setColor(0xa0, 0xa0, 0xff);
                // The frame sits one pixel outside the visible cells on every side, hence the -1
                // origin and +1 size.
                g.drawRect(gridLeft - 1, gridOriginY - 1, cellsPerRow2 + 1, gridRows + 1);
            }

            // 32x32 image split into four 16x16 quadrants with a 3 pixel gap
            if (gridCols == 32 & colCount == 32 & compactMode2) {
                if (update_grid) {
                    CanvasHelper.renderPixels();
                    update_grid = false;
                }

                if (compactMode & hintVisible) {
                    g.setColor(0xc4, 0xc4, 0xc4);
                    g.fillRect(canvasWidth - 23, canvasHeight - 29, 17, 27);
                }

                // Each quadrant is drawn by clipping to its 16x16 slot and shifting the whole
                // image so the wanted quarter falls inside the clip.
                g.clipRect(gridLeft, gridOriginY, 16, 16);
                g.drawImage(mainImage, gridLeft, gridOriginY, 20);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.clipRect(gridLeft + 16 + 3, gridOriginY + 16 + 3, 16, 16);
                // The image is moved left and up by 16 so that its pixel 16 lands after the
                // 3-pixel gap. For example, image column 16 is drawn at gridLeft + 19.
                g.drawImage(mainImage, gridLeft + 16 + 3 - 16, gridOriginY + 16 + 3 - 16, 20);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                // Top-right slot: image columns 16..31 of rows 0..15, moved right by the gap.
                g.clipRect(gridLeft + 16 + 3, gridOriginY, 16, 16);
                g.drawImage(mainImage, gridLeft + 16 + 3 - 16, gridOriginY, 20);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.clipRect(gridLeft, gridOriginY + 16 + 3, 16, 16);
                g.drawImage(mainImage, gridLeft, gridOriginY + 16 + 3 - 16, 20);
                g.setClip(0, 0, canvasWidth, canvasHeight);

                // frames around the four quadrants
                g.setColor(0xa0, 0xa0, 0xff);
                // Four frames, each 18 pixels on a side, surround the 16-pixel quadrants with the
                // 3-pixel gap between them.
                g.drawRect(gridLeft - 1, gridOriginY - 1, 17, 17);
                g.drawRect(gridLeft + 16 + 3 - 1, gridOriginY - 1, 17, 17);
                g.drawRect(gridLeft - 1, gridOriginY + 16 + 3 - 1, 17, 17);
                g.drawRect(gridLeft + 16 + 3 - 1, gridOriginY + 16 + 3 - 1, 17, 17);
            }

            // Shape preview and marked points are clipped to the visible grid so points scrolled
            // off the view do not spill over the frame.
            g.clipRect(gridLeft, gridOriginY, cellsPerRow2, gridRows);
            // shape preview and marked points
            if (animFrames > 0) {
                // In split mode a point in the right or lower half moves by the 3-pixel gap;
                // otherwise the offsets stay 0.
                cursorOffsetX = 0;
                cursorOffsetY = 0;
                if (compactMode2) {
                    if (anchorX > 15) {
                        cursorOffsetX = 3;
                    }
                    if (anchorY > 15) {
                        cursorOffsetY = 3;
                    }
                }

                drawShape(g);

                // The anchor cell is marked in a color chosen against the pixel under it, so it
                // stays visible on any background.
                g.setColor(contrastColor(getPixel(anchorX, anchorY)));

                g.fillRect(gridLeft + anchorX + cursorOffsetX - originX, gridOriginY
                        + anchorY + cursorOffsetY - originY, 1, 1);

                // Triangles also mark their second vertex, with the gap offsets worked out from
                // that vertex instead of the anchor.
                if (animFrames == 2) {
                    cursorOffsetX = 0;
                    cursorOffsetY = 0;
                    if (compactMode2) {
                        if (currentX > 15) {
                            cursorOffsetX = 3;
                        }
                        if (currentY > 15) {
                            cursorOffsetY = 3;
                        }
                    }
                    g.setColor(contrastColor(getPixel(currentX, currentY)));
                    g.fillRect(gridLeft + currentX + cursorOffsetX - originX, gridOriginY
                            + currentY + cursorOffsetY - originY, 1, 1);
                }
            }
            g.setClip(0, 0, canvasWidth, canvasHeight);

            // Draw the current selected tool
            if (!compactMode) {
                // Anchor 24 is TOP | RIGHT, so the icon picked by selectedCount sits 2 pixels in
                // from the right edge and 3 pixels down.
                g.drawImage(formatIcons[selectedCount], canvasWidth - 2, 3, 24);
            }

            // quarter marks along the grid edges
            if (selectedCount == 2 & !compactMode2) {
                // Quarter ticks appear only when selectedCount is 2 and the split view is off;
                // they sit on both side edges of the frame.
                g.clipRect(gridLeft - 1, gridOriginY - 1, cellsPerRow2 + 2, gridRows + 2);
                g.setColor(0, 0, 0);

                // Integer division puts the ticks at multiples of gridCols / 4. For 32 rows they
                // fall at offsets 7, 15, 23 and 31 from the grid top. Rows that are not a multiple
                // of 4 lose the remainder.
                g.fillRect(gridLeft + cellsPerRow2, gridOriginY - 1 + (gridCols / 4) - originY, 1, 1);
                g.fillRect(gridLeft + cellsPerRow2, gridOriginY - 1 + (gridCols / 4) * 2 - originY, 1, 1);
                g.fillRect(gridLeft + cellsPerRow2, gridOriginY - 1 + (gridCols / 4) * 3 - originY, 1, 1);
                g.fillRect(gridLeft + cellsPerRow2, gridOriginY - 1 + (gridCols / 4) * 4 - originY, 1, 1);

                g.fillRect(gridLeft - 1, gridOriginY - 1 + (gridCols / 4) - originY, 1, 1);
                g.fillRect(gridLeft - 1, gridOriginY - 1 + (gridCols / 4) * 2 - originY, 1, 1);
                g.fillRect(gridLeft - 1, gridOriginY - 1 + (gridCols / 4) * 3 - originY, 1, 1);
                g.fillRect(gridLeft - 1, gridOriginY - 1 + (gridCols / 4) * 4 - originY, 1, 1);

                // For a 32x32 image an extra tick marks the middle column, one pixel above and one
                // pixel below the frame.
                if (gridCols == 32 & colCount == 32) {
                    g.fillRect(gridLeft + colCount / 2, gridOriginY - 1, 1, 1);
                    g.fillRect(gridLeft + colCount / 2, gridOriginY + gridCols, 1, 1);
                }

                g.setClip(0, 0, canvasWidth, canvasHeight);
            }

            // cursor colour depends on the pixel under the cursor
            if (colorByGrid) {
                if (pixelGrid[cursorCol][cursorRow] != 0) {
                    g.setColor(colorRed, colorGreen, colorBlue);
                } else {
                    g.setColor(altColorRed, altColorGreen, altColorBlue);
                }
            }

            // These offsets are left for paint2 and the centre marks in paint: when the cursor is
            // in the right or lower half of the split 32x32 view it is drawn 3 pixels further
            // over.
            if (gridCols == 32 & colCount == 32 & compactMode2) {
                if (cursorCol < 16) {
                    cursorOffsetX = 0;
                } else {
                    cursorOffsetX = 3;
                }
                if (cursorRow < 16) {
                    cursorOffsetY = 0;
                } else {
                    cursorOffsetY = 3;
                }

            } else {
                cursorOffsetX = 0;
                cursorOffsetY = 0;
            }

        } else {

            // zoomed view
            if (!(gridCols == 32 & colCount == 32 & compactMode2)) {
                // Above zoom 1 the picture is not blitted; Board draws it cell by cell from the
                // scroll origin, with grid lines when drawOverlay is on.
                if (update_grid) {
                    CanvasHelper.renderPixels();
                    update_grid = false;
                }

                if (compactMode & hintVisible) {
                    g.setColor(0xc4, 0xc4, 0xc4);
                    g.fillRect(canvasWidth - 23, canvasHeight - 29, 17, 27);
                }
                // In the zoomed view the clip and the frame both scale with zoom, because
                // each image pixel fills a square of zoom by zoom.
                g.clipRect(gridLeft, gridOriginY, cellsPerRow2 * zoom, gridRows * zoom);
                Board.drawColorGrid(g, gridLeft, gridOriginY, cellsPerRow2, gridRows, originX, originY);

                if (drawOverlay) {
                    Board.drawGridLines(g, gridLeft, gridOriginY, cellsPerRow2, gridRows, originX, originY);
                }
                g.setClip(0, 0, canvasWidth, canvasHeight);

                // grid rectangle
                g.setColor(0xa0, 0xa0, 0xff);
                g.drawRect(gridLeft - 1, gridOriginY - 1, cellsPerRow2 * zoom + 1, gridRows
                        * zoom + 1);
            }

            // 32x32 image split into four 16x16 quadrants with a 3 pixel gap
            if (gridCols == 32 & colCount == 32 & compactMode2) {
                if (update_grid) {
                    CanvasHelper.renderPixels();
                    update_grid = false;
                }

                if (compactMode & hintVisible) {
                    g.setColor(0xc4, 0xc4, 0xc4);
                    g.fillRect(canvasWidth - 23, canvasHeight - 29, 17, 27);
                }

                // Quadrant 0 needs no offset; the other three follow the placement described next.
                Board.drawColorGrid(g, gridLeft, gridOriginY, 16, 16, 0, 0);
                // Each tile is placed 16 * zoom plus 3 from the grid start and fed the
                // quadrant's own origin (0 or 16), so the gap stays 3 screen pixels at any zoom.
                Board.drawColorGrid(g, gridLeft + 3 + 16 * zoom, gridOriginY + 3 + 16 * zoom, 16, 16, 16, 16);
                Board.drawColorGrid(g, gridLeft + 3 + 16 * zoom, gridOriginY, 16, 16, 16, 0);
                Board.drawColorGrid(g, gridLeft, gridOriginY + 3 + 16 * zoom, 16, 16, 0, 16);

                if (drawOverlay) {
                    Board.drawGridLines(g, gridLeft, gridOriginY, 16, 16, 0, 0);
                    Board.drawGridLines(g, gridLeft + 3 + 16 * zoom, gridOriginY + 3 + 16 * zoom, 16, 16, 16, 16);
                    Board.drawGridLines(g, gridLeft + 3 + 16 * zoom, gridOriginY, 16, 16, 16, 0);
                    Board.drawGridLines(g, gridLeft, gridOriginY + 3 + 16 * zoom, 16, 16, 0, 16);
                }

                // frames around the four quadrants
                g.setColor(0xa0, 0xa0, 0xff);
                g.drawRect(gridLeft - 1, gridOriginY - 1, 16 * zoom + 1, 16 * zoom + 1);
                g.drawRect(gridLeft + 3 + 16 * zoom - 1, gridOriginY - 1, 16 * zoom + 1, 16
                        * zoom + 1);
                g.drawRect(gridLeft - 1, gridOriginY + 3 + 16 * zoom - 1, 16 * zoom + 1, 16
                        * zoom + 1);
                g.drawRect(gridLeft + 3 + 16 * zoom - 1, gridOriginY + 3 + 16 * zoom - 1, 16
                        * zoom + 1, 16 * zoom + 1);
            }

            // shape preview and marked points
            if (animFrames > 0) {
                // Unlike the zoom-1 branch, the clip here is widened by the split gap so a marked
                // point in the far quadrant is not cut off.
                cursorOffsetX = 0;
                cursorOffsetY = 0;
                if (compactMode2) {
                    if (anchorX > 15) {
                        cursorOffsetX = 3;
                    }
                    if (anchorY > 15) {
                        cursorOffsetY = 3;
                    }
                }
                g.clipRect(gridLeft, gridOriginY, cursorOffsetX + cellsPerRow2 * zoom,
                        cursorOffsetY + gridRows * zoom);

                drawShape(g);

                g.setColor(contrastColor(getPixel(anchorX, anchorY)));

                // Marked points fill a whole cell: anchor 10, origin 4, zoom 3 and gridLeft 4 put
                // it at 4 + 30 - 12 = 22, three pixels wide.
                g.fillRect(gridLeft + anchorX * zoom + cursorOffsetX - originX
                        * zoom, gridOriginY + anchorY * zoom + cursorOffsetY - originY
                        * zoom, zoom, zoom);
                g.setClip(0, 0, canvasWidth, canvasHeight);

                if (animFrames == 2) {
                    cursorOffsetX = 0;
                    cursorOffsetY = 0;
                    if (compactMode2) {
                        if (currentX > 15) {
                            cursorOffsetX = 3;
                        }
                        if (currentY > 15) {
                            cursorOffsetY = 3;
                        }
                    }
                    g.clipRect(gridLeft, gridOriginY, cursorOffsetX + cellsPerRow2 * zoom,
                            cursorOffsetY + gridRows * zoom);

                    g.setColor(contrastColor(getPixel(currentX, currentY)));
                    g.fillRect(gridLeft + currentX * zoom + cursorOffsetX - originX * zoom,
                            gridOriginY + currentY * zoom + cursorOffsetY - originY * zoom,
                            zoom, zoom);
                }
            }
            g.setClip(0, 0, canvasWidth, canvasHeight);

            // Draw the current selected tool
            if (!compactMode) {
                g.drawImage(formatIcons[selectedCount], canvasWidth - 2, 3, 24);
            }

            // quarter marks along the grid edges
            if (selectedCount == 2 & !compactMode2) {
                g.clipRect(gridLeft - 1, gridOriginY - 1, cellsPerRow2 * zoom + 2, gridRows
                        * zoom + 2);
                g.setColor(0, 0, 0);

                // Tick positions multiply before dividing, so 30 rows at zoom 3 give 30 * 3 / 4 =
                // 22 rather than (30 / 4) * 3 = 21; each tick is zoom pixels tall.
                g.fillRect(gridLeft + cellsPerRow2 * zoom, gridOriginY - 1 + gridCols * zoom / 4
                        - originY * zoom, 1, zoom);
                g.fillRect(gridLeft + cellsPerRow2 * zoom, gridOriginY - 1 + gridCols * zoom * 2 / 4
                        - originY * zoom, 1, zoom);
                g.fillRect(gridLeft + cellsPerRow2 * zoom, gridOriginY - 1 + gridCols * zoom * 3 / 4
                        - originY * zoom, 1, zoom);
                g.fillRect(gridLeft + cellsPerRow2 * zoom, gridOriginY - 1 + gridCols * zoom * 4 / 4
                        - originY * zoom, 1, zoom);

                g.fillRect(gridLeft - 1, gridOriginY - 1 + gridCols * zoom / 4 - originY * zoom, 1,
                        zoom);
                g.fillRect(gridLeft - 1, gridOriginY - 1 + gridCols * zoom * 2 / 4 - originY * zoom, 1,
                        zoom);
                g.fillRect(gridLeft - 1, gridOriginY - 1 + gridCols * zoom * 3 / 4 - originY * zoom, 1,
                        zoom);
                g.fillRect(gridLeft - 1, gridOriginY - 1 + gridCols * zoom * 4 / 4 - originY * zoom, 1,
                        zoom);

                if (gridCols == 32 & colCount == 32) {
                    g.fillRect(gridLeft + colCount * zoom, gridOriginY - 1, 1, 1);
                    g.fillRect(gridLeft + colCount * zoom, gridOriginY + gridCols * zoom, 1, 1);
                }

                g.setClip(0, 0, canvasWidth, canvasHeight);
            }

            // cursor colour depends on the pixel under the cursor
            if (colorByGrid) {
                if (pixelGrid[cursorCol][cursorRow] == 0) {
                    g.setColor(colorRed, colorGreen, colorBlue);
                } else {
                    g.setColor(altColorRed, altColorGreen, altColorBlue);
                }
            }
            if (gridCols == 32 & colCount == 32 & compactMode2) {
                if (cursorCol < 16) {
                    cursorOffsetX = 0;
                } else {
                    cursorOffsetX = 3;
                }
                if (cursorRow < 16) {
                    cursorOffsetY = 0;
                } else {
                    cursorOffsetY = 3;
                }

            } else {
                cursorOffsetX = 0;
                cursorOffsetY = 0;
            }
            g.clipRect(gridLeft, gridOriginY, cursorOffsetX + cellsPerRow2 * zoom,
                    cursorOffsetY + gridRows * zoom);
            g.setClip(0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * Blend level for drawing. 0 paints colors as they are; above 0, single pixels, shapes,
     * strokes and text are mixed through Board.blendColors or Board.blendSelection with this
     * value. SettingsCanvas mode 17 opens with it as its start level.
     */
    static int brushMode = 0;
    /**
     * Extra anchor bits OR'ed into the system-font drawString anchor when text is committed.
     */
    static int textAnchor = 0;
    static long nowlag = 0L;
    /**
     * Graphics shared by shape commits and text rendering; it points at backBuffer or, for direct
     * text with brushMode 0, at mainImage.
     */
    static Graphics gfx;
    /**
     * Passed as a key code by the pointer handlers; keyPressed reacts to it by clearing
     * showHelpFlag and repainting, so a tap can move the cursor without going through a movement
     * key.
     */
    static int colorLimit = 1599;
    /**
     * Turns progress repaints on or off: shouldRepaint still tracks lastPercent but returns false
     * while this is clear. A menu question flips it.
     */
    static boolean antiAlias2 = true;
    /**
     * Handed to BitmapFont.drawText; if it comes back false the text is emptied, and it is set
     * true again after every bitmap-font render.
     */
    static boolean textDrawn = true;
    static Image textLayer;
    static boolean resizeLeft;
    static int fontIndex;
    static int viewMode;
    /**
     * Counts consecutive keyPressed calls made while keyHeld is set; any call without it resets
     * the count to 0.
     */
    static int holdCount = 0;
    /**
     * While set, paint draws only the progress overlay (caption, icon, message and bar) instead of
     * the editor, and keyPressed ignores keys. Long loops set it, report progress through
     * repaintIfNeeded and clear it at the end.
     */
    static boolean inMenu = false;
    /**
     * Message, caption and progress values shown by the overlay; overlayOffset runs from 0 to
     * progressMax.
     */
    static String overlayText = "";
    static String overlayCaption = "";
    static int overlayOffset = 0;
    static int progressMax = 0;
    /**
     * Element 0 is a sheet of tool icons five per row; its width divided by 5 is the icon size
     * used for the status area and the swatches.
     */
    static Image[] cursorIcons = new Image[2];
    static Image[] effectIcons = new Image[1];
    /**
     * Drawn at the top right and chosen by selectedCount, which therefore has to stay within 0..2.
     */
    static Image[] formatIcons = new Image[3];
    // Read or set by other screens and held by no other name: the import choices (PaintCanvas6,
    // ImportMenuCanvas), the file task's flags and last paths (PaintCanvas2), the alpha background
    // picked in list 10, the menu's remembered items and the random seed.
    static boolean withAlpha, toClipboard, pendingPaste, animFlag, rotateImport, secondaryMode, resetFlag;
    static String monoBitmapPath, pendingPath;
    static int alphaIndex, savedIconIndex, savedMenuIndex, savedPaletteIndex, seed;
    /**
     * Second color, swapped with colorIndex by a key and a menu command; a palette index in
     * indexed mode, otherwise an RGB or ARGB value.
     */
    static int altColor;
    /**
     * Indexed picture addressed [x][y], width by height. Bytes are signed, so indices above 127
     * are read through toUnsigned.
     */
    static byte[][] pixelGrid;
    /**
     * Temporary byte grid: drawAt uses it as a full-picture copy through allocatePixels, and
     * renderBrushStroke as a selection-sized dilation mask.
     */
    static byte[][] brushMask;
    /**
     * Index grid that goes with clipboardImage, addressed [x][y] over clipW by clipH cells; the
     * picture/buffer swap exchanges it with pixelGrid.
     */
    static byte[][] backupIndices;
    /**
     * Clipboard width and height, exchanged with the picture size by the picture/buffer swap.
     */
    static int clipW;
    static int clipH;
    static Image clipImage;
    /**
     * 256 RGB entries of three bytes each: entry i occupies bytes 3i, 3i + 1 and 3i + 2 in red,
     * green, blue order.
     */
    static byte[] palette = new byte[768];
    static byte[] paletteCopy = new byte[768];
    static Image canvasImage;
    /**
     * Cursor cell relative to the visible view; the image cell is cursorCol + originX, cursorRow +
     * originY. A move can push it out of range for a moment, and paint then scrolls or wraps it
     * back.
     */
    static int cursorCol;
    static int cursorRow;
    /**
     * Cursor position as of the last paint that left contentDirty clear; shape points and paint2's
     * cursor erase use it instead of cursorCol and cursorRow.
     */
    static int areaX;
    static int areaY;
    /**
     * Image cell shown at the grid's top-left; paint adjusts it so the cursor stays inside the
     * view.
     */
    static int originX;
    static int originY;
    /**
     * Current tool: 0 paints one pixel, 1 and 2 act as the cursor moves, 3 and 4 queue
     * Board.floodFill2 and Board.floodFill, 5 to 12 are two-point shapes, 13 is a three-point
     * triangle and 14 opens PaintCanvas5.
     */
    static int iconIndex;
    static int angle;
    static int counter;
    static int offsetX;
    static int offsetY;
    static int scanX;
    static int scanY;
    static byte firstByte;
    static byte secondByte;
    /**
     * Image height in cells; loops over rows stop here, and pixelGrid's second index stays below
     * it.
     */
    static int gridCols = 1;
    /**
     * Image width in cells; pixelGrid's first index stays below it.
     */
    static int colCount = 1;
    /**
     * Size found by loadImageSize; 0 when the file could not be read or decoded.
     */
    static int loadedImageHeight = 0;
    static int loadedImageWidth = 0;
    static int maxViewWidth;
    static int maxViewHeight;
    static int viewWidth;
    static int viewHeight;
    static int maskX;
    static int maskY;
    /**
     * Width and height of the active selection in cells; when they differ from the picture size,
     * paint frames the tool icon green or red to show whether the cursor is inside.
     */
    static int maskWidth;
    static int maskHeight;
    /**
     * Screen size read in the constructor; most layout is computed from it.
     */
    static int canvasWidth;
    static int canvasHeight;
    static String pendingText;
    /**
     * Last percentage for which shouldRepaint allowed a repaint. Starting at -1, a first report of
     * 4 percent or more passes; after a run ends at 100, the next run's 0 percent counts as a drop
     * and passes too.
     */
    static int lastPercent = -1;

    /**
     * Commits the text set up on PaintCanvas5: it is drawn at posX + scrollX, posY + scrollY (plus
     * the bitmap font's own offsets) with the system font when no bitmap font is loaded, or with
     * BitmapFont otherwise.
     */
    public void renderScene() {

        // CanvasHelper.backupBuffers runs before anything is drawn, as it does before the other
        // editing steps of this class.
        CanvasHelper.backupBuffers();

        // In indexed mode the text is always rendered black on a white backBuffer.
        // Board.fillSelectedPixels then transfers it into the index grid.
        if (colorByGrid) {
            gfx = backBuffer.getGraphics();
            gfx.setColor(255, 255, 255);
            gfx.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            gfx.setColor(0, 0, 0);

            // The system-font path builds its Font from PaintCanvas5's style, flags and size and
            // combines PaintCanvas5's alignment with textAnchor.
            if (!BitmapFont.loaded) {
                gfx.setFont(Font.getFont(PaintCanvas5.fontStyle, PaintCanvas5.fontFlags, PaintCanvas5.fontSize));
                gfx.drawString(PaintCanvas5.text, PaintCanvas5.posX + PaintCanvas5.scrollX, PaintCanvas5.posY + PaintCanvas5.scrollY, PaintCanvas5.alignH | PaintCanvas5.alignV | textAnchor);
            } else {
                BitmapFont.drawText(gfx, PaintCanvas5.text, PaintCanvas5.posX + PaintCanvas5.textOffsetX + PaintCanvas5.scrollX, PaintCanvas5.posY + PaintCanvas5.textOffsetY + PaintCanvas5.scrollY, (PaintCanvas5.fontFlags & 1) != 0, PaintCanvas5.charSpacing, PaintCanvas5.wordSpacing, PaintCanvas5.scale, textDrawn);
                // When drawText leaves textDrawn false the text is emptied; textDrawn goes back to
                // true either way, ready for the next render.
                if (!textDrawn) {
                    PaintCanvas5.text = "";
                }
                textDrawn = true;
            }
            Board.fillSelectedPixels();
        } else {
            // With brushMode 0, direct-mode text is drawn straight onto mainImage in the current
            // color. With any other mode it goes through the white backBuffer mask and is committed
            // by Board.blendSelection.
            if (brushMode == 0) {
                // setColor takes the low 24 bits of colorIndex, which in direct mode is the
                // current RGB value.
                gfx = mainImage.getGraphics();
                gfx.setColor(colorIndex);
            } else {
                gfx = backBuffer.getGraphics();
                gfx.setColor(255, 255, 255);
                gfx.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                gfx.setColor(0, 0, 0);
            }

            if (!BitmapFont.loaded) {
                gfx.setFont(Font.getFont(PaintCanvas5.fontStyle, PaintCanvas5.fontFlags, PaintCanvas5.fontSize));
                gfx.drawString(PaintCanvas5.text, PaintCanvas5.posX + PaintCanvas5.scrollX, PaintCanvas5.posY + PaintCanvas5.scrollY, PaintCanvas5.alignH | PaintCanvas5.alignV | textAnchor);
            } else {
                BitmapFont.drawText(gfx, PaintCanvas5.text, PaintCanvas5.posX + PaintCanvas5.textOffsetX + PaintCanvas5.scrollX, PaintCanvas5.posY + PaintCanvas5.textOffsetY + PaintCanvas5.scrollY, (PaintCanvas5.fontFlags & 1) != 0, PaintCanvas5.charSpacing, PaintCanvas5.wordSpacing, PaintCanvas5.scale, textDrawn);
                if (!textDrawn) {
                    PaintCanvas5.text = "";
                }
                textDrawn = true;
            }

            // Only the mask path needs a commit step; with brushMode 0 the text is already on the
            // picture.
            if (brushMode > 0) {
                Board.blendSelection(colorIndex);
            }
        }
    }

    /**
     * Prepares the editor for a new picture of the size chosen in SizeForm: colors, cursor, scroll
     * origin, view size and the selection mask are reset, then Board fills the picture and
     * CanvasHelper resets its own state.
     */
    public void resetView() {
        viewMode = 0;
        // Indexed pictures get the 3-3-2 palette with foreground 0 and background -1; setPixel
        // stores -1 as byte -1, read back as index 255, so the two colors are the palette's black
        // and white ends. Direct pictures get opaque black and opaque white.
        if (colorByGrid) {
            buildPalette();
            colorIndex = 0;
            altColor = -1;
        } else {
            colorIndex = packArgb(255, 0, 0, 0);
            altColor = packArgb(255, 255, 255, 255);
        }

        Board.syncFromBuffer();
        cursorCol = 0;
        cursorRow = 0;
        areaX = 0;
        areaY = 0;
        originX = 0;
        originY = 0;
        iconIndex = 0;
        resizeLeft = false;
        // The rest of the position state starts from the top-left with tool 0.
        angle = 180;

        colCount = SizeForm.width;
        gridCols = SizeForm.height;
        // The view is capped at cellsPerRow. An image of width up to cellsPerRow is shown whole.
        // Here colCount holds the width and gridCols holds the height, despite their names.
        if (colCount < cellsPerRow + 1) {
            cellsPerRow2 = colCount;
        } else {
            cellsPerRow2 = cellsPerRow;
        }

        // Rows follow the same rule as columns: the whole height if it fits in cellsPerCol,
        // otherwise cellsPerCol rows with scrolling.
        if (gridCols < cellsPerCol + 1) {
            gridRows = gridCols;
        } else {
            gridRows = cellsPerCol;
        }

        // The active mask is reset to cover the full image. fillRegion, showStatus and fillAll all
        // work only inside maskOriginX/maskOriginY/maskWidth/maskHeight.
        maskOriginX = 0;
        maskOriginY = 0;
        maskWidth = colCount;
        maskHeight = gridCols;

        // The background fill and the helper reset run last, after the size and mask fields are
        // set.
        Board.clearToBackground();
        CanvasHelper.resetState(true);
    }

    /**
     * base to the power exp by repeated multiplication for exp of 1 or more: power(2, 3) starts at
     * 2 and multiplies twice to reach 8. exp 0 gives 1; a negative exp runs no loop and returns
     * base.
     */
    static int power(int base, int exp) {
        int result = base;
        if (exp == 0) {
            result = 1;
        } else {
            for (int i = 0; i < exp - 1; i++) {
                result *= base;
            }
        }
        return result;
    }

    // 3-3-2 bit RGB palette: 8 red levels, 8 green levels, 4 blue levels
    static void buildPalette() {

        // Index bits are rrrgggbb: i / 32 is the red level, (i % 32) / 4 the green level and i % 4
        // the blue level. Index 200 gives levels 6, 2 and 0, which become the color 218, 72, 0.
        for (int i = 0; i < 256; i++) {
            int red = i / 32;
            int green = i % 32 / 4;
            int blue = i % 4;

            // Levels 0..7 scale by 3643 / 100 so that 7 reaches 255 in integer division (25501 /
            // 100); blue's four levels scale by 85. Values above 127 are stored as negative bytes
            // and read back through toUnsigned.
            palette[i * 3] = (byte) (red * 3643 / 100);
            palette[1 + i * 3] = (byte) (green * 3643 / 100);
            palette[2 + i * 3] = (byte) (blue * 85);
        }
    }

    /**
     * Sets all 256 entries to black.
     */
    static void clearPalette() {
        for (int i = 0; i < 768; i++) {
            palette[i] = 0;
        }
    }

    /**
     * Every screen change made through this helper goes through TallaVex.display.
     */
    static void showScreen(Displayable disp) {
        TallaVex.display.setCurrent(disp);

    }

    /**
     * Pastes the clipboard with its top-left at (x, y). Indexed pictures are merged through a
     * temporary grid behind a progress overlay; direct pictures take a plain image draw.
     */
    public void drawAt(int x, int y) {
        Graphics gx = mainImage.getGraphics();
        offsetX = x;
        offsetY = y;
        // The whole picture is first copied into the temporary grid, then the clipboard is laid
        // over the copy, so pixelGrid changes only in the second pass.
        if (colorByGrid) {
            allocatePixels(colCount, gridCols);
            setRowCacheEnabled(true);

            for (int fromX = 0; fromX < colCount; fromX++) {
                for (int fromY = 0; fromY < gridCols; fromY++) {
                    setPixelValue(fromX, fromY, getPixel(fromX, fromY));
                }
            }
            setRowCacheEnabled(false);

            // Clipboard cells landing outside the picture are dropped, so a negative or large
            // offset pastes only the overlap: x = -2 with a 5-wide clipboard writes clipboard
            // columns 2..4 to picture columns 0..2.
            for (int y_0 = 0; y_0 < clipH; y_0++) {
                for (int x_0 = 0; x_0 < clipW; x_0++) {
                    boolean isWithinBounds = (x_0 + offsetX > -1) & (x_0 + offsetX < colCount) & (y_0 + offsetY > -1) & (y_0 + offsetY < gridCols);
                    if (isWithinBounds) {
                        brushMask[x_0 + offsetX][y_0 + offsetY] = backupIndices[x_0][y_0];
                    }
                }
            }

            // The overlay shows string entries 43 and 44 and counts clipboard rows.
            inMenu = true;
            overlayText = StringTable.getString(43);
            overlayCaption = StringTable.getString(44);
            overlayOffset = 0;
            progressMax = clipH - 1;
            repaintIfNeeded();

            // This second pass writes the merged values to both pixelGrid and mainImage.
            // Progress is reported per row, and progressMax was set to clipH - 1.
            for (int y_0 = 0; y_0 < clipH; y_0++) {
                for (int x_0 = 0; x_0 < clipW; x_0++) {
                    boolean isWithinBounds = (x_0 + offsetX > -1) & (x_0 + offsetX < colCount) & (y_0 + offsetY > -1) & (y_0 + offsetY < gridCols);
                    if (isWithinBounds) {
                        byte pValue = brushMask[x_0 + offsetX][y_0 + offsetY];
                        pixelGrid[x_0 + offsetX][y_0 + offsetY] = (byte) pValue;
                        gx.setColor(paletteColor(pValue));
                        gx.fillRect(x_0 + offsetX, y_0 + offsetY, 1, 1);
                    }
                }
                overlayOffset = y_0;
                repaintIfNeeded();
            }
            // The temporary store is freed only on this path. Direct mode just blits clipboardImage
            // with its top-left corner at (x, y).
            freePixels();
        } else {
            gx.drawImage(clipboardImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
        // Cleared on both paths, so the editor is drawn again on the next paint.
        inMenu = false;
    }

    public void fillRegion() {
        Graphics gx = mainImage.getGraphics();
        inMenu = true;
        overlayText = StringTable.getString(45);
        overlayCaption = StringTable.getString(46);
        overlayOffset = 0;
        progressMax = maskHeight - 1;
        int promptType = 0;

        setRowCacheEnabled(true);
        repaintIfNeeded();
        scanY = maskOriginY;
        while (scanY < maskOriginY + maskHeight) {
            scanX = maskOriginX;
            while (scanX < maskOriginX + maskWidth) {
                if (colorByGrid) {
                    pixelGrid[scanX][scanY] = (byte) (255 - toUnsigned(pixelGrid[scanX][scanY]));
                    gx.setColor(paletteColor(pixelGrid[scanX][scanY]));
                    gx.fillRect(scanX, scanY, 1, 1);
                } else {
                    int color = -1 - (getPixel(scanX, scanY) & 0xFFFFFF);
                    setPixel(scanX, scanY, color);
                }
                scanX++;
            }

            overlayOffset = scanY - maskOriginY;
            repaintIfNeeded();
            scanY++;
        }
        setRowCacheEnabled(false);

        inMenu = false;
    }

    public static byte clamp255(
            int input) {
        int value = input;
        if (value < 0)
            value = 0;
        if (value > 0xFF)
            value = 0xFF;
        return (byte) value;
    }

    public void setStatusText(
            String message, String title) {
        inMenu = true;
        overlayText = message;
        overlayCaption = title;
        overlayOffset = 0;
        progressMax = 1;
        repaintIfNeeded();
        inMenu = false;
    }

    public void showStatus(
            String message, String title) {

        if (!colorByGrid) {
            return;
        }

        inMenu = true;
        overlayText = message;
        overlayCaption = title;
        overlayOffset = 0;
        progressMax = maskHeight - 1;
        repaintIfNeeded();

        Graphics gx = mainImage.getGraphics();

        scanY = maskOriginY;
        while (scanY < maskOriginY + maskHeight) {
            scanX = maskOriginX;
            while (scanX < maskOriginX + maskWidth) {
                gx.setColor(paletteColor(pixelGrid[scanX][scanY]));
                gx.fillRect(scanX, scanY, 1, 1);
                scanX++;
            }
            overlayOffset = scanY - maskOriginY;
            repaintIfNeeded();
            scanY++;
        }

        inMenu = false;
    }

    static int redOf(
            int color) {
        if (colorByGrid) {
            return (toUnsigned(palette[toUnsigned(color) * 3]));
        } else {
            return (((color >> 16) & 0xff));
        }
    }

    static int greenOf(
            int color) {
        if (colorByGrid) {
            return (toUnsigned(palette[toUnsigned(color) * 3 + 1]));
        } else {
            return (((color >> 8) & 0xff));
        }
    }

    static int blueOf(
            int color) {
        if (colorByGrid) {
            return (toUnsigned(palette[toUnsigned(color) * 3 + 2]));
        } else {
            return (((color) & 0xff));
        }
    }

    public int mixColors(
            int red, int green, int blue, int color) {
        return (CanvasHelper.rgbToColor((red + redOf(color)) / 2,
                (green + greenOf(color)) / 2,
                (blue + blueOf(color)) / 2)

        );

    }

    public int mixPair(
            int first, int second) {

        return CanvasHelper.rgbToColor((redOf(second) + redOf(first)) / 2,
                (greenOf(second) + greenOf(first)) / 2,
                (blueOf(second) + blueOf(first)) / 2);
    }

    static boolean isSmallZoom(
            int zoom) {
        return (canvasWidth <= 101);
    }

    // true when progress moved by at least 5 percent (or went back) since the last repaint
    static boolean shouldRepaint(
            int current, int total) {

        if (total == 0) {
            total = 1;
        }

        if (((((current * 100) / total) - lastPercent) > 4) |
                ((((current * 100) / total) - lastPercent) < 0)) {

            lastPercent = (current * 100);
            lastPercent = lastPercent / total;

            if (antiAlias2) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    public void repaintIfNeeded() {
        if (shouldRepaint(overlayOffset, progressMax)) {
            repaint();
            serviceRepaints();
        }
    }

    public void drawCursor(
            Graphics gx) {
        int size = cursorIcons[0].getWidth() / 5;

        gx.setColor(255, 0, 0);
        gx.drawLine(canvasWidth - 7 - size, canvasHeight - 1 - size, canvasWidth - 8, canvasHeight - 2);
        gx.drawLine(canvasWidth - 8, canvasHeight - size - 1, canvasWidth - 7 - size, canvasHeight - 2);
        gx.setColor(127, 0, 0);
        gx.drawLine(canvasWidth - 7 - size + 1, canvasHeight - size - 1, canvasWidth - 8, canvasHeight - 2 - 1);
        gx.drawLine(canvasWidth - 7 - size, canvasHeight - size, canvasWidth - 8 - 1, canvasHeight - 2);
        gx.drawLine(canvasWidth - 8 - 1, canvasHeight - size - 1, canvasWidth - 7 - size, canvasHeight - 2 - 1);
        gx.drawLine(canvasWidth - 8, canvasHeight - size, canvasWidth - 7 - size + 1, canvasHeight - 2);
    }

    static void appendPath(
            String extension) {

        if (FileBrowserCanvas.pendingPath.lastIndexOf('.') != -1) {
            FileBrowserCanvas.pendingPath = FileBrowserCanvas.pendingPath.substring(0, FileBrowserCanvas.pendingPath.lastIndexOf('.')) + extension;
        } else {
            FileBrowserCanvas.pendingPath = FileBrowserCanvas.pendingPath + extension;
        }
    }

    public void loadImageSize(
            String path) {
        new FileOps();
        Image placeholder = Image.createImage(1, 1);
        {
            int width = 0;
            int height = 0;
            try {
                int handle = FileOps.open(path);
                int length = FileOps.size(handle);
                byte[] data = new byte[length];
                FileOps.read(handle, data, 0, length);
                FileOps.close(handle);
                Image loaded = Image.createImage(data, 0, length);
                width = loaded.getWidth();
                height = loaded.getHeight();
            } catch (Exception ignored) {
            }
            placeholder = null;
            loadedImageWidth = width;
            loadedImageHeight = height;
        }
    }

    public String getMessage(
            int index) {
        return StringTable.getString(518 + index);
    }

    public String getLabel(
            int index) {
        return StringTable.getString(526 + index);
    }

    static String padTwo(
            String text) {
        if (text.length() == 1) {
            return "0" + text;
        } else {
            return text;
        }
    }

    public void fillAll(
            int color) {
        {
            if (colorByGrid) {
                scanY = maskOriginY;
                while (scanY < maskOriginY + maskHeight) {
                    scanX = maskOriginX;
                    while (scanX < maskOriginX + maskWidth) {
                        setPixel(scanX, scanY, color);
                        scanX++;
                    }
                    scanY++;
                }
            }
            Graphics gx = mainImage.getGraphics();
            gx.setColor(paletteColor(color));
            gx.fillRect(maskOriginX, maskOriginY, maskWidth, maskHeight);
        }
    }
	static boolean showGrid = false;
	static boolean cursorWrapped = false;
	static int alphaMode = 1;
	static int transparency = 0;
	static int rounding = 0;
	static boolean showCenterMarks = false;
	static String savedFileName = "";
	static boolean cameraMode = false;
	static boolean sizeChanged = false;
	static long lockTime = 0L;
	static boolean autoScale = true;
	static boolean startupTips = true;
	static boolean shapePreviews = true;
	static boolean smoothEllipses = false;
	static boolean showFrame = true;
	static int selectedEntry = -1;
	static int lineWidthInput = 0;
	static int lineWidth = 1;
	static int lineStyle;
	static int keyCodeMenu = -59;
	static int keyCodeBack = -13;
	static int previewOffsetX = 0;
	static int previewOffsetY = 0;
	static boolean gifColorPick = false;
	static boolean maskColorPick = false;
	static boolean transparentColorPick = false;
	static boolean alphaColorPick = false;
	static boolean autoClean = true;
	static boolean showIndicators = true;
	static boolean batchGifPhase = false;
	static Image compareImage = Image.createImage(1, 1);
	static boolean previewCompare = false;
	static boolean previewTiled = false;
	static boolean previewBuffer = false;
	static int tileColumn;
	static int tileRow;
	static boolean wideScreen = false;
	static boolean locked = false;
	static boolean showOrigin = false;
	static int previewX = 0;
	static int previewY = 0;
	static int clipX = 0;
	static int clipY = 0;
	static int clipWidth = 0;
	static int clipHeight = 0;
	static int previewWidth;
	static int previewHeight;
	static Image previewImage;
	static int[] markX = new int[100];
	static int[] markY = new int[100];
	static int[] markType = new int[100];
	static int markCount = 0;
	static int blockSize = 64;
	static boolean strongSmoothing = true;
	static boolean fullRedraw;
	static boolean fileActionPending;
	static boolean splitView;
	static boolean invertedAll;
	static boolean dialogVisible;
	static boolean resetPending;
	static int zoom = 1;
	static int monochrome;
	static int toolMode;
	static int shapeStage;
	int cursorOffsetX;
	int cursorOffsetY;
	static boolean hideBrushPreview = false;
	static boolean statusRedraw;
	static boolean cursorRedraw;
	static boolean interfaceOnly = false;
	static boolean progressVisible = false;
	static boolean useCurrentSettings;
	static boolean gradientNeedsSelection;
	static boolean horizontalGradient;
	static String progressTitle = "";
	static String progressMessage = "";
	static int progressValue = 0;
	static boolean previewMode = false;
	static boolean viewerMode = false;
	static boolean toolIconDirty = false;
	static boolean boardUpdatePending = false;
	static boolean boardRestorePending = false;
	static Image titleIcon;
	static int foreColor;
	static int backColor;
	static int maxWidth;
	static int maxHeight;
	static int[][] rgbPixels;
	static byte[][] bufferPixels;
	static boolean bufferReady;
	static int bufferWidth;
	static int bufferHeight;
	static Image bufferImage;

	static byte[] packedPalette;
	static Graphics bufferGraphics;
	static boolean adaptPalette = false;
	static boolean exactColorMatch = true;
	static boolean interfaceDrawn = false;
	static boolean indexedBuffer;
	static int gridX = 4;
	static int gridY = 18;
	static int cursorX;
	static int cursorY;
	static int prevCursorX;
	static int prevCursorY;
	static int scrollX;
	static int scrollY;
	static int saveRequest;
	static int saveAsRequest;
	static int openRequest;
	static int openPaletteRequest;
	static int openAltRequest;
	static int openWbmpRequest;
	static int openGifRequest;
	static int currentTool;
	static int frameIndex;
	static int exportRequest;
	static int exportAltRequest;
	static int gifExportStep;
	static int transparentExportStep;
	static int alphaExportStep;
	static int loopX;
	static int loopY;
	static String command;
	static boolean restrictedSave = false;
	static byte keyByte;
	static byte keyFlag;
	static int imageHeight = 1;
	static int imageWidth = 1;
	static int importWidth = 0;
	static int importHeight = 0;
	static int viewColumns;
	static int viewRows;
	static int visibleColumns;
	static int visibleRows;
	static int selectionX;
	static int selectionY;
	static int selectionWidth;
	static int selectionHeight;
	static int screenWidth;
	static int screenHeight;
	static int fullWidth;
	static int fullHeight;
	static String fileName;
	static int embossDepth = 0;
	static int embossHeight = 0;
	static boolean captureActive = false;
	static Image capturedImage;
	static int lastWidth;
	static int lastHeight;
	static int[] rowColors;
	static int[] columnColors;
	static boolean busy = false;
	static boolean retrying = false;
	static int stepCount;
	Timer repaintTimer = new Timer();
	RepaintTask repaintTask;
	static int batchTransparentColor = 300;
	static boolean resizePending = false;
	boolean fitScreen = true;
	static boolean keyRepeatArmed = false;

	// Re-sends the held key while repeating is armed
	static class KeyRepeatTask extends TimerTask
	{
		private final PaintCanvas3 canvas;

		KeyRepeatTask(PaintCanvas3 canvas)
		{
			this.canvas = canvas;
		}

		public void run()
		{
			if (PaintCanvas3.delayedRepeat) {
				PaintCanvas3.delayedRepeat = false;
				PaintCanvas3.holdTicks++;
				if (PaintCanvas3.holdEnabled & PaintCanvas3.holdTicks > 0 & PaintCanvas3.holdTicks < PaintCanvas3.repeatLimit) {
					PaintCanvas3.delayedRepeat = true;
					return;
				}
				canvas.keyPressed(PaintCanvas3.heldKey);
			}
		}
	}

	// Keeps the lock screen clock updated
	static class RepaintTask extends TimerTask
	{
		private final PaintCanvas3 canvas;

		RepaintTask(PaintCanvas3 canvas)
		{
			this.canvas = canvas;
		}

		public void run()
		{
			if (PaintCanvas3.editMode) {
				// While a key press on the lock screen is pending, repainting is skipped. Once
				// more than a second has passed since lastKeyTime, the press is turned into a held
				// '#' key (35 is KEY_POUND) via keyRepeated.
				if (PaintCanvas3.pointerHeld) {
					if (System.currentTimeMillis() - PaintCanvas3.lastKeyTime > 1000) {
						PaintCanvas3.pointerHeld = false;
						canvas.keyRepeated(35);
					}
					return;
				}
				canvas.repaint();
				canvas.serviceRepaints();
			}
		}
	}

	protected void paint(Graphics graphics)
	{
		if (KeyMapper.repaintRequested) {
			KeyMapper.repaintRequested = false;
			if (!editMode2 | editMode2 & fitScreen) {
				Draw.drawBackground(graphics);
			}
			return;
		}
		if (interfaceOnly) {
			interfaceOnly = false;
			renderScene(graphics);
			return;
		}
		if (resizePending) {
			needRedraw = true;
			cursorRedraw = true;
			statusRedraw = true;
		}
		if ((prevWidth != getWidth()) | (prevHeight != getHeight())) {
			CanvasHelper.resize(getWidth(), getHeight());
			needRedraw = true;
			cursorRedraw = true;
			statusRedraw = true;
			sizeChanged = true;
		}
		if (!editMode2 | editMode2 & fitScreen) {
			Draw.drawBackground(graphics);
		}
		if (pendingCommand == "\u0411\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430") {
			pendingCommand = "";
			try {
				Class.forName("com.siemens.mp.game.Light");
				Backlight.keepOn();
			} catch (Exception e) {}
			editMode = true;
			repaintTask = new RepaintTask(this);
			repaintTimer.schedule(repaintTask, 500L, 500L);
		}
		if (editMode) {
			graphics.setColor(196, 196, 196);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			graphics.drawImage(Config.splashIcon, 2, canvasHeight / 2, 6);
			Draw.drawOutlinedText(graphics, StringTable.getString(449), canvasWidth - 2, canvasHeight / 6, 24, 255, 0, 0, 128, 0, 0);
			Draw.drawText(graphics, StringTable.getString(450), canvasWidth - 2, 2 * canvasHeight / 5, 24, 0, 128, 0, true);
			Draw.drawText(graphics, StringTable.getString(451), canvasWidth - 2, 3 * canvasHeight / 5, 24, 0, 128, 0, true);
			Draw.drawText(graphics, StringTable.getString(452), canvasWidth - 2, 4 * canvasHeight / 5, 24, 0, 128, 0, true);
			// Calendar fields used: 11 hour of day, 12 minute, 13 second, 7 day of week, 5 day of
			// month, 2 month (zero-based), 1 year. padTwo pads the time parts. For example,
			// 9:05:03 becomes "09:05:03".
			Calendar now = Calendar.getInstance();
			Draw.drawText(graphics,
					padTwo(Integer.toString(now.get(11))) + ":" + padTwo(Integer.toString(now.get(12))) + ":"
					+ padTwo(Integer.toString(now.get(13))) + " " + getMessage(now.get(7))
					+ " " + Integer.toString(now.get(5)) + " " + getLabel(now.get(2))
					+ " " + Integer.toString(now.get(1)), 2, 2, 20, 0, 0, 0, true);
		} else if (editMode2) {
			if (!previewAlt | previewAlt & !hasClip) {
				previewImage = mainImage;
				previewWidth = colCount;
				previewHeight = gridCols;
			} else {
				previewImage = clipboardImage;
				previewWidth = clipW;
				previewHeight = clipH;
			}
			// Normal or tiled preview. The compare branch further below shows blankImage
			// instead.
			if (!fitImage) {
				if (zoomFive) {
					previewWidth *= 5;
					previewHeight *= 5;
				}
				if (fitScreen) {
					// An area wider than the screen is scrolled by offsetX2 and clipped to
					// the screen. A narrower one is centred. For example, screen 128 and width 100
					// give x = 14.
					if (previewWidth > canvasWidth) {
						previewX = offsetX2;
						clipX = 0;
						clipWidth = canvasWidth;
					} else {
						previewX = (canvasWidth - previewWidth) / 2;
						clipX = (canvasWidth - previewWidth) / 2;
						clipWidth = previewWidth;
					}
					if (previewHeight > canvasHeight) {
						previewY = offsetY2;
						clipY = 0;
						clipHeight = canvasHeight;
					} else {
						previewY = (canvasHeight - previewHeight) / 2;
						clipY = (canvasHeight - previewHeight) / 2;
						clipHeight = previewHeight;
					}
				} else {
					if (previewWidth > canvasW) {
						previewX = offsetX2;
						clipX = 0;
						clipWidth = canvasW;
					} else {
						previewX = (canvasW - previewWidth) / 2;
						clipX = (canvasW - previewWidth) / 2;
						clipWidth = previewWidth;
					}
					if (previewHeight > canvasH) {
						previewY = offsetY2;
						clipY = 0;
						clipHeight = canvasH;
					} else {
						previewY = (canvasH - previewHeight) / 2;
						clipY = (canvasH - previewHeight) / 2;
						clipHeight = previewHeight;
					}
				}
				if (zoomFive) {
					previewWidth /= 5;
					previewHeight /= 5;
				}
				if (!fitScreen) {
					graphics.setColor(196, 196, 196);
					graphics.fillRect(0, 0, canvasW, canvasH);
				} else {
					graphics.setColor(196, 196, 196);
					graphics.fillRect(0, 0, canvasWidth, canvasHeight + 1);
					graphics.setClip(0, 0, canvasWidth, canvasHeight);
				}
				if (!zoomFive) {
					graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
					graphics.drawImage(previewImage, previewX, previewY, 20);
				} else {
					if (!fitScreen) {
						graphics.setClip(0, 0, canvasW, canvasH);
					} else {
						graphics.setClip(0, 0, canvasWidth, canvasHeight);
					}
					// 5x5 tiles of the image
					tileRow = 0;
					while (tileRow <= 4) {
						tileColumn = 0;
						while (tileColumn <= 4) {
							graphics.clipRect(previewX + tileColumn * previewWidth, previewY + tileRow * previewHeight, previewWidth, previewHeight);
							graphics.drawImage(previewImage, previewX + tileColumn * previewWidth, previewY + tileRow * previewHeight, 20);
							if (!fitScreen) {
								graphics.setClip(0, 0, canvasW, canvasH);
							} else {
								graphics.setClip(0, 0, canvasWidth, canvasHeight);
							}
							tileColumn++;
						}
						tileRow++;
					}
					graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
				}
			} else {
				// The compare view decides whether to scroll using the current image size, but
				// centres using blankImage's own size. The two can differ if the picture changed
				// after the snapshot was taken.
				if (fitScreen) {
					if (colCount > canvasWidth) {
						previewX = offsetX2;
					} else {
						previewX = (canvasWidth - blankImage.getWidth()) / 2;
					}
					if (gridCols > canvasHeight) {
						previewY = offsetY2;
					} else {
						previewY = (canvasHeight - blankImage.getHeight()) / 2;
					}
				} else {
					if (colCount > canvasW) {
						previewX = offsetX2;
					} else {
						previewX = (canvasW - blankImage.getWidth()) / 2;
					}
					if (gridCols > canvasH) {
						previewY = offsetY2;
					} else {
						previewY = (canvasH - blankImage.getHeight()) / 2;
					}
				}
				if (!fitScreen) {
					graphics.setColor(64, 64, 64);
					graphics.fillRect(0, 0, canvasW, canvasH);
				} else {
					graphics.setColor(64, 64, 64);
					graphics.fillRect(0, 0, canvasWidth, canvasHeight);
				}
				graphics.drawImage(blankImage, previewX, previewY, 20);
			}
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			delayedRepeat = true;
		} else if (inMenu) {
			Draw.drawTitle(graphics, overlayCaption, canvasImage);
			if (overlayText == StringTable.getString(55)) {
				graphics.drawImage(ImportMenuCanvas.icons[2], 5, Draw.lineHeight() + 6, 20);
			} else if (overlayText == StringTable.getString(56)) {
				graphics.drawImage(ImportMenuCanvas.icons[1], 5, Draw.lineHeight() + 6, 20);
			} else {
				graphics.drawImage(ImportMenuCanvas.icons[3], 5, Draw.lineHeight() + 6, 20);
			}
			Draw.drawText(graphics, overlayText, canvasWidth - 3, Draw.lineHeight() + 6, 24, 0, 0, 0, true);
			// Any message other than entry 57 also gets a progress bar of overlayOffset out of
			// progressMax.
			if (overlayText != StringTable.getString(57)) {
				Draw.drawProgressBar(graphics, 10, canvasHeight - Draw.lineHeight() * 2 - 7, canvasWidth - 11, canvasHeight - Draw.lineHeight() - 5, progressMax, overlayOffset);
			}
		} else {
			cursorRedraw = true;
			if (pendingRefresh) {
				pendingRefresh = false;
				needRedraw = true;
				renderScene();
			}
			if (fileActionPending & SizeForm.mode == 1) {
				fileActionPending = false;
				needRedraw = true;
				resetView();
			}
			if (fileActionPending & SizeForm.mode == 2) {
				fileActionPending = false;
				Board.command = 26;
				Board.running = true;
				cursorRedraw = false;
				needRedraw = false;
				keyReleased(2000000);
				showScreen(new Board());
				return;
			}
			if (fileActionPending & SizeForm.mode == 3) {
				fileActionPending = false;
				Board.command = 27;
				Board.running = true;
				cursorRedraw = false;
				needRedraw = false;
				keyReleased(2000000);
				showScreen(new Board());
				return;
			}
			// The open, save and export requests below all follow one pattern. They leave preview,
			// viewer and progress modes, suppress the redraw, and start PaintCanvas2 with an action
			// number.
			if (menuCmdC == 1) {
				menuCmdC = 0;
				editMode2 = false;
				viewerMode = false;
				inMenu = false;
				cursorRedraw = false;
				needRedraw = false;
				PaintCanvas2.firstPaint = true;
				PaintCanvas2.pendingAction = 1;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new PaintCanvas2());
			}
			if (menuCmdD == 1) {
				menuCmdD = 0;
				editMode2 = false;
				viewerMode = false;
				inMenu = false;
				cursorRedraw = false;
				needRedraw = false;
				PaintCanvas2.firstPaint = true;
				PaintCanvas2.pendingAction = 3;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new PaintCanvas2());
			}
			if (menuCmdE == 1) {
				menuCmdE = 0;
				editMode2 = false;
				viewerMode = false;
				inMenu = false;
				cursorRedraw = false;
				needRedraw = false;
				PaintCanvas2.firstPaint = true;
				PaintCanvas2.pendingAction = 2;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new PaintCanvas2());
			}
			if (menuCmdF == 1) {
				menuCmdF = 0;
				editMode2 = false;
				viewerMode = false;
				inMenu = false;
				cursorRedraw = false;
				needRedraw = false;
				PaintCanvas2.firstPaint = true;
				PaintCanvas2.pendingAction = 8;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new PaintCanvas2());
			}
			if (menuCmdG == 1) {
				menuCmdG = 0;
				editMode2 = false;
				viewerMode = false;
				inMenu = false;
				cursorRedraw = false;
				needRedraw = false;
				PaintCanvas2.firstPaint = true;
				PaintCanvas2.pendingAction = 11;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new PaintCanvas2());
			}
			if (menuCmdA == 1) {
				menuCmdA = 0;
				editMode2 = false;
				viewerMode = false;
				inMenu = false;
				cursorRedraw = false;
				needRedraw = false;
				if (modalFlag & !hasClip) {
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(661), StringTable.getString(662), StringTable.getString(663), StringTable.getString(664), StringTable.getString(665), StringTable.getString(666));
				} else if (FileBrowserCanvas.pendingPath.indexOf("/") < 0) {
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
				} else {
					PaintCanvas2.firstPaint = true;
					PaintCanvas2.pendingAction = 4;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new PaintCanvas2());
				}
			}
			if (menuCmdB == 1) {
				menuCmdB = 0;
				editMode2 = false;
				viewerMode = false;
				inMenu = false;
				cursorRedraw = false;
				needRedraw = false;
				if (modalFlag & !hasClip) {
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(661), StringTable.getString(662), StringTable.getString(663), StringTable.getString(664), StringTable.getString(665), StringTable.getString(666));
				} else if (FileBrowserCanvas.pendingPath.indexOf("/") < 0) {
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
				} else {
					PaintCanvas2.firstPaint = true;
					PaintCanvas2.pendingAction = 5;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new PaintCanvas2());
				}
			}
			if (menuCmdH == 1) {
				menuCmdH = 0;
				editMode2 = false;
				viewerMode = false;
				inMenu = false;
				cursorRedraw = false;
				needRedraw = false;
				if (FileBrowserCanvas.pendingPath.indexOf("/") < 0) {
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
				} else {
					PaintCanvas2.firstPaint = true;
					PaintCanvas2.pendingAction = 6;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new PaintCanvas2());
				}
			}
			if (menuCmdI == 1) {
				menuCmdI = 0;
				editMode2 = false;
				viewerMode = false;
				inMenu = false;
				cursorRedraw = false;
				needRedraw = false;
				if (FileBrowserCanvas.pendingPath.indexOf("/") < 0) {
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
				} else {
					PaintCanvas2.firstPaint = true;
					PaintCanvas2.pendingAction = 7;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new PaintCanvas2());
				}
			}
			if (menuCmdJ == 3) {
				menuCmdJ = 0;
				cursorRedraw = false;
				needRedraw = false;
				int colorCount = 0;
				int bits;
				if (!EffectSettings.enabled) {
					// Pack the used colors to the start of the palette
					boolean[] usedColors = new boolean[256];
					loopX = 0;
					while (loopX < 256) {
						usedColors[loopX] = false;
						loopX++;
					}
					loopY = 0;
					while (loopY < gridCols) {
						loopX = 0;
						while (loopX < colCount) {
							usedColors[toUnsigned(pixelGrid[loopX][loopY])] = true;
							loopX++;
						}
						loopY++;
					}
					packedPalette = new byte[768];
					int scanIndex = 0;
					int transparentMapped = 0;
					for (int color = 0; color < 256; color++) {
						if (usedColors[color]) {
							packedPalette[colorCount * 3] = palette[color * 3];
							packedPalette[colorCount * 3 + 1] = palette[color * 3 + 1];
							packedPalette[colorCount * 3 + 2] = palette[color * 3 + 2];
							loopY = 0;
							while (loopY < gridCols) {
								loopX = 0;
								while (loopX < colCount) {
									if (toUnsigned(pixelGrid[loopX][loopY]) == color) {
										pixelGrid[loopX][loopY] = (byte) colorCount;
									}
									loopX++;
								}
								loopY++;
							}
							if ((toUnsigned(PaintCanvas2.transparentColor) == color) & (transparentMapped == 0)) {
								PaintCanvas2.transparentColor = colorCount;
								transparentMapped = 1;
							}
							colorCount++;
						}
					}
					for (int color = 0; color < 256; color++) {
						if (color < EffectSettings.colorCount) {
							palette[color * 3] = packedPalette[color * 3];
							palette[color * 3 + 1] = packedPalette[color * 3 + 1];
							palette[color * 3 + 2] = packedPalette[color * 3 + 2];
						} else {
							palette[color * 3] = 0;
							palette[color * 3 + 1] = 0;
							palette[color * 3 + 2] = 0;
						}
					}
					if (colorCount <= 2) {
						bits = 1;
					} else if (colorCount <= 4) {
						bits = 2;
					} else if (colorCount <= 8) {
						bits = 3;
					} else if (colorCount <= 16) {
						bits = 4;
					} else if (colorCount <= 32) {
						bits = 5;
					} else if (colorCount <= 64) {
						bits = 6;
					} else if (colorCount <= 128) {
						bits = 7;
					} else {
						bits = 8;
					}
				} else {
					bits = 8;
				}
				PaintCanvas2.colorBits = bits;
				PaintCanvas2.firstPaint = true;
				PaintCanvas2.pendingAction = 9;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new PaintCanvas2());
			}
			if (menuCmdJ == 2) {
				menuCmdJ = 0;
				cursorRedraw = false;
				needRedraw = false;
				boolean[] usedColors = new boolean[256];
				loopX = 0;
				while (loopX < 256) {
					usedColors[loopX] = false;
					loopX++;
				}
				loopY = 0;
				while (loopY < gridCols) {
					loopX = 0;
					while (loopX < colCount) {
						usedColors[toUnsigned(pixelGrid[loopX][loopY])] = true;
						loopX++;
					}
					loopY++;
				}
				int colorCount = 0;
				loopX = 0;
				while (loopX < 256) {
					if (usedColors[loopX]) {
						colorCount++;
					}
					loopX++;
				}
				EffectSettings.colorCount = colorCount;
				int bits;
				if (colorCount <= 2) {
					bits = 1;
				} else if (colorCount <= 4) {
					bits = 2;
				} else if (colorCount <= 8) {
					bits = 3;
				} else if (colorCount <= 16) {
					bits = 4;
				} else if (colorCount <= 32) {
					bits = 5;
				} else if (colorCount <= 64) {
					bits = 6;
				} else if (colorCount <= 128) {
					bits = 7;
				} else {
					bits = 8;
				}
				EffectSettings.bitDepth = bits;
				EffectSettings.enabled = true;
				EffectSettings.mode = 11;
				keyReleased(2000000);
				showScreen(new EffectSettings());
				return;
			}
			// GIF export, step 1. Needs a path containing '/'. The transparent color is then
			// chosen in PaintCanvas4, flagged by colorFlag. Setting pickedColor to 300 means
			// "none chosen yet".
			if (menuCmdJ == 1) {
				menuCmdJ = 0;
				editMode2 = false;
				viewerMode = false;
				inMenu = false;
				cursorRedraw = false;
				needRedraw = false;
				if (FileBrowserCanvas.pendingPath.indexOf("/") >= 0) {
					colorFlag = true;
					PaintCanvas4.pickedColor = 300;
					PaintCanvas4.showPicked = false;
					PaintCanvas4.needsLayout = true;
					PaintCanvas4.inTextMode = false;
					keyReleased(2000000);
					showScreen(new PaintCanvas4());
					return;
				}
				MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
			}
			// Alpha export. Step 1 opens the choice list (listType 9). Step 2 maps the chosen
			// command to fillMode 1 (none), 2 (pick a color) or 3 (alpha from the buffer). Step 3
			// goes straight to PngCanvas.
			if (menuCmdL == 1) {
				menuCmdL = 0;
				editMode2 = false;
				viewerMode = false;
				inMenu = false;
				cursorRedraw = false;
				needRedraw = false;
				if (FileBrowserCanvas.pendingPath.indexOf("/") >= 0) {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					PaintCanvas6.mode = 9;
					keyReleased(2000000);
					showScreen(new PaintCanvas6());
					return;
				}
				MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
			} else if (menuCmdL == 2) {
				fillMode = 1;
				if (pendingCommand == "\u041d\u0435\u0442") {
					fillMode = 1;
				}
				if (pendingCommand == "\u0423\u043a\u0430\u0437\u0430\u0442\u044c \u0446\u0432\u0435\u0442") {
					fillMode = 2;
				}
				if (pendingCommand == "\u0410\u043b\u044c\u0444\u0430 \u0432 \u0431\u0443\u0444\u0435\u0440\u0435") {
					fillMode = 3;
				}
				if (fillMode == 1) {
					PaintCanvas4.pickedColor = 300;
					PaintCanvas4.showPicked = false;
					PaintCanvas4.needsLayout = true;
					PaintCanvas4.inTextMode = false;
					menuCmdL = 0;
					cursorRedraw = false;
					needRedraw = false;
					PngCanvas.startupPending = true;
					PngCanvas.startupMode = 1;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new PngCanvas());
					return;
				}
				if (fillMode == 2) {
					pendingFill = true;
					PaintCanvas4.pickedColor = 300;
					PaintCanvas4.showPicked = false;
					PaintCanvas4.needsLayout = true;
					PaintCanvas4.inTextMode = false;
					keyReleased(2000000);
					showScreen(new PaintCanvas4());
					return;
				}
				if (fillMode == 3) {
					PaintCanvas4.pickedColor = 300;
					PaintCanvas4.showPicked = false;
					PaintCanvas4.needsLayout = true;
					PaintCanvas4.inTextMode = false;
					if (!hasClip) {
						menuCmdL = 0;
						editMode2 = false;
						viewerMode = false;
						inMenu = false;
						cursorRedraw = false;
						needRedraw = false;
						pendingCommand = "";
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(643), StringTable.getString(644), StringTable.getString(645), StringTable.getString(646), StringTable.getString(647), StringTable.getString(648));
					} else {
						if (!((colCount != clipW) | (gridCols != clipH))) {
							menuCmdL = 0;
							editMode2 = false;
							viewerMode = false;
							inMenu = false;
							cursorRedraw = false;
							needRedraw = false;
							pendingCommand = "";
							PngCanvas.startupPending = true;
							PngCanvas.startupMode = 1;
							keyReleased(2000000);
							TallaVex.display.setCurrent(new PngCanvas());
							return;
						}
						menuCmdL = 0;
						editMode2 = false;
						viewerMode = false;
						inMenu = false;
						cursorRedraw = false;
						needRedraw = false;
						pendingCommand = "";
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(649), StringTable.getString(650), StringTable.getString(651), StringTable.getString(652), StringTable.getString(653), StringTable.getString(654));
					}
				}
			} else if (menuCmdL == 3) {
				menuCmdL = 0;
				cursorRedraw = false;
				needRedraw = false;
				PngCanvas.startupPending = true;
				PngCanvas.startupMode = 1;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new PngCanvas());
			}
			// Transparent export. Step 2 writes the file with PaintCanvas2 action 10. Step 1 first
			// checks the path and picks the color. Step 2 is checked first, so a step set by the
			// picker is served on the next pass.
			if (menuCmdK == 2) {
				menuCmdK = 0;
				cursorRedraw = false;
				needRedraw = false;
				PaintCanvas2.firstPaint = true;
				PaintCanvas2.pendingAction = 10;
				keyReleased(2000000);
				TallaVex.display.setCurrent(new PaintCanvas2());
			}
			if (menuCmdK == 1) {
				menuCmdK = 0;
				editMode2 = false;
				viewerMode = false;
				inMenu = false;
				cursorRedraw = false;
				needRedraw = false;
				if (FileBrowserCanvas.pendingPath.indexOf("/") >= 0) {
					pendingEditB = true;
					PaintCanvas4.pickedColor = 300;
					PaintCanvas4.showPicked = false;
					PaintCanvas4.needsLayout = true;
					PaintCanvas4.inTextMode = false;
					keyReleased(2000000);
					showScreen(new PaintCanvas4());
					return;
				}
				MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(612), StringTable.getString(613), StringTable.getString(614), StringTable.getString(615), StringTable.getString(616), StringTable.getString(617));
			}
			inMenu = false;
			// Menu commands
			if ((pendingCommand != "") & !menuOpen2) {
				needRedraw = false;
				contentDirty = false;
				invertedAll = false;
				if (pendingCommand == "\u041d\u0430\u0437\u0430\u0434") {
					pendingCommand = "";
					needRedraw = true;
				}
				if (pendingCommand == "BatchCreate") {
					batchToggle = !batchToggle;
					if (!batchToggle) {
						BatchCreateCanvas.batchIndex++;
					}
					if (BatchCreateCanvas.batchIndex > BatchCreateCanvas.fileCount) {
						pendingCommand = "";
						cursorRedraw = false;
						needRedraw = false;
						CanvasHelper.resetState(true);
						MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(58), StringTable.getString(59), StringTable.getString(60), StringTable.getString(61), StringTable.getString(62), StringTable.getString(63));
					} else {
						cursorRedraw = false;
						needRedraw = false;
						if (!batchToggle) {
							filePath = BatchCreateCanvas.folderPath + BatchCreateCanvas.separator + Integer.toString(BatchCreateCanvas.batchIndex) + ".bmp";
							editMode2 = false;
							viewerMode = false;
							inMenu = false;
							cursorRedraw = false;
							needRedraw = false;
							PaintCanvas2.firstPaint = true;
							PaintCanvas2.pendingAction = 1;
							keyReleased(2000000);
							TallaVex.display.setCurrent(new PaintCanvas2());
						} else {
							filePath = BatchCreateCanvas.folderPath + BatchCreateCanvas.separator + Integer.toString(BatchCreateCanvas.batchIndex) + ".gif";
							PaintCanvas2.transparentColor = batchTransparentColor;
							// 300 means no transparent color. PaintCanvas4.showPicked tells PaintCanvas2
							// whether a transparent index applies.
							if (batchTransparentColor == 300) {
								PaintCanvas4.showPicked = false;
							} else {
								PaintCanvas4.showPicked = true;
							}
							PaintCanvas2.firstPaint = true;
							PaintCanvas2.pendingAction = 9;
							cursorRedraw = false;
							needRedraw = false;
							keyReleased(2000000);
							TallaVex.display.setCurrent(new PaintCanvas2());
						}
					}
				}
				if (pendingCommand == "\u0426\u0435\u043d\u0442\u0440\u043e\u0432\u043a\u0430") {
					pendingCommand = "";
					CanvasHelper.clampView();
					needRedraw = true;
				}
				if (pendingCommand == "\u0426\u0435\u043d\u0442\u0440\u043e\u0432\u043a\u04302") {
					pendingCommand = "";
					centerMode = true;
					needRedraw = true;
				}
				if (pendingCommand == "\u0428\u0438\u0440\u043e\u043a\u0438\u0439 \u044d\u043a\u0440\u0430\u043d") {
					pendingCommand = "";
					if (!compactMode) {
						compactMode = true;
						hintVisible = true;
						gridLeft = 4;
						gridOriginY = Draw.lineHeight() + 6;
					} else if (hintVisible) {
						hintVisible = false;
						gridLeft = 0;
						gridOriginY = 0;
					} else {
						compactMode = false;
						hintVisible = true;
						gridLeft = 4;
						gridOriginY = Draw.lineHeight() + 6;
					}
					if (!compactMode) {
						cellsPerRow = (canvasWidth - 8) / zoom;
						cellsPerRow2 = (canvasWidth - 8) / zoom;
						cellsPerCol = (canvasHeight - Draw.lineHeight() * 2 - 12) / zoom;
						gridRows = (canvasHeight - Draw.lineHeight() * 2 - 12) / zoom;
					} else if (hintVisible) {
						cellsPerRow = (canvasWidth - 8) / zoom;
						cellsPerRow2 = cellsPerRow;
						cellsPerCol = (canvasHeight - 8 - Draw.lineHeight()) / zoom;
						gridRows = cellsPerCol;
					} else {
						cellsPerRow = canvasWidth / zoom;
						cellsPerRow2 = cellsPerRow;
						cellsPerCol = canvasHeight / zoom;
						gridRows = cellsPerCol;
					}
					CanvasHelper.clampView();
					needRedraw = true;
					repaint();
					serviceRepaints();
				}
				if (pendingCommand == "\u0412\u043b\u0435\u0432\u043e (MC60)") {
					pendingCommand = "";
					if ((gridCols == 32) & (colCount == 32) & (selectedCount > 0)) {
						cursorRedraw = false;
						needRedraw = false;
						PaintCanvas6.mode = 3;
						keyReleased(2000000);
						showScreen(new PaintCanvas6());
						return;
					}
					int swap = colorIndex;
					colorIndex = altColor;
					altColor = swap;
					contentDirty = true;
					needRedraw = true;
				}
				if (pendingCommand == "\u0411\u0430\u0437\u043e\u0432\u044b\u0439 \u0434\u0438\u0441\u043a") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					PaintCanvas6.mode = 7;
					keyReleased(2000000);
					showScreen(new PaintCanvas6());
					return;
				}
				if (pendingCommand == "\u041c\u0435\u0442\u043a\u0438") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					PaintCanvas6.mode = 8;
					keyReleased(2000000);
					showScreen(new PaintCanvas6());
					return;
				}
				if (pendingCommand == "+ \u0413\u043e\u0440\u0438\u0437.\u043c\u0435\u0442\u043a\u0443") {
					pendingCommand = "";
					cursorRedraw = true;
					needRedraw = true;
					if (markCount < 100) {
						markX[markCount] = originX + cursorCol;
						markY[markCount] = originY + cursorRow;
						markType[markCount] = 1;
						markCount++;
					} else {
						cursorRedraw = false;
						needRedraw = false;
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(492), StringTable.getString(493), StringTable.getString(494), StringTable.getString(495), StringTable.getString(496), StringTable.getString(497));
					}
				}
				if (pendingCommand == "+ \u0412\u0435\u0440\u0442.\u043c\u0435\u0442\u043a\u0443") {
					pendingCommand = "";
					cursorRedraw = true;
					needRedraw = true;
					if (markCount < 100) {
						markX[markCount] = originX + cursorCol;
						markY[markCount] = originY + cursorRow;
						markType[markCount] = 2;
						markCount++;
					} else {
						cursorRedraw = false;
						needRedraw = false;
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(492), StringTable.getString(493), StringTable.getString(494), StringTable.getString(495), StringTable.getString(496), StringTable.getString(497));
					}
				}
				if (pendingCommand == "+ \u041a\u0440\u0435\u0441\u0442.\u043c\u0435\u0442\u043a\u0443") {
					pendingCommand = "";
					cursorRedraw = true;
					needRedraw = true;
					if (markCount < 100) {
						markX[markCount] = originX + cursorCol;
						markY[markCount] = originY + cursorRow;
						markType[markCount] = 3;
						markCount++;
					} else {
						cursorRedraw = false;
						needRedraw = false;
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(492), StringTable.getString(493), StringTable.getString(494), StringTable.getString(495), StringTable.getString(496), StringTable.getString(497));
					}
				}
				if (pendingCommand == "- \u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044e\u044e") {
					pendingCommand = "";
					cursorRedraw = true;
					needRedraw = true;
					if (markCount > 0) {
						markCount--;
					} else {
						cursorRedraw = false;
						needRedraw = false;
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(498), StringTable.getString(499), StringTable.getString(500), StringTable.getString(501), StringTable.getString(502), StringTable.getString(503));
					}
				}
				if (pendingCommand == "- \u0412\u0441\u0435 \u043c\u0435\u0442\u043a\u0438") {
					pendingCommand = "";
					cursorRedraw = true;
					needRedraw = true;
					if (markCount > 0) {
						markCount = 0;
					} else {
						cursorRedraw = false;
						needRedraw = false;
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(498), StringTable.getString(499), StringTable.getString(500), StringTable.getString(501), StringTable.getString(502), StringTable.getString(503));
					}
				}
				if (pendingCommand == "\u0412\u043f\u0440\u0430\u0432\u043e (MC60)") {
					pendingCommand = "";
					PaintCanvas6.mode = 2;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new PaintCanvas6());
					return;
				}
				if (pendingCommand == "\u0422\u0438\u043f \u043b\u0438\u043d\u0438\u0438") {
					pendingCommand = "";
					cursorRedraw = true;
					needRedraw = true;
					if (strokeStyle == 0) {
						strokeStyle = 1;
					} else {
						strokeStyle = 0;
					}
				}
				if (pendingCommand == "\u041f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440") {
					pendingCommand = "";
					editMode2 = !editMode2;
					fitScreen = true;
					fitImage = false;
					previewAlt = false;
					cursorRedraw = false;
					needRedraw = false;
					if (editMode2) {
						if (!previewAlt | previewAlt & !hasClip) {
							previewImage = mainImage;
							previewWidth = colCount;
							previewHeight = gridCols;
						} else {
							previewImage = clipboardImage;
							previewWidth = clipW;
							previewHeight = clipH;
						}
						if (!fitImage) {
							if (zoomFive) {
								previewWidth *= 5;
								previewHeight *= 5;
							}
							if (fitScreen) {
								if (previewWidth > canvasWidth) {
									previewX = offsetX2;
									clipX = 0;
									clipWidth = canvasWidth;
								} else {
									previewX = (canvasWidth - previewWidth) / 2;
									clipX = (canvasWidth - previewWidth) / 2;
									clipWidth = previewWidth;
								}
								if (previewHeight > canvasHeight) {
									previewY = offsetY2;
									clipY = 0;
									clipHeight = canvasHeight;
								} else {
									previewY = (canvasHeight - previewHeight) / 2;
									clipY = (canvasHeight - previewHeight) / 2;
									clipHeight = previewHeight;
								}
							} else {
								if (previewWidth > canvasW) {
									previewX = offsetX2;
									clipX = 0;
									clipWidth = canvasW;
								} else {
									previewX = (canvasW - previewWidth) / 2;
									clipX = (canvasW - previewWidth) / 2;
									clipWidth = previewWidth;
								}
								if (previewHeight > canvasH) {
									previewY = offsetY2;
									clipY = 0;
									clipHeight = canvasH;
								} else {
									previewY = (canvasH - previewHeight) / 2;
									clipY = (canvasH - previewHeight) / 2;
									clipHeight = previewHeight;
								}
							}
							if (zoomFive) {
								previewWidth /= 5;
								previewHeight /= 5;
							}
							if (!fitScreen) {
								graphics.setColor(196, 196, 196);
								graphics.fillRect(0, 0, canvasW, canvasH);
							} else {
								graphics.setColor(196, 196, 196);
								graphics.fillRect(0, 0, canvasWidth, canvasHeight + 1);
								graphics.setClip(0, 0, canvasWidth, canvasHeight);
							}
							if (!zoomFive) {
								graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
								graphics.drawImage(previewImage, previewX, previewY, 20);
							} else {
								if (!fitScreen) {
									graphics.setClip(0, 0, canvasW, canvasH);
								} else {
									graphics.setClip(0, 0, canvasWidth, canvasHeight);
								}
								tileRow = 0;
								while (tileRow <= 4) {
									tileColumn = 0;
									while (tileColumn <= 4) {
										graphics.clipRect(previewX + tileColumn * previewWidth, previewY + tileRow * previewHeight, previewWidth, previewHeight);
										graphics.drawImage(previewImage, previewX + tileColumn * previewWidth, previewY + tileRow * previewHeight, 20);
										if (!fitScreen) {
											graphics.setClip(0, 0, canvasW, canvasH);
										} else {
											graphics.setClip(0, 0, canvasWidth, canvasHeight);
										}
										tileColumn++;
									}
									tileRow++;
								}
								graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
							}
						} else {
							if (fitScreen) {
								if (colCount > canvasWidth) {
									previewX = offsetX2;
								} else {
									previewX = (canvasWidth - blankImage.getWidth()) / 2;
								}
								if (gridCols > canvasHeight) {
									previewY = offsetY2;
								} else {
									previewY = (canvasHeight - blankImage.getHeight()) / 2;
								}
							} else {
								if (colCount > canvasW) {
									previewX = offsetX2;
								} else {
									previewX = (canvasW - blankImage.getWidth()) / 2;
								}
								if (gridCols > canvasH) {
									previewY = offsetY2;
								} else {
									previewY = (canvasH - blankImage.getHeight()) / 2;
								}
							}
							if (!fitScreen) {
								graphics.setColor(64, 64, 64);
								graphics.fillRect(0, 0, canvasW, canvasH);
							} else {
								graphics.setColor(64, 64, 64);
								graphics.fillRect(0, 0, canvasWidth, canvasHeight);
							}
							graphics.drawImage(blankImage, previewX, previewY, 20);
						}
						graphics.setClip(0, 0, canvasWidth, canvasHeight);
					}
				}
				if (pendingCommand == "\u0424\u043e\u0442\u043e(MIDP2)5") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					PaintCanvas2.firstPaint = true;
					PaintCanvas2.pendingAction = 12;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new PaintCanvas2());
				}
				if (pendingCommand == "\u0424\u043e\u0442\u043e(MIDP2)4") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new PhotoCanvas());
					return;
				}
				if (pendingCommand == "\u0424\u043e\u0442\u043e(MIDP2)2") {
					pendingCommand = "\u0424\u043e\u0442\u043e(MIDP2)3";
					cursorRedraw = false;
					needRedraw = false;
					MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(443), StringTable.getString(444), StringTable.getString(445), StringTable.getString(446), StringTable.getString(447), StringTable.getString(448));
				}
				if (pendingCommand == "\u0424\u043e\u0442\u043e(MIDP2)18") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					cameraMode = false;
					SizeForm.importMode = true;
					SizeForm.mode = 6;
					keyReleased(2000000);
					showScreen(new SizeForm());
					return;
				}
				if (pendingCommand == "\u0424\u043e\u0442\u043e") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (CanvasHelper.hasMediaSupport()) {
						pendingCommand = "\u0424\u043e\u0442\u043e(MIDP2)15";
						MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(431), StringTable.getString(432), StringTable.getString(433), StringTable.getString(434), StringTable.getString(435), StringTable.getString(436));
					} else {
						MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(437), StringTable.getString(438), StringTable.getString(439), StringTable.getString(440), StringTable.getString(441), StringTable.getString(442));
					}
				}
				if (pendingCommand == "\u041e\u0431\u0437\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (BitmapFont.loaded) {
						keyReleased(2000000);
						showScreen(new FontPickerCanvas());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(64), StringTable.getString(65), StringTable.getString(66), StringTable.getString(67), StringTable.getString(68), StringTable.getString(69));
				}
				if (pendingCommand == "tt") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new TestCanvas());
					return;
				}
				if (pendingCommand == "rett") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					PaintCanvas5.needsLayout = true;
					keyReleased(2000000);
					showScreen(new PaintCanvas5());
					return;
				}
				if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 \u041c\u043e\u0431\u0428\u0440\u0438\u0444\u0442\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					PaintCanvas5.needsLayout = true;
					PaintCanvas5.blackWhite = true;
					PaintCanvas5.busy = true;
					PaintCanvas5.text = "ABCabc\n\u0410\u0411\u0412\u0430\u0431\u0432";
					keyReleased(2000000);
					showScreen(new PaintCanvas5());
					return;
				}
				if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c18") {
					PaintCanvas5.blackWhite = false;
					PaintCanvas5.text = "";
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (FileOps.rootPath.indexOf("/") == -1) {
						try {
							new FileOps();
							// A negative result from exists is taken to mean that the Fonts folder
							// does not exist yet. The parent folder is then created before Fonts.
							if (FileOps.exists(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts") < 0) {
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName());
								} catch (Exception e) {}
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowserCanvas.currentPath = FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts/";
					} else {
						try {
							new FileOps();
							if (FileOps.exists(FileOps.rootPath + Config.getImgDirName() + "/Fonts") < 0) {
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName());
								} catch (Exception e) {}
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowserCanvas.currentPath = FileOps.rootPath + Config.getImgDirName() + "/Fonts/";
					}
					FileBrowserCanvas.mode = 22;
					keyReleased(2000000);
					FileBrowserCanvas.firstPaint = true;
					showScreen(new FileBrowserCanvas());
					return;
				}
				if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c") {
					cursorRedraw = false;
					needRedraw = false;
					pendingCommand = "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c15";
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(595), StringTable.getString(596), StringTable.getString(597), StringTable.getString(598), StringTable.getString(599), StringTable.getString(600));
				}
				if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c2") {
					pendingCommand = "";
					Board.command = 45;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "ced") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					ColorPickerCanvas3.firstPaint = true;
					ColorPickerCanvas3.unusedFlag = false;
					keyReleased(2000000);
					showScreen(new ColorPickerCanvas3());
					return;
				}
				if (pendingCommand == "cedcomp") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					ColorPickerCanvas.needsRedraw = true;
					ColorPickerCanvas.initialized = false;
					keyReleased(2000000);
					showScreen(ColorPickerCanvas.previousDisplay);
					return;
				}
				if (pendingCommand == "\u041e\u0431\u0437\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u04302") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					PaintCanvas5.needsLayout = true;
					keyReleased(2000000);
					showScreen(new PaintCanvas5());
					return;
				}
				if (pendingCommand == "\u0412\u044b\u0445\u043e\u0434 \u0438\u0437 \u043f\u0440\u043e\u0433\u0438") {
					cursorRedraw = false;
					needRedraw = false;
					MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(70), StringTable.getString(71), StringTable.getString(72), StringTable.getString(73), StringTable.getString(74), StringTable.getString(75));
				}
				if (pendingCommand == "\u041e\u0431\u0440\u0430\u0442\u0438\u0442\u044c \u0432\u0441\u0451") {
					CanvasHelper.backupBuffers();
					Board.invertColors();
					Board.invertMask();
					pendingCommand = "";
					invertedAll = true;
					needRedraw = true;
				}
				if (pendingCommand == "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					EffectSettings.enabled = true;
					EffectSettings.mode = 7;
					keyReleased(2000000);
					showScreen(new EffectSettings());
					return;
				}
				if (pendingCommand == "\u041f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u044c") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (maskWidth == maskHeight) {
						EffectSettings.enabled = true;
						EffectSettings.mode = 8;
						keyReleased(2000000);
						showScreen(new EffectSettings());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(76), StringTable.getString(77), StringTable.getString(78), StringTable.getString(79), StringTable.getString(80), StringTable.getString(81));
				}
				if (pendingCommand == "\u041f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u044c2") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 23;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c \u041b-\u041f") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 24;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c \u0412-\u041d") {
					CanvasHelper.backupBuffers();
					pendingCommand = "";
					Board.command = 25;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0444\u0430\u0439\u043b") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SizeForm.mode = 1;
					keyReleased(2000000);
					showScreen(new SizeForm());
					return;
				}
				if (pendingCommand == "\u0421\u043f\u0440\u0435\u04392") {
					pendingCommand = "";
					needRedraw = true;
					CanvasHelper.backupBuffers();
					Board.fillRandomPixels();
				}
				if (pendingCommand == "\u0421\u043f\u0440\u0435\u0439") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SettingsCanvas.mode = 7;
					SettingsCanvas.firstPaint = true;
					keyReleased(2000000);
					showScreen(new SettingsCanvas());
					return;
				}
				if (pendingCommand == "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u0435") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (CanvasHelper.isPaletteDefault()) {
						EffectSettings.enabled = true;
						EffectSettings.mode = 15;
						keyReleased(2000000);
						showScreen(new EffectSettings());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u04352") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SettingsCanvas.mode = 0;
					keyReleased(2000000);
					SettingsCanvas.firstPaint = true;
					showScreen(new SettingsCanvas());
					return;
				}
				if (pendingCommand == "\u0420\u0435\u0437\u043a\u043e\u0441\u0442\u044c") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (CanvasHelper.isPaletteDefault()) {
						SettingsCanvas.mode = 12;
						keyReleased(2000000);
						SettingsCanvas.firstPaint = true;
						showScreen(new SettingsCanvas());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u0422\u043e\u043b\u0449\u0438\u043d\u0430 \u043b\u0438\u043d\u0438\u0439") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SettingsCanvas.mode = 8;
					SettingsCanvas.level = brushSize2 * 2;
					keyReleased(2000000);
					SettingsCanvas.firstPaint = true;
					showScreen(new SettingsCanvas());
					return;
				}
				// Applies the width chosen on the slider, never less than 1. The slider was
				// started at brushSize2*2.
				if (pendingCommand == "\u0422\u043e\u043b\u0449\u0438\u043d\u04302") {
					pendingCommand = "";
					cursorRedraw = true;
					needRedraw = true;
					brushSize2 = lineWidthInput;
					if (brushSize2 < 1) {
						brushSize2 = 1;
					}
				}
				if (pendingCommand == "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u04353") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					if (strongSmoothing) {
						Board.command = 2;
					} else {
						Board.command = 34;
					}
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0413\u043b\u044e\u043a\u04382") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 32;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u041e\u0433\u0440\u0430\u043d\u043a\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (!CanvasHelper.isPaletteDefault()) {
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
					} else {
						if (!((maskWidth == 1) | (maskHeight == 1))) {
							EffectSettings.enabled = true;
							EffectSettings.mode = 0;
							keyReleased(2000000);
							showScreen(new EffectSettings());
							return;
						}
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(88), StringTable.getString(89), StringTable.getString(90), StringTable.getString(91), StringTable.getString(92), StringTable.getString(93));
					}
				}
				if (pendingCommand == "\u041e\u0433\u0440\u0430\u043d\u043a\u04302") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 3;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0410\u0434\u0430\u043f\u0442\u0430\u0446\u0438\u044f") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					EffectSettings.enabled = adaptPalette;
					EffectSettings.mode = 5;
					keyReleased(2000000);
					showScreen(new EffectSettings());
					return;
				}
				if (pendingCommand == "\u041f\u043e\u0434\u0431\u043e\u0440 \u0446\u0432\u0435\u0442\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					EffectSettings.enabled = colorPickFlag;
					EffectSettings.mode = 10;
					keyReleased(2000000);
					showScreen(new EffectSettings());
					return;
				}
				if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u0442") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (CanvasHelper.isPaletteDefault()) {
						EffectSettings.enabled = true;
						EffectSettings.mode = 14;
						keyReleased(2000000);
						showScreen(new EffectSettings());
						return;
					}
					gradientNeedsSelection = false;
					pendingCommand = "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u044215";
				}
				if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u044215") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (!(!CanvasHelper.isPaletteDefault() & gradientNeedsSelection)) {
						EffectSettings.enabled = true;
						EffectSettings.mode = 1;
						keyReleased(2000000);
						showScreen(new EffectSettings());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04422") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					EffectSettings.enabled = true;
					EffectSettings.mode = 6;
					keyReleased(2000000);
					showScreen(new EffectSettings());
					return;
				}
				if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04423") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					// With bundleInstalled set, the stored colors are used and Board runs at
					// once. Otherwise PaintCanvas4 collects them first, with colorMode 1.
					if (bundleInstalled) {
						CanvasHelper.backupBuffers();
						Board.command = 4;
						Board.running = true;
						keyReleased(2000000);
						showScreen(new Board());
						return;
					}
					PaintCanvas4.needsLayout = true;
					PaintCanvas4.inTextMode = false;
					PaintCanvas4.colorMode = 1;
					keyReleased(2000000);
					showScreen(new PaintCanvas4());
					return;
				}
				if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04424") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 4;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0416\u0430\u0440\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (CanvasHelper.isPaletteDefault()) {
						SettingsCanvas.mode = 1;
						keyReleased(2000000);
						SettingsCanvas.firstPaint = true;
						showScreen(new SettingsCanvas());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u0416\u0430\u0440\u04302") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 5;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u041a\u043e\u043d\u0442\u0440\u0430\u0441\u0442") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SettingsCanvas.mode = 2;
					keyReleased(2000000);
					SettingsCanvas.firstPaint = true;
					showScreen(new SettingsCanvas());
					return;
				}
				if (pendingCommand == "\u041a\u043e\u043d\u0442\u0440\u0430\u0441\u04422") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 15;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u042f\u0440\u043a\u043e\u0441\u0442\u044c") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SettingsCanvas.mode = 3;
					keyReleased(2000000);
					SettingsCanvas.firstPaint = true;
					showScreen(new SettingsCanvas());
					return;
				}
				if (pendingCommand == "\u042f\u0440\u043a\u043e\u0441\u0442\u044c2") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 16;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u042d\u0444\u0444\u0435\u043a\u0442\u044b") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					PaintCanvas6.mode = 4;
					keyReleased(2000000);
					showScreen(new PaintCanvas6());
					return;
				}
				if (pendingCommand == "\u0426\u0432\u0435\u0442") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					ColorPickerCanvas2.mode = 1;
					ColorPickerCanvas2.levels[0] = 50;
					ColorPickerCanvas2.levels[1] = 50;
					ColorPickerCanvas2.levels[2] = 50;
					keyReleased(2000000);
					ColorPickerCanvas2.firstPaint = true;
					showScreen(new ColorPickerCanvas2());
					return;
				}
				if (pendingCommand == "\u0426\u0432\u0435\u04422") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 17;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0426\u0432\u0435\u0442\u043d\u043e\u0441\u0442\u044c") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					ColorPickerCanvas2.mode = 2;
					ColorPickerCanvas2.levels[0] = 50;
					ColorPickerCanvas2.levels[1] = 50;
					ColorPickerCanvas2.levels[2] = 50;
					keyReleased(2000000);
					ColorPickerCanvas2.firstPaint = true;
					showScreen(new ColorPickerCanvas2());
					return;
				}
				if (pendingCommand == "\u0426\u0432\u0435\u0442\u043d\u043e\u0441\u0442\u044c2") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 18;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0413\u0430\u043c\u043c\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SettingsCanvas.mode = 4;
					keyReleased(2000000);
					SettingsCanvas.firstPaint = true;
					showScreen(new SettingsCanvas());
					return;
				}
				if (pendingCommand == "\u0413\u0430\u043c\u043c\u04302") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					CanvasHelper.backupBuffers();
					Board.command = 19;
					Board.running = true;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0417\u0432\u0435\u0437\u0434\u044b") {
					pendingCommand = "";
					if (CanvasHelper.isPaletteDefault()) {
						cursorRedraw = false;
						needRedraw = false;
						SettingsCanvas.mode = 6;
						keyReleased(2000000);
						SettingsCanvas.firstPaint = true;
						showScreen(new SettingsCanvas());
						return;
					}
					cursorRedraw = false;
					needRedraw = false;
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u0417\u0432\u0435\u0437\u0434\u044b2") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					EffectSettings.enabled = true;
					EffectSettings.mode = 12;
					keyReleased(2000000);
					showScreen(new EffectSettings());
					return;
				}
				if (pendingCommand == "\u0417\u0432\u0435\u0437\u0434\u044b25") {
					pendingCommand = "";
					if (!bundleInstalled) {
						cursorRedraw = false;
						needRedraw = false;
						PaintCanvas4.needsLayout = true;
						PaintCanvas4.inTextMode = false;
						PaintCanvas4.colorMode = 3;
						keyReleased(2000000);
						showScreen(new PaintCanvas4());
						return;
					}
					pendingCommand = "\u0417\u0432\u0435\u0437\u0434\u044b3";
				}
				if (pendingCommand == "\u0417\u0432\u0435\u0437\u0434\u044b3") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 6;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0421\u043d\u0435\u0433") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (CanvasHelper.isPaletteDefault()) {
						SettingsCanvas.mode = 9;
						keyReleased(2000000);
						SettingsCanvas.firstPaint = true;
						showScreen(new SettingsCanvas());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u0421\u043d\u0435\u04332") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					EffectSettings.enabled = true;
					EffectSettings.mode = 13;
					keyReleased(2000000);
					showScreen(new EffectSettings());
					return;
				}
				if (pendingCommand == "\u0421\u043d\u0435\u043318") {
					pendingCommand = "";
					if (!bundleInstalled) {
						cursorRedraw = false;
						needRedraw = false;
						PaintCanvas4.needsLayout = true;
						PaintCanvas4.inTextMode = false;
						PaintCanvas4.colorMode = 4;
						keyReleased(2000000);
						showScreen(new PaintCanvas4());
						return;
					}
					pendingCommand = "\u0421\u043d\u0435\u04333";
				}
				if (pendingCommand == "\u0421\u043d\u0435\u04333") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 13;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0410\u0434\u0441\u043a\u0438\u0439 \u043e\u0433\u043e\u043d\u044c") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (CanvasHelper.isPaletteDefault()) {
						SettingsCanvas.mode = 14;
						keyReleased(2000000);
						SettingsCanvas.firstPaint = true;
						showScreen(new SettingsCanvas());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u0410\u0434\u0441\u043a\u0438\u0439 \u043e\u0433\u043e\u043d\u044c2") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 33;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u0435") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (CanvasHelper.isPaletteDefault()) {
						PaintCanvas4.needsLayout = true;
						PaintCanvas4.inTextMode = false;
						PaintCanvas4.colorMode = 5;
						keyReleased(2000000);
						showScreen(new PaintCanvas4());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04352") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SettingsCanvas.mode = 15;
					keyReleased(2000000);
					SettingsCanvas.firstPaint = true;
					showScreen(new SettingsCanvas());
					return;
				}
				if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04353") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					embossDepth = SettingsCanvas.level * 2;
					EffectSettings.enabled = true;
					EffectSettings.mode = 16;
					keyReleased(2000000);
					showScreen(new EffectSettings());
					return;
				}
				if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04354") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SettingsCanvas.mode = 16;
					keyReleased(2000000);
					SettingsCanvas.firstPaint = true;
					showScreen(new SettingsCanvas());
					return;
				}
				if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04355") {
					pendingCommand = "";
					// Height as a share of the image: value*gridCols/50. Multiplying first
					// keeps integer precision. For example, 25 on a 200 px image gives 100.
					embossHeight = SettingsCanvas.level * gridCols;
					embossHeight /= 50;
					CanvasHelper.backupBuffers();
					Board.command = 35;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u041f\u043b\u0430\u043c\u044f") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (CanvasHelper.isPaletteDefault()) {
						SettingsCanvas.mode = 10;
						keyReleased(2000000);
						SettingsCanvas.firstPaint = true;
						showScreen(new SettingsCanvas());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u041f\u043b\u0430\u043c\u044f2") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 14;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0421\u0435\u043f\u0438\u044f") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 20;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0421\u0435\u0440\u043e\u0441\u0442\u044c") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 21;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0420\u0435\u043b\u044c\u0435\u0444") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (CanvasHelper.isPaletteDefault()) {
						SettingsCanvas.mode = 11;
						keyReleased(2000000);
						SettingsCanvas.firstPaint = true;
						showScreen(new SettingsCanvas());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u0420\u0435\u043b\u044c\u0435\u04442") {
					cursorRedraw = false;
					needRedraw = false;
					CanvasHelper.backupBuffers();
					Board.command = 31;
					Board.running = true;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0421\u043a\u0430\u043d\u043b\u0430\u0439\u043d") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (!CanvasHelper.isPaletteDefault()) {
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
					} else {
						// Scanlines double the image. This is refused when either doubled side
						// would exceed sizeLimitW or sizeLimitH. For example, with a max of 640, a
						// 330 px wide image gets an error box.
						if (!((colCount * 2 > sizeLimitW) | (gridCols * 2 > sizeLimitH))) {
							EffectSettings.enabled = true;
							EffectSettings.mode = 4;
							keyReleased(2000000);
							showScreen(new EffectSettings());
							return;
						}
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(94), StringTable.getString(95), StringTable.getString(96), StringTable.getString(97), StringTable.getString(98), StringTable.getString(99));
					}
				}
				if (pendingCommand == "\u0421\u043a\u0430\u043d\u043b\u0430\u0439\u043d2") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 7;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "3D") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (CanvasHelper.isPaletteDefault()) {
						EffectSettings.enabled = true;
						EffectSettings.mode = 3;
						keyReleased(2000000);
						showScreen(new EffectSettings());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "3D2") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 8;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u041e\u0431\u0440\u0438\u0441\u043e\u0432\u043a\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SettingsCanvas.mode = 13;
					keyReleased(2000000);
					SettingsCanvas.firstPaint = true;
					showScreen(new SettingsCanvas());
					return;
				}
				if (pendingCommand == "\u041e\u0431\u0440\u0438\u0441\u043e\u0432\u043a\u04302") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					if (lineWidthInput < 1) {
						lineWidthInput = 1;
					}
					Board.command = 9;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0422\u0435\u043d\u044c") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (CanvasHelper.isPaletteDefault()) {
						keyReleased(2000000);
						showScreen(new ShadowForm());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u0422\u0435\u043d\u044c2") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 10;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0421\u0432\u0435\u0447\u0435\u043d\u0438\u0435") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (CanvasHelper.isPaletteDefault()) {
						EffectSettings.enabled = true;
						EffectSettings.mode = 2;
						keyReleased(2000000);
						showScreen(new EffectSettings());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u0421\u0432\u0435\u0447\u0435\u043d\u0438\u04352") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 11;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "Uni-\u041f\u0430\u043b\u0438\u0442\u0440\u0430") {
					pendingCommand = "";
					if (!CanvasHelper.isPaletteDefault()) {
						CanvasHelper.backupBuffers();
						Board.command = 22;
						Board.running = true;
						cursorRedraw = false;
						needRedraw = false;
						keyReleased(2000000);
						showScreen(new Board());
						return;
					}
					cursorRedraw = false;
					needRedraw = false;
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(100), StringTable.getString(101), StringTable.getString(102), StringTable.getString(103), StringTable.getString(104), StringTable.getString(105));
				}
				if (pendingCommand == "\u0420\u0430\u0437\u043c\u0435\u0440 \u0445\u043e\u043b\u0441\u0442\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SizeForm.mode = 2;
					keyReleased(2000000);
					showScreen(new SizeForm());
					return;
				}
				if (pendingCommand == "\u0420\u0430\u0437\u043c\u0435\u0440 \u0440\u0430\u0441\u0442\u0440\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SizeForm.mode = 3;
					keyReleased(2000000);
					showScreen(new SizeForm());
					return;
				}
				if (pendingCommand == "\u0412\u044b\u0434\u0435\u043b\u0438\u0442\u044c") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					PaintCanvas.layoutDirty = true;
					keyReleased(2000000);
					showScreen(new PaintCanvas());
					return;
				}
				if (pendingCommand == "C\u043d\u044f\u0442\u044c \u0432\u044b\u0434-\u0435") {
					pendingCommand = "";
					maskOriginX = 0;
					maskOriginY = 0;
					maskWidth = colCount;
					maskHeight = gridCols;
					cursorRedraw = false;
					needRedraw = false;
					InfoCanvas.mode = 2;
					keyReleased(2000000);
					showScreen(new InfoCanvas());
					return;
				}
				if (pendingCommand == "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c") {
					pendingCommand = "";
					Board.command = 37;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0412\u044b\u0440\u0435\u0437\u0430\u0442\u044c") {
					CanvasHelper.backupBuffers();
					pendingCommand = "";
					Board.command = 38;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c") {
					CanvasHelper.backupBuffers();
					pendingCommand = "";
					fillAll(altColor);
					needRedraw = true;
				}
				if (pendingCommand == "\u0417\u0430\u043a\u0440\u0430\u0441\u0438\u0442\u044c") {
					CanvasHelper.backupBuffers();
					pendingCommand = "";
					fillAll(colorIndex);
					needRedraw = true;
				}
				if (pendingCommand == "\u041e\u0431\u0440\u0430\u0442\u0438\u0442\u044c") {
					pendingCommand = "";
					if ((selectedCount == 0) & !CanvasHelper.isPaletteDefault()) {
						cursorRedraw = false;
						needRedraw = false;
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
					} else {
						CanvasHelper.backupBuffers();
						fillRegion();
						needRedraw = true;
					}
				}
				if (pendingCommand == "\u0421\u043f\u0435\u0446\u0432\u0441\u0442\u0430\u0432\u043a\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (hasClip) {
						cursorRedraw = false;
						needRedraw = false;
						ImageCanvas.pasteMode = 1;
						ImageCanvas.needsLayout = true;
						ImageCanvas.image = mainImage;
						ImageCanvas.overlayImage = clipboardImage;
						keyReleased(2000000);
						showScreen(new ImageCanvas());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(109), StringTable.getString(110), StringTable.getString(111), StringTable.getString(112), StringTable.getString(113), StringTable.getString(114));
				}
				if (pendingCommand == "\u0421\u0434\u0432\u0438\u0433") {
					CanvasHelper.backupBuffers();
					pendingCommand = "";
					Board.command = 39;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0414\u0443\u0431\u043b\u0438\u043a\u0430\u0442") {
					pendingCommand = "";
					Board.command = 40;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (!hasClip) {
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(115), StringTable.getString(116), StringTable.getString(117), StringTable.getString(118), StringTable.getString(119), StringTable.getString(120));
					} else {
						EditorCanvas2.menuMode = 2;
						EditorCanvas2.needsLayout = true;
						EditorCanvas2.inDialog = false;
						keyReleased(2000000);
						Display.getDisplay(TallaVex.instance).setCurrent(new EditorCanvas2());
					}
				}
				if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u043015") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					EffectSettings.enabled = true;
					EffectSettings.mode = 9;
					keyReleased(2000000);
					showScreen(new EffectSettings());
					return;
				}
				if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u04302") {
					pendingCommand = "";
					if (bundleInstalled) {
						CanvasHelper.backupBuffers();
						Board.command = 42;
						Board.running = true;
						cursorRedraw = false;
						needRedraw = false;
						keyReleased(2000000);
						showScreen(new Board());
						return;
					}
					cursorRedraw = false;
					needRedraw = false;
					PaintCanvas4.needsLayout = true;
					PaintCanvas4.inTextMode = false;
					PaintCanvas4.colorMode = 2;
					keyReleased(2000000);
					showScreen(new PaintCanvas4());
					return;
				}
				if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u04303") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 42;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0424\u0440\u0430\u0433\u043c\u0435\u043d\u0442") {
					CanvasHelper.backupBuffers();
					pendingCommand = "";
					CanvasHelper.flushBuffer();
					needRedraw = true;
				}
				if (pendingCommand == "\u0423\u0431\u0440\u0430\u0442\u044c \u0446\u0432\u0435\u0442") {
					pendingCommand = "";
					needRedraw = false;
					cursorRedraw = false;
					if (CanvasHelper.countColors() != 1) {
						CanvasHelper.backupBuffers();
						Board.command = 29;
						Board.running = true;
						keyReleased(2000000);
						showScreen(new Board());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(480), StringTable.getString(481), StringTable.getString(482), StringTable.getString(483), StringTable.getString(484), StringTable.getString(485));
				}
				if (pendingCommand == "\u0423\u043c\u0435\u043d\u044c\u0448\u0438\u0442\u044c \u0411/\u0422") {
					pendingCommand = "";
					needRedraw = false;
					cursorRedraw = false;
					if (CanvasHelper.countColors() >= 3) {
						CanvasHelper.backupBuffers();
						Board.command = 30;
						Board.running = true;
						keyReleased(2000000);
						showScreen(new Board());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(486), StringTable.getString(487), StringTable.getString(488), StringTable.getString(489), StringTable.getString(490), StringTable.getString(491));
				}
				if (pendingCommand == "\u0420\u0438\u0441\u0443\u043d\u043e\u043a<->\u0411\u0443\u0444\u0435\u0440") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (!hasClip) {
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(655), StringTable.getString(656), StringTable.getString(657), StringTable.getString(658), StringTable.getString(659), StringTable.getString(660));
					} else {
						// Swap the picture and the buffer
						if (colorByGrid) {
							byte[][] saved = CanvasHelper.copyGrid(pixelGrid);
							pixelGrid = CanvasHelper.copyGrid(backupIndices);
							backupIndices = CanvasHelper.copyGrid(saved);
						}
						Image temp = Image.createImage(colCount, gridCols);
						temp.getGraphics().drawImage(mainImage, 0, 0, 20);
						mainImage.getGraphics().drawImage(clipboardImage, 0, 0, 20);
						// A new buffer image of the picture's old size is made, and mainGraphics
						// is refreshed to point at it.
						clipboardImage = Image.createImage(colCount, gridCols);
						mainGraphics = clipboardImage.getGraphics();
						clipboardImage.getGraphics().drawImage(temp, 0, 0, 20);
						int width = colCount;
						colCount = clipW;
						clipW = width;
						int height = gridCols;
						gridCols = clipH;
						clipH = height;
						// The view shows at most cellsPerRow cells, and fewer for a narrower
						// image. For example, an image 30 wide in a 60-column view shows 30
						// columns.
						if (colCount < cellsPerRow + 1) {
							cellsPerRow2 = colCount;
						} else {
							cellsPerRow2 = cellsPerRow;
						}
						if (gridCols < cellsPerCol + 1) {
							gridRows = gridCols;
						} else {
							gridRows = cellsPerCol;
						}
						CanvasHelper.clampSelection();
						CanvasHelper.backupBuffers();
						needRedraw = true;
					}
				}
				if (pendingCommand == "\u041d\u0430\u043b\u043e\u0436\u0438\u0442\u044c \u0430\u043b\u044c\u0444\u0443") {
					if (!hasClip) {
						pendingCommand = "";
						cursorRedraw = false;
						needRedraw = false;
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(643), StringTable.getString(644), StringTable.getString(645), StringTable.getString(646), StringTable.getString(647), StringTable.getString(648));
					} else if ((colCount != clipW) | (gridCols != clipH)) {
						pendingCommand = "";
						cursorRedraw = false;
						needRedraw = false;
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(649), StringTable.getString(650), StringTable.getString(651), StringTable.getString(652), StringTable.getString(653), StringTable.getString(654));
					} else {
						if (CanvasHelper.isPaletteDefault()) {
							pendingCommand = "";
							cursorRedraw = false;
							needRedraw = false;
							PaintCanvas6.mode = 10;
							keyReleased(2000000);
							showScreen(new PaintCanvas6());
							return;
						}
						pendingCommand = "";
						cursorRedraw = false;
						needRedraw = false;
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
					}
				}
				if (pendingCommand == "\u041d\u0430\u043b\u043e\u0436\u0438\u0442\u044c \u0430\u043b\u044c\u0444\u0443 2") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 47;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0417\u0430\u0445\u0432\u0430\u0442 \u0434\u043b\u044f \u0432\u0441\u0442\u0430\u0432\u043a\u0438") {
					if (!hasClip) {
						pendingCommand = "";
						cursorRedraw = false;
						needRedraw = false;
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(643), StringTable.getString(644), StringTable.getString(645), StringTable.getString(646), StringTable.getString(647), StringTable.getString(648));
					} else if ((colCount != clipW) | (gridCols != clipH)) {
						pendingCommand = "";
						cursorRedraw = false;
						needRedraw = false;
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(649), StringTable.getString(650), StringTable.getString(651), StringTable.getString(652), StringTable.getString(653), StringTable.getString(654));
					} else if (!CanvasHelper.isPaletteDefault()) {
						pendingCommand = "";
						cursorRedraw = false;
						needRedraw = false;
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
					} else {
						capturedImage = null;
						System.gc();
						capturedImage = Image.createImage(colCount, gridCols);
						capturedImage.getGraphics().drawImage(clipboardImage, 0, 0, 20);
						clipboardImage.getGraphics().drawImage(mainImage, 0, 0, 20);
						if (colorByGrid) {
							backupIndices = CanvasHelper.copyGrid(pixelGrid);
						}
						captureActive = true;
						CanvasHelper.clampSelection();
						CanvasHelper.backupBuffers();
						pendingCommand = "";
						cursorRedraw = false;
						needRedraw = false;
						MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(668), StringTable.getString(669), StringTable.getString(670), StringTable.getString(671), StringTable.getString(672), StringTable.getString(673));
					}
				}
				if (pendingCommand == "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u0445\u0432\u0430\u0442") {
					capturedImage = null;
					System.gc();
					captureActive = false;
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(674), StringTable.getString(675), StringTable.getString(676), StringTable.getString(677), StringTable.getString(678), StringTable.getString(679));
				}
				if (pendingCommand == "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043c\u0430\u0441\u043a\u0443") {
					if (CanvasHelper.isPaletteDefault()) {
						pendingCommand = "";
						needRedraw = false;
						cursorRedraw = false;
						pendingMask = true;
						PaintCanvas4.pickedColor = 300;
						PaintCanvas4.showPicked = false;
						PaintCanvas4.needsLayout = true;
						PaintCanvas4.inTextMode = false;
						keyReleased(2000000);
						showScreen(new PaintCanvas4());
						return;
					}
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043c\u0430\u0441\u043a\u04432") {
					pendingCommand = "";
					Board.command = 48;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (hasClip) {
						cursorRedraw = false;
						needRedraw = false;
						ImageCanvas.pasteMode = 0;
						ImageCanvas.needsLayout = true;
						ImageCanvas.image = mainImage;
						ImageCanvas.overlayImage = clipboardImage;
						keyReleased(2000000);
						showScreen(new ImageCanvas());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(109), StringTable.getString(110), StringTable.getString(111), StringTable.getString(112), StringTable.getString(113), StringTable.getString(114));
				}
				if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c2") {
					CanvasHelper.backupBuffers();
					pendingCommand = "";
					// The paste position is ImageCanvas's position plus its offset. The variant
					// ending in 2 backs up first; the one ending in 3 does not.
					drawAt(ImageCanvas.viewX + ImageCanvas.scrollX, ImageCanvas.viewY + ImageCanvas.scrollY);
					needRedraw = true;
				}
				if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c3") {
					pendingCommand = "";
					drawAt(ImageCanvas.viewX + ImageCanvas.scrollX, ImageCanvas.viewY + ImageCanvas.scrollY);
					needRedraw = true;
				}
				if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c4") {
					pendingCommand = "";
					needRedraw = false;
					cursorRedraw = false;
					SettingsCanvas.level = 0;
					if (CanvasHelper.isPaletteDefault()) {
						SettingsCanvas.mode = 5;
						keyReleased(2000000);
						SettingsCanvas.firstPaint = true;
						showScreen(new SettingsCanvas());
						return;
					}
					EditorCanvas2.menuMode = 1;
					EditorCanvas2.inDialog = false;
					EditorCanvas2.needsLayout = true;
					keyReleased(2000000);
					Display.getDisplay(TallaVex.instance).setCurrent(new EditorCanvas2());
				}
				if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c5") {
					pendingCommand = "";
					needRedraw = false;
					cursorRedraw = false;
					EditorCanvas2.needsLayout = true;
					EditorCanvas2.inDialog = false;
					EditorCanvas2.menuMode = 1;
					keyReleased(2000000);
					TallaVex.display.setCurrent(new EditorCanvas2());
				}
				if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c6") {
					pendingCommand = "";
					if (SettingsCanvas.level != 100) {
						needRedraw = false;
						cursorRedraw = false;
						Board.command = 1;
						Board.running = true;
						keyReleased(2000000);
						showScreen(new Board());
						return;
					}
					needRedraw = true;
					cursorRedraw = true;
				}
				if (pendingCommand == "\u0427\u0435\u043c \u0440\u0438\u0441\u0443\u0435\u043c...") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new ToolSelector());
					return;
				}
				if (pendingCommand == "\u0427\u0438\u0441\u0442\u043a\u0430 \u043f\u0430\u043c\u044f\u0442\u0438") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					long freeBefore = Runtime.getRuntime().freeMemory();
					System.gc();
					long freeAfter = Runtime.getRuntime().freeMemory();
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(121), StringTable.getString(122),
							Long.toString(freeBefore) + StringTable.getString(123), StringTable.getString(124),
							Long.toString(freeAfter) + StringTable.getString(123), StringTable.getString(125));
				}
				if (pendingCommand == "\u0422\u0438\u043f \u0440\u0438\u0441\u0443\u043d\u043a\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new ModeMenuCanvas());
					return;
				}
				if (pendingCommand == "\u0422\u0438\u043f \u043a\u0443\u0440\u0441\u043e\u0440\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					CursorTypeCanvas.active = true;
					keyReleased(2000000);
					showScreen(new CursorTypeCanvas());
					return;
				}
				if (pendingCommand == "\u0410\u0432\u0442\u043e\u0447\u0438\u0441\u0442\u043a\u0430") {
					cursorRedraw = false;
					needRedraw = false;
					String state;
					if (autoClean) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(128), StringTable.getString(129), state, "", StringTable.getString(130), StringTable.getString(131));
				}
				if (pendingCommand == "3D-\u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441") {
					cursorRedraw = false;
					needRedraw = false;
					String state;
					if (Draw.threeDInterface) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(588), StringTable.getString(589), state, "", StringTable.getString(590), StringTable.getString(591));
				}
				if (pendingCommand == "\u041e\u0431\u0440\u0430\u0437\u044b \u0444\u0438\u0433\u0443\u0440") {
					cursorRedraw = false;
					needRedraw = false;
					String state;
					if (shapeFigures) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(608), StringTable.getString(609), state, "", StringTable.getString(610), StringTable.getString(611));
				}
				if (pendingCommand == "\u0423\u043b\u0443\u0447\u0448\u0438\u0442\u044c \u044d\u043b\u043b\u0438\u043f\u0441\u044b") {
					cursorRedraw = false;
					needRedraw = false;
					String state;
					if (antiAlias) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(681), StringTable.getString(682), state, "", StringTable.getString(683), StringTable.getString(684));
				}
				if (pendingCommand == "\u0421\u043e\u0432\u0435\u0442\u044b \u043f\u0440\u0438 \u0441\u0442\u0430\u0440\u0442\u0435") {
					cursorRedraw = false;
					needRedraw = false;
					String state;
					if (showTips) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(622), StringTable.getString(623), state, "", StringTable.getString(624), StringTable.getString(625));
				}
				if (pendingCommand == "\u0410\u0432\u0442\u043e\u043c\u0430\u0441\u0448\u0442\u0430\u0431") {
					cursorRedraw = false;
					needRedraw = false;
					String state;
					if (autoScale) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(628), StringTable.getString(629), state, "", StringTable.getString(630), StringTable.getString(631));
				}
				if (pendingCommand == "\u0421\u0435\u0442\u043a\u0430") {
					cursorRedraw = false;
					needRedraw = false;
					String state;
					if (drawOverlay) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(632), StringTable.getString(633), state, "", StringTable.getString(634), StringTable.getString(635));
				}
				if (pendingCommand == "Native-\u043c\u0435\u043d\u044e") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					try {
						((MIDlet) TallaVex.instance).platformRequest("native:NAT_MAIN_MENU");
					} catch (Exception e) {
						try {
							((MIDlet) TallaVex.instance).platformRequest("native:ELSE_STR_MYMENU");
						} catch (Exception fallbackError) {}
					}
				}
				if (pendingCommand == "\u0418\u043d\u0434\u0438\u043a\u0430\u0442\u043e\u0440\u044b") {
					cursorRedraw = false;
					needRedraw = false;
					String state;
					if (antiAlias2) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(456), StringTable.getString(129), state, "", StringTable.getString(130), StringTable.getString(131));
				}
				if (pendingCommand == "\u041d\u0430\u0447\u0430\u043b\u043e \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442") {
					cursorRedraw = false;
					needRedraw = false;
					String state;
					if (originSetting) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(538), StringTable.getString(129), state, "", StringTable.getString(130), StringTable.getString(131));
				}
				if (pendingCommand == "\u0428\u0440\u0438\u0444\u0442 \u043e\u043a\u043e\u043d") {
					cursorRedraw = false;
					needRedraw = false;
					String state;
					if (Config.useCustomFont) {
						state = StringTable.getString(126);
					} else {
						state = StringTable.getString(127);
					}
					MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(457), StringTable.getString(129), state, "", StringTable.getString(130), StringTable.getString(131));
				}
				if (pendingCommand == "\u0418\u0437\u0432\u043b\u0435\u0447\u044c FP") {
					cursorRedraw = false;
					needRedraw = false;
					if (FileOps.rootPath.indexOf("/") == -1) {
						MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(132), StringTable.getString(133), StringTable.getString(134), StringTable.getString(135),
								FileOps.rootPath + "/" + Config.getImgDirName(), StringTable.getString(137));
					} else {
						MessageBox.show(canvasImage, MessageBox.questionType, StringTable.getString(132), StringTable.getString(133), StringTable.getString(134), StringTable.getString(135),
								FileOps.rootPath + Config.getImgDirName(), StringTable.getString(137));
					}
				}
				if (pendingCommand == "To English") {
					pendingCommand = "";
					StringTable.language = 1 - StringTable.language;
					cursorRedraw = true;
					needRedraw = true;
				}
				if (pendingCommand == "\u041f\u043b\u0435\u0435\u0440 BMX") {
					pendingCommand = "";
					BmxPlayer.active = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new BmxPlayer());
					return;
				}
				if (pendingCommand == "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new UpdateCanvas());
					return;
				}
				if (pendingCommand == "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0448\u0440\u0438\u0444\u0442") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (FileOps.rootPath.indexOf("/") == -1) {
						try {
							new FileOps();
							if (FileOps.exists(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts") < 0) {
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName());
								} catch (Exception e) {}
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowserCanvas.currentPath = FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts/";
					} else {
						try {
							new FileOps();
							if (FileOps.exists(FileOps.rootPath + Config.getImgDirName() + "/Fonts") < 0) {
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName());
								} catch (Exception e) {}
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowserCanvas.currentPath = FileOps.rootPath + Config.getImgDirName() + "/Fonts/";
					}
					FileBrowserCanvas.mode = 13;
					keyReleased(2000000);
					FileBrowserCanvas.firstPaint = true;
					showScreen(new FileBrowserCanvas());
					return;
				}
				if (pendingCommand == "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0448\u0440\u0438\u0444\u0442") {
					pendingCommand = "";
					needRedraw = true;
					BitmapFont.loaded = false;
					BitmapFont.glyphHeight = 0;
					BitmapFont.fileData = null;
				}
				if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u043018") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (FileOps.rootPath.indexOf("/") == -1) {
						try {
							new FileOps();
							if (FileOps.exists(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts") < 0) {
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName());
								} catch (Exception e) {}
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowserCanvas.currentPath = FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts/";
					} else {
						try {
							new FileOps();
							if (FileOps.exists(FileOps.rootPath + Config.getImgDirName() + "/Fonts") < 0) {
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName());
								} catch (Exception e) {}
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowserCanvas.currentPath = FileOps.rootPath + Config.getImgDirName() + "/Fonts/";
					}
					FileBrowserCanvas.mode = 19;
					keyReleased(2000000);
					FileBrowserCanvas.firstPaint = true;
					showScreen(new FileBrowserCanvas());
					return;
				}
				if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0440\u0430\u0437\u0431\u043e\u0440\u043d\u044b\u0439") {
					pendingCommand = "";
					Board.command = 41;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430") {
					cursorRedraw = false;
					needRedraw = false;
					pendingCommand = "\u0420\u0430\u0437\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u043015";
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(601), StringTable.getString(602), StringTable.getString(603), StringTable.getString(604), StringTable.getString(605), StringTable.getString(606));
				}
				if (pendingCommand == "\u0421\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (FileOps.rootPath.indexOf("/") == -1) {
						try {
							new FileOps();
							if (FileOps.exists(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts") < 0) {
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName());
								} catch (Exception e) {}
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowserCanvas.currentPath = FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts/";
					} else {
						try {
							new FileOps();
							if (FileOps.exists(FileOps.rootPath + Config.getImgDirName() + "/Fonts") < 0) {
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName());
								} catch (Exception e) {}
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowserCanvas.currentPath = FileOps.rootPath + Config.getImgDirName() + "/Fonts/";
					}
					FileBrowserCanvas.mode = 20;
					keyReleased(2000000);
					FileBrowserCanvas.firstPaint = true;
					showScreen(new FileBrowserCanvas());
					return;
				}
				if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u0430 BMP-\u0431\u0443\u043a\u0432") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (FileOps.rootPath.indexOf("/") == -1) {
						try {
							new FileOps();
							if (FileOps.exists(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts") < 0) {
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName());
								} catch (Exception e) {}
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowserCanvas.currentPath = FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts/";
					} else {
						try {
							new FileOps();
							if (FileOps.exists(FileOps.rootPath + Config.getImgDirName() + "/Fonts") < 0) {
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName());
								} catch (Exception e) {}
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowserCanvas.currentPath = FileOps.rootPath + Config.getImgDirName() + "/Fonts/";
					}
					FileBrowserCanvas.mode = 23;
					keyReleased(2000000);
					FileBrowserCanvas.firstPaint = true;
					showScreen(new FileBrowserCanvas());
					return;
				}
				if (pendingCommand == "\u0423\u0434\u0430\u043b\u0438\u0442\u044c BMP-\u0431\u0443\u043a\u0432\u044b") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (FileOps.rootPath.indexOf("/") == -1) {
						try {
							new FileOps();
							if (FileOps.exists(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts") < 0) {
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName());
								} catch (Exception e) {}
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowserCanvas.currentPath = FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts/";
					} else {
						try {
							new FileOps();
							if (FileOps.exists(FileOps.rootPath + Config.getImgDirName() + "/Fonts") < 0) {
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName());
								} catch (Exception e) {}
								try {
									new FileOps();
									FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName() + "/Fonts");
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
						FileBrowserCanvas.currentPath = FileOps.rootPath + Config.getImgDirName() + "/Fonts/";
					}
					FileBrowserCanvas.mode = 21;
					keyReleased(2000000);
					FileBrowserCanvas.firstPaint = true;
					showScreen(new FileBrowserCanvas());
					return;
				}
				if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0431\u043e\u0440\u043d\u044b\u0439") {
					pendingCommand = "";
					if (FileBrowserCanvas.pendingPath != "") {
						cursorRedraw = false;
						needRedraw = false;
						// Keeps the GIF assembler's file name in savedPath while the font list
						// uses "font.pcf". The command ending in 2 puts it back.
						savedPath = GifAssembler.fileName;
						GifAssembler.fileName = "font.pcf";
						NameInputBox.titleIndex = 1;
						keyReleased(2000000);
						showScreen(new NameInputBox());
						return;
					}
				}
				if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0431\u043e\u0440\u043d\u044b\u04392") {
					pendingCommand = "";
					Board.fileSuffix = GifAssembler.fileName;
					GifAssembler.fileName = savedPath;
					Board.command = 43;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u0430 BMP-\u0431\u0443\u043a\u04322") {
					pendingCommand = "";
					Board.command = 46;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0443\u0434\u0430\u043b\u0438\u0442\u044c") {
					pendingCommand = "";
					Board.command = 44;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
				// A trailing '/' is removed before loading. An empty path only redraws. The font
				// height is set by BitmapFont.load, and reset to 0 if loading failed.
				if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0448\u0440\u0438\u0444\u0442") {
					pendingCommand = "";
					if (!FileBrowserCanvas.pendingPath.equals("")) {
						if (FileBrowserCanvas.pendingPath.endsWith("/")) {
							FileBrowserCanvas.pendingPath = FileBrowserCanvas.pendingPath.substring(0, FileBrowserCanvas.pendingPath.length() - 1);
						}
						BitmapFont.loaded = false;
						BitmapFont.glyphHeight = 0;
						BitmapFont.load(FileBrowserCanvas.pendingPath);
						FileBrowserCanvas.pendingPath = "";
						if (!BitmapFont.loaded) {
							BitmapFont.glyphHeight = 0;
							MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(138), StringTable.getString(139), StringTable.getString(140), StringTable.getString(141), StringTable.getString(142), StringTable.getString(143));
						} else {
							MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(144), StringTable.getString(145), StringTable.getString(146), StringTable.getString(147), StringTable.getString(148), StringTable.getString(149));
						}
						needRedraw = true;
					} else {
						needRedraw = true;
					}
				}
				if (pendingCommand == "\u041e\u0442\u043a\u0440\u044b\u0442\u044c BM") {
					pendingCommand = "";
					// PaintCanvas6.selectedFormat is also compared by reference, so it must hold the literal
					// "BMX".
					if (PaintCanvas6.selectedFormat == "BMX") {
						appendPath(".bmx");
					} else {
						appendPath(".bmp");
					}
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new TextInputScreen());
					return;
				}
				if (pendingCommand == "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c BM") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (PaintCanvas6.selectedFormat == "BMX") {
						appendPath(".bmx");
					} else {
						appendPath(".bmp");
					}
					keyReleased(2000000);
					showScreen(new BmSaveCanvas());
					return;
				}
				if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new ExportMenu());
					return;
				}
				if (pendingCommand == "\u041f\u043b\u0435\u0435\u0440 16x64") {
					pendingCommand = "";
					ToggleCanvas.firstPaint = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new ToggleCanvas());
					return;
				}
				Graphics canvasGraphics = mainImage.getGraphics();
				int copyIndex = 0;
				int cell = 1;
				if (pendingCommand == "\u041a\u043e\u043f\u0438\u044f") {
					CanvasHelper.backupBuffers();
					pendingCommand = "";
					// Repeat the top quarter down the image
					loopX = 0;
					while (loopX < colCount) {
						loopY = 0;
						while (loopY < gridCols / 4) {
							pixelGrid[loopX][loopY + gridCols / 4] = pixelGrid[loopX][loopY];
							pixelGrid[loopX][loopY + 2 * gridCols / 4] = pixelGrid[loopX][loopY];
							pixelGrid[loopX][loopY + 3 * gridCols / 4] = pixelGrid[loopX][loopY];
							canvasGraphics.setColor(paletteColor(pixelGrid[loopX][loopY]));
							canvasGraphics.fillRect(loopX * cell, (loopY + gridCols / 4) * cell, cell, cell);
							canvasGraphics.fillRect(loopX * cell, (loopY + 2 * gridCols / 4) * cell, cell, cell);
							canvasGraphics.fillRect(loopX * cell, (loopY + 3 * gridCols / 4) * cell, cell, cell);
							loopY++;
						}
						loopX++;
					}
					needRedraw = true;
				}
				if (pendingCommand == "\u041b\u0443\u043f\u0430") {
					pendingCommand = "";
					needRedraw = false;
					cursorRedraw = false;
					EditorCanvas.brushSize = zoom;
					keyReleased(2000000);
					EditorCanvas.firstPaint = true;
					showScreen(new EditorCanvas());
					return;
				}
				if (pendingCommand == "\u041f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u043e\u0441\u0442\u044c") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SettingsCanvas.mode = 17;
					SettingsCanvas.level = brushMode;
					keyReleased(2000000);
					SettingsCanvas.firstPaint = true;
					showScreen(new SettingsCanvas());
					return;
				}
				if (pendingCommand == "\u0421\u043a\u0440\u0443\u0433\u043b\u0435\u043d\u0438\u0435") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SettingsCanvas.mode = 18;
					SettingsCanvas.level = cornerRadius;
					keyReleased(2000000);
					SettingsCanvas.firstPaint = true;
					showScreen(new SettingsCanvas());
					return;
				}
				if (pendingCommand == "\u041a\u043e\u043f\u0438\u044f 16\u044564") {
					CanvasHelper.backupBuffers();
					pendingCommand = "";
					// Repeat the top-left 16x16 block into the other three quarters
					loopX = 0;
					while (loopX < 16) {
						loopY = 0;
						while (loopY < 16) {
							pixelGrid[loopX][loopY + 16] = pixelGrid[loopX][loopY];
							pixelGrid[loopX + 16][loopY] = pixelGrid[loopX][loopY];
							pixelGrid[loopX + 16][loopY + 16] = pixelGrid[loopX][loopY];
							canvasGraphics.setColor(paletteColor(pixelGrid[loopX][loopY]));
							canvasGraphics.fillRect(loopX * cell, (loopY + 16) * cell, cell, cell);
							canvasGraphics.fillRect((loopX + 16) * cell, loopY * cell, cell, cell);
							canvasGraphics.fillRect((loopX + 16) * cell, (loopY + 16) * cell, cell, cell);
							loopY++;
						}
						loopX++;
					}
					needRedraw = true;
				}
				if (pendingCommand == "\u041e\u0442\u043a\u0440\u044b\u0442\u044c...") {
					cursorRedraw = false;
					needRedraw = false;
					PaintCanvas6.mode = 5;
					keyReleased(2000000);
					showScreen(new PaintCanvas6());
					return;
				}
				if (pendingCommand == "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c...") {
					cursorRedraw = false;
					needRedraw = false;
					PaintCanvas6.mode = 6;
					keyReleased(2000000);
					showScreen(new PaintCanvas6());
					return;
				}
				if (pendingCommand == "\u0418\u043c\u043f\u043e\u0440\u0442 16\u044564") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Import16x64());
					return;
				}
				if (pendingCommand == "\u0418\u043c\u043f\u043e\u0440\u0442 WBMP") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					appendPath(".wbmp");
					keyReleased(2000000);
					showScreen(new WbmpNameBox());
					return;
				}
				if (pendingCommand == "\u0418\u043c\u043f\u043e\u0440\u0442 GIF") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					appendPath(".gif");
					keyReleased(2000000);
					showScreen(new GifNameBox2());
					return;
				}
				if (pendingCommand == "\u0418\u043c\u043f\u043e\u0440\u0442 \u0445\u0437") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new TextInputBox());
					return;
				}
				if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 WBMP") {
					pendingCommand = "";
					if (selectedCount > 0) {
						cursorRedraw = false;
						needRedraw = false;
						appendPath(".wbmp");
						keyReleased(2000000);
						showScreen(new WbmpFormatBox());
						return;
					}
					cursorRedraw = false;
					needRedraw = false;
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(156), StringTable.getString(157), StringTable.getString(158), StringTable.getString(162), StringTable.getString(163), StringTable.getString(164));
				}
				if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 BMP24") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					appendPath(".bmp");
					keyReleased(2000000);
					showScreen(new Bmp24FormatBox());
					return;
				}
				if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 GIF") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					appendPath(".gif");
					keyReleased(2000000);
					showScreen(new GifNameBox());
					return;
				}
				if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 PNG") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					appendPath(".png");
					keyReleased(2000000);
					showScreen(new PngFormatBox());
					return;
				}
				if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 ICO") {
					if (!((colCount != 16) | (gridCols != 16))) {
						pendingCommand = "";
						cursorRedraw = false;
						needRedraw = false;
						appendPath(".ico");
						keyReleased(2000000);
						showScreen(new IcoSizeBox());
						return;
					}
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(165), StringTable.getString(157), StringTable.getString(158), StringTable.getString(162), StringTable.getString(166), StringTable.getString(167));
				}
				if (pendingCommand == "EditCol") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					ColorPickerCanvas3.unusedFlag = false;
					showScreen(new ColorPickerCanvas3());
					return;
				}
				if (pendingCommand == "\u0412\u0438\u0434\u0435\u043e-GIF4") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					GifAssembler.frameList = "";
					GifAssembler.mode = 1;
					keyReleased(2000000);
					showScreen(new GifAssembler());
					return;
				}
				if (pendingCommand == "\u0412\u0438\u0434\u0435\u043e-GIF3") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					NameInputBox.titleIndex = 0;
					keyReleased(2000000);
					showScreen(new NameInputBox());
					return;
				}
				if (pendingCommand == "\u0412\u0438\u0434\u0435\u043e-GIF2") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					FileBrowserCanvas.mode = 10;
					keyReleased(2000000);
					FileBrowserCanvas.firstPaint = true;
					showScreen(new FileBrowserCanvas());
					return;
				}
				if (pendingCommand == "\u0421\u0431\u043e\u0440 \u0430\u043d\u0438\u043c.GIF") {
					cursorRedraw = false;
					needRedraw = false;
					pendingCommand = "\u0412\u0438\u0434\u0435\u043e-GIF2";
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(168), StringTable.getString(169), StringTable.getString(170), StringTable.getString(171), StringTable.getString(172), StringTable.getString(173));
				}
				if (pendingCommand == "BMPs->GIFs2") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					BatchCreateCanvas.folderPath = "";
					BatchCreateCanvas.state = 0;
					keyReleased(2000000);
					showScreen(new BatchCreateCanvas());
					return;
				}
				if (pendingCommand == "BMPs->GIFs") {
					cursorRedraw = false;
					needRedraw = false;
					pendingCommand = "BMPs->GIFs2";
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(168), StringTable.getString(169), StringTable.getString(170), StringTable.getString(171), StringTable.getString(174), StringTable.getString(175));
				}
				if (pendingCommand == "??? -> BMP4") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					PaintCanvas2.firstPaint = true;
					PaintCanvas2.pendingAction = 13;
					keyReleased(2000000);
					showScreen(new PaintCanvas2());
					return;
				}
				if (pendingCommand == "??? -> BMP3") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (!FileBrowserCanvas.pendingPath.equals("")) {
						loadImageSize(FileBrowserCanvas.pendingPath);
						// Conversion goes on only if loadImageSize found a positive width and
						// height for the chosen file.
						if ((loadedImageHeight > 0) & (loadedImageWidth > 0)) {
							SizeForm.importMode = true;
							SizeForm.mode = 4;
							keyReleased(2000000);
							showScreen(new SizeForm());
							return;
						}
						MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(394), StringTable.getString(395), StringTable.getString(396), StringTable.getString(397), StringTable.getString(398), StringTable.getString(399));
					}
				}
				if (pendingCommand == "??? -> BMP2") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					FileBrowserCanvas.mode = 16;
					keyReleased(2000000);
					FileBrowserCanvas.firstPaint = true;
					showScreen(new FileBrowserCanvas());
					return;
				}
				if (pendingCommand == "???->BMP24") {
					cursorRedraw = false;
					needRedraw = false;
					pendingCommand = "??? -> BMP2";
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(168), StringTable.getString(169), StringTable.getString(176), StringTable.getString(142), "", "");
				}
				if (pendingCommand == "3GP -> BMP4") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					VideoFrameGrabber.active = true;
					keyReleased(2000000);
					showScreen(new VideoFrameGrabber());
					return;
				}
				if (pendingCommand == "3GP -> BMP3") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					if (!FileBrowserCanvas.pendingPath.equals("")) {
						MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(507), StringTable.getString(508), StringTable.getString(509), StringTable.getString(510), StringTable.getString(511), StringTable.getString(512));
						pendingCommand = "3GP -> BMP4";
					}
				}
				if (pendingCommand == "3GP -> BMP2") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					FileBrowserCanvas.mode = 17;
					keyReleased(2000000);
					FileBrowserCanvas.firstPaint = true;
					showScreen(new FileBrowserCanvas());
					return;
				}
				if (pendingCommand == "\u0421\u043d\u044f\u0442\u044c 3GP/MP4 \u043a\u0430\u0434\u0440") {
					cursorRedraw = false;
					needRedraw = false;
					pendingCommand = "3GP -> BMP2";
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(168), StringTable.getString(169), StringTable.getString(176), StringTable.getString(142), "", "");
				}
				if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 GIF3") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					GifSplitter.mode = 1;
					keyReleased(2000000);
					showScreen(new GifSplitter());
					return;
				}
				if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 GIF2") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					FileBrowserCanvas.mode = 12;
					keyReleased(2000000);
					FileBrowserCanvas.firstPaint = true;
					showScreen(new FileBrowserCanvas());
					return;
				}
				if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 \u0430\u043d\u0438\u043c.GIF") {
					cursorRedraw = false;
					needRedraw = false;
					pendingCommand = "\u0420\u0430\u0437\u0431\u043e\u0440 GIF2";
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(168), StringTable.getString(169), StringTable.getString(176), StringTable.getString(177), "", "");
				}
				if (pendingCommand == "\u041e\u0431\u044a\u0435\u043c \u043f\u0430\u043c\u044f\u0442\u0438") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					System.gc();
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(637), StringTable.getString(638),
							String.valueOf(Runtime.getRuntime().freeMemory()) + StringTable.getString(640), StringTable.getString(639),
							String.valueOf(Runtime.getRuntime().totalMemory()) + StringTable.getString(640), "");
				}
				if (pendingCommand == "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					SupportCanvas.page = 0;
					keyReleased(2000000);
					showScreen(new SupportCanvas());
					return;
				}
				if (pendingCommand == "\u0413\u0430\u043b\u0435\u0440\u0435\u044f PC") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					AboutCanvas.page = 0;
					keyReleased(2000000);
					showScreen(new AboutCanvas());
					return;
				}
				if (pendingCommand == "\u041f\u043e\u043c\u043e\u0449\u044c:\u0418\u043d\u0434\u0435\u043a\u0441") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					Page.mode = 1;
					Page.pageIndex = -1;
					Page.pendingInit = true;
					keyReleased(2000000);
					showScreen(new Page());
					return;
				}
				if (pendingCommand == "\u041f\u043e\u043c\u043e\u0449\u044c:\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					Page.mode = 1;
					Page.pendingInit = true;
					keyReleased(2000000);
					showScreen(new Page());
					return;
				}
				if (pendingCommand == "\u0420\u0430\u0437\u0431\u0438\u0442\u044c") {
					pendingCommand = "";
					needRedraw = true;
					compactMode2 = !compactMode2;
					if (compactMode2 & canvasWidth <= 101) {
						if (zoom > 1) {
							cellsPerRow *= zoom;
							cellsPerCol *= zoom;
							zoom = 1;
						}
						if (colCount < cellsPerRow + 1) {
							cellsPerRow2 = colCount;
						} else {
							cellsPerRow2 = cellsPerRow;
						}
						if (gridCols < cellsPerCol + 1) {
							gridRows = gridCols;
						} else {
							gridRows = cellsPerCol;
						}
						if (cursorCol >= cellsPerRow2) {
							cursorCol = cellsPerRow2 - 1;
						}
						if (areaX >= cellsPerRow2) {
							areaX = cellsPerRow2 - 1;
						}
						if (cursorRow >= gridRows) {
							cursorRow = gridRows - 1;
						}
						if (areaY >= gridRows) {
							areaY = gridRows - 1;
						}
						cursorRedraw = false;
						needRedraw = false;
					}
				}
				if (pendingCommand == "\u0412 \u043a\u043e\u043c\u043f\u0430\u0440\u0430\u0442\u043e\u0440") {
					pendingCommand = "";
					cursorRedraw = false;
					needRedraw = false;
					blankImage = Image.createImage(colCount, gridCols);
					blankImage.getGraphics().drawImage(mainImage, 0, 0, 20);
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(178), StringTable.getString(179), StringTable.getString(180), StringTable.getString(181), StringTable.getString(182), StringTable.getString(183));
				}
				if (pendingCommand == "\u0426\u0432\u0435\u0442\u043e\u0437\u0430\u043c\u0435\u043d\u0430") {
					pendingCommand = "";
					if (colorIndex != altColor) {
						CanvasHelper.backupBuffers();
						Board.command = 12;
						Board.running = true;
						cursorRedraw = false;
						needRedraw = false;
						keyReleased(2000000);
						showScreen(new Board());
						return;
					}
					cursorRedraw = false;
					needRedraw = false;
					MessageBox.show(canvasImage, MessageBox.infoType, StringTable.getString(184), StringTable.getString(185), StringTable.getString(186), StringTable.getString(187), StringTable.getString(188), StringTable.getString(189));
				}
				if (pendingCommand == "\u041e\u0431\u043c\u0435\u043d \u043a\u0430\u043d\u0430\u043b\u043e\u0432") {
					pendingCommand = "";
					if (CanvasHelper.isPaletteDefault()) {
						cursorRedraw = false;
						needRedraw = false;
						ChannelMixer.active = true;
						keyReleased(2000000);
						showScreen(new ChannelMixer());
						return;
					}
					MessageBox.show(canvasImage, MessageBox.errorType, StringTable.getString(82), StringTable.getString(83), StringTable.getString(84), StringTable.getString(85), StringTable.getString(86), StringTable.getString(87));
				}
				if (pendingCommand == "\u041e\u0431\u043c\u0435\u043d \u043a\u0430\u043d\u0430\u043b\u043e\u04322") {
					pendingCommand = "";
					CanvasHelper.backupBuffers();
					Board.command = 36;
					Board.running = true;
					cursorRedraw = false;
					needRedraw = false;
					keyReleased(2000000);
					showScreen(new Board());
					return;
				}
			}
			// Scroll the view when the cursor leaves it, wrapping at the image edges
			cursorWrapped = false;
			if (cursorCol < 0) {
				if (originX + cursorCol < 0) {
					cursorCol = cellsPerRow2 - 1;
					originX = colCount - cursorCol - 1;
					cursorWrapped = true;
				} else {
					// A negative cursorCol scrolls left by that amount and pins the cursor to column
					// 0.
					originX += cursorCol;
					cursorCol = 0;
					areaX = 0;
				}
				needRedraw = true;
			}
			if (cursorCol > cellsPerRow2 - 1) {
				if (cursorCol > colCount - 1 - originX) {
					cursorCol = 0;
					originX = 0;
					cursorWrapped = true;
				} else {
					// Scroll right by the overshoot. For example, cursor 42 with 40 visible
					// columns adds 2 to originX.
					originX = originX + cursorCol - (cellsPerRow2 - 1);
					cursorCol = cellsPerRow2 - 1;
					areaX = cellsPerRow2 - 1;
				}
				needRedraw = true;
			}
			if (cursorRow < 0) {
				if (originY + cursorRow < 0) {
					cursorRow = gridRows - 1;
					originY = gridCols - cursorRow - 1;
					cursorWrapped = true;
				} else {
					originY += cursorRow;
					cursorRow = 0;
					areaY = 0;
				}
				needRedraw = true;
			}
			if (cursorRow > gridRows - 1) {
				if (cursorRow > gridCols - 1 - originY) {
					cursorRow = 0;
					originY = 0;
					cursorWrapped = true;
				} else {
					originY = originY + cursorRow - (gridRows - 1);
					cursorRow = gridRows - 1;
					areaY = gridRows - 1;
				}
				needRedraw = true;
			}
			paintedFlag = false;
			if (needRedraw | sizeChanged) {
				CanvasHelper.renderPixels();
				if (resizePending) {
					resizePending = false;
					cursorRedraw = true;
					statusRedraw = true;
				}
				if (sizeChanged) {
					sizeChanged = false;
					resizePending = true;
				}
				if (hintVisible) {
					Draw.drawTitle(graphics, "TallaVex " + UpdateCanvas.version + " x" + Integer.toString(zoom), canvasImage);
				} else {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, canvasWidth, canvasHeight);
				}
				needRedraw = false;
				// Pending Board updates run only after CanvasHelper.renderPixels, so their result is not
				// overwritten in this pass.
				if (pendingFlush) {
					pendingFlush = false;
					Board.floodFill2();
				}
				if (exportRequested) {
					exportRequested = false;
					Board.floodFill();
				}
				renderScene(graphics);
				paintedFlag = true;
				if (!contentDirty) {
					if (!compactMode) {
						// cursorIcons[0] is a sheet 5 icons wide. The sheet is shifted under a clip
						// of one icon. For example, tool 7 is column 2, row 1.
						int iconSize = cursorIcons[0].getWidth() / 5;
						graphics.clipRect(canvasWidth - 7 - iconSize, canvasHeight - iconSize - 1, iconSize, iconSize);
						graphics.setColor(196, 196, 196);
						graphics.fillRect(canvasWidth - 7 - iconSize, canvasHeight - iconSize - 1, iconSize, iconSize);
						graphics.drawImage(cursorIcons[0], canvasWidth - 7 - iconSize - iconSize * (iconIndex % 5), canvasHeight - iconSize - 1 - iconSize * (iconIndex / 5), 20);
						graphics.setClip(0, 0, canvasWidth, canvasHeight);
						if ((maskOriginX != 0) | (maskOriginY != 0) | (maskWidth != colCount) | (maskHeight != gridCols)) {
							if ((cursorCol + originX >= maskOriginX) & (cursorRow + originY >= maskOriginY) & (cursorCol + originX < maskOriginX + maskWidth)
									& (cursorRow + originY < maskOriginY + maskHeight)) {
								graphics.setColor(0, 196, 0);
							} else {
								graphics.setColor(196, 0, 0);
							}
							graphics.setStrokeStyle(0);
							graphics.drawRect(canvasWidth - 7 - iconSize, canvasHeight - iconSize - 1, iconSize - 1, iconSize - 1);
							if ((cursorCol + originX >= maskOriginX) & (cursorRow + originY >= maskOriginY) & (cursorCol + originX < maskOriginX + maskWidth)
									& (cursorRow + originY < maskOriginY + maskHeight)) {
								graphics.setColor(0, 255, 0);
							} else {
								graphics.setColor(255, 0, 0);
							}
							graphics.setStrokeStyle(1);
							graphics.drawRect(canvasWidth - 7 - iconSize, canvasHeight - iconSize - 1, iconSize - 1, iconSize - 1);
							graphics.setStrokeStyle(0);
						}
						if ((iconIndex == 1) & !gridHidden) {
							drawCursor(graphics);
						}
						graphics.setColor(160, 160, 255);
						graphics.fillRect(canvasWidth - 6, canvasHeight - iconSize - 3, 3, iconSize + 1);
						graphics.setColor(0, 0, 0);
						graphics.setStrokeStyle(strokeStyle);
						graphics.drawLine(canvasWidth - 5, canvasHeight - iconSize - 2, canvasWidth - 5, canvasHeight - 4);
						graphics.setStrokeStyle(0);
					}
					drawSwatches(graphics);
				}
			}
			if (cursorRedraw) {
				paint2(graphics);
				if (shapeFigures & animFrames > 0 & !paintedFlag) {
					renderScene(graphics);
					paint2(graphics);
				} else if (cursorWrapped) {
					renderScene(graphics);
					paint2(graphics);
				}
				if (hintVisible) {
					if (colCount > cellsPerRow) {
						Draw.drawHorizontalScrollBar(graphics, gridLeft - 1, gridOriginY + 1 + gridRows * zoom, gridLeft + cellsPerRow2 * zoom, gridOriginY + 2 + gridRows * zoom, colCount,
								originX + cursorCol, cellsPerRow2, colCount);
					}
					if (gridCols > cellsPerCol) {
						Draw.drawVerticalScrollBar(graphics, gridLeft + 2 + cellsPerRow2 * zoom, gridOriginY - 1, gridLeft + 3 + cellsPerRow2 * zoom, gridOriginY + gridRows * zoom, gridCols,
								originY + cursorRow, gridRows, gridCols);
					}
				}
				if (!compactMode) {
					int iconSize = cursorIcons[0].getWidth() / 5;
					if ((maskOriginX != 0) | (maskOriginY != 0) | (maskWidth != colCount) | (maskHeight != gridCols)) {
						if ((cursorCol + originX >= maskOriginX) & (cursorRow + originY >= maskOriginY) & (cursorCol + originX < maskOriginX + maskWidth)
								& (cursorRow + originY < maskOriginY + maskHeight)) {
							graphics.setColor(0, 196, 0);
						} else {
							graphics.setColor(196, 0, 0);
						}
						graphics.setStrokeStyle(0);
						graphics.drawRect(canvasWidth - 7 - iconSize, canvasHeight - iconSize - 1, iconSize - 1, iconSize - 1);
						if ((cursorCol + originX >= maskOriginX) & (cursorRow + originY >= maskOriginY) & (cursorCol + originX < maskOriginX + maskWidth)
								& (cursorRow + originY < maskOriginY + maskHeight)) {
							graphics.setColor(0, 255, 0);
						} else {
							graphics.setColor(255, 0, 0);
						}
						graphics.setStrokeStyle(1);
						graphics.drawRect(canvasWidth - 7 - iconSize, canvasHeight - iconSize - 1, iconSize - 1, iconSize - 1);
						graphics.setStrokeStyle(0);
					}
					if ((iconIndex == 1) & !gridHidden) {
						drawCursor(graphics);
					}
				}
			}
			if (contentDirty) {
				contentDirty = false;
				if (!compactMode) {
					int iconSize = cursorIcons[0].getWidth() / 5;
					graphics.clipRect(canvasWidth - 7 - iconSize, canvasHeight - iconSize - 1, iconSize, iconSize);
					graphics.setColor(196, 196, 196);
					graphics.fillRect(canvasWidth - 7 - iconSize, canvasHeight - iconSize - 1, iconSize, iconSize);
					graphics.drawImage(cursorIcons[0], canvasWidth - 7 - iconSize - iconSize * (iconIndex % 5), canvasHeight - iconSize - 1 - iconSize * (iconIndex / 5), 20);
					graphics.setClip(0, 0, canvasWidth, canvasHeight);
					if ((maskOriginX != 0) | (maskOriginY != 0) | (maskWidth != colCount) | (maskHeight != gridCols)) {
						if ((cursorCol + originX >= maskOriginX) & (cursorRow + originY >= maskOriginY) & (cursorCol + originX < maskOriginX + maskWidth)
								& (cursorRow + originY < maskOriginY + maskHeight)) {
							graphics.setColor(0, 196, 0);
						} else {
							graphics.setColor(196, 0, 0);
						}
						graphics.setStrokeStyle(0);
						graphics.drawRect(canvasWidth - 7 - iconSize, canvasHeight - iconSize - 1, iconSize - 1, iconSize - 1);
						if ((cursorCol + originX >= maskOriginX) & (cursorRow + originY >= maskOriginY) & (cursorCol + originX < maskOriginX + maskWidth)
								& (cursorRow + originY < maskOriginY + maskHeight)) {
							graphics.setColor(0, 255, 0);
						} else {
							graphics.setColor(255, 0, 0);
						}
						graphics.setStrokeStyle(1);
						graphics.drawRect(canvasWidth - 7 - iconSize, canvasHeight - iconSize - 1, iconSize - 1, iconSize - 1);
						graphics.setStrokeStyle(0);
					}
					if ((iconIndex == 1) & !gridHidden) {
						drawCursor(graphics);
					}
					graphics.setColor(160, 160, 255);
					graphics.fillRect(canvasWidth - 6, canvasHeight - iconSize - 3, 3, iconSize + 1);
					graphics.setColor(0, 0, 0);
					graphics.setStrokeStyle(strokeStyle);
					graphics.drawLine(canvasWidth - 5, canvasHeight - iconSize - 3, canvasWidth - 5, canvasHeight - 4);
					graphics.setStrokeStyle(0);
				}
				drawSwatches(graphics);
			} else {
				areaX = cursorCol;
				areaY = cursorRow;
			}
		}
		if (menuOpen2) {
			MessageBox.draw(graphics);
		} else if (centerMode) {
			graphics.setColor(255, 0, 0);
			graphics.drawRect(gridLeft + cursorCol * zoom + cursorOffsetX - 2, gridOriginY + cursorRow * zoom + cursorOffsetY - 2, 4, 4);
			graphics.setColor(0, 255, 0);
			graphics.drawRect(gridLeft + cursorCol * zoom + cursorOffsetX - 4, gridOriginY + cursorRow * zoom + cursorOffsetY - 4, 8, 8);
			graphics.setColor(0, 0, 255);
			graphics.drawRect(gridLeft + cursorCol * zoom + cursorOffsetX - 6, gridOriginY + cursorRow * zoom + cursorOffsetY - 6, 12, 12);
			graphics.setColor(0, 0, 0);
			graphics.drawRect(gridLeft + cursorCol * zoom + cursorOffsetX - 1, gridOriginY + cursorRow * zoom + cursorOffsetY - 1, 2, 2);
			graphics.drawRect(gridLeft + cursorCol * zoom + cursorOffsetX - 3, gridOriginY + cursorRow * zoom + cursorOffsetY - 3, 6, 6);
			graphics.drawRect(gridLeft + cursorCol * zoom + cursorOffsetX - 5, gridOriginY + cursorRow * zoom + cursorOffsetY - 5, 10, 10);
		}
		delayedRepeat = true;
	}
  static boolean pointerHeld = false;
  static int brushSize2 = 1;
  // Key codes for soft keys and alternative direction keys
  static int keyFire = -26;
  static int keyAltUp = -59;
  static int keyAltDown = -60;
  static int keyAltLeft = -61;
  static int keyAltRight = -62;
  static int keyNavUp = -1;
  static int keyNavDown = -4;
  static boolean dragging = false;
  static boolean editMode = false;
  static Image backBuffer;
  static boolean needRedraw;
  static boolean menuOpen2;
  static int modeIndex;
  static int animFrames;
  static boolean cursorMoved = false;
  static boolean keyHeld = false;
  static boolean editMode2 = false;
  static byte[] fontBuffer;
  static Image mainImage;
  static int gridLeft = 4;
  static int gridOriginY = 18;
  static int lastPointerX;
  static int lastPointerY;
  static int itemIndex;
  static String pendingCommand;
  static int stepSize = 1;
  static int cellsPerRow;
  static int cellsPerCol;
  static int cellsPerRow2;
  static int gridRows;
  static int maskOriginX;
  static int maskOriginY;
  static int[] intTable;
  public boolean pendingRelease = false;
  int pointerAction;
  boolean firstPress = true;
  // Timer that drives auto-repeat while a key is held
  Timer repeatTimer;
  KeyHoldTask repeatTask;
  static int heldKey = 0;
  static boolean holdMode = false;
  static int holdTicks;

  /**
   * Re-sends the held key on every timer tick, optionally after a hold delay.
   */
  static class KeyHoldTask extends TimerTask {

    private final PaintCanvas3 outer;

    KeyHoldTask(final PaintCanvas3 outer) {
      this.outer = outer;
    }

    public void run() {
      if (delayedRepeat) {
        delayedRepeat = false;
        holdTicks++;
        if (PaintCanvas3.holdEnabled & holdTicks > 0 & holdTicks < PaintCanvas3.repeatLimit) {
          delayedRepeat = true;
          return;
        }

        outer.keyPressed(heldKey);
      }
    }
  }

  public void drawSwatches(Graphics g) {
    if (!compactMode) {
      int s = cursorIcons[0].getWidth() / 5;
      int x = canvasWidth - 8 - s * 2;
      int y = canvasHeight - s;
      g.setColor(paletteColor(colorIndex));
      g.fillRect(x, y, s - 1, s / 2 - 2);
      g.setColor(160, 160, 255);
      g.drawRect(x - 1, y - 1, s, s / 2 - 1);
      g.setColor(paletteColor(altColor));
      g.fillRect(x, canvasHeight - s / 2 - 1, s - 1, s / 2 - 2);
      g.setColor(160, 160, 255);
      g.drawRect(x - 1, canvasHeight - s / 2 - 2, s, s / 2 - 1);
    }
  }

  public boolean isAtGridEdge() {
    return cursorCol == cellsPerRow - 1 | cursorCol == 0
        | cursorRow == cellsPerCol - 1
        | cursorRow == 0;
  }

  public boolean isOutOfGrid() {
    return cursorCol >= cellsPerRow2 | cursorCol < 0 | cursorRow >= gridRows | cursorRow < 0;
  }

  public void stopRepeat() {
    if (holdMode) {
      try {
        repeatTimer.cancel();
      } catch (Exception ex) {
      }

      repeatTimer = null;
      holdMode = false;
    }
  }

  public void keyReleased(int keyCode) {
    keyHeld = false;
    stopRepeat();
  }

  /**
   * Holding '#' in edit mode leaves edit mode; holding any key other than
   * '#' or '*' starts the auto-repeat timer.
   */
  public void keyRepeated(int keyCode) {
    if (keyCode == Canvas.KEY_POUND && editMode) {
      repaintTask.cancel();
      editMode = !editMode;
      pendingCommand = "";
      try {
        Class.forName("com.siemens.mp.game.Light");
        Backlight.keepOn();
      } catch (Exception ex) {
      }

      repaint();
      serviceRepaints();
    }

    else if (keyCode != Canvas.KEY_POUND & keyCode != Canvas.KEY_STAR & !holdMode) {
      heldKey = keyCode;
      holdMode = true;
      repeatTimer = new Timer();
      repeatTask = new KeyHoldTask(this);
      holdTicks = 0;
      repeatTimer.schedule(repeatTask, 100, 100);
    }
  }

  // Copies the bundled font resource to the font folder on the file system
  public void loadFont(String fontName) {
    new FileOps();
    InputStream s = fontName.getClass().getResourceAsStream("/tallavex/"
        + fontName + ".png");
    try {
      int i;
      if (FileOps.rootPath.indexOf("/") == -1) {
        i = FileOps.open(FileOps.rootPath + "/"
            + Config.getImgDirName() + "/Fonts/" + fontName + ".pcf");
      }

      else {
        i = FileOps.open(FileOps.rootPath
            + Config.getImgDirName() + "/Fonts/" + fontName + ".pcf");
      }

      int r;
      fontBuffer = new byte[768];
      for (r = s.read(fontBuffer); r > 0; r = s.read(fontBuffer)) {
        FileOps.write(i, fontBuffer, 0, r);
      }
      FileOps.close(i);
    } catch (IOException ioex) {
    }

  }

  // Dilates the mask with a round brush, then paints the set pixels
  public void renderBrushStroke() {
    PixelGrid.load(backBuffer);
    brushMask = new byte[maskWidth][maskHeight];
    for (int b = 0; b < maskHeight; b++) {
      for (int a = 0; a < maskWidth; a++) {
        brushMask[a][b] = (byte) PixelGrid.get(maskOriginX + a,
            maskOriginY + b);
      }
    }

    int radius = brushSize2 / 2;
    int diam = brushSize2 - radius;
    for (int b = 0; b < maskHeight; b++) {
      for (int a = 0; a < maskWidth; a++) {
        if (PixelGrid.get(maskOriginX + a, maskOriginY + b) == 1) {
          for (int q = -radius; q < diam; q++) {
            for (int p = -radius; p < diam; p++) {
              boolean inCircle = (p * p + q * q) * 4 <= brushSize2 * brushSize2;
              if (inCircle & a + p >= 0 & a + p < maskWidth & b + q >= 0
                  & b + q < maskHeight) {
                brushMask[a + p][b + q] = 1;
              }
            }
          }
        }
      }
    }

    // Write the dilated mask back
    for (int b = 0; b < maskHeight; b++) {
      for (int a = 0; a < maskWidth; a++) {
        PixelGrid.set(maskOriginX + a, maskOriginY + b,
            brushMask[a][b]);
      }
    }

    Graphics g = mainImage.getGraphics();
    int framePixel = tallavex.PaintCanvas3.paletteColor(colorIndex);
    for (int b = maskOriginY; b < maskOriginY + maskHeight; b++) {
      for (int a = maskOriginX; a < maskOriginX + maskWidth; a++) {
        if (PixelGrid.get(a, b) != 0) {
          if (colorByGrid) {
            tallavex.PaintCanvas3.setPixel(a, b, colorIndex);
          }

          if (brushMode == 0) {
            g.setColor(framePixel);
            g.fillRect(a, b, 1, 1);
          } else {
            tallavex.PaintCanvas3.setPixel(a, b,
                Board.blendColors(colorIndex,
                    tallavex.PaintCanvas3.getPixel(a, b),
                    brushMode));
          }
        }
      }
    }
  }

  public void pointerReleased(int x, int y) {
    pointerHeld = false;
    dragging = false;
    pointerAction = Draw.keyAt(x, y);
    if (pointerAction == 1000000 & editMode2 | editMode2 & pendingRelease) {
      pendingRelease = false;
      return;
    }

    if (Draw.keyAt(x, y) == 2000000) {
      KeyMapper.repaintRequested = true;
      repaint();
      serviceRepaints();
    }

    if (!editMode) {
      if (x >= gridLeft & x < (gridLeft + cellsPerRow2 * zoom)
          & y >= gridOriginY & y < (gridOriginY + gridRows
              * zoom)) {
        cursorCol = (x - gridLeft) / zoom;
        cursorRow = (y - gridOriginY) / zoom;
        keyPressed(colorLimit);
        keyPressed(53);
        dragging = false;
        cursorMoved = true;
        repaint();
        serviceRepaints();
        if (iconIndex == 12) {
          animFrames = 0;
        }
      }

      else {
        keyReleased(pointerAction);
      }
    }
  }

  public void pointerPressed(int x, int y) {
    dragging = false;
    lastPointerX = x;
    lastPointerY = y;
    pointerAction = Draw.keyAt(x, y);
    if (pointerAction == 1000000 & editMode2 | editMode2 & !firstPress) {
      if (editMode2 & !firstPress) {
        pendingRelease = true;
      }

      firstPress = !firstPress;

      needRedraw = true;
      repaint();
      serviceRepaints();
      return;
    }

    // Taps on the menu bar act as the soft keys
    if (menuOpen2 & x < canvasWidth & y < canvasHeight) {
      int t = canvasHeight - Draw.lineHeight();
      if (y >= t & x < 2 * canvasWidth / 5) {
        keyPressed(keyNavUp);
        keyReleased(keyNavUp);
      }

      else if (y >= t & x > 4 * canvasWidth / 5) {
        keyPressed(keyNavDown);
        keyReleased(keyNavDown);
      }

      else if (y >= t) {
        keyPressed(keyFire);
        keyReleased(keyFire);
      }

      return;
    }

    if (editMode & pointerAction == 35) {
      lastKeyTime = System.currentTimeMillis();
      pointerHeld = true;
    }

    if (!editMode) {
      // A tap inside the grid moves the cursor to the tapped cell
      if (pointerAction == 1000000 & x >= gridLeft
          & x < (gridLeft + cellsPerRow2 * zoom)
          & y >= gridOriginY
          & y < (gridOriginY + gridRows * zoom)) {
        cursorCol = (x - gridLeft) / zoom;
        cursorRow = (y - gridOriginY) / zoom;
        keyPressed(colorLimit);
        cursorMoved = true;
        repaint();
        serviceRepaints();
      }

      else {
        if (pointerAction > 48 & pointerAction <= 57
            & pointerAction != 53
            | editMode2
            & (pointerAction == keyAltLeft | pointerAction == keyAltRight
                | pointerAction == keyAltUp | pointerAction == keyAltDown)) {
          keyPressed(pointerAction);
          keyRepeated(pointerAction);
        }

        else {
          keyPressed(pointerAction);
        }

      }
    }
  }

  public void pointerDragged(int x, int y) {
    if (!editMode & !editMode2) {
      if (x >= gridLeft & x < (gridLeft + cellsPerRow2 * zoom)
          & y >= gridOriginY & y < (gridOriginY + gridRows
              * zoom)) {
        areaX = cursorCol;
        areaY = cursorRow;
        cursorCol = (x - gridLeft) / zoom;
        cursorRow = (y - gridOriginY) / zoom;
        if (cursorCol != areaX | cursorRow != areaY) {
          if (iconIndex < 3 | iconIndex == 12) {
            dragging = true;
            keyPressed(53);
            cursorMoved = true;
            repaint();
            serviceRepaints();
          }

          else {
            dragging = true;
            keyPressed(colorLimit);
          }

        }
      }

      else {
        dragging = false;
      }
    }
  }

    static boolean drawOverlay = false;
    static int fillMode = 1;
    static int cornerRadius = 0;
    static boolean charPending = false;
    static boolean centerMode = false;
    static boolean longPressActive = false;
    static boolean showTips = true;
    static boolean shapeFigures = true;
    static boolean antiAlias = false;
    static boolean hintVisible = true;
    static boolean fontLoaded;

    // ── Управление ───────────────────────────────────────────────

    static int keyCancel     = -12;
    static int keyToggleStroke = -11;
    static int keySelect    = -23;
    static int keySoftAlt   = -20;
    static int keyDialAlt        = -13;
    static int keyDialAlt2       = -14;

    static int offsetX2  = 0;
    static int offsetY2  = 0;
    static int contentW     = 0;
    static int contentH     = 0;
    static Image   blankImage    = Image.createImage(1, 1);
    static boolean fitImage     = false;
    static boolean zoomFive  = false;
    static boolean previewAlt  = false;
    static boolean originSetting    = false;
    static int originFlag      = 0;
    static boolean clearRequested;
    static int selectedCount;
    static int anchorX;
    static int anchorY;
    static int currentX;
    static int currentY;
    static int fontHeight;
    static int fontIdx;
    static int moveStep;
    static boolean gridHidden = false;
    static boolean draggingFlag;
    static boolean dirtyFlag;
    static boolean showHelpFlag;
    static String pendingCmd = "";
    static boolean menuOpen = false;
    static boolean contentDirty = false;
    static boolean pendingFlush = false;
    static boolean exportRequested = false;
    static int backBufferWidth;
    static boolean hasClip;
    static int lineHeight;
    static byte[] tileBuffer = new byte[350];
    static int[] palette2;
    static int[] pixelBuffer;
    static boolean visibleFlag = false;
    static boolean showWindowFont = false;
    static int repeatKeyCode = 0;
    static boolean delayedRepeat = false;

    public void keyPressed(int i) {
        if (Config.flushEnabled & pendingCmd == "flush") {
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
                    if (i == keyNavDown | i == keyFire) {
                        MessageBox.choice = MessageBox.choiceYes;
                        menuOpen2 = false;
                    }
                    if ((i == keyNavUp | i == keyCancel) & MessageBox.messageIndex == MessageBox.messageCount | (i == keyNavDown | i == keyFire)) {
                        if (pendingCommand == "Выход из проги") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) CanvasHelper.saveSettings(true);
                        }
                        if (pendingCommand == "Авточистка") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) autoClean = !autoClean;
                        }
                        if (pendingCommand == "3D-интерфейс") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) Draw.threeDInterface = !Draw.threeDInterface;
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
                                if (originSetting) originFlag = 1;
                                else originFlag = 0;
                            }
                        }
                        if (pendingCommand == "Шрифт окон") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) {
                                Config.useCustomFont = !Config.useCustomFont;
                                if (Config.useCustomFont) {
                                    PcfFont.select(Config.fontPath);
                                    textHeight = PcfFont.height();
                                    fontHeight = textHeight;
                                    textHeight = textHeight;
                                } else {
                                    fontHeight = Font.getFont(0, 1, 8).getHeight();
                                    textHeight = Font.getFont(0, 1, 8).getHeight();
                                    PcfFont.loaded = false;
                                    PcfFont.data = null;
                                }
                                gridOriginY = Draw.lineHeight() + 5;
                                if (!compactMode) {
                                    cellsPerRow = (canvasWidth - 8) / zoom;
                                    cellsPerRow2 = (canvasWidth - 8) / zoom;
                                    cellsPerCol = (canvasHeight - Draw.lineHeight() * 2 - 12) / zoom;
                                    gridRows = (canvasHeight - Draw.lineHeight() * 2 - 12) / zoom;
                                } else if (hintVisible) {
                                    cellsPerRow = (canvasWidth - 8) / zoom;
                                    cellsPerRow2 = cellsPerRow;
                                    cellsPerCol = (canvasHeight - 8 - Draw.lineHeight()) / zoom;
                                    gridRows = cellsPerCol;
                                } else {
                                    cellsPerRow = canvasWidth / zoom;
                                    cellsPerRow2 = cellsPerRow;
                                    cellsPerCol = canvasHeight / zoom;
                                    gridRows = cellsPerCol;
                                }
                                CanvasHelper.clampView();
                                needRedraw = true;
                                dirtyFlag = true;
                            }
                        }
                        if (pendingCommand == "Извлечь FP") {
                            pendingCommand = "";
                            if (MessageBox.choice == MessageBox.choiceYes) {
                                if (FileOps.rootPath.indexOf("/") == -1) {
                                    try {
                                        new FileOps();
                                        // A negative exists result makes the code create the
                                        // variant folder and then its Fonts subfolder. Each
                                        // creation has its own catch, so a failure on the parent
                                        // (for example, because it already exists) still lets the
                                        // Fonts folder be attempted.
                                        if (FileOps.exists(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts") < 0) {
                                            try {
                                                new FileOps();
                                                FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName());
                                            } catch (Exception e) {
                                            }
                                            try {
                                                new FileOps();
                                                FileOps.makeDirectory(FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts");
                                            } catch (Exception e2) {
                                            }
                                        }
                                    } catch (Exception e3) {
                                    }
                                    // The browser path is set even when the checks or creations failed.
                                    // Later writes then fail individually, not here.
                                    FileBrowserCanvas.currentPath = FileOps.rootPath + "/" + Config.getImgDirName() + "/Fonts/";
                                } else {
                                    try {
                                        new FileOps();
                                        if (FileOps.exists(FileOps.rootPath + Config.getImgDirName() + "/Fonts") < 0) {
                                            try {
                                                new FileOps();
                                                FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName());
                                            } catch (Exception e4) {
                                            }
                                            try {
                                                new FileOps();
                                                FileOps.makeDirectory(FileOps.rootPath + Config.getImgDirName() + "/Fonts");
                                            } catch (Exception e5) {
                                            }
                                        }
                                    } catch (Exception e6) {
                                    }
                                    FileBrowserCanvas.currentPath = FileOps.rootPath + Config.getImgDirName() + "/Fonts/";
                                }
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
                        if (pendingCommand == "Фото(MIDP2)15") pendingCommand = "Фото(MIDP2)18";
                        // For this step, the answer (turn the photo a quarter turn) is stored in
                        // rotateImport, and only the last message page moves the flow on.
                        if ((pendingCommand == "Фото(MIDP2)3") & MessageBox.messageIndex == MessageBox.messageCount) {
                            pendingCommand = "Фото(MIDP2)4";
                            rotateImport = MessageBox.choice == MessageBox.choiceYes;
                        }
                        if (pendingCommand == "Разбор шрифта15") pendingCommand = "Разбор шрифта18";
                        if (pendingCommand == "Выбрали стиль15") pendingCommand = "Выбрали стиль18";
                        menuOpen2 = false;
                        needRedraw = true;
                        repaint();
                        serviceRepaints();
                    }
                    // Before the last page, the "No" keys turn to the next page.
                    if ((i == keyNavUp | i == keyCancel) & MessageBox.messageIndex < MessageBox.messageCount) {
                        MessageBox.messageIndex++;
                        repaint();
                        serviceRepaints();
                    }
                } else {
                    // ── Режим курсора ──────────────────────────────────────
                    if (keyHeld) holdCount++;
                    else holdCount = 0;
                    if (charPending) {
                        charPending = false;
                        needRedraw = true;
                    }
                    // Held keys move the cursor faster the longer they are held
                    if (holdMode & (iconIndex < 1 | iconIndex > 2 | iconIndex == 1 & !gridHidden)) {
                        moveStep = (holdTicks - PaintCanvas3.repeatLimit) / 3 + 1;
                        if (moveStep < 1) moveStep = 1;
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
                        if (i == Canvas.KEY_NUM2) i = keyAltUp;
                        else if (i == keyAltUp) i = Canvas.KEY_NUM2;
                        if (i == Canvas.KEY_NUM8) i = keyAltDown;
                        else if (i == keyAltDown) i = Canvas.KEY_NUM8;
                        if (i == Canvas.KEY_NUM4) i = keyAltLeft;
                        else if (i == keyAltLeft) i = Canvas.KEY_NUM4;
                        if (i == Canvas.KEY_NUM6) i = keyAltRight;
                        else if (i == keyAltRight) i = Canvas.KEY_NUM6;
                    }
                    if (i == keyFire) i = Canvas.KEY_NUM5;
                    if (i == colorLimit) {
                        showHelpFlag = false;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == Canvas.KEY_NUM1) {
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
                    if (i == Canvas.KEY_NUM2) {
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
                    if (i == Canvas.KEY_NUM3) {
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
                    if (i == Canvas.KEY_NUM4) {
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
                    if (i == Canvas.KEY_NUM6) {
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
                    if (i == Canvas.KEY_NUM7) {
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
                    if (i == Canvas.KEY_NUM8) {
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
                    if (i == Canvas.KEY_NUM9) {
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
                    if (i == Canvas.KEY_NUM5) {
                        contentDirty = true;
                        if (iconIndex < 3) {
                            CanvasHelper.backupBuffers();
                            if (iconIndex == 1) {
                                if (!gridHidden) gridHidden = true;
                                else gridHidden = false;
                            }
                            if (iconIndex == 0) {
                                if (brushMode > 0) setPixel(cursorCol + originX, cursorRow + originY, Board.blendColors(colorIndex, getPixel(cursorCol + originX, cursorRow + originY), brushMode));
                                else {
                                    setPixel(cursorCol + originX, cursorRow + originY, colorIndex);
                                    if (colorByGrid) CanvasHelper.fillPaletteRect(cursorCol + originX, cursorRow + originY, pixelGrid[cursorCol + originX][cursorRow + originY], 1, 1);
                                }
                            }
                        }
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
                                    if (!antiAlias) gfx.drawArc(anchorX, anchorY, currentX - anchorX, currentY - anchorY, 0, 360);
                                    else drawSmoothOutline(gfx, anchorX, anchorY, currentX - anchorX, currentY - anchorY, 0, 360);
                                }
                                if (iconIndex == 7) {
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
                                    else drawSmoothFill(gfx, anchorX, anchorY, currentX - anchorX, currentY - anchorY, 0, 360);
                                }
                                if (iconIndex == 8) {
                                    gfx.setStrokeStyle(strokeStyle);
                                    if (!antiAlias) gfx.drawArc(anchorX - Math.abs(currentX - anchorX), anchorY - Math.abs(currentY - anchorY), 2 * Math.abs(currentX - anchorX), 2 * Math.abs(currentY - anchorY), 0, 360);
                                    else drawSmoothOutline(gfx, anchorX - Math.abs(currentX - anchorX), anchorY - Math.abs(currentY - anchorY), 2 * Math.abs(currentX - anchorX), 2 * Math.abs(currentY - anchorY), 0, 360);
                                }
                                if (iconIndex == 9) {
                                    if (!antiAlias) gfx.fillArc(anchorX - Math.abs(currentX - anchorX), anchorY - Math.abs(currentY - anchorY), 2 * Math.abs(currentX - anchorX) + 1, 2 * Math.abs(currentY - anchorY) + 1, 0, 360);
                                    else drawSmoothFill(gfx, anchorX - Math.abs(currentX - anchorX), anchorY - Math.abs(currentY - anchorY), 2 * Math.abs(currentX - anchorX) + 1, 2 * Math.abs(currentY - anchorY) + 1, 0, 360);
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
                                if (iconIndex == 12) {
                                    gfx.setStrokeStyle(strokeStyle);
                                    gfx.drawLine(anchorX, anchorY, currentX, currentY);
                                    animFrames = 1;
                                    anchorX = areaX + originX;
                                    anchorY = areaY + originY;
                                }
                                gfx.setStrokeStyle(0);
                                if (brushSize2 > 1) {
                                    renderBrushStroke();
                                } else if (brushMode == 0) {
                                    Board.fillSelectedPixels();
                                } else {
                                    Board.blendSelection(colorIndex);
                                }
                                needRedraw = true;
                            } else if (animFrames == 0) {
                                animFrames = 1;
                                anchorX = areaX + originX;
                                anchorY = areaY + originY;
                                contentDirty = true;
                            }
                        }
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
                                else if (brushMode == 0) Board.fillSelectedPixels();
                                else Board.blendSelection(colorIndex);
                                needRedraw = true;
                            }
                        }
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
                        // Tool 14 opens the text canvas and clears the redraw flags, so this
                        // canvas does not paint again on the way out.
                        if (iconIndex == 14) {
                            dirtyFlag = false;
                            needRedraw = false;
                            keyReleased(2000000);
                            showScreen(new PaintCanvas5());
                            return;
                        }
                        repaint();
                        serviceRepaints();
                    }
                    if (i == keyNavUp) {
                        if (selectedCount > 0) {
                            colorIndex = (byte) (255 - colorIndex);
                            contentDirty = true;
                            repaint();
                            serviceRepaints();
                        } else {
                            if (colorByGrid) {
                                ColorPickerCanvas.foregroundIndex = toUnsigned(colorIndex);
                                ColorPickerCanvas.backgroundIndex = toUnsigned(altColor);
                            } else if (!ColorPickerCanvas.sliderMode) {
                                ColorPickerCanvas.foregroundIndex = ColorPickerCanvas.savedForeground;
                                ColorPickerCanvas.backgroundIndex = ColorPickerCanvas.savedBackground;
                            }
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
                        CanvasHelper.swapBuffers();
                        clearRequested = true;
                        needRedraw = true;
                        repaint();
                        serviceRepaints();
                    }
                    if (i == Canvas.KEY_NUM0) {
                        PaintCanvas6.mode = 1;
                        needRedraw = true;
                        keyReleased(2000000);
                        showScreen(new PaintCanvas6());
                        return;
                    }
                    if (i == keyCancel | i == keyDialAlt2 | Config.systemType == "-=Motorola=-" & i == keySelect) {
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
                        if (animFrames != 0) {
                            animFrames = 0;
                        }
                        draggingFlag = true;
                        PaintEditorCanvas.tabIndex = 0;
                        keyReleased(2000000);
                        showScreen(new PaintEditorCanvas());
                        return;
                    }
                    if (i == Canvas.KEY_STAR & selectedCount == 0) {
                        draggingFlag = true;
                        PaintEditorCanvas.tabIndex = 1;
                        keyReleased(2000000);
                        showScreen(new PaintEditorCanvas());
                        return;
                    }
                    if (i == Canvas.KEY_POUND) {
                        draggingFlag = true;
                        PaintEditorCanvas.tabIndex = 2;
                        keyReleased(2000000);
                        showScreen(new PaintEditorCanvas());
                        return;
                    }
                    if (Config.systemType == "-=Siemens=-" & (i == keySoftAlt | i == keyDialAlt)) {
                        pendingCommand = "Фото";
                        repaint();
                        serviceRepaints();
                    }
                }
            } else {

                // ── Скролл/зум ─────────────────────────────────────────
                if (!inMenu) {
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
                    if (i == Canvas.KEY_STAR) {
                        zoomFive = !zoomFive;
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
                    if (i == Canvas.KEY_NUM5 | i == keyFire) {
                        fitImage = !fitImage;
                        if (offsetX2 + contentW < canvasWidth) offsetX2 = canvasWidth - contentW;
                        if (offsetX2 > 0) offsetX2 = 0;
                        if (offsetY2 + contentH < canvasHeight) offsetY2 = canvasHeight - contentH;
                        if (offsetY2 > 0) offsetY2 = 0;
                        repaint();
                        serviceRepaints();
                    }
                    if (contentW > canvasWidth) {
                        if (i == Canvas.KEY_NUM6 | i == keyAltRight) {
                            offsetX2 -= 20;
                            if (offsetX2 + contentW < canvasWidth) offsetX2 = canvasWidth - contentW;
                            repaint();
                            serviceRepaints();
                        }
                        if (i == Canvas.KEY_NUM4 | i == keyAltLeft) {
                            offsetX2 += 20;
                            if (offsetX2 > 0) offsetX2 = 0;
                            repaint();
                            serviceRepaints();
                        }
                    }
                    if (contentH > canvasHeight) {
                        if (i == Canvas.KEY_NUM8 | i == keyAltDown) {
                            offsetY2 -= 20;
                            if (offsetY2 + contentH < canvasHeight) offsetY2 = canvasHeight - contentH;
                            repaint();
                            serviceRepaints();
                        }
                        if (i == Canvas.KEY_NUM2 | i == keyAltUp) {
                            offsetY2 += 20;
                            if (offsetY2 > 0) offsetY2 = 0;
                            repaint();
                            serviceRepaints();
                        }
                    }
                    if (contentH > canvasHeight & contentW > canvasWidth) {
                        if (i == Canvas.KEY_NUM9) {
                            offsetX2 -= 20;
                            if (offsetX2 + contentW < canvasWidth) offsetX2 = canvasWidth - contentW;
                            offsetY2 -= 20;
                            if (offsetY2 + contentH < canvasHeight) offsetY2 = canvasHeight - contentH;
                            repaint();
                            serviceRepaints();
                        }
                        if (i == Canvas.KEY_NUM7) {
                            offsetX2 += 20;
                            if (offsetX2 > 0) offsetX2 = 0;
                            offsetY2 -= 20;
                            if (offsetY2 + contentH < canvasHeight) offsetY2 = canvasHeight - contentH;
                            repaint();
                            serviceRepaints();
                        }
                        if (i == Canvas.KEY_NUM3) {
                            offsetX2 -= 20;
                            if (offsetX2 + contentW < canvasWidth) offsetX2 = canvasWidth - contentW;
                            offsetY2 += 20;
                            if (offsetY2 > 0) offsetY2 = 0;
                            repaint();
                            serviceRepaints();
                        }
                        if (i == Canvas.KEY_NUM1) {
                            offsetX2 += 20;
                            if (offsetX2 > 0) offsetX2 = 0;
                            offsetY2 += 20;
                            if (offsetY2 > 0) offsetY2 = 0;
                            repaint();
                            serviceRepaints();
                        }
                    }
                }
                if (!inMenu & (i == keyCancel | i == keyDialAlt2 | i == Canvas.KEY_POUND | Config.systemType == "-=Motorola=-" & i == keySelect)) {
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

    static class HoldRepeatTask extends TimerTask {
        private final PaintCanvas3 owner;

        HoldRepeatTask(PaintCanvas3 paintCanvas3) {
            this.owner = paintCanvas3;
        }

        public void run() {
            if (delayedRepeat) {
                delayedRepeat = false;
                holdTicks++;
                if (PaintCanvas3.holdEnabled & holdTicks > 0 & holdTicks < PaintCanvas3.repeatLimit) {
                    delayedRepeat = true;
                    return;
                }
                owner.keyPressed(heldKey);
            }
        }
    }

    static class EditRepaintTask extends TimerTask {
        private final PaintCanvas3 owner;

        EditRepaintTask(PaintCanvas3 paintCanvas3) {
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
    static boolean paused = false; static String savedPath = ""; static int tickCount = 0; static boolean holdEnabled = false;
    static boolean guideVisible = true;
    static boolean selectionVisible = true; static int repeatLimit = 5; static int lastKey = -1; static int pendingCount = 0; static int tileCount; static int mainMenuIndex;
    static int keyExtra = -14;
    static boolean colorFlag = false;
    static boolean pendingMask = false;
    static boolean pendingEditB = false;
    static boolean pendingFill = false;
    static boolean featureEnabled = true;
    static boolean cursorVisible = true;
    static boolean batchToggle = false;
    static boolean fontReady = false; static int framePos; static boolean mouseMode = false; static boolean wideMode = false; static boolean zoomLocked = false; static int drawX = 0; static int drawY = 0; static int clipW2 = 0; static int clipH2 = 0; static int previewW; static int previewH; static boolean wrapFlag = false; static int tileSize = 64; static int tileHeight = 64; static boolean useBmpLayout = true; static Random random = new Random(); static Image tempImage; static boolean rebuildNeeded; static boolean dirty; static boolean redrawPending; static boolean symmetryOn; static boolean flipX; static boolean compactMode2; static boolean snapFlag; static boolean invertFlag; static boolean monoFlag; static boolean pendingRefresh; static int anchorIndex; static int selectStart; static int selectEnd; static int scrollRow;
    static String pendingString = ""; static boolean bundleInstalled; static boolean zoomMode; static boolean snapEnabled; static boolean filterFlag = false;
    static boolean[] keyFlags = new boolean[2050]; static Image[] iconCache = new Image[1]; static Image[] iconCache2 = new Image[1];
    static int sizeLimitW;
    static int sizeLimitH;
    static int backBufferHeight;
    static int[][] pixelRgb;
    static byte shadowGrid[][]; static Image clipboardImage; static Image scratchImage; static byte[] savedPalette; static byte[] singleByte = new byte[1]; static byte[] argbBytes = new byte[4]; static Graphics cellGraphics; static Graphics cellGraphics2; static Graphics mainGraphics; static boolean pixelsDirty = false; static boolean colorPickFlag = true; static boolean paintedFlag = false;
    // A second copy of the clipboard with its corners, made by Board.copyBackBuffer.
    static boolean pasteState; static int pasteWidth; static int pasteHeight; static int pasteLeft; static int pasteTop; static int pasteRight; static int pasteBottom; static byte[] pasteData; static byte[][] pasteGrid; static Graphics pasteGraphics;
    static int pointerCount; static int touchIndex;
    static int menuCmdA;
    static int menuCmdB;
    static int menuCmdC;
    static int menuCmdD;
    static int menuCmdE;
    static int menuCmdF;
    static int menuCmdG;
    static int lastOffsetX; static int lastOffsetY; static int fitTop; static int monoBmpDataSize; static int monoBmpFileSize; static int monoBmpRowBytes;
    static int menuCmdH;
    static int menuCmdI;
    static int menuCmdJ;
    static int menuCmdK;
    static int menuCmdL;
    static boolean modalFlag = false;
    static byte monoBmpDataSizeByte;
    static byte monoBmpFileSizeByte;
    static int frameCountA = 0;
    static int frameCountB = 0; static int cellX; static int cellY; static int cellCols; static int cellRows; static int panX; static int panY; static int panW; static int panH; static int canvasW; static int canvasH; static int textHeight; static String filePath; static String pathCache = ""; static String nameCache = ""; static String titleCache = ""; static String labelCache = ""; static byte[] keyBuffer = new byte[350]; static int colorBase; static int effectValue = 0; static int strokeLength = 0; static int hoverIndex = -1; static boolean pasteFloating = false; static Image undoImage; static int prevWidth; static int prevHeight; static int[] rowCache; static int cacheLength; static int rowCacheKey = -1; static int diagCacheKey = -1; static int cachedOffset = -1; static int colCacheKey = -1; static int[] pixelTemp = new int[1]; static boolean rowCacheOn = false; static boolean diagCacheOn = false; static boolean cacheFlagB = false; static boolean columnCacheOn = false; static int cacheHits = 0; static int zoomStep; static byte brushRadius; static int lastDrawX = -1;
    static int lastDrawY = -1;
    static int repeatDelay = 300;
    static boolean isRepeating = false;
    static int lastKeyCode = 0;
    static boolean repeatPending = false;
    int tempSwap;
    int apexX;
    int apexY;
    byte cellByte;
    public boolean exitRequested;
    boolean canRepaint;

    public PaintCanvas3() {
        this.repaintTimer = new Timer();
        this.canRepaint = true;
        this.exitRequested = false;
        try {
            this.setFullScreenMode(true);
        } catch (Exception ex) {
        }
        try {
            canvasWidth = this.getWidth();
            canvasHeight = this.getHeight();
            this.setCommandListener(this);
        } catch (Exception ex2) {
            ex2.printStackTrace();
            // Startup failed: drop the stored data and quit.
            try {
                RecordStore.deleteRecordStore("pcdata");
            } catch (RecordStoreException ex) {
            }

            TallaVex.exit();
        }
    }

    static int packArgb(int a, int r, int g, int b) {
        int alpha = toUnsignedByte(a);
        int red = toUnsignedByte(r);
        int green = toUnsignedByte(g);
        int blue = toUnsignedByte(b);
        return blue + (green << 8) + (red << 16) + (alpha << 24);
    }

    static void resetViewport() {
        maskOriginX = 0;
        maskOriginY = 0;
        maskWidth = colCount;
        maskHeight = gridCols;
    }

    static int packRgb(int r, int g, int b) {
        return b + (g * 256) + (r * 65536);
    }

    static int toUnsignedByte(int i) {
        if (i < 0) {
            i += 256;
        }

        return i;
    }

    static int toUnsigned(int i) {
        if (colorByGrid && i < 0) {
            i += 256;
        }

        return i;
    }

    // Resolves a palette index to RGB when the picture is indexed.
    static int paletteColor(int i) {
        if (colorByGrid) {
            i = toUnsigned(i);
            int B = toUnsigned(palette[(i * 3) + 2]);
            int G = toUnsigned(palette[(i * 3) + 1]) * 256;
            int R = toUnsigned(palette[(i * 3)]) * 65536;
            return B + G + R;
        }

        return i;
    }

    static int invertedColor(int i) {
        int S3 = toUnsigned(palette[(toUnsigned(i) * 3) + 2]);
        int NS3 = 255 - S3;
        int S2 = toUnsigned(palette[(toUnsigned(i) * 3) + 1]);
        int NS2 = (255 - S2) * 256;
        int S = toUnsigned(palette[(toUnsigned(i) * 3)]);
        int NS = (255 - S) * 65536;
        return NS3 + NS2 + NS;
    }

    // Cyan on reddish pixels, red elsewhere, so the cursor stays visible.
    static int contrastColor(int i) {
        int j = 0;
        if (colorByGrid) {
            if ((toUnsigned(palette[toUnsigned(i) * 3]) > 127) & (toUnsigned(palette[(toUnsigned(i) * 3) + 1]) < 128) & (toUnsigned(palette[(toUnsigned(i) * 3) + 2]) < 128)) {
                j = packRgb(0, 255, 255);
            } else {
                j = packRgb(255, 0, 0);
            }
        } else if ((((i & 0xFF0000) >> 16) > 127) & (((i & 0xFF00) >> 8) < 128) & ((i & 0xFF) < 128)) {
            j = packArgb(0, 0, 255, 255);
        } else {
            j = packArgb(0, 255, 0, 0);
        }

        return j;
    }

    static int grayLevel(int i) {
        i = toUnsigned(i);
        return (toUnsigned(palette[i * 3]) + toUnsigned(palette[(i * 3) + 1]) + toUnsigned(palette[(i * 3) + 2])) / 3;
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    static void setPixel(int i, int j, int k) {
        if (colorByGrid) {
            pixelGrid[i][j] = (byte) (k % 256);
        } else {
            cellGraphics.setColor(k);
            cellGraphics.fillRect(i, j, 1, 1);
        }
    }

    static void setRowCacheEnabled(boolean flag) {
        if (flag) {
            rowCacheKey = -1;
            rowCacheOn = true;
        } else {
            rowCacheOn = false;
        }
    }

    static void setColumnCacheEnabled(boolean flag) {
        if (flag) {
            colCacheKey = -1;
            columnCacheOn = true;
        } else {
            columnCacheOn = false;
        }
    }

    static void setDiagCacheEnabled(boolean flag) {
        if (flag) {
            diagCacheKey = -1;
            diagCacheOn = true;
        } else {
            diagCacheOn = false;
        }
    }

    // Reads a pixel, optionally through a cached row or column of the image.
    static int getPixel(int i, int j) {
        if (colorByGrid) {
            return PaintCanvas3.toUnsigned(pixelGrid[i][j]);
        } else if (rowCacheOn) {
            if (rowCacheKey != j) {
                mainImage.getRGB(rowCache, 0, colCount, 0, j, colCount, 1);
                rowCacheKey = j;
            }
            return rowCache[i];
        } else if (columnCacheOn) {
            if (colCacheKey != i) {
                mainImage.getRGB(pixelBuffer, 0, 1, i, 0, 1, gridCols);
                colCacheKey = i;
            }
            return pixelBuffer[j];
        } else {
            mainImage.getRGB(rowCache, 0, 1, i, j, 1, 1);
            return rowCache[0];
        }
    }

    static void setPixelValue(int i, int j, int k) {
        if (colorByGrid) {
            brushMask[i][j] = (byte) k;
        } else {
            pixelRgb[i][j] = k;
        }
    }

    static int getPixelValue(int i, int j) {
        if (colorByGrid) {
            return PaintCanvas3.toUnsigned(brushMask[i][j]);
        } else {
            return pixelRgb[i][j];
        }
    }

    static void allocatePixels(int i, int j) {
        if (colorByGrid) {
            brushMask = new byte[i][j];
        } else {
            pixelRgb = new int[i][j];
        }
    }

    static void freePixels() {
        brushMask = null;
        pixelRgb = null;
    }

    static void setPixelAlt(int red, int green, int blue) {
        if (colorByGrid) {
            backupIndices[red][green] = (byte) (blue % 256);
        } else {
            mainGraphics.setColor(blue);
            mainGraphics.fillRect(red, green, 1, 1);
        }
    }

    static int getCachedPixel(int i, int j) {
        if (colorByGrid) {
            return toUnsigned(backupIndices[i][j]);
        } else if (diagCacheOn) {
            if (diagCacheKey != j) {
                clipboardImage.getRGB(palette2, 0, clipW, 0, j, clipW, 1);
                diagCacheKey = j;
            }
            return palette2[i];
        } else {
            clipboardImage.getRGB(palette2, 0, 1, i, j, 1, 1);
            return palette2[0];
        }
    }

    public int invertColor(int i) {
        if (colorByGrid) {
            return 255 - i;
        } else {
            return 0xffffff - i;
        }
    }

    // Fills the cells of the brush shape; each bit of the mask is one cell.
    static void fillBrushDots(Graphics graphics, int x, int y, int cellSize) {
        // Loops over the (2r + 1) square around (x, y), where cellSize is one cell in pixels.
        for (int dx = -brushRadius; dx < brushRadius + 1; dx++) {
            for (int dy = -brushRadius; dy < brushRadius + 1; dy++) {
                // Bit index of offset (dx, dy) is (dx + r) + (dy + r) * (2r + 1), r being
                // brushRadius, so the mask is read row by row from the low bit. With r = 1 the 3x3
                // shape uses bits 0 to 8 and the centre is bit 4. An int mask holds at most 32
                // cells, which covers r up to 2 (25 bits).
                if (((zoomStep >> (dx + brushRadius + ((dy + brushRadius) * ((brushRadius * 2) + 1))) & 1) == 1)) {
                    graphics.fillRect((x + dx) * cellSize, (y + dy) * cellSize, cellSize, cellSize);
                }
            }
        }
    }

    public void paint2(Graphics graphics) {
        int viewX = areaX;
        int viewY = areaY;
        if (!draggingFlag) {
            if ((iconIndex == 2) && ((lastDrawX != cursorCol + originX) | (lastDrawY != cursorRow + originY))) {
                CanvasHelper.backupBuffers();
                setPixel(cursorCol + originX, cursorRow + originY, invertColor(getPixel(cursorCol + originX, cursorRow + originY)));
                if (colorByGrid) {
                    CanvasHelper.fillPaletteRect(cursorCol + originX, cursorRow + originY, pixelGrid[cursorCol + originX][cursorRow + originY], 1, 1);
                }
                lastDrawX = cursorCol + originX;
                lastDrawY = cursorRow + originY;
            }
            if (((iconIndex == 1) & gridHidden)) {
                CanvasHelper.backupBuffers();
                if (brushMode > 0) {
                    setPixel(cursorCol + originX, cursorRow + originY, Board.blendColors(colorIndex, getPixel(cursorCol + originX, cursorRow + originY), brushMode));
                } else {
                    setPixel(cursorCol + originX, cursorRow + originY, colorIndex);
                    if (colorByGrid) {
                        CanvasHelper.fillPaletteRect(cursorCol + originX, cursorRow + originY, pixelGrid[cursorCol + originX][cursorRow + originY], 1, 1);
                    }
                }
            }
        }
        if (((gridCols == 32) & (colCount == 32) & compactMode2)) {
            if (viewX < 16) {
                cursorOffsetX = 0;
            } else {
                cursorOffsetX = 3;
            }
            if (viewY < 16) {
                cursorOffsetY = 0;
            } else {
                cursorOffsetY = 3;
            }
        } else {
            cursorOffsetX = 0;
            cursorOffsetY = 0;
        }
        int pictureX = viewX + originX;
        int pictureY = viewY + originY;
        graphics.clipRect(gridLeft, gridOriginY, cursorOffsetX + (cellsPerRow2 * zoom), cursorOffsetY + (gridRows * zoom));
        if ((((!(((shapeFigures & (animFrames > 0)) & !paintedFlag)) & !paused) & !dragging))) {
            for (int dx = -brushRadius; dx < brushRadius + 1; dx++) {
                for (int dy = -brushRadius; dy < brushRadius + 1; dy++) {
                    if ((((((pictureX + dx < colCount) & (pictureY + dy < gridCols)) & (pictureX + dx > -1)) & (pictureY + dy > -1)))) {
                        int clr = 0;
                        if (colorByGrid) {
                            clr = paletteColor(pixelGrid[pictureX + dx][pictureY + dy]);
                        } else {
                            clr = getPixel(pictureX + dx, pictureY + dy);
                        }
                        graphics.setColor(clr);
                        graphics.fillRect(gridLeft + ((viewX + dx) * zoom) + cursorOffsetX, gridOriginY + ((viewY + dy) * zoom) + cursorOffsetY, zoom, zoom);
                    }
                }
            }
        }
        if (((gridCols == 32) & (colCount == 32) & compactMode2)) {
            if (cursorCol < 16) {
                cursorOffsetX = 0;
            } else {
                cursorOffsetX = 3;
            }
            if (cursorRow < 16) {
                cursorOffsetY = 0;
            } else {
                cursorOffsetY = 3;
            }
            if ((drawOverlay & (zoom > 1))) {
                Board.drawGridLines(graphics, gridLeft, gridOriginY, 16, 16, 0, 0);
                Board.drawGridLines(graphics, gridLeft + 3 + (16 * zoom), gridOriginY + 3 + (16 * zoom), 16, 16, 16, 16);
                Board.drawGridLines(graphics, gridLeft + 3 + (16 * zoom), gridOriginY, 16, 16, 16, 0);
                Board.drawGridLines(graphics, gridLeft, gridOriginY + 3 + (16 * zoom), 16, 16, 0, 16);
            }
        } else {
            if ((drawOverlay & (zoom > 1))) {
                Board.drawGridLines(graphics, gridLeft, gridOriginY, cellsPerRow2, gridRows, originX, originY);
            }
            CanvasHelper.drawGuides(graphics, gridLeft, gridOriginY, cellsPerRow2, gridRows, originX, originY, zoom);
            cursorOffsetX = 0;
            cursorOffsetY = 0;
        }
        if (!dragging) {
            graphics.setColor(contrastColor(getPixel(cursorCol + originX, cursorRow + originY)));
            for (int dx = -brushRadius; dx < brushRadius + 1; dx++) {
                for (int dy = -brushRadius; dy < brushRadius + 1; dy++) {
                    if ((((((cursorCol + dx < cellsPerRow2) & (cursorRow + dy < gridRows)) & (cursorCol + dx > -1)) & (cursorRow + dy > -1)) && (((zoomStep >> (dx + brushRadius + ((dy + brushRadius) * ((brushRadius * 2) + 1))) & 1) == 1)))) {
                        graphics.fillRect(gridLeft + ((cursorCol + dx) * zoom) + cursorOffsetX, gridOriginY + ((cursorRow + dy) * zoom) + cursorOffsetY, zoom, zoom);
                    }
                }
            }
        }
        if (animFrames > 0) {
            cursorOffsetX = 0;
            cursorOffsetY = 0;
            if (compactMode2) {
                if (anchorX > 15) {
                    cursorOffsetX = 3;
                }
                if (anchorY > 15) {
                    cursorOffsetY = 3;
                }
            }
            graphics.setColor(contrastColor(getPixel(anchorX, anchorY)));
            graphics.fillRect(gridLeft + (anchorX * zoom) + cursorOffsetX - (originX * zoom), gridOriginY + (anchorY * zoom) + cursorOffsetY - (originY * zoom), zoom, zoom);
            if (animFrames == 2) {
                cursorOffsetX = 0;
                cursorOffsetY = 0;
                if (compactMode2) {
                    if (currentX > 15) {
                        cursorOffsetX = 3;
                    }
                    if (currentY > 15) {
                        cursorOffsetY = 3;
                    }
                }
                graphics.setColor(contrastColor(getPixel(currentX, currentY)));
                graphics.fillRect(gridLeft + (currentX * zoom) + cursorOffsetX - (originX * zoom), gridOriginY + (currentY * zoom) + cursorOffsetY - (originY * zoom), zoom, zoom);
            }
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        int i2 = cursorIcons[0].getWidth() / 5;
        if (!compactMode) {
            graphics.setColor(196, 196, 196);
            graphics.fillRect(2, canvasHeight - 2 - fontHeight, (canvasWidth - 7 - i2 - i2 - 11 - 2), fontHeight + 1);
            Draw.drawText(graphics, new StringBuffer().append(Integer.toString(cursorCol + originX + originFlag)).append(";").append(Integer.toString(cursorRow + originY + originFlag)).toString(), canvasWidth - 7 - i2 - i2 - 11, canvasHeight - 2, 40, 0, 0, 0, true);
            if (canvasWidth > 175) {
                Draw.drawText(graphics, new StringBuffer().append(Integer.toString(colCount)).append("x").append(Integer.toString(gridCols)).toString(), 2, canvasHeight - 2, 36, 0, 0, 0, true);
            }
            if (selectedCount == 2) {
                graphics.setColor(196, 196, 196);
                graphics.fillRect(((canvasWidth - Draw.textWidth(new StringBuffer().append(StringTable.getString(34)).append(Integer.toString(1 + ((4 * (cursorRow + originY)) / gridCols))).toString())) - 5), gridOriginY + 1, Draw.textWidth(new StringBuffer().append(StringTable.getString(34)).append(Integer.toString(1 + ((4 * (cursorRow + originY)) / gridCols))).toString()) + 5, fontHeight + 1);
                if (!compactMode2) {
                    Draw.drawText(graphics, new StringBuffer().append(StringTable.getString(34)).append(Integer.toString(1 + ((4 * (cursorRow + originY)) / gridCols))).toString(), canvasWidth - 3, gridOriginY + 1, 24, 0, 0, 0, true);
                } else {
                    Draw.drawText(graphics, new StringBuffer().append(StringTable.getString(34)).append(Integer.toString((((cursorCol / 16) * 2) + (cursorRow / 16) + 1))).toString(), canvasWidth - 3, gridOriginY + 1, 24, 0, 0, 0, true);
                }
            }
        } else if (hintVisible) {
            Draw.drawValueLine(graphics, new StringBuffer().append(Integer.toString(cursorCol + originX + originFlag)).append(";").append(Integer.toString(cursorRow + originY + originFlag)).append(" x").append(Integer.toString(zoom)).toString(), canvasImage);
            graphics.setColor(paletteColor(colorIndex));
            graphics.fillRect(canvasWidth - 37, 6, 15, 7);
            graphics.setColor(160, 160, 255);
            graphics.drawRect(canvasWidth - 38, 5, 16, 8);
            graphics.setColor(paletteColor(altColor));
            graphics.fillRect(canvasWidth - 19, 6, 15, 7);
            graphics.setColor(160, 160, 255);
            graphics.drawRect(canvasWidth - 20, 5, 16, 8);
        }
    }}
