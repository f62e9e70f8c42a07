/*
 * Declares the item and creative-tab entries of the "rewritten" namespace through two Forge
 * deferred registers, which create nothing until they are attached to an event bus. Each entry is
 * a supplier, so the item constructors and the ModBlocks lookups inside them run only when
 * registration fires, not when this class loads. The three block items wrap blocks from ModBlocks.
 * The three glinting tools each stack to one. The single creative tab lists all six and uses the
 * Chronosphere as its icon.
 */
package com.briribex.echoes.item;

import com.briribex.echoes.block.ModBlocks;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {

    /**
     * Each entry's Item.Properties gets setId(ITEMS.key(name)) with the same string passed to
     * register; if the two strings differed, the item's id would not match its registry entry.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "rewritten");
    /**
     * Creative tabs use the vanilla registry key rather than a ForgeRegistries entry, but share
     * the same namespace as the items.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "rewritten");

    /**
     * ModBlocks.ECHO_RELAY.get() sits inside the supplier, so the block is looked up only when the
     * item is built during registration.
     */
    public static final RegistryObject<Item> ECHO_RELAY =
            ITEMS.register("echo_relay", () -> new BlockItem(ModBlocks.ECHO_RELAY.get(),
                    new Item.Properties().setId(ITEMS.key("echo_relay"))));

    public static final RegistryObject<Item> ARCHIVE_BARRIER =
            ITEMS.register("archive_barrier", () -> new BlockItem(ModBlocks.ARCHIVE_BARRIER.get(),
                    new Item.Properties().setId(ITEMS.key("archive_barrier"))));

    public static final RegistryObject<Item> ARCHIVE_PORTAL =
            ITEMS.register("archive_portal", () -> new BlockItem(ModBlocks.ARCHIVE_PORTAL.get(),
                    new Item.Properties().setId(ITEMS.key("archive_portal"))));

    /** Rewinds the player through the ChronosphereHandler. */
    public static final RegistryObject<Item> CHRONOSPHERE =
            ITEMS.register("chronosphere", () -> new ChronosphereItem(new Item.Properties()
                    .setId(ITEMS.key("chronosphere"))
                    .stacksTo(1)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));

    /** Summon an Echo ally imprinted with one freed Echo's gear. */
    public static final RegistryObject<Item> MEMORY_LANTERN =
            ITEMS.register("memory_lantern", () -> new MemoryLanternItem(new Item.Properties()
                    .setId(ITEMS.key("memory_lantern"))
                    .stacksTo(1)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));

    /** Compass-like item that points toward a not-yet-freed Echo. */
    public static final RegistryObject<Item> EYE_OF_ECHO =
            ITEMS.register("eye_of_echo", () -> new EyeOfEchoItem(new Item.Properties()
                    .setId(ITEMS.key("eye_of_echo"))
                    .stacksTo(1)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));

    /**
     * The icon is a supplier as well, so CHRONOSPHERE.get() is called only when the tab draws its
     * icon, after items exist.
     */
    public static final RegistryObject<CreativeModeTab> TAB =
            CREATIVE_MODE_TABS.register("rewritten", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.rewritten"))
                    .icon(() -> CHRONOSPHERE.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // The order of these accept calls is the order the items appear in the
                        // tab.
                        output.accept(CHRONOSPHERE.get());
                        output.accept(EYE_OF_ECHO.get());
                        output.accept(MEMORY_LANTERN.get());
                        output.accept(ARCHIVE_PORTAL.get());
                        output.accept(ECHO_RELAY.get());
                        output.accept(ARCHIVE_BARRIER.get());
                    }).build());

    /**
     * A private constructor keeps this a static holder that cannot be instantiated.
     */
    private ModItems() {
    }
}
