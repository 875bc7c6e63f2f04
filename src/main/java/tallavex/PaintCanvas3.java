package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PaintCanvas3 extends Canvas implements CommandListener {
    static boolean overlayEnabled = false;
    static int roundCorners = 0;
    static long lastKeyTime = 0L;
    static boolean shape_drawing = true;
    static boolean smoothMode = false;
    static boolean draw_hint = true;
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
    int colorRed = 255;
    int colorGreen = 0;
    int colorBlue = 0;
    int altColorRed = 255;
    int altColorGreen = 0;
    int altColorBlue = 0;
    int swapTemp;
    int shapeX1;
    int shapeY1;
    int shapeX2;
    int shapeY2;
    int shapeX3;
    int shapeY3;

    // Filled ellipse drawn with 1-pixel strips along both axes
    public void drawSmoothFill(Graphics g, int startX, int startY, int width, int height, int bar, int sectionLength) {
        // The half-pixel shift puts the ellipse bounds on pixel centres. For startX 0 and width 5,
        // x0 is 0.5, x1 is 4.5, centerX is 2.5 and radiusX is 2, so the fill covers columns 0 to
        // 4.
        float x0 = startX + 0.5F;
        float y0 = startY + 0.5F;
        float x1 = width - 1.0F + startX + 0.5F;
        float y1 = height - 1.0F + startY + 0.5F;

        // A negative width or height swaps the ends, so the ellipse is always measured from its
        // lower corner.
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

        float centerX = x0 + ((x1 - x0) / 2);
        float centerY = y0 + ((y1 - y0) / 2);
        float radiusX = Math.abs(x1 - x0) / 2;
        float radiusY = Math.abs(y1 - y0) / 2;

        // A radius below 1 skips this pass. That also keeps radiusY * radiusY from being zero in
        // the division below.
        if (Math.floor(radiusY) != 0) {
            // y axis ellipse
            for (int i = 0; i <= radiusY; i++) {
                // This is the ellipse half-width at row offset i, from x = rx * sqrt(1 - i^2 /
                // ry^2). At i equal to radiusY it falls to 0, which leaves a single-pixel strip.
                float perpendicular = (float) Math.sqrt(radiusX * radiusX * (1 - (i * i) / (radiusY * radiusY)));
                float regionOf0 = i;
                // The +0.2 nudge keeps floor from rounding a row that sits exactly on a centre
                // line into the row beside it. The strip width is +1 so that both end pixels are
                // included.
                g.fillRect((int) Math.floor(centerX - perpendicular),
                        (int) Math.floor((centerY + regionOf0 + 0.2F)),
                        (int) Math.floor(centerX + perpendicular) - (int) Math.floor(centerX - perpendicular) + 1, 1);
                g.fillRect((int) Math.floor(centerX - perpendicular),
                        (int) Math.floor((centerY - regionOf0 - 0.2F)),
                        (int) Math.floor(centerX + perpendicular) - (int) Math.floor(centerX - perpendicular) + 1, 1);
            }
        }
        // This is the same pass turned on its side. With a radius under 1 on this axis the pass is
        // skipped, which also avoids dividing by zero.
        if (Math.floor(radiusX) != 0) {
            // x axis ellipse
            for (int i = 0; i <= radiusX; i++) {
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
        float x0 = startX + 0.5F;
        float y0 = startY + 0.5F;
        // Unlike the fill, the width has no -1 here. The extra 0.5 added to the centre and the
        // maxO pulled back from every plotted point move the outline by half a pixel in both
        // directions.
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

        if (Math.floor(radiusY) != 0) {
            // y axis ellipse
            for (int i = 0; i <= radiusY; i++) {
                float perpendicular = (float) Math.sqrt(radiusX * radiusX * (1 - (i * i) / (radiusY * radiusY)));
                float regionOf0 = i;
                // strokeStyle 1 is Graphics.DOTTED, so a dotted outline plots only even steps. Any
                // other style plots every step, because the right-hand term is always true.
                if ((strokeStyle == 1 & i % 2 == 0) | (strokeStyle != 1 & 1 == 1)) {
                    // Each step plots four mirrored points, one in each quadrant of the ellipse.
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
        if (Math.floor(radiusX) != 0) {
            // x axis ellipse
            for (int i = 0; i <= radiusX; i++) {
                float perpendicular = (float) Math.sqrt(radiusY * radiusY * (1 - (i * i) / (radiusX * radiusX)));
                float regionOf = i;
                // Plotting the column-wise pass as well fills the gaps that the row-wise pass
                // leaves where the curve is steep.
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
        // half a zoom cell is added to reach the cell centre. With gridX_start 4, pixel 10, origin
        // 2, zoom 4 and offset 0 the result is 4 + 40 - 8 + 2 = 38.
        shapeX1 = gridX_start + (selected_pixel_x * zoomFactor) + selected_offset_x - (origin_x * zoomFactor)
                + (zoomFactor / 2);
        shapeY1 = gridY_start + (selected_pixel_y * zoomFactor) + selected_offset_y - (origin_y * zoomFactor)
                + (zoomFactor / 2);

        // Calculate shape coordinates
        if (selected_animation != 13) {
            // The cursor end does not subtract the origin, unlike the marked point above.
            shapeX2 = gridX_start + (cursor_x * zoomFactor) + selected_offset_x + (zoomFactor / 2);
            shapeY2 = gridY_start + (cursor_y * zoomFactor) + selected_offset_y + (zoomFactor / 2);
        } else {
            // triangle draw
            shapeX2 = gridX_start + (last_selected_pixel_x * zoomFactor) + selected_offset_x
                    - (origin_x * zoomFactor) + (zoomFactor / 2);
            shapeY2 = gridY_start + (last_selected_pixel_y * zoomFactor) + selected_offset_y
                    - (origin_y * zoomFactor) + (zoomFactor / 2);

            shapeX3 = gridX_start + (cursor_x * zoomFactor) + selected_offset_x + (zoomFactor / 2);
            shapeY3 = gridY_start + (cursor_y * zoomFactor) + selected_offset_y + (zoomFactor / 2);
        }

        if (shape_drawing & !qwertyMode) {

            if (selected_animation == 5) {
                g.setStrokeStyle(strokeStyle);
                g.setColor(paletteColor(selected_color));
                g.drawLine(shapeX1, shapeY1, shapeX2, shapeY2);
                g.setStrokeStyle(Graphics.SOLID);
            }

            if (selected_animation == 6) {
                // drawArc needs a top-left corner and non-negative extents, so the corners are put
                // in order first.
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
                g.setColor(paletteColor(selected_color));

                if (!smoothMode) {
                    g.drawArc(shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1, 0, 360);
                } else {
                    // The last two arguments are passed through to the smooth drawers, which do
                    // not use them.
                    drawSmoothOutline(g, shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1, 0, 360);
                }

                g.setStrokeStyle(Graphics.SOLID);
            }

            if (selected_animation == 7) {
                // The +1 turns the extent inclusive, so that both end cells are filled. Going
                // right from 10 to 14 gives a width of 5.
                if (shapeX2 >= shapeX1) {
                    shapeX2 += 1;
                }
                if (shapeY2 >= shapeY1) {
                    shapeY2 += 1;
                }
                // When dragging backwards the start gets the +1 before the swap. Going from 14
                // back to 10 gives a span of 10 to 15, again a width of 5.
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
                g.setColor(paletteColor(selected_color));
                if (!smoothMode) {
                    g.fillArc(shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1, 0, 360);
                } else {
                    drawSmoothFill(g, shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1, 0, 360);
                }
            }
            if (selected_animation == 8) {
                g.setColor(paletteColor(selected_color));
                g.setStrokeStyle(strokeStyle);
                if (!smoothMode) {
                    // For tools 8 and 9 the first point is the centre and the cursor sets the
                    // radius on each axis. A centre at 20 with the cursor at 25 draws from 15 with
                    // an extent of 10.
                    g.drawArc(shapeX1 - Math.abs(shapeX2 - shapeX1), shapeY1 - Math.abs(shapeY2 - shapeY1),
                            2 * Math.abs(shapeX2 - shapeX1), 2 * Math.abs(shapeY2 - shapeY1), 0, 360);
                } else {
                    drawSmoothOutline(g, shapeX1 - Math.abs(shapeX2 - shapeX1), shapeY1 - Math.abs(shapeY2 - shapeY1),
                            2 * Math.abs(shapeX2 - shapeX1), 2 * Math.abs(shapeY2 - shapeY1), 0, 360);
                }
                g.setStrokeStyle(Graphics.SOLID);
            }
            if (selected_animation == 9) {
                g.setColor(paletteColor(selected_color));
                if (!smoothMode) {
                    // The fill adds 1 to each extent so that the outermost cells on both sides are
                    // covered.
                    g.fillArc(shapeX1 - Math.abs(shapeX2 - shapeX1), shapeY1 - Math.abs(shapeY2 - shapeY1),
                            2 * Math.abs(shapeX2 - shapeX1) + 1, 2 * Math.abs(shapeY2 - shapeY1) + 1, 0, 360);
                } else {
                    drawSmoothFill(g, shapeX1 - Math.abs(shapeX2 - shapeX1), shapeY1 - Math.abs(shapeY2 - shapeY1),
                            2 * Math.abs(shapeX2 - shapeX1) + 1, 2 * Math.abs(shapeY2 - shapeY1) + 1, 0, 360);
                }
            }
            if (selected_animation == 10) {
                g.setColor(paletteColor(selected_color));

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

                // A roundCorners value of 0 means square corners. Any other value is used as both
                // the arc width and the arc height.
                if (roundCorners == 0) {
                    g.drawRect(shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1);
                } else {
                    g.drawRoundRect(shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1, roundCorners, roundCorners);
                }
                g.setStrokeStyle(Graphics.SOLID);
            }
            if (selected_animation == 11) {
                g.setColor(paletteColor(selected_color));
                // This uses the same inclusive-extent rule as the filled ellipse, so a filled
                // rectangle covers both corner cells.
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

                if (roundCorners == 0) {
                    g.fillRect(shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1);
                } else {
                    g.fillRoundRect(shapeX1, shapeY1, shapeX2 - shapeX1, shapeY2 - shapeY1, roundCorners,
                            roundCorners);
                }
            }

            if (selected_animation == 12) {
                g.setColor(paletteColor(selected_color));

                g.setStrokeStyle(strokeStyle);
                g.drawLine(shapeX1, shapeY1, shapeX2, shapeY2);
                g.setStrokeStyle(Graphics.SOLID);
            }

            // triangle drawing
            if (selected_animation == 13) {
                // One marked point shows a rubber-band line to the cursor. Two marked points show
                // the whole triangle.
                if (pointCount == 1) {
                    g.setStrokeStyle(strokeStyle);
                    g.setColor(paletteColor(selected_color));
                    g.drawLine(shapeX1, shapeY1, shapeX3, shapeY3);
                    // Every tool resets the stroke to SOLID afterwards, so that dotted style does
                    // not leak into the rest of the frame.
                    g.setStrokeStyle(Graphics.SOLID);
                } else if (pointCount == 2) {
                    g.setStrokeStyle(strokeStyle);
                    g.setColor(paletteColor(selected_color));
                    g.drawLine(shapeX1, shapeY1, shapeX3, shapeY3);
                    g.drawLine(shapeX1, shapeY1, shapeX2, shapeY2);
                    g.drawLine(shapeX2, shapeY2, shapeX3, shapeY3);
                    g.setStrokeStyle(Graphics.SOLID);
                }
            }
        }
    }

    public void renderScene(Graphics g) {
        if (zoomFactor == 1) {

            // whole image in one view
            if (!(row_count == 32 & col_count == 32 & qwertyMode)) {
                // The flag is cleared right after the refresh, so the buffer is rebuilt only once
                // per change rather than on every paint.
                if (update_grid) {
                    CanvasBuffer.refresh();
                    update_grid = false;
                }

                if (compactMode & draw_hint) {
                    g.setColor(0xc4, 0xc4, 0xc4);
                    g.fillRect(canvas_wd - 23, canvas_ht - 29, 17, 27);
                }
                // The clip limits the image to the visible window. setClip then restores the full
                // canvas, because clipRect only narrows the current clip and every later clip
                // would shrink with it.
                g.clipRect(gridX_start, gridY_start, view_cols, view_rows);
                // Anchor 20 is TOP|LEFT. The image is shifted by the origin so that the
                // scrolled-to pixel lands at the grid start.
                g.drawImage(amap, gridX_start - origin_x, gridY_start - origin_y, 20);
                g.setClip(0, 0, canvas_wd, canvas_ht);

                // grid rectangle
                g.setColor(0xa0, 0xa0, 0xff);
                g.drawRect(gridX_start - 1, gridY_start - 1, view_cols + 1, view_rows + 1);
            }

            // 32x32 image split into four 16x16 quadrants with a 3 pixel gap
            if (row_count == 32 & col_count == 32 & qwertyMode) {
                if (update_grid) {
                    CanvasBuffer.refresh();
                    update_grid = false;
                }

                if (compactMode & draw_hint) {
                    g.setColor(0xc4, 0xc4, 0xc4);
                    g.fillRect(canvas_wd - 23, canvas_ht - 29, 17, 27);
                }

                // Each quadrant is clipped to 16x16 and the clip is reset to the full canvas
                // before the next one. Two clipRect calls in a row would intersect and leave
                // nothing visible.
                g.clipRect(gridX_start, gridY_start, 16, 16);
                g.drawImage(amap, gridX_start, gridY_start, 20);
                g.setClip(0, 0, canvas_wd, canvas_ht);
                g.clipRect(gridX_start + 16 + 3, gridY_start + 16 + 3, 16, 16);
                // The image is moved left and up by 16 so that its pixel 16 lands after the
                // 3-pixel gap. For example, image column 16 is drawn at gridX_start + 19.
                g.drawImage(amap, gridX_start + 16 + 3 - 16, gridY_start + 16 + 3 - 16, 20);
                g.setClip(0, 0, canvas_wd, canvas_ht);
                g.clipRect(gridX_start + 16 + 3, gridY_start, 16, 16);
                g.drawImage(amap, gridX_start + 16 + 3 - 16, gridY_start, 20);
                g.setClip(0, 0, canvas_wd, canvas_ht);
                g.clipRect(gridX_start, gridY_start + 16 + 3, 16, 16);
                g.drawImage(amap, gridX_start, gridY_start + 16 + 3 - 16, 20);
                g.setClip(0, 0, canvas_wd, canvas_ht);

                // frames around the four quadrants
                g.setColor(0xa0, 0xa0, 0xff);
                // Each frame is 17 wide and starts 1 pixel outside its quadrant, so it outlines
                // the quadrant without covering any of its pixels.
                g.drawRect(gridX_start - 1, gridY_start - 1, 17, 17);
                g.drawRect(gridX_start + 16 + 3 - 1, gridY_start - 1, 17, 17);
                g.drawRect(gridX_start - 1, gridY_start + 16 + 3 - 1, 17, 17);
                g.drawRect(gridX_start + 16 + 3 - 1, gridY_start + 16 + 3 - 1, 17, 17);
            }

            g.clipRect(gridX_start, gridY_start, view_cols, view_rows);
            // shape preview and marked points
            if (pointCount > 0) {
                // Pixels past 15 sit in the right or lower quadrants and need the same 3-pixel gap
                // shift as the image.
                selected_offset_x = 0;
                selected_offset_y = 0;
                if (qwertyMode) {
                    if (selected_pixel_x > 15) {
                        selected_offset_x = 3;
                    }
                    if (selected_pixel_y > 15) {
                        selected_offset_y = 3;
                    }
                }

                drawShape(g);

                // The marker colour is chosen against the pixel it covers, so that the marker
                // stays visible.
                g.setColor(contrastColor(getPixel(selected_pixel_x, selected_pixel_y)));

                g.fillRect(gridX_start + selected_pixel_x + selected_offset_x - origin_x, gridY_start
                        + selected_pixel_y + selected_offset_y - origin_y, 1, 1);

                // The second marked pixel recomputes the offsets for its own position, because it
                // may lie in a different quadrant from the first.
                if (pointCount == 2) {
                    selected_offset_x = 0;
                    selected_offset_y = 0;
                    if (qwertyMode) {
                        if (last_selected_pixel_x > 15) {
                            selected_offset_x = 3;
                        }
                        if (last_selected_pixel_y > 15) {
                            selected_offset_y = 3;
                        }
                    }
                    g.setColor(contrastColor(getPixel(last_selected_pixel_x, last_selected_pixel_y)));
                    g.fillRect(gridX_start + last_selected_pixel_x + selected_offset_x - origin_x, gridY_start
                            + last_selected_pixel_y + selected_offset_y - origin_y, 1, 1);
                }
            }
            g.setClip(0, 0, canvas_wd, canvas_ht);

            // Draw the current selected tool
            if (!compactMode) {
                // Anchor 24 is TOP|RIGHT, so the icon hugs the right edge of the canvas, 2 pixels
                // in.
                g.drawImage(toolIcons[selected_tool_icon], canvas_wd - 2, 3, 24);
            }

            // quarter marks along the grid edges
            if (selected_tool_icon == 2 & !qwertyMode) {
                g.clipRect(gridX_start - 1, gridY_start - 1, view_cols + 2, view_rows + 2);
                g.setColor(0, 0, 0);

                // Integer division puts the ticks at multiples of row_count / 4. For 32 rows they
                // fall at offsets 7, 15, 23 and 31 from the grid top. Rows that are not a multiple
                // of 4 lose the remainder.
                g.fillRect(gridX_start + view_cols, gridY_start - 1 + (row_count / 4) - origin_y, 1, 1);
                g.fillRect(gridX_start + view_cols, gridY_start - 1 + (row_count / 4) * 2 - origin_y, 1, 1);
                g.fillRect(gridX_start + view_cols, gridY_start - 1 + (row_count / 4) * 3 - origin_y, 1, 1);
                g.fillRect(gridX_start + view_cols, gridY_start - 1 + (row_count / 4) * 4 - origin_y, 1, 1);

                g.fillRect(gridX_start - 1, gridY_start - 1 + (row_count / 4) - origin_y, 1, 1);
                g.fillRect(gridX_start - 1, gridY_start - 1 + (row_count / 4) * 2 - origin_y, 1, 1);
                g.fillRect(gridX_start - 1, gridY_start - 1 + (row_count / 4) * 3 - origin_y, 1, 1);
                g.fillRect(gridX_start - 1, gridY_start - 1 + (row_count / 4) * 4 - origin_y, 1, 1);

                if (row_count == 32 & col_count == 32) {
                    // For a 32x32 image two extra ticks mark the middle column, at the top and the
                    // bottom.
                    g.fillRect(gridX_start + col_count / 2, gridY_start - 1, 1, 1);
                    g.fillRect(gridX_start + col_count / 2, gridY_start + row_count, 1, 1);
                }

                g.setClip(0, 0, canvas_wd, canvas_ht);
            }

            // cursor colour depends on the pixel under the cursor
            if (colorByGrid) {
                // This indexes the bitmap with the cursor, so the cursor has to stay inside pixels
                // at this point.
                if (pixels[cursor_x][cursor_y] != 0) {
                    g.setColor(colorRed, colorGreen, colorBlue);
                } else {
                    g.setColor(altColorRed, altColorGreen, altColorBlue);
                }
            }

            // The gap offset that the cursor drawing uses is chosen here, from the quadrant the
            // cursor is in.
            if (row_count == 32 & col_count == 32 & qwertyMode) {
                if (cursor_x < 16) {
                    selected_offset_x = 0;
                } else {
                    selected_offset_x = 3;
                }
                if (cursor_y < 16) {
                    selected_offset_y = 0;
                } else {
                    selected_offset_y = 3;
                }

            } else {
                selected_offset_x = 0;
                selected_offset_y = 0;
            }

        } else {

            // zoomed view
            if (!(row_count == 32 & col_count == 32 & qwertyMode)) {
                if (update_grid) {
                    CanvasBuffer.refresh();
                    update_grid = false;
                }

                if (compactMode & draw_hint) {
                    g.setColor(0xc4, 0xc4, 0xc4);
                    g.fillRect(canvas_wd - 23, canvas_ht - 29, 17, 27);
                }
                // In the zoomed view the clip and the frame both scale with zoomFactor, because
                // each image pixel fills a square of zoomFactor by zoomFactor.
                g.clipRect(gridX_start, gridY_start, view_cols * zoomFactor, view_rows * zoomFactor);
                ZoomRenderer.drawTile(g, gridX_start, gridY_start, view_cols, view_rows, origin_x, origin_y);

                if (overlayEnabled) {
                    ZoomRenderer.drawTileOutline(g, gridX_start, gridY_start, view_cols, view_rows, origin_x, origin_y);
                }
                g.setClip(0, 0, canvas_wd, canvas_ht);

                // grid rectangle
                g.setColor(0xa0, 0xa0, 0xff);
                g.drawRect(gridX_start - 1, gridY_start - 1, view_cols * zoomFactor + 1, view_rows
                        * zoomFactor + 1);
            }

            // 32x32 image split into four 16x16 quadrants with a 3 pixel gap
            if (row_count == 32 & col_count == 32 & qwertyMode) {
                if (update_grid) {
                    CanvasBuffer.refresh();
                    update_grid = false;
                }

                if (compactMode & draw_hint) {
                    g.setColor(0xc4, 0xc4, 0xc4);
                    g.fillRect(canvas_wd - 23, canvas_ht - 29, 17, 27);
                }

                ZoomRenderer.drawTile(g, gridX_start, gridY_start, 16, 16, 0, 0);
                // Each tile is placed 16 * zoomFactor plus 3 from the grid start and fed the
                // quadrant's own origin (0 or 16), so the gap stays 3 screen pixels at any zoom.
                ZoomRenderer.drawTile(g, gridX_start + 3 + 16 * zoomFactor, gridY_start + 3 + 16 * zoomFactor, 16, 16, 16, 16);
                ZoomRenderer.drawTile(g, gridX_start + 3 + 16 * zoomFactor, gridY_start, 16, 16, 16, 0);
                ZoomRenderer.drawTile(g, gridX_start, gridY_start + 3 + 16 * zoomFactor, 16, 16, 0, 16);

                if (overlayEnabled) {
                    ZoomRenderer.drawTileOutline(g, gridX_start, gridY_start, 16, 16, 0, 0);
                    ZoomRenderer.drawTileOutline(g, gridX_start + 3 + 16 * zoomFactor, gridY_start + 3 + 16 * zoomFactor, 16, 16, 16, 16);
                    ZoomRenderer.drawTileOutline(g, gridX_start + 3 + 16 * zoomFactor, gridY_start, 16, 16, 16, 0);
                    ZoomRenderer.drawTileOutline(g, gridX_start, gridY_start + 3 + 16 * zoomFactor, 16, 16, 0, 16);
                }

                // frames around the four quadrants
                g.setColor(0xa0, 0xa0, 0xff);
                g.drawRect(gridX_start - 1, gridY_start - 1, 16 * zoomFactor + 1, 16 * zoomFactor + 1);
                g.drawRect(gridX_start + 3 + 16 * zoomFactor - 1, gridY_start - 1, 16 * zoomFactor + 1, 16
                        * zoomFactor + 1);
                g.drawRect(gridX_start - 1, gridY_start + 3 + 16 * zoomFactor - 1, 16 * zoomFactor + 1, 16
                        * zoomFactor + 1);
                g.drawRect(gridX_start + 3 + 16 * zoomFactor - 1, gridY_start + 3 + 16 * zoomFactor - 1, 16
                        * zoomFactor + 1, 16 * zoomFactor + 1);
            }

            // shape preview and marked points
            if (pointCount > 0) {
                selected_offset_x = 0;
                selected_offset_y = 0;
                if (qwertyMode) {
                    if (selected_pixel_x > 15) {
                        selected_offset_x = 3;
                    }
                    if (selected_pixel_y > 15) {
                        selected_offset_y = 3;
                    }
                }
                // The clip grows by the gap offset, so that marks in the right or lower quadrants
                // are not cut off.
                g.clipRect(gridX_start, gridY_start, selected_offset_x + view_cols * zoomFactor,
                        selected_offset_y + view_rows * zoomFactor);

                drawShape(g);

                g.setColor(contrastColor(getPixel(selected_pixel_x, selected_pixel_y)));

                // At zoom the marker fills the whole cell instead of 1 pixel.
                g.fillRect(gridX_start + selected_pixel_x * zoomFactor + selected_offset_x - origin_x
                        * zoomFactor, gridY_start + selected_pixel_y * zoomFactor + selected_offset_y - origin_y
                        * zoomFactor, zoomFactor, zoomFactor);
                g.setClip(0, 0, canvas_wd, canvas_ht);

                if (pointCount == 2) {
                    selected_offset_x = 0;
                    selected_offset_y = 0;
                    if (qwertyMode) {
                        if (last_selected_pixel_x > 15) {
                            selected_offset_x = 3;
                        }
                        if (last_selected_pixel_y > 15) {
                            selected_offset_y = 3;
                        }
                    }
                    g.clipRect(gridX_start, gridY_start, selected_offset_x + view_cols * zoomFactor,
                            selected_offset_y + view_rows * zoomFactor);

                    g.setColor(contrastColor(getPixel(last_selected_pixel_x, last_selected_pixel_y)));
                    g.fillRect(gridX_start + last_selected_pixel_x * zoomFactor + selected_offset_x - origin_x * zoomFactor,
                            gridY_start + last_selected_pixel_y * zoomFactor + selected_offset_y - origin_y * zoomFactor,
                            zoomFactor, zoomFactor);
                }
            }
            g.setClip(0, 0, canvas_wd, canvas_ht);

            // Draw the current selected tool
            if (!compactMode) {
                g.drawImage(toolIcons[selected_tool_icon], canvas_wd - 2, 3, 24);
            }

            // quarter marks along the grid edges
            if (selected_tool_icon == 2 & !qwertyMode) {
                g.clipRect(gridX_start - 1, gridY_start - 1, view_cols * zoomFactor + 2, view_rows
                        * zoomFactor + 2);
                g.setColor(0, 0, 0);

                // Multiplying before dividing keeps precision. For 30 rows at zoom 3, 90 / 4 gives
                // 22, while (30 / 4) * 3 would give 21.
                g.fillRect(gridX_start + view_cols * zoomFactor, gridY_start - 1 + row_count * zoomFactor / 4
                        - origin_y * zoomFactor, 1, zoomFactor);
                g.fillRect(gridX_start + view_cols * zoomFactor, gridY_start - 1 + row_count * zoomFactor * 2 / 4
                        - origin_y * zoomFactor, 1, zoomFactor);
                g.fillRect(gridX_start + view_cols * zoomFactor, gridY_start - 1 + row_count * zoomFactor * 3 / 4
                        - origin_y * zoomFactor, 1, zoomFactor);
                g.fillRect(gridX_start + view_cols * zoomFactor, gridY_start - 1 + row_count * zoomFactor * 4 / 4
                        - origin_y * zoomFactor, 1, zoomFactor);

                g.fillRect(gridX_start - 1, gridY_start - 1 + row_count * zoomFactor / 4 - origin_y * zoomFactor, 1,
                        zoomFactor);
                g.fillRect(gridX_start - 1, gridY_start - 1 + row_count * zoomFactor * 2 / 4 - origin_y * zoomFactor, 1,
                        zoomFactor);
                g.fillRect(gridX_start - 1, gridY_start - 1 + row_count * zoomFactor * 3 / 4 - origin_y * zoomFactor, 1,
                        zoomFactor);
                g.fillRect(gridX_start - 1, gridY_start - 1 + row_count * zoomFactor * 4 / 4 - origin_y * zoomFactor, 1,
                        zoomFactor);

                if (row_count == 32 & col_count == 32) {
                    g.fillRect(gridX_start + col_count * zoomFactor, gridY_start - 1, 1, 1);
                    g.fillRect(gridX_start + col_count * zoomFactor, gridY_start + row_count * zoomFactor, 1, 1);
                }

                g.setClip(0, 0, canvas_wd, canvas_ht);
            }

            // cursor colour depends on the pixel under the cursor
            if (colorByGrid) {
                // The test here is the opposite of the unzoomed branch: an empty pixel picks the
                // main colour.
                if (pixels[cursor_x][cursor_y] == 0) {
                    g.setColor(colorRed, colorGreen, colorBlue);
                } else {
                    g.setColor(altColorRed, altColorGreen, altColorBlue);
                }
            }
            if (row_count == 32 & col_count == 32 & qwertyMode) {
                if (cursor_x < 16) {
                    selected_offset_x = 0;
                } else {
                    selected_offset_x = 3;
                }
                if (cursor_y < 16) {
                    selected_offset_y = 0;
                } else {
                    selected_offset_y = 3;
                }

            } else {
                selected_offset_x = 0;
                selected_offset_y = 0;
            }
            g.clipRect(gridX_start, gridY_start, selected_offset_x + view_cols * zoomFactor,
                    selected_offset_y + view_rows * zoomFactor);
            g.setClip(0, 0, canvas_wd, canvas_ht);
        }
    }
}
