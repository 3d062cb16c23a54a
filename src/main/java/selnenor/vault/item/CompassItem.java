/*
 * Drives a vault compass item that points its holder at a chosen kind of target inside a vault. A
 * player tick handler runs every 10 game ticks on the server. It copies the player's selected mode
 * onto every compass they carry. Inside a vault it also asks the provider for that mode, held in
 * MODE_TARGETS, for a position and stores it as the player's COMPASS_TARGET listener value. Most
 * providers pick the candidate nearest the player and return null when there is none, which clears
 * the stored target. Finishing a use of the item instead aims the target at the block the player
 * is looking at.
 */
package selnenor.vault.item;

import com.mojang.authlib.GameProfile;

import selnenor.vault.VaultMod;
import selnenor.vault.block.DungeonDoorBlock;
import selnenor.vault.block.TreasureDoorBlock;
import selnenor.vault.block.VendorDoorBlock;
import selnenor.vault.block.base.GodAltarTileEntity;
import selnenor.vault.block.entity.DungeonDoorTileEntity;
import selnenor.vault.block.entity.PylonTileEntity;
import selnenor.vault.block.entity.TreasureDoorTileEntity;
import selnenor.vault.block.entity.VendorDoorTileEntity;
import selnenor.vault.client.EquippedItemActions;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.PortalData;
import selnenor.vault.core.vault.PortalLogic;
import selnenor.vault.core.vault.RoomCache;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.companion.CompanionEggHunt;
import selnenor.vault.core.vault.companion.HuntInstance;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Listeners;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.StatsCollector;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.network.message.ServerboundCompassModeSelectMessage;
import selnenor.vault.skill.ability.effect.spi.HunterAbility;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultPlayerCompassData;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CompassItem extends BasicItem {
   private static final int TARGET_SET_DURATION = 40;
   private static final double TILE_SEARCH_RADIUS = 256.0;
   private static final String MODE_TAG = "Mode";

   public CompassItem() {
      super(VaultMod.id("vault_compass"), new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
   }

   /**
    * Returns empty when the stack has no tag, has no "Mode" key, or stores a name matching no
    * constant. Matching names by loop means an unknown string yields empty instead of the
    * exception valueOf would throw.
    */
   public static Optional<VaultCompassMode> getMode(ItemStack stack) {
      if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Mode")) {
         return Optional.empty();
      }

      String modeName = stack.m_41783_().m_128461_("Mode");

      for (VaultCompassMode mode : VaultCompassMode.values()) {
         if (mode.name().equals(modeName)) {
            return Optional.of(mode);
         }
      }

      return Optional.empty();
   }

   /**
    * Main inventory slots are checked before the off hand, and the first compass found wins. The
    * returned stack is the object held in the list, not a new one.
    */
   public static Optional<ItemStack> getCompass(Player player) {
      for (ItemStack inventoryStack : player.m_150109_().f_35974_) {
         if (inventoryStack.m_41720_() == ModItems.VAULT_COMPASS) {
            return Optional.of(inventoryStack);
         }
      }

      ItemStack offHandStack = player.m_21206_();
      return offHandStack.m_41720_() == ModItems.VAULT_COMPASS ? Optional.of(offHandStack) : Optional.empty();
   }

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      // Only refresh every 10 game ticks
      if (event.player.m_183503_().m_46467_() % 10L != 0L) {
         return;
      }

      // The tick modulo check runs before the phase check, so a START and an END event in a
      // matching tick both pass it, but only START goes on.
      if (event.phase != TickEvent.Phase.START) {
         return;
      }

      if (event.player instanceof ServerPlayer sPlayer) {
         // Outside a vault only the mode is synced. Inside, both mode and target are updated, and
         // only when CompassAccess.canUse allows this player in this vault.
         if (!VaultUtils.isVaultLevel(sPlayer.f_19853_)) {
            updateCompassMode(sPlayer);
            return;
         }

         ServerVaults.get(sPlayer.f_19853_)
            .filter(vault -> CompassAccess.canUse(sPlayer, vault))
            .ifPresent(
               vault -> {
                  updateCompassMode(sPlayer);
                  updateCompassTarget(sPlayer, vault);
               }
            );
      }
   }

   @SubscribeEvent
   public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getPlayer() instanceof ServerPlayer sPlayer) {
         // Move a compass worn in the curio slot back into the inventory
         ItemStack curio = IntegrationCurios.getCurioItemStack(sPlayer, "compass", 0);
         if (!curio.m_41619_()) {
            // The slot is emptied first and the stack is added only if that succeeds, so the item
            // is never in both places. If it does not fit in the inventory it is dropped instead
            // of lost.
            if (IntegrationCurios.setCurioItemStack(sPlayer, ItemStack.f_41583_, "compass", 0)) {
               if (!sPlayer.m_150109_().m_36054_(curio)) {
                  sPlayer.m_36176_(curio, false);
               }
            }
         }

         // Modifiers are not saved with the player, so the stored penalty stacks are applied again;
         // then his client gets his saved compass data.
         ServerboundCompassModeSelectMessage.reapplyCompassModePenalty(sPlayer);
         VaultPlayerCompassData data = VaultPlayerCompassData.get();
         data.sync(sPlayer, data.get(sPlayer.m_142081_()));
      }
   }

   /**
    * This initializer sits above the static block, so the map exists before the block fills it.
    * Modes with no entry get no automatic target.
    */
   private static final Map<VaultCompassMode, TargetProvider> MODE_TARGETS = new EnumMap<>(VaultCompassMode.class);

   public static void setMode(ItemStack itemStack, VaultCompassMode mode) {
      // Stores the enum constant's name, which is what getMode matches against.
      itemStack.m_41784_().m_128359_("Mode", mode.name());
   }

   public static void updateCompassMode(ServerPlayer sPlayer) {
      // The early exit only skips players carrying no compass at all. When there is one, every
      // compass in the main inventory and the off hand receives the same mode.
      ItemStack compass = getCompass(sPlayer).orElse(ItemStack.f_41583_);
      if (compass.m_41619_()) {
         return;
      }

      VaultCompassMode compassMode = CompassAccess.selectedMode(sPlayer, VaultPlayerCompassData.get().get(sPlayer.m_142081_()));
      sPlayer.m_150109_().f_35974_.stream().filter(stack -> stack.m_41720_() == ModItems.VAULT_COMPASS).forEach(stack -> setMode(stack, compassMode));
      if (sPlayer.m_21206_().m_41720_() == ModItems.VAULT_COMPASS) {
         setMode(sPlayer.m_21206_(), compassMode);
      }
   }

   private static void updateCompassTarget(ServerPlayer sPlayer, Vault vault) {
      VaultCompassMode compassMode = CompassAccess.selectedMode(sPlayer, VaultPlayerCompassData.get().get(sPlayer.m_142081_()));
      TargetProvider targetProvider = MODE_TARGETS.get(compassMode);
      // With no provider for the mode, the previous COMPASS_TARGET is left as it was, including
      // one set by hand.
      if (targetProvider == null) {
         return;
      }

      StatCollector stats = vault.<StatsCollector>get(Vault.STATS).getMap().get(sPlayer.m_142081_());
      if (stats == null) {
         return;
      }

      Listeners listeners = vault.get(Vault.LISTENERS);
      if (!listeners.contains(sPlayer.m_142081_())) {
         return;
      }

      Listener listener = listeners.get(sPlayer.m_142081_());
      BlockPos target = targetProvider.findTarget(vault, sPlayer, stats);
      if (target != null) {
         // Runs every refresh, so it overwrites a target set by finishing a use whenever the mode
         // has a provider. A null result removes the key, so no stale position stays behind.
         listener.set(Listener.COMPASS_TARGET, target);
      } else {
         listener.remove(Listener.COMPASS_TARGET);
      }
   }

   /**
    * Returns null when the vault has no room cache, when there are no rooms of this type, or when
    * every one is already discovered.
    */
   private static BlockPos findNearestRoom(Vault vault, ServerPlayer sPlayer, StatCollector stats, RoomCache.RoomType roomType) {
      if (!vault.has(Vault.ROOM_CACHE)) {
         return null;
      }

      RoomCache cache = vault.get(Vault.ROOM_CACHE);
      RoomCache.RoomMap rooms = cache.get(roomType);
      if (rooms.isEmpty()) {
         return null;
      }

      Map<BlockPos, ResourceLocation> visitedRooms = stats.getRoomsDiscovered();
      BlockPos playerPos = sPlayer.m_142538_();
      // Nearest room not yet discovered, measured to the room's center
      return rooms.entrySet().stream().filter(entry -> {
         RegionPos region = entry.getKey();
         // The discovered map is keyed by the region's x and z at y 0, so the lookup key must be
         // built the same way.
         BlockPos regionOrigin = new BlockPos(region.m_123341_(), 0, region.m_123343_());
         return !visitedRooms.containsKey(regionOrigin);
      }).min(Comparator.comparingDouble(entry -> {
         RegionPos region = entry.getKey();
         // Integer halving of the size, e.g. a region 47 wide gets an offset of 23, so the center
         // is rounded down. The same formula is repeated below for the returned position.
         BlockPos regionCenter = region.toBlockPos().m_142082_(region.getSizeX() / 2, 0, region.getSizeZ() / 2);
         return regionCenter.m_123331_(playerPos);
      })).map(entry -> {
         RegionPos region = entry.getKey();
         return region.toBlockPos().m_142082_(region.getSizeX() / 2, 0, region.getSizeZ() / 2);
      }).orElse(null);
   }

   private static BlockPos findCompanionEgg(Vault vault, ServerPlayer sPlayer, StatCollector stats) {
      // Each step can come up empty: no hunt feature, no hunts, no hunt for this player (the map's
      // null becomes empty), or no spawned position yet. Any of these gives null.
      return vault.getOptional(Vault.COMPANION_EGG_HUNT)
         .flatMap(eggHunt -> eggHunt.getOptional(CompanionEggHunt.HUNTS))
         .map(hunts -> hunts.get(sPlayer.m_142081_()))
         .flatMap(hunt -> hunt.getOptional(HuntInstance.SPAWNED_POSITION))
         .orElse(null);
   }

   private static BlockPos findNearestSpirit(Vault vault, ServerPlayer sPlayer, StatCollector stats) {
      ServerLevel sWorld = sPlayer.m_183503_();
      // Gathers the ids of every other listener in the vault. Only spirits whose profile id
      // belongs to one of them count, so the player's own spirit is never chosen.
      Set<UUID> spiritIds = vault.<Listeners>get(Vault.LISTENERS)
         .getAll()
         .stream()
         .map(listener -> listener.<UUID>get(Listener.ID))
         .filter(id -> !id.equals(sPlayer.m_142081_()))
         .collect(Collectors.toSet());
      if (spiritIds.isEmpty()) {
         return null;
      }

      BlockPos playerPos = sPlayer.m_142538_();
      return sWorld.m_143280_(
            ModEntities.SPIRIT,
            spirit -> {
               Optional<GameProfile> gameProfile = spirit.getGameProfile();
               // Spirits with no game profile are skipped.
               return !gameProfile.isEmpty() && spiritIds.contains(gameProfile.get().getId());
            }
         )
         .stream()
         .min(Comparator.comparingDouble(spirit -> spirit.m_142538_().m_123331_(playerPos)))
         .<BlockPos>map(Entity::m_142538_)
         .orElse(null);
   }

   private static BlockPos findNearestOreRoom(Vault vault, ServerPlayer sPlayer, StatCollector stats) {
      return findNearestRoom(vault, sPlayer, stats, RoomCache.RoomType.ORE);
   }

   private static BlockPos findNearestChallengeRoom(Vault vault, ServerPlayer sPlayer, StatCollector stats) {
      return findNearestRoom(vault, sPlayer, stats, RoomCache.RoomType.CHALLENGE);
   }

   private static BlockPos findExit(Vault vault, ServerPlayer sPlayer, StatCollector stats) {
      // Only ClassicPortalLogic exposes exit portals here; any other portal logic gives no exit
      // target.
      PortalLogic logic = vault.<WorldManager>get(Vault.WORLD).get(WorldManager.PORTAL_LOGIC);
      if (logic instanceof ClassicPortalLogic portalLogic) {
         return portalLogic.getPortals(ClassicPortalLogic.EXIT)
            .findAny()
            .<BlockPos>map(
               data -> {
                  BlockPos min = data.get(PortalData.MIN);
                  BlockPos max = data.get(PortalData.MAX);
                  // Horizontal midpoint at the bottom y of the portal box, e.g. min (10,64,20) and
                  // max (13,67,20) give (11,64,20).
                  return new BlockPos((min.m_123341_() + max.m_123341_()) / 2, min.m_123342_(), (min.m_123343_() + max.m_123343_()) / 2);
               }
            )
            .orElse(null);
      } else {
         return null;
      }
   }

   private static BlockPos findNearestGodAltar(Vault vault, ServerPlayer sPlayer, StatCollector stats) {
      // Altars already completed are ignored, so the compass moves on to the next open one.
      return findNearestTile(sPlayer, tile -> tile instanceof GodAltarTileEntity altar && !altar.isCompleted());
   }

   private static BlockPos findNearestPylon(Vault vault, ServerPlayer sPlayer, StatCollector stats) {
      // Pylons already consumed are skipped.
      return findNearestTile(sPlayer, tile -> tile instanceof PylonTileEntity pylon && !pylon.isConsumed());
   }

   private static BlockPos findNearestObjectivePillar(Vault vault, ServerPlayer sPlayer, StatCollector stats) {
      return findNearestHunterTarget(sPlayer, HunterAbility.Target.OBJECTIVES);
   }

   private static BlockPos findNearestDungeonDoor(Vault vault, ServerPlayer sPlayer, StatCollector stats) {
      // Only doors whose block state value for f_52727_ is false count.
      return findNearestTile(sPlayer, tile -> tile instanceof DungeonDoorTileEntity door && !door.m_58900_().m_61143_(DungeonDoorBlock.f_52727_));
   }

   private static BlockPos findNearestVendoor(Vault vault, ServerPlayer sPlayer, StatCollector stats) {
      return findNearestTile(sPlayer, tile -> tile instanceof VendorDoorTileEntity door && !door.m_58900_().m_61143_(VendorDoorBlock.f_52727_));
   }

   private static BlockPos findNearestTreasureDoor(Vault vault, ServerPlayer sPlayer, StatCollector stats) {
      // Exact class comparison, so subclasses of TreasureDoorTileEntity are not matched, unlike
      // the instanceof checks above.
      return findNearestTile(sPlayer, tile -> tile.getClass() == TreasureDoorTileEntity.class && !tile.m_58900_().m_61143_(TreasureDoorBlock.f_52727_));
   }

   private static BlockPos findNearestHunterTarget(ServerPlayer sPlayer, HunterAbility.Target targetType) {
      return findNearestTile(
         sPlayer,
         tile -> HunterAbility.getHighlightType(tile).map(target -> target == targetType).orElse(false)
      );
   }

   private static BlockPos findNearestTile(ServerPlayer sPlayer, Predicate<BlockEntity> tilePredicate) {
      BlockPos origin = sPlayer.m_142538_();
      // Reuses HunterAbility's scan within 256 blocks of the player. Each matching tile is wrapped
      // as a highlight position, and the one closest to the player's block position is returned.
      return HunterAbility.selectPositions(
            (ServerLevel)sPlayer.f_19853_,
            sPlayer,
            256.0,
            tile -> tilePredicate.test(tile) ? Optional.of(new HunterAbility.HighlightPosition(tile.m_58899_(), null, 0)) : Optional.empty()
         )
         .stream()
         .min(Comparator.comparingDouble(pos -> pos.blockPos().m_123331_(origin)))
         .map(HunterAbility.HighlightPosition::blockPos)
         .orElse(null);
   }

   public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
      ItemStack itemStack = player.m_21120_(hand);
      // Without that check the screen opens on the client only and the stack is returned
      // unchanged. When it passes, handling is left to the superclass.
      if (!player.m_6144_()) {
         if (world.m_5776_()) {
            this.openCompassScreen();
         }

         return InteractionResultHolder.m_19092_(itemStack, world.m_5776_());
      } else {
         return super.m_7203_(world, player, hand);
      }
   }

   public UseAnim m_6164_(ItemStack stack) {
      return UseAnim.BOW;
   }

   public int m_8105_(ItemStack stack) {
      // Matches TARGET_SET_DURATION, the length of a use before m_5922_ runs.
      return 40;
   }

   public InteractionResult m_6225_(UseOnContext context) {
      // Only inside a vault level with a player passing the same m_6144_ check as m_7203_. That
      // player's m_6672_ is called with the hand before the superclass handles the click.
      // Everywhere else the click passes.
      if (VaultUtils.isVaultLevel(context.m_43725_()) && context.m_43723_() != null && context.m_43723_().m_6144_()) {
         context.m_43723_().m_6672_(context.m_43724_());
         return super.m_6225_(context);
      } else {
         return InteractionResult.PASS;
      }
   }

   public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
      super.m_7373_(stack, level, tooltip, flag);
      getMode(stack)
         .ifPresent(
            mode -> tooltip.add(
               new TextComponent("Mode: ")
                  .m_130940_(ChatFormatting.GRAY)
                  .m_7220_(new TextComponent(mode.getDisplayName()).m_130940_(ChatFormatting.GOLD))
            )
         );
   }

   public void onUsingTick(ItemStack stack, LivingEntity entity, int useRemaining) {
      if (entity.m_183503_().m_46467_() % 5L == 0L) {
         // Plays every 5 game ticks with pitch equal to m_21252_() divided by 40, e.g. 20 gives
         // 0.5.
         entity.m_5496_(SoundEvents.f_12210_, 1.0F, (float)entity.m_21252_() / 40.0F);
      }

      super.onUsingTick(stack, entity, useRemaining);
   }

   public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity livingEntity) {
      if (livingEntity instanceof Player) {
         Player player = (Player)livingEntity;
         // Target setting is server-only. The client gets the stack back untouched.
         if (level.m_5776_()) {
            return stack;
         }

         // The ray stops at fluids too, so aiming at water marks the water block.
         BlockHitResult blockHitResult = m_41435_(level, player, ClipContext.Fluid.ANY);
         if (blockHitResult.m_6662_() == HitResult.Type.BLOCK) {
            this.setTarget(player, level, blockHitResult.m_82425_());
         }

         // The cooldown and message are applied even when the ray hits no block and no target
         // changes.
         player.m_36335_().m_41524_(stack.m_41720_(), 10);
         player.m_5661_(new TranslatableComponent("message.the_vault.new_compass_target"), true);
         return super.m_5922_(stack, level, livingEntity);
      } else {
         return super.m_5922_(stack, level, livingEntity);
      }
   }

   private void setTarget(Player player, Level world, BlockPos pos) {
      // Has effect only when this level belongs to a vault and the player is one of its listeners.
      ServerVaults.get(world).ifPresent(vault -> {
         Listeners listeners = vault.<Listeners>get(Vault.LISTENERS);
         if (listeners.contains(player.m_142081_())) {
            listeners.get(player.m_142081_()).set(Listener.COMPASS_TARGET, pos);
         }
      });
   }

   @OnlyIn(Dist.CLIENT)
   private void openCompassScreen() {
      // Reached only from m_7203_'s client branch, so the client-only call never runs on a server.
      EquippedItemActions.openCompass(Minecraft.m_91087_().f_91074_);
   }

   static {
      // VaultCompassMode constants not registered here fall through to the early return in
      // updateCompassTarget.
      MODE_TARGETS.put(VaultCompassMode.ORE_ROOM, CompassItem::findNearestOreRoom);
      MODE_TARGETS.put(VaultCompassMode.CHALLENGE_ROOM, CompassItem::findNearestChallengeRoom);
      MODE_TARGETS.put(VaultCompassMode.EXIT, CompassItem::findExit);
      MODE_TARGETS.put(VaultCompassMode.GOD_ALTAR, CompassItem::findNearestGodAltar);
      MODE_TARGETS.put(VaultCompassMode.OBJECTIVE_PILLAR, CompassItem::findNearestObjectivePillar);
      MODE_TARGETS.put(VaultCompassMode.DUNGEON_DOOR, CompassItem::findNearestDungeonDoor);
      MODE_TARGETS.put(VaultCompassMode.TREASURE_DOOR, CompassItem::findNearestTreasureDoor);
      MODE_TARGETS.put(VaultCompassMode.COMPANION_EGG, CompassItem::findCompanionEgg);
      MODE_TARGETS.put(VaultCompassMode.VENDOOR, CompassItem::findNearestVendoor);
      MODE_TARGETS.put(VaultCompassMode.SPIRIT, CompassItem::findNearestSpirit);
      MODE_TARGETS.put(VaultCompassMode.PYLON, CompassItem::findNearestPylon);
   }

   @FunctionalInterface
   private interface TargetProvider {
      /**
       * Returns the position to point at, or null when there is no target, which clears the stored
       * one.
       */
      BlockPos findTarget(Vault vault, ServerPlayer sPlayer, StatCollector stats);
   }
}
