/*
 * Shows a full-screen picker of 15 icons in a 5×3 grid for one of three tabs chosen by tabIndex,
 * then hands the choice to PaintCanvas3 and switches the display back to
 * TallaVex.screenController. Keys, digit shortcuts and touches all lead into keyPressed, which
 * moves selectedIndex with the wrap-around move methods and repaints, or on a confirm key writes
 * the choice into PaintCanvas3 statics. paint draws the whole grid when redrawPending is set, and
 * otherwise mainly moves the highlight frame from previousIndex to selectedIndex. Held keys are
 * repeated by a Timer running RepeatTask, which presses again only after paint has set repeatFire,
 * so repeats never run ahead of drawing. Selection and repeat state are static fields, so all
 * instances share them.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PaintEditorCanvas extends Canvas implements CommandListener {
	static int canvasWidth;
	static int canvasHeight;
	/**
	 * Grid geometry is recomputed in paint from this class's own canvasWidth and canvasHeight, not
	 * PaintCanvas3's. selectedIndex stays in 0..14 (column = index % 5, row = index / 5).
	 * loopIndex is a shared static loop counter reused by every drawing loop.
	 */
	static int  cellWidth,cellHeight,originX,originY,selectedIndex,previousIndex,loopIndex,tabIndex;
	/**
	 * Indexed as [StringTable.language][tabIndex][selectedIndex]: 2 languages, 3 tabs, 15 captions
	 * each, matching the 15 grid cells.
	 */
	static String[][][] menuLabels = {{{"Карандаш","Кисть","Инвертор","Заливка","Заливка 2","Линия","Эллипс","Круг","Эллипс 2",
	"Круг 2","Рамка","Кывадрат","Полилиния","Треугольник","Текст"},
	{"Uni-палитра","Сглаживание","Огранка","Градиент","Цветность","Контраст","Яркость","Цвет","Гамма","Доп.эффекты","Сканлайн 2x","3D","Обрисовка",
	"Тень","Свечение"},{"Выделить","Снять выд-ние","Вырезать","Копировать","Вставить","Очистить","Закрасить","Обратить всё","Обратить","Спецвставка","Сдвиг","Дубликат","Мозаика",
	"Отразить","Повернуть"}},
	{{"Pen","Brush","Invertor","Fill","Fill 2","Line","Circle","Fill circle","Circle 2",
	"Fill circle 2","Frame","Fill frame","Polyline","Triangle","Text"},
	{"Uni-palette","Blur","Bevel","Gradient","Colorizer","Contrast","Brightness","Color","Gamma","Add.effs","Scanline 2x","3D","Stroke",
	"Shadow","Glow"},{"Select","Deselect","Cut","Copy","Paste","Clear sel","Fill sel","Invert all","Invert","SuperPaste","Shift","Duplicate","Tile",
	"Mirror","Rotate"}}}; 
	/**
	 * Starts true, so the first paint draws the full grid and restores the tab's saved selection.
	 */
	boolean redrawPending = true;
	/**
	 * One title image per tab, picked by tabIndex.
	 */
	static Image[] iconImages = new Image[3];
	static boolean enlarged = false;
	Timer repeatTimer;
	RepeatTask repeatTask;
	/**
	 * Repeat state is static and shared with RepeatTask: repeatKey is the held key, repeatFire is
	 * set by paint and consumed by the task, repeatActive guards against starting a second timer,
	 * and repeatCount counts armed ticks.
	 */
	static int repeatKey = 0;
	static boolean repeatFire = false;
	static boolean repeatActive = false;
	static int repeatCount;
	
	public PaintEditorCanvas() {
		// Full-screen mode is optional; if the device refuses it, the picker still works in normal
		// mode.
		try {
			setFullScreenMode(true);
		} catch (Exception e) {
		}
		try {
			setupCommands();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupCommands() throws Exception {
 
		setCommandListener(this);
	}

	public void commandAction(Command cmd, Displayable display) {
	}

	/**
	 * Draw order is background, then icons, then title and labels, then the highlight frame. A
	 * size change forces a full redraw so the geometry is recomputed.
	 */
	protected void paint(Graphics graphics) {
		// A background-only frame, requested by pointerReleased, skips everything else including
		// re-arming repeatFire.
		if (KeyMapper.repaintRequested) {
			KeyMapper.repaintRequested = false;
			Draw.drawBackground(graphics);
			return;
		}
		if ((PaintCanvas3.prevWidth != getWidth())|(PaintCanvas3.prevHeight != getHeight())){
			CanvasHelper.resize(getWidth(), getHeight());
			redrawPending = true;
		}
	Draw.drawBackground(graphics);
		// Icons are square tiles cut from a sheet five tiles wide, so the tile size is the sheet
		// width / 5. The enlarged branches use this size for all tabs.
		int icoSize = PaintCanvas3.toolIcons[0].getWidth() / 5;
		int icoOffset = icoSize / 2;
		int scrollPos = 0,scrollCountdown = 0,scrollFlag = 0;
			if (redrawPending) {
				redrawPending = false;
				// A full redraw ends any key repeat still running.
				stopRepeat();
				// The title is drawn with an empty caption here; the caption for the selected cell
				// is drawn further down.
				Draw.drawTitle(graphics, "", iconImages[tabIndex]);
				Draw.drawSoftKeys(graphics, StringTable.getString(190), true, StringTable.getString(240), true);
				Draw.drawBoxedText(graphics, "0-?", PaintCanvas3.canvasWidth/2, PaintCanvas3.canvasHeight, 0x21, 0xFF, 0x00, 0x00, 0xFF, 0xFF, 0xFF);
				// Example: canvasWidth 176 gives cellWidth 34 and originX 13 + 76/8 = 22. The
				// small layout adds 8 px to originY because its 16 px icons are centred on
				// (originX, originY) with a fixed offset of 8.
				cellWidth = (canvasWidth-5) / 5;
				cellHeight = (canvasHeight - Draw.lineHeight()*2) / 3;
				if ((PaintCanvas3.canvasWidth > 170)&PaintCanvas3.autoScale) {
					enlarged = true;
					originX = 13+(canvasWidth-100) / 8 ;
					originY = Draw.lineHeight()+2+(canvasHeight-80) / 5;
					
				} else {
					enlarged = false;
					originX = 13+(canvasWidth-100) / 8 ;
					originY = Draw.lineHeight()+2+8+(canvasHeight-80) / 5 ;
				}
				if (tabIndex==0) {
					loopIndex = 0;
					while (loopIndex < 15) {
						if (!enlarged) {
							// The clip picks one tile from the icon sheet. The clip moves by
							// cellWidth per column while the image moves by cellWidth-16, so the
							// sheet shifts 16 px per cell. Cell 7 (column 2, row 1) therefore
							// shows the tile at (32,16) in the sheet. clipRect intersects with the
							// current clip, so the clip must be reset after each icon or the next
							// intersection would be empty.
							graphics.clipRect(originX-8+cellWidth*(loopIndex%5), originY-8+cellHeight*(loopIndex/5), 16, 16);
							graphics.drawImage(PaintCanvas3.cursorIcons[0], originX-8+(cellWidth-16)*(loopIndex%5), originY-8+(cellHeight-16)*(loopIndex/5), 20);
							graphics.setClip(0, 0, canvasWidth, canvasHeight);
						} else {
							graphics.clipRect(originX-icoOffset+cellWidth*(loopIndex%5), originY-icoOffset+cellHeight*(loopIndex/5), icoSize, icoSize);
							graphics.drawImage(PaintCanvas3.cursorIcons[1], originX-icoOffset+(cellWidth-icoSize)*(loopIndex%5), originY-icoOffset+(cellHeight-icoSize)*(loopIndex/5), 20);
							graphics.setClip(0, 0, canvasWidth, canvasHeight);
						}
						loopIndex++;
					}
					// Selection is restored from the tab's saved index only on a full redraw.
					// previousIndex is set equal to it so the erase step below does not clear some
					// unrelated cell.
					selectedIndex= PaintCanvas3.savedIconIndex;
				}
				if (tabIndex==1) {
					loopIndex = 0;
					while (loopIndex < 15) {
						if (!enlarged) {
							graphics.clipRect(originX-8+cellWidth*(loopIndex%5), originY-8+cellHeight*(loopIndex/5), 16, 16);
							graphics.drawImage(PaintCanvas3.effectIcons[0], originX-8+(cellWidth-16)*(loopIndex%5), originY-8+(cellHeight-16)*(loopIndex/5), 20);
							graphics.setClip(0, 0, canvasWidth, canvasHeight);
						} else {
							graphics.clipRect(originX-icoOffset+cellWidth*(loopIndex%5), originY-icoOffset+cellHeight*(loopIndex/5), icoSize, icoSize);
							graphics.drawImage(PaintCanvas3.effectIcons[0], originX-icoOffset+(cellWidth-icoSize)*(loopIndex%5), originY-icoOffset+(cellHeight-icoSize)*(loopIndex/5), 20);
							graphics.setClip(0, 0, canvasWidth, canvasHeight);
						}
						loopIndex++;
					}
					selectedIndex= PaintCanvas3.savedPaletteIndex;
				}
				if (tabIndex==2) {
					loopIndex = 0;
					while (loopIndex < 15) {
							if (!enlarged) {
								graphics.clipRect(originX-8+cellWidth*(loopIndex%5), originY-8+cellHeight*(loopIndex/5), 16, 16);
								graphics.drawImage(PaintCanvas3.toolIcons[0], originX-8+(cellWidth-16)*(loopIndex%5), originY-8+(cellHeight-16)*(loopIndex/5), 20);
								graphics.setClip(0, 0, canvasWidth, canvasHeight);
							} else {
								graphics.clipRect(originX-icoOffset+cellWidth*(loopIndex%5), originY-icoOffset+cellHeight*(loopIndex/5), icoSize, icoSize);
								graphics.drawImage(PaintCanvas3.toolIcons[0], originX-icoOffset+(cellWidth-icoSize)*(loopIndex%5), originY-icoOffset+(cellHeight-icoSize)*(loopIndex/5), 20);
								graphics.setClip(0, 0, canvasWidth, canvasHeight);
							}
						loopIndex++;
					}
					selectedIndex= PaintCanvas3.savedMenuIndex;
				}
				previousIndex = selectedIndex;
			}
			// On these two system types the whole grid is redrawn on every paint with the caption
			// in the title. Other systems update only the value line and rely on the icons already
			// on screen.
			if ((Config.systemType == "-=Sony Ericsson=-")|(Config.systemType == "-=Android=-")) {
				Draw.drawTitle(graphics, menuLabels[StringTable.language][tabIndex][selectedIndex], iconImages[tabIndex]);
				Draw.drawSoftKeys(graphics, StringTable.getString(190), true, StringTable.getString(240), true);
				Draw.drawBoxedText(graphics, "0-?", PaintCanvas3.canvasWidth/2, PaintCanvas3.canvasHeight, 0x21, 0xFF, 0x00, 0x00, 0xFF, 0xFF, 0xFF);
				cellWidth = (canvasWidth-5) / 5;
				cellHeight = (canvasHeight - Draw.lineHeight()*2) / 3;
				if ((PaintCanvas3.canvasWidth > 170)&PaintCanvas3.autoScale) {
					enlarged = true;
					originX = 13+(canvasWidth-100) / 8 ;
					originY = Draw.lineHeight()+2+(canvasHeight-80) / 5;
					
				} else {
					enlarged = false;
					originX = 13+(canvasWidth-100) / 8 ;
					originY = Draw.lineHeight()+2+8+(canvasHeight-80) / 5 ;
				}
				if (tabIndex==0) {
					loopIndex = 0;
					while (loopIndex < 15) {
							if (!enlarged) {
								graphics.clipRect(originX-8+cellWidth*(loopIndex%5), originY-8+cellHeight*(loopIndex/5), 16, 16);
								graphics.drawImage(PaintCanvas3.cursorIcons[0], originX-8+(cellWidth-16)*(loopIndex%5), originY-8+(cellHeight-16)*(loopIndex/5), 20);
								graphics.setClip(0, 0, canvasWidth, canvasHeight);
							} else {
								graphics.clipRect(originX-icoOffset+cellWidth*(loopIndex%5), originY-icoOffset+cellHeight*(loopIndex/5), icoSize, icoSize);
							graphics.drawImage(PaintCanvas3.cursorIcons[1], originX-icoOffset+(cellWidth-icoSize)*(loopIndex%5), originY-icoOffset+(cellHeight-icoSize)*(loopIndex/5), 20);
							graphics.setClip(0, 0, canvasWidth, canvasHeight);
							}
							loopIndex++;
					}
				}
				if (tabIndex==1) {
					loopIndex = 0;
					while (loopIndex < 15) {
							if (!enlarged) {
								graphics.clipRect(originX-8+cellWidth*(loopIndex%5), originY-8+cellHeight*(loopIndex/5), 16, 16);
								graphics.drawImage(PaintCanvas3.effectIcons[0], originX-8+(cellWidth-16)*(loopIndex%5), originY-8+(cellHeight-16)*(loopIndex/5), 20);
								graphics.setClip(0, 0, canvasWidth, canvasHeight);
							} else {
							graphics.clipRect(originX-icoOffset+cellWidth*(loopIndex%5), originY-icoOffset+cellHeight*(loopIndex/5), icoSize, icoSize);							
							graphics.drawImage(PaintCanvas3.effectIcons[0], originX-icoOffset+(cellWidth-icoSize)*(loopIndex%5), originY-icoOffset+(cellHeight-icoSize)*(loopIndex/5), 20);
							graphics.setClip(0, 0, canvasWidth, canvasHeight);
							}
							loopIndex++;
					}
				}
				if (tabIndex==2) {
					loopIndex = 0;
					while (loopIndex < 15) {
							if (!enlarged) {
								graphics.clipRect(originX-8+cellWidth*(loopIndex%5), originY-8+cellHeight*(loopIndex/5), 16, 16);
								graphics.drawImage(PaintCanvas3.toolIcons[0], originX-8+(cellWidth-16)*(loopIndex%5), originY-8+(cellHeight-16)*(loopIndex/5), 20);
								graphics.setClip(0, 0, canvasWidth, canvasHeight);
							} else {
								graphics.clipRect(originX-icoOffset+cellWidth*(loopIndex%5), originY-icoOffset+cellHeight*(loopIndex/5), icoSize, icoSize);				
								graphics.drawImage(PaintCanvas3.toolIcons[0], originX-icoOffset+(cellWidth-icoSize)*(loopIndex%5), originY-icoOffset+(cellHeight-icoSize)*(loopIndex/5), 20);
								graphics.setClip(0, 0, canvasWidth, canvasHeight);
							}
					
							loopIndex++;
					}
				}
		} else {
			Draw.drawValueLine(graphics, menuLabels[StringTable.language][tabIndex][selectedIndex], iconImages[tabIndex]);
		}
			cellWidth = (canvasWidth-5) / 5;
			cellHeight = (canvasHeight - Draw.lineHeight()*2) / 3;
			int frameSize;
			// The frame thickness comes from the smaller cell side. Example: frameSize 40 and
			// icoSize 24 give h = 2 and carc = 1, so one ring is drawn, 1 px further out than the
			// icon border. h is at least 1.
			if (cellWidth<cellHeight) {
				frameSize=cellWidth;
			} else {
				frameSize=cellHeight;
			}
			int h = (frameSize - icoSize) / 8;
			if (h<1) {h=1;}
			int carc = h /2;
			if (carc==h) {
				carc=h-1;
			}
			// The old frame is painted over in light grey before previousIndex moves to
			// selectedIndex and the new frame is drawn in brown. In the small layout the frame is
			// 17×17, one pixel outside the 16 px icon.
			if (!enlarged) {
				graphics.setColor(0xC4, 0xC4, 0xC4);
				graphics.drawRect( originX - 8 - 1 + (previousIndex%5)*cellWidth, originY - 8 - 1 + (previousIndex/5)*cellHeight, 16 + 1, 16 + 1 );
				previousIndex=selectedIndex;
				graphics.setColor(0xA0, 0x50, 0x32);
				graphics.setStrokeStyle(Graphics.SOLID);
				graphics.drawRect(originX - 8 - 1 + (previousIndex%5)*cellWidth, originY - 8 - 1 + (previousIndex/5)*cellHeight, 16 + 1, 16 + 1 );
			} else {
				graphics.setColor(0xC4, 0xC4, 0xC4);
				for (loopIndex = carc; loopIndex < h; loopIndex++) {
					graphics.drawRect( originX - icoOffset - 1 + (previousIndex%5)*cellWidth - loopIndex, originY - icoOffset - 1 + (previousIndex/5)*cellHeight - loopIndex, icoSize + 1 + loopIndex*2, icoSize + 1 + loopIndex*2 );
				}
				previousIndex=selectedIndex;
				graphics.setColor(0xA0, 0x50, 0x32);
				graphics.setStrokeStyle(Graphics.SOLID);
				for (loopIndex = carc; loopIndex < h; loopIndex++) {
					graphics.drawRect(originX - icoOffset - 1 + (previousIndex%5)*cellWidth - loopIndex, originY - icoOffset - 1 + (previousIndex/5)*cellHeight - loopIndex, icoSize + 1 + loopIndex*2, icoSize + 1 + loopIndex*2 );
				}			}
			// Arms RepeatTask: the next timer tick may press the held key again only after this
			// paint has finished.
			repeatFire = true;
			
	
	}

	/**
	 * Wraps within the row: 4 becomes 5, which is a multiple of 5, so it drops back to 0. 9 goes
	 * to 10 and back to 5.
	 */
	public void moveRight() {
		selectedIndex++;
		boolean flag = selectedIndex%5==0;
		if (flag) {
			selectedIndex-=5;
		}
	}
	public void moveLeft()
	{
		// Column 0 jumps to column 4 of the same row, e.g. 10 goes to 14.
		if (selectedIndex%5==0) {
			selectedIndex+=4;
		}
		else {
			selectedIndex--;
		}
	}
	public void moveUp()
	{
		// Wraps between top and bottom rows, e.g. 2 goes to -3 and then 12.
		selectedIndex-=5;
		if (selectedIndex<0) {
			selectedIndex+=15;
		}
	}
	public void moveDown() {
		// 12 goes to 17 and wraps to 2.
		selectedIndex+=5;
		if (selectedIndex>14) {
			selectedIndex-=15;
		}
	}

    /**
     * Safe to call when no timer runs. A failing cancel is ignored, and the timer is dropped
     * either way so keyRepeated can start a new one.
     */
    public void stopRepeat() {
        if (repeatActive) {
            try {
                repeatTimer.cancel();
            } catch (Exception e) {
            }
            repeatTimer = null;
            repeatActive = false;
        }
    }

	/**
	 * Any key release stops repeating, whichever key it was.
	 */
	public void keyReleased(int keyCode) {
		stopRepeat();
	}
	
	public void pointerReleased(int x, int y) {
		// keyReleased ignores its argument, so this only stops the repeat. The keyAt code 2000000
		// requests a background-only frame and paints it at once.
		keyReleased(Draw.keyAt(x, y));
		if (Draw.keyAt(x, y)== 2000000) {
			KeyMapper.repaintRequested = true;
			repaint();
			serviceRepaints();
		}
		if ((x < canvasWidth) & (y < canvasHeight-Draw.lineHeight()) & (y > Draw.lineHeight())) {
			// Maps the tap to a cell: column x / (canvasWidth/5), row (y - lineHeight) /
			// gridRowHeight. Example: 240×320 with lineHeight 20, tap (100,150): column 100/48 =
			// 2, row 130/93 = 1, index 7. Flooring the divisors can give column 5 or row 3, so the
			// index is clamped to 14.
			selectedIndex=x/(canvasWidth/5)+((y-Draw.lineHeight())/((canvasHeight - Draw.lineHeight()*2)/3))*5;
			if (selectedIndex<0) {
				selectedIndex=0;
			}
			if (selectedIndex>14) {
				selectedIndex=14;
			}
			repaint();
			serviceRepaints();
			// Releasing on a cell confirms it, the same as the confirm key.
			keyPressed(PaintCanvas3.keyNavDown);
		}
	}
	
	public void pointerPressed(int x, int y) {
		if ((x < PaintCanvas3.canvasWidth) & (y < PaintCanvas3.canvasHeight)) {
		// The bottom text line acts as soft keys. The left two fifths send keyNavUp (leave), the
		// right fifth sends keyNavDown (confirm), and the middle sends keyFire.
		int iconHalf = PaintCanvas3.canvasHeight-Draw.lineHeight();
			if ((y>=iconHalf)&(x<2*PaintCanvas3.canvasWidth/5)) {
				keyPressed(PaintCanvas3.keyNavUp);
				keyReleased(PaintCanvas3.keyNavUp);
			} else if ((y>=iconHalf)&(x>4*PaintCanvas3.canvasWidth/5)) {
				keyPressed(PaintCanvas3.keyNavDown);
				keyReleased(PaintCanvas3.keyNavDown);
			} else if (y>=iconHalf) {
				keyPressed(PaintCanvas3.keyFire);
				keyReleased(PaintCanvas3.keyFire);
			}
		}
		// Pressing on a cell moves the highlight at once; the confirm only happens on release.
		if ((x < canvasWidth) & (y < canvasHeight-Draw.lineHeight()) & (y > Draw.lineHeight())) {
			selectedIndex=x/(canvasWidth/5)+((y-Draw.lineHeight())/((canvasHeight - Draw.lineHeight()*2)/3))*5;
			if (selectedIndex<0) {
				selectedIndex=0;
			}
			if (selectedIndex>14) {
				selectedIndex=14;
			}
			repaint();
			serviceRepaints();
		}
		int keyCode = Draw.keyAt(x, y);
		// Digits 1–9 except 5 and the four alternate direction keys auto-repeat while held.
		// KEY_NUM0 is excluded by the strict >, so it is pressed once.
		if (((keyCode>Canvas.KEY_NUM0)&(keyCode<=Canvas.KEY_NUM9)&(keyCode!=Canvas.KEY_NUM5))|(keyCode==PaintCanvas3.keyAltUp)|(keyCode==PaintCanvas3.keyAltDown)|(keyCode==PaintCanvas3.keyAltLeft)|(keyCode==PaintCanvas3.keyAltRight)) {
			keyRepeated(keyCode);
		} else {
			keyPressed(keyCode);
		}
	}
	
	public void keyRepeated(int keyCode) {
		// The platform may call this again and again while a key is held; after the first call the
		// running timer handles repeats, so later calls do nothing.
		if (!repeatActive) {
			// запоминаем, какая клавиша нажата
			repeatKey = keyCode;
			repeatCount = 0;
			// реагируем по первому нажатию
			keyPressed(repeatKey);
			// запускаем таймер
			repeatActive = true;
			repeatTimer = new Timer();
			repeatTask = new RepeatTask(this);
			repeatTimer.schedule(repeatTask, 150, 150);
		}
	}

	public void keyPressed(int keyCode) {
		// Leaves without storing a choice. The method keeps going afterwards, so a key matching
		// later tests would also run those.
		if ((keyCode==PaintCanvas3.keyNavUp)|(keyCode==PaintCanvas3.keyCancel)) {
			PaintCanvas3.needRedraw=true;
			stopRepeat();
			TallaVex.display.setCurrent(TallaVex.screenController);
		}
		
		// Saves the current cell as the tab's remembered index and opens a Page (mode 3) titled
		// from Page.groups and Page.items for this tab and cell. It returns so no movement or
		// confirm is handled for the same key.
		if (keyCode==Canvas.KEY_NUM0) {
			if (tabIndex==0) {
				PaintCanvas3.savedIconIndex = selectedIndex;
				Page.mode=3;
				Page.title = Page.groups[9]+Page.items[7][selectedIndex];
				Page.pendingInit=true;
				stopRepeat();
				PaintCanvas3.showScreen(new Page());
			return;
			}
			if (tabIndex==1) {
				PaintCanvas3.savedPaletteIndex = selectedIndex;
				Page.mode=3;
				Page.title = Page.groups[10]+Page.items[8][selectedIndex];
				Page.pendingInit=true;
				stopRepeat();
				PaintCanvas3.showScreen(new Page());
			return;
			}
			if (tabIndex==2) {
				PaintCanvas3.savedMenuIndex = selectedIndex;
				Page.mode=3;
				Page.title = Page.groups[11]+Page.items[10][selectedIndex];
				Page.pendingInit=true;
				stopRepeat();
				PaintCanvas3.showScreen(new Page());
			return;
			}
		}
		
		// Confirm: tab 0 sets the tool index directly and resets the last draw point to -1. Tabs 1
		// and 2 pass a command string in pendingCommand. These strings are separate literals, not
		// menuLabels entries, so editing a caption does not change the command sent.
		if ((keyCode==PaintCanvas3.keyNavDown)|(keyCode==Canvas.KEY_NUM5)|(keyCode==PaintCanvas3.keyFire)) {
			if (tabIndex==0) {
				PaintCanvas3.iconIndex = selectedIndex;
				PaintCanvas3.lastDrawY = -1;
				PaintCanvas3.lastDrawX = -1;
				PaintCanvas3.savedIconIndex = selectedIndex;
				PaintCanvas3.animFrames = 0;
				PaintCanvas3.gridHidden = false;
				PaintCanvas3.draggingFlag = true;
			}
			if (tabIndex==1) {
				PaintCanvas3.savedPaletteIndex = selectedIndex;
				if (selectedIndex==0) {PaintCanvas3.pendingCommand="Uni-Палитра";}
				if (selectedIndex==1) {PaintCanvas3.pendingCommand="Сглаживание";}
				if (selectedIndex==2) {PaintCanvas3.pendingCommand="Огранка";}
				if (selectedIndex==3) {PaintCanvas3.pendingCommand="Градиент";}
				if (selectedIndex==4) {PaintCanvas3.pendingCommand="Цветность";}
				if (selectedIndex==5) {PaintCanvas3.pendingCommand="Контраст";}
				if (selectedIndex==6) {PaintCanvas3.pendingCommand="Яркость";}
				if (selectedIndex==7) {PaintCanvas3.pendingCommand="Цвет";}
				if (selectedIndex==8) {PaintCanvas3.pendingCommand="Гамма";}
				if (selectedIndex==9) {PaintCanvas3.pendingCommand="Эффекты";}
				if (selectedIndex==10) {PaintCanvas3.pendingCommand="Сканлайн";}
				if (selectedIndex==11) {PaintCanvas3.pendingCommand="3D";}
				if (selectedIndex==12) {PaintCanvas3.pendingCommand="Обрисовка";}
				if (selectedIndex==13) {PaintCanvas3.pendingCommand="Тень";}
				if (selectedIndex==14) {PaintCanvas3.pendingCommand="Свечение";}
			}			
			if (tabIndex==2) {
				PaintCanvas3.savedMenuIndex = selectedIndex;
				if (selectedIndex==0) {PaintCanvas3.pendingCommand="Выделить";}
				if (selectedIndex==1) {PaintCanvas3.pendingCommand="Cнять выд-е";}
				if (selectedIndex==2) {PaintCanvas3.pendingCommand="Вырезать";}
				if (selectedIndex==3) {PaintCanvas3.pendingCommand="Копировать";}
				if (selectedIndex==4) {PaintCanvas3.pendingCommand="Вставить";}
				if (selectedIndex==5) {PaintCanvas3.pendingCommand="Очистить";}
				if (selectedIndex==6) {PaintCanvas3.pendingCommand="Закрасить";}
				if (selectedIndex==7) {PaintCanvas3.pendingCommand="Обратить всё";}
				if (selectedIndex==8) {PaintCanvas3.pendingCommand="Обратить";}
				if (selectedIndex==9) {PaintCanvas3.pendingCommand="Спецвставка";}
				if (selectedIndex==10) {PaintCanvas3.pendingCommand="Сдвиг";}
				if (selectedIndex==11) {PaintCanvas3.pendingCommand="Дубликат";}
				if (selectedIndex==12) {PaintCanvas3.pendingCommand="Мозаика";}
				if (selectedIndex==13) {PaintCanvas3.pendingCommand="Отразить";}
				if (selectedIndex==14) {PaintCanvas3.pendingCommand="Повернуть";}
			}
			PaintCanvas3.needRedraw=true;
			stopRepeat();
			TallaVex.display.setCurrent(TallaVex.screenController);
		}
		
		
		// Direction codes from Config.translateKey: 5 moves right, 2 left, 1 up, 6 down. Each move
		// repaints at once so the highlight follows.
		if (Config.translateKey(keyCode) == 5) {
			moveRight();
			repaint();
			serviceRepaints();
		}
		if (Config.translateKey(keyCode) == 2) {
			moveLeft();
			repaint();
			serviceRepaints();
		}
		if (Config.translateKey(keyCode) == 1) {
			moveUp();
			repaint();
			serviceRepaints();
		}
		if (Config.translateKey(keyCode) == 6) {
			moveDown();
			repaint();
			serviceRepaints();
		}

		// Extra shortcuts exist only on tab 1 (star) and tab 2 (pound), and each sends a fixed
		// command.
		if (((tabIndex==1)&(keyCode==Canvas.KEY_STAR))) {
			PaintCanvas3.pendingCommand="Широкий экран";
			PaintCanvas3.needRedraw=true;
			stopRepeat();
			TallaVex.display.setCurrent(TallaVex.screenController);
		}
		
		if (((tabIndex==2)&(keyCode==Canvas.KEY_POUND))) {
			PaintCanvas3.pendingCommand="Центровка2";
			PaintCanvas3.needRedraw=true;
			stopRepeat();
			TallaVex.display.setCurrent(TallaVex.screenController);
		}
		
		// Corner digits move diagonally by combining two moves. Example: from 0, KEY_NUM1 goes up
		// to 10 and then left to 14.
		if (keyCode==Canvas.KEY_NUM1) {
			moveUp(); moveLeft();
			repaint();
			serviceRepaints();
		}
		if (keyCode==Canvas.KEY_NUM3) {
			moveUp();
			moveRight();
			repaint();
			serviceRepaints();
		}
		
		if (keyCode==Canvas.KEY_NUM7) {
			moveDown(); moveLeft();
			repaint();
			serviceRepaints();
		}
		
		if (keyCode==Canvas.KEY_NUM9) {
			moveDown();
			moveRight();
			repaint();
			serviceRepaints();
		}
	}

    /**
     * Runs on the Timer thread every 150 ms after a 150 ms delay. It calls keyPressed on the owner
     * from that thread.
     */
    static class RepeatTask extends TimerTask {
        private final PaintEditorCanvas owner;

        RepeatTask(PaintEditorCanvas owner) {
            this.owner = owner;
        }

        public void run() {
            // A tick does nothing until paint has set repeatFire again. If a repeated press does
            // not repaint, the flag stays clear and no more presses happen until a new hold
            // starts.
            if (repeatFire) {
                // сперва вернём флаг на место 
                repeatFire = false;
                // теперь посмотрим, нужно ли снова нажимать
                repeatCount++;
                // repeatCount is incremented just above, so it is always above zero here. The
                // first ticks, until the count reaches PaintCanvas3.repeatLimit, only re-arm the flag
                // and act as the hold delay. After that, every armed tick presses the key again.
                if (PaintCanvas3.holdEnabled & (repeatCount > 0) & (repeatCount < PaintCanvas3.repeatLimit)) {
                        repeatFire = true;
                } else {
                    // Example: with holdEnabled and repeatLimit 4, ticks 1–3 only re-arm, so the
                    // first repeat comes on tick 4, about 600 ms into the hold if paint keeps up.
                    // With holdEnabled false, every armed tick presses.
                    owner.keyPressed(repeatKey);
                }
            }
        }
    }
}
