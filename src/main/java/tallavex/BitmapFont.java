/*
 * Loads a bitmap font file into memory, indexes its glyph records by character code, and uses that
 * index to measure and draw strings pixel by pixel. load reads the whole file into fileData and
 * calls index, which records each glyph's byte offset in glyphOffsets and sets loaded;
 * measureWidth, measureWidthScaled and getGlyphHeight return 0 and drawText draws nothing until
 * then. Text can first pass through transliterate, then each character becomes a code from its
 * position in mainCharset, and that code is looked up in glyphOffsets. All state is static, so one
 * font is held at a time and a successful load replaces it.
 */
package tallavex;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** Renders text using a bitmap font loaded through FileOps. */
public class BitmapFont {
   /**
    * Character at index i has code i + 32, so the space is 32 and "A" (index 33) is 65, matching
    * ASCII across the printable range.
    */
   static String mainCharset = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~ \u0402\u0403\u201a\u0453\u201e\u2026\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u0098\u2122\u0459\u203a\u045a\u045c\u045b\u045f\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u2561\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";
   /**
    * transliterate replaces a character found here with the character at the same index in
    * targetChars.
    */
   static String sourceChars = "\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";
   static String targetChars = "\u0402\u0403\u201a\u0453\u201e\u2026\u0440\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u0098\u2122\u0459\u203a\u045a\u045c\u045b\u045f\u00a0\u040e\u045e\u0408\u00a4\u0490\u0441\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f";
   static String glyphOrder = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~ \u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0401\u0451\u0407\u00b0\u00b1\u0406\u0456\u0491\u2561\u00b6\u00b7\u0451\u2116\u0454\u00bb";
   static byte[] fileData;
   /**
    * Byte offset of each code's glyph record in fileData, or 0 when the font has no glyph for that
    * code; a real record never starts at 0 because the first two bytes hold the glyph height.
    */
   static int[] glyphOffsets = new int[256];
   static boolean loaded = false;
   static int handle = 0;
   static int dataLength = 0;
   static int glyphHeight = 0;
   /**
    * Scratch cursor and word count used only while index walks the records.
    */
   static int readPos = 0;
   static int blockCount = 0;
   static int baseOffset = 0;

   /**
    * Turns a signed Java byte into the range 0..255, e.g. -1 becomes 255; every byte read from
    * fileData goes through this.
    */
   static int unsigned(int val) {
      if(val < 0) {
         val += 256;
      }

      return val;
   }

   /**
    * Builds the result one character at a time: a character found in sourceChars is swapped for
    * the one at the same position in targetChars, any other is copied unchanged; an empty string
    * gives an empty result.
    */
   static String transliterate(String s) {
      int count = 0;
      String result = "";

      for(int i = 0; i < s.length(); ++i) {
         int ci = sourceChars.indexOf(s.substring(i, i + 1));
         if(ci != -1) {
            result = result + targetChars.substring(ci, ci + 1);
         } else {
            result = result + s.substring(i, i + 1);
         }
      }

      return result;
   }

   /**
    * Reads the whole file into a newly allocated fileData through FileOps and then indexes it; an
    * IOException is swallowed, so on failure loaded keeps its previous value and the caller gets
    * no error.
    */
   static void load(String name) {
      new FileOps();

      try {
         handle = FileOps.open(name);
         dataLength = FileOps.size(handle);
         fileData = null;
         fileData = new byte[dataLength];
         FileOps.read(handle, fileData, 0, dataLength);
         FileOps.close(handle);
         index();
      } catch (IOException e) {
         ;
      }

   }

   /** Indexes the glyph records of fileData (dataLength bytes) and marks the font loaded. */
   static void index() {
         // Glyph height is a little-endian 16-bit value in the first two bytes, e.g. bytes 8 and 0
         // give 8 rows.
         glyphHeight = unsigned(fileData[0]) + unsigned(fileData[1]) * 256;
         readPos = 2;

         // Cleared first so codes missing from this file read as absent instead of keeping offsets
         // from an earlier font.
         for(int i = 0; i < 256; ++i) {
            glyphOffsets[i] = 0;
         }

         // each glyph record: code byte, 3 more header bytes, word count, then glyphHeight rows of 16-bit words
         while(readPos < dataLength - 2) {
            // If two records carry the same code byte, the later one wins.
            glyphOffsets[unsigned(fileData[readPos])] = readPos;
            readPos += 4;
            blockCount = unsigned(fileData[readPos]) + unsigned(fileData[readPos + 1]) * 256;
            // Skips the bitmap: with glyphHeight 8 and 1 word per row that is 16 bytes, then 2
            // more for the word-count field, so such a record spans 22 bytes in total.
            readPos += 2 * blockCount * glyphHeight;
            readPos += 2;
         }

         loaded = true;
         baseOffset = 0;
         // Taken from the code-0 record, reading bytes 6 and 7 with byte 6 as the high byte, then
         // negated; it stays 0 when there is no such record.
         if(glyphOffsets[0] != 0) {
            baseOffset = -(unsigned(fileData[glyphOffsets[0] + 7]) + unsigned(fileData[glyphOffsets[0] + 6]) * 256);
         }
   }

   /**
    * Inverse of charCode for codes from 32 up: code 65 gives index 33, "A"; a code below 32 or
    * past the charset end makes substring throw.
    */
   static String charAt(int i) {
      return mainCharset.substring(i - 32, i - 32 + 1);
   }

   /**
    * A character not in mainCharset gets code 0, which uses the code-0 record if the font has one
    * and otherwise measures and draws as nothing.
    */
   static int charCode(String s) {
      int ret = 0;
      if(mainCharset.indexOf(s) != -1) {
         ret = mainCharset.indexOf(s) + 32;
      }

      return ret;
   }

