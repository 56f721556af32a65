/*
 * Plays each job of the game from start to end: Phone starts the suite in MicroEmulator, sends
 * keys and taps, and reads the canvas's fields. Each test checks curState and other fields after
 * each step. As these tests use them, state 3 is the menu, 4 the question pages, 8 the pair choice
 * and 9 the result. @After stops the game loop so that tests do not overlap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** One test for each job of the game, played through MicroEmulator from the suite's start. */
public class GameJobsTest {
   /**
    * Pixel colours compared on the painted screen: one at the arrow points and one on the
    * instructions box. The instructions text must end above row DOWN_ARROW_TOP.
    */
   private static final int ARROW = 0x600000;
   private static final int BOX = 0xFBC30F;
   private static final int DOWN_ARROW_TOP = 107;
   private Phone phone;

   @After
   public void stopGame() throws Exception {
      if (this.phone != null) {
         this.phone.stop();
      }
   }

   /** Whether text is drawn on the instructions box between these rows. */
   private static boolean inked(int[] screen, int top, int bottom) {
      // Scans columns 30 to 145 of rows top to bottom minus one, in rows of 176 pixels; any pixel
      // other than BOX counts as ink.
      for(int y = top; y < bottom; ++y) {
         for(int x = 30; x < 146; ++x) {
            if (screen[y * 176 + x] != BOX) {
               return true;
            }
         }
      }

      return false;
   }

   @Test
   public void startAsksForSoundThenShowsLogoSplashAndMenu() throws Exception {
      Phone p = this.phone = new Phone();
      // State 0 waits for the sound answer, and left soft moves it to state 1.
      assertEquals(0, p.i("curState"));
      long start = System.currentTimeMillis();
      p.key(Phone.LEFT_SOFT);
      assertEquals(1, p.i("curState"));
      p.waitFor("curState", 2, 5000L);
      long splash = System.currentTimeMillis();
      // At least 2.9 seconds pass from the answer to state 2, and as long again from state 2 to
      // the menu.
      assertTrue(splash - start >= 2900L);
      Player tune = (Player)p.statics("SoundManager", "player");
      assertEquals(Player.STARTED, tune.getState());
      assertEquals(50, p.statics("SoundManager", "volume"));
      p.waitFor("curState", 3, 5000L);
      assertTrue(System.currentTimeMillis() - splash >= 2900L);
      p.waitFor("cornersIn", false, 2000L);
      assertEquals(0, p.i("cornerOffset"));
   }

   @Test
   public void menuSlidesToAnItemAndOpensIt() throws Exception {
      Phone p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      // The menu opens on item 1. Item 2 opens state 5, whose third row returns to the menu on
      // FIRE, and right soft opens an item as FIRE does.
      assertEquals(1, p.i("selectedMenuItem"));
      p.slide(Phone.RIGHT, 2);
      p.key(Phone.FIRE);
      assertEquals(5, p.i("curState"));
      p.keys(Phone.DOWN, 2);
      p.key(Phone.FIRE);
      assertEquals(3, p.i("curState"));
      p.key(Phone.RIGHT_SOFT);
      assertEquals(5, p.i("curState"));
   }

   @Test
   public void coupleGetsWeddingDateAndText() throws Exception {
      Phone p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      Player tune = (Player)p.statics("SoundManager", "player");
      p.newGame(0);
      assertEquals(Player.CLOSED, tune.getState());
      assertEquals(0, p.i("pairType"));
      assertEquals(0, p.i("questionSet"));
      // Two RIGHT presses give partner 1's first answer 2, and DOWN with RIGHT gives the second
      // answer 1. Partner 2 then answers 1 on the first row.
      p.keys(Phone.RIGHT, 2);
      p.key(Phone.DOWN);
      p.key(Phone.RIGHT);
      p.key(Phone.RIGHT_SOFT);
      p.waitFor("currentPartner", 1, 3000L);
      p.key(Phone.RIGHT);
      p.key(Phone.RIGHT_SOFT);
      p.waitFor("curState", 9, 3000L);
      assertFalse(((Boolean)p.get("confirmResult")).booleanValue());
      p.waitFor("confirmResult", true, 5000L);
      // 5 + |2 - 1| + (1 + 0) / 5 + (0 + 1); both born 1.1.2000
      assertEquals(7, p.i("score"));
      int year = Calendar.getInstance().get(Calendar.YEAR);
      // The year is this year plus the score plus one, plus the years the older partner stays
      // under 24; at 20 years past the birth year that adds 3.
      assertEquals("19.11." + (year + 8 + Math.max(0, 23 - (year - 2000))), p.get("weddingDate"));
      assertEquals(p.text("R7"), p.joined("resultLines"));
   }

