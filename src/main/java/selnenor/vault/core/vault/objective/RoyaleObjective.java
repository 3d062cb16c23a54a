/*
 * Runs a royale-style vault mode. Each server tick it keeps a royale crate block in front of the
 * classic portal start, seeded with the configured loot table. When a runner joins, their
 * inventory and skills are snapshotted, the skills are swapped for a fresh point pool and a crate
 * item is put in slot 35. On leave those snapshots are restored, and a completed run gets the
 * crate back plus a random decorative block reward. Item pickups in the vault world are diverted
 * into the carried crate unless the theme voids them or they carry a true VaultRoyaleLootable tag,
 * and a per-player slot cache saves repeated inventory scans.
 */
package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.RoyaleCrateBlock;
import selnenor.vault.block.entity.RoyaleLootBlockEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.util.ThemeBlockRetriever;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.PortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModDecorativeBlocks;
import selnenor.vault.util.MiscUtils;
import selnenor.vault.world.data.InventoryBackupKind;
import selnenor.vault.world.data.InventoryBackups;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerTalentsData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.RoyaleInventorySnapshotData;
import selnenor.vault.world.data.RoyaleSkillSnapshotData;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.p3pp3rf1y.sophisticatedcore.util.RandHelper;

@Deprecated(forRemoval = true, since = "3.21.0")
public class RoyaleObjective extends Objective {
   /**
    * Registers the objective under "royale" from v1_36, supplying the no-argument constructor.
    */
   public static final SupplierKey<Objective> KEY = SupplierKey.of("royale", Objective.class).with(Version.v1_36, RoyaleObjective::new);
   /**
    * Starts from the base objective fields, so the keys below extend them rather than replace
    * them.
    */
   public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
   /**
    * Loot table given to each crate placed by tickServer; written to disk only.
    */
   public static final FieldKey<ResourceLocation> START_CRATE_LOOT_TABLE = FieldKey.of("start_crate_loot_table", ResourceLocation.class)
      .with(Version.v1_36, Adapters.IDENTIFIER, DISK.all())
      .register(FIELDS);
   /**
    * Position of the crate currently placed in the world; null means none is known, which makes
    * tickServer place a new one.
    */
   public static final FieldKey<BlockPos> START_CRATE_BLOCK = FieldKey.of("start_crate_block", BlockPos.class)
      .with(Version.v1_36, Adapters.BLOCK_POS, DISK.all())
      .register(FIELDS);
   /**
    * Unlike the other two keys, this is written both to disk and to the client.
    */
   public static final FieldKey<Integer> LOOT_MULTIPLIER = FieldKey.of("loot_multiplier", Integer.class)
      .with(Version.v1_36, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
      .register(FIELDS);
   private static final Set<Item> royaleCrateSet = Set.of(ModBlocks.ROYALE_CRATE_BLOCK.m_5456_());
   // Last known inventory slot of each player's royale crate
   private final Map<UUID, Integer> crateSlotCache = new HashMap<>();

   /**
    * Leaves every field unset; used by the KEY supplier.
    */
   protected RoyaleObjective() {
   }

   /**
    * START_CRATE_BLOCK is left unset, so the first server tick places the crate.
    */
   protected RoyaleObjective(ResourceLocation startCrateLootTable, int lootMultiplier) {
      this.set(START_CRATE_LOOT_TABLE, startCrateLootTable);
      this.set(LOOT_MULTIPLIER, lootMultiplier);
   }

   public static RoyaleObjective of(ResourceLocation startCrateLootTable, int lootMultiplier) {
      return new RoyaleObjective(startCrateLootTable, lootMultiplier);
   }

   /**
    * Each tick first checks the recorded crate position, then places a new crate if none is
    * recorded, so a broken crate is replaced on the same tick.
    */
   @Override
   public void tickServer(VirtualWorld world, Vault vault) {
      super.tickServer(world, vault);
      BlockPos cratePos = this.get(START_CRATE_BLOCK);
      // If the block at the recorded position is no longer the royale crate, the position is
      // forgotten so the branch below places a fresh one.
      if (cratePos != null && !world.m_8055_(cratePos).m_60713_(ModBlocks.ROYALE_CRATE)) {
         this.set(START_CRATE_BLOCK, null);
         cratePos = null;
      }

      if (cratePos == null) {
         // Only ClassicPortalLogic provides a start position; with other portal logic or no start,
         // no crate is placed and the check repeats next tick.
         PortalLogic logic = vault.get(Vault.WORLD).get(WorldManager.PORTAL_LOGIC);
         if (logic instanceof ClassicPortalLogic classic) {
            classic.getStart().ifPresent(pos -> {
               // Nine blocks along the vault facing, then one down: with facing east and a start
               // at (10,64,0) the crate lands at (19,63,0).
               pos = pos.m_5484_(vault.get(Vault.WORLD).get(WorldManager.FACING), 9);
               pos = pos.m_5484_(Direction.DOWN, 1);
               // Flag 3 is the standard block-update plus client-notify combination.
               world.m_7731_(pos, ModBlocks.ROYALE_CRATE.m_49966_(), 3);
               BlockEntity blockEntity = world.m_7702_(pos);
               // The loot table and vault seed are applied only when the placed block's entity
               // really is a RoyaleLootBlockEntity.
               if (blockEntity instanceof RoyaleLootBlockEntity tileEntity) {
                  tileEntity.m_59626_(this.get(START_CRATE_LOOT_TABLE), vault.get(Vault.SEED));
                  tileEntity.setVaultCrate(true);
               }

               // The position is recorded even if the block entity check failed, so placement is
               // not retried while the crate block stands.
               this.set(START_CRATE_BLOCK, pos);
            });
         }
      }
   }

   @Override
   public SupplierKey<Objective> getKey() {
      return KEY;
   }

   @Override
   public FieldRegistry getFields() {
      return FIELDS;
   }

   /**
    * Registers four event handlers owned by this objective, each filtered to this vault or its
    * world, then runs the base setup.
    */
   @Override
   public void initServer(VirtualWorld world, Vault vault) {
      CommonEvents.LISTENER_JOIN.register(this, data -> {
         // Join events fire for every vault; the identity check keeps only this one.
         if (data.getVault() == vault) {
            Listener pl = data.getListener();
            // Only runners receive the royale loadout; other listeners are ignored on join.
            if (pl instanceof Runner runner) {
               ServerPlayer sPlayer = runner.getPlayer().orElse(null);
               if (sPlayer == null) {
                  return;
               }

               // A new join discards any crate slot cached from an earlier stay.
               this.crateSlotCache.remove(sPlayer.m_142081_());
               // The inventory snapshot and backup are taken before slot 35 is overwritten, so the
               // leave handler can restore the original items.
               RoyaleInventorySnapshotData.get(sPlayer.m_183503_()).createSnapshot(sPlayer);
               InventoryBackups.get(sPlayer.f_8924_).create(InventoryBackupKind.VAULT_JOIN, sPlayer);
               PlayerAbilitiesData abilitiesData = PlayerAbilitiesData.get(sPlayer.m_183503_());
               PlayerTalentsData talentsData = PlayerTalentsData.get(sPlayer.m_183503_());
               PlayerVaultStatsData vaultStatsData = PlayerVaultStatsData.get(sPlayer.m_183503_());
               // Vault stats, abilities and talents are stored under the runner id; the leave
               // handler removes them by the same listener id.
               RoyaleSkillSnapshotData.get(sPlayer.m_183503_())
                  .putSnapshot(
                     runner.getId(),
                     vaultStatsData.getVaultStats(runner.getId()),
                     abilitiesData.getAbilities(sPlayer),
                     talentsData.getTalents(sPlayer)
                  );
               // Skills and points are reset, then granted back as points equal to the vault
               // level, so the runner respends from scratch; at level 40 they get 40 points.
               PlayerVaultStatsData.get(sPlayer.m_183503_()).resetSkills(sPlayer, false);
               PlayerVaultStatsData.get(sPlayer.m_183503_()).resetSkillAndPrestigePoints(sPlayer);
               PlayerVaultStatsData.get(sPlayer.m_183503_())
                  .addSkillPoints(sPlayer, vaultStatsData.getVaultStats(runner.getId()).getVaultLevel());
               // Whatever was in slot 35 survives only in the snapshot and backup taken above.
               sPlayer.m_150109_().m_36040_(35, new ItemStack(ModBlocks.ROYALE_CRATE_BLOCK));
               // Raises LOCKED_STACK by one on each BailObjective that has it; the leave handler
               // undoes this for runners.
               vault.get(Vault.OBJECTIVES).forEach(BailObjective.class, b -> {
                  b.modifyIfPresent(BailObjective.LOCKED_STACK, i -> i + 1);
                  return false;
               });
            }
         }
      });
      CommonEvents.LISTENER_LEAVE.register(this, data -> {
         if (data.getVault() == vault) {
            ServerPlayer sPlayer = data.getListener().getPlayer().orElse(null);
            if (sPlayer == null) {
               return;
            }

            // The cache entry is dropped so a later join starts from a fresh scan.
            this.crateSlotCache.remove(sPlayer.m_142081_());
            ItemStack crateWithItems = null;

            // The first crate in the inventory is copied before the inventory is cleared, so its
            // gathered contents can be returned on completion.
            for (int s = 0; s < sPlayer.m_150109_().m_6643_(); s++) {
               ItemStack stack = sPlayer.m_150109_().m_8020_(s);
               if (stack.m_150930_(ModBlocks.ROYALE_CRATE_BLOCK.m_5456_())) {
                  crateWithItems = stack.m_41777_();
                  break;
               }
            }

            // For runners, subject to the player check, the vault inventory is wiped and the
            // pre-join inventory snapshot is put back.
            if (sPlayer.m_6084_() && data.getListener() instanceof Runner) {
               MiscUtils.clearPlayerInventory(sPlayer);
               RoyaleInventorySnapshotData.get(sPlayer.m_183503_()).restoreSnapshot(sPlayer);
            }

            // The skill snapshot is removed whatever the listener type; it is null when none was
            // stored under this id, and then skills are left as they are.
            RoyaleSkillSnapshotData.SkillSnapshot skillSnap = RoyaleSkillSnapshotData.get(sPlayer.m_183503_()).removeSnapshot(data.getListener().getId());
            if (skillSnap != null) {
               // Points are cleared before abilities and talents are restored, and the saved point
               // total is added back last.
               PlayerVaultStatsData.get(sPlayer.m_183503_()).resetSkillPoints(sPlayer);
               PlayerAbilitiesData.get(sPlayer.m_183503_()).setAbilities(sPlayer, skillSnap.getAbilities());
               PlayerTalentsData.get(sPlayer.m_183503_()).setTalents(sPlayer, skillSnap.getTalents());
               PlayerVaultStatsData.get(sPlayer.m_183503_()).addSkillPoints(sPlayer, skillSnap.getSkillPoints());
            }

            // Mirrors the join-time increment, so the bail count drops only for runners.
            if (data.getListener() instanceof Runner) {
               vault.get(Vault.OBJECTIVES).forEach(BailObjective.class, b -> {
                  b.modifyIfPresent(BailObjective.LOCKED_STACK, i -> i - 1);
                  return false;
               });
            }
            // Stats are looked up by listener id; only a completed run gets the crate and the
            // block reward.
            StatCollector stats = vault.get(Vault.STATS).get(data.getListener().get(Listener.ID));
            if (stats.getCompletion() == Completion.COMPLETED) {
               // The crate copy is added after the inventory restore, so it sits beside the
               // restored items; nothing is added if no crate was found.
               if (crateWithItems != null) {
                  sPlayer.m_150109_().m_150079_(crateWithItems);
                  sPlayer.m_150109_().m_6596_();
               }

               Block[] rewards = new Block[]{
                  ModDecorativeBlocks.POLISHED_ROYALE_STONE,
                  ModDecorativeBlocks.ROYALE_STONE_BRICKS,
                  ModDecorativeBlocks.POLISHED_ROYALE_CHISELED_VAULT_STONE
               };
               // One of the three blocks is picked uniformly with the player's random and goes
               // into the stat rewards, not the inventory.
               Block reward = rewards[sPlayer.m_21187_().nextInt(rewards.length)];
               stats.modify(StatCollector.REWARD, statRewards -> {
                  statRewards.add(new ItemStack(reward));
                  return statRewards;
               });
            }
         }
      });
      CommonEvents.PLAYER_ENTITY_PICKUP.register(this, data -> {
         // Only players standing in this vault's world are handled.
         if (data.getPlayer().f_19853_ == world) {
            ItemEntity itemEntity = data.getItem();
            if (!itemEntity.m_32055_().m_41619_()) {
               Player pickupPlayer = data.getPlayer();
               // Theme voiding takes priority: when it applies, the pickup is cancelled and the
               // item entity removed, so nothing reaches the crate or the inventory.
               if (pickupPlayer instanceof ServerPlayer sPlayer
                  && ThemeBlockRetriever.shouldVoidItem(
                     sPlayer,
                     data.getItem(),
                     sPlayer.m_183503_(),
                     vault.getOptional(Vault.WORLD).map(worldM -> worldM.getOr(WorldManager.THEME, null)).orElse(null)
                  )) {
                  data.setCanceled(true);
                  data.getItem().m_146870_();
               } else if (!itemEntity.m_32055_().m_41782_()
                  || itemEntity.m_32055_().m_41783_() == null
                  || !itemEntity.m_32055_().m_41783_().m_128441_("VaultRoyaleLootable")
                  || !itemEntity.m_32055_().m_41783_().m_128471_("VaultRoyaleLootable")) {
                  // The crate receives a copy, so the item entity's own stack stays untouched when
                  // the crate refuses it.
                  AtomicReference<ItemStack> remainingStackSimulated = new AtomicReference<>(itemEntity.m_32055_().m_41777_());
                  Player player = data.getPlayer();
                  // EMPTY marks that no crate has been found yet.
                  ItemStack crateStack = ItemStack.f_41583_;
                  Integer cachedSlot = this.crateSlotCache.get(player.m_142081_());
                  // The cached slot is used only if it is in range and still holds a crate;
                  // otherwise the entry is dropped and a scan follows.
                  if (cachedSlot != null && cachedSlot >= 0 && cachedSlot < player.m_150109_().m_6643_()) {
                     ItemStack cachedStack = player.m_150109_().m_8020_(cachedSlot);
                     if (cachedStack.m_150930_(ModBlocks.ROYALE_CRATE_BLOCK.m_5456_())) {
                        crateStack = cachedStack;
                     } else {
                        this.crateSlotCache.remove(player.m_142081_());
                     }
                  }

                  // Linear fallback scan that caches the first crate slot found; a crate moved
                  // from slot 35 to slot 3 fails the cache check, is found at 3, and 3 is cached.
                  if (crateStack.m_41619_()) {
                     for (int s = 0; s < player.m_150109_().m_6643_(); s++) {
                        ItemStack stack = player.m_150109_().m_8020_(s);
                        if (stack.m_150930_(ModBlocks.ROYALE_CRATE_BLOCK.m_5456_())) {
                           this.crateSlotCache.put(player.m_142081_(), s);
                           crateStack = stack;
                           break;
                        }
                     }
                  }

                  // On success the vanilla pickup is cancelled and the entity removed. The pitch
                  // is 2.0 ± 1.4, so 0.6 to 3.4 for helper values in -1..1. If addItem returns
                  // false, the normal pickup goes ahead.
                  if (!crateStack.m_41619_() && RoyaleCrateBlock.addItem(crateStack, remainingStackSimulated.get())) {
                     player.m_150109_().m_6596_();
                     data.setCanceled(true);
                     data.getItem().m_146870_();
                     world.m_6263_(
                        null,
                        player.m_20185_(),
                        player.m_20186_(),
                        player.m_20189_(),
                        SoundEvents.f_12019_,
                        SoundSource.PLAYERS,
                        0.2F,
                        RandHelper.getRandomMinusOneToOne(world.f_46441_) * 1.4F + 2.0F
                     );
                  }
               }
            }
         }
      });
      CommonEvents.ITEM_SCAVENGE_TASK.register(this, data -> {
         if (data.getVault() == vault) {
            // Marks every item from this vault's scavenge tasks as royale-lootable, so the pickup
            // handler lets it into the inventory instead of the crate.
            data.getItems().forEach(item -> item.m_41784_().m_128379_("VaultRoyaleLootable", true));
         }
      });
      super.initServer(world, vault);
   }

   /**
    * Draws no HUD; shouldRender below is false as well.
    */
   @Override
   public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
      return false;
   }

