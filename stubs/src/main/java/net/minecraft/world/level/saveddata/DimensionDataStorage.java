package net.minecraft.world.level.saveddata;

import host.JsonFiles;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's DimensionDataStorage (which lives in world.level.storage): the saved data of one
 * dimension, each kept as {@code <dir>/<namespace>_<path>.json} written with the type's codec.
 */
public final class DimensionDataStorage {
    private final Path dir;
    private final Map<Identifier, Entry<?>> cache = new HashMap<>();

    private record Entry<T extends SavedData>(SavedDataType<T> type, T data) {}

    public DimensionDataStorage(Path dir) {
        this.dir = dir;
    }

    /** The data of this type: cached, else read from disk, else freshly constructed. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Entry<?> entry = cache.get(type.id());
        if (entry == null) {
            T data = load(type).orElseGet(type.constructor());
            entry = new Entry<>(type, data);
            cache.put(type.id(), entry);
        }
        return (T) entry.data();
    }

    private <T extends SavedData> Optional<T> load(SavedDataType<T> type) {
        Path file = file(type.id());
        JsonElement json = JsonFiles.read(file);
        if (json == null) {
            return Optional.empty();
        }
        Optional<T> data = type.codec().parse(JsonOps.INSTANCE, json).result();
        if (data.isEmpty()) {
            throw new IllegalStateException("Could not decode saved data " + file);
        }
        return data;
    }

    /** Writes every dirty entry and clears its dirty flag. */
    public void save() {
        for (Entry<?> entry : cache.values()) {
            if (entry.data().isDirty()) {
                write(entry);
                entry.data().setDirty(false);
            }
        }
    }

    private <T extends SavedData> void write(Entry<T> entry) {
        JsonElement json = entry.type().codec().encodeStart(JsonOps.INSTANCE, entry.data()).result()
                .orElseThrow(() -> new IllegalStateException("Could not encode saved data " + entry.type().id()));
        JsonFiles.write(file(entry.type().id()), json);
    }

    private Path file(Identifier id) {
        return dir.resolve(id.getNamespace() + "_" + id.getPath().replace('/', '_') + ".json");
    }
}
