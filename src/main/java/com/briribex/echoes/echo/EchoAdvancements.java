/*
 * Decides which advancement identifiers should produce echo records, rejecting null and the
 * rewritten namespace and, within minecraft, everything outside the story, adventure, nether, end
 * and husbandry trees.
 */
package com.briribex.echoes.echo;

import net.minecraft.resources.Identifier;

public final class EchoAdvancements {
    private EchoAdvancements() {}

    public static boolean shouldTrack(Identifier id) {
        if (id == null) return false;
        if ("rewritten".equals(id.getNamespace())) return false;
        if ("minecraft".equals(id.getNamespace()) && id.getPath().startsWith("recipes/")) return false;
        if ("minecraft".equals(id.getNamespace())) {
            String path = id.getPath();
            return path.startsWith("story/") || path.startsWith("adventure/") || path.startsWith("nether/")
                || path.startsWith("end/") || path.startsWith("husbandry/");
        }
        // Identifiers from any other namespace are always tracked.
        return true;
    }
}