   /**
    * True when bit val of i is set, counting from the least significant bit; e.g. testBit(5, 2) is
    * true since 5 >> 2 is 1.
    */
   static boolean testBit(int i, int val) {
      return (i >> val & 1) != 0;
   }

   /**
    * Repeated multiplication: power(2, 3) starts at 2 and multiplies twice to give 8; exponent 0
    * gives 1, and a negative exponent leaves the result at base because the loop does not run.
    */
   static int power(int base, int exponent) {
      int ret = base;
      if(exponent == 0) {
         ret = 1;
      } else {
         for(int i = 0; i < exponent - 1; ++i) {
            ret *= base;
         }
      }

      return ret;
   }

   /**
    * Sums the advance width stored at bytes 2–3 of each glyph record and stops at the first
    * newline, so only the first line counts; addSpacing adds 1 per character, glyph or not.
    * Example: "AB" with advances 5 and 6 and spacing on gives 1+5+1+6 = 13.
    */
   static int measureWidth(String text, boolean addSpacing, boolean convert) {
      int result = 0;
      int pos = 0;
      String normalizedText;
      if(convert) {
         normalizedText = transliterate(text);
      } else {
         normalizedText = text;
      }

      if(loaded) {
         for(pos = 0; pos < normalizedText.length(); ++pos) {
            if(!normalizedText.substring(pos, pos + 1).equals("\n")) {
               int code = charCode(normalizedText.substring(pos, pos + 1));
               if(addSpacing) {
                  ++result;
               }

               if(glyphOffsets[code] != 0) {
                  result = result + unsigned(fileData[glyphOffsets[code] + 2]) + unsigned(fileData[glyphOffsets[code] + 3]) * 256;
               }
               continue;
            }
            break;
         }
      }

      return result;
   }

   /**
    * Same measurement as measureWidth, with the total doubled when doubled is set, e.g. 13 becomes
    * 26; still 0 when no font is loaded.
    */
   static int measureWidthScaled(String text, boolean addSpacing, boolean convert, boolean doubled) {
      int width = 0;
      int code = 0;
      String normalizedText;
      if(convert) {
         normalizedText = transliterate(text);
      } else {
         normalizedText = text;
      }

      if(loaded) {
         for(code = 0; code < normalizedText.length(); ++code) {
            if(!normalizedText.substring(code, code + 1).equals("\n")) {
               int charCode = charCode(normalizedText.substring(code, code + 1));
               if(addSpacing) {
                  ++width;
               }

               if(glyphOffsets[charCode] != 0) {
                  width = width + unsigned(fileData[glyphOffsets[charCode] + 2]) + unsigned(fileData[glyphOffsets[charCode] + 3]) * 256;
               }
               continue;
            }
            break;
         }

         if(doubled) {
            width *= 2;
         }
      }

      return width;
   }

   static int getGlyphHeight() {
      int ret = 0;
      if(loaded) {
         ret = glyphHeight;
      }

      return ret;
   }

   /**
    * Draws each set bitmap bit as a filled square of pixelSize (minimum 1) in the current colour;
    * a newline returns the pen to x and moves down glyphHeight * scale + lineSpacing. Characters
    * without a glyph draw nothing and do not move the pen.
    */
   static void drawText(Graphics g, String str, int x, int y, boolean bold, int letterSpacing, int lineSpacing, int pixelSize, boolean convert) {
      int penX = x;
      int pos = 0;
      int code = 0;
      int advance = 0;
      int words = 0;
      int row = 0;
      int word = 0;
      int bit = 0;
      int boldExtra = 0;
      int scale = 1;
      if(pixelSize > 1) {
         scale = pixelSize;
      }

      if(bold) {
         boldExtra = 1;
      }

      String text;
      if(convert) {
         text = transliterate(str);
      } else {
         text = str;
      }

      if(loaded) {
         for(pos = 0; pos < text.length(); ++pos) {
            if(text.substring(pos, pos + 1).equals("\n")) {
               penX = x;
               y = y + glyphHeight * scale + lineSpacing;
            } else {
               code = charCode(text.substring(pos, pos + 1));
               if(glyphOffsets[code] != 0) {
                  advance = unsigned(fileData[glyphOffsets[code] + 2]) + unsigned(fileData[glyphOffsets[code] + 3]) * 256;
                  // Words per bitmap row, from bytes 4–5; rows are little-endian 16-bit words
                  // starting at byte 6, so row r, word w sits at offset 6 + 2 * (r * words + w).
                  words = unsigned(fileData[glyphOffsets[code] + 4]) + unsigned(fileData[glyphOffsets[code] + 5]) * 256;

                  for(row = 0; row < glyphHeight; ++row) {
                     for(word = 0; word < words; ++word) {
                        for(bit = 0; bit < 16; ++bit) {
                           int bits = unsigned(fileData[glyphOffsets[code] + row * words * 2 + word * 2 + 6]) + unsigned(fileData[glyphOffsets[code] + row * words * 2 + word * 2 + 7]) * 256;
                           // Bit b of word w lights column w * 16 + b, so the least significant
                           // bit is the leftmost pixel; bold draws each pixel two cells wide.
                           if(testBit(bits, bit)) {
                              if(bold) {
                                 g.fillRect(penX + (word * 16 + bit) * scale, y + row * scale, 2 * scale, scale);
                              } else {
                                 g.fillRect(penX + (word * 16 + bit) * scale, y + row * scale, scale, scale);
                              }
                           }
                        }
                     }
                  }

                  // Advance plus one extra cell for bold, scaled, plus letterSpacing in unscaled
                  // pixels: advance 5, bold, scale 2, spacing 1 moves the pen 13.
                  penX = penX + (advance + boldExtra) * scale + letterSpacing;
               }
            }
         }
      }

   }
}
