/*
 * Lets the user place a text string over the main picture and choose its point, font style, size
 * and alignment; when blackWhite is set it shows a style preview on white instead. The key and
 * pointer handlers change the shared static state and then repaint. Whenever needsLayout is set,
 * paint resets that state; it then scrolls the view so the output point stays visible and draws
 * the text, using the system font or BitmapFont when that is loaded. Held keys are replayed by
 * RepeatTask on a Timer, which acts only after paint has set repaintDone, so each replay waits for
 * the previous frame. Every exit path stops repeating and hands control back to
 * TallaVex.screenController through PaintCanvas3.showScreen.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Холст вывода текста: выбор позиции, шрифта и выравнивания.
 */
public class PaintCanvas5 extends Canvas implements CommandListener {

    /** Смещение текста по X для растрового шрифта. */
    static int textOffsetX;
    /** Смещение текста по Y для растрового шрифта. */
    static int textOffsetY = 0;
    /** Флаг режима холста: текст; false — символ, выбранный в «Обзоре шрифта». */
    static boolean busy = true;
    /** Удержание клавиши. */
    static boolean holding = false;

    /** Шаг перемещения точки вывода. */
    static int moveStep;
    /** Межбуквенный интервал растрового шрифта. */
    static int charSpacing = 0;
    /** Межсловный интервал растрового шрифта. */
    static int wordSpacing = 0;

    /** Требуется пересчёт параметров холста. */
    static boolean needsLayout = true;
    /** Показывать подсказки и панель состояния. */
    static boolean hintsVisible = true;

    /** Копия основного изображения. */
    static Image buffer;
    /** Точка вывода с учётом прокрутки, X. */
    static int targetX;
    /** Точка вывода с учётом прокрутки, Y. */
    static int targetY;
    /** Сдвиг окна прокрутки по X. */
    static int scrollX;
    /** Сдвиг окна прокрутки по Y. */
    static int scrollY;
    /** Экранная позиция текста X. */
    static int posX;
    /** Экранная позиция текста Y. */
    static int posY;
    /** Привязка по горизонтали. */
    static int alignH;
    /** Привязка по вертикали. */
    static int alignV;
    /** Гарнитура шрифта. */
    static int fontStyle;
    /** Флаги стиля шрифта. */
    static int fontFlags;
    /** Размер шрифта. */
    static int fontSize;
    /** Оттенок серого для индикаторов стиля. */
    static int tint;
    /** Высота строки. */
    static int lineHeight;
    /** Видимая высота холста. */
    static int clipHeight;
    /** Видимая ширина холста. */
    static int clipWidth;

    /** Счётчик удержания. */
    static int holdCount = 0;
    /** Bold включён. */
    static boolean boldOn;
    /** Курсив включён. */
    static boolean italicOn;
    /** Подчёркивание включено. */
    static boolean underlineOn;

    /** Масштаб растрового шрифта. */
    static int scale = 1;

    static boolean paused = false;

    /**
     * Text drawn at the output point; in bitmap mode paint also uses its length to work out the
     * alignment offset.
     */
    static String text = "";
    /** Поле ввода текста. */
    static TextBox textBox;
    /** Метка строки вывода. */
    String label;
    static Displayable previous;
    /** Режим предпросмотра стиля на белом фоне. */
    static boolean blackWhite = false;

    /**
     * Timer that drives auto-repeat; keyRepeated creates a new one for each hold, and stopRepeat
     * cancels and drops it.
     */
    Timer repeatTimer;
    /**
     * Task scheduled on repeatTimer; it replays repeatKey through keyPressed.
     */
    RepeatTask repeatTask;
    /**
     * Key code replayed by RepeatTask, captured when a repeat starts.
     */
    static int repeatKey = 0;

    /**
     * Set at the end of every full paint and cleared by RepeatTask before it replays a key, so one
     * replay waits for one frame.
     */
    static boolean repaintDone = false;
    /**
     * True from the start of a repeat in keyRepeated until stopRepeat; keyPressed also reads it to
     * choose the growing move step.
     */
    static boolean repeating = false;
    /**
     * Timer ticks counted since the repeat began; they are compared with PaintCanvas3.repeatLimit
     * for the start delay and for the step size.
     */
    static int repeatTicks;

