package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Forge's ForgeConfigSpec: integer values in range, loaded from {@code key = value} lines. */
public final class ForgeConfigSpec {
   private static final Logger LOGGER = LoggerFactory.getLogger(ForgeConfigSpec.class);
   private final List<IntValue> values;

   private ForgeConfigSpec(List<IntValue> values) {
      this.values = List.copyOf(values);
   }

   /**
    * Stand-in extra: reads a TOML file of {@code key = value} lines ({@code #} comments and {@code [section]}
    * headers ignored). Each value takes the file's number, or its default when the file or key is absent or the
    * value is not a number or out of range.
    */
   public void load(Path tomlFile) {
      Map<String, String> raw = new HashMap<>();
      // Only reads the file; Forge also creates a missing file and saves corrected values back to
      // it.
      if (Files.isRegularFile(tomlFile)) {
         try {
            for (String line : Files.readAllLines(tomlFile)) {
               int hash = line.indexOf('#');
               String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
               int eq = text.indexOf('=');
               if (text.isEmpty() || text.startsWith("[") || eq <= 0) {
                  continue;
               }
               raw.put(unquote(text.substring(0, eq).trim()), unquote(text.substring(eq + 1).trim()));
            }
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      }
      for (IntValue value : values) {
         value.current = value.parse(raw.get(value.key), tomlFile);
      }
   }

   private static String unquote(String s) {
      return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
   }

   public static final class Builder {
      private final List<IntValue> values = new ArrayList<>();

      /**
       * Drops the comment; Forge writes it above the entry in the config file.
       */
      public Builder comment(String comment) {
         return this;
      }

      public IntValue defineInRange(String key, int defaultValue, int min, int max) {
         IntValue value = new IntValue(key, defaultValue, min, max);
         values.add(value);
         return value;
      }

      public ForgeConfigSpec build() {
         return new ForgeConfigSpec(values);
      }
   }

   public static final class IntValue {
      private final String key;
      private final int defaultValue;
      private final int min;
      private final int max;
      private int current;

      private IntValue(String key, int defaultValue, int min, int max) {
         this.key = key;
         this.defaultValue = defaultValue;
         this.min = min;
         this.max = max;
         // Starting from the default lets get work before load, where Forge's get throws until the
         // config is loaded.
         this.current = defaultValue;
      }

      public int get() {
         return current;
      }

      private int parse(String text, Path file) {
         if (text == null) {
            return defaultValue;
         }
         try {
            int parsed = Integer.parseInt(text.replace("_", ""));
            if (parsed >= min && parsed <= max) {
               return parsed;
            }
            LOGGER.warn("{}: {} = {} is outside {}..{}, using {}", file, key, parsed, min, max, defaultValue);
         } catch (NumberFormatException e) {
            LOGGER.warn("{}: {} = {} is not a whole number, using {}", file, key, text, defaultValue);
         }
         return defaultValue;
      }
   }
}