   @Test
   public void onePersonGetsAloneText() throws Exception {
      Phone p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      // Pair 1 uses question set 1 and has one page, since a single right soft reaches the result.
      p.newGame(1);
      assertEquals(1, p.i("questionSet"));
      p.key(Phone.RIGHT_SOFT);
      p.waitFor("curState", 9, 3000L);
      p.waitFor("confirmResult", true, 5000L);
      assertEquals(500, p.i("score"));
      String text = p.joined("resultLines");
      assertTrue(text, text.equals(p.text("ALONE1")) || text.equals(p.text("ALONE2")));
   }

   @Test
   public void birthDateFieldIsPickedAndEdited() throws Exception {
      Phone p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      p.newGame(0);
      p.key(Phone.UP);
      assertEquals(4, p.i("selectedRow"));
      p.key(Phone.RIGHT);
      assertEquals(1, p.i("dateField"));
      // FIRE starts editing the month, so UP raises it to 2. FIRE again ends editing, and UP then
      // moves the row and leaves the month alone.
      p.key(Phone.FIRE);
      p.key(Phone.UP);
      assertEquals(2, p.at("datum", 1));
      p.key(Phone.FIRE);
      p.key(Phone.UP);
      assertEquals(3, p.i("selectedRow"));
      assertEquals(2, p.at("datum", 1));
   }

   @Test
   public void leftSoftGoesBackAndResultLeadsToFreshGame() throws Exception {
      Phone p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      p.newGame(0);
      p.key(Phone.RIGHT_SOFT);
      p.waitFor("currentPartner", 1, 3000L);
      // Left soft on partner 2's page goes back to partner 1, on partner 1's page to the pair
      // choice, and there to the menu.
      p.key(Phone.LEFT_SOFT);
      p.waitFor("currentPartner", 0, 3000L);
      p.key(Phone.LEFT_SOFT);
      assertEquals(8, p.i("curState"));
      p.key(Phone.LEFT_SOFT);
      assertEquals(3, p.i("curState"));
      p.waitFor("cornersIn", false, 2000L);
      p.newGame(0);
      p.key(Phone.RIGHT);
      p.toResult();
      p.key(Phone.LEFT_SOFT);
      assertEquals(4, p.i("curState"));
      assertEquals(0, p.i("currentPartner"));
      assertEquals(1, ((int[][])p.get("selectedAnswers"))[0][0]);
      p.toResult();
      // The first right soft on the result only clears showResult; the second goes to the menu and
      // resets the answers for a fresh game.
      p.key(Phone.RIGHT_SOFT);
      assertFalse(((Boolean)p.get("showResult")).booleanValue());
      p.key(Phone.RIGHT_SOFT);
      assertEquals(3, p.i("curState"));
      assertEquals(0, ((int[][])p.get("selectedAnswers"))[0][0]);
   }

