import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text drawn from a one-row strip of glyphs. Characters missing from the strip are skipped.
 */
final class BitmapFont {
   private Image strip;
   private String chars;
   private short[] x;
   private byte[] widths;

   // Both calls pass 0 and false for the last two arguments, and nothing reads them.
   BitmapFont(Image strip, String chars, short[] x, byte[] widths, int unusedInt, boolean unusedFlag) {
      this.strip = strip;
      this.chars = chars;
      this.x = x;
      this.widths = widths;
   }

   /**
    * Only characters found in chars add their width, so an empty string or one of unknown
    * characters measures 0.
    */
   int stringWidth(String s) {
      int width = 0;

      for(int i = 0; i < s.length(); ++i) {
         // The index into chars is also the index into x and widths, so all three must stay in
         // step.
         int glyph = this.chars.indexOf(s.charAt(i));
         if (glyph >= 0) {
            width += this.widths[glyph];
         }
      }

      return width;
   }

   int getHeight() {
      return this.strip.getHeight();
   }

   void drawString(Graphics g, int x, int y, String s) {
      for(int i = 0; i < s.length(); ++i) {
         int glyph = this.chars.indexOf(s.charAt(i));
         if (glyph >= 0) {
            // x[glyph] is the glyph's left edge in the strip. Each glyph spans the full strip
            // height, and the pen then moves right by its width.
            g.drawRegion(this.strip, this.x[glyph], 0, this.widths[glyph], this.strip.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += this.widths[glyph];
         }
      }
   }
}
