package com.briribex.echoes.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the Archive blocks. Each block is registered with an explicit id derived from its registry key.
 */
public final class ModBlocks {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "rewritten");

    /** Echo Relay: an unbreakable block that outputs a short burst of redstone power when pulsed. */
    public static final RegistryObject<Block> ECHO_RELAY = BLOCKS.register("echo_relay",
            () -> new EchoRelayBlock(BlockBehaviour.Properties.of()
                    .setId(BLOCKS.key("echo_relay"))
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(-1.0F, 3600000.0F)
                    .noLootTable()
                    .noOcclusion()));

    /** Unbreakable border block. */
    public static final RegistryObject<Block> ARCHIVE_BARRIER = BLOCKS.register("archive_barrier",
            () -> new Block(BlockBehaviour.Properties.of()
                    .setId(BLOCKS.key("archive_barrier"))
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(-1.0F, 3600000.0F) // effectively unbreakable
                    .noLootTable()));

    /** Unbreakable, light-emitting portal block without collision. */
    public static final RegistryObject<Block> ARCHIVE_PORTAL = BLOCKS.register("archive_portal",
            () -> new ArchivePortalBlock(BlockBehaviour.Properties.of()
                    .setId(BLOCKS.key("archive_portal"))
                    .mapColor(MapColor.COLOR_RED)
                    .noCollision()
                    .lightLevel(state -> 11)
                    .strength(-1.0F, 3600000.0F)
                    .noLootTable()
                    .sound(SoundType.GLASS)
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion()));

    private ModBlocks() {}
}
