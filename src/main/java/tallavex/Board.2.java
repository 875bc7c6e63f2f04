package tallavex;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs whole-image passes over the shared pixel data. All of its state is static, so
 * every instance reads and writes the same fields.
 */
public class Board extends Canvas implements CommandListener {

    /**
     * Added to region-relative loop coordinates in scatterPixels to get the absolute pixel
     * position. drawBackdrop ignores these offsets.
     */
    static int offsetX2, offsetY2;

    /**
     * The bounds of the region that scatterPixels walks. scatterPixels needs each to be at least 5
     * for its loops to run at all.
     */
    static int regionWidth;
    static int regionHeight;


    /**
     * curX and curY are the loop counters of both passes. Because they are static, they still hold
     * the last position after a pass returns.
     */
    static int charCount, curX, curY;

    /**
     * The full-image bounds that drawBackdrop covers.
     */
    static int imageWidth, imageHeight;


    static Image buffer;

    static int backColor, brushColor;
    static boolean running = true;

    /**
     * Set before each refreshProgress call so the progress display shows the current pass.
     * progress runs from 0 up to progressMax.
     */
    static String statusTitle = "";
    static String statusText = "";

    static int progress = 0;
    static int progressMax = 0;

    static int byteCount = 0;
    static int auxIndex;
    static int auxValue;