   @Test
   public void instructionsAndLongResultScrollWithArrows() throws Exception {
      Phone p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      p.slide(Phone.RIGHT, 2);
      p.slide(Phone.RIGHT, 3);
      p.key(Phone.FIRE);
      int hidden = ((Vector)p.get("textLines")).size() - p.i("visibleLines");
      assertTrue(hidden > 0);
      // the visible lines are drawn above the down arrow, and nothing under them
      int lineHeight = Font.getFont(0, 0, 0).getHeight();
      // Text starts at row 51, so last is the top of the last visible line. At first only the down
      // arrow pixel at row 109 is set, not the up one at row 48.
      int last = 51 + (p.i("visibleLines") - 1) * lineHeight;
      assertTrue(last + lineHeight <= DOWN_ARROW_TOP);
      int[] screen = p.screen();
      assertTrue(ARROW != screen[48 * 176 + 87]);
      assertEquals(ARROW, screen[109 * 176 + 87]);
      assertFalse(inked(screen, last + lineHeight, DOWN_ARROW_TOP));
      // The two extra DOWN presses show that textScroll stops at hidden. After them the arrows
      // swap, and the last line's band carries ink.
      p.keys(Phone.DOWN, hidden + 2);
      assertEquals(hidden, p.i("textScroll"));
      screen = p.screen();
      assertEquals(ARROW, screen[48 * 176 + 87]);
      assertTrue(ARROW != screen[109 * 176 + 87]);
      assertTrue(inked(screen, last, last + lineHeight));
      p.key(Phone.UP);
      assertEquals(hidden - 1, p.i("textScroll"));
      p.key(Phone.FIRE);
      p.slide(Phone.LEFT, 2);
      p.slide(Phone.LEFT, 1);
      // A one-person result has more lines than it shows, so DOWN and UP scroll it by one line.
      p.newGame(1);
      p.toResult();
      assertTrue(((Vector)p.get("resultLines")).size() > p.i("visibleResultLines"));
      p.key(Phone.DOWN);
      assertEquals(1, p.i("resultScroll"));
      p.key(Phone.UP);
      assertEquals(0, p.i("resultScroll"));
   }

