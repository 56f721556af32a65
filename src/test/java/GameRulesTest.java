/*
 * Checks the rules behind the jobs on a running suite. It writes answers and birth dates straight
 * into the canvas, then reads the score, the wedding date and the result text. It also checks how
 * the date fields, menu, pairs and answers wrap, how texts wrap to a width, and the bitmap font's
 * widths and drawing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The rules that the jobs rest on: scores, wedding dates, wraps, and text and glyph widths. */
public class GameRulesTest {
   private Phone phone;

   @After
   public void stopGame() throws Exception {
      if (this.phone != null) {
         this.phone.stop();
      }
   }

   /** The answers and birth dates, as the pages hold them, played through to the result. */
   private static void play(Phone p, int[][] answers, int[] dates) throws Exception {
      // A game left on the result is first taken back to its pages, so toResult can step through
      // them again.
      if (p.i("curState") == 9) {
         p.key(Phone.LEFT_SOFT);
      }

      // Answers are indexed by partner and then row. The dates hold day, month and year for each
      // partner in turn.
      p.set("selectedAnswers", answers);
      p.set("datum", dates);
      p.toResult();
   }

   /** The wedding year: the score and one more after this year, later while the older is under 24. */
   private static int year(int score, int olderBirthYear) {
      int now = Calendar.getInstance().get(Calendar.YEAR);
      // With this year 20 past the older birth year and a score of 9, the wedding falls 9 + 1 + 3
      // = 13 years after this year. At 23 years past or more, nothing is added.
      return now + score + 1 + Math.max(0, 23 - (now - olderBirthYear));
   }

   @Test
   public void coupleScoreAndWeddingDate() throws Exception {
      Phone p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      p.newGame(0);
      // equal first answers subtract theirs; partner 2's third answer is the larger
      play(p, new int[][]{{2, 5, 1, 0}, {2, 5, 3, 0}}, new int[]{1, 1, 2010, 15, 4, 2012});
      assertEquals(9, p.i("score"));
      assertEquals("05.11." + year(9, 2010), p.get("weddingDate"));
      assertEquals(p.text("R9"), p.joined("resultLines"));
      // different first answers add their distance; partner 1's third answer is the larger; a
      // score over 14 stays 14; a day and a month of 0 become 01
      play(p, new int[][]{{0, 0, 4, 0}, {5, 0, 0, 0}}, new int[]{28, 7, 1980, 10, 12, 1990});
      assertEquals(14, p.i("score"));
      assertEquals("01.01." + year(14, 1980), p.get("weddingDate"));
      assertEquals(p.text("R14"), p.joined("resultLines"));
   }

   @Test
   public void onePersonScoreAndWeddingDate() throws Exception {
      Phone p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      p.newGame(2);
      // 5 + 2, and the first choice of the second row neither adds nor takes away
      play(p, new int[][]{{2, 0, 0, 0}, {0, 0, 0, 0}}, new int[]{1, 5, 1990, 1, 1, 2000});
      assertEquals("01.02." + year(7, 1990), p.get("weddingDate"));
      // For one person, score holds 500 with the first two alone texts and 1000 with ALONE3, while
      // the wedding year rests on the summed points.
      assertEquals(500, p.i("score"));
      String text = p.joined("resultLines");
      assertTrue(text, text.equals(p.text("ALONE1")) || text.equals(p.text("ALONE2")));
      // 5 + 5 + (5 - 3) + 5 stays 14; the last choice of the first row gives ALONE3
      play(p, new int[][]{{5, 3, 0, 0}, {0, 0, 0, 0}}, new int[]{30, 1, 1990, 1, 1, 2000});
      assertEquals("15.06." + year(14, 1990), p.get("weddingDate"));
      assertEquals(1000, p.i("score"));
      assertEquals(p.text("ALONE3"), p.joined("resultLines"));
   }

