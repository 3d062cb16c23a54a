/*
 * Gives each player a private loot inventory inside one chest block entity, with each inventory
 * kept per UUID. getPersonalContainer creates a player's list on first access. For a player not
 * yet served, it calls generateLootFor, which briefly points the chest's own item list at that
 * player's list so the shared roll can write into it. That roll runs the PRE event, the loot
 * table, the POST event and fillLoot. The generated flag, stack count, per-player lists and
 * served-player set are saved to NBT and read back on load. The openers counter counts a player
 * only while their menu is backed by their own list in this crate.
 */
package selnenor.vault.block.entity;

import com.google.common.collect.Lists;

import selnenor.vault.container.inventory.RoyaleLootCrateContainer;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.VaultRoyaleCrateGenerationEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.loot.LootTable;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.IdentifiableItem;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModParticles;
import selnenor.vault.util.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class RoyaleLootBlockEntity extends ChestBlockEntity implements MenuProvider {
    private final ContainerOpenersCounter openersCounter = new ContainerOpenersCounter() {
        protected void m_142292_(Level level, BlockPos blockPos, BlockState blockState) {
            RoyaleLootBlockEntity.this.playSound(blockState, SoundEvents.f_11725_);
        }

        protected void m_142289_(Level level, BlockPos blockPos, BlockState blockState) {
            RoyaleLootBlockEntity.this.playSound(blockState, SoundEvents.f_11724_);
        }

        protected void m_142148_(Level level, BlockPos blockPos, BlockState blockState, int oldCount, int newCount) {
            RoyaleLootBlockEntity.this.m_142151_(level, blockPos, blockState, oldCount, newCount);
        }

        // A player counts as viewing only if their open menu is a RoyaleLootCrateContainer bound
        // to this crate and backed by a PersonalInventory whose list is the same object (reference
        // equality) stored under that player's UUID; a menu on another crate or over a different
        // list is not counted.
        protected boolean m_142718_(Player player) {
            if (player.f_36096_ instanceof RoyaleLootCrateContainer container) {
                return container.getCrateEntity() == RoyaleLootBlockEntity.this
                        && container.getCrateInventory() instanceof RoyaleLootBlockEntity.PersonalInventory inv
                        && inv.items == RoyaleLootBlockEntity.this.playerInventories.get(player.m_142081_());
            }
            return false;
        }
    };
    /**
     * Set once the shared chest or any player's personal loot has been rolled; the client tick
     * reads it to stop the particle effect after the state is synced.
     */
    private boolean generated;
    /**
     * Number of non-empty slots after the shared roll; the early-exit paths of generateChestLoot
     * reset it to 0.
     */
    private int generatedStacksCount;
    /**
     * Slot count for the chest's own list and for every personal list, including the throwaway
     * list given to a null player.
     */
    private int size = 9;
    /**
     * Loot is rolled only while this is true; on load it is recomputed from whether the NBT holds
     * a non-blank LootTable string, so it is not saved as its own key.
     */
    private boolean vaultCrate;
    /**
     * Each list is shared by reference with the PersonalInventory built over it, so edits made
     * through a player's menu land here and are saved with the crate.
     */
    private final Map<UUID, NonNullList<ItemStack>> playerInventories = new HashMap<>();
    /**
     * UUIDs that have already received their roll; kept apart from playerInventories so a player
     * who empties their list is not given new loot.
     */
    private final Set<UUID> generatedPlayers = new HashSet<>();

    public RoyaleLootBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ROYALE_CRATE_ENTITY, pos, state);
        this.m_6520_(NonNullList.m_122780_(this.size, ItemStack.f_41583_));
    }

    /**
     * Removed block entities and spectators are skipped, so neither plays the sounds nor changes
     * the viewer count.
     */
    public void m_5856_(Player player) {
        if (!this.f_58859_ && !player.m_5833_()) {
            this.openersCounter.m_155452_(player, this.m_58904_(), this.m_58899_(), this.m_58900_());
        }
    }

    public void m_5785_(Player player) {
        if (!this.f_58859_ && !player.m_5833_()) {
            this.openersCounter.m_155468_(player, this.m_58904_(), this.m_58899_(), this.m_58900_());
        }
    }

    /**
     * Re-runs the check above for current viewers so players whose menu no longer matches stop
     * being counted.
     */
    public void m_155350_() {
        if (!this.f_58859_) {
            this.openersCounter.m_155476_(this.m_58904_(), this.m_58899_(), this.m_58900_());
        }
    }

    public int m_6643_() {
        return this.size;
    }

    /**
     * Building the menu calls getPersonalContainer first, so opening the crate is what triggers a
     * player's one-time personal roll.
     */
    @Nullable
    public AbstractContainerMenu m_7208_(int id, @NotNull Inventory inv, @NotNull Player player) {
        Container personalInv = this.getPersonalContainer(player);
        return new RoyaleLootCrateContainer(id, inv, personalInv, this);
    }

    /**
     * Places the sound half a block from the centre toward the barrel facing; e.g. facing up
     * (0,1,0) at (10,64,5) gives (10.5,65.0,5.5). Pitch falls in [0.9,1.0). The block state must
     * carry the BarrelBlock direction property.
     */
    protected void playSound(BlockState state, SoundEvent sound) {
        Vec3i offset = state.m_61143_(BarrelBlock.f_49042_).m_122436_();
        double x = this.f_58858_.m_123341_() + 0.5 + offset.m_123341_() / 2.0;
        double y = this.f_58858_.m_123342_() + 0.5 + offset.m_123342_() / 2.0;
        double z = this.f_58858_.m_123343_() + 0.5 + offset.m_123343_() / 2.0;
        this.f_58857_.m_6263_(null, x, y, z, sound, SoundSource.BLOCKS, 0.5F,
                this.f_58857_.f_46441_.nextFloat() * 0.1F + 0.9F);
    }

    /**
     * Routes the inherited loot hook to generateChestLoot without compression, which fills only
     * the chest's own list and at most once.
     */
    public void m_59640_(Player player) {
        this.generateChestLoot(player, false);
    }

    public Container getPersonalContainer(Player player) {
        // With no player there is no UUID to key on, so a fresh empty inventory is returned that
        // is stored nowhere; anything put in it is lost.
        if (player == null) {
            NonNullList<ItemStack> emptyList = NonNullList.m_122780_(this.size, ItemStack.f_41583_);
            NonNullList<ItemStack> mutableList = NonNullList.m_122779_();
            mutableList.addAll(emptyList);
            return new RoyaleLootBlockEntity.PersonalInventory(mutableList);
        } else {
            UUID id = player.m_142081_();
            // A missing player gets a new list filled by adding size empty stacks, the same shape
            // as the null-player list.
            NonNullList<ItemStack> inv = this.playerInventories.computeIfAbsent(id, uuid -> {
                NonNullList<ItemStack> newList = NonNullList.m_122779_();

                for (int i = 0; i < this.size; i++) {
                    newList.add(ItemStack.f_41583_);
                }

                return newList;
            });
            // player is not in the generated list
            if (!this.generatedPlayers.contains(id)) {
                // The UUID is recorded even when generation returns early (no table, fake player,
                // spectator), so a failed roll is never retried for that player.
                this.generateLootFor(player, inv);
                this.generatedPlayers.add(id);
                // generateLootFor restores the previous generated value, so this line is what
                // marks the crate generated after the first personal roll.
                if (!this.generated) {
                    this.generated = true;
                }
            }

            return new RoyaleLootBlockEntity.PersonalInventory(inv);
        }
    }

    /**
     * Points the chest's item list at destination, rolls into it through the shared path using a
     * fresh nanoTime-seeded random so players get different rolls, copies each slot back into
     * destination, then restores the old list. generated and generatedStacksCount are saved and
     * restored around the roll.
     */
    private void generateLootFor(Player player, NonNullList<ItemStack> destination) {
        NonNullList<ItemStack> old = this.m_7086_();
        boolean prevGen = this.generated;
        int prevCount = this.generatedStacksCount;
        this.generated = false;
        this.m_6520_(destination);
        RandomSource playerRandom = JavaRandom.ofNanoTime();
        this.generateChestLootWithRandom(player, false, playerRandom);

        for (int i = 0; i < destination.size(); i++) {
            destination.set(i, this.m_8020_(i));
        }

        this.m_6520_(old);
        this.generated = prevGen;
        this.generatedStacksCount = prevCount;
    }

    /**
     * Same PRE, table, POST, fill sequence as generateChestLoot, but it ignores and never sets
     * generated, counts no stacks, and rolls with the random passed in rather than the one
     * returned by the PRE event.
     */
    private void generateChestLootWithRandom(Player source, boolean compress, RandomSource random) {
        if (this.m_58904_() != null && !this.m_58904_().m_5776_() && source instanceof ServerPlayer player
                && this.vaultCrate) {
            if (MiscUtils.isPlayerFakeMP(player))
                return;
            if (source.m_5833_())
                return;

            List<ItemStack> loot = new ArrayList<>();

            VaultRoyaleCrateGenerationEvent.Data data = CommonEvents.VAULT_ROYALE_CRATE_LOOT_GENERATION.invoke(
                    player, this.m_58900_(), this.m_58899_(), this.f_59605_, this, loot, Version.latest(), random,
                    VaultRoyaleCrateGenerationEvent.Phase.PRE);

            // The PRE event may swap the loot table id and version; the returned id is written
            // back to the inherited table field before rolling.
            this.f_59605_ = data.getLootTable();

            if (this.f_59605_ == null) {
                return;
            }

            this.generateLootTable(data.getVersion(), source, loot, random);
            CommonEvents.VAULT_ROYALE_CRATE_LOOT_GENERATION.invoke(player, this.m_58900_(), this.m_58899_(),
                    this.f_59605_, this, loot, data.getVersion(), random,
                    VaultRoyaleCrateGenerationEvent.Phase.POST);

            this.fillLoot(source, loot, compress, random);
        }
    }

    /**
     * One-time roll into the chest's own list, server side only. A fake player, a spectator or a
     * missing table marks the crate generated with 0 stacks so no retry happens. An already
     * generated or non-vault crate returns without changing anything.
     */
    public void generateChestLoot(Player source, boolean compress) {
        if (this.m_58904_() != null && !this.m_58904_().m_5776_() && source instanceof ServerPlayer player) {
            if (this.generated || !this.vaultCrate) {
                return;
            }
            if (MiscUtils.isPlayerFakeMP(player)) {
                this.generated = true;
                this.generatedStacksCount = 0;
                this.m_6596_();
                return;
            }
            if (source.m_5833_()) {
                this.generated = true;
                this.generatedStacksCount = 0;
                this.m_6596_();
                return;
            }

            List<ItemStack> loot = new ArrayList<>();

            VaultRoyaleCrateGenerationEvent.Data data = CommonEvents.VAULT_ROYALE_CRATE_LOOT_GENERATION.invoke(
                    player, this.m_58900_(), this.m_58899_(), this.f_59605_, this, loot, Version.latest(),
                    JavaRandom.ofNanoTime(), VaultRoyaleCrateGenerationEvent.Phase.PRE);

            this.f_59605_ = data.getLootTable();

            if (this.f_59605_ == null) {
                this.generated = true;
                this.generatedStacksCount = 0;
                this.m_6596_();
                return;
            }

            this.generateLootTable(data.getVersion(), source, loot, data.getRandom());
            CommonEvents.VAULT_ROYALE_CRATE_LOOT_GENERATION.invoke(player, this.m_58900_(), this.m_58899_(),
                    this.f_59605_, this, loot, data.getVersion(), data.getRandom(),
                    VaultRoyaleCrateGenerationEvent.Phase.POST);

            this.fillLoot(source, loot, compress, data.getRandom());

            this.generated = true;
            this.generatedStacksCount = 0;
            // Counts filled slots; e.g. 3 stacks placed into 9 slots leaves generatedStacksCount
            // at 3.
            for (int i = 0; i < this.m_6643_(); i++) {
                this.generatedStacksCount += this.m_8020_(i).m_41619_() ? 0 : 1;
            }

            // Flag 3 notifies neighbours and sends the block change to clients, which then receive
            // the update tag with the new generated value.
            this.m_58904_().m_7260_(this.m_58899_(), this.m_58900_(), this.m_58900_(), 3);
        }
    }

    /**
     * Looks up the table by id and version; for each entry it draws at most one flat result and
     * keeps only the first stack of its split, so an oversized roll yields one normal-sized stack.
     * An unknown id or version adds nothing.
     */
    private void generateLootTable(Version version, @Nullable Player player, List<ItemStack> loot,
            RandomSource random) {
        LootTableKey key = VaultRegistry.LOOT_TABLE.getKey(this.f_59605_);
        if (key != null) {
            LootTable table = key.get(version);
            if (table != null) {
                for (LootTable.Entry entry : table.getEntries()) {
                    entry.getPool().getRandomFlat(version, random).ifPresent(e -> {
                        OverSizedItemStack stack = e.getOverStack(random);
                        ItemStack singleStack = stack.splitByStackSize().get(0);
                        if (singleStack != null) {
                            loot.add(singleStack);
                        }

                    });
                }
            }
        }
        this.m_6596_();
    }

    public void fillLoot(Player source, List<ItemStack> loot, boolean compress, RandomSource random) {
        // Compressed loot is merged, re-split to legal stack sizes and added wherever it fits,
        // without random slot placement, identification or soulbound removal.
        if (compress) {
            List<ItemStack> mergedLoot = MiscUtils.splitAndLimitStackSize(MiscUtils.mergeItemStacks(loot));
            mergedLoot.forEach(stack -> MiscUtils.addItemStack(this, stack));
            this.m_6596_();
        } else {
            // Merging happens only when there are more stacks than slots; stacks beyond the free
            // slots are still not placed.
            if (loot.size() > this.size) {
                loot = MiscUtils.splitAndLimitStackSize(MiscUtils.mergeItemStacks(loot));
            }

            // The free slots come back shuffled, so taking them from the end places each stack in
            // a random empty slot.
            List<Integer> slots = this.getAvailableSlots(this, random);

            for (ItemStack itemstack : loot) {
                if (slots.isEmpty()) {
                    break;
                }

                this.m_6836_(slots.remove(slots.size() - 1).intValue(),
                        itemstack.m_41619_() ? ItemStack.f_41583_ : itemstack);
                // Identifiable items are identified for the looting player at once, and the
                // soulbound attribute is removed from gear so crate loot cannot carry it.
                if (source != null && itemstack.m_41720_() instanceof IdentifiableItem) {
                    ((IdentifiableItem) itemstack.m_41720_()).instantIdentify(source, itemstack, false);
                }
                if (itemstack.m_41720_() instanceof VaultGearItem) {
                    VaultGearData gearData = VaultGearData.read(itemstack);
                    if (null != gearData.removeAttribute(ModGearAttributes.SOULBOUND)) {
                        gearData.write(itemstack);
                    }
                }
            }

            this.m_6596_();
        }
    }

    /**
     * Collects empty slot indices, then shuffles them with a Fisher–Yates pass; e.g. [0,2,5]: i=3
     * swaps position 2 with a random index in 0..2, then i=2 swaps position 1 with a random index
     * in 0..1.
     */
    private List<Integer> getAvailableSlots(Container container, RandomSource random) {
        List<Integer> list = Lists.newArrayList();

        for (int i = 0; i < container.m_6643_(); i++) {
            if (container.m_8020_(i).m_41619_()) {
                list.add(i);
            }
        }

        for (int i = list.size(); i > 1; i--) {
            int index = random.nextInt(i);
            int temp = list.get(i - 1).intValue();
            list.set(i - 1, list.get(index));
            list.set(index, temp);
        }

        return list;
    }

    /**
     * Every stack placed in the chest's own list is tagged VaultRoyaleLootable and pushes a block
     * update; the level must already be set, since this dereferences it.
     */
    public void m_6836_(int index, @NotNull ItemStack stack) {
        super.m_6836_(index, stack);

        this.m_58904_().m_7260_(this.m_58899_(), this.m_58900_(), this.m_58900_(), 3);

        stack.m_41784_().m_128379_("VaultRoyaleLootable", true);
    }

    public ItemStack m_7407_(int index, int count) {
        ItemStack stack = super.m_7407_(index, count);
        this.m_58904_().m_7260_(this.m_58899_(), this.m_58900_(), this.m_58900_(), 3);
        return stack;
    }

    public ItemStack m_8016_(int index) {
        ItemStack stack = super.m_8016_(index);
        this.m_58904_().m_7260_(this.m_58899_(), this.m_58900_(), this.m_58900_(), 3);
        return stack;
    }

    /**
     * Returning false reports that no loot table handled loading, so a caller that checks this
     * result goes on to read the item list.
     */
    protected boolean m_59631_(CompoundTag nbt) {
        super.m_59631_(nbt);
        return false;
    }

    /**
     * Returning false likewise reports that no loot table handled saving, so a caller that checks
     * this result goes on to write the item list.
     */
    protected boolean m_59634_(CompoundTag nbt) {
        super.m_59634_(nbt);
        return false;
    }

    /**
     * Tag type ids: 8 string, 9 list, 10 compound, 11 int array (UUID). Both maps are cleared
     * first so a missing key loads as empty.
     */
    public void m_142466_(@NotNull CompoundTag nbt) {
        super.m_142466_(nbt);
        this.generated = nbt.m_128471_("Generated");
        this.generatedStacksCount = nbt.m_128451_("GeneratedStacksCount");
        this.vaultCrate = nbt.m_128425_("LootTable", 8) && !nbt.m_128461_("LootTable").isBlank();
        this.playerInventories.clear();
        if (nbt.m_128425_("PlayerInventories", 9)) {
            ListTag list = nbt.m_128437_("PlayerInventories", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag pt = list.m_128728_(i);
                UUID id = pt.m_128342_("Player");
                // Each saved list is read into a fresh list of size slots; saved slots outside
                // that range have nowhere to go.
                NonNullList<ItemStack> items = NonNullList.m_122780_(this.size, ItemStack.f_41583_);
                ContainerHelper.m_18980_(pt, items);
                this.playerInventories.put(id, items);
            }
        }
        this.generatedPlayers.clear();
        if (nbt.m_128425_("GeneratedPlayers", 9)) {
            ListTag gens = nbt.m_128437_("GeneratedPlayers", 11);
            for (int i = 0; i < gens.size(); i++) {
                this.generatedPlayers.add(NbtUtils.m_129233_(gens.get(i)));
            }
        }
    }

    /**
     * Each player's items are stored with their UUID under "Player"; empty collections are
     * omitted, which load treats as empty.
     */
    protected void m_183515_(@NotNull CompoundTag nbt) {
        super.m_183515_(nbt);
        nbt.m_128379_("Generated", this.generated);
        nbt.m_128405_("GeneratedStacksCount", this.generatedStacksCount);
        ListTag list = new ListTag();
        for (Map.Entry<UUID, NonNullList<ItemStack>> entry : this.playerInventories.entrySet()) {
            CompoundTag pt = new CompoundTag();
            pt.m_128362_("Player", entry.getKey());
            ContainerHelper.m_18973_(pt, entry.getValue());
            list.add(pt);
        }

        if (!list.isEmpty()) {
            nbt.m_128365_("PlayerInventories", list);
        }

        ListTag gens = new ListTag();
        for (UUID id : this.generatedPlayers) {
            gens.add(NbtUtils.m_129226_(id));
        }
        if (!gens.isEmpty()) {
            nbt.m_128365_("GeneratedPlayers", gens);
        }
    }

    public boolean isVaultCrate() {
        return this.vaultCrate;
    }

    public void setVaultCrate(boolean vaultCrate) {
        this.vaultCrate = vaultCrate;
        this.m_6596_();
    }

    /**
     * The update tag is the full saved data, so clients receive the generated flag the tick check
     * needs, along with every player's items.
     */
    @NotNull
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * Runs only on the client and only for vault crates not yet generated.
     */
    public static void tick(Level level, BlockPos blockPos, BlockState blockState,
            RoyaleLootBlockEntity royaleCrateBlockEntity) {
        if (level.f_46443_) {
            if (royaleCrateBlockEntity.isVaultCrate() && !royaleCrateBlockEntity.generated) {
                clientTick(level, blockPos, blockState, royaleCrateBlockEntity);
            }
        }
    }

    private static void clientTick(Level level, BlockPos blockPos, BlockState blockState,
            RoyaleLootBlockEntity royaleCrateBlockEntity) {
        // Every fifth game tick spawns ten particles at random x and z over the block, one block
        // above its base, drifting slowly upward.
        if (level.m_46467_() % 5L == 0L) {
            for (int i = 0; i < 10; i++) {
                double x = blockPos.m_123341_() + Math.random();
                double y = blockPos.m_123342_() + Math.random();
                double z = blockPos.m_123343_() + Math.random();
                level.m_7106_(ModParticles.GRID_GATEWAY.get(), x, blockPos.m_123342_() + 1, z, 0.0, 0.05, 0.0);
            }
        }
    }

    @Nullable
    public Packet m_183216_() {
        return this.getUpdatePacket();
    }

    /**
     * Container view over one player's list; change marking and use checks go to the crate, so
     * edits are saved with the crate and use follows the crate's rules.
     */
    private class PersonalInventory implements Container {
        private final NonNullList<ItemStack> items;

        PersonalInventory(NonNullList<ItemStack> items) {
            this.items = items;
        }

        @Override
        public int m_6643_() {
            return this.items.size();
        }

        @Override
        public boolean m_7983_() {
            for (ItemStack stack : this.items) {
                if (!stack.m_41619_()) {
                    return false;
                }
            }

            return true;
        }

        public ItemStack m_8020_(int index) {
            return this.items.get(index);
        }

        public ItemStack m_7407_(int index, int count) {
            // The crate is marked changed only when something was actually removed.
            ItemStack stack = ContainerHelper.m_18969_(this.items, index, count);
            if (!stack.m_41619_()) {
                this.m_6596_();
            }

            return stack;
        }

        public ItemStack m_8016_(int index) {
            return ContainerHelper.m_18966_(this.items, index);
        }

        public void m_6836_(int index, ItemStack stack) {
            this.items.set(index, stack);
            // Stacks placed by a player are tagged like those in the chest's own slots.
            stack.m_41784_().m_128379_("VaultRoyaleLootable", true);
            this.m_6596_();
        }

        public void m_6596_() {
            RoyaleLootBlockEntity.this.m_6596_();
        }

        public boolean m_6542_(Player player) {
            return RoyaleLootBlockEntity.this.m_6542_(player);
        }

        public void m_6211_() {
            this.items.clear();
        }
    }
}
