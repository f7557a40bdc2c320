/*
 * Measures and draws text from per-character glyph images in an ImageSet group. The constructor
 * takes the character string from the set, finds the glyph group by name, derives spacing from the
 * glyph sizes, and builds a table from a char code to a glyph frame index. Every text method
 * uppercases its input first when the character set has no lowercase a–z. It then walks the
 * characters: a space advances by spaceWidth, a character with no glyph draws nothing, and
 * charSpacing is added between characters. The static clipBounds array is shared by all fonts and
 * overwritten on each draw.
 */
package net.synero.android.lib.ui;

import android.util.Log;

import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.ImageSet;
import net.synero.android.lib.gfx.ShortRect;
import net.synero.android.lib.gfx.draw.Graphics;

public final class BitmapFont {
   private static int[] clipBounds = new int[4];
   public int charSpacing;
   public int ascent;
   public int descent;
   public int leftBearing;
   public int rightBearing;
   private String chars;
   public ImageSequence glyphImages;
   /**
    * Indexed by char code minus minChar; each entry holds a glyph frame index, or -1 where the set
    * has no such character.
    */
   private short[] charIndex;
   private short maxChar;
   private short minChar;
   private int maxHeight;
   public int spaceWidth;
   public int maxAdvance;
   public int minAdvance;
   public String name;
   public boolean needsUpperCase;
   private static boolean initialized = false;

   /**
    * Array and sequence fields are assigned by reference, so the copy shares the source's glyph
    * table and images; spaceWidth, charSpacing and minAdvance stay at their defaults instead of
    * being copied.
    */
   public BitmapFont(BitmapFont source) {
      this.maxChar = 0;
      this.minChar = 32767;
      this.maxHeight = 0;
      this.charSpacing = 1;
      this.spaceWidth = 4;
      this.maxAdvance = 0;
      this.minAdvance = Integer.MAX_VALUE;
      this.ascent = 0;
      this.descent = 0;
      this.leftBearing = 0;
      this.rightBearing = 0;
      this.chars = source.chars;
      this.glyphImages = source.glyphImages;
      this.maxAdvance = source.maxAdvance;
      this.maxChar = source.maxChar;
      this.minChar = source.minChar;
      this.charIndex = source.charIndex;
      this.maxHeight = source.maxHeight;
      this.name = source.name;
      this.needsUpperCase = source.needsUpperCase;
      this.ascent = source.ascent;
      this.descent = source.descent;
      this.leftBearing = source.leftBearing;
      this.rightBearing = source.rightBearing;
   }

