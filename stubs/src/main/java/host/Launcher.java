/*
 * Boots the mod and a server, joins one operator player, then reads console lines until a stop
 * action or end of input. Lines starting with a slash run as that player's commands, and other
 * lines name an action that is carried out directly on the server and client objects. After each
 * line, queued client tasks are run.
 */
package host;

import com.briribex.echoes.RewrittenMod;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Stand-in host (not part of Minecraft or Forge): does what Forge's loader, a server and one client would do for
 * this mod, then reads console actions, one a line, and carries each out as the player.
 */
public final class Launcher {
   /** The mod is constructed once per process, as Forge does. */
   private static FMLJavaModLoadingContext context;

   private final Path runDir;
   private MinecraftServer server;
   private ServerPlayer player;
   private boolean running;

   private Launcher(Path runDir) {
      this.runDir = runDir;
   }

   public static void main(String[] args) throws IOException {
      Launcher host = boot(Path.of(args.length > 0 ? args[0] : "run"));
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      String line;
      while (host.running && (line = in.readLine()) != null) {
         host.run(line);
      }
      if (host.running) {
         host.run("stop");
      }
   }

   /** Loads the mod (once), its COMMON config from {@code <runDir>/config}, starts the server and joins one operator. */
   public static Launcher boot(Path runDir) {
      // boot can run more than once in a process: only the first call registers the mod, and later
      // calls only reload config and start a new server.
      if (context == null) {
         context = new FMLJavaModLoadingContext(RewrittenMod.MOD_ID);
         new RewrittenMod(context);
         context.fireRegistration();
         EntityAttributeCreationEvent.BUS.post(new EntityAttributeCreationEvent(DefaultAttributes::put));
         context.fireCommonSetup();
         context.fireClientSetup();
         Minecraft.getInstance().setupGui();
      }
      context.loadConfigs(runDir.resolve("config"));
      Launcher host = new Launcher(runDir);
      host.server = new MinecraftServer(runDir.resolve("world"));
      host.server.start();
      host.running = true;
      host.player = host.join("Dev", true);
      return host;
   }

   public MinecraftServer server() {
      return server;
   }

   public ServerPlayer player() {
      return player;
   }

