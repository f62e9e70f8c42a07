/*
 * Reads each advancement JSON once, in the constructor, from every classpath root with a data
 * folder, keeping only the parent, each criterion's trigger id and a display title; nothing
 * reloads it, while the real manager decodes whole advancements from data packs on each reload.
 */
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's ServerAdvancementManager: every {@code data/<namespace>/advancement/**.json} found on
 * the classpath (directories and jars), read with Gson.
 */
public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        try {
            Enumeration<URL> roots = ServerAdvancementManager.class.getClassLoader().getResources("data");
            for (URL url : Collections.list(roots)) {
                if ("file".equals(url.getProtocol())) {
                    scanDirectory(Paths.get(url.toURI()));
                } else if ("jar".equals(url.getProtocol())) {
                    scanJar(((JarURLConnection) url.openConnection()).getJarFile());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void scanDirectory(Path data) throws IOException {
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                String relative = data.relativize(file).toString().replace('\\', '/');
                add(relative, Files.readString(file, StandardCharsets.UTF_8));
            }
        }
    }

    private void scanJar(JarFile jar) throws IOException {
        for (JarEntry entry : Collections.list(jar.entries())) {
            if (!entry.isDirectory() && entry.getName().startsWith("data/")) {
                try (InputStream in = jar.getInputStream(entry)) {
                    add(entry.getName().substring("data/".length()), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
    }

    /** {@code relative} is {@code <namespace>/advancement/<path>.json} for an advancement; anything else is skipped. */
    private void add(String relative, String text) {
        String[] parts = relative.split("/", 3);
        if (parts.length < 3 || !parts[1].equals("advancement") || !parts[2].endsWith(".json")) {
            return;
        }
        Identifier id = Identifier.fromNamespaceAndPath(parts[0], parts[2].substring(0, parts[2].length() - 5));
        // The first file found for an id wins, in classpath order; in the real game a
        // higher-priority data pack overrides a lower one.
        if (advancements.containsKey(id)) {
            return;
        }
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        Optional<Identifier> parent = json.has("parent")
                ? Optional.of(Identifier.parse(json.get("parent").getAsString())) : Optional.empty();
        Map<String, String> criteria = new LinkedHashMap<>();
        if (json.has("criteria")) {
            for (Map.Entry<String, JsonElement> c : json.getAsJsonObject("criteria").entrySet()) {
                JsonElement trigger = c.getValue().getAsJsonObject().get("trigger");
                criteria.put(c.getKey(), trigger == null ? "" : trigger.getAsString());
            }
        }
        Optional<Component> title = Optional.empty();
        if (json.has("display") && json.getAsJsonObject("display").has("title")) {
            title = Optional.of(text(json.getAsJsonObject("display").get("title")));
        }
        advancements.put(id, new AdvancementHolder(id, new Advancement(parent, criteria, title)));
    }

    /**
     * Titles keep only a translate key or text, with no style or arguments, unlike a fully parsed
     * component.
     */
    private static Component text(JsonElement e) {
        if (e.isJsonObject() && e.getAsJsonObject().has("translate")) {
            return Component.translatable(e.getAsJsonObject().get("translate").getAsString());
        }
        if (e.isJsonObject() && e.getAsJsonObject().has("text")) {
            return Component.literal(e.getAsJsonObject().get("text").getAsString());
        }
        return Component.literal(e.getAsString());
    }

    /** The advancement, or null when none has that id. */
    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return Collections.unmodifiableCollection(advancements.values());
    }

    /**
     * Stand-in extra (host action {@code advance <id>}): the advancement, or for an unknown id a new one made
     * on the fly with a single criterion {@code done}.
     */
    public AdvancementHolder getOrCreate(Identifier id) {
        return advancements.computeIfAbsent(id,
                key -> new AdvancementHolder(key, new Advancement(Optional.empty(), Map.of("done", "minecraft:impossible"), Optional.empty())));
    }
}
