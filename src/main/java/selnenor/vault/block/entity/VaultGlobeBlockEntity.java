/*
 * Reveals every room of this globe's type to a player and to party members in the same vault when
 * it is activated inside a vault, and drives a spin animation whose state is saved to NBT and sent
 * to clients. handleActivation uses the activatedPlayers set to choose between a first-time REVEAL
 * with discovery and a repeat CLICK. serverTick returns the state to NONE after 40 ticks. Clients
 * read the same tag through m_142466_, and animationPredicate restarts the animation whenever
 * animationSequence changes. Because the activated set is saved, each player can trigger a reveal
 * only once per globe.
 */
package selnenor.vault.block.entity;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultGlobeBlock;
import selnenor.vault.core.event.common.DiscoverVaultRoomEvent;
import selnenor.vault.core.vault.RoomCache;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.dungeons.DungeonInstances;
import selnenor.vault.core.vault.stat.DetailedRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.StatsCollector;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModSounds;
import selnenor.vault.util.StringUtils;
import selnenor.vault.util.nbt.NBTHelper;
import selnenor.vault.world.data.VaultPartyData;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public class VaultGlobeBlockEntity extends BlockEntity implements IAnimatable {
   /**
    * Idle loop shown only to local players who have not activated this globe. REVEAL_SPIN plays
    * once after a first activation, and CLICK_SPIN holds its last frame after later ones.
    */
   private static final AnimationBuilder SIMPLE_SPIN = new AnimationBuilder()
      .addAnimation("simple_spin", ILoopType.EDefaultLoopTypes.LOOP);
   private static final AnimationBuilder REVEAL_SPIN = new AnimationBuilder()
      .addAnimation("reveal_spin", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
   private static final AnimationBuilder CLICK_SPIN = new AnimationBuilder()
      .addAnimation("click_spin", ILoopType.EDefaultLoopTypes.HOLD_ON_LAST_FRAME);
   private static final int ANIMATION_RESET_TICKS = 40;
   /**
    * UUIDs of players who have activated this globe. On the server it decides REVEAL versus CLICK,
    * and on the client it decides whether the idle spin shows. Saved under "players" and replaced
    * in full on every load.
    */
   private final Set<UUID> activatedPlayers = new HashSet<>();
   private VaultGlobeBlockEntity.AnimationState animationState = VaultGlobeBlockEntity.AnimationState.NONE;
   private int animationTicks;
   /**
    * Increased on every triggerAnimation even when the state repeats, so two clicks in a row still
    * reach the client as two distinct animations.
    */
   private int animationSequence;
   /**
    * Last animationSequence the predicate reloaded for. It starts at -1 so the first predicate
    * call always reloads, and it is transient so it is never written to NBT.
    */
   private transient int lastHandledSequence = -1;
   private final AnimationFactory factory = GeckoLibUtil.createFactory(this);

   public VaultGlobeBlockEntity(BlockPos pos, BlockState state) {
      super(ModBlocks.VAULT_GLOBE_TILE_ENTITY, pos, state);
   }

   /**
    * Returns PASS outside a vault level or when no vault is found, FAIL while the dungeon boss for
    * this position is undefeated, and SUCCESS otherwise. Only the activator is added to
    * activatedPlayers. Party members get the rooms through that click but keep their own REVEAL
    * for a later click.
    */
   public InteractionResult handleActivation(ServerLevel level, ServerPlayer player, VaultGlobeBlock.VaultGlobeType type) {
      if (!VaultUtils.isVaultLevel(level)) {
         return InteractionResult.PASS;
      } else {
         Vault vault = VaultUtils.getVault(level).orElse(null);
         if (vault == null) {
            VaultMod.LOGGER.debug("VaultGlobe at {} could not find an active vault", this.f_58858_);
            return InteractionResult.PASS;
         } else {
            DungeonInstances dungeonInstances = vault.get(Vault.DUNGEONS);
            // A vault without DUNGEONS skips the boss check entirely.
            if (dungeonInstances != null && !dungeonInstances.isBossDefeated(this.f_58858_)) {
               player.m_5661_(new TextComponent("Defeat the dungeon boss before using the Vault Globe.").m_130940_(ChatFormatting.RED), true);
               return InteractionResult.FAIL;
            } else {
               Set<ServerPlayer> eligiblePlayers = this.getPartyMembersInVault(player, vault);
               // Set.add returns false for a UUID already present, so a repeat click takes the
               // CLICK branch and discovers nothing.
               boolean firstActivation = this.activatedPlayers.add(player.m_142081_());
               if (firstActivation) {
                  // The per-member discovery result is ignored, so the animation is REVEAL even
                  // when no new room was recorded.
                  eligiblePlayers.forEach(member -> this.discoverRoomsOfType(member, vault, type.toRoomType()));
                  this.triggerAnimation(VaultGlobeBlockEntity.AnimationState.REVEAL);
               } else {
                  this.triggerAnimation(VaultGlobeBlockEntity.AnimationState.CLICK);
               }

               level.m_5594_(null, player.m_142538_(), ModSounds.GLOBE_SPIN, SoundSource.BLOCKS, 0.5F, 1.0F);
               this.sync();
               return InteractionResult.SUCCESS;
            }
         }
      }
   }

   /**
    * Restarts the countdown at 0 and increments the sequence so clients reload even if the state
    * is unchanged, then marks the entity changed and pushes it out.
    */
   private void triggerAnimation(VaultGlobeBlockEntity.AnimationState state) {
      this.animationState = state;
      this.animationTicks = 0;
      this.animationSequence++;
      this.m_6596_();
      this.sync();
   }

   /**
    * Runs only when a level is attached and its f_46443_ flag is false. The m_7260_ call passes
    * the same old and new state with flag 3 to resend this block and its entity data.
    */
   private void sync() {
      if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
         this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
      }
   }

   /**
    * Marks every room of roomType in the vault's RoomCache as discovered for one player, with
    * SYSTEM context. Returns false and logs at debug level when the room cache, the stats or this
    * player's stat collector is missing. Otherwise returns whether at least one recordDiscovery
    * call reported success.
    */
   private boolean discoverRoomsOfType(ServerPlayer player, Vault vault, RoomCache.RoomType roomType) {
      if (!vault.has(Vault.ROOM_CACHE)) {
         VaultMod.LOGGER.debug("VaultGlobe missing room cache while activated at {}", this.f_58858_);
         return false;
      } else {
         StatsCollector statsCollector = vault.get(Vault.STATS);
         if (statsCollector == null) {
            VaultMod.LOGGER.debug("VaultGlobe missing stats for vault {}", vault.get(Vault.ID));
            return false;
         } else {
            StatCollector statCollector = statsCollector.get(player.m_142081_());
            if (statCollector == null) {
               VaultMod.LOGGER.debug("VaultGlobe missing stat collector for player {}", player.m_36316_().getName());
               return false;
            } else {
               DiscoveredRoomStat discoveredRooms = statCollector.get(StatCollector.ROOMS_DISCOVERED);
               DetailedRoomStat detailedRooms = statCollector.getDetailedRoomsDiscovered();
               RoomCache roomCache = vault.get(Vault.ROOM_CACHE);
               // An AtomicBoolean is used because the lambda below cannot assign a local variable.
               AtomicBoolean discoveredAny = new AtomicBoolean(false);
               roomCache.get(roomType).forEach((regionPos, id) -> {
                  // The key copies two coordinates of regionPos and fixes the middle one at 0,
                  // while regionPos itself travels unchanged in the discovery.
                  BlockPos key = new BlockPos(regionPos.m_123341_(), 0, regionPos.m_123343_());
                  DiscoveredRoomStat.RoomDiscovery discovery = new DiscoveredRoomStat.RoomDiscovery(key, regionPos, id, roomType);
                  if (DiscoveredRoomStat.recordDiscovery(player, vault, discoveredRooms, detailedRooms, discovery, DiscoverVaultRoomEvent.Context.SYSTEM)) {
                     discoveredAny.set(true);
                  }
               });
               // The chat message appears only when something new was recorded, so a player who
               // already knew every such room sees nothing.
               if (discoveredAny.get()) {
                  player.m_5661_(new TextComponent("Vault Globe discovered all " + StringUtils.convertToTitleCase(roomType.name()) + " rooms"), true);
               }

               return discoveredAny.get();
            }
         }
      }
   }

   /**
    * The result always contains the activating player. Other online party members are added only
    * when their level resolves to a vault with the same ID. Only the activator is returned when
    * m_20194_ is null, the vault has no ID or the player has no party.
    */
   private Set<ServerPlayer> getPartyMembersInVault(ServerPlayer player, Vault vault) {
      Set<ServerPlayer> players = new HashSet<>();
      players.add(player);
      if (player.m_20194_() == null) {
         return players;
      } else {
         UUID vaultId = vault.get(Vault.ID);
         if (vaultId == null) {
            return players;
         } else {
            VaultPartyData.get(player.m_20194_()).getParty(player.m_142081_()).ifPresent(party -> {
               for (UUID memberId : party.getMembers()) {
                  // Skips the activator, who is already in the set.
                  if (!memberId.equals(player.m_142081_())) {
                     ServerPlayer partyMember = player.m_20194_().m_6846_().m_11259_(memberId);
                     // Members for whom the player-list lookup returns null are left out.
                     if (partyMember != null) {
                        boolean sameVault = VaultUtils.getVault(partyMember.m_183503_())
                           .map(otherVault -> vaultId.equals(otherVault.get(Vault.ID)))
                           .orElse(false);
                        if (sameVault) {
                           players.add(partyMember);
                        }
                     }
                  }
               }
            });
            return players;
         }
      }
   }

   /**
    * Falls back to COMMON when the current block state does not have the TYPE property.
    */
   public VaultGlobeBlock.VaultGlobeType getBlockType() {
      BlockState state = this.m_58900_();
      return state.m_61138_(VaultGlobeBlock.TYPE) ? state.m_61143_(VaultGlobeBlock.TYPE) : VaultGlobeBlock.VaultGlobeType.COMMON;
   }

   /**
    * The idle spin shows only when a local player exists and is not in activatedPlayers.
    */
   @OnlyIn(Dist.CLIENT)
   private boolean shouldSpinForLocalPlayer() {
      Player player = Minecraft.m_91087_().f_91074_;
      return player != null && !this.activatedPlayers.contains(player.m_142081_());
   }

   /**
    * Counts only while an animation is active. When the count reaches 40 it resets to NONE and
    * tick 0, then sends a block update so clients drop the REVEAL or CLICK animation. The sequence
    * stays the same, so this reset does not force a reload.
    */
   public static void serverTick(Level level, BlockPos pos, BlockState state, VaultGlobeBlockEntity tile) {
      if (tile.animationState != VaultGlobeBlockEntity.AnimationState.NONE) {
         tile.animationTicks++;
         if (tile.animationTicks >= 40) {
            tile.animationState = VaultGlobeBlockEntity.AnimationState.NONE;
            tile.animationTicks = 0;
            tile.m_6596_();
            level.m_7260_(pos, state, state, 3);
         }
      }
   }

   /**
    * Serves both disk loads and client updates through handleUpdateTag. The set is cleared first
    * so that players missing from the tag are dropped. An unrecognised animation name decodes to
    * NONE through byName.
    */
   public void m_142466_(CompoundTag tag) {
      super.m_142466_(tag);
      this.activatedPlayers.clear();
      this.activatedPlayers.addAll(NBTHelper.readSet(tag, "players", StringTag.class, value -> UUID.fromString(value.m_7916_())));
      this.animationState = VaultGlobeBlockEntity.AnimationState.byName(tag.m_128461_("animation"));
      this.animationTicks = tag.m_128451_("animationTicks");
      this.animationSequence = tag.m_128451_("animationSequence");
   }

   /**
    * Writes the same four keys that m_142466_ reads, storing the activated players as UUID
    * strings.
    */
   protected void m_183515_(CompoundTag tag) {
      super.m_183515_(tag);
      NBTHelper.writeCollection(tag, "players", this.activatedPlayers, StringTag.class, uuid -> StringTag.m_129297_(uuid.toString()));
      tag.m_128359_("animation", this.animationState.getSerializedName());
      tag.m_128405_("animationTicks", this.animationTicks);
      tag.m_128405_("animationSequence", this.animationSequence);
   }

   /**
    * The packet carries m_5995_, which is the full saved tag, so clients receive the activated
    * players and both animation counters.
    */
   @Nullable
   public Packet<ClientGamePacketListener> m_183216_() {
      return ClientboundBlockEntityDataPacket.m_195640_(this);
   }

   public CompoundTag m_5995_() {
      return this.m_187482_();
   }

   /**
    * Both the packet path and the update-tag path feed m_142466_, so client state mirrors the
    * server's saved tag.
    */
   public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet) {
      this.handleUpdateTag(packet.m_131708_());
   }

   public void handleUpdateTag(CompoundTag tag) {
      this.m_142466_(tag);
   }

   /**
    * A single controller with zero transition time, whose animation is chosen by
    * animationPredicate.
    */
   public void registerControllers(AnimationData data) {
      data.addAnimationController(new AnimationController(this, "vault_globe", 0.0F, this::animationPredicate));
   }

   /**
    * REVEAL and CLICK take priority over the idle spin. With NONE the globe idles only for
    * eligible local players, and otherwise it stops. A changed animationSequence calls
    * markNeedsReload, so a repeated CLICK, which holds on its last frame, plays again from the
    * start.
    */
   private <E extends VaultGlobeBlockEntity> PlayState animationPredicate(AnimationEvent<E> event) {
      AnimationController<E> controller = event.getController();
      if (this.lastHandledSequence != this.animationSequence) {
         controller.markNeedsReload();
         this.lastHandledSequence = this.animationSequence;
      }

      if (this.animationState == VaultGlobeBlockEntity.AnimationState.REVEAL) {
         controller.setAnimation(REVEAL_SPIN);
         return PlayState.CONTINUE;
      } else if (this.animationState == VaultGlobeBlockEntity.AnimationState.CLICK) {
         controller.setAnimation(CLICK_SPIN);
         return PlayState.CONTINUE;
      } else if (this.shouldSpinForLocalPlayer()) {
         controller.setAnimation(SIMPLE_SPIN);
         return PlayState.CONTINUE;
      } else {
         return PlayState.STOP;
      }
   }

   public AnimationFactory getFactory() {
      return this.factory;
   }

   public static enum AnimationState {
      NONE("none"),
      REVEAL("reveal"),
      CLICK("click");

      private final String serializedName;

      private AnimationState(String serializedName) {
         this.serializedName = serializedName;
      }

      public String getSerializedName() {
         return this.serializedName;
      }

      /**
       * Scans the three constants in order. A name that matches none of them, including null,
       * yields NONE.
       */
      public static VaultGlobeBlockEntity.AnimationState byName(String name) {
         for (VaultGlobeBlockEntity.AnimationState state : values()) {
            if (state.serializedName.equals(name)) {
               return state;
            }
         }

         return NONE;
      }
   }
}
