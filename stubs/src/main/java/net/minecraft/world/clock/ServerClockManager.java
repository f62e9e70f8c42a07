package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's ServerClockManager: the total ticks of each world clock. */
public final class ServerClockManager {
    private final Map<WorldClock, Long> ticks = new HashMap<>();

    public void setTotalTicks(Holder<WorldClock> clock, long total) {
        ticks.put(clock.value(), total);
    }

    public long getTotalTicks(Holder<WorldClock> clock) {
        return ticks.getOrDefault(clock.value(), 0L);
    }

    /** Stand-in extra: advances every clock by one tick (called once per server tick). */
    public void tick() {
        for (WorldClock clock : BuiltInRegistries.WORLD_CLOCK) {
            ticks.merge(clock, 1L, Long::sum);
        }
    }

    /** Stand-in extra: clock totals by id, for the world save. */
    public Map<Identifier, Long> save() {
        Map<Identifier, Long> out = new HashMap<>();
        ticks.forEach((clock, t) -> out.put(BuiltInRegistries.WORLD_CLOCK.getKey(clock), t));
        return out;
    }

    /** Stand-in extra: restores totals written by {@link #save()}. */
    public void load(Map<Identifier, Long> saved) {
        saved.forEach((id, t) -> {
            WorldClock clock = BuiltInRegistries.WORLD_CLOCK.getValue(id);
            if (clock != null) {
                ticks.put(clock, t);
            }
        });
    }
}
