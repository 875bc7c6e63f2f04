package tallavex;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file holds part 4 of 8 of the Board class; the other parts hold its remaining members.
// A member that looks unused, unassigned or undeclared here may be used or declared in them.
// Members this part uses and that are declared in other parts:
//   static int makeColor(int red, int green, int blue)
//   static void syncFromBuffer()
//   static int unsignedByte(int value)
//   static int paletteColor(int index)
//   static byte clampToByte(int value)
//   static int redOf(int color)
//   static int greenOf(int color)
//   static int blueOf(int color)
//   static int blendAverage(int first, int second)
//   static int blendTwoThirds(int first, int second)
//   static void setPixel(int x, int y, int color)
//   static int getPixel(int x, int y)
//   static void writePixel(int x, int y, int color)
//   static int readPixel(int x, int y)
//   static void initBuffer(int width, int height)
//   static void flushBuffer()
//   public void refreshProgress()
//   static int blendColors(int color, int base, int strength)
public class Board
extends Canvas
implements CommandListener {
    static int offsetX2;
    static int offsetY2;
    static int regionWidth;
    static int regionHeight;
    /**
     * Loop counters shared by the filters, kept as static fields.
     */
    static int curX;
    static int curY;
    static int charCount2;
    static int imageWidth;
    static int imageHeight2;
    static int anchorX;
    static int offsetX;
    static int anchorY;
    static int offsetY;
    static int imageWidth2;
    static int imageHeight3;
    static Image buffer;
    static int backColor;
    static boolean running = true;
    static String message = "";
    /**
     * Neighbour radius for applySmoothing: each pixel looks up to mode pixels away in each
     * direction.
     */
    public int mode = 1;
    static String statusTitle = "";
    static String statusText = "";
    static int progress = 0;
    static int progressMax = 0;
    /**
     * Scratch values overwritten by every setBit and getBit call.
     */
    static int byteIndex;
    static int pageIndex;
    static int menuIndex = 0;
    static int scrollIndex = 0;
    static int lastKey;
    static int repeatCount;
    static int frameCount;
    Timer timer = new Timer();
    static long lastTime;

    static void initPlane(BitPlane plane, int width, int height) {
        plane.width = width;
        plane.height = height;
        // Rounds up to whole bytes. 10 by 3 is 30 pixels, which gives 29 / 8 + 1 = 4 bytes. A zero
        // area still gets one byte, because -1 / 8 is 0 in Java.
        plane.size = (width * height - 1) / 8 + 1;
        plane.data = new byte[plane.size];
    }

    static void clearPlane(BitPlane plane) {
        for (int i = 0; i < plane.size; ++i) {
            plane.data[i] = 0;
        }
    }

    // one bit per pixel, eight pixels to a byte
    static void setBit(BitPlane plane, int x, int y, int value) {
        // Pixel n = y * width + x lives in byte n / 8 at bit n % 8. With width 10, pixel (3, 2) is
        // n 23: byte 2, bit 7.
        byteIndex = (y * plane.width + x) / 8;
        pageIndex = (y * plane.width + x) % 8;
        if (value == 0) {
            // Subtraction binds before &, so the mask is 255 minus power(2, pageIndex). It clears
            // that one bit and keeps the other seven.
            plane.data[byteIndex] = (byte)(Board.unsignedByte(plane.data[byteIndex]) & 255 - PaintCanvas3.power(2, pageIndex));
        } else {
            plane.data[byteIndex] = (byte)(Board.unsignedByte(plane.data[byteIndex]) | PaintCanvas3.power(2, pageIndex));
        }
    }

    static int getBit(BitPlane plane, int x, int y) {
        byteIndex = (y * plane.width + x) / 8;
        pageIndex = (y * plane.width + x) % 8;
        // Shifting back down returns 0 or 1. The byte is sign-extended when promoted, but the mask
        // keeps only the one bit.
        return (plane.data[byteIndex] & PaintCanvas3.power(2, pageIndex)) >> pageIndex;
    }

    static void floodFill2() {
        Board.syncFromBuffer();
        BitPlane plane = new BitPlane();
        // The plane uses the same absolute coordinates as getPixel, not region-relative ones.
        Board.initPlane(plane, imageWidth2, imageHeight3);
        Board.clearPlane(plane);
        boolean changed = true;
        // colorAt is the color being replaced. Only pixels connected to the seed whose pixelAt
        // color equals it are filled.
        int colorAt = Board.getPixel(anchorX + offsetX, anchorY + offsetY);
        int newColor = Board.paletteColor(backColor);
        Graphics graphics = buffer.getGraphics();
        // The fill happens only when the seed's color differs from backColor and the seed lies
        // inside the region. Otherwise nothing changes.
        if (colorAt != backColor & anchorX + offsetX >= offsetX2 & anchorY + offsetY >= offsetY2 & anchorX + offsetX < offsetX2 + regionWidth & anchorY + offsetY < offsetY2 + regionHeight) {
            if (PaintCanvas3.brushMode == 0) {
                Board.setPixel(anchorX + offsetX, anchorY + offsetY, backColor);
            } else {
                Board.setPixel(anchorX + offsetX, anchorY + offsetY, Board.blendColors(backColor, Board.getPixel(anchorX + offsetX, anchorY + offsetY), PaintCanvas3.brushMode));
            }
            // Outside grid mode pixelAt reads the region from the buffer, relative to (offsetX2,
            // offsetY2), so the region is copied in before the scans begin.
            if (!PaintCanvas3.colorByGrid) {
                Board.initBuffer(regionWidth, regionHeight);
                PaintCanvas3.setRowCacheEnabled(true);
                for (int row = 0; row < regionHeight; ++row) {
                    for (int col = 0; col < regionWidth; ++col) {
                        Board.writePixel(col, row, Board.getPixel(col + offsetX2, row + offsetY2));
                    }
                }
                PaintCanvas3.setRowCacheEnabled(false);
            }
            graphics.setColor(newColor);
            Board.setBit(plane, anchorX + offsetX, anchorY + offsetY, 1);
            // In grid mode marked pixels are also drawn in newColor on the buffer image: the seed
            // here, the rest after the loop.
            if (PaintCanvas3.colorByGrid) {
                graphics.fillRect(anchorX + offsetX, anchorY + offsetY, 1, 1);
            }
            // forward and backward scans repeat until no pixel is added
            while (changed) {
                changed = false;
                for (int y = offsetY2; y < offsetY2 + regionHeight; ++y) {
                    for (int x = offsetX2; x < offsetX2 + regionWidth; ++x) {
                        // A set bit marks a pixel already filled. Each neighbour is painted only
                        // when its bit is clear, so a blended fill is never applied twice to one
                        // pixel. A blended result that still equals colorAt is not entered again
                        // either.
                        if (Board.getBit(plane, x, y) <= 0) continue;
                        // The && bound test runs first, so x - 1 never leaves the region before
                        // getBit and pixelAt use it. The bit and color tests behind it are joined
                        // by & and both run.
                        if (x > offsetX2 && (Board.getBit(plane, x - 1, y) == 0 & Board.pixelAt(x - 1, y) == colorAt)) {
                            Board.setBit(plane, x - 1, y, 1);
                            if (PaintCanvas3.brushMode == 0) {
                                Board.setPixel(x - 1, y, backColor);
                            } else {
                                Board.setPixel(x - 1, y, Board.blendColors(backColor, Board.pixelAt(x - 1, y), PaintCanvas3.brushMode));
                            }
                            changed = true;
                        }
                        if (x < offsetX2 + regionWidth - 1 && (Board.getBit(plane, x + 1, y) == 0 & Board.pixelAt(x + 1, y) == colorAt)) {
                            Board.setBit(plane, x + 1, y, 1);
                            if (PaintCanvas3.brushMode == 0) {
                                Board.setPixel(x + 1, y, backColor);
                            } else {
                                Board.setPixel(x + 1, y, Board.blendColors(backColor, Board.pixelAt(x + 1, y), PaintCanvas3.brushMode));
                            }
                            changed = true;
                        }
                        if (y > offsetY2 && (Board.getBit(plane, x, y - 1) == 0 & Board.pixelAt(x, y - 1) == colorAt)) {
                            if (PaintCanvas3.brushMode == 0) {
                                Board.setPixel(x, y - 1, backColor);
                            } else {
                                Board.setPixel(x, y - 1, Board.blendColors(backColor, Board.pixelAt(x, y - 1), PaintCanvas3.brushMode));
                            }
                            Board.setBit(plane, x, y - 1, 1);
                            changed = true;
                        }
                        if (!(y < offsetY2 + regionHeight - 1 && (Board.getBit(plane, x, y + 1) == 0 & Board.pixelAt(x, y + 1) == colorAt))) continue;
                        if (PaintCanvas3.brushMode == 0) {
                            Board.setPixel(x, y + 1, backColor);
                        } else {
                            Board.setPixel(x, y + 1, Board.blendColors(backColor, Board.pixelAt(x, y + 1), PaintCanvas3.brushMode));
                        }
                        Board.setBit(plane, x, y + 1, 1);
                        changed = true;
                    }
                }
                // If the forward scan added nothing, changed is false and the loop ends without
                // the backward scan.
                if (!changed) continue;
                // The forward scan spreads right and down in one pass but left and up only one
                // step per pass. The backward scan does the reverse, so alternating them reaches
                // any shape in fewer rounds.
                for (int y = offsetY2 + regionHeight - 1; y > offsetY2 - 1; --y) {
                    for (int x = offsetX2 + regionWidth - 1; x > offsetX2 - 1; --x) {
                        if (Board.getBit(plane, x, y) <= 0) continue;
                        if (x > offsetX2 && (Board.getBit(plane, x - 1, y) == 0 & Board.pixelAt(x - 1, y) == colorAt)) {
                            Board.setBit(plane, x - 1, y, 1);
                            if (PaintCanvas3.brushMode == 0) {
                                Board.setPixel(x - 1, y, backColor);
                            } else {
                                Board.setPixel(x - 1, y, Board.blendColors(backColor, Board.pixelAt(x - 1, y), PaintCanvas3.brushMode));
                            }
                            changed = true;
                        }
                        if (x < offsetX2 + regionWidth - 1 && (Board.getBit(plane, x + 1, y) == 0 & Board.pixelAt(x + 1, y) == colorAt)) {
                            Board.setBit(plane, x + 1, y, 1);
                            if (PaintCanvas3.brushMode == 0) {
                                Board.setPixel(x + 1, y, backColor);
                            } else {
                                Board.setPixel(x + 1, y, Board.blendColors(backColor, Board.pixelAt(x + 1, y), PaintCanvas3.brushMode));
                            }
                            changed = true;
                        }
                        if (y > offsetY2 && (Board.getBit(plane, x, y - 1) == 0 & Board.pixelAt(x, y - 1) == colorAt)) {
                            if (PaintCanvas3.brushMode == 0) {
                                Board.setPixel(x, y - 1, backColor);
                            } else {
                                Board.setPixel(x, y - 1, Board.blendColors(backColor, Board.pixelAt(x, y - 1), PaintCanvas3.brushMode));
                            }
                            Board.setBit(plane, x, y - 1, 1);
                            changed = true;
                        }
                        if (!(y < offsetY2 + regionHeight - 1 && (Board.getBit(plane, x, y + 1) == 0 & Board.pixelAt(x, y + 1) == colorAt))) continue;
                        if (PaintCanvas3.brushMode == 0) {
                            Board.setPixel(x, y + 1, backColor);
                        } else {
                            Board.setPixel(x, y + 1, Board.blendColors(backColor, Board.pixelAt(x, y + 1), PaintCanvas3.brushMode));
                        }
                        Board.setBit(plane, x, y + 1, 1);
                        changed = true;
                    }
                }
            }
            if (PaintCanvas3.colorByGrid) {
                for (int y = offsetY2; y < offsetY2 + regionHeight; ++y) {
                    for (int x = offsetX2; x < offsetX2 + regionWidth; ++x) {
                        if (Board.getBit(plane, x, y) != 1) continue;
                        graphics.fillRect(x, y, 1, 1);
                    }
                }
            }
            if (!PaintCanvas3.colorByGrid) {
                Board.flushBuffer();
            }
            plane = null;
        }
    }

    /**
     * In grid mode this reads the live image. Otherwise it reads the buffer at region-relative
     * coordinates, which requires the buffer to have been initialized at the region size and
     * filled.
     */
    static int pixelAt(int x, int y) {
        if (PaintCanvas3.colorByGrid) {
            return Board.getPixel(x, y);
        }
        return Board.readPixel(x - offsetX2, y - offsetY2);
    }

    public void applySmoothing() {
        statusTitle = StringTable.getString(224);
        statusText = StringTable.getString(575);
        progress = 0;
        progressMax = regionHeight - 1;
        refreshProgress();
        Board.initBuffer(regionWidth, regionHeight);
        // The smoothing strength comes from the brush size, on a scale of 50.
        charCount2 = PaintCanvas3.brushSize;
        PaintCanvas3.setRowCacheEnabled(true);
        for (curY = 0; curY < regionHeight; ++curY) {
            for (curX = 0; curX < regionWidth; ++curX) {
                Board.writePixel(curX, curY, Board.getPixel(curX + offsetX2, curY + offsetY2));
            }
            progress = curY;
            refreshProgress();
        }
        PaintCanvas3.setRowCacheEnabled(false);
        statusTitle = StringTable.getString(224);
        statusText = StringTable.getString(215);
        progress = 0;
        progressMax = regionHeight - 1;
        refreshProgress();
        for (curY = offsetY2; curY < offsetY2 + regionHeight; ++curY) {
            for (curX = offsetX2; curX < offsetX2 + regionWidth; ++curX) {
                int weightSum = 0;
                int redWeighted = 0;
                int greenWeighted = 0;
                int blueWeighted = 0;
                // neighbours within the radius, leaving out the pixel's own row and column
                for (int neighborX = curX - mode; neighborX < curX + mode + 1; ++neighborX) {
                    for (int neighborY = curY - mode; neighborY < curY + mode + 1; ++neighborY) {
                        // With mode 1 only the four diagonal neighbours pass. In general at most
                        // (2 * mode) squared neighbours are summed.
                        if (!(neighborX >= offsetX2 & neighborX < offsetX2 + regionWidth & neighborY >= offsetY2 & neighborY < offsetY2 + regionHeight & neighborX != curX & neighborY != curY)) continue;
                        redWeighted += Board.redOf(Board.pixelAt(neighborX, neighborY));
                        greenWeighted += Board.greenOf(Board.pixelAt(neighborX, neighborY));
                        blueWeighted += Board.blueOf(Board.pixelAt(neighborX, neighborY));
                        ++weightSum;
                    }
                }
                int redOriginal = Board.redOf(Board.pixelAt(curX, curY));
                int greenOriginal = Board.greenOf(Board.pixelAt(curX, curY));
                int blueOriginal = Board.blueOf(Board.pixelAt(curX, curY));
                int newRed;
                int newGreen;
                int newBlue;
                // weightSum stays zero when the region is one pixel wide or tall, since every
                // in-range neighbour then shares the pixel's row or column. The pixel is then kept
                // unchanged.
                if (weightSum != 0) {
                    // charCount2 is the strength out of 50: 0 keeps the pixel and 50 replaces it
                    // with the neighbour mean. Example: original 200, four neighbours of 100 and
                    // strength 10 give (200 * 40 + 400 * 10 / 4) / 50 = 180.
                    newRed = (redOriginal * (50 - charCount2) + redWeighted * charCount2 / weightSum) / 50;
                    newGreen = (greenOriginal * (50 - charCount2) + greenWeighted * charCount2 / weightSum) / 50;
                    newBlue = (blueOriginal * (50 - charCount2) + blueWeighted * charCount2 / weightSum) / 50;
                } else {
                    newRed = redOriginal;
                    newGreen = greenOriginal;
                    newBlue = blueOriginal;
                }
                // Reads and writes go to different stores. In grid mode pixelAt reads the live
                // image and results go to the buffer. Otherwise pixelAt reads the buffer copy and
                // results go to the image. Every pixel is therefore computed from unchanged
                // neighbours, whatever the scan order.
                if (PaintCanvas3.colorByGrid) {
                    Board.writePixel(curX - offsetX2, curY - offsetY2, Board.makeColor(Board.clampToByte(newRed), Board.clampToByte(newGreen), Board.clampToByte(newBlue)));
                    continue;
                }
                Board.setPixel(curX, curY, Board.makeColor(Board.clampToByte(newRed), Board.clampToByte(newGreen), Board.clampToByte(newBlue)));
            }
            progress = curY - offsetY2;
            refreshProgress();
        }
        // In grid mode the results stay in the buffer until this pass copies them into the image,
        // after every pixel has been computed.
        if (PaintCanvas3.colorByGrid) {
            for (curY = offsetY2; curY < offsetY2 + regionHeight; ++curY) {
                for (curX = offsetX2; curX < offsetX2 + regionWidth; ++curX) {
                    Board.setPixel(curX, curY, Board.readPixel(curX - offsetX2, curY - offsetY2));
                }
            }
        }
        Board.flushBuffer();
    }

    public void applyEdgeSpread() {
        buffer.getGraphics();
        statusTitle = StringTable.getString(223);
        statusText = StringTable.getString(575);
        progress = 0;
        progressMax = regionHeight - 1;
        refreshProgress();
        Board.initBuffer(regionWidth, regionHeight);
        PaintCanvas3.setRowCacheEnabled(true);
        for (curY = 0; curY < regionHeight; ++curY) {
            for (curX = 0; curX < regionWidth; ++curX) {
                Board.writePixel(curX, curY, Board.getPixel(curX + offsetX2, curY + offsetY2));
            }
            progress = curY;
            refreshProgress();
        }
        statusTitle = StringTable.getString(223);
        statusText = StringTable.getString(215);
        progress = 0;
        // Progress covers the row pass, then the column pass: rows report 0 to H - 1 and columns
        // report H - 1 + curX. A region 100 wide and 80 high gives a maximum of 79 + 99 = 178.
        progressMax = regionHeight - 1 + regionWidth - 1;
        refreshProgress();
        for (curY = 0; curY < regionHeight; ++curY) {
            // curX runs from 2 to regionWidth - 3, so the pixels two to either side stay inside
            // the region.
            for (curX = 2; curX < regionWidth - 2; ++curX) {
                // Thin edges blend only the immediate neighbours of a backColor pixel. Otherwise
                // the pixels two away are also written, with blendTwoThirds.
                if (Options.thinEdges) {
                    // Reads come from the image and writes go to the buffer, so a pixel written in
                    // this pass never becomes a source for a later one.
                    if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX - 1, curY + offsetY2) != backColor) {
                        Board.writePixel(curX - 1, curY, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX - 1, curY + offsetY2)));
                    }
                    if (!(Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX + 1, curY + offsetY2) != backColor)) continue;
                    Board.writePixel(curX + 1, curY, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX + 1, curY + offsetY2)));
                    continue;
                }
                if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX - 1, curY + offsetY2) != backColor) {
                    Board.writePixel(curX - 1, curY, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX - 1, curY + offsetY2)));
                }
                if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX - 2, curY + offsetY2) != backColor) {
                    Board.writePixel(curX - 2, curY, Board.blendTwoThirds(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX - 1, curY + offsetY2)));
                }
                if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX + 1, curY + offsetY2) != backColor) {
                    Board.writePixel(curX + 1, curY, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX + 1, curY + offsetY2)));
                }
                if (!(Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX + 2, curY + offsetY2) != backColor)) continue;
                Board.writePixel(curX + 2, curY, Board.blendTwoThirds(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX + 1, curY + offsetY2)));
            }
            progress = curY;
            refreshProgress();
        }
        PaintCanvas3.setRowCacheEnabled(false);
        // The row cache serves the row-by-row walk and is swapped for the column cache before the
        // column-by-column walk. The column pass also reads the image, so where it writes a buffer
        // pixel the row pass already wrote, its result replaces the earlier one.
        PaintCanvas3.setColumnCacheEnabled(true);
        for (curX = 0; curX < regionWidth; ++curX) {
            for (curY = 2; curY < regionHeight - 2; ++curY) {
                if (Options.thinEdges) {
                    if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX, curY + offsetY2 - 1) != backColor) {
                        Board.writePixel(curX, curY - 1, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX, curY + offsetY2 - 1)));
                    }
                    if (!(Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX, curY + offsetY2 + 1) != backColor)) continue;
                    Board.writePixel(curX, curY + 1, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX, curY + offsetY2 + 1)));
                    continue;
                }
                if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX, curY + offsetY2 - 1) != backColor) {
                    Board.writePixel(curX, curY - 1, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX, curY + offsetY2 - 1)));
                }
                if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX, curY + offsetY2 - 2) != backColor) {
                    Board.writePixel(curX, curY - 2, Board.blendTwoThirds(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX, curY + offsetY2 - 1)));
                }
                if (Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX, curY + offsetY2 + 1) != backColor) {
                    Board.writePixel(curX, curY + 1, Board.blendAverage(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX, curY + offsetY2 + 1)));
                }
                if (!(Board.getPixel(curX + offsetX2, curY + offsetY2) == backColor & Board.getPixel(offsetX2 + curX, curY + offsetY2 + 2) != backColor)) continue;
                Board.writePixel(curX, curY + 2, Board.blendTwoThirds(Board.getPixel(curX + offsetX2, curY + offsetY2), Board.getPixel(offsetX2 + curX, curY + offsetY2 + 1)));
            }
            progress = regionHeight - 1 + curX;
            refreshProgress();
        }
        PaintCanvas3.setColumnCacheEnabled(false);
        statusText = StringTable.getString(579);
        progress = 0;
        progressMax = regionHeight - 1;
        refreshProgress();
        // The buffer is copied back into the region of the image only after both passes.
        for (curY = 0; curY < regionHeight; ++curY) {
            for (curX = 0; curX < regionWidth; ++curX) {
                Board.setPixel(curX + offsetX2, curY + offsetY2, Board.readPixel(curX, curY));
            }
            progress = curY;
            refreshProgress();
        }
        Board.flushBuffer();
    }

    public void applyNeighborBlend() {
        statusTitle = StringTable.getString(506);
        statusText = StringTable.getString(575);
        progress = 0;
        progressMax = imageHeight2 - 1;
        refreshProgress();
        Board.initBuffer(regionWidth, regionHeight);
        // Rescales charCount2 from whatever it holds and stores the result back, so each call
        // shrinks it again. For example, 45 becomes (45 - 5) / 10 = 4.
        charCount2 = (charCount2 - 5) / 10;
        PaintCanvas3.setRowCacheEnabled(true);
        for (curY = 0; curY < imageHeight2; ++curY) {
            for (curX = 0; curX < Board.imageWidth; ++curX) {
                Board.writePixel(curX, curY, Board.getPixel(curX, curY));
            }
            progress = curY;
            refreshProgress();
        }
        PaintCanvas3.setRowCacheEnabled(false);
        statusTitle = StringTable.getString(506);
        statusText = StringTable.getString(215);
        progress = 0;
        progressMax = regionHeight - 1;
        refreshProgress();
        for (curY = offsetY2; curY < offsetY2 + regionHeight; ++curY) {
            for (curX = offsetX2; curX < offsetX2 + regionWidth; ++curX) {
                int neighborCount = 0;
                int redSum = 0;
                int greenSum = 0;
                int blueSum = 0;
                // Each of the eight neighbours counts only when it lies inside the region. In a
                // region at least 2 by 2, interior pixels count 8, edge pixels 5 and corners 3.
                if (curY > offsetY2) {
                    redSum += Board.redOf(Board.pixelAt(curX, curY - 1));
                    greenSum += Board.greenOf(Board.pixelAt(curX, curY - 1));
                    blueSum += Board.blueOf(Board.pixelAt(curX, curY - 1));
                    ++neighborCount;
                }
                if (curY < offsetY2 + regionHeight - 1) {
                    redSum += Board.redOf(Board.pixelAt(curX, curY + 1));
                    greenSum += Board.greenOf(Board.pixelAt(curX, curY + 1));
                    blueSum += Board.blueOf(Board.pixelAt(curX, curY + 1));
                    ++neighborCount;
                }
                if (curX > offsetX2) {
                    redSum += Board.redOf(Board.pixelAt(curX - 1, curY));
                    greenSum += Board.greenOf(Board.pixelAt(curX - 1, curY));
                    blueSum += Board.blueOf(Board.pixelAt(curX - 1, curY));
                    ++neighborCount;
                }
                if (curX < offsetX2 + regionWidth - 1) {
                    redSum += Board.redOf(Board.pixelAt(curX + 1, curY));
                    greenSum += Board.greenOf(Board.pixelAt(curX + 1, curY));
                    blueSum += Board.blueOf(Board.pixelAt(curX + 1, curY));
                    ++neighborCount;
                }
                if (curY > offsetY2 & curX > offsetX2) {
                    redSum += Board.redOf(Board.pixelAt(curX - 1, curY - 1));
                    greenSum += Board.greenOf(Board.pixelAt(curX - 1, curY - 1));
                    blueSum += Board.blueOf(Board.pixelAt(curX - 1, curY - 1));
                    ++neighborCount;
                }
                if (curY < offsetY2 + regionHeight - 1 & curX < offsetX2 + regionWidth - 1) {
                    redSum += Board.redOf(Board.pixelAt(curX + 1, curY + 1));
                    greenSum += Board.greenOf(Board.pixelAt(curX + 1, curY + 1));
                    blueSum += Board.blueOf(Board.pixelAt(curX + 1, curY + 1));
                    ++neighborCount;
                }
                if (curX > offsetX2 & curY < offsetY2 + regionHeight - 1) {
                    redSum += Board.redOf(Board.pixelAt(curX - 1, curY + 1));
                    greenSum += Board.greenOf(Board.pixelAt(curX - 1, curY + 1));
                    blueSum += Board.blueOf(Board.pixelAt(curX - 1, curY + 1));
                    ++neighborCount;
                }
                if (curX < offsetX2 + regionWidth - 1 & curY > offsetY2) {
                    redSum += Board.redOf(Board.pixelAt(curX + 1, curY - 1));
                    greenSum += Board.greenOf(Board.pixelAt(curX + 1, curY - 1));
                    blueSum += Board.blueOf(Board.pixelAt(curX + 1, curY - 1));
                    ++neighborCount;
                }
                int red = Board.redOf(Board.pixelAt(curX, curY));
                int green = Board.greenOf(Board.pixelAt(curX, curY));
                int blue = Board.blueOf(Board.pixelAt(curX, curY));
                // mean brightness of the neighbours
                int average = (redSum + greenSum + blueSum) / (3 * neighborCount);
                // Moves each channel away from the neighbours' mean brightness by (100 -
                // charCount2) / 20 times the difference. Example: charCount2 4, channel 120 and
                // mean 100 give 96 * 20 / 20 + 120 = 216.
                int rFinal2 = (100 - charCount2) * (red - average) / 20 + red;
                int gFinal2 = (100 - charCount2) * (green - average) / 20 + green;
                int bFinal2 = (100 - charCount2) * (blue - average) / 20 + blue;
                // This uses the same read and write split as applySmoothing. In grid mode results
                // are buffered and copied in afterwards. Otherwise pixelAt reads the buffer copy
                // while results go to the image.
                if (PaintCanvas3.colorByGrid) {
                    Board.writePixel(curX - offsetX2, curY - offsetY2, Board.makeColor(Board.clampToByte(rFinal2), Board.clampToByte(gFinal2), Board.clampToByte(bFinal2)));
                    continue;
                }
                Board.setPixel(curX, curY, Board.makeColor(Board.clampToByte(rFinal2), Board.clampToByte(gFinal2), Board.clampToByte(bFinal2)));
            }
            progress = curY - offsetY2;
            refreshProgress();
        }
        if (PaintCanvas3.colorByGrid) {
            for (curY = offsetY2; curY < offsetY2 + regionHeight; ++curY) {
                for (curX = offsetX2; curX < offsetX2 + regionWidth; ++curX) {
                    Board.setPixel(curX, curY, Board.readPixel(curX - offsetX2, curY - offsetY2));
                }
            }
        }
        Board.flushBuffer();
    }
}
