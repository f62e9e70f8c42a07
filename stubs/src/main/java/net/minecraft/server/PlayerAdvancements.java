package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import host.Console;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.AdvancementEvent;

/** Stand-in for Minecraft's PlayerAdvancements: the criteria one player has met, per advancement. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Identifier, Set<String>> met = new LinkedHashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return new AdvancementProgress(holder.value().criteria().keySet(),
                met.computeIfAbsent(holder.id(), id -> new LinkedHashSet<>()));
    }

    /**
     * Meets one criterion. When that completes the advancement, prints
     * {@code [advancement] <player> has made the advancement [<title>]} and posts AdvancementEarnEvent.
     */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress progress = getOrStartProgress(holder);
        boolean wasDone = progress.isDone();
        if (!progress.grantProgress(criterion)) {
            return false;
        }
        if (!wasDone && progress.isDone()) {
            String title = holder.value().name().map(Component::getString).orElse(holder.id().toString());
            Console.out("advancement", player.getName().getString() + " has made the advancement [" + title + "]");
            AdvancementEvent.AdvancementEarnEvent.BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, holder));
        }
        return true;
    }

    /** Stand-in extra: the met criteria as JSON ({@code {"<id>": ["<criterion>", ...]}}). */
    public JsonObject save() {
        JsonObject out = new JsonObject();
        met.forEach((id, criteria) -> {
            if (!criteria.isEmpty()) {
                JsonArray list = new JsonArray();
                criteria.forEach(list::add);
                out.add(id.toString(), list);
            }
        });
        return out;
    }

    /** Stand-in extra: restores what {@link #save()} wrote. */
    public void load(JsonObject saved) {
        met.clear();
        for (Map.Entry<String, JsonElement> e : saved.entrySet()) {
            Set<String> criteria = new LinkedHashSet<>();
            e.getValue().getAsJsonArray().forEach(c -> criteria.add(c.getAsString()));
            Identifier id = Identifier.parse(e.getKey());
            // an advancement made on the fly stays known to the server, as vanilla's own would be
            player.level().getServer().getAdvancements().getOrCreate(id);
            met.put(id, criteria);
        }
    }
}