    /**
     * Создаёт холст PaintCanvas5.
     */
    public PaintCanvas5() {
        // Some devices refuse full-screen mode; the exception is swallowed so construction still
        // completes.
        try {
            setFullScreenMode(true);
        } catch (Exception ignored) {
        }
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() throws Exception {
        // Makes the first paint reset position, scroll, style and alignment before it draws.
        needsLayout = true;
        setCommandListener(this);
    }

    /**
     * Commands are ignored; input comes only through the key and pointer handlers below.
     */
    public void commandAction(Command cmd, Displayable alert) {
    }

    /**
     * Обрабатывает повтор нажатой клавиши (таймер автоповтора).
     *
     * @param keyCode код клавиши
     */
    public void keyRepeated(int keyCode) {
        // A repeat starts only once per hold; while repeating is true, further platform repeat
        // events are ignored because RepeatTask replays the key instead.
        if (!repeating) {
            repeatKey = keyCode;
            repeating = true;
            repeatTimer = new Timer();
            repeatTask = new RepeatTask(this);
            repeatTicks = 0;
            // The key acts at once. If that press leaves the screen, keyPressed calls stopRepeat,
            // repeating turns false and the timer is never scheduled.
            keyPressed(repeatKey);
            if (repeating) {
                // The first replay comes after 100 ms, then one every 100 ms until stopRepeat
                // cancels the timer.
                repeatTimer.schedule(repeatTask, 100L, 100L);
            }
        }
    }

    /** Отпущен указатель. */
    public void pointerReleased(int x, int y) {
        // Maps the release point back to a key and, through keyReleased, stops any repeat that
        // pointerPressed started.
        keyReleased(Draw.keyAt(x, y));
        // 2000000 is the value keyAt returns for this case. It asks paint for a flush-only pass
        // through KeyMapper.repaintRequested instead of a full redraw.
        if (Draw.keyAt(x, y) == 2000000) {
            KeyMapper.repaintRequested = true;
            repaint();
            serviceRepaints();
        }
    }

    /** Нажат указатель. */
    public void pointerPressed(final int x, final int y) {

        // софт-клавиши и 0 без автоповтора
        int key = Draw.keyAt(x, y);
        // Both soft keys and 0 act once through keyPressed; every other key goes through
        // keyRepeated, which starts a timer that replays it until pointerReleased stops it.
        if (key != PaintCanvas3.keyNavUp & key != PaintCanvas3.keyNavDown & key != KEY_NUM0) {
            keyRepeated(key);
        } else {
            keyPressed(key);
        }

        // нажатие на нижнюю панель
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
            // The hint strip is the bottom text line, split into three zones. For a width of 240,
            // x below 96 acts as keyNavUp, x above 192 as keyNavDown, and the rest as keyFire.
            // Each zone sends a press and then a release, so no repeat is left running.
            int hintTop = PaintCanvas3.canvasHeight - Draw.lineHeight();
            if (y >= hintTop & x < 2 * PaintCanvas3.canvasWidth / 5) {
                keyPressed(PaintCanvas3.keyNavUp);
                keyReleased(PaintCanvas3.keyNavUp);
            } else if (y >= hintTop & x > PaintCanvas3.canvasWidth * 4 / 5) {
                keyPressed(PaintCanvas3.keyNavDown);
                keyReleased(PaintCanvas3.keyNavDown);
            } else if (y >= hintTop) {
                keyPressed(PaintCanvas3.keyFire);
                keyReleased(PaintCanvas3.keyFire);
            }
        }
    }

