package tallavex;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one queued image command, chosen by command, and shows its progress and time estimate while
 * it works.
 */
public class Board extends Canvas implements CommandListener {
	public int mode=1;

	RepaintTask repaintTask;
	Timer t = new Timer();

	/*Runs the pending action once, after the delay it was scheduled with.*/
	class RepaintTask extends TimerTask {
		public void run() {
			if(running==true) {
				// Cancelling the timer from inside its own task lets this run finish and stops any
				// later task on it.
				try {t.cancel();} catch(Exception e) {}
				runPendingAction();
			}
		}
	}

	static long startTime;
	static long lastTimeB;
	static long percentDone=0;
	static long duration;

	static String label="";

	static byte [] shiftBuffer;

	static int byteIndex;
	static byte[] cacheBytes;
	static int pageIndex;

	public void runPendingAction()
	{
		if(running==true)
		{
			// running is cleared first so a repaint during the action does not start it again;
			// busy makes paint show the progress screen.
			running=false;
			busy=true;

			if(command==1) {
				pasteWithOpacity(ImageCanvas.viewX+ImageCanvas.scrollX,ImageCanvas.viewY+ImageCanvas.scrollY,SettingsCanvas.sliderValue);
			}
			if(command==2) {
				// mode is set before syncFromBuffer; command 34 does the same with mode 2.
				mode=1;
				syncFromBuffer();
				renderSelection(Strings.getString(224),Strings.getString(229));
			}
			if(command==3) {
				shadeBorders();
				renderSelection(Strings.getString(214),Strings.getString(229));
			}
			if(command==4) {
				applyGradient();
				renderSelection(Strings.getString(216),Strings.getString(229));
			}
			if(command==5) {
				applyShiftEffect();
				renderSelection(Strings.getString(217),Strings.getString(229));
			}
			if(command==6) {
				scatterPixels(PaintCanvas3.effectLevel);
			}
			if(command==7) {
				resize();
			}
			if(command==8) {
				drawOutlines();
				renderSelection(Strings.getString(220),Strings.getString(226));
			}
			if(command==9) {
				computeBrushMask();
				renderSelection(Strings.getString(221),Strings.getString(226));
			}
			if(command==10) {
				shiftLayer(KeyMap.shiftX,KeyMap.shiftY);
			}
			if(command==11) {
				applyEdgeSpread();
				renderSelection(Strings.getString(223),Strings.getString(226));
			}
			if(command==12) {
				replaceColor();
			}
			if(command==13) {
				paintSplatter(PaintCanvas3.effectLevel);
			}
			if(command==14) {
				renderShading(255-(PaintCanvas3.effectLevel/6));
			}
			if(command==15) {
				applyContrast();
			}
			if(command==16) {
				applyBrightness();
			}
			if(command==17) {
				applyChannelScale();
			}
			if(command==18) {
				applySaturation();
			}
			if(command==19) {
				applyIntensity();
			}
			if(command==20) {
				applyWarmTone();
			}
			if(command==21) {
				resetChannels();
			}
			if(command==22) {
				remapToPalette();
			}
			if(command==23) {
				rotateRegion();
				renderSelection(Strings.getString(35),Strings.getString(51));
			}
			if(command==24) {
				flipRegionHorizontal();
				renderSelection(Strings.getString(38),Strings.getString(51));
			}
			if(command==25) {
				flipRegionVertical();
				renderSelection(Strings.getString(38),Strings.getString(51));
			}
			if(command==26) {
				fillGrid();
			}
			if(command==27) {
				renderMosaic();
			}
			if(command==28) {
				renderSelection(Strings.getString(226),Strings.getString(226));
			}
			if(command==29) {
				statusText=Strings.getString(478);
				mergeClosestColor();
				renderSelection(Strings.getString(226),Strings.getString(226));
			}
			if(command==30) {
				reducePalette();
				renderSelection(Strings.getString(226),Strings.getString(226));
			}
			if(command==31) {
				applyEmboss();
			}
			if(command==32) {
				applyNeighborBlend();
				renderSelection(Strings.getString(506),Strings.getString(51));
			}
			if(command==33) {
				renderShading(257+(PaintCanvas3.effectLevel/6));
			}
			if(command==34) {
				mode=2;
				syncFromBuffer();
				renderSelection(Strings.getString(224),Strings.getString(229));
			}
			if(command==35) {
				meltDrip(PaintCanvas3.dripRepetition, PaintCanvas3.dripHeight, PickedColor.color, PaintCanvas3.bundleInstalled);
				renderSelection(Strings.getString(556),Strings.getString(229));
			}
			if(command==36) {
				applyColorFilter();
			}
			if(command==37) {
				statusText=Strings.getString(107);
				createRegionBuffer();
			}
			if(command==38) {
				statusText=Strings.getString(108);
				createRegionBuffer();
				fillRegion(PaintCanvas3.altColor);
			}
			// Commands 38 and 39 do the same work here; 39 then also opens the image screen below.
			if(command==39) {
				statusText=Strings.getString(108);
				createRegionBuffer();
				fillRegion(PaintCanvas3.altColor);
			}
			if(command==40) {
				statusText=Strings.getString(107);
				createRegionBuffer();
			}
			if(command==41) {
				exportBitmaps();
			}
			if(command==42) {
				restoreRegion();
			}
			if(command==43) {
				exportFontFile();
			}
			if(command==44) {
				cleanupBitmaps();
			}
			if(command==45) {
				exportFontBitmaps();
			}
			if(command==46) {
				exportBitmaps2();
			}
			if(command==47) {
				drawBackdrop(PaintCanvas3.formats);
			}
			if(command==48) {
				createBitmapImage();
			}

			// Commands 37, 39 and 40 return here, so they skip the restore of colCount and
			// gridCols and leave busy set.
			if(command==37) {
				/*Continue in the editor screen.*/
				PaintEditorCanvas.tabIndex=2;
				PaintCanvas3.showScreen(new PaintEditorCanvas());
				return;
			}

			if(command==39) {
				/*Continue in the image screen with the buffer and the clipboard image.*/
				ImageCanvas.pasteMode=2;
				ImageCanvas.needsLayout=true;
				ImageCanvas.image=buffer;ImageCanvas.overlayImage=PaintCanvas3.clipboardImage;PaintCanvas3.showScreen(new ImageCanvas());
				return;
			}

			if(command==40) {
				/*Continue in the image screen with the buffer and the clipboard image.*/
				ImageCanvas.pasteMode=0;
				ImageCanvas.needsLayout=true;
				ImageCanvas.image=buffer;ImageCanvas.overlayImage=PaintCanvas3.clipboardImage;PaintCanvas3.showScreen(new ImageCanvas());
				return;
			}

			PaintCanvas3.colCount = savedColCount;
			PaintCanvas3.gridCols = savedGridCols;

			busy=false;
			PaintCanvas3.needRedraw=true;PaintCanvas3.pendingCommand="";TallaVex.display.setCurrent(TallaVex.screenController);
		}
	}