   public BitmapFont(ImageSet imageSet, String name) {
      this.maxChar = 0;
      this.minChar = 32767;
      this.maxHeight = 0;
      this.charSpacing = 1;
      this.spaceWidth = 4;
      this.maxAdvance = 0;
      this.minAdvance = Integer.MAX_VALUE;
      this.ascent = 0;
      this.descent = 0;
      this.leftBearing = 0;
      this.rightBearing = 0;
      if (imageSet == null) {
         Log.e("BitmapFont", "\n\n*******************************************************\nImageset is null when loading font " + name + "!\n*******************************************************\n\n");
      } else {
         if (imageSet.text == null) {
            try {
               throw new Exception();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         this.chars = imageSet.text;
         // The character string passes to the font and the set's text field is cleared.
         imageSet.text = null;
         this.name = name;
         this.glyphImages = imageSet.getGroup(this.name);
         if (this.glyphImages == null) {
            Log.e("BitmapFont", "\n\n*******************************************************\nFailed to open imagesequence " + this.name + " to load font!\n*******************************************************\n\n");
         } else {
            // Scans every frame for the widest, narrowest and tallest glyph.
            for(short index = 0; index < this.glyphImages.frameCount; ++index) {
               short width = this.glyphImages.getWidth(index);
               this.maxAdvance = Math.max((int)width, this.maxAdvance);
               this.minAdvance = Math.min((int)width, this.minAdvance);
               this.maxHeight = Math.max(this.glyphImages.getHeight(index), this.maxHeight);
            }

            // Both values come from the narrowest glyph: minAdvance 5 gives spaceWidth 10 and
            // charSpacing 2.
            this.spaceWidth = this.minAdvance << 1;
            this.charSpacing = this.minAdvance >> 1;

            // Finds the lowest and highest char codes so the table only covers that range;
            // "A".."Z" gives 65 to 90, a table of 26.
            for(short index = 0; index < this.chars.length(); ++index) {
               if (this.chars.charAt(index) > this.maxChar) {
                  this.maxChar = (short)this.chars.charAt(index);
               }

               if (this.chars.charAt(index) < this.minChar) {
                  this.minChar = (short)this.chars.charAt(index);
               }
            }

            // An empty character string leaves minChar above maxChar, which makes the size
            // negative, so the allocation throws.
            this.charIndex = new short[this.maxChar - this.minChar + 1];

            for(short index = 0; index < this.maxChar - this.minChar + 1; ++index) {
               this.charIndex[index] = -1;
            }

            this.needsUpperCase = true;

            for(short index = 0; index < this.chars.length(); ++index) {
               // Character i of the string maps to glyph frame i; if a character appears twice,
               // its later index wins.
               this.charIndex[(short)this.chars.charAt(index) - this.minChar] = index;
               char c = this.chars.charAt(index);
               // Any lowercase a–z in the set turns off uppercasing, because lowercase glyphs then
               // exist.
               if (this.needsUpperCase && c >= 'a' && c <= 'z') {
                  this.needsUpperCase = false;
               }
            }

         }
      }
   }

   /**
    * Returns the same instance when the text is null, empty or has no lowercase letter. 'ß'
    * becomes "SS", so the result can be longer, and the buffer has 6 spare chars for that.
    */
   public static String toUpper(String text) {
      if (text != null && text.length() != 0) {
         boolean allUpper = true;
         int length = text.length();

         for(int index = 0; index < length; ++index) {
            if (Character.isLowerCase(text.charAt(index))) {
               allUpper = false;
               break;
            }
         }

         if (!allUpper) {
            StringBuffer buffer = new StringBuffer(text.length() + 6);

            for(int index = 0; index < length; ++index) {
               char c = text.charAt(index);
               if (c == '\u00df') {
                  buffer.append("SS");
               } else {
                  buffer.append(Character.toUpperCase(c));
               }
            }

            text = buffer.toString();
         }

         return text;
      }

      return text;
   }

   /**
    * A code outside minChar..maxChar returns -1: with minChar 65 and maxChar 90, 'a' (97) gives
    * offset 32 > 25.
    */
   private short glyphIndex(char c) {
      int offset = (short)c - this.minChar;
      return offset >= 0 && offset <= this.maxChar - this.minChar ? this.charIndex[offset] : -1;
   }

   public final short getHeight() {
      // Line height is the tallest glyph plus the ascent and descent padding.
      return (short)(this.maxHeight + this.ascent + this.descent);
   }

   /**
    * With fixedWidth 0 the width is measured glyph by glyph. Otherwise n cells plus n-1 gaps are
    * counted: 5 chars, fixedWidth 8 and spacing 2 give 40 + 8 = 48; empty text gives -charSpacing.
    */
   public final short getWidth(String text, int fixedWidth) {
      if (this.needsUpperCase) {
         text = toUpper(text);
      }

      return fixedWidth == 0 ? this.measure(text) : (short)(text.length() * fixedWidth + this.charSpacing * (text.length() - 1));
   }

   /**
    * Glyphs are drawn offset by leftBearing and ascent. After each character, including spaces and
    * characters with no glyph, x moves on by charSpacing, so the final x passes the text's
    * measured width by one charSpacing.
    */
   public final void drawText(Graphics graphics, String text, int x, int y, ShortRect clip) {
      if (this.needsUpperCase) {
         text = toUpper(text);
      }

      clipBounds[0] = clip.x;
      clipBounds[1] = clip.y;
      clipBounds[2] = clip.width;
      clipBounds[3] = clip.height;
      int length = text.length();

      for(int index = 0; index < length; ++index) {
         char c = text.charAt(index);
         if (c == ' ') {
            x = this.spaceWidth + x;
         } else {
            short glyph = this.glyphIndex(c);
            if (glyph != -1) {
               this.glyphImages.drawClipped(graphics, glyph, x + this.leftBearing, y + this.ascent, clipBounds);
               // The advance is the glyph's own width plus both bearings.
               x = this.glyphImages.getWidth(glyph) + this.leftBearing + this.rightBearing + x;
            }
         }

         x += this.charSpacing;
      }

   }

   /**
    * Draws each known glyph centred in a cell of cellWidth pixels; cellWidth 0 falls back to
    * proportional drawText.
    */
   public final void drawTextSpaced(Graphics graphics, String text, int x, int y, ShortRect clip, int cellWidth) {
      String shown;
      if (this.needsUpperCase) {
         shown = toUpper(text);
      } else {
         shown = text;
      }

      if (cellWidth == 0) {
         this.drawText(graphics, shown, x, y, clip);
      } else {
         clipBounds[0] = clip.x;
         clipBounds[1] = clip.y;
         clipBounds[2] = clip.width;
         clipBounds[3] = clip.height;
         int length = shown.length();

         for(int index = 0; index < length; ++index) {
            char c = shown.charAt(index);
            if (c == ' ') {
               x += cellWidth;
            } else {
               short glyph = this.glyphIndex(c);
               if (glyph != -1) {
                  // centre the glyph inside its fixed-width cell
                  int padding = cellWidth > this.glyphImages.getWidth(glyph) ? cellWidth - this.glyphImages.getWidth(glyph) >> 1 : 0;
                  this.glyphImages.drawClipped(graphics, glyph, this.leftBearing + x + padding, y + this.ascent, clipBounds);
                  // A known glyph always advances by the cell width plus bearings, whatever its
                  // own width.
                  x = this.leftBearing + cellWidth + this.rightBearing + x;
               }
            }

            x = this.charSpacing + x;
         }

      }
   }

   /**
    * Uses the same advances as drawText, but charSpacing is added only between characters: glyphs
    * 6 and 7 wide, zero bearings and spacing 2 give 6 + 2 + 7 = 15. The sum is truncated to a
    * short.
    */
   public final short measure(String text) {
      int width = 0;
      if (this.needsUpperCase) {
         text = toUpper(text);
      }

      int length = text.length();

      for(int index = 0; index < length; ++index) {
         char c = text.charAt(index);
         if (c == ' ') {
            width += this.spaceWidth;
         } else {
            short glyph = this.glyphIndex(c);
            if (glyph != -1) {
               width += this.glyphImages.getWidth(glyph) + this.leftBearing + this.rightBearing;
            }
         }

         if (index < length - 1) {
            width += this.charSpacing;
         }
      }

      return (short)width;
   }
}