   @Test
   public void optionsSwitchMusicAndVibration() throws Exception {
      final int[] vibrated = {0};
      Phone p = this.phone = Phone.atMenu(Phone.RIGHT_SOFT);
      assertEquals(0, p.statics("SoundManager", "volume"));
      final Device real = DeviceFactory.getDevice();
      // A proxy stands in for the emulator's device, records the length passed to vibrate and
      // passes every call on to the real device; finally puts the real one back for later tests.
      DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, (proxy, method, args) -> {
         if (method.getName().equals("vibrate")) {
            vibrated[0] = ((Integer)args[0]).intValue();
         }

         return method.invoke(real, args);
      }));
      try {
         p.slide(Phone.RIGHT, 2);
         p.key(Phone.FIRE);
         assertEquals("OFF", ((String[])p.get("settingOption"))[0]);
         // Right soft turns the music on at volume 50 once musicPending clears, and FIRE on the
         // first row sets the volume back to 0.
         p.key(Phone.RIGHT_SOFT);
         assertEquals(50, p.statics("SoundManager", "volume"));
         p.waitFor("musicPending", false, 2000L);
         Player tune = (Player)p.statics("SoundManager", "player");
         assertEquals(Player.STARTED, tune.getState());
         p.key(Phone.FIRE);
         assertEquals(0, p.statics("SoundManager", "volume"));
         assertEquals("OFF", ((String[])p.get("settingOption"))[0]);
         p.key(Phone.DOWN);
         p.key(Phone.FIRE);
         assertEquals("OFF", ((String[])p.get("settingOption"))[1]);
         assertEquals(0, vibrated[0]);
         p.key(Phone.FIRE);
         assertEquals("ON", ((String[])p.get("settingOption"))[1]);
         assertEquals(150, vibrated[0]);
         p.key(Phone.DOWN);
         p.key(Phone.FIRE);
         assertEquals(3, p.i("curState"));
      } finally {
         DeviceFactory.setDevice(real);
      }
   }

   @Test
   public void instructionsShowTextAndAnyKeyGoesBack() throws Exception {
      Phone p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      assertEquals(p.text("INSTRUCTIONS"), p.joined("textLines"));
      p.slide(Phone.RIGHT, 2);
      p.slide(Phone.RIGHT, 3);
      int[] backKeys = {Phone.FIRE, Phone.LEFT_SOFT, Phone.RIGHT_SOFT};
      for(int i = 0; i < backKeys.length; ++i) {
         p.key(Phone.FIRE);
         assertEquals(6, p.i("curState"));
         p.key(backKeys[i]);
         assertEquals(3, p.i("curState"));
      }
   }

   @Test
   public void quitAndLeftSoftEndTheGame() throws Exception {
      Phone p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      // LEFT from item 1 wraps to item 5 and then reaches item 4, whose FIRE ends the suite; left
      // soft on the menu ends it too.
      p.slide(Phone.LEFT, 5);
      p.slide(Phone.LEFT, 4);
      p.key(Phone.FIRE);
      assertTrue(p.ended());
      p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      p.key(Phone.LEFT_SOFT);
      assertTrue(p.ended());
   }

   @Test
   public void moreGamesOpensThePageAndEnds() throws Exception {
      final StringBuffer messages = new StringBuffer();
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable thrown) {
            messages.append(text).append('\n');
         }
      });
      Phone p = this.phone = Phone.atMenu(Phone.LEFT_SOFT);
      p.slide(Phone.LEFT, 5);
      p.key(Phone.FIRE);
      // Item 5 opens state 10 with the more games text. Left soft goes back, while right soft from
      // state 10 ends the suite and makes the page request the listener catches.
      assertEquals(10, p.i("curState"));
      assertEquals(p.text("MORE_GAMES_TEXT"), p.joined("textLines"));
      p.key(Phone.LEFT_SOFT);
      assertEquals(3, p.i("curState"));
      p.key(Phone.FIRE);
      p.key(Phone.RIGHT_SOFT);
      assertTrue(p.ended());
      Thread.sleep(300L);
      assertTrue(messages.toString(), messages.toString().indexOf("URL: http://localhost/games") >= 0);
   }

   @Test
   public void tapsActAsKeysOnEveryScreen() throws Exception {
      Phone p = this.phone = new Phone();
      p.tap(40, 100);
      assertEquals(50, p.i("soundVolume"));
      p.waitFor("curState", 3, 10000L);
      p.waitFor("cornersIn", false, 2000L);
      // On the menu, a tap at x 40 moves to the next item and one at x 140 to the previous. A tap
      // at (170, 200) opens the item, and one at (10, 200) goes back.
      p.tap(40, 100);
      p.waitFor("selectedMenuItem", 2, 2000L);
      p.tap(170, 200);
      assertEquals(5, p.i("curState"));
      // Tapping an options row selects it, and a second tap on the selected row acts on it as FIRE
      // does.
      p.tap(88, 81);
      assertEquals(1, p.i("optionIndex"));
      p.tap(88, 81);
      assertEquals(0, p.i("vibrationOn"));
      p.tap(88, 96);
      p.tap(88, 96);
      assertEquals(3, p.i("curState"));
      p.tap(40, 100);
      p.waitFor("selectedMenuItem", 3, 2000L);
      p.tap(170, 200);
      assertEquals(6, p.i("curState"));
      p.tap(88, 150);
      assertEquals(1, p.i("textScroll"));
      p.tap(88, 50);
      assertEquals(0, p.i("textScroll"));
      p.tap(10, 200);
      assertEquals(3, p.i("curState"));
      p.tap(140, 100);
      p.waitFor("selectedMenuItem", 2, 2000L);
      p.tap(140, 100);
      p.waitFor("selectedMenuItem", 1, 2000L);
      p.tap(170, 200);
      p.waitFor("curState", 8, 3000L);
      p.tap(88, 117);
      assertEquals(3, p.i("selectedPair"));
      p.tap(170, 200);
      assertEquals(4, p.i("curState"));
      assertEquals(3, p.i("pairType"));
      int[] rowTaps = {60, 95, 130, 165};
      for(int row = 0; row < 4; ++row) {
         p.tap(88, rowTaps[row]);
         assertEquals(row + 1, p.i("selectedRow"));
      }

      p.tap(88, 60);
      // Taps at the left and right edges of the first answer row step its answer down and up,
      // wrapping from 0 to 5 and from 5 back to 0.
      p.tap(10, 60);
      assertEquals(5, ((int[][])p.get("selectedAnswers"))[0][0]);
      p.tap(170, 60);
      assertEquals(0, ((int[][])p.get("selectedAnswers"))[0][0]);
      p.tap(170, 200);
      p.waitFor("currentPartner", 1, 3000L);
   }
}