   @Test
   public void birthDateFieldsWrap() throws Exception {
      Phone p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      p.newGame(0);
      p.key(Phone.UP);
      p.key(Phone.FIRE);
      p.key(Phone.DOWN);
      // The day wraps from 1 down to 31 and back, and the month below wraps between 1 and 12.
      assertEquals(31, p.at("datum", 0));
      p.key(Phone.UP);
      assertEquals(1, p.at("datum", 0));
      p.key(Phone.FIRE);
      p.key(Phone.RIGHT);
      p.key(Phone.FIRE);
      p.key(Phone.DOWN);
      assertEquals(12, p.at("datum", 1));
      p.key(Phone.UP);
      assertEquals(1, p.at("datum", 1));
      p.key(Phone.FIRE);
      p.keys(Phone.LEFT, 2);
      // Outside editing, LEFT and RIGHT wrap through the three fields: two LEFTs from the month
      // reach the year, and RIGHT from the year goes to the day.
      assertEquals(2, p.i("dateField"));
      p.key(Phone.RIGHT);
      assertEquals(0, p.i("dateField"));
      p.key(Phone.LEFT);
      p.key(Phone.FIRE);
      // While the year is being edited, LEFT leaves the field as it is, and UP adds one year.
      p.key(Phone.LEFT);
      assertEquals(2, p.i("dateField"));
      p.key(Phone.UP);
      assertEquals(2001, p.at("datum", 2));
   }

   @Test
   public void menuPairsAndAnswersWrap() throws Exception {
      Phone p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      // The menu wraps both ways: LEFT from item 1 gives 5, and RIGHT from 5 gives 1.
      p.slide(Phone.LEFT, 5);
      p.slide(Phone.RIGHT, 1);
      p.key(Phone.FIRE);
      p.waitFor("curState", 8, 3000L);
      // There are five pairs, wrapping from 0 up to 4 and back.
      p.key(Phone.UP);
      assertEquals(4, p.i("selectedPair"));
      p.key(Phone.DOWN);
      assertEquals(0, p.i("selectedPair"));
      p.key(Phone.FIRE);
      p.waitFor("curState", 4, 2000L);
      // The first answer row has choices 0 to 5 and the third 0 to 4, each wrapping at both ends.
      p.key(Phone.LEFT);
      assertEquals(5, ((int[][])p.get("selectedAnswers"))[0][0]);
      p.keys(Phone.DOWN, 2);
      p.key(Phone.LEFT);
      assertEquals(4, ((int[][])p.get("selectedAnswers"))[0][2]);
      p.key(Phone.RIGHT);
      assertEquals(0, ((int[][])p.get("selectedAnswers"))[0][2]);
   }

   @Test
   public void textLinesFitTheirWidthAndAreFull() throws Exception {
      Phone p = this.phone = new Phone();
      Vector lines = (Vector)p.get("textLines");
      Object renderer = p.statics("GameCanvas", "textRenderer");
      Field fontField = renderer.getClass().getDeclaredField("font");
      fontField.setAccessible(true);
      Font font = (Font)fontField.get(renderer);
      // 176 less 2 × 20 less 20, which is 116 pixels.
      int width = 176 - 2 * 20 - 20;
      assertTrue(lines.size() > 1);
      for(int i = 0; i < lines.size(); ++i) {
         String line = (String)lines.elementAt(i);
         // Each line fits the width, and each line but the last is full: adding the next line's
         // first word would pass the width, as wrap's greedy fill gives.
         assertTrue(line, font.stringWidth(line) <= width);
         if (i + 1 < lines.size()) {
            String next = (String)lines.elementAt(i + 1);
            int end = next.indexOf(' ');
            assertTrue(line, font.stringWidth(line + " " + (end < 0 ? next : next.substring(0, end))) > width);
         }
      }
   }

   @Test
   public void bitmapFontMeasuresAndDrawsGlyphWidths() throws Exception {
      Phone p = this.phone = new Phone();
      Object font = p.statics("GameCanvas", "mainFont");
      Method stringWidth = font.getClass().getDeclaredMethod("stringWidth", String.class);
      stringWidth.setAccessible(true);
      // W 9, A 7, I 3, T 7 and three dots of 3
      assertEquals(35, stringWidth.invoke(font, "WAIT..."));
      // twice FEMALE (40) and the column gap
      assertEquals(120, p.i("columnSpacing"));
      Image image = Image.createImage(60, 10);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 60, 10);
      Method drawString = font.getClass().getDeclaredMethod("drawString", Graphics.class, int.class, int.class, String.class);
      drawString.setAccessible(true);
      // Drawn at x 2 over black, the glyphs must light row 5 in every column from 2 to 36 and in
      // none outside, which is the 35 pixels measured above.
      drawString.invoke(font, g, 2, 0, "WAIT...");
      int[] row = new int[60];
      image.getRGB(row, 0, 60, 0, 5, 60, 1);
      for(int x = 0; x < 60; ++x) {
         assertEquals("x " + x, x >= 2 && x < 37, (row[x] & 0xFFFFFF) != 0);
      }
   }
}
