package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

/** Stand-in for Minecraft's Blocks: the vanilla blocks used here, registered as minecraft:<name>. */
public final class Blocks {
    // Terrain, houses and containers of the stand-in world.
    public static final Block AIR = register("air", Block::new, Properties.of().air().replaceable().noCollision());
    public static final Block STONE = register("stone", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DIRT = register("dirt", Block::new, Properties.of().strength(0.5F, 0.5F));
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, Properties.of().strength(0.6F, 0.6F));
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().strength(-1.0F, 3600000.0F));
    public static final Block NETHERRACK = register("netherrack", Block::new, Properties.of().strength(0.4F, 0.4F));
    public static final Block END_STONE = register("end_stone", Block::new, Properties.of().strength(3.0F, 9.0F));
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, Properties.of().strength(2.0F, 3.0F));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, Properties.of().strength(2.0F, 6.0F));
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().strength(2.5F, 2.5F).noOcclusion());
    public static final Block BARREL = register("barrel", BarrelBlock::new, Properties.of().strength(2.5F, 2.5F));

    // Blocks the mod places.
    public static final Block AMETHYST_BLOCK = register("amethyst_block", Block::new, Properties.of().strength(1.5F, 1.5F));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", AmethystClusterBlock::new,
            Properties.of().strength(1.5F, 1.5F).noOcclusion().lightLevel(s -> 5));
    public static final Block BARRIER = register("barrier", Block::new,
            Properties.of().strength(-1.0F, 3600000.8F).noOcclusion().noLootTable());
    public static final Block BOOKSHELF = register("bookshelf", Block::new, Properties.of().strength(1.5F, 1.5F));
    /**
     * Gives no light here; Minecraft's candle has lit and candle-count properties and glows only
     * when lit, brighter with more candles.
     */
    public static final Block CANDLE = register("candle", CandleBlock::new, Properties.of().strength(0.1F, 0.1F).noOcclusion());
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", Block::new, Properties.of().strength(3.5F, 6.0F));
    public static final Block COBWEB = register("cobweb", Block::new, Properties.of().strength(4.0F, 4.0F).noCollision());
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", Block::new,
            Properties.of().strength(3.5F, 6.0F));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", Block::new, Properties.of().strength(3.5F, 6.0F));
    public static final Block DEEPSLATE_BRICK_WALL = register("deepslate_brick_wall", Block::new,
            Properties.of().strength(3.5F, 6.0F).noOcclusion());
    /**
     * No light level here, while Minecraft's enchanting table gives off light 7.
     */
    public static final Block ENCHANTING_TABLE = register("enchanting_table", Block::new,
            Properties.of().strength(5.0F, 1200.0F).noOcclusion());
    public static final Block END_ROD = register("end_rod", Block::new, Properties.of().noOcclusion().lightLevel(s -> 14));
    public static final Block FLOWER_POT = register("flower_pot", Block::new, Properties.of().noOcclusion());
    public static final Block GOLD_BLOCK = register("gold_block", Block::new, Properties.of().strength(3.0F, 6.0F));
    public static final Block LANTERN = register("lantern", LanternBlock::new,
            Properties.of().strength(3.5F, 3.5F).noOcclusion().lightLevel(s -> 15));
    public static final Block LECTERN = register("lectern", Block::new, Properties.of().strength(2.5F, 2.5F).noOcclusion());
    public static final Block LEVER = register("lever", LeverBlock::new, Properties.of().strength(0.5F, 0.5F).noCollision());
    public static final Block LIGHT = register("light", LightBlock::new,
            Properties.of().strength(-1.0F, 3600000.8F).noCollision().replaceable().noLootTable()
                    .lightLevel(s -> s.getValue(LightBlock.LEVEL)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block::new, Properties.of().strength(3.5F, 6.0F));
    /**
     * A plain block with no lit property and no light, unlike Minecraft's redstone lamp, which
     * lights up at 15 when powered.
     */
    public static final Block REDSTONE_LAMP = register("redstone_lamp", Block::new, Properties.of().strength(0.3F, 0.3F));
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate", Block::new,
            Properties.of().strength(55.0F, 1200.0F));
    /**
     * A plain block that always gives light 10, whereas Minecraft's soul campfire has lit, signal,
     * facing and waterlogged properties and glows only when lit.
     */
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", Block::new,
            Properties.of().strength(2.0F, 2.0F).noOcclusion().lightLevel(s -> 10));
    public static final Block SOUL_LANTERN = register("soul_lantern", LanternBlock::new,
            Properties.of().strength(3.5F, 3.5F).noOcclusion().lightLevel(s -> 10));
    public static final Block SOUL_TORCH = register("soul_torch", Block::new, Properties.of().noCollision().lightLevel(s -> 10));
    public static final Block STONE_BUTTON = register("stone_button", p -> new ButtonBlock(20, p),
            Properties.of().strength(0.5F, 0.5F).noCollision());
    public static final Block VINE = register("vine", VineBlock::new, Properties.of().strength(0.2F, 0.2F).noCollision().replaceable());
    public static final Block WARPED_WALL_SIGN = register("warped_wall_sign", WallSignBlock::new,
            Properties.of().strength(1.0F, 1.0F).noCollision());

    private Blocks() {}

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id);
        return BuiltInRegistries.BLOCK.register(id, factory.apply(properties.setId(key)));
    }
}