        /**
         * Randomly fades pixels toward backColor in small stamped patterns. Larger values of cool
         * leave more pixels untouched. If bundleInstalled is false, a pixel is touched only while
         * it still equals pickedColor. If it is true, every pixel in the pattern is touched.
         */
        public void scatterPixels(int cool) {
            int rndXY = cool;

            Random rnd = new Random();
            statusTitle = StringTable.getString(219);
            statusText = StringTable.getString(215);
            progress = 0;
            // The row loop gives progress the values 0 to regionHeight - 5, so this maximum is
            // reached exactly on the last row.
            progressMax = regionHeight - 5;

            refreshProgress();

            Graphics g2 = buffer.getGraphics();

            // The 2-pixel margin on every side keeps the patterns inside the region, since they
            // reach up to 2 pixels away from the centre. For example, with regionWidth = 10, curX
            // runs 2..7, so x + 2 is at most 9.
            for (curY = 2; curY < regionHeight - 2; curY++) {
                for (curX = 2; curX < regionWidth - 2; curX++) {
                    // each pixel rolls one of several scatter patterns around it
                    int a = Math.abs(rnd.nextInt() % (3 + 8 + rndXY * 2));

                    // a is in 0..10 + 2*cool. With cool = 0 the divisor is 11, so about 5/11 of
                    // pixels take this single-pixel blend. With cool = 5 the divisor is 21, and
                    // values 11..20 match no pattern, so about 10/21 of pixels stay unchanged. The
                    // divisor 11 + 2*cool is always odd, so it is never zero.
                    boolean Q = a == 0 | a == 1 | a == 3 | a == 8 | a == 10;


                    // The same guard appears on every write below. It reads the pixel's current
                    // value, so a pixel already faded by an earlier neighbour usually no longer
                    // equals pickedColor and is skipped.
                    if (Q && ((getPixel(curX + offsetX2, curY + offsetY2) == PaintCanvas4.pickedColor) && (!PaintCanvas3.bundleInstalled)
                            || PaintCanvas3.bundleInstalled)) {
                        setPixel(curX + offsetX2, curY + offsetY2, blendOneThird(redOf(backColor),
                                greenOf(backColor),
                                blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2)));
                        // The buffer is repainted only when colorByGrid is set. In this branch and
                        // the next two, setPixel alone changes the pixel data.
                        if (PaintCanvas3.colorByGrid) {
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2, 1, 1);
                        }
                    }
                    // Plus pattern: blendHalf on the centre and blendOneThird on the four
                    // orthogonal neighbours.
                    Q = a == 2 | a == 5;
                    if (Q) {
                        if (((getPixel(curX + offsetX2, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled & true)) {
                            setPixel(curX + offsetX2, curY + offsetY2, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2)));
                                g2.fillRect(curX + offsetX2, curY + offsetY2, 1, 1);
                            }
                        }
                        // The writes run in a fixed order. Each neighbour check reads after the
                        // centre has already been rewritten, so moving a write can change which
                        // pixels still match pickedColor.
                        if (((getPixel(curX + offsetX2 + 1, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled & true)) {
                            setPixel(curX + offsetX2 + 1, curY + offsetY2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 1, curY + offsetY2)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2 + 1, curY + offsetY2)));
                                g2.fillRect(curX + offsetX2 + 1, curY + offsetY2, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2 - 1, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 1, curY + offsetY2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 1, curY + offsetY2)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2 - 1, curY + offsetY2)));
                                g2.fillRect(curX + offsetX2 - 1, curY + offsetY2, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2, curY + offsetY2 + 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2 + 1, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2 + 1)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2 + 1)));
                                g2.fillRect(curX + offsetX2, curY + offsetY2 + 1, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2, curY + offsetY2 - 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2 - 1, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2 - 1)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2 - 1)));
                                g2.fillRect(curX + offsetX2, curY + offsetY2 - 1, 1, 1);
                            }
                        }
                    }
                    // X pattern: blendHalf on the centre and blendOneThird on the four diagonal
                    // neighbours.
                    Q = a == 6 | a == 7;
                    if (Q) {
                        if (((getPixel(curX + offsetX2, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2)));
                                g2.fillRect(curX + offsetX2, curY + offsetY2, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2 + 1, curY + offsetY2 + 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 1, curY + offsetY2 + 1, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 1, curY + offsetY2 + 1)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2 + 1, curY + offsetY2 + 1)));
                                g2.fillRect(curX + offsetX2 + 1, curY + offsetY2 + 1, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2 - 1, curY + offsetY2 - 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 1, curY + offsetY2 - 1, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 1, curY + offsetY2 - 1)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2 - 1, curY + offsetY2 - 1)));
                                g2.fillRect(curX + offsetX2 - 1, curY + offsetY2 - 1, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2 - 1, curY + offsetY2 + 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 1, curY + offsetY2 + 1, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 1, curY + offsetY2 + 1)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2 - 1, curY + offsetY2 + 1)));
                                g2.fillRect(curX + offsetX2 - 1, curY + offsetY2 + 1, 1, 1);
                            }
                        }
                        if (((getPixel(curX + offsetX2 + 1, curY + offsetY2 - 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 1, curY + offsetY2 - 1, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 1, curY + offsetY2 - 1)));
                            if (PaintCanvas3.colorByGrid) {
                                g2.setColor(paletteColor(getPixel(curX + offsetX2 + 1, curY + offsetY2 - 1)));
                                g2.fillRect(curX + offsetX2 + 1, curY + offsetY2 - 1, 1, 1);
                            }
                        }
                    }
                    // Strongest plus pattern. The centre becomes exactly backColor, the distance-1
                    // neighbours get blendHalf, and the distance-2 neighbours get blendOneThird.
                    // In this branch the buffer is repainted after every write, whatever
                    // colorByGrid is.
                    if (a == 4) {
                        if (((getPixel(curX + offsetX2, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled & true)) {
                            // After this write the centre no longer equals pickedColor unless
                            // pickedColor equals backColor. The getPixel on the next line
                            // therefore reads the new colour.
                            setPixel(curX + offsetX2, curY + offsetY2, backColor);
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 + 1, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {

                            setPixel(curX + offsetX2 + 1, curY + offsetY2, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 1, curY + offsetY2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 + 1, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2 + 1, curY + offsetY2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 - 1, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 1, curY + offsetY2, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 1, curY + offsetY2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 - 1, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2 - 1, curY + offsetY2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2, curY + offsetY2 + 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2 + 1, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2 + 1)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2 + 1)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2 + 1, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2, curY + offsetY2 - 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2 - 1, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2 - 1)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2 - 1)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2 - 1, 1, 1);
                        }

                        if (((getPixel(curX + offsetX2 + 2, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 2, curY + offsetY2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 2, curY + offsetY2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 + 2, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2 + 2, curY + offsetY2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 - 2, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 2, curY + offsetY2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 2, curY + offsetY2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 - 2, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2 - 2, curY + offsetY2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2, curY + offsetY2 + 2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2 + 2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2 + 2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2 + 2)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2 + 2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2, curY + offsetY2 - 2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2 - 2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2, curY + offsetY2 - 2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2 - 2)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2 - 2, 1, 1);
                        }

                    }
                    // The diagonal counterpart of the a == 4 branch, reaching out to (±2, ±2). The
                    // buffer is again repainted on every write.
                    if (a == 9) {
                        if (((getPixel(curX + offsetX2, curY + offsetY2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2, curY + offsetY2, backColor);
                            g2.setColor(paletteColor(getPixel(curX + offsetX2, curY + offsetY2)));
                            g2.fillRect(curX + offsetX2, curY + offsetY2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 + 1, curY + offsetY2 + 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 1, curY + offsetY2 + 1, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 1, curY + offsetY2 + 1)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 + 1, curY + offsetY2 + 1)));
                            g2.fillRect(curX + offsetX2 + 1, curY + offsetY2 + 1, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 - 1, curY + offsetY2 - 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 1, curY + offsetY2 - 1, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 1, curY + offsetY2 - 1)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 - 1, curY + offsetY2 - 1)));
                            g2.fillRect(curX + offsetX2 - 1, curY + offsetY2 - 1, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 - 1, curY + offsetY2 + 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 1, curY + offsetY2 + 1, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 1, curY + offsetY2 + 1)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 - 1, curY + offsetY2 + 1)));
                            g2.fillRect(curX + offsetX2 - 1, curY + offsetY2 + 1, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 + 1, curY + offsetY2 - 1) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 1, curY + offsetY2 - 1, blendHalf(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 1, curY + offsetY2 - 1)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 + 1, curY + offsetY2 - 1)));
                            g2.fillRect(curX + offsetX2 + 1, curY + offsetY2 - 1, 1, 1);
                        }

                        if (((getPixel(curX + offsetX2 + 2, curY + offsetY2 + 2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 2, curY + offsetY2 + 2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 2, curY + offsetY2 + 2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 + 2, curY + offsetY2 + 2)));
                            g2.fillRect(curX + offsetX2 + 2, curY + offsetY2 + 2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 - 2, curY + offsetY2 - 2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 2, curY + offsetY2 - 2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 2, curY + offsetY2 - 2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 - 2, curY + offsetY2 - 2)));
                            g2.fillRect(curX + offsetX2 - 2, curY + offsetY2 - 2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 - 2, curY + offsetY2 + 2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 - 2, curY + offsetY2 + 2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 - 2, curY + offsetY2 + 2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 - 2, curY + offsetY2 + 2)));
                            g2.fillRect(curX + offsetX2 - 2, curY + offsetY2 + 2, 1, 1);
                        }
                        if (((getPixel(curX + offsetX2 + 2, curY + offsetY2 - 2) == PaintCanvas4.pickedColor)
                                && (!PaintCanvas3.bundleInstalled))
                                || (PaintCanvas3.bundleInstalled)) {
                            setPixel(curX + offsetX2 + 2, curY + offsetY2 - 2, blendOneThird(redOf(backColor),
                                    greenOf(backColor),
                                    blueOf(backColor), getPixel(curX + offsetX2 + 2, curY + offsetY2 - 2)));
                            g2.setColor(paletteColor(getPixel(curX + offsetX2 + 2, curY + offsetY2 - 2)));
                            g2.fillRect(curX + offsetX2 + 2, curY + offsetY2 - 2, 1, 1);
                        }
                    }

                }
                // curY starts at 2, so subtracting 2 makes progress start at 0.
                progress = curY - 2;

                refreshProgress();

            }
        }


    /**
     * Blends every image pixel toward a fill colour fn, weighted by the brightness of
     * mixAtTwoThirds at that pixel. Mode 0 is black, 1 is white, 2 is backColor, 3 is brushColor,
     * and 4 is a checkerboard. Any other mode leaves fn at 0, 0, 0, which behaves like mode 0.
     */
    public void drawBackdrop(int mode) {
        Graphics g2;

        int cool, col;
        // Checkerboard tile size. w is half of it, so each square is 10 by 10 pixels.
        int cm = 20;
        int w = cm / 2;

        int fn[] = { 0, 0, 0 }, sn[] = { 0, 0, 0 }, tn[] = { 0, 0, 0 };
        int ra, ga, ba;


        if (mode == 0) {
            fn[0] = 0;
            fn[1] = 0;
            fn[2] = 0;
        }
        if (mode == 1) {
            fn[0] = 255;
            fn[1] = 255;
            fn[2] = 255;
        }
        if (mode == 2) {
            fn[0] = redOf(backColor);
            fn[1] = greenOf(backColor);
            fn[2] = blueOf(backColor);
        }
        if (mode == 3) {
            fn[0] = redOf(brushColor);
            fn[1] = greenOf(brushColor);
            fn[2] = blueOf(brushColor);
        }
        // Only this mode replaces fn on every pixel. In the other modes fn is set once here and
        // stays fixed for the whole pass.
        if (mode == 4) {
            // checkerboard: tn for one kind of cell, sn for the other
            tn[0] = 182;
            tn[1] = 182;
            tn[2] = 170;
            sn[0] = 255;
            sn[1] = 255;
            sn[2] = 255;

        }

        // Both caches stay on for the whole pass and are switched off only after the last row.
        PaintCanvas3.setRowCacheEnabled(true);

        PaintCanvas3.setDiagCacheEnabled(true);
        statusTitle = StringTable.getString(667);
        statusText = StringTable.getString(215);
        progress = 0;
        // progress takes the values 0 to imageHeight - 1, one per row.
        progressMax = imageHeight - 1;

        refreshProgress();


        g2 = buffer.getGraphics();
        // This pass covers the whole image from the origin, without the region offsets used by
        // scatterPixels.
        for (curY = 0; curY < imageHeight; curY++) {


            for (curX = 0; curX < imageWidth; curX++) {
                if (mode == 4) {
                    boolean e;
                    // & binds tighter than |, so this reads (left & top) | (right & bottom) within
                    // each 20-pixel tile. Those two squares get tn and the other two get sn. For
                    // example, (3, 4) and (15, 12) get tn, while (15, 4) gets sn.
                    e = !((((curX % cm) < w) & ((curY % cm) < w)) | ((curX % cm) > w - 1) & ((curY % cm)) > w - 1);
                    if (!e) {
                        fn[0] = tn[0];
                        fn[1] = tn[1];
                        fn[2] = tn[2];
                    } else {
                        fn[0] = sn[0];
                        fn[1] = sn[1];
                        fn[2] = sn[2];

                    }
                }

                // col is the average of the three channels, used as a 0..255 weight. A col of 255
                // keeps the current pixel, and 0 replaces it with fn.
                cool = (mixAtTwoThirds(curX, curY));
                col = (redOf(cool) + greenOf(cool) + blueOf(cool)) / 3;
                // The clamp keeps both weights, col and 255 - col, non-negative even if the
                // channel helpers return values outside 0..255.
                if (col < 0) {
                    col = 0;
                }
                if (col > 255) {
                    col = 255;
                }



                // The pixel's own colour is read only after the weight is computed. It is the
                // second term of the blend below.
                cool = getPixel(curX, curY);
                ra = redOf(cool);
                ga = greenOf(cool);
                ba = blueOf(cool);


                // Per channel: (fn * (255 - col) + pixel * col) / 255. For example, fn = 255,
                // pixel = 0 and col = 51 give 255 * 204 / 255 = 204. The largest possible sum, 255
                // * 255 = 65025, fits easily in an int.
                setPixel(curX, curY,
                        makeColor(toByte(((fn[0] * (255 - col)) + ra * (col)) / 255),
                                toByte(((fn[1] * (255 - col)) + ga * (col)) / 255),
                                toByte(((fn[2] * (255 - col)) + ba * (col)) / 255)));

                // Unlike the a == 4 and a == 9 branches of scatterPixels, this pass repaints the
                // buffer only when colorByGrid is set.
                if (PaintCanvas3.colorByGrid) {
                    g2.setColor(paletteColor(getPixel(curX, curY)));
                    g2.fillRect(curX, curY, 1, 1);
                }
            }

            progress = curY;
            refreshProgress();

        }
        PaintCanvas3.setRowCacheEnabled(false);
        PaintCanvas3.setDiagCacheEnabled(false);
    }

}