	static int
	 offsetX2, offsetY2,
	 regionWidth, regionHeight,
	 fastStep, charCount,
	 curX, curY;

	public void meltDrip(int repetition,int height,int affectedColor, boolean autoBalancing) {
			new Random();
			// The +1 keeps the modulo divisor nonzero when height is 0.
			height=height+1;int subr=0;int subr2=0;int r=0;int g=0;int b=0;
			statusTitle=Strings.getString(556);statusText=Strings.getString(575);progress=0;progressMax=regionHeight-1;refreshProgress();
			// Three passes: copy the region into the buffer, draw drips into the buffer, then
			// write the buffer back to the image.
			initBuffer(regionWidth,regionHeight);
			PaintCanvas3.setRowCache(true);
			for(curY=0;curY<regionHeight;curY++)
			{
				for(curX=0;curX<regionWidth;curX++) {
					writePixel(curX,curY,getPixel(offsetX2+curX,offsetY2+curY));
				}progress=curY;refreshProgress();
			}PaintCanvas3.setRowCache(false);
			statusTitle=Strings.getString(556);statusText=Strings.getString(215);progress=0;progressMax=regionHeight-1;refreshProgress();

			for(curY=0;curY<regionHeight;curY++)
			{
				for(curX=0;curX<regionWidth;curX++) {
					// Matching is done against the unchanged source image while drips are written
					// to the buffer, so a drip never starts new drips. The length is ((nextInt %
					// height) + 50) * repetition / 100, and nextInt % height can be negative. With
					// height 10 (11 after the +1) and repetition 100 it lies in 40..60. It is then
					// capped at curY+1 so the drip stops at row 0, and its half is kept at least 1
					// because it is a divisor below.
					if(getPixel(offsetX2+curX,offsetY2+curY)==affectedColor) {
						/*Determine dripping length*/
						int drippingLength=((random.nextInt()%height+50)*repetition)/100;int drippingLengthHalf=drippingLength/2;if(curY-drippingLength<-1){drippingLength=curY+1;drippingLengthHalf=drippingLength/2;}if(drippingLengthHalf==0){drippingLengthHalf=1;} /*Prevent drip length being bigger than the existing down space*/
						/*Draw dripping area*/
						for(subr=curY;subr>curY-drippingLength;subr--)
						{
							// With autoBalancing set, rows whose source pixel already has the
							// affected colour are left alone; without it every row of the drip is
							// painted.
							if(!(autoBalancing)|((((autoBalancing))&(!(getPixel(curX+offsetX2,subr+offsetY2)==affectedColor)))))
							{
								// The first half fades from the brush colour at the start pixel
								// toward the back colour. The second half fades from the back
								// colour toward the buffer's existing pixel. With half 4, subr2 2
								// gives an even mix of brush and back.
								if(curY-subr<drippingLengthHalf)
								{
									subr2=curY-subr;
									if(subr>-1) {writePixel(curX,subr,makeColor((redOf(backColor)*subr2+redOf(brushColor)*(drippingLengthHalf-subr2))/drippingLengthHalf,(greenOf(backColor)*subr2+greenOf(brushColor)*(drippingLengthHalf-subr2))/drippingLengthHalf,(blueOf(backColor)*subr2+blueOf(brushColor)*(drippingLengthHalf-subr2))/drippingLengthHalf));}
								} else {
									subr2=curY-subr-drippingLengthHalf;
									if(subr>-1) {writePixel(curX,subr,makeColor((redOf(readPixel(curX,subr))*subr2+redOf(backColor)*(drippingLengthHalf-subr2))/drippingLengthHalf,(greenOf(readPixel(curX,subr))*subr2+greenOf(backColor)*(drippingLengthHalf-subr2))/drippingLengthHalf,(blueOf(readPixel(curX,subr))*subr2+blueOf(backColor)*(drippingLengthHalf-subr2))/drippingLengthHalf));}
								}
							}
						}
					}
				}progress=curY;refreshProgress();
			}
			statusText=Strings.getString(579);progress=0;progressMax=regionHeight-1;refreshProgress();
			for(curY=0;curY<regionHeight;curY++)
			{
				for(curX=0;curX<regionWidth;curX++) {
					setPixel(offsetX2+curX,offsetY2+curY,readPixel(curX,curY));
				}progress=curY;refreshProgress();
			}flushBuffer();
	}

