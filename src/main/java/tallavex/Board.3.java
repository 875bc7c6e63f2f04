package tallavex;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Editing canvas whose state is all static. Effects work on a bWidth by bHeight region that starts
 * at (offsetX2, offsetY2) in an image of imageWidth by imageHeight2. Each effect reports through
 * statusTitle, statusText, progress and progressMax before calling refreshProgress.
 */
public class Board extends Canvas implements CommandListener
{
   static int offsetX2;
   static int offsetY2;
   static int bWidth;
   static int bHeight;
   /**
    * Every effect keeps its loop position in these shared fields, so only one effect can be
    * running at a time.
    */
   static int scanX;
   static int scanY;
   static int imageWidth;
   static int imageHeight2;
   static Image buffer;
   static int backColor;
   static int brushColor;
   /**
    * Scratch grid indexed [x][y] and sized to the region. renderShading and computeBrushMask
    * allocate it and set it back to null when they finish.
    */
   static byte[][] cellMap;
   static byte[] rowData;
   static boolean enabled = true;
   static String statusTitle = "";
   static String statusText = "";
   static int progress = 0;
   static int progressMax = 0;
   static int stepCount = 0;
   static int savedState;
   static int mode;
   static int current;

   /**
    * Dabs backColor onto random pixels of the region. A larger pickadd leaves more pixels
    * untouched and enables the widest dab.
    */
   public void paintSplatter(int pickadd)
   {
      int r;
      Random generator = new Random();
      statusTitle=StringTable.getString(459);
      statusText=StringTable.getString(215);
      // Rows run from 2 to bHeight-3, so the last row reports bHeight-5, which equals progressMax.
      progress=0;progressMax=(bHeight-1)-4;refreshProgress();

      Graphics g=buffer.getGraphics();

      // The 2-pixel margin keeps the widest dab, which reaches 2 pixels out, inside the region.
      for (scanY=2;scanY<(bHeight-1-1);scanY++)
      {for(scanX=2;scanX<(bWidth-1-1);scanX++)
       {r=Math.abs(generator.nextInt()%(5+(pickadd*2)));

        // r picks how strongly and how far around this pixel the back colour is dabbed
        if(r<3)
        { if((!PaintCanvas3.bundleInstalled&getPixel(scanX+offsetX2,scanY+offsetY2)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
          { setPixel(scanX+offsetX2,scanY+offsetY2,
             blendOneThird(redOf(backColor),
                            greenOf(backColor),
                            blueOf(backColor),
                            getPixel(scanX+offsetX2,scanY+offsetY2)));
             // The pixel is read back after setPixel, so the buffer shows the stored value and not
             // the blend argument.
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2,1,1);
          }
	        // Every dab uses this test. With the bundle installed every pixel is blended;
	        // otherwise only pixels still equal to pickedColor are. Because & and | don't
	        // short-circuit, getPixel runs in both cases. Once a blend moves a pixel off
	        // pickedColor, later dabs skip it.
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+1,scanY+offsetY2)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2+1,scanY+offsetY2,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2+1,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2-1,scanY+offsetY2,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2-1,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2+1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2,scanY+offsetY2+1,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2+1,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2-1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	       { setPixel(scanX+offsetX2,scanY+offsetY2-1,
            blendOneQuarter(redOf(backColor),
                             greenOf(backColor),
                             blueOf(backColor),
                             getPixel(scanX+offsetX2,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2-1,1,1);
	       }
       }
       // The medium dab blends the centre by half, the 4-neighbours by a third and the diagonals
       // by a quarter. Dabs overlap earlier ones, because each reads the current pixel.
       if((r==3)|(r==4))
       { if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
          { setPixel(scanX+offsetX2,scanY+offsetY2,
             blendHalf(redOf(backColor),
                        greenOf(backColor),
                        blueOf(backColor),
                        getPixel(scanX+offsetX2,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2,1,1);
          }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+1,scanY+offsetY2)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2+1,scanY+offsetY2,
            blendOneThird(redOf(backColor),
                           greenOf(backColor),
                           blueOf(backColor),
                           getPixel(scanX+offsetX2+1,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2-1,scanY+offsetY2,
            blendOneThird(redOf(backColor),
                           greenOf(backColor),
                           blueOf(backColor),
                           getPixel(scanX+offsetX2-1,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2+1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2,scanY+offsetY2+1,
            blendOneThird(redOf(backColor),
                           greenOf(backColor),
                           blueOf(backColor),
                           getPixel(scanX+offsetX2,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2+1,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2-1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2,scanY+offsetY2-1,
            blendOneThird(redOf(backColor),
                           greenOf(backColor),
                           blueOf(backColor),
                           getPixel(scanX+offsetX2,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2-1,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+1,scanY+offsetY2+1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2+1,scanY+offsetY2+1,
            blendOneQuarter(redOf(backColor),
                             greenOf(backColor),
                             blueOf(backColor),
                             getPixel(scanX+offsetX2+1,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2+1,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2-1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2-1,scanY+offsetY2-1,
            blendOneQuarter(redOf(backColor),
                             greenOf(backColor),
                             blueOf(backColor),
                             getPixel(scanX+offsetX2-1,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2-1,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2+1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2-1,scanY+offsetY2+1,
            blendOneQuarter(redOf(backColor),
                             greenOf(backColor),
                             blueOf(backColor),
                             getPixel(scanX+offsetX2-1,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2+1,1,1);
         }
         if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+1,scanY+offsetY2-1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
         { setPixel(scanX+offsetX2+1,scanY+offsetY2-1,
            blendOneQuarter(redOf(backColor),
                             greenOf(backColor),
                             blueOf(backColor),
                             getPixel(scanX+offsetX2+1,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2-1,1,1);
         }
       }
       // The widest dab covers the 3x3 block plus the four pixels 2 away.
       if(r==5)
       { if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
          { setPixel(scanX+offsetX2,scanY+offsetY2,
             blendThreeQuarters(redOf(backColor),
                                 greenOf(backColor),
                                 blueOf(backColor),
                                 getPixel(scanX+offsetX2,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2,1,1);
          }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+1,scanY+offsetY2)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2+1,scanY+offsetY2,
             blendHalf(redOf(backColor),
                        greenOf(backColor),
                        blueOf(backColor),
                        getPixel(scanX+offsetX2+1,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2-1,scanY+offsetY2,
             blendHalf(redOf(backColor),
                        greenOf(backColor),
                        blueOf(backColor),
                        getPixel(scanX+offsetX2-1,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2+1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2,scanY+offsetY2+1,
             blendHalf(redOf(backColor),
                        greenOf(backColor),
                        blueOf(backColor),
                        getPixel(scanX+offsetX2,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2+1,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2-1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	       { setPixel(scanX+offsetX2,scanY+offsetY2-1,
            blendHalf(redOf(backColor),
                       greenOf(backColor),
                       blueOf(backColor),
                       getPixel(scanX+offsetX2,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2-1,1,1);

          }
          if((!PaintCanvas3.bundleInstalled&getPixel(scanX+offsetX2+1,scanY+offsetY2+1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2+1,scanY+offsetY2+1,
             blendOneThird(redOf(backColor),
                            greenOf(backColor),
                            blueOf(backColor),
                            getPixel(scanX+offsetX2+1,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2+1,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2-1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2-1,scanY+offsetY2-1,
             blendOneThird(redOf(backColor),
                            greenOf(backColor),
                            blueOf(backColor),
                            getPixel(scanX+offsetX2-1,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2-1,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-1,scanY+offsetY2+1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2-1,scanY+offsetY2+1,
             blendOneThird(redOf(backColor),
                            greenOf(backColor),
                            blueOf(backColor),
                            getPixel(scanX+offsetX2-1,scanY+offsetY2+1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-1,scanY+offsetY2+1)));
             g.fillRect(scanX+offsetX2-1,scanY+offsetY2+1,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+1,scanY+offsetY2-1)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2+1,scanY+offsetY2-1,
             blendOneThird(redOf(backColor),
                            greenOf(backColor),
                            blueOf(backColor),
                            getPixel(scanX+offsetX2+1,scanY+offsetY2-1)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+1,scanY+offsetY2-1)));
             g.fillRect(scanX+offsetX2+1,scanY+offsetY2-1,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2+2,scanY+offsetY2)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2+2,scanY+offsetY2,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2+2,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2+2,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2+2,scanY+offsetY2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2-2,scanY+offsetY2)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2-2,scanY+offsetY2,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2-2,scanY+offsetY2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2-2,scanY+offsetY2)));
             g.fillRect(scanX+offsetX2-2,scanY+offsetY2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2+2)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2,scanY+offsetY2+2,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2,scanY+offsetY2+2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2+2)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2+2,1,1);
	        }
	        if((!PaintCanvas3.bundleInstalled &getPixel(scanX+offsetX2,scanY+offsetY2-2)==ColorPicker.pickedColor)|PaintCanvas3.bundleInstalled)
	        { setPixel(scanX+offsetX2,scanY+offsetY2-2,
             blendOneQuarter(redOf(backColor),
                              greenOf(backColor),
                              blueOf(backColor),
                              getPixel(scanX+offsetX2,scanY+offsetY2-2)));
             g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2-2)));
             g.fillRect(scanX+offsetX2,scanY+offsetY2-2,1,1);
	        }
       }
     }
     // Progress updates once per row.
     progress=scanY-2;refreshProgress();
   }
  }


/**
 * Builds a heat grid that rises from the bottom row, then tints the region from the existing
 * colour through backColor to brushColor. A severity of 256 or more only changes the title.
 */
public void renderShading(int  severity)
{ int h,gr,r,l;
  Random generator = new Random();
  if (severity<256)
  {statusTitle=StringTable.getString(460);
  }
  else
  {statusTitle=StringTable.getString(553);
  }
  statusText=StringTable.getString(215);
  progress=0;progressMax=(bHeight-1);refreshProgress();

  cellMap=new byte[bWidth][bHeight];
  for (scanX=0;scanX<(bWidth-1);scanX++)
  {for (scanY=0;scanY<(bHeight-1);scanY++)
   {cellMap[scanX][scanY]=0;
   }
  }
  // The bottom row is seeded with 128..255. These are stored as signed bytes, so every read goes
  // through unsignedByte.
  for (scanX=0;scanX<(bWidth-1);scanX++)
  {cellMap[scanX][bHeight-1]=(byte)(128+Math.abs(generator.nextInt()%128));
  }
  // This threshold splits heat into two ranges, and the divisors 126 and 128 derived from it are
  // never zero.
  r=128;
  Graphics g=buffer.getGraphics();
  // Each row depends only on the row below, so the pass must run bottom to top. Columns 0,
  // bWidth-2 and bWidth-1 stay 0 above the bottom row.
  for (scanY=bHeight-2;scanY>-1;--scanY)
  {for(scanX=1;scanX<(bWidth-2);++scanX)
    { gr=(generator.nextInt()%5);
      h=unsignedByte(cellMap[scanX+1][scanY+1]);
      l=unsignedByte(cellMap[scanX-1][scanY+1]);
      // For example, below-right 200, below-left 180 and gr 2 give h = 191.
      h=(h+l+gr)/2;
      if(h<0){h=0;}
      if(h>255){h=255;}
      // With severity 128, h 191 is stored as 191*128/255 = 95.
      cellMap[scanX][scanY]=(byte)(h*severity/255);
    }
   progress=(bHeight-1)-scanY;refreshProgress();
  }
  if (severity<256)
  {statusTitle=StringTable.getString(460);
  }
  else
  {statusTitle=StringTable.getString(553);
  }
  statusText=StringTable.getString(229);
  progress=0;progressMax=(bHeight-1);refreshProgress();
  // The row cache is on only while this loop walks row by row.
  PaintCanvas3.setRowCacheEnabled(true);
  for (scanY=bHeight-1;scanY>-1;--scanY)
  {for(scanX=1;scanX<(bWidth-1-1);++scanX)
    { h=(unsignedByte(cellMap[scanX-1][scanY])+
        unsignedByte(cellMap[scanX+1][scanY])+
        unsignedByte(cellMap[scanX][scanY]))/3;
      // Above 128, brush weight h-129 and back weight 255-h sum to 126. h 129 gives pure
      // backColor, 192 an even mix and 255 pure brushColor. At or below 128, h 0 keeps the pixel
      // and h 128 gives pure backColor.
      if (h>r)
      {setPixel(scanX+offsetX2,scanY+offsetY2,
            makeColor(
            (redOf(brushColor)*(h-r-1)+redOf(backColor)*(254-r-(h-r-1)))/(254-r),
	          (greenOf(brushColor)*(h-r-1)+greenOf(backColor)*(254-r-(h-r-1)))/(254-r),
	          (blueOf(brushColor)*(h-r-1)+blueOf(backColor)*(254-r-(h-r-1)))/(254-r)));
      }
      else
      {setPixel(scanX+offsetX2,scanY+offsetY2,
            makeColor(
            (redOf(backColor)*h+redOf(getPixel(scanX+offsetX2,scanY+offsetY2))*(r-h))/r,
	          (greenOf(backColor)*h+greenOf(getPixel(scanX+offsetX2,scanY+offsetY2))*(r-h))/r,
	          (blueOf(backColor)*h+blueOf(getPixel(scanX+offsetX2,scanY+offsetY2))*(r-h))/r));
      }
     // The buffer is updated only in this mode; otherwise only the stored pixels change.
     if(PaintCanvas3.colorByGrid)
     { g.setColor(paletteColor(getPixel(scanX+offsetX2,scanY+offsetY2)));
       g.fillRect(scanX+offsetX2,scanY+offsetY2,1,1);
     }
    }
   progress=(bHeight-1)-scanY;refreshProgress();
  }
  PaintCanvas3.setRowCacheEnabled(false);
  cellMap=null;
}


 /**
  * Gives backColor pixels that border other colours a light or dark edge on each axis.
  * Options.mirrored swaps which side is light.
  */
 public void drawOutlines()
 {
  int d;
  int xp;
  statusTitle=StringTable.getString(220);
  statusText=StringTable.getString(575);
  progress=0;progressMax=(bHeight-1);refreshProgress();
  // d is the step toward the neighbour that triggers the light edge; the dark edge uses the
  // opposite side.
  if(Options.mirrored)
  {d=1;}
  else
  {d=-1;}

  PaintCanvas3.setRowCacheEnabled(true);
  // Copies the region into a scratch buffer using region coordinates. The edge tests below read
  // the unchanged image and write only to scratch, so no result feeds a later test.
  initBuffer(bWidth,bHeight);
  for(scanY=0;scanY<bHeight;++scanY)
  { for(scanX=0;scanX<bWidth;++scanX)
    {writePixel(scanX,scanY,getPixel(scanX+offsetX2,scanY+offsetY2));
    }
   progress=scanY;refreshProgress();
  }
  statusTitle=StringTable.getString(220);
  statusText=StringTable.getString(215);
  // Both edge passes share one bar: rows first, then columns continue from bHeight-1.
  progress=0;progressMax=(bWidth-1)+(bHeight-1);refreshProgress();
    // scanX stops 1 short of each side so that scanX±1 stays inside the region.
    for(scanY=0;scanY<bHeight;++scanY)
    { for(scanX=1;scanX<(bWidth-1);++scanX)
      {if(getPixel(scanX+offsetX2,scanY+offsetY2)==backColor
        &getPixel(offsetX2+scanX-d,scanY+offsetY2)!=backColor)
        {writePixel(scanX,scanY,blendHalf(255,255,255,backColor));
        }
       // Darkening reads the scratch value, so it stacks on any light edge already written. A
       // channel of 180 becomes 120.
       if(getPixel(scanX+offsetX2,scanY+offsetY2)==backColor
        &getPixel(offsetX2+scanX+d,scanY+offsetY2)!=backColor)
        {
         xp=((redOf(readPixel(scanX,scanY))*2/3));
         writePixel(scanX,scanY,makeColor(clampToByte(xp),
                    clampToByte(greenOf(readPixel(scanX,scanY))*2/3),
                    clampToByte(blueOf(readPixel(scanX,scanY))*2/3)));
        }
      }
     progress=scanY;refreshProgress();
    }
  PaintCanvas3.setRowCacheEnabled(false);
  // The row cache is switched off before the column cache goes on, because this pass walks column
  // by column.
  PaintCanvas3.setColumnCacheEnabled(true);
    for(scanX=0;scanX<bWidth;++scanX)
    {for(scanY=1;scanY<(bHeight-1);++scanY)
      {if(getPixel(scanX+offsetX2,scanY+offsetY2)==backColor
        &getPixel(offsetX2+scanX,scanY+offsetY2-d)!=backColor)
        {writePixel(scanX,scanY,blendHalf(255,255,255,backColor));
        }
       if(getPixel(scanX+offsetX2,scanY+offsetY2)==backColor
        &getPixel(offsetX2+scanX,scanY+offsetY2+d)!=backColor)
        {
         xp=((redOf(readPixel(scanX,scanY))*2/3));
         writePixel(scanX,scanY,makeColor(clampToByte(xp),
                    clampToByte(greenOf(readPixel(scanX,scanY))*2/3),
                    clampToByte(blueOf(readPixel(scanX,scanY))*2/3)));
        }
      }
     progress=(bHeight-1)+scanX;refreshProgress();
    }
  PaintCanvas3.setColumnCacheEnabled(false);
  statusText=StringTable.getString(579);
  progress=0;progressMax=(bHeight-1);refreshProgress();
  PaintCanvas3.setRowCacheEnabled(true);
    // Results are written back to the image only after both passes have finished reading it.
    for(scanY=0;scanY<bHeight;++scanY)
     { for(scanX=0;scanX<bWidth;++scanX)
	       {setPixel(scanX+offsetX2,scanY+offsetY2,readPixel(scanX,scanY));
	       }
       progress=scanY;refreshProgress();
     }
   PaintCanvas3.setRowCacheEnabled(false);
   flushBuffer();
 }


 /**
  * Paints brushColor on every pixel within brushSize of a backColor pixel that is not itself
  * backColor. With brushSize 0 nothing changes.
  */
 public void computeBrushMask()
{ int ksize,ofs,i,j;
  // 1 marks backColor pixels, 2 marks pixels to paint and 0 marks the rest.
  cellMap=new byte[bWidth][bHeight];
  statusTitle=StringTable.getString(221);
  progress=0;progressMax=(bHeight-1);refreshProgress();
  PaintCanvas3.setRowCacheEnabled(true);
  statusText=StringTable.getString(218);
    for (scanY=0;scanY<(bHeight);++scanY)
    {for(scanX=0;scanX<(bWidth);++scanX)
   {

       if(getPixel(scanX+offsetX2,scanY+offsetY2)==backColor) //start expand
       {cellMap[scanX][scanY]=1;
       }
       else
       {cellMap[scanX][scanY]=0;
       }
     }
     progress=scanY;refreshProgress();
   }
  // The square scan is limited to the disc i*i+j*j <= brushSize^2. brushSize 2 gives 13 offsets.
  ksize=PaintCanvas3.brushSize;
  ofs=PaintCanvas3.brushSize;
  statusText=StringTable.getString(215);
  for (scanY=0;scanY<(bHeight);++scanY)
  {for(scanX=0;scanX<(bWidth);++scanX)
   {
    // Only cells marked 1 spread, and a 2 never overwrites a 1. The growth is therefore one radius
    // deep whatever the scan order.
    if(cellMap[scanX][scanY]==1)
    {for(j=-ksize;j<ofs+1;++j)
	   {for(i=-ksize;i<ofs+1;++i)
	    {if((((i*i)+(j*j)<=PaintCanvas3.brushSize*PaintCanvas3.brushSize))
      &(((scanX+i)>=0)&((scanX+i)<bWidth))&(((scanY+j)>=0)&((scanY+j)<bHeight)))
      { if(cellMap[scanX+i][scanY+j]!=1)
	      {cellMap[scanX+i][scanY+j]=2;
	      }
	     }
	   }
    }
    }
   }
    progress=scanY;refreshProgress();
  }
  statusText=StringTable.getString(226);
  // Painting comes after marking, so the marking pass sees only the original colours.
  for (scanY=0;scanY<bHeight;++scanY)
  {for(scanX=0;scanX<bWidth;++scanX)
   {if (cellMap[scanX][scanY]==2)
    {setPixel(scanX+offsetX2,scanY+offsetY2,brushColor);
   }
   }
  // Each pass reuses the bar from 0 to bHeight-1 without resetting it.
  progress=scanY;refreshProgress();
  }
cellMap=null;

}

/**
 * Darkens each non-backColor pixel that lies at (xd, yd) from a backColor pixel. Each target has
 * exactly one source, so it darkens at most once per call. With xd and yd both 0 nothing changes.
 */
public void shiftLayer(int xd,int yd)
{
  statusTitle=StringTable.getString(222);
  statusText=StringTable.getString(215);
  progress=0;progressMax=(bHeight-1);refreshProgress();
  Graphics g=buffer.getGraphics();
  // Targets are bounded by the whole image rather than the region, so they may fall outside it.
  for(scanY=0;scanY<bHeight;++scanY)
  {for(scanX=0;scanX<bWidth;++scanX)
      {if ((scanX+offsetX2+xd<imageWidth)&(scanX+offsetX2+xd>-1)&(scanY+offsetY2+yd<imageHeight2)&(scanY+offsetY2+yd>-1))
       {if((getPixel(scanX+offsetX2,scanY+offsetY2)==backColor)&
        (getPixel(offsetX2+scanX+xd,scanY+offsetY2+yd)!=backColor))
        { setPixel(scanX+offsetX2+xd,scanY+offsetY2+yd,
    	     blendHalf(0,0,0,getPixel(offsetX2+scanX+xd,scanY+offsetY2+yd)));
          // The buffer is updated only in this mode.
          if(PaintCanvas3.colorByGrid)
          { g.setColor(paletteColor(getPixel(scanX+offsetX2+xd,scanY+offsetY2+yd)));
            g.fillRect(scanX+offsetX2+xd,scanY+offsetY2+yd,1,1);
  }
	      }
       }
      }
  progress=scanY;refreshProgress();
  }
}


}
