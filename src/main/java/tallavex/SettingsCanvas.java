/*
 * Shows a full-screen adjuster for one shared value, `level` (0..100), whose meaning depends on
 * the static `mode`. Soft keys, star and pound step it, digit keys set it in tens, and taps or
 * drags set it from the x position. Holding a key runs a `Timer` whose `RepeatTask` re-enters
 * `keyPressed` with larger steps, and after each applied repeat it waits for `paint` to set
 * `ready`. Confirming writes values derived from `level`, and a command string, into
 * `PaintCanvas3` statics; confirm and cancel both return to `TallaVex.screenController`.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class SettingsCanvas extends Canvas implements CommandListener{
	
	/**
	 * `level` is static, so it keeps its value across new instances of this screen and across
	 * modes; `levelStep` is recomputed at the start of each `keyPressed`.
	 */
	static int level=50,levelStep=2;
	
	public SettingsCanvas() {
		try { super.setFullScreenMode(true); } catch (Exception e) { } 
		try { initCommands();} catch (Exception e){e.printStackTrace();};
	}

	private void initCommands() throws Exception{
		this.setCommandListener(this);				
	}
	public void commandAction(Command c, Displayable d) {
		
	}
	
	Timer repeatTimer;
	RepeatTask repeatTask;
	static int heldKey=0;
	static boolean ready=false;
	static boolean repeating = false;
	static int repeatCount;
	/**
	 * `repeating` makes sure one hold starts only one timer. The key is applied at once with the
	 * single-press step, then `RepeatTask` runs after 150 ms and every 150 ms after that until
	 * `stopRepeat`.
	 */
	public void keyRepeated(int keyCode) {
		if (repeating) return;
		heldKey=keyCode;
		repeatCount=0;
		keyPressed(heldKey);
		repeating = true;
		repeatTimer = new Timer();
		repeatTask = new RepeatTask(this);
		repeatTimer.schedule(repeatTask, 150,150);
	}
	/**
	 * Does nothing when no repeat is running; otherwise it cancels the timer and clears
	 * `repeating` so the next hold can start a new one.
	 */
	public void stopRepeat() {
		if (repeating) {
			try {repeatTimer.cancel();} catch (Exception e){}
			repeatTimer = null;
			repeating = false;
		}
	}
	class RepeatTask extends TimerTask  {
		private final SettingsCanvas item;
		RepeatTask (SettingsCanvas item) {this.item=item;}
		/**
		 * A tick does nothing until `ready` is set. With `holdEnabled` on and `repeatLimit` 4,
		 * ticks 1 to 3 only count and re-arm `ready`, and tick 4 and every later one apply the
		 * key, since `repeatCount` keeps growing.
		 */
		public void run() {
			if (ready) {
				ready=false;
				repeatCount++;
				// while holding is allowed, skip ticks until the repeat limit is reached
				if (
						PaintCanvas3.holdEnabled &
						repeatCount > 0 &
						repeatCount<PaintCanvas3.repeatLimit	) {
					ready=true;
				} else {
					// Makes `keyPressed` pick the large step; `keyPressed` clears it again at its
					// end.
					repeatTick=true;
					item.keyPressed(heldKey);
				}
			}
		}
	}
	public void keyReleased(int keyCode) {
		this.stopRepeat();
		
	}
	/**
	 * Releasing stops any repeat that `pointerPressed` started. When `Draw.keyAt` gives 2000000
	 * for the point, `paint` is asked to draw only the background.
	 */
	public void pointerReleased(int x, int y) {
		this.keyReleased(Draw.keyAt(x, y));
		if (Draw.keyAt(x, y) == 2000000) {
			KeyMapper.repaintRequested=true;
			this.repaint();
			this.serviceRepaints();
		}
	}
	/**
	 * Codes 42 and 35 are the MIDP star and pound keys; these and the two alt keys start
	 * hold-repeat. A tap on the bottom line acts as a key: the left two-fifths leave (`keyNavUp`),
	 * the right fifth and the middle apply. With width 240, x below 96 leaves.
	 */
	public void pointerPressed(int x, int y) {
		int k=Draw.keyAt(x, y);
		boolean r1=k==PaintCanvas3.keyAltLeft;
		boolean r2=k==PaintCanvas3.keyAltRight;
		boolean r3=k==42;
		boolean r4=k==35;
		if (r1|r2|r3|r4) {this.keyRepeated(k);} else {keyPressed(k);}
		if (x<PaintCanvas3.canvasWidth & y<PaintCanvas3.canvasHeight) {
			if (y>=PaintCanvas3.canvasHeight-Draw.lineHeight() & x<2*PaintCanvas3.canvasWidth/5) {
				this.keyPressed(PaintCanvas3.keyNavUp);
				this.keyReleased(PaintCanvas3.keyNavUp);
			} else {
				if (y>=PaintCanvas3.canvasHeight-Draw.lineHeight() & x>4*PaintCanvas3.canvasWidth/5) {
					this.keyPressed(PaintCanvas3.keyNavDown);
					this.keyReleased(PaintCanvas3.keyNavDown);
				} else {
					if (y>=PaintCanvas3.canvasHeight-Draw.lineHeight()) {
						this.keyPressed(PaintCanvas3.keyFire);
						this.keyReleased(PaintCanvas3.keyFire);
					}
				}
			}
		}
		// Taps above the bottom line set `level` from x with a 5-pixel margin: with width 240, x=5
		// gives 0, x=122 gives 11700/230 = 50, and x=235 gives 100.
		if (x<PaintCanvas3.canvasWidth & y<PaintCanvas3.canvasHeight-Draw.lineHeight()) {
			// The catch covers a width of exactly 10, which would divide by zero; `level` then keeps
			// its old value.
			try {level=(x-5)*100/(PaintCanvas3.canvasWidth-10);} catch (Exception e) {}
			if (level<0){level=0;};
			if (level>100){level=100;};
			this.repaint();
			this.serviceRepaints();
		}
	}
	/**
	 * Unlike a tap, a drag also moves `level` over the bottom line, and it presses no key.
	 */
	public void pointerDragged(int x, int y) {
		if (x<PaintCanvas3.canvasWidth & y<PaintCanvas3.canvasHeight) {
			try {level=(x-5)*100/(PaintCanvas3.canvasWidth-10);} catch (Exception e) {}
			if (level<0){level=0;};
			if (level>100){level=100;};
			this.repaint();
			this.serviceRepaints();
		}
	}
	static boolean repeatTick=false;
	static int mode=0;
	public void keyPressed(int keyCode) {
		
		// Modes 2..4, 8, 11 and 13 show `level/2`, so their steps are doubled (2 per press, 20 per
		// repeat) to move the shown value by 1 or 10.
		if (repeatTick) {
			if (		(mode>1 & mode <5)
					|	(mode == 11)|(mode == 8)|(mode == 13)	) {levelStep=20;} else {levelStep=10;}
		} else {
			if (		(mode>1 & mode <5)
					|	(mode == 11)|(mode == 8)|(mode == 13)	) {
				levelStep=2;
			} else {levelStep=1;}
		}
		if (keyCode==PaintCanvas3.keyAltLeft|keyCode==Canvas.KEY_STAR) {
			// `level` is clamped to 0..100 after every change.
			level=level-levelStep;if (level<0){level=0;};
			this.repaint();
			this.serviceRepaints();
		}
		if (keyCode==PaintCanvas3.keyAltRight|keyCode==Canvas.KEY_POUND) {
			level=level+levelStep;if (level>100){level=100;};
			this.repaint();
			this.serviceRepaints();
		}
		// Leaving this way writes nothing to `PaintCanvas3` besides the redraw flag.
		if (keyCode==PaintCanvas3.keyNavUp|keyCode==PaintCanvas3.keyCancel) {
			PaintCanvas3.needRedraw=true;
			this.stopRepeat();
			TallaVex.display.setCurrent(TallaVex.screenController);;
		}
		if (keyCode==PaintCanvas3.keyNavDown|keyCode==PaintCanvas3.keyFire) {
			PaintCanvas3.needRedraw=true;
			// Mode 5 gets its command string in the branch below.
			if (mode==0){PaintCanvas3.pendingCommand="\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u04353";};
			if (mode==1){PaintCanvas3.pendingCommand="\u0416\u0430\u0440\u04302";};
			if (mode==2){PaintCanvas3.pendingCommand="\u041a\u043e\u043d\u0442\u0440\u0430\u0441\u04422";};
			if (mode==3){PaintCanvas3.pendingCommand="\u042f\u0440\u043a\u043e\u0441\u0442\u044c2";};
			if (mode==4){PaintCanvas3.pendingCommand="\u0413\u0430\u043c\u043c\u04302";};

			if (mode==6){PaintCanvas3.pendingCommand="\u0417\u0432\u0435\u0437\u0434\u044b2";};
			if (mode==7){PaintCanvas3.pendingCommand="\u0421\u043f\u0440\u0435\u04392";};
			if (mode==8){PaintCanvas3.pendingCommand="\u0422\u043e\u043b\u0449\u0438\u043d\u04302";};
			if (mode==9){PaintCanvas3.pendingCommand="\u0421\u043d\u0435\u04332";};
			if (mode==10){PaintCanvas3.pendingCommand="\u041f\u043b\u0430\u043c\u044f2";};
			if (mode==11){PaintCanvas3.pendingCommand="\u0420\u0435\u043b\u044c\u0435\u04442";};
			if (mode==12){PaintCanvas3.pendingCommand="\u0413\u043b\u044e\u043a\u04382";};
			if (mode==13){PaintCanvas3.pendingCommand="\u041e\u0431\u0440\u0438\u0441\u043e\u0432\u043a\u04302";};
			if (mode==14){PaintCanvas3.pendingCommand="\u0410\u0434\u0441\u043a\u0438\u0439 \u043e\u0433\u043e\u043d\u044c2";};
			if (mode==15){PaintCanvas3.pendingCommand="\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04353";};
			if (mode==16){PaintCanvas3.pendingCommand="\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04355";};
			// Modes 17 and 18 store `level` directly (0..100). The other modes hand a command string
			// to `PaintCanvas3`.
			if (mode==17){PaintCanvas3.brushMode=level;};
			if (mode==18){PaintCanvas3.cornerRadius=level;};
			// Every mode except 5 also updates the brush size and poll delay from `level`. Mode 5
			// only queues its own command.
			if (mode!=5) {
				// Integer halving: `level` 75 gives 37.
				PaintCanvas3.lineWidthInput=level/2;
				// `level=0` gives 1005 and `level=100` gives 5, so a higher value means a shorter delay.
				PaintCanvas3.effectValue=1005-10*level;
				this.stopRepeat();
				TallaVex.display.setCurrent(TallaVex.screenController);;
			} else {
				PaintCanvas3.pendingCommand="\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c5";
				this.stopRepeat();
				TallaVex.display.setCurrent(TallaVex.screenController);;
			}
		}
		// Digit keys '0'..'9' set `level` to ten times the digit, so '7' gives 70.
		if (keyCode>=Canvas.KEY_NUM0&keyCode<=Canvas.KEY_NUM9) {
			level=(keyCode-Canvas.KEY_NUM0)*10;
			this.repaint();
			this.serviceRepaints();
		}
		// Cleared here so that only the call made by `RepeatTask` uses the large step.
		repeatTick=false;
	}
	/**
	 * The first paint that finds this set clears it and stops any repeat still running.
	 */
	static boolean firstPaint=true;
	protected void paint(Graphics g) {
		
		// This path returns before `ready` is set, so a repeat stays paused until a full paint.
		if (KeyMapper.repaintRequested) {
			KeyMapper.repaintRequested=false;
			Draw.drawBackground(g);
			return;
		}
		
		if (firstPaint) {
			firstPaint=false;
			this.stopRepeat();
		}
		
		// Layout values are recomputed whenever the canvas size differs from the one last recorded
		// in `PaintCanvas3`.
		if (		(PaintCanvas3.prevWidth!=this.getWidth())	|
					(PaintCanvas3.prevHeight!=this.getHeight())	) {
			CanvasHelper.resize(this.getWidth(), this.getHeight());
		}
		Draw.drawBackground(g);
		
		// Modes 15 and 16 share a title; a mode outside 0..18 gets an empty one.
		String sTitle="";
		if (mode==0){sTitle=StringTable.getString(224);};
		if (mode==1){sTitle=StringTable.getString(217);};
		if (mode==2){sTitle=StringTable.getString(49);};
		if (mode==3){sTitle=StringTable.getString(52);};
		if (mode==4){sTitle=StringTable.getString(54);};
		if (mode==5){sTitle=StringTable.getString(335);};
		if (mode==6){sTitle=StringTable.getString(219);};
		if (mode==7){sTitle=StringTable.getString(336);};
		if (mode==8){sTitle=StringTable.getString(337);};
		if (mode==9){sTitle=StringTable.getString(459);};
		if (mode==10){sTitle=StringTable.getString(460);};
		if (mode==11){sTitle=StringTable.getString(505);};
		if (mode==12){sTitle=StringTable.getString(506);};
		if (mode==13){sTitle=StringTable.getString(221);};
		if (mode==14){sTitle=StringTable.getString(553);};
		if (mode==15){sTitle=StringTable.getString(556);};
		if (mode==16){sTitle=StringTable.getString(556);};
		if (mode==17){sTitle=StringTable.getString(570);};
		if (mode==18){sTitle=StringTable.getString(572);};
		Draw.drawTitle(g, sTitle, PaintCanvas3.canvasImage);
		g.drawImage(ImportMenuCanvas.icons[3],
			5,
			Draw.lineHeight()+6,
			Graphics.TOP | Graphics.LEFT );
		// These modes show `level/2` on a 0..50 bar; the others show the full 0..100 value.
		if (		(mode>1 & mode <5)
				|	(mode == 11)	) {
			Draw.drawBar(
				g,
				5,
				PaintCanvas3.canvasHeight/2,
				PaintCanvas3.canvasWidth-5,
				PaintCanvas3.canvasHeight/2+Draw.lineHeight(),
				50,level/2);
			Draw.
			drawText(	g, StringTable.getString(338),
				PaintCanvas3.canvasWidth/2,
				Draw.lineHeight()+6,Graphics.HCENTER|Graphics.TOP, 0, 0, 0,true);
			
		} else if (mode == 8|mode == 13){
			Draw.drawBar(g,5, PaintCanvas3.canvasHeight/2, PaintCanvas3.canvasWidth-5, PaintCanvas3.canvasHeight/2+Draw.lineHeight(),50,level/2);
			Draw.drawText(g, StringTable.getString(339),
					PaintCanvas3.canvasWidth/2,
					Draw.lineHeight()+6,Graphics.HCENTER|Graphics.TOP, 0, 0, 0,true);
		} else if (mode == 15){
			Draw.drawSlider(g,5,PaintCanvas3.canvasHeight/2,PaintCanvas3.canvasWidth-5,PaintCanvas3.canvasHeight/2+Draw.lineHeight(),100,level);
			Draw.drawText(g, StringTable.getString(557),
					PaintCanvas3.canvasWidth/2,
					Draw.lineHeight()+6,Graphics.HCENTER|Graphics.TOP, 0, 0, 0,true);
		} else if (mode == 17){
			Draw.drawSlider(g,5,PaintCanvas3.canvasHeight/2,PaintCanvas3.canvasWidth-5,PaintCanvas3.canvasHeight/2+Draw.lineHeight(),100,level);
			Draw.drawText(g, StringTable.getString(571),
					PaintCanvas3.canvasWidth/2,
					Draw.lineHeight()+6,Graphics.HCENTER|Graphics.TOP, 0, 0, 0,true);
		} else if (mode == 18){
			Draw.drawBar(g,5,PaintCanvas3.canvasHeight/2,PaintCanvas3.canvasWidth-5,PaintCanvas3.canvasHeight/2+Draw.lineHeight(),100,level);
			Draw.drawText(g, StringTable.getString(573),
					PaintCanvas3.canvasWidth/2,
					Draw.lineHeight()+6,Graphics.HCENTER|Graphics.TOP, 0, 0, 0,true);
		} else {
			Draw.drawSlider(g,5,PaintCanvas3.canvasHeight/2,PaintCanvas3.canvasWidth-5,PaintCanvas3.canvasHeight/2+Draw.lineHeight(),100,level);
			Draw.drawText(g, StringTable.getString(338),
					PaintCanvas3.canvasWidth/2,
					Draw.lineHeight()+5,Graphics.HCENTER|Graphics.TOP, 0, 0, 0,true);
		}
		
		Draw.drawSoftKeys(g, StringTable.getString(14),true,StringTable.getString(15),true);
		// Set last so the timer applies the next repeat only after this frame is drawn.
		ready=true;
	}
	
}
