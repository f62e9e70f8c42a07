package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's Advancement: its parent, its criteria (name to trigger id; all must be met)
 * and its display title.
 */
public record Advancement(Optional<Identifier> parent, Map<String, String> criteria, Optional<Component> name) {
}
