import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Long texts in the system font: wrap splits a text into lines that fit a width, drawLines draws a
 * scrolled slice of them.
 */
final class TextRenderer {
   boolean centered;
   Font font;
   private Vector lines = new Vector();

   // starts the line list of the next text; centered stays as the caller set it
   void reset() {
      this.lines = new Vector();
   }

   /**
    * Lines are added to the current list, so reset must come before wrapping another text. Doubled
    * spaces give empty words, which are skipped. A word wider than width still gets a line of its
    * own.
    */
   Vector wrap(String text, int width) {
      StringBuffer line = new StringBuffer();
      int start = 0;

      while(start < text.length()) {
         int end = text.indexOf(' ', start);
         if (end < 0) {
            end = text.length();
         }

         String word = text.substring(start, end);
         start = end + 1;
         if (word.length() == 0) {
            continue;
         }

         // A line is closed only once it holds a word, so no empty line is ever added.
         if (line.length() > 0 && this.font.stringWidth(line.toString() + " " + word) > width) {
            this.lines.addElement(line.toString());
            line.setLength(0);
         }

         if (line.length() > 0) {
            line.append(' ');
         }

         line.append(word);
      }

      if (line.length() > 0) {
         this.lines.addElement(line.toString());
      }

      return this.lines;
   }

   void drawLines(Vector lines, int first, int x, int y, int width, int height, Graphics g) {
      g.setFont(this.font);

      // Only whole lines that fit in height are drawn, starting at line first.
      for(int i = first; i < lines.size() && (i - first + 1) * this.font.getHeight() <= height; ++i) {
         String line = (String)lines.elementAt(i);
         // The spare width is halved. For example, width 100 and a line of 60 start 20 right of x.
         int lineX = this.centered ? x + (width - this.font.stringWidth(line) >> 1) : x;
         g.drawString(line, lineX, y + (i - first) * this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
   }
}