   @Override
   public boolean shouldRender(Vault vault, Player player) {
      return false;
   }

   /**
    * Reports itself active only when asked about itself.
    */
   @Override
   public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
      return objective == this;
   }

   /**
    * Adds up kill terms and subtracts a damage term. With 10 kills and no damage: 73 + √131
    * (11.45) + 10^1.2 (15.85) ≈ 100.3, giving 100. With 3 kills and 20 damage: 21.9 + 6.32 + 3.74
    * − 34.10 ≈ −2.1, clamped to 0.
    */
   public int getRoyaleScore(Vault vault, Player player) {
      StatCollector stats = vault.get(Vault.STATS).get(player.m_142081_());
      Object2IntMap<ResourceLocation> kills = stats.getEntitiesKilled();
      float damageTaken = stats.getDamageReceived();
      // Kills are summed across all entity types, so every kill counts the same.
      int killScore = kills.values().stream().mapToInt(Integer::intValue).sum();
      double damageScore = damageTaken;
      double score = killScore * 7.3
         + Math.sqrt(killScore * 13 + 1)
         - Math.log1p(damageScore) * 11.2
         + (killScore > 0 ? Math.pow(killScore, 1.2) : 0.0);
      // Negative scores are clamped to zero, then the fraction is truncated.
      return (int)Math.max(score, 0.0);
   }
}
