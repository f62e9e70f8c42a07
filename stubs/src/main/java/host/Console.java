package host;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in host (not part of Minecraft or Forge): the one place where what the player would see or
 * hear is written. Every line is printed and kept, so a caller can read what an action produced.
 */
public final class Console {
   private static final List<String> LINES = new ArrayList<>();
   private static boolean echo = true;

   private Console() {}

   /** Prints {@code [kind] text} and keeps it. */
   public static synchronized void out(String kind, String text) {
      String line = "[" + kind + "] " + text;
      LINES.add(line);
      if (echo) {
         System.out.println(line);
      }
   }

   /** The lines written since the last call, removed from the buffer. */
   public static synchronized List<String> drain() {
      List<String> copy = new ArrayList<>(LINES);
      LINES.clear();
      return copy;
   }

   public static synchronized void setEcho(boolean value) {
      echo = value;
   }
}
