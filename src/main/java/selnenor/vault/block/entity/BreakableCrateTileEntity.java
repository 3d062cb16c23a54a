/*
 * Fills a chest-like block entity with loot once, from its inherited loot table field, the first
 * time a server-side player who passes the checks triggers generation. The flow runs from m_59640_
 * into generateChestLoot. There, a PRE event may swap the table and supplies the version and
 * random. generateLootTable then collects the items, a POST event sees the list, and fillLoot
 * places the stacks. The generated flag and filled-slot count are saved to NBT, and vaultCrate is
 * rebuilt from the LootTable entry on load. Every slot change through the overridden setters
 * pushes a block update.
 */
package selnenor.vault.block.entity;

import com.google.common.collect.Lists;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.UniqueCrateGenerationEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.util.LootInitialization;
import selnenor.vault.util.MiscUtils;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class BreakableCrateTileEntity extends ChestBlockEntity {
   /**
    * Set once generation has run or been skipped; generateChestLoot does nothing while it is true,
    * and it is saved under Generated.
    */
   private boolean generated;
   /**
    * Number of non-empty slots after the last fill, or zero when generation was skipped or the
    * table was null; saved under GeneratedStacksCount.
    */
   private int generatedStacksCount;
   /**
    * Threshold for the slot-by-slot fill: only a loot list with more entries than this is merged
    * and split before placing.
    */
   private int size;
   /**
    * Gates loot generation and, in m_7525_, access for players whose m_7500_ is false; it is not
    * saved directly but derived on load.
    */
   private boolean vaultCrate;

   public BreakableCrateTileEntity(BlockPos pos, BlockState state) {
      super(ModBlocks.UNIQUE_CRATE_TILE_ENTITY, pos, state);
   }

   @Override
   public void m_59640_(Player player) {
      // Always uses the slot-by-slot fill, never the compressed one.
      this.generateChestLoot(player, false);
   }

   @Override
   public void m_5856_(Player player) {
      super.m_5856_(player);
   }

   public void generateChestLoot(Player source, boolean compress) {
      // Generation needs a level on the server side, a ServerPlayer, an ungenerated crate and the
      // vaultCrate flag; otherwise the call does nothing.
      if (this.m_58904_() != null && !this.m_58904_().m_5776_()) {
         if (source instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer)source;
            if (!this.generated && this.vaultCrate) {
               // Players failing these checks still mark the crate generated with a zero count, so
               // a later real player can't fill it.
               if (!MiscUtils.isPlayerFakeMP(player) && !source.m_5833_()) {
                  List<ItemStack> loot = new ArrayList<>();
                  UniqueCrateGenerationEvent.Data data = CommonEvents.UNIQUE_CRATE_LOOT_GENERATION
                     .invoke(player, this.m_58900_(), this.m_58899_(), this.f_59605_, this, loot, Version.latest(), JavaRandom.ofNanoTime(), UniqueCrateGenerationEvent.Phase.PRE);
                  // The PRE phase may replace the loot table and supplies the version and random
                  // used for the rest of this run; a null table ends generation with nothing
                  // added.
                  this.f_59605_ = data.getLootTable();
                  if (this.f_59605_ == null) {
                     this.generated = true;
                     this.generatedStacksCount = 0;
                     this.m_6596_();
                  } else {
                     this.generateLootTable(data.getVersion(), source, loot, data.getRandom());
                     // POST listeners receive the same loot list before any of it is placed, so
                     // they can change what ends up in the crate.
                     CommonEvents.UNIQUE_CRATE_LOOT_GENERATION
                        .invoke(
                           player,
                           this.m_58900_(),
                           this.m_58899_(),
                           this.f_59605_,
                           this,
                           loot,
                           data.getVersion(),
                           data.getRandom(),
                           UniqueCrateGenerationEvent.Phase.POST
                        );
                     PlayerVaultStatsData stats = PlayerVaultStatsData.get(player.m_183503_());
                     PlayerVaultStats statsData = stats.getVaultStats(player);
                     int level = statsData.getVaultLevel();
                     // inside a vault, the vault's own level overrides the player's
                     if (ServerVaults.get(player.m_183503_()).isPresent()) {
                        Vault vault = ServerVaults.get(player.m_183503_()).get();
                        level = vault.get(Vault.LEVEL).get();
                     }

                     this.fillLoot(loot, compress, data.getRandom(), level);
                     this.generated = true;
                     this.generatedStacksCount = 0;

                     for(int i = 0; i < this.m_6643_(); ++i) {
                        // This counts slots that fail the check getAvailableSlots uses for
                        // free slots, so it counts filled slots, not slots left unfilled.
                        this.generatedStacksCount += this.m_8020_(i).m_41619_() ? 0 : 1;
                     }

                     // Pushes a block update with flag 3 after the fill, matching what the slot
                     // setters do.
                     this.m_58904_().m_7260_(this.m_58899_(), this.m_58900_(), this.m_58900_(), 3);
                  }
               } else {
                  this.generated = true;
                  this.generatedStacksCount = 0;
                  this.m_6596_();
               }
            }
         }
      }
   }

   private void generateLootTable(Version version, @Nullable Player player, List<ItemStack> loot, RandomSource random) {
      // An unregistered table yields no key, leaving loot unchanged, but the entity is still
      // marked changed.
      LootTableKey key = VaultRegistry.LOOT_TABLE.getKey(this.f_59605_);
      if (key != null) {
         LootTableGenerator generator = new LootTableGenerator(version, key, 0.0F);
         generator.setSource(player);
         generator.generate(random);
         Iterator<ItemStack> itr = generator.getItems();
         itr.forEachRemaining(loot::add);
      }

      this.m_6596_();
   }

   public void fillLoot(List<ItemStack> loot, boolean compress, RandomSource random, int vaultLevel) {
      if (compress) {
         // Compressed path: stacks are merged, split to size limits, initialized for the vault
         // level and added through MiscUtils.addItemStack instead of into random slots.
         List<ItemStack> mergedLoot = MiscUtils.splitAndLimitStackSize(MiscUtils.mergeItemStacks(loot));
         mergedLoot.forEach(stack -> MiscUtils.addItemStack(this, LootInitialization.initializeVaultLoot(stack, vaultLevel)));
         this.m_6596_();
      } else {
         if (loot.size() > this.size) {
            loot = MiscUtils.splitAndLimitStackSize(MiscUtils.mergeItemStacks(loot));
         }

         // Empty slots are taken from the end of the shuffled list, and once they run out the
         // remaining stacks are dropped; with 3 empty slots and 5 stacks, only the first 3 are
         // placed.
         List<Integer> slots = this.getAvailableSlots(this, random);

         for(ItemStack itemstack : loot) {
            if (slots.isEmpty()) {
               break;
            }

            itemstack = LootInitialization.initializeVaultLoot(itemstack, vaultLevel);
            // A stack that is empty after initialization is stored as the shared empty stack.
            this.m_6836_(slots.remove(slots.size() - 1), itemstack.m_41619_() ? ItemStack.f_41583_ : itemstack);
         }

         this.m_6596_();
      }
   }

   // empty slot indices, shuffled
   private List<Integer> getAvailableSlots(Container inventory, RandomSource random) {
      List<Integer> list = Lists.newArrayList();

      for(int i = 0; i < inventory.m_6643_(); ++i) {
         if (inventory.m_8020_(i).m_41619_()) {
            list.add(i);
         }
      }

      // Fisher–Yates shuffle driven by the run's random: for [0, 2, 5], i=3 swaps position 2 with
      // a random position 0–2, then i=2 swaps position 1 with position 0 or 1.
      for(int i = list.size(); i > 1; --i) {
         int index = random.nextInt(i);
         int temp = list.get(i - 1);
         list.set(i - 1, list.get(index));
         list.set(index, temp);
      }

      return list;
   }

   @Override
   public void m_6836_(int index, @NotNull ItemStack stack) {
      super.m_6836_(index, stack);
      // Each slot write sends a block update; this uses the level without a null check, unlike
      // generateChestLoot.
      this.m_58904_().m_7260_(this.m_58899_(), this.m_58900_(), this.m_58900_(), 3);
   }

   @Override
   public ItemStack m_7407_(int index, int count) {
      ItemStack stack = super.m_7407_(index, count);
      this.m_58904_().m_7260_(this.m_58899_(), this.m_58900_(), this.m_58900_(), 3);
      return stack;
   }

   @Override
   public ItemStack m_8016_(int index) {
      ItemStack stack = super.m_8016_(index);
      this.m_58904_().m_7260_(this.m_58899_(), this.m_58900_(), this.m_58900_(), 3);
      return stack;
   }

   @Override
   protected boolean m_59631_(CompoundTag nbt) {
      // The superclass result is discarded, so this always reports false.
      super.m_59631_(nbt);
      return false;
   }

   @Override
   protected boolean m_59634_(CompoundTag nbt) {
      super.m_59634_(nbt);
      return false;
   }

   @Override
   public void m_142466_(@NotNull CompoundTag nbt) {
      super.m_142466_(nbt);
      this.generated = nbt.m_128471_("Generated");
      this.generatedStacksCount = nbt.m_128451_("GeneratedStacksCount");
      // vaultCrate is true only when the LootTable entry passes type check 8 and is not blank.
      this.vaultCrate = nbt.m_128425_("LootTable", 8) && !nbt.m_128461_("LootTable").isBlank();
   }

   @Override
   protected void m_183515_(@NotNull CompoundTag nbt) {
      super.m_183515_(nbt);
      // Only these two values are written here; vaultCrate and size are not saved.
      nbt.m_128379_("Generated", this.generated);
      nbt.m_128405_("GeneratedStacksCount", this.generatedStacksCount);
   }

   public boolean isVaultCrate() {
      return this.vaultCrate;
   }

   public void setVaultCrate(boolean vaultCrate) {
      this.vaultCrate = vaultCrate;
      this.m_6596_();
   }

   @Override
   public boolean m_7525_(Player player) {
      // Vault crates refuse players for whom m_7500_ is false; everyone else gets the superclass
      // decision.
      return this.isVaultCrate() && !player.m_7500_() ? false : super.m_7525_(player);
   }

   @Override
   @NotNull
   public CompoundTag m_5995_() {
      // The update tag is whatever m_187482_ builds, so clients get the same data as the block
      // entity's own tag.
      return this.m_187482_();
   }

   @Nullable
   public ClientboundBlockEntityDataPacket getUpdatePacket() {
      // The packet is built from this block entity, and m_183216_ returns the same packet.
      return ClientboundBlockEntityDataPacket.m_195640_(this);
   }

   @Nullable
   public Packet m_183216_() {
      return this.getUpdatePacket();
   }
}
