/*
 * A full-screen picker that steps a character code through 32 to 255 and shows the matching glyph
 * from BitmapFont.mainCharset in a framed box, with the code in the title. Left and right move one
 * code per press and five per repeat, wrapping at both ends. Up returns to the main screen. Down
 * also returns, but first hands the chosen character to PaintCanvas5.text and sets a pending
 * command in PaintCanvas3.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class FontPickerCanvas extends Canvas implements CommandListener{
    
    /**
     * Set this to true before showing the picker to restart it at code 32. The first paint clears
     * it.
     */
    static boolean firstPaint = true;
    /**
     * The code of the character shown, kept within 32 to 255.
     */
    static int fontCode = 32;
    static String fontSample;

    public FontPickerCanvas(){

	// Полноэкранный режим
	try {
		setFullScreenMode(true);
	} catch (Exception ex) {
	}
	
	// Инициализируем команды
	try {
		initCommands();
	} catch (Exception e) {
		e.printStackTrace();
	}
    }
	
    private void initCommands() throws Exception{
            this.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {  

    }


    public void keyRepeated(int keyCode) {

        // Repeat events arrive only where the canvas supports them. Each repeat steps five codes.
        if(Config.translateKey(keyCode) == Canvas.RIGHT){
                fontCode = fontCode + 5;
                // Wrapping jumps to the opposite end instead of carrying the remainder. For
                // example, 253 + 5 = 258 becomes 32, and 34 - 5 = 29 becomes 255.
                if(fontCode > 255){
                  fontCode = 32;
                }
                repaint();
                serviceRepaints();
            }
        if(Config.translateKey(keyCode) == Canvas.LEFT){
                fontCode = fontCode - 5;
                if(fontCode < 32){
                  fontCode = 255;
                }
                repaint();
                serviceRepaints();
         }
    }


    public void pointerReleased(int x, int y){
        keyReleased(Draw.keyAt(x, y));

        // A release that maps to 2000000 requests the background-only paint.
        if(Draw.keyAt(x, y) == 2000000){
            KeyMapper.repaintRequested = true;
            this.repaint();
            this.serviceRepaints();
        }
    }
    public void pointerPressed(int x, int y){
        // Эмулируем нажатие на клавиатуре
        keyPressed(Draw.keyAt(x, y));
        // Нажатия на панель команд внизу экрана
        if(x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight){
           int offset = PaintCanvas3.canvasHeight - Draw.lineHeight();
           // Слева - вверх
           if(y >= offset & x < 2*PaintCanvas3.canvasWidth / 5){
                keyPressed(PaintCanvas3.keyNavUp);
                keyReleased(PaintCanvas3.keyNavUp);
            }
            // Вправо - вниз
            else if(y >= offset & x > 4*PaintCanvas3.canvasWidth / 5){
                keyPressed(PaintCanvas3.keyNavDown);
                keyReleased(PaintCanvas3.keyNavDown);
            }
             // По центру - выбрать пункт
           else if(y >= offset){
               keyPressed(PaintCanvas3.keyFire);
               keyReleased(PaintCanvas3.keyFire);
           }
        }
    }
    
    public void keyPressed(int keyCode) {
        // Left and right are compared as translated game actions, while the navigation keys below
        // are compared as raw key codes.
        if(Config.translateKey(keyCode) == Canvas.RIGHT){
                fontCode = fontCode + 1;
                if(fontCode > 255){
                  fontCode = 32;
                }
                repaint();
                serviceRepaints();
            }
        if(Config.translateKey(keyCode) == Canvas.LEFT){
                fontCode = fontCode - 1;
                if(fontCode < 32){
                  fontCode = 255;
                }
                repaint();
                serviceRepaints();
         }

        if(keyCode == PaintCanvas3.keyNavUp){
            PaintCanvas3.needRedraw = true;
            PaintCanvas3.showScreen(TallaVex.screenController);
            return;
        }
        if(keyCode == PaintCanvas3.keyNavDown){
            PaintCanvas3.needRedraw = true;
            PaintCanvas3.pendingCommand = "Обзор шрифта2";
            PaintCanvas5.busy = false;
            // This uses the same index mapping as paint, so the character handed over is the one
            // on screen.
            PaintCanvas5.text = BitmapFont.mainCharset.substring(fontCode-32, fontCode-32+1);
            PaintCanvas3.showScreen(TallaVex.screenController);
            return;
        }
    }

    /*** Отрисовка содержимого экрана ***/
    protected void paint(Graphics g) {
        if(KeyMapper.repaintRequested == true){
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(g);
            return;
        }
        
        // Перерисовка в связи с изменением размеров экрана (поворотом)
        if (PaintCanvas3.prevWidth != this.getWidth() |
            PaintCanvas3.prevHeight != this.getHeight()){
            CanvasHelper.resize(this.getWidth(), this.getHeight());
        }

        Draw.drawBackground(g);
        if(firstPaint){
            firstPaint = false;
            fontCode = 32;
        }
        
        // Position 0 of mainCharset holds code 32, so code 65 reads index 33. Reaching code 255
        // needs at least 224 characters.
        fontSample = BitmapFont.mainCharset.substring(fontCode-32, fontCode-32+1);
        Draw.drawTitle(g, "DOS ASCII " + Integer.toString(fontCode), PaintCanvas3.canvasImage);
        Draw.drawSoftKeys(g, StringTable.getString(14), true, StringTable.getString(361), true);

        // Белый фон с красной рамкой под символом
        g.setColor(255, 255, 255);
        // The fill starts at x 5 and is as wide as the glyph. The red frame starts one pixel up
        // and to the left, and since drawRect spans width+1 pixels it encloses the fill. For a
        // width of 8, the fill covers x 5 to 12 and the frame covers x 4 to 13.
        g.fillRect(5,Draw.lineHeight() + 7, BitmapFont.measureWidth(fontSample, false, false), BitmapFont.glyphHeight);
        g.setColor(255,  0,  0);
        g.drawRect(4,Draw.lineHeight() + 6, 1 + BitmapFont.measureWidth(fontSample, false, false), 1 + BitmapFont.glyphHeight);
        g.setColor(0, 0, 0);
        
          BitmapFont.drawText(g, fontSample, 5,Draw.lineHeight() + 7, false, 0, 0, 1, false);
    }
}
