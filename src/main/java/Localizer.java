/*
 * Reads /texts.txt once, at construction, into a table of key to text, one character at a time.
 * get looks a text up by its key and gives null for a key the file lacks.
 */
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The game's texts, read from /texts.txt: one KEY=text a line, UTF-8.
 */
final class Localizer {
   private Hashtable texts = new Hashtable();

   Localizer() {
      try {
         InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream("/texts.txt"), "UTF-8");
         StringBuffer line = new StringBuffer();
         int c;

         do {
            c = reader.read();
            if (c != -1 && c != '\n') {
               if (c != '\r') {
                  line.append((char)c);
               }
            } else {
               // The end of the stream also lands here, so a last line with no newline is still
               // stored.
               String entry = line.toString();
               int split = entry.indexOf('=');
               if (split > 0) {
                  this.texts.put(entry.substring(0, split), entry.substring(split + 1));
               }

               line.setLength(0);
            }
         } while(c != -1);

         reader.close();
      } catch (Exception e) {
         System.out.println("texts: " + e);
      }
   }

   String get(String key) {
      return (String)this.texts.get(key);
   }
}
