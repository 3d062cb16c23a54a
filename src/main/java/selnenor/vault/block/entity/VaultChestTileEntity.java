/*
 * Holds a vault chest's loot settings (a loot table, a rarity, a hidden flag and an item quantity
 * bonus) and rolls its loot on the server the first time a player opens it. The roll fires the
 * chest generation event first, then reads the table, version and random back from the event data.
 * It builds tiered loot, initializes it for the vault, and fires the event again afterwards.
 * Inside a vault it also lets the opener's scrap filter judge the loot. The loot then lands in
 * shuffled empty slots. The generated flag is saved with the other settings, so a chest is not
 * rolled a second time after a reload.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.core.Version;
import selnenor.vault.core.card.deck.DeckPerk;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.ChestGenerationEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.core.world.loot.generator.TieredLootTableGenerator;
import selnenor.vault.gear.scrap.ScrapFilter;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.util.LootInitialization;
import selnenor.vault.util.VaultRarity;
import selnenor.vault.util.calc.ItemQuantityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A vault loot chest. A chest placed by vault generation names a loot table; the first player to
 * open it rolls the loot (through the chest generation event, before and after) into random slots.
 * Its rarity and an item quantity bonus (from abilities) shape the roll. A hidden chest shows no
 * contents to hunters.
 */
public class VaultChestTileEntity extends ChestBlockEntity {
    /**
     * Saving writes the table under this key only when one is set; loading treats a missing key as
     * no table.
     */
    private static final String LOOT_TABLE_KEY = "LootTable";

    /**
     * Null means there is nothing to roll, and generateChestLoot returns at once.
     */
    @Nullable
    private ResourceLocation vaultLootTable;
    private boolean generated;
    private boolean hidden;
    private float itemQuantityBonus;
    private VaultRarity rarity = VaultRarity.COMMON;

