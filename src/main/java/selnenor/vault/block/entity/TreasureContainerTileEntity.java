/*
 * Block entity for a nine-slot treasure container whose contents are produced once, on the first
 * generateLoot call, on the side where the level's m_5776_() is false. Generation runs a PRE event
 * that may swap the loot table, version and random source, then the registered loot table
 * generator, per-stack vault initialization, a POST event and, inside vault levels, the scrap
 * filter. Each filled slot gets a rarity tier from 0 to 3. The static tick moves the lid angle
 * and, until generation, emits particles. Flags, items, rarities and loot table are saved under
 * named tag keys, and the menu is a TreasureContainerContainer.
 */
package selnenor.vault.block.entity;

import com.mojang.math.Vector3f;

import selnenor.vault.container.TreasureContainerContainer;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.LootableBlockGenerationEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.gear.scrap.ScrapFilter;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.LootInitialization;
import selnenor.vault.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TreasureContainerTileEntity extends BlockEntity implements Container, MenuProvider {

    /**
     * Always nine entries, recreated at that size on every load; slots never written stay as
     * ItemStack.f_41583_.
     */
    private NonNullList<ItemStack> inventory;
    /**
     * Rarity tier per slot, indexed like inventory and filled only for slots that fillSlots
     * writes.
     */
    private int[] slotRarities;
    private boolean treasureRevealed;
    /**
     * Once true, generateLoot returns at once, so loot is produced at most once per container; the
     * flag is also set on paths that leave the container empty.
     */
    private boolean generated;
    private ResourceLocation lootTable;
    private boolean vaultContainer;

    /**
     * Open count driving the lid in tick; closeContainer clamps it at zero.
     */
    private int openerCount;
    /**
     * Lid openness from 0 to 1, with prevLidAngle holding the value from the previous tick.
     */
    private float lidAngle;
    private float prevLidAngle;

    public TreasureContainerTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TREASURE_CONTAINER_TILE_ENTITY, pos, state);
        this.inventory = NonNullList.m_122780_(9, ItemStack.f_41583_);
        this.slotRarities = new int[9];
    }

    // ===== Getters / Setters =====

    public boolean isGenerated() {
        return this.generated;
    }

    public boolean isTreasureRevealed() {
        return this.treasureRevealed;
    }

    public boolean isVaultContainer() {
        return this.vaultContainer;
    }

    public int getSlotRarity(int slot) {
        // Out-of-range slots read as 0, the same value as the commonest tier.
        return slot >= 0 && slot < 9 ? this.slotRarities[slot] : 0;
    }

    public void setSlotRarity(int slot, int rarity) {
        // Out-of-range writes are silently ignored.
        if (slot >= 0 && slot < 9) {
            this.slotRarities[slot] = rarity;
        }
    }

    public void openContainer() {
        this.openerCount++;
    }

    public void closeContainer() {
        // Clamping matters because tick only closes the lid when the count is exactly 0; a
        // negative count would leave the lid stuck where it was.
        this.openerCount = Math.max(0, this.openerCount - 1);
    }

    public float getLidAngle(float partialTicks) {
        // Passes the partial tick together with the previous and current angle so callers can get
        // a value between two ticks.
        return Mth.m_14179_(partialTicks, this.prevLidAngle, this.lidAngle);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, TreasureContainerTileEntity tile) {
        // Saved before the change so getLidAngle has both ends of this tick's step.
        tile.prevLidAngle = tile.lidAngle;

        // Moves 0.1 per tick and clamps to 0..1, so a full open or close takes ten ticks.
        if (tile.openerCount > 0 && tile.lidAngle < 1.0F) {
            tile.lidAngle = Math.min(1.0F, tile.lidAngle + 0.1F);
        } else if (tile.openerCount == 0 && tile.lidAngle > 0.0F) {
            tile.lidAngle = Math.max(0.0F, tile.lidAngle - 0.1F);
        }

        // Anticipation particles — escape from cracks around the container
        if (level.m_5776_() && !tile.generated) {
            // Particles run only where m_5776_() is true and stop once the generated flag, saved
            // and sent with the block data, turns true.
            spawnAnticipationParticles(level, pos);
        }
    }

    private static void spawnAnticipationParticles(Level level, BlockPos pos) {
        // Spawn particles escaping from underneath/cracks of the container
        Random rand = level.f_46441_;

        // Up to 3 particles per tick to create a visible continuous flow
        int particleCount = 3;
        // Each of the three tries is skipped when the float exceeds 0.7, so about 2.1 dust
        // particles spawn per tick on average.
        for (int i = 0; i < particleCount; i++) {
            // Only spawn sometimes to keep it subtle
            if (rand.nextFloat() > 0.7f) continue;

            // Random position along the bottom edges (where cracks would be)
            double px = pos.m_123341_() + rand.nextFloat();
            // Height is 0.02 to 0.10 above the block's base, keeping the dust near the bottom.
            double py = pos.m_123342_() + 0.02 + rand.nextFloat() * 0.08;
            double pz = pos.m_123343_() + rand.nextFloat();

            // Bias particles toward the bottom edges/corners
            int side = rand.nextInt(4);
            // One random side replaces one horizontal coordinate with a 0.1-wide band at that
            // face, for example case 1 puts z between 0.92 and 1.02 past the block's z.
            switch (side) {
                case 0:
                    pz = pos.m_123343_() - 0.02 + rand.nextFloat() * 0.1;
                    break;
                case 1:
                    pz = pos.m_123343_() + 0.92 + rand.nextFloat() * 0.1;
                    break;
                case 2:
                    px = pos.m_123341_() - 0.02 + rand.nextFloat() * 0.1;
                    break;
                case 3:
                    px = pos.m_123341_() + 0.92 + rand.nextFloat() * 0.1;
                    break;
            }

            // Slow upward drift with slight horizontal scatter
            double vx = (rand.nextFloat() - 0.5f) * 0.015;
            // Upward speed is 0.01 to 0.035 per tick, while horizontal speeds stay within plus or
            // minus 0.0075.
            double vy = 0.01 + rand.nextFloat() * 0.025;
            double vz = (rand.nextFloat() - 0.5f) * 0.015;

            // Warm white/gold particles — use DustParticleOptions for color
            float r = 1.0f;
            float g = 0.65f + rand.nextFloat() * 0.25f;
            float b = 0.05f + rand.nextFloat() * 0.15f;
            // Red is fixed at 1, green 0.65 to 0.90, blue 0.05 to 0.20; the size is 0.5 to 1.0.
            DustParticleOptions dust = new DustParticleOptions(new Vector3f(r, g, b), 0.5f + rand.nextFloat() * 0.5f);
            level.m_7106_(dust, px, py, pz, vx, vy, vz);
        }

        // Occasional white sparkle wisps escaping from edges
        if (rand.nextFloat() < 0.3f) {
            // Runs on 30 percent of ticks; the start lies within 0.1 to 0.9 of the block on x and
            // z before one side is pushed 0.01 beyond its face.
            double px = pos.m_123341_() + 0.1 + rand.nextFloat() * 0.8;
            double py = pos.m_123342_() + rand.nextFloat() * 0.15;
            double pz = pos.m_123343_() + 0.1 + rand.nextFloat() * 0.8;

            int side = rand.nextInt(4);
            switch (side) {
                case 0:
                    pz = pos.m_123343_() - 0.01;
                    break;
                case 1:
                    pz = pos.m_123343_() + 1.01;
                    break;
                case 2:
                    px = pos.m_123341_() - 0.01;
                    break;
                case 3:
                    px = pos.m_123341_() + 1.01;
                    break;
            }

            // Spawned 0.3 higher than the computed y, with a wider horizontal spread than the
            // dust.
            level.m_7106_(ParticleTypes.f_123809_, px, py + 0.3, pz,
                    (rand.nextFloat() - 0.5f) * 0.3,
                    rand.nextFloat() * 0.1,
                    (rand.nextFloat() - 0.5f) * 0.3);
        }
    }

    public void setVaultContainer(boolean value) {
        this.vaultContainer = value;
        this.m_6596_();
    }

    @Nullable
    public ResourceLocation getLootTable() {
        return this.lootTable;
    }

    public void setLootTable(ResourceLocation lootTable) {
        this.lootTable = lootTable;
        this.m_6596_();
    }

    public void markRevealed() {
        this.treasureRevealed = true;
        this.m_6596_();
    }

    public void generateLoot(Player player) {
        if (this.f_58857_ == null || this.f_58857_.m_5776_())
            return;
        if (this.generated)
            return;
        // Non-server players, players failing m_5833_() and fake players all mark the container
        // generated with no items, so it stays empty for good.
        if (!(player instanceof ServerPlayer serverPlayer) || player.m_5833_()) {
            this.generated = true;
            this.m_6596_();
            return;
        }
        if (MiscUtils.isPlayerFakeMP(serverPlayer)) {
            this.generated = true;
            this.m_6596_();
            return;
        }

        List<ItemStack> items = new ArrayList<>();
        RandomSource random = JavaRandom.ofNanoTime();

        // The items list is passed in, so PRE listeners may already add stacks; later steps use
        // the version and random source from the returned data, not the local ones.
        var data = CommonEvents.LOOTABLE_BLOCK_GENERATION_EVENT.invoke(
                serverPlayer, this.m_58900_(), this.f_58858_,
                this.lootTable, this, items, Version.latest(), random,
                LootableBlockGenerationEvent.Phase.PRE);

        this.lootTable = data.getLootTable();
        // A null table after PRE, whether set by a listener or never set, ends generation with an
        // empty container.
        if (this.lootTable == null) {
            this.generated = true;
            this.m_6596_();
            return;
        }

        LootTableKey lootTableKey = VaultRegistry.LOOT_TABLE.getKey(this.lootTable);
        // A table with no registry key skips generation but still runs vault initialization, POST
        // and the filter on whatever PRE added.
        if (lootTableKey != null) {
            LootTableGenerator lootGen = new LootTableGenerator(data.getVersion(), lootTableKey, 0.0F);
            lootGen.setSource(player);
            lootGen.generate(data.getRandom());
            lootGen.getItems().forEachRemaining(items::add);
        }
        // Runs only when a vault is found for this level, replacing each stack in place with its
        // initialized form.
        VaultUtils.getVault(this.f_58857_).ifPresent(vault -> items.replaceAll(stack -> LootInitialization.initializeVaultLoot(stack, vault, this.f_58858_)));

        CommonEvents.LOOTABLE_BLOCK_GENERATION_EVENT.invoke(
                serverPlayer, this.m_58900_(), this.f_58858_,
                this.lootTable, this, items, data.getVersion(), data.getRandom(),
                LootableBlockGenerationEvent.Phase.POST);

        // Apply scrap filter in vault
        List<ItemStack> finalLoot = VaultUtils.isVaultLevel(this.f_58857_)
                ? ScrapFilter.judge(serverPlayer, items)
                : items;

        // Uses the same random source as generation so slot rarities follow the event-chosen
        // randomness.
        fillSlots(finalLoot, data.getRandom());

        this.generated = true;
        this.m_6596_();

        // Update client
        if (this.f_58857_ != null) {
            BlockState state = this.m_58900_();
            // Passing the same state as old and new with flag 3 asks for a block update so the new
            // contents and flags reach viewers.
            this.f_58857_.m_7260_(this.f_58858_, state, state, 3);
        }
    }

    private void fillSlots(List<ItemStack> loot, RandomSource random) {
        // Stacks are first split and limited, so one large stack may take several slots; anything
        // past the ninth resulting stack is dropped.
        List<ItemStack> expanded = MiscUtils.splitAndLimitStackSize(loot);
        int slotsToFill = Math.min(expanded.size(), 9);

        // Slots beyond the loot count keep their earlier item and rarity.
        for (int i = 0; i < slotsToFill; i++) {
            this.inventory.set(i, expanded.get(i));
            this.slotRarities[i] = rollSlotRarity(random);
        }
    }

    /**
     * Rolls a rarity tier for a slot item, weighted out of 110.
     * 0 = 80/110
     * 1 = 20/110
     * 2 = 8/110
     * 3 = 2/110
     */
    private int rollSlotRarity(RandomSource random) {
        // A float of 0.95 gives 104.5, which falls in the 100 to 108 band and returns tier 2.
        float roll = random.nextFloat() * 110f;
        if (roll < 80f) return 0;
        if (roll < 100f) return 1;
        if (roll < 108f) return 2;
        return 3;
    }

    // ===== Container interface =====

    @Override
    public int m_6643_() {
        return 9;
    }

    @Override
    public boolean m_7983_() {
        // Returns false at the first stack whose m_41619_() is false.
        for (ItemStack stack : this.inventory) {
            if (!stack.m_41619_())
                return false;
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return this.inventory.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        // Marks the entity changed only when something was actually removed.
        ItemStack result = ContainerHelper.m_18969_(this.inventory, slot, amount);
        if (!result.m_41619_()) {
            this.m_6596_();
        }
        return result;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(this.inventory, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        this.inventory.set(slot, stack);
        // The stack is stored first and then trimmed, so the trim applies to the stored stack, the
        // same object the caller passed in.
        if (stack.m_41613_() > this.m_6893_()) {
            stack.m_41764_(this.m_6893_());
        }
        this.m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        // Access also requires the level to still hold this exact instance at its position, so a
        // replaced or removed entity refuses further use.
        if (this.f_58857_ != null && this.f_58857_.m_7702_(this.f_58858_) == this) {
            // Measured from the block centre, offset by 0.5 on each axis, and compared with 64.0.
            return player.m_20275_(
                    this.f_58858_.m_123341_() + 0.5,
                    this.f_58858_.m_123342_() + 0.5,
                    this.f_58858_.m_123343_() + 0.5) <= 64.0;
        }
        return false;
    }

    @Override
    public void m_6211_() {
        this.inventory.clear();
    }

    // ===== NBT =====

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Rebuilt before reading so slots absent from the tag come back empty rather than keeping
        // old items.
        this.inventory = NonNullList.m_122780_(this.m_6643_(), ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, this.inventory);
        this.treasureRevealed = tag.m_128471_("TreasureRevealed");
        this.generated = tag.m_128471_("Generated");
        this.vaultContainer = tag.m_128471_("VaultContainer");
        // Tag type 8 is required and blank strings are skipped; in either case lootTable keeps its
        // previous value.
        if (tag.m_128425_("LootTable", 8)) {
            String lootTableStr = tag.m_128461_("LootTable");
            if (!lootTableStr.isBlank()) {
                this.lootTable = new ResourceLocation(lootTableStr);
            }
        }
        if (tag.m_128441_("SlotRarities")) {
            int[] loaded = tag.m_128465_("SlotRarities");
            // Shorter arrays leave the remaining rarities unchanged; longer arrays are cut to nine
            // entries.
            System.arraycopy(loaded, 0, this.slotRarities, 0, Math.min(loaded.length, 9));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, this.inventory);
        tag.m_128379_("TreasureRevealed", this.treasureRevealed);
        tag.m_128379_("Generated", this.generated);
        tag.m_128379_("VaultContainer", this.vaultContainer);
        tag.m_128385_("SlotRarities", this.slotRarities);
        // With no loot table the key is omitted, which the load path treats as leaving the field
        // untouched.
        if (this.lootTable != null) {
            tag.m_128359_("LootTable", this.lootTable.toString());
        }
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    // ===== MenuProvider =====

    @Override
    public Component m_5446_() {
        return new TextComponent("Treasure");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int windowId, Inventory playerInv, Player player) {
        return new TreasureContainerContainer(windowId, playerInv, this, this.f_58858_);
    }

    @Nullable
    @Override
    public Packet m_183216_() {
        // Returns the same packet that getUpdatePacket builds from this entity.
        return (Packet) this.getUpdatePacket();
    }
}
