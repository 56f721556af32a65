import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It makes the one GameCanvas and ends the suite for QUIT and
 * MORE GAMES.
 */
public final class AppHolder extends MIDlet {
   static AppHolder instance;
   private GameCanvas canvas;

   protected void startApp() {
      instance = this;
      // The Display is made before the canvas starts its thread, which asks for it too.
      Display display = Display.getDisplay(this);
      // GameCanvas sums glyph offsets into static fields, so a resume keeps the first canvas.
      if (this.canvas == null) {
         this.canvas = new GameCanvas();
      }

      display.setCurrent(this.canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      SoundManager.stop();
   }

   /**
    * The tune is stopped before the page request, so it never plays on while the page opens. A
    * failed request is only logged, and notifyDestroyed still runs, so the suite ends either way.
    */
   void exit() {
      SoundManager.stop();
      if (GameCanvas.openMoreGames) {
         try {
            this.platformRequest(GameCanvas.moreGamesUrl);
         } catch (ConnectionNotFoundException e) {
            System.out.println("more games: " + e);
         }
      }

      this.notifyDestroyed();
   }
}
