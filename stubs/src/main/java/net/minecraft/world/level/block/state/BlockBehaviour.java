package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** Stand-in for Minecraft's BlockBehaviour: the settings a block is built from. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    /**
     * A null id is accepted here, unlike Minecraft, whose block constructor fails when setId was
     * never called.
     */
    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** Stand-in for BlockBehaviour.Properties: a builder of block settings. */
    public static class Properties {
        ResourceKey<Block> id;
        MapColor mapColor = MapColor.NONE;
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean replaceable;
        boolean isAir;
        boolean dropsNothing;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        /**
         * Null until sound is called, whereas Minecraft's Properties start at SoundType.STONE.
         */
        SoundType soundType;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties noLootTable() {
            this.dropsNothing = true;
            return this;
        }

        /** Not a full opaque cube: signs, lanterns, glass... */
        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        /** Nothing to stand on or bump into; implies noOcclusion. */
        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> emission) {
            this.lightEmission = emission;
            return this;
        }

        public Properties sound(SoundType type) {
            this.soundType = type;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }
    }
}
