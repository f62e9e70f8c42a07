package host;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Stand-in host (not part of Minecraft or Forge): the world's JSON files on disk. */
public final class JsonFiles {
   private JsonFiles() {}

   /** The file's JSON, or null when there is no such file. */
   public static JsonElement read(Path file) {
      if (!Files.exists(file)) return null;
      try {
         return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   public static void write(Path file, JsonElement json) {
      try {
         Files.createDirectories(file.getParent());
         Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }
}
