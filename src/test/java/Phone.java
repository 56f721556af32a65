import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The suite jar started headless in MicroEmulator, driven by keys and taps as a player does. The
 * game's classes have a class loader of their own, so their fields are read by reflection.
 */
final class Phone {
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   /**
    * UP to FIRE are the codes of the keys 2, 8, 4, 6 and 5.
    */
   static final int UP = 50;
   static final int DOWN = 56;
   static final int LEFT = 52;
   static final int RIGHT = 54;
   static final int FIRE = 53;

   final DisplayAccess display;
   final Object canvas;

   Phone() throws Exception {
      Headless.main(new String[]{"target/wedding.jar"});
      DisplayAccess access = null;
      // The MIDlet has up to 20 s to set a current displayable.
      for(long end = System.currentTimeMillis() + 20000L; access == null || access.getCurrent() == null; Thread.sleep(50L)) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the game did not start");
         }

         access = MIDletBridge.getMIDletAccess().getDisplayAccess();
      }

      this.display = access;
      // The first displayable is the GameCanvas that startApp sets.
      this.canvas = access.getCurrent();
   }

   /** Starts the suite and answers the sound prompt (YES = left soft), then waits for the menu. */
   static Phone atMenu(int soundAnswer) throws Exception {
      Phone phone = new Phone();
      phone.key(soundAnswer);
      phone.waitFor("curState", 3, 10000L);
      phone.waitFor("cornersIn", false, 2000L);
      return phone;
   }

   /** From the menu: NEW GAME, the pair at this index, and its first question page. */
   void newGame(int pair) throws Exception {
      this.key(FIRE);
      this.waitFor("curState", 8, 3000L);
      for(int i = 0; i < pair; ++i) {
         this.key(DOWN);
      }

      this.key(FIRE);
      this.waitFor("curState", 4, 2000L);
   }

   /** Right soft on each page until the result is shown with its text. */
   void toResult() throws Exception {
      // partnerCounts gives the number of pages for each pair type. Right soft is pressed until
      // currentPartner reaches it.
      int pages = ((int[])this.statics("GameCanvas", "partnerCounts"))[this.i("pairType")];
      for(int partner = this.i("currentPartner"); partner < pages; ++partner) {
         this.key(RIGHT_SOFT);
         this.waitFor("currentPartner", partner + 1, 5000L);
      }

      this.waitFor("curState", 9, 2000L);
      this.waitFor("confirmResult", true, 5000L);
   }

   void key(int code) throws InterruptedException {
      this.display.keyPressed(code);
      this.display.keyReleased(code);
      // The pause lets the game thread handle the key before the next key or a field read.
      Thread.sleep(120L);
   }

   /** One menu slide, left or right, to the item at this index. */
   void slide(int code, int item) throws Exception {
      this.key(code);
      this.waitFor("selectedMenuItem", item, 2000L);
   }

   void keys(int code, int times) throws InterruptedException {
      for(int i = 0; i < times; ++i) {
         this.key(code);
      }
   }

   void tap(int x, int y) throws InterruptedException {
      this.display.pointerPressed(x, y);
      this.display.pointerReleased(x, y);
      Thread.sleep(120L);
   }

   Object get(String name) throws Exception {
      return this.field(name).get(this.canvas);
   }

   int i(String name) throws Exception {
      return ((Integer)this.get(name)).intValue();
   }

   /** A cell of an int[] or int[][] field. */
   int at(String name, int index) throws Exception {
      return ((int[])this.get(name))[index];
   }

   void set(String name, Object value) throws Exception {
      this.field(name).set(this.canvas, value);
   }

   void waitFor(String name, Object value, long ms) throws Exception {
      // equals compares boxed values, so value must have the field's type. An int literal boxes to
      // Integer and matches an int field.
      for(long end = System.currentTimeMillis() + ms; !value.equals(this.get(name)); Thread.sleep(20L)) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError(name + " is " + this.get(name) + ", not " + value);
         }
      }
   }

   /** A static field of another game class, such as SoundManager. */
   Object statics(String className, String name) throws Exception {
      // The class must come from the canvas's class loader. A class loaded by the test's own
      // loader would be a different class with separate statics.
      Field field = this.canvas.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }

   /** A text of the game's text file, as the game's Localizer gives it. */
   String text(String key) throws Exception {
      Object localizer = this.statics("GameCanvas", "localizer");
      Method get = localizer.getClass().getDeclaredMethod("get", String.class);
      get.setAccessible(true);
      return (String)get.invoke(localizer, key);
   }

   /** The lines of a Vector field, joined by spaces. */
   String joined(String name) throws Exception {
      Vector lines = (Vector)this.get(name);
      StringBuffer text = new StringBuffer();
      for(int i = 0; i < lines.size(); ++i) {
         text.append(i == 0 ? "" : " ").append(lines.elementAt(i));
      }

      return text.toString();
   }

   /** The screen as the game paints it now, RGB by rows of 176 pixels. */
   int[] screen() throws Exception {
      Image screen = Image.createImage(176, 208);
      // The game paints into a 176 x 208 image. Alpha is masked off, so pixels compare with 24-bit
      // colours.
      Method paint = this.canvas.getClass().getMethod("paint", Graphics.class);
      paint.setAccessible(true);
      paint.invoke(this.canvas, screen.getGraphics());
      int[] rgb = new int[176 * 208];
      screen.getRGB(rgb, 0, 176, 0, 0, 176, 208);
      for(int i = 0; i < rgb.length; ++i) {
         rgb[i] &= 0xFFFFFF;
      }

      return rgb;
   }

   /** Whether the MIDlet has ended and the emulator's launcher took its place. */
   boolean ended() throws InterruptedException {
      for(long end = System.currentTimeMillis() + 3000L; System.currentTimeMillis() < end; Thread.sleep(20L)) {
         // The launcher replaces an ended MIDlet. Three seconds without it mean the game is still
         // running.
         if (MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("Launcher")) {
            return true;
         }
      }

      return false;
   }

   /** Ends the game loop, so that no earlier game runs beside the next test's. */
   void stop() throws Exception {
      this.set("gameThread", null);
   }

   private Field field(String name) throws Exception {
      Field field = this.canvas.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }
}
