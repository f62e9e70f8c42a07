package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/** Stand-in for Minecraft's ServerScoreboard: the server's scoreboard (teams live in {@link Scoreboard}). */
public class ServerScoreboard extends Scoreboard {
}