	/**
	 * The result is in 0..359, but a negative index is mirrored: -30 reads entry 30, not 330.
	 */
	public int sineLookup(int index) {
		return sineTable[Math.abs(index % 360)];
	}

	static int command;
	static boolean running=true;
	static String fileSuffix="";
	static boolean busy=false;
	static String statusTitle="";
	static String statusText="";
	static int progress=0;
	static int progressMax=0;

	protected void paint(Graphics gdc)
	{
		if(ScreenState.exitRequested==true) {ScreenState.exitRequested=false;GfxHelper.drawFrame(gdc);return;}
		if((PaintCanvas3.prevWidth!=Board.this.getWidth())|(PaintCanvas3.prevHeight!=Board.this.getHeight()))
		{
			CanvasHelper.resize(Board.this.getWidth(),Board.this.getHeight());
		}
		GfxHelper.drawFrame(gdc);

		if(running==true) {
			beginOperation();
			// Without antiAlias2 the action runs inside this paint call.
			if(PaintCanvas3.antiAlias2==false) {
				runPendingAction();
			} else {
				/*Run the action a second later so this frame can be shown first.*/
				startTime=System.currentTimeMillis()+1000;
				// startTime is pushed 1000 ms ahead to match the delay, so the estimate counts
				// only the action's own time.
				repaintTask=new RepaintTask();
				t.schedule(repaintTask, 1000);
			}
		}

		if(busy==true)
		{
			GfxHelper.drawHeader(gdc,statusTitle,PaintCanvas3.canvasImage);
			if(statusText==Strings.getString(230))
			{
				gdc.drawImage(StatusIcons.icons[2],5,GfxHelper.lineHeight()+6,20);
			} else
			{
				if(statusText==Strings.getString(231))
				{
					gdc.drawImage(StatusIcons.icons[1],5,GfxHelper.lineHeight()+6,20);
				} else
				{
					gdc.drawImage(StatusIcons.icons[3],5,GfxHelper.lineHeight()+6,20);
				}
			}
			GfxHelper.drawText(gdc,statusText,PaintCanvas3.canvasWidth-3,GfxHelper.lineHeight()+6,Graphics.TOP+Graphics.RIGHT,0,0,0,true);
			GfxHelper.drawProgressBar(gdc,10,PaintCanvas3.canvasHeight-GfxHelper.lineHeight()*2-7,PaintCanvas3.canvasWidth-11,PaintCanvas3.canvasHeight-GfxHelper.lineHeight()-5,progressMax,progress);

			/*Estimate the remaining time from the progress so far.*/
			lastTimeB=System.currentTimeMillis();
			if(progressMax!=0)
			{
				percentDone=(progress*100)/progressMax;
			}
			if(percentDone!=0)
			{
				// Remaining seconds = (100 - percent) * elapsed ms / (1000 * percent). At 25
				// percent after 30000 ms that is 75*30000/25000 = 90 s, shown as 00:01:30.
				// percentDone keeps its last value while progressMax is 0.
				duration=((100-percentDone)*(lastTimeB-startTime))/(1000*percentDone);
				label=PaintCanvas3.padTwo(Long.toString(duration/3600))+":"+PaintCanvas3.padTwo(Long.toString((duration/60)%60))+":"+PaintCanvas3.padTwo(Long.toString(duration%60));
				GfxHelper.drawText(gdc,label,PaintCanvas3.canvasWidth/2,(PaintCanvas3.canvasHeight-GfxHelper.lineHeight()*2-10),Graphics.BOTTOM+Graphics.HCENTER,0,0,0,true);
			}
		}
	}

