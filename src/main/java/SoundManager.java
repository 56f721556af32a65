/*
 * Plays the looping tune through MMAPI and vibrates the phone. volume is static, so setVolume
 * keeps the level even with no player, and play applies it to each new player.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's tune, looping through MMAPI at the volume last set, and the vibration.
 */
final class SoundManager {
   static boolean vibrationEnabled;
   private static int volume;
   private static Player player;

   void play() {
      // Closing any earlier player first leaves one tune playing at a time.
      stop();
      try {
         player = Manager.createPlayer(this.getClass().getResourceAsStream("/tune.mid"), "audio/midi");
         player.setLoopCount(-1);
         player.realize();
         setVolume(volume);
         player.start();
      } catch (Exception e) {
         System.out.println("sound: " + e);
      }
   }

   static void setVolume(int level) {
      volume = level;
      if (player != null) {
         // A player may have no volume control, and then the level is only recorded.
         VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
         if (control != null) {
            control.setLevel(level);
         }
      }
   }

   static void stop() {
      if (player != null) {
         player.close();
         player = null;
      }
   }

   static void vibrate(int ms) {
      if (vibrationEnabled) {
         Display.getDisplay(AppHolder.instance).vibrate(ms);
      }
   }
}