    public VaultChestTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.VAULT_CHEST_TILE_ENTITY, pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, VaultChestTileEntity tile) {
        // Only runs the vanilla chest tick.
        ChestBlockEntity.m_155343_(level, pos, state, tile);
    }

    /** A chest counts as a vault chest inside a vault or while it still has loot to roll. */
    public boolean isVaultChest() {
        // A set loot table alone makes a chest count as a vault chest, even outside a vault level.
        return this.vaultLootTable != null || (this.f_58857_ != null && VaultUtils.isVaultLevel(this.f_58857_));
    }

    public boolean isGenerated() {
        return this.generated;
    }

    public boolean isLootGenerated() {
        return this.generated;
    }

    public VaultRarity getRarity() {
        return this.rarity;
    }

    public void setRarity(VaultRarity rarity) {
        this.rarity = rarity;
        this.m_6596_();
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        this.m_6596_();
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void addItemQuantityBonus(float bonus) {
        // Bonuses add up: two calls with 0.5 leave a bonus of 1.0, which joins the player's item
        // quantity when the loot is rolled.
        this.itemQuantityBonus += bonus;
        this.m_6596_();
    }

    public void setVaultLootTable(@Nullable ResourceLocation lootTable) {
        this.vaultLootTable = lootTable;
        this.m_6596_();
    }

    public boolean hasItemsLeft() {
        for (int slot = 0; slot < this.m_6643_(); slot++) {
            if (!this.m_8020_(slot).m_41619_()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_5856_(Player player) {
        // Loot is rolled only on the server and before the chest opens, so the opener sees it
        // already filled.
        if (!this.generated && player.f_19853_ instanceof ServerLevel) {
            this.generateChestLoot(player, false);
        }
        super.m_5856_(player);
    }

    /**
     * Rolls the chest's loot into empty random slots, once; force rolls again even if it was
     * rolled before. The chest generation event may change the table, version and random first;
     * in a vault the opener's scrap filter judges the gear last.
     */
    public void generateChestLoot(@Nullable Player player, boolean force) {
        // Returns without rolling when the loot was already rolled and force is not set, when no
        // table is set, or when the level is not a server level.
        if ((this.generated && !force) || this.vaultLootTable == null || !(this.f_58857_ instanceof ServerLevel level)) {
            return;
        }
        // Set before rolling, so the chest counts as rolled even if the table yields nothing.
        this.generated = true;
        Optional<Vault> vault = VaultUtils.getVault(level);
        // Outside a vault there is no saved version, so the latest one is used.
        Version version = vault.map(v -> v.get(Vault.VERSION)).orElse(Version.latest());
        // In a vault the seed is the vault seed XOR the block position's packed long, so one chest
        // in one vault rolls the same way each time; outside a vault the random is seeded from
        // nano time.
        RandomSource random = vault.map(v -> (RandomSource) JavaRandom.ofInternal(v.get(Vault.SEED) ^ this.f_58858_.m_121878_()))
                .orElse(JavaRandom.ofNanoTime());
        List<ItemStack> loot = new ArrayList<>();
        ChestGenerationEvent.Data data = CommonEvents.CHEST_LOOT_GENERATION.invoke(player, this.m_58900_(), this.f_58858_,
                this.vaultLootTable, this, loot, version, random, ChestGenerationEvent.Phase.PRE);
        // A PRE listener may have swapped the table, so the key comes from the event data; an
        // unknown key yields no tiered loot, but the POST event and the fill still run.
        LootTableKey key = VaultRegistry.LOOT_TABLE.getKey(data.getLootTable());
        if (key != null) {
            // A worn deck's chest loot perk for this chest type adds its share to the quantity and rarity.
            float perk = player == null || !(this.m_58900_().m_60734_() instanceof VaultChestBlock chest) ? 0.0F
                    : CardDeckItem.wornPerk(player, DeckPerk.Kind.CHEST_LOOT, chest.getType().name().toLowerCase(Locale.ROOT));
            // Example: a player item quantity of 0.2, a bonus of 0.5 and a perk of 0.1 give 0.8;
            // the perk is also passed to the generator on its own.
            float quantity = (player == null ? 0.0F : ItemQuantityHelper.getItemQuantity(player)) + this.itemQuantityBonus + perk;
            LootTableGenerator generator = new TieredLootTableGenerator(data.getVersion(), key, quantity, perk);
            generator.setSource(player);
            generator.generate(data.getRandom());
            generator.getItems().forEachRemaining(loot::add);
        }
        // Each stack is initialized with the same vault, position and random that the roll used.
        vault.ifPresent(v -> loot.replaceAll(stack -> LootInitialization.initializeVaultLoot(stack, v, this.f_58858_, data.getRandom())));
        CommonEvents.CHEST_LOOT_GENERATION.invoke(player, this.m_58900_(), this.f_58858_, data.getLootTable(), this, loot,
                data.getVersion(), data.getRandom(), ChestGenerationEvent.Phase.POST);
        // The scrap filter applies only to a server player inside a vault, and only after the POST
        // event.
        if (player instanceof ServerPlayer serverPlayer && vault.isPresent()) {
            ScrapFilter.judgeInPlace(serverPlayer, loot);
        }
        this.fill(loot);
        this.m_6596_();
    }

    private void fill(List<ItemStack> loot) {
        List<Integer> free = new ArrayList<>();
        for (int slot = 0; slot < this.m_6643_(); slot++) {
            if (this.m_8020_(slot).m_41619_()) {
                free.add(slot);
            }
        }
        // Shuffling the empty slot indices scatters the loot, while stacks already in the chest
        // stay where they are.
        Collections.shuffle(free);
        int next = 0;
        for (ItemStack stack : loot) {
            // Empty stacks are skipped without using up a slot, and once every free slot is taken
            // the rest of the loot is not placed.
            if (stack.m_41619_() || next >= free.size()) {
                continue;
            }
            this.m_6836_(free.get(next++), stack);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.vaultLootTable = tag.m_128441_(LOOT_TABLE_KEY) ? new ResourceLocation(tag.m_128461_(LOOT_TABLE_KEY)) : null;
        this.generated = tag.m_128471_("Generated");
        this.hidden = tag.m_128471_("Hidden");
        this.itemQuantityBonus = tag.m_128457_("ItemQuantityBonus");
        // A missing rarity falls back to common; a saved name that is not a VaultRarity constant
        // makes valueOf throw.
        this.rarity = tag.m_128441_("Rarity") ? VaultRarity.valueOf(tag.m_128461_("Rarity")) : VaultRarity.COMMON;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (this.vaultLootTable != null) {
            tag.m_128359_(LOOT_TABLE_KEY, this.vaultLootTable.toString());
        }
        tag.m_128379_("Generated", this.generated);
        tag.m_128379_("Hidden", this.hidden);
        tag.m_128350_("ItemQuantityBonus", this.itemQuantityBonus);
        tag.m_128359_("Rarity", this.rarity.name());
    }
}