	static Random random = new Random();
	static int counterD=0;
	static int counterT=0;
	static int clickCount=0;
	static int byteCount = 0;
	static Image buffer;

	public void cleanupBitmaps() {
		new FileOps();
		try
		{
			String fName = FilePaths.selectedPath;
			if(fName.equals("")==false)
			{
				String fileName2="";byte r[] = new byte[350];
				for(int jB=fName.length()-1;jB>=0;jB--)
				{
					/*Cut the file name from the path.*/
					if(fName.substring(jB,jB+1).equals("/"))
					{
						// fileName2 keeps the trailing slash; with no slash it stays empty and the
						// names are used without a directory.
						fileName2=fName.substring(0,jB+1);break;
					}
				}

				int counterA=0;statusTitle=Strings.getString(587);statusText=Strings.getString(50);progress=0;progressMax=255;refreshProgress();
				// Only files 0.bmp to 255.bmp are deleted, and only when present.
				for(curX=0;curX<256;curX++) {
					if(FileOps.probe(fileName2+Integer.toString(curX)+".bmp")>=0)
					{
						FileOps.deleteFile(fileName2+Integer.toString(curX)+".bmp");
					}
					progress=curX;refreshProgress();
				}
			}
		} catch(Exception e) {
			// Any failure in the loop shows one message and stops deleting the rest.
			MessageBox.showMessage(PaintCanvas3.canvasImage,MessageBox.kind,Strings.getString(424),Strings.getString(425),Strings.getString(426),Strings.getString(427),Strings.getString(428),Strings.getString(429));
		}
	}

