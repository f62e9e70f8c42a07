// Stand-in for Minecraft's Language: the en_us translations of every assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    /**
     * The table is read once, on first use, and never replaced; in Minecraft the client swaps in
     * the selected language on each resource reload.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = load(Language.class.getClassLoader());
        }
        return instance;
    }

    public boolean has(String key) { return entries.containsKey(key); }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }

    private static Language load(ClassLoader loader) {
        try {
            Set<String> namespaces = new TreeSet<>();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                namespaces.addAll(namespacesUnder(roots.nextElement()));
            }
            // Namespaces are read in alphabetical order and a later file overwrites an earlier
            // key, so the namespace last in that order wins; in Minecraft, precedence follows the
            // resource pack order instead.
            Map<String, String> entries = new HashMap<>();
            for (String namespace : namespaces) {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            entries.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
            return new Language(entries);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Namespaces with an en_us.json below one "assets" root (a directory or inside a jar). */
    private static Set<String> namespacesUnder(URL assets) throws IOException {
        Set<String> found = new TreeSet<>();
        if ("file".equals(assets.getProtocol())) {
            Path dir;
            try {
                dir = Paths.get(assets.toURI());
            } catch (URISyntaxException e) {
                return found;
            }
            try (Stream<Path> children = Files.list(dir)) {
                children.filter(p -> Files.isRegularFile(p.resolve("lang/en_us.json")))
                        .forEach(p -> found.add(p.getFileName().toString()));
            }
        } else if (assets.openConnection() instanceof JarURLConnection jar) {
            JarFile file = jar.getJarFile();
            file.stream().forEach(entry -> {
                Matcher m = LANG_FILE.matcher(entry.getName());
                if (m.matches()) {
                    found.add(m.group(1));
                }
            });
        }
        return found;
    }
}