   /** Carries out one console action; what it produced is printed through {@link Console}. */
   public void run(String line) {
      line = line.strip();
      if (line.isEmpty() || line.startsWith("#")) return;
      if (line.startsWith("/")) {
         server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(player), line);
         flush();
         return;
      }
      String[] a = line.split("\\s+");
      try {
         act(a);
      } catch (RuntimeException e) {
         Console.out("error", line + ": " + e);
      }
      flush();
   }

   private void act(String[] a) {
      ServerLevel level = (ServerLevel) player.level();
      switch (a[0]) {
         case "tick" -> {
            int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
            for (int i = 0; i < n; i++) {
               // The server and the client tick in turn on this one thread, one of each per step,
               // whereas in the game they run on separate threads.
               server.tickServer();
               Minecraft.getInstance().tick();
            }
         }
         case "join" -> join(a.length > 1 ? a[1] : "Dev", false);
         case "leave" -> {
            ServerPlayer who = a.length > 1 ? server.getPlayerList().getPlayerByName(a[1]) : player;
            server.getPlayerList().remove(who);
            if (who == player) Minecraft.getInstance().disconnect();
         }
         case "tp" -> {
            ServerLevel to = a.length > 4 ? server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(a[4]))) : level;
            player.teleportTo(to, d(a[1]), d(a[2]), d(a[3]), Set.of(), player.getYRot(), player.getXRot(), false);
         }
         case "hold" -> {
            Item item = BuiltInRegistries.ITEM.getValue(id(a[1]));
            if (item == null) throw new IllegalArgumentException("no item " + a[1]);
            player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1));
         }
         case "hotbar" -> {
            int slot = Integer.parseInt(a[1]);
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("the hotbar has slots 0 to 8");
            player.getInventory().setSelectedSlot(slot);
         }
         case "use" -> player.getMainHandItem().getItem().use(level, player, InteractionHand.MAIN_HAND);
         case "place" -> {
            BlockPos pos = pos(a, 2);
            Block block = BuiltInRegistries.BLOCK.getValue(id(a[1]));
            if (block == null) throw new IllegalArgumentException("no block " + a[1]);
            BlockState placed = block.defaultBlockState();
            BlockState replaced = level.getBlockState(pos);
            level.setBlock(pos, placed, Block.UPDATE_ALL);
            // The block is set first and put back if a handler cancels the place event, so
            // handlers see it already placed. No item is used up, unlike a player placing from a
            // held stack.
            if (BlockEvent.EntityPlaceEvent.BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, replaced, placed, player))) {
               level.setBlock(pos, replaced, Block.UPDATE_ALL);
               Console.out("block", "placing at " + at(pos) + " was refused");
            }
         }
         case "break" -> {
            BlockPos pos = pos(a, 1);
            if (BlockEvent.BreakEvent.BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player))) {
               Console.out("block", "breaking at " + at(pos) + " was refused");
            } else {
               level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
         }
         case "click" -> {
            BlockPos pos = pos(a, 1);
            if (!PlayerInteractEvent.RightClickBlock.BUS.post(new PlayerInteractEvent.RightClickBlock(player, pos))) {
               BlockState state = level.getBlockState(pos);
               if (state.getBlock() instanceof ButtonBlock button) {
                  // Only buttons and levers react, and a lever is flipped directly. Other blocks'
                  // own right-click behaviour, such as a door's or a chest's, is not run as it
                  // would be in the game.
                  button.press(state, level, pos);
               } else if (state.getBlock() instanceof LeverBlock) {
                  level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, !state.getValue(BlockStateProperties.POWERED)), Block.UPDATE_ALL);
               }
            }
         }
         case "interact" -> {
            PlayerInteractEvent.EntityInteractSpecific.BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, entity(a[1])));
         }
         case "attack" -> {
            Entity target = entity(a[1]);
            if (AttackEntityEvent.BUS.post(new AttackEntityEvent(player, target))) {
               Console.out("attack", "cancelled");
            } else {
               player.attack(target);
            }
         }
         case "kill" -> entity(a[1]).kill(level);
         case "summon" -> {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id(a[1]));
            boolean natural = a.length > 5 && a[5].equals("natural");
            Entity e = type.spawn(level, pos(a, 2), natural ? EntitySpawnReason.NATURAL : EntitySpawnReason.COMMAND);
            Console.out("summon", e == null ? "refused" : e.getName().getString() + " #" + e.getId());
         }
         case "advance" -> {
            AdvancementHolder holder = server.getAdvancements().getOrCreate(Identifier.parse(a[1]));
            holder.value().criteria().keySet().forEach(c -> player.getAdvancements().award(holder, c));
         }
         case "craft" -> craft(Identifier.parse(a[1]));
         case "toss" -> {
            ItemEntity dropped = player.drop(player.getMainHandItem().copy(), false);
            player.getInventory().setItem(player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
            if (dropped != null && !ItemTossEvent.BUS.post(new ItemTossEvent(dropped, player))) {
               level.addFreshEntity(dropped);
            }
         }
         case "open" -> {
            BlockPos pos = pos(a, 1);
            Container container = level.getBlockState(pos).getBlock() instanceof ChestBlock
                  ? ChestBlock.getContainer(level, pos) : (BaseContainerBlockEntity) level.getBlockEntity(pos);
            // Every container is shown through a ChestMenu here, whereas the game opens the menu
            // the block itself makes, so a furnace would get a furnace menu.
            player.containerMenu = new ChestMenu(1, container);
            PlayerContainerEvent.Open.BUS.post(new PlayerContainerEvent.Open(player, player.containerMenu));
            Console.out("container", container.getContainerSize() + " slots at " + at(pos));
            for (int i = 0; i < container.getContainerSize(); i++) {
               if (!container.getItem(i).isEmpty()) Console.out("container", "slot " + i + ": " + container.getItem(i));
            }
         }
         case "swap" -> {
            if (!(player.containerMenu instanceof ChestMenu menu)) throw new IllegalStateException("no container is open");
            Container container = menu.getContainer();
            int slot = Integer.parseInt(a[1]);
            ItemStack taken = container.getItem(slot);
            container.setItem(slot, player.getMainHandItem());
            player.getInventory().setItem(player.getInventory().getSelectedSlot(), taken);
            Console.out("container", "slot " + slot + ": " + container.getItem(slot) + ", in hand: " + taken);
         }
         case "close" -> player.containerMenu = player.inventoryMenu;
         case "hurt" -> player.hurtServer(level, level.damageSources().generic(), (float) d(a[1]));
         case "die" -> player.die(level.damageSources().genericKill());
         case "respawn" -> player.respawn();
         case "key" -> Minecraft.getInstance().pressKey(switch (a[1]) {
            case "enter" -> 257;
            case "escape" -> 256;
            default -> 32;
         });
         case "yes", "no" -> Minecraft.getInstance().answerConfirm(a[0].equals("yes"));
         case "render" -> Minecraft.getInstance().render();
         case "look" -> look(a.length > 1 ? d(a[1]) : 16);
         case "block" -> {
            BlockPos pos = pos(a, 1);
            Console.out("block", at(pos) + " " + level.getBlockState(pos)
                  + (level.getBlockEntity(pos) instanceof SignBlockEntity sign ? " " + sign(sign.getText(true)) : ""));
         }
         case "structure" -> {
            StructureStart start = level.addStructureStart(id(a[1]), pos(a, 2));
            Console.out("structure", id(a[1]) + " from chunk " + start.getChunkPos().x() + " " + start.getChunkPos().z()
                  + ", box " + box(start.getBoundingBox()));
            for (StructurePiece piece : start.getPieces()) {
               Console.out("structure", (piece instanceof PoolElementStructurePiece pool ? pool.getElement() : "piece")
                     + " " + box(piece.getBoundingBox()));
            }
         }
         case "stop" -> {
            server.stop();
            Minecraft.getInstance().disconnect();
            running = false;
         }
         default -> Console.out("error", "unknown action: " + a[0]);
      }
   }

   private ServerPlayer join(String name, boolean operator) {
      ServerPlayer existing = server.getPlayerList().getPlayerByName(name);
      if (existing != null) return existing;
      ServerPlayer joined = new ServerPlayer(server, server.overworld(), name);
      if (operator) server.getPlayerList().op(joined.getUUID());
      if (player == null || name.equals(player.getScoreboardName())) {
         player = joined;
         // The client is connected before the login event, so what the server sends on login reaches it.
         Minecraft.getInstance().connect(joined);
      }
      server.getPlayerList().placeNewPlayer(joined);
      return joined;
   }

   /** Takes the recipe's ingredients from the inventory, makes the result and fires ItemCraftedEvent. */
   private void craft(Identifier id) {
      String file = "/data/" + id.getNamespace() + "/recipe/" + id.getPath() + ".json";
      CraftingRecipe recipe;
      try (InputStream in = Launcher.class.getResourceAsStream(file)) {
         JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
         RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getValue(
               Identifier.parse(json.getAsJsonObject().get("type").getAsString()));
         // The recipe JSON comes from the classpath data folder, not from loaded datapacks. A
         // missing file or a missing type field surfaces as a NullPointerException and is reported
         // as no recipe.
         recipe = (CraftingRecipe) serializer.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow();
      } catch (IOException | NullPointerException e) {
         Console.out("error", "no recipe " + id);
         return;
      }
      List<Integer> slots = new ArrayList<>();
      for (int i = 0; i < player.getInventory().getContainerSize() && slots.size() < 16; i++) {
         if (!player.getInventory().getItem(i).isEmpty()) slots.add(i);
      }
      List<Integer> used = null;
      CraftingInput input = null;
      // Unlike the game, where the player lays out the grid, this tries every subset of up to nine
      // of the first sixteen non-empty slots, in rising bitmask order. It takes one item from each
      // slot, packs them into a 3x3 grid padded with empties, and stops at the first match. For
      // example, with a compass in slot 0 and a shard in slot 3, masks 1 and 2 fail, mask 3
      // matches, and both stacks shrink by one.
      for (int mask = 1; mask < 1 << slots.size() && used == null; mask++) {
         if (Integer.bitCount(mask) > 9) continue;
         List<Integer> tried = new ArrayList<>();
         List<ItemStack> grid = new ArrayList<>();
         for (int b = 0; b < slots.size(); b++) {
            if ((mask & 1 << b) == 0) continue;
            tried.add(slots.get(b));
            ItemStack one = player.getInventory().getItem(slots.get(b)).copy();
            one.setCount(1);
            grid.add(one);
         }
         while (grid.size() < 9) grid.add(ItemStack.EMPTY);
         CraftingInput candidate = CraftingInput.of(3, 3, grid);
         if (recipe.matches(candidate, player.level())) {
            used = tried;
            input = candidate;
         }
      }
      if (used == null) {
         Console.out("craft", "missing ingredients for " + id);
         return;
      }
      used.forEach(i -> player.getInventory().getItem(i).shrink(1));
      ItemStack result = recipe.assemble(input);
      PlayerEvent.ItemCraftedEvent.BUS.post(new PlayerEvent.ItemCraftedEvent(player, result));
      String made = result.isEmpty() ? "nothing" : result.getCount() + " " + result.getItem();
      if (!result.isEmpty()) player.getInventory().add(result);
      Console.out("craft", id + " -> " + made);
   }

   private void look(double radius) {
      Console.out("look", player.getScoreboardName() + " in " + player.level().dimension().identifier()
            + " at " + fmt(player.getX()) + " " + fmt(player.getY()) + " " + fmt(player.getZ())
            + ", " + player.gameMode.getGameModeForPlayer().name().toLowerCase(Locale.ROOT) + ", health " + fmt(player.getHealth())
            + (player.isInvisible() ? ", invisible" : "") + ", day " + player.level().getOverworldClockTime() / 24000L);
      for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
         ItemStack stack = player.getInventory().getItem(i);
         if (!stack.isEmpty()) Console.out("look", "slot " + i + ": " + stack);
      }
      StreamSupport.stream(player.level().getAllEntities().spliterator(), false)
            .filter(e -> e != player && e.distanceToSqr(player) <= radius * radius)
            .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(player)))
            .forEach(e -> Console.out("look", "#" + e.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())
                  + " \"" + e.getName().getString() + "\" at " + fmt(e.getX()) + " " + fmt(e.getY()) + " " + fmt(e.getZ())
                  + (e instanceof LivingEntity l ? ", health " + fmt(l.getHealth()) + gear(l) : "")));
      ServerBossEvent.shownTo(player).forEach(bar -> Console.out("look", "boss bar \"" + bar.getName().getString() + "\" "
            + fmt(bar.getProgress() * 100) + "%"));
   }

   /** The stacks a living entity wears or holds, e.g. {@code , gear mainhand 1 minecraft:compass}. */
   private static String gear(LivingEntity e) {
      StringBuilder out = new StringBuilder();
      for (EquipmentSlot slot : EquipmentSlot.values()) {
         ItemStack stack = e.getItemBySlot(slot);
         if (!stack.isEmpty()) out.append(out.isEmpty() ? ", gear " : ", ").append(slot.name().toLowerCase(Locale.ROOT)).append(' ').append(stack);
      }
      return out.toString();
   }

   /** An entity by its number, or the nearest one of a type. */
   private Entity entity(String ref) {
      if (ref.chars().allMatch(Character::isDigit)) return player.level().getEntity(Integer.parseInt(ref));
      Identifier type = id(ref);
      return StreamSupport.stream(player.level().getAllEntities().spliterator(), false)
            .filter(e -> e != player && type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())))
            .min(Comparator.comparingDouble(e -> e.distanceToSqr(player)))
            .orElseThrow(() -> new IllegalArgumentException("no " + ref + " here"));
   }

   private void flush() {
      Minecraft.getInstance().runTasks();
   }

   private static Identifier id(String s) {
      return Identifier.parse(s.contains(":") ? s : "minecraft:" + s.toLowerCase(Locale.ROOT));
   }

   private static String at(BlockPos pos) {
      return pos.getX() + " " + pos.getY() + " " + pos.getZ();
   }

   private static String box(BoundingBox b) {
      return b.minX() + " " + b.minY() + " " + b.minZ() + " .. " + b.maxX() + " " + b.maxY() + " " + b.maxZ();
   }

   /** The four lines of a sign side as the player reads them, with its dye colour and glow. */
   private static String sign(SignText text) {
      List<String> lines = new ArrayList<>();
      for (int i = 0; i < 4; i++) lines.add("\"" + text.getMessage(i, false).getString() + "\"");
      return "sign " + String.join(" / ", lines) + (text.getColor() != null ? ", " + text.getColor().name().toLowerCase(Locale.ROOT) : "")
            + (text.hasGlowingText() ? ", glowing" : "");
   }

   private static BlockPos pos(String[] a, int from) {
      return BlockPos.containing(d(a[from]), d(a[from + 1]), d(a[from + 2]));
   }

   private static double d(String s) {
      return Double.parseDouble(s);
   }

   private static String fmt(double v) {
      return String.format(Locale.ROOT, "%.1f", v);
   }
}
