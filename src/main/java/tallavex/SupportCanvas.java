/*
 * A full-screen support screen with two pages of buttons and outlined text, chosen on each paint
 * by the static page field. It uses the same pointer-to-key mapping, size check and
 * background-only repaint branch as the about screen. Down or fire goes straight back to
 * TallaVex.screenController. keyPressed never changes page, so whatever value page holds when the
 * screen is shown decides which page appears.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class SupportCanvas extends Canvas implements CommandListener{
    
   static int screenWidth, screenHeight, firstRowY, secondRowY, thirdRowY, fourthRowY;
   /**
    * A value of 0 shows the first page, and any other value shows the second.
    */
   static int page;

    public SupportCanvas(){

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

    /*** Отрисовка содержимого экрана ***/
    protected void paint(Graphics g) {
        // A repaint requested from pointerReleased only clears to the background and uses up the
        // flag.
        if(KeyMapper.repaintRequested == true){
            KeyMapper.repaintRequested = false;
            Draw.drawBackground(g);
            return;
        }

        // Перерисовка в связи с изменением размеров экрана (поворотом)
        if (PaintCanvas3.prevWidth != this.getWidth() |
            PaintCanvas3.prevHeight != this.getHeight()){
            // The canvas is relaid out when its size differs from the size recorded in
            // PaintCanvas3, for example after a rotation.
            CanvasHelper.resize(this.getWidth(), this.getHeight());
        }

        Draw.drawBackground(g);
        Draw.drawTitle(g, StringTable.getString(234), PaintCanvas3.canvasImage);

        // The row fractions match the about screen. With screenHeight 320, the rows fall at 80,
        // 130, 180 and 230.
        firstRowY = 8 * screenHeight / 32;
        secondRowY = 13 * screenHeight / 32;
        thirdRowY = 18 * screenHeight / 32;
        fourthRowY = 23 * screenHeight / 32;
        
        if(page == 0){    
            Draw.drawSoftKeys(g, "", false, StringTable.getString(235), true);
            Draw.drawOutlinedButton(g, StringTable.getString(236), screenWidth/2, firstRowY, Graphics.TOP | Graphics.HCENTER, 48, 111, 160, true);          
            Draw.drawButton(g, StringTable.getString(237), screenWidth/2, secondRowY, Graphics.TOP | Graphics.HCENTER, 48, 111, 160, true);
            // Each line on this page is a letter prefix followed by two integer literals, drawn in
            // its own outline colour.
            Draw.drawOutlinedText(g, "R" + Integer.toString(123456) + Integer.toString(789012), screenWidth/2, thirdRowY, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, 255, 0, 0);
            Draw.drawOutlinedText(g, "Z" + Integer.toString(210987) + Integer.toString(654321), screenWidth/2, fourthRowY, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, 0, 255, 0);
        }
        else{
            // The second page uses a different right soft key label.
            Draw.drawSoftKeys(g, "", false, StringTable.getString(15), true);
            Draw.drawOutlinedButton(g, StringTable.getString(238), screenWidth/2, firstRowY, Graphics.TOP | Graphics.HCENTER, 48, 111, 160, true);
            Draw.drawButton(g, StringTable.getString(239), screenWidth/2, secondRowY, Graphics.TOP | Graphics.HCENTER, 48, 111, 160, true);
            Draw.drawOutlinedText(g, "site.example", screenWidth/2, thirdRowY, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, 255, 255, 0);
            Draw.drawOutlinedText(g, "/TallaVex.htm", screenWidth/2, fourthRowY, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, 255, 255, 0);
        }

    }

    public void pointerReleased(int x, int y){
        keyReleased(Draw.keyAt(x, y));

        // A release mapping to 2000000 raises the flag and services the repaint at once.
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
    
    protected void keyPressed(int keyCode) {
        // Either key leaves the screen from both pages.
        if(keyCode == PaintCanvas3.keyNavDown | keyCode == PaintCanvas3.keyFire){
                PaintCanvas3.needRedraw = true;
                TallaVex.display.setCurrent(TallaVex.screenController);
         }
    }

}