    /** Нажата клавиша. */
    public void keyPressed(int keyCode) {
        // показать или скрыть подсказки
        if ((keyCode == PaintCanvas3.keyToggleStroke)) {
            // No return follows, so the same key also passes through the checks below.
            hintsVisible = !hintsVisible;
            repaint();
            serviceRepaints();
        }

        // софт-клавиши
        if (keyCode == PaintCanvas3.keyNavUp | keyCode == PaintCanvas3.keyNavDown) {
            // Returns to the controller in text mode with the pending command cleared. stopRepeat
            // runs before showScreen so the timer stops replaying keys once the screen is gone.
            if (keyCode == PaintCanvas3.keyNavUp) {
                keyReleased(2000000);
                busy = true;
                PaintCanvas3.needRedraw = true;
                PaintCanvas3.pendingCmd = "";
                stopRepeat();
                PaintCanvas3.showScreen(TallaVex.screenController);
                return;
            }
            if (!blackWhite) {
                if (keyCode == PaintCanvas3.keyNavDown) {
                    keyReleased(2000000);
                    // textDrawn records which mode was active before busy is reset to text mode;
                    // unlike the keyNavUp path, pendingRefresh is also raised.
                    PaintCanvas3.textDrawn = busy;
                    busy = true;
                    PaintCanvas3.needRedraw = true;
                    PaintCanvas3.pendingRefresh = true;
                    PaintCanvas3.pendingCmd = "";
                    stopRepeat();
                    PaintCanvas3.showScreen(TallaVex.screenController);
                    return;
                }
            } else if (keyCode == PaintCanvas3.keyNavDown) {
                keyReleased(2000000);
                // In preview mode keyNavDown leaves with a fixed pendingCommand string instead of
                // the redraw flags.
                PaintCanvas3.pendingCommand = "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c";
                PaintCanvas3.pendingCmd = "";
                stopRepeat();
                PaintCanvas3.showScreen(TallaVex.screenController);
                return;
            }
        } else {
            // настройка шрифта и перемещение точки вывода
            fontFlags = 0;
            // fontFlags is rebuilt from the three toggles on every press: bold adds 1, italic 2
            // and underline 4, matching Font.STYLE_BOLD, STYLE_ITALIC and STYLE_UNDERLINED. With
            // bold and underline on, fontFlags is 5.
            if (keyCode == KEY_NUM1) {
                boldOn = !boldOn;
            }
            if (boldOn) {
                fontFlags++;
            }
            // With the system font, or in the white preview, keys 2 to 6 set italic, underline and
            // face. With BitmapFont loaded they set scale and spacing instead, and italic and
            // underline are left out of fontFlags.
            if (!BitmapFont.loaded | blackWhite) {
                if (keyCode == KEY_NUM2) {
                    italicOn = !italicOn;
                }
                if (italicOn) {
                    fontFlags += 2;
                }
                if (keyCode == KEY_NUM3) {
                    underlineOn = !underlineOn;
                }
                if (underlineOn) {
                    fontFlags += 4;
                }
                if (keyCode == KEY_NUM4) {
                    fontStyle = Font.FACE_SYSTEM;
                }
                if (keyCode == KEY_NUM5) {
                    fontStyle = Font.FACE_MONOSPACE;
                }
                if (keyCode == KEY_NUM6) {
                    fontStyle = Font.FACE_PROPORTIONAL;
                }
            } else {
                if (keyCode == KEY_NUM2) {
                    // Scale cycles from 1 to 5 and wraps: pressing 2 at scale 5 gives 1.
                    scale++;
                    if (scale > 5) {
                        scale = 1;
                    }
                }
                if (keyCode == KEY_NUM6) {
                    // The spacings have no bounds and may go negative: keys 4 and 5 lower and
                    // raise charSpacing, and keys 3 and 6 lower and raise wordSpacing.
                    wordSpacing++;
                }
                if (keyCode == KEY_NUM4) {
                    charSpacing--;
                }
                if (keyCode == KEY_NUM5) {
                    charSpacing++;
                }
                if (keyCode == KEY_NUM3) {
                    wordSpacing--;
                }
            }
            if (keyCode == KEY_NUM7) {
                // Size cycles small, medium, large, then back to small; a size outside these three
                // is left as it is.
                if (fontSize == Font.SIZE_LARGE) {
                    fontSize = Font.SIZE_SMALL;
                } else if (fontSize == Font.SIZE_SMALL) {
                    fontSize = Font.SIZE_MEDIUM;
                } else if (fontSize == Font.SIZE_MEDIUM) {
                    fontSize = Font.SIZE_LARGE;
                }
            }

            // holdCount counts presses while holding is set and goes back to 0 otherwise;
            // stopRepeat sets holding to false.
            if (holding) {
                holdCount++;
            } else {
                holdCount = 0;
            }

            // при автоповторе шаг растёт со временем
            if (repeating) {
                // The step grows by 1 every 3 ticks past repeatLimit and is clamped to 1..20. With
                // repeatLimit 5 and repeatTicks 14 the step is (14-5)/3+1 = 4; before the limit,
                // integer division gives 0 or less and the clamp gives 1. Whenever the step would
                // exceed 20, repeatTicks is set back to 60, so the counter cannot grow without
                // bound.
                moveStep = (repeatTicks - PaintCanvas3.repeatLimit) / 3 + 1;
                if (moveStep < 1) {
                    moveStep = 1;
                }
                if (moveStep > 20) {
                    moveStep = 20;
                    repeatTicks = 60;
                }
            } else {
                // A single press moves by 1.
                moveStep = 1;
            }

            if (!blackWhite) {
                // перемещаем точку вывода
                if (keyCode == PaintCanvas3.keyAltUp) {
                    // posX and posY are screen coordinates here; paint later turns moves past the
                    // visible area into scrolling.
                    posY -= moveStep;
                }
                if (keyCode == PaintCanvas3.keyAltDown) {
                    posY += moveStep;
                }
                if (keyCode == PaintCanvas3.keyAltLeft) {
                    posX -= moveStep;
                }
                if (keyCode == PaintCanvas3.keyAltRight) {
                    posX += moveStep;
                }
                // смена выравнивания
                if (keyCode == KEY_NUM8) {
                    // The horizontal anchor cycles LEFT, HCENTER, RIGHT. The HCENTER test must
                    // stay before the LEFT test; in the other order a LEFT anchor would become
                    // HCENTER and then RIGHT in one press.
                    if (alignH == Graphics.RIGHT) {
                        alignH = Graphics.LEFT;
                    } else {
                        if (alignH == Graphics.HCENTER) {
                            alignH = Graphics.RIGHT;
                        }
                        if (alignH == Graphics.LEFT) {
                            alignH = Graphics.HCENTER;
                        }
                    }
                }
                if (keyCode == KEY_NUM9) {
                    // The vertical anchor toggles between TOP and BOTTOM; any other value becomes
                    // TOP.
                    if (alignV == Graphics.TOP) {
                        alignV = Graphics.BOTTOM;
                    } else {
                        alignV = Graphics.TOP;
                    }
                }
            }

            if (!blackWhite) {
                // Key 0 confirms only in text mode (busy). It leaves with pendingCommand "tt" and,
                // when Config.flushEnabled is set, pendingCmd "flush".
                if (keyCode == KEY_NUM0 & busy) {
                    keyReleased(2000000);
                    PaintCanvas3.pendingCommand = "tt";
                    if (Config.flushEnabled) {
                        PaintCanvas3.pendingCmd = "flush";
                    }
                    PaintCanvas3.needRedraw = true;
                    stopRepeat();
                    PaintCanvas3.showScreen(TallaVex.screenController);
                    return;
                }
            }

            // Every settings change repaints synchronously, so paint has set repaintDone before
            // this returns and a running RepeatTask may replay the key.
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Ends auto-repeat: clears holding and, if a repeat is running, cancels and drops its timer.
     * With no repeat running it only clears holding, so every exit path can call it.
     */
    public void stopRepeat() {
        PaintCanvas5.holding = false;
        if (repeating) {
            try {
                repeatTimer.cancel();
            } catch (Exception ignored) {
            }
            repeatTimer = null;
            repeating = false;
        }

    }

    /**
     * Отпущена клавиша.
     *
     * @param keyCode код клавиши
     */
    public void keyReleased(int keyCode) {
        // Any key release, including the internal 2000000 code, only stops repeating.
        stopRepeat();
    }

    /**
     * Рисует текущее состояние вкладки/экрана приложения.
     *
     * @param g графический контекст холста
     */
    protected void paint(final Graphics g) {
        // запрошена служебная перерисовка
        if (KeyMapper.repaintRequested) {
            // сбрасываем флаг
            KeyMapper.repaintRequested = false;
            // The flush-only pass calls just Draw.drawBackground and leaves repaintDone unset, so
            // a waiting RepeatTask does not replay a key.
            Draw.drawBackground(g);
            return;
        }

        // если смена размера экрана
        if (PaintCanvas3.prevWidth != getWidth() | PaintCanvas3.prevHeight != getHeight()) {
            // задаем новый размер экрана
            CanvasHelper.resize(getWidth(), getHeight());
            // требуется пересчёт
            needsLayout = true;
        }

        // первичная настройка с копированием изображения
        if (!busy & needsLayout) {
            // Glyph mode setup (busy false): copies PaintCanvas3.mainImage into buffer and resets
            // the state with a top-left anchor, even in preview mode. needsLayout is cleared
            // first, so the general reset below is skipped on the same pass.
            needsLayout = false;
            stopRepeat();

            // высота строки
            lineHeight = Draw.lineHeight();
            // изначальная позиция
            posX = PaintCanvas3.areaX + PaintCanvas3.originX;
            posY = PaintCanvas3.areaY + PaintCanvas3.originY;

            scrollX = 0;
            scrollY = 0;
            alignH = Graphics.LEFT;
            alignV = Graphics.TOP;
            fontStyle = Font.FACE_SYSTEM;
            fontFlags = 0;
            fontSize = Font.SIZE_SMALL;
            boldOn = false;
            italicOn = false;
            underlineOn = false;

            // buffer is colCount wide and gridCols high, the same size that is used below to clip
            // the main picture.
            buffer = Image.createImage(PaintCanvas3.colCount, PaintCanvas3.gridCols);

            Image source = PaintCanvas3.mainImage;
            Graphics imgG = buffer.getGraphics();
            imgG.drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);

            // расчитываем рабочую область
            if (PaintCanvas3.colCount < PaintCanvas3.canvasWidth + 1) {
                // The visible area is the smaller of picture and canvas in each direction: a
                // 300-wide picture on a 240-wide canvas gives clipWidth 240, and a 200-wide
                // picture gives 200.
                clipWidth = PaintCanvas3.colCount;
            } else {
                clipWidth = PaintCanvas3.canvasWidth;
            }
            if (PaintCanvas3.gridCols < PaintCanvas3.canvasHeight + 1) {
                clipHeight = PaintCanvas3.gridCols;
            } else {
                clipHeight = PaintCanvas3.canvasHeight;
            }
        }


        // расчитываем параметры рисования
        if (needsLayout) {

            // General reset, reached in text mode or after a resize. The preview centres the point
            // on the canvas with an HCENTER anchor; otherwise the point goes to the picture
            // origin.
            stopRepeat();

            needsLayout = false;

            // высота строки
            lineHeight = Draw.lineHeight();
            // позиция по умолчанию
            if (!blackWhite) {
                posX = PaintCanvas3.areaX + PaintCanvas3.originX;
                posY = PaintCanvas3.areaY + PaintCanvas3.originY;
            } else {
                posX = PaintCanvas3.canvasWidth / 2;
                posY = PaintCanvas3.canvasHeight / 2;
            }
            // прокрутка по умолчанию
            scrollX = 0;
            scrollY = 0;
            if (!blackWhite) {
                alignH = Graphics.LEFT;
                alignV = Graphics.TOP;
            } else {
                alignH = Graphics.HCENTER;
                alignV = Graphics.TOP;
            }
            fontStyle = Font.FACE_SYSTEM;
            fontFlags = 0;
            fontSize = Font.SIZE_SMALL;
            boldOn = false;
            italicOn = false;
            underlineOn = false;
            // расчитываем рабочую область
            if (PaintCanvas3.colCount < PaintCanvas3.canvasWidth + 1) {
                clipWidth = PaintCanvas3.colCount;
            } else {
                clipWidth = PaintCanvas3.canvasWidth;
            }
            if (PaintCanvas3.gridCols < PaintCanvas3.canvasHeight + 1) {
                clipHeight = PaintCanvas3.gridCols;
            } else {
                clipHeight = PaintCanvas3.canvasHeight;
            }
        }

        // рисуем
        if (!needsLayout) {
            // точка на холсте
            targetX = posX;
            // Scrolling keeps the point on screen while the picture has room. If posX is -3 and
            // scrollX is 10, scrollX becomes 7 and the point becomes 0. If scrollX is only 2,
            // nothing changes and the point stays off the left edge.
            targetY = posY;
            // прокручиваем
            if (targetX < 0 && scrollX + targetX >= 0) {
                scrollX += targetX;
                targetX = 0;
            }
            if (targetX > clipWidth - 1 && targetX <= PaintCanvas3.colCount - 1 - scrollX) {
                // Right edge: with clipWidth 100, colCount 300, scrollX 0 and posX 104, scrollX
                // becomes 5 and the point becomes 99. A point past colCount-1-scrollX is left off
                // screen.
                scrollX = scrollX + targetX - (clipWidth - 1);
                targetX = clipWidth - 1;
            }
            if (targetY < 0 && scrollY + targetY >= 0) {
                scrollY += targetY;
                targetY = 0;
            }
            // The same rules apply vertically, with clipHeight and with gridCols as the picture
            // height.
            if (targetY > clipHeight - 1 && targetY <= PaintCanvas3.gridCols - 1 - scrollY) {
                scrollY = scrollY + targetY - (clipHeight - 1);
                targetY = clipHeight - 1;
            }
            // точка на холсте
            posX = targetX;
            // posX and posY are stored back as screen coordinates, so posX+scrollX is the picture
            // coordinate shown in the hints.
            posY = targetY;
            // очищаем
            if (!blackWhite) {
                g.setColor(196, 196, 196);
                // Grey fills the canvas; the picture and its guides are then clipped to the
                // scrolled picture rectangle.
                g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);

                // рисуем рабочую область
                g.clipRect(0 - scrollX, 0 - scrollY, PaintCanvas3.colCount, PaintCanvas3.gridCols);
                // рисуем большую картинку
                g.drawImage(PaintCanvas3.mainImage, 0 - scrollX, 0 - scrollY, Graphics.TOP | Graphics.LEFT);
                // рисуем линейки
                CanvasHelper.drawGuides(g, 0 - scrollX, 0 - scrollY, PaintCanvas3.colCount, PaintCanvas3.gridCols, scrollX, scrollY, 1);
            } else {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
            }

            // рисуем рабочую область
            g.setClip(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
            // рисуем текст
            if (!blackWhite) {
                // Text uses the palette colour chosen by PaintCanvas3.colorIndex, or black on the
                // white preview.
                g.setColor(PaintCanvas3.paletteColor(PaintCanvas3.colorIndex));
            } else {
                g.setColor(0, 0, 0);
            }
            // размер шрифта
            g.setFont(Font.getFont(fontStyle, fontFlags, fontSize));
            // рисуем обрезанный текст
            if (!blackWhite) {
                // Outside the preview the text is also clipped to the mask rectangle, shifted by
                // the scroll so it stays on the picture.
                g.clipRect(PaintCanvas3.maskOriginX - scrollX, PaintCanvas3.maskOriginY - scrollY, PaintCanvas3.maskWidth, PaintCanvas3.maskHeight);
            }
            // рисуем системный текст
            if (!BitmapFont.loaded | blackWhite) {
                // The system path combines both anchors with PaintCanvas3.textAnchor.
                g.drawString(text, posX, posY, alignH | alignV | PaintCanvas3.textAnchor);
            } else {
                // BitmapFont takes a top-left point, so the anchor is applied here; the measured
                // width plus (length-1)*charSpacing gives the full run. For width 40, 5 characters
                // and charSpacing 2, HCENTER shifts by -24 and RIGHT by -48, and BOTTOM lifts the
                // text by glyphHeight.
                textOffsetX = 0;
                textOffsetY = 0;
                if (alignH == Graphics.HCENTER) {
                    textOffsetX = -(BitmapFont.measureWidthScaled(text, (fontFlags & Font.STYLE_BOLD) != 0, busy, italicOn) + (text.length() - 1) * charSpacing) / 2;
                }
                if (alignH == Graphics.RIGHT) {
                    textOffsetX = -(BitmapFont.measureWidthScaled(text, (fontFlags & Font.STYLE_BOLD) != 0, busy, italicOn) + (text.length() - 1) * charSpacing);
                }
                if (alignV == Graphics.BOTTOM) {
                    textOffsetY = -(BitmapFont.glyphHeight);
                }
                BitmapFont.drawText(g, text, posX + textOffsetX, posY + textOffsetY, (fontFlags & Font.STYLE_BOLD) != 0, charSpacing, wordSpacing, scale, busy);
            }

            // возвращаем рабочую область
            if (!blackWhite) {
                // The clip is restored so the mask does not cut the hints below.
                g.setClip(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
            }

            // рисуем интерфейс
            if (hintsVisible) {
                // рисуем информационное сообщение
                if (!blackWhite) {
                    if (busy) {
                        // The heading depends on the mode: one string for text mode, another for
                        // glyph mode and a third for the preview.
                        Draw.drawText(g, StringTable.getString(291), PaintCanvas3.canvasWidth / 2, 2, Graphics.HCENTER | Graphics.TOP, 0, 0, 0, true);
                    } else {
                        Draw.drawText(g, StringTable.getString(292), PaintCanvas3.canvasWidth / 2, 2, Graphics.HCENTER | Graphics.TOP, 0, 0, 0, true);
                    }
                } else {
                    Draw.drawText(g, StringTable.getString(593), PaintCanvas3.canvasWidth / 2, 2, Graphics.HCENTER | Graphics.TOP, 0, 0, 0, true);
                }
                // рисуем координаты
                if (!blackWhite) {
                    // The coordinates shown are picture coordinates, with the scroll added back to
                    // the screen point.
                    Draw.drawText(g, Integer.toString(posX + scrollX) + ";" + Integer.toString(posY + scrollY), PaintCanvas3.canvasWidth - 5, 17, Graphics.RIGHT | Graphics.TOP, 0, 0, 0, true);
                }
                // индикаторы стиля
                if (!BitmapFont.loaded | blackWhite) {
                    // Style marks are drawn black when on and grey (128) when off, placed one, two
                    // and three W-widths from the right edge.
                    if (underlineOn) {
                        tint = 0;
                    } else {
                        tint = 128;
                    }
                    Draw.drawText(g, StringTable.getString(293), PaintCanvas3.canvasWidth - Draw.textWidth("W"), 17 + lineHeight, Graphics.HCENTER | Graphics.TOP, tint, tint, tint, underlineOn);
                    if (italicOn) {
                        tint = 0;
                    } else {
                        tint = 128;
                    }
                    Draw.drawText(g, StringTable.getString(294), PaintCanvas3.canvasWidth - Draw.textWidth("W") * 2, 17 + lineHeight, Graphics.HCENTER | Graphics.TOP, tint, tint, tint, italicOn);
                } else {
                    tint = 0;
                    // Bitmap mode shows the scale as x1 to x5 in place of the italic and underline
                    // marks.
                    Draw.drawText(g, "x" + String.valueOf(scale), PaintCanvas3.canvasWidth - 2, 17 + lineHeight, Graphics.RIGHT | Graphics.TOP, tint, tint, tint, italicOn);
                }
                if (boldOn) {
                    tint = 0;
                } else {
                    tint = 128;
                }
                Draw.drawText(g, StringTable.getString(295), PaintCanvas3.canvasWidth - Draw.textWidth("W") * 3, 17 + lineHeight, Graphics.HCENTER | Graphics.TOP, tint, tint, tint, boldOn);
                // рисуем шрифтовые
                if (!BitmapFont.loaded | blackWhite) {
                    // label keeps its previous value if fontStyle matches none of the three faces.
                    if (fontStyle == Font.FACE_SYSTEM) {
                        label = StringTable.getString(296);
                    }
                    if (fontStyle == Font.FACE_MONOSPACE) {
                        label = StringTable.getString(297);
                    }
                    if (fontStyle == Font.FACE_PROPORTIONAL) {
                        label = StringTable.getString(298);
                    }
                    Draw.drawText(g, label, PaintCanvas3.canvasWidth - 5, 17 + lineHeight * 2, Graphics.RIGHT | Graphics.TOP, 0, 0, 0, true);
                } else {
                    // Bitmap mode shows charSpacing and then wordSpacing, for example "-1 2".
                    Draw.drawText(g, Integer.toString(charSpacing) + " " + Integer.toString(wordSpacing), PaintCanvas3.canvasWidth - 5, 17 + lineHeight * 2, Graphics.RIGHT | Graphics.TOP, 0, 0, 0, true);
                }
                if (!BitmapFont.loaded | blackWhite) {
                    if (fontSize == Font.SIZE_MEDIUM) {
                        label = StringTable.getString(300);
                    }
                    if (fontSize == Font.SIZE_SMALL) {
                        label = StringTable.getString(299);
                    }
                    if (fontSize == Font.SIZE_LARGE) {
                        label = StringTable.getString(301);
                    }
                    Draw.drawText(g, label, PaintCanvas3.canvasWidth - 5, 17 + lineHeight * 3, Graphics.RIGHT | Graphics.TOP, 0, 0, 0, true);
                }
                // рисуем выравнивание
                label = "";
                // The alignment label joins the horizontal and vertical strings and appears only
                // outside the preview.
                if (!blackWhite) {
                    if (alignH == Graphics.LEFT) {
                        label += StringTable.getString(302);
                    }
                    if (alignH == Graphics.HCENTER) {
                        label += StringTable.getString(303);
                    }
                    if (alignH == Graphics.RIGHT) {
                        label += StringTable.getString(304);
                    }
                    if (alignV == Graphics.TOP) {
                        label += StringTable.getString(305);
                    }
                    if (alignV == Graphics.BOTTOM) {
                        label += StringTable.getString(306);
                    }

                    Draw.drawText(g, label, PaintCanvas3.canvasWidth - 5, 17 + lineHeight * 4, Graphics.RIGHT | Graphics.TOP, 0, 0, 0, true);
                }
                // рисуем кнопки
                Draw.drawSoftKeys(g, StringTable.getString(14), true, StringTable.getString(15), true);
            }
        }
        // Every full pass ends with the background layer and then sets repaintDone, which allows
        // the next RepeatTask replay.
        Draw.drawBackground(g);
        repaintDone = true;
    }

    /**
     * Auto-repeat task; it keeps the canvas so that it can replay repeatKey through keyPressed on
     * the timer thread.
     */
    static class RepeatTask extends TimerTask {
        private final PaintCanvas5 outer;

        RepeatTask(PaintCanvas5 outer) {
            this.outer = outer;
        }

        /**
         * Does nothing until paint has set repaintDone, so replays follow frames. During the start
         * delay (holdEnabled set and 0 < repeatTicks < repeatLimit) it sets repaintDone itself, so
         * the next tick keeps counting without a repaint. With repeatLimit 5, ticks 1 to 4 only
         * count and tick 5 replays the key.
         */
        public void run() {
            // если завершена перерисовка
            if (PaintCanvas5.repaintDone) {
                // то сбрасываем флаг
                PaintCanvas5.repaintDone = false;
                // увеличиваем счетчик
                PaintCanvas5.repeatTicks++;
                // пока не прошла задержка автоповтора, клавишу не повторяем
                if (PaintCanvas3.holdEnabled & PaintCanvas5.repeatTicks > 0 & PaintCanvas5.repeatTicks < PaintCanvas3.repeatLimit) {
                    PaintCanvas5.repaintDone = true;
                    return;
                }
                // keyPressed repaints synchronously, which sets repaintDone again for the next
                // tick.
                outer.keyPressed(PaintCanvas5.repeatKey);
            }
        }
    }
}