	public void exportBitmaps2() {
			new FileOps();
			try
			{
				String fName = FilePaths.selectedPath;
				if(fName.equals("")==false)
				{
					String fileName2="";byte r[] = new byte[350];
					for(int jB=fName.length()-1;jB>=0;jB--)
					{
						/*Cut the file name from the path.*/
						if(fName.substring(jB,jB+1).equals("/"))
						{
							fileName2=fName.substring(0,jB+1);
							break;
						}
					} /*Scan the directory for the count.*/
					int counterA=0;int counterB=0;statusTitle=Strings.getString(592);statusText=Strings.getString(50);progress=0;progressMax=255;refreshProgress();
					// A first pass only counts the files, so the export progress can use the count
					// as its maximum.
					for(curX=0;curX<256;curX++) {if(FileOps.probe(fileName2+Integer.toString(curX)+".bmp")>=0){counterA++;}progress=curX;refreshProgress();}
					/*Now that we have a count, start exporting.*/
					statusTitle=Strings.getString(607);statusText=Strings.getString(50);progress=0;progressMax=counterA;refreshProgress();counterA=0;

					int baseFileNumber=1;

					Image temp1=null;Image temp=null;Image image2a=null;Image image2b=null;
					byte myData2[] = new byte[2];

					// A colCount by gridCols copy of mainImage, merged with each loaded file.
					Image image2b2=Image.createImage(PaintCanvas3.colCount,PaintCanvas3.gridCols);image2b2.getGraphics().drawImage(PaintCanvas3.mainImage,0,0,20);
					int firstFile=0;

					for(int jB=0;jB<256;jB++)
					{
						try
						{
							/*Delete the temporary mask file if there is one.*/
							if(FileOps.probe(fileName2+Integer.toString(jB)+"a.bmp")>=0)
							{
								FileOps.deleteFile(fileName2+Integer.toString(jB)+"a.bmp");
							}
						} catch(Exception e) {}
						/*Find a file for the character, go from there.*/
						if(FileOps.probe(fileName2+Integer.toString(jB)+".bmp")>=0)
						{
							// The whole file is read into memory before decoding.
							int fileHandle5=FileOps.open(fileName2+Integer.toString(jB)+".bmp");int length5 = FileOps.fileLength(fileHandle5);byte[] myData3 = new byte[length5];FileOps.readInto(fileHandle5,myData3,0,length5);FileOps.closeFile(fileHandle5);
							try
							{
								image2a=ImageMerger.merge(Image.createImage(myData3,0,myData3.length),image2b2);
								imageWidth=image2a.getWidth();int height=image2a.getHeight();
								int[] pixels=new int[imageWidth*height];
								image2a.getRGB(pixels,0,imageWidth,0,0,imageWidth,height);
								imageHeight=height;
								if(imageWidth>0 & imageHeight>0)
								{
									// Rows longer than 350 bytes (widths over 2800) throw inside
									// the inner try, and that file is left unconverted.
									byte lineBuffer[] = new byte[350];
									for(curX=0;curX<350;curX++) {lineBuffer[curX]=0;}

									int fileHandle4=FileOps.open(fileName2+Integer.toString(jB)+"a.bmp");

									/*Header of a 1-bit bitmap with a black and white palette.*/
									rowBytes=1+((imageWidth-1)/8);if(rowBytes%4!=0) {rowBytes+=4-(rowBytes%4);}
									// rowBytes first holds one padded row, then the whole pixel
									// area. Width 20 gives 1+19/8 = 3 bytes, padded to 4; height
									// 10 then gives 40.
									rowBytes=rowBytes*imageHeight;
									// 54 header bytes plus 8 for the two 4-byte palette entries;
									// the pixel data starts at 62.
									fileSize=rowBytes+54+8;

									lineBuffer[0]=(byte)'B';lineBuffer[1]=(byte)'M';
									lineBuffer[2]=(byte)(fileSize&255);lineBuffer[3]=(byte)((fileSize>>8)&255);lineBuffer[4]=(byte)((fileSize>>16)&255);lineBuffer[5]=(byte)((fileSize>>24)&255);lineBuffer[10]=(byte)62;lineBuffer[14]=(byte)40;
									lineBuffer[18]=(byte)(imageWidth&255);lineBuffer[19]=(byte)((imageWidth>>8)&255);lineBuffer[20]=(byte)((imageWidth>>16)&255);lineBuffer[21]=(byte)((imageWidth>>24)&255);lineBuffer[22]=(byte)(imageHeight&255);lineBuffer[23]=(byte)((imageHeight>>8)&255);lineBuffer[24]=(byte)((imageHeight>>16)&255);lineBuffer[25]=(byte)((imageHeight>>24)&255);
									// One plane, one bit per pixel.
									lineBuffer[26]=(byte)1;lineBuffer[28]=(byte)1;
									lineBuffer[34]=(byte)(rowBytes&255);lineBuffer[35]=(byte)((rowBytes>>8)&255);lineBuffer[36]=(byte)((rowBytes>>16)&255);lineBuffer[37]=(byte)((rowBytes>>24)&255);
									// Palette entry 0 stays zero (black) and entry 1 is white, so
									// a set bit is a light pixel.
									lineBuffer[58]=(byte)255;lineBuffer[59]=(byte)255;lineBuffer[60]=(byte)255;
									FileOps.writeFrom(fileHandle4,lineBuffer,0,62);

									/*Each row is padded to a multiple of 4 bytes.*/
									int correctedBytes=1+((imageWidth-1)/8);
									int correctedBytesB=correctedBytes;
									if(correctedBytes%4!=0)
									{
										correctedBytesB=correctedBytesB+4-(correctedBytes%4);
									}

									int bValue=0;
									for(int j2=0;j2<imageHeight;j2++)
									{
										bValue=0;
										/*Clear transfer buffer.*/
										for(curX=0;curX<350;curX++) {lineBuffer[curX]=0;}
										/*Pack a line, bottom row first; light pixels set their bit.*/
										for(curX=0;curX<imageWidth;curX++)
										{
											// A pixel counts as light only when all three channels
											// exceed 127. A positive height in the header means
											// rows are stored bottom-up, hence imageHeight-1-j2.
											if(((pixels[(imageWidth*(imageHeight-1-j2))+curX]&255)>127)&((pixels[(imageWidth*(imageHeight-1-j2))+curX]>>8&255)>127)&((pixels[(imageWidth*(imageHeight-1-j2))+curX]>>16&255)>127))
											{
												// Bit 7 holds the leftmost pixel of each byte: power
												// gives 128 for x%8 == 0 and 1 for x%8 == 7.
												bValue=bValue+power(2,7-(curX % 8));
											}

											// A byte is stored after every 8th pixel and after the
											// last one, so a partial final byte keeps its low bits
											// zero.
											if((curX+1) % 8 == 0|curX==imageWidth-1) {lineBuffer[curX/8]=(byte)bValue;bValue=0;}
										}
										FileOps.writeFrom(fileHandle4,lineBuffer,0,correctedBytesB);
									}

									FileOps.closeFile(fileHandle4);

									/*Delete the original file, then copy the converted file in its place.*/
									FileOps.deleteFile(fileName2+Integer.toString(jB)+".bmp");
									// The original is replaced only after the converted file is
									// fully written; the a.bmp copy stays until the next export
									// deletes it.
									FileOps.copyFile(fileName2+Integer.toString(jB)+"a.bmp",fileName2+Integer.toString(jB)+".bmp");
								}
							} catch(Exception e) {}
							counterA++;progress=counterA;refreshProgress();
						}
					}
				}
			} catch(Exception e) {
				MessageBox.showMessage(PaintCanvas3.canvasImage,MessageBox.kind,Strings.getString(424),Strings.getString(425),Strings.getString(426),Strings.getString(427),Strings.getString(428),Strings.getString(429));
			}
		}

	static int imageHeight;
	static int imageWidth;
	static int rowBytes;
	static int fileSize;

	/**
	 * Returns value1 to the power value2 for value2 >= 0; a negative value2 returns value1
	 * unchanged.
	 */
	static int power(int value1, int value2) {
		int value3=value1;
		if(value2==0) {value3=1;} else {
			for(int nBo=0; nBo<value2-1;nBo++) {
				value3=value3*value1;
			}
		}return value3;
	}

	static int anchorX;
	static int savedColCount, savedGridCols;
	static int anchorY;
	static int extentX, extentY;
	static int fieldR, fieldK;

	static int backColor;
	static int brushColor;
	static int[] heightMap = new int[256];

	static byte [][] cellMap;
}
