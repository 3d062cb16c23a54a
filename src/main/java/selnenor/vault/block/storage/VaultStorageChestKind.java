package selnenor.vault.block.storage;

import com.google.common.base.Suppliers;

import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.tool.JewelItem;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Each kind fixes its slot count, stacks per slot, accepted items and traits. Every slot count
 * here is a multiple of 9, which getRowCount relies on.
 */
public enum VaultStorageChestKind {

    HARDENED(27, 8,
            VaultStorageChestKind::acceptsAnything,
            Trait.BLAST_PROOF, Trait.UPGRADES_SMALLER_CHESTS),
    WOODEN(27, 16,
            VaultStorageChestKind::acceptsAnything,
            Trait.UPGRADES_SMALLER_CHESTS),
    FLESH(27, 32,
            VaultStorageChestKind::acceptsAnything,
            Trait.EATS_WHAT_DOES_NOT_FIT, Trait.UPGRADES_SMALLER_CHESTS),
    LIVING(27, 64,
            VaultStorageChestKind::acceptsAnything,
            Trait.UPGRADES_SMALLER_CHESTS, Trait.SLOT_FILTER),
    /**
     * GILDED and ORNATE lack UPGRADES_SMALLER_CHESTS, so they never replace another chest and are
     * never replaced.
     */
    GILDED(54, 1,
            VaultStorageChestKind::isJewel,
            Trait.SEARCHABLE, Trait.DEPOSIT_ALL, Trait.SORTABLE),
    ORNATE(54, 1,
            VaultStorageChestKind::isVaultGearOtherThanJewel,
            Trait.SEARCHABLE, Trait.DEPOSIT_ALL, Trait.SORTABLE),
    TREASURE(54, 64,
            VaultStorageChestKind::acceptsAnything,
            Trait.UPGRADES_SMALLER_CHESTS, Trait.SLOT_FILTER),
    /**
     * ENIGMA lacks UPGRADES_SMALLER_CHESTS, so an upgrade never places or removes it.
     */
    ENIGMA(54, 64,
            VaultStorageChestKind::acceptsAnything,
            Trait.LINKED_TO_PLAYER, Trait.SLOT_FILTER),
    GREED(54, 256,
            VaultStorageChestKind::acceptsAnything,
            Trait.UPGRADES_SMALLER_CHESTS, Trait.SLOT_FILTER);

    /**
     * The traits of a storage chest kind influence how a chest of the kind works under various
     * circumstances.
     */
    public enum Trait {
        /**
         * The chest resists explosions.
         */
        BLAST_PROOF,
        /**
         * Items that do not fit get deleted.
         */
        EATS_WHAT_DOES_NOT_FIT,
        /**
         * The chest has a search bar.
         */
        SEARCHABLE,
        /**
         * Every player can access their own chest with the given kind.
         */
        LINKED_TO_PLAYER,
        /**
         * The chest can upgrade smaller chests by replacing them in the world.
         */
        UPGRADES_SMALLER_CHESTS,
        /**
         * The slots of the chest can be locked for certain items.
         */
        SLOT_FILTER,
        /**
         * Adds a button for depositing all the items in a player's inventory into the chest.
         */
        DEPOSIT_ALL,
        /**
         * Adds a button for sorting the items.
         */
        SORTABLE
    }

    /**
     * Memoized so the ModBlocks fields are read at the first lookup, not when the enum
     * initializes. Map.of throws on a null or duplicate key when the map is built.
     */
    private static final Supplier<Map<Block,VaultStorageChestKind>> KIND_BY_CHEST_BLOCK =
            Suppliers.memoize(() -> Map.of(
                    ModBlocks.HARDENED_CHEST, HARDENED,
                    ModBlocks.WOODEN_CHEST, WOODEN,
                    ModBlocks.FLESH_CHEST, FLESH,
                    ModBlocks.LIVING_CHEST, LIVING,
                    ModBlocks.GILDED_CHEST, GILDED,
                    ModBlocks.ORNATE_CHEST, ORNATE,
                    ModBlocks.TREASURE_CHEST, TREASURE,
                    ModBlocks.ENIGMA_CHEST, ENIGMA,
                    ModBlocks.GREED_STORAGE_CHEST, GREED
            ));

    private final int slotCount;
    private final int stacksPerSlot;
    private final Predicate<ItemStack> acceptedItems;
    private final Set<Trait> traits;

    VaultStorageChestKind(int slotCount, int stacksPerSlot, Predicate<ItemStack> acceptedItems, Trait... traits) {
        this.slotCount = slotCount;
        this.stacksPerSlot = stacksPerSlot;
        this.acceptedItems = acceptedItems;
        // EnumSet.of needs at least one element, so an empty trait list takes noneOf. Passing
        // traits[0] again as part of the rest is harmless because the set drops duplicates.
        this.traits = traits.length == 0 ? EnumSet.noneOf(Trait.class) : EnumSet.of(traits[0], traits);
    }

    public static Optional<VaultStorageChestKind> forChestBlock(Block block) {
        // Blocks that are not storage chests give an empty Optional.
        return Optional.ofNullable(KIND_BY_CHEST_BLOCK.get().get(block));
    }

    public int getSlotCount() {
        return this.slotCount;
    }

    public int getRowCount() {
        // Integer division: 27 slots give 3 rows, 54 give 6.
        return this.slotCount / 9;
    }

    public int getStacksPerSlot() {
        return this.stacksPerSlot;
    }

    public int getMaxCountInSlot(ItemStack stack) {
        // stacksPerSlot times the item's m_41741_() value. For GREED with a value of 64 that is
        // 256 * 64 = 16384.
        return this.stacksPerSlot * stack.m_41741_();
    }

    public boolean accepts(ItemStack stack) {
        return this.acceptedItems.test(stack);
    }

    public boolean has(Trait trait) {
        return this.traits.contains(trait);
    }

    /**
     * Tells whether a chest of {@code placedKind} can be upgraded to a chest of {@code this} kind.
     *
     * @param placedKind Kind of the currently placed chest
     * @return whether {@code this} kind is an upgrade for {@code placedKind}
     */
    public boolean canReplace(VaultStorageChestKind placedKind) {
        // Both kinds need the trait, a kind never replaces itself, and neither dimension may
        // shrink. TREASURE (54 x 64) replaces LIVING (27 x 64), but LIVING cannot replace
        // TREASURE.
        return this != placedKind
                && this.has(Trait.UPGRADES_SMALLER_CHESTS)
                && placedKind.has(Trait.UPGRADES_SMALLER_CHESTS)
                && this.slotCount >= placedKind.slotCount
                && this.stacksPerSlot >= placedKind.stacksPerSlot;
    }

    private static boolean acceptsAnything(ItemStack stack) {
        return true;
    }

    private static boolean isJewel(ItemStack stack) {
        return stack.m_41720_() instanceof JewelItem;
    }

    private static boolean isVaultGearOtherThanJewel(ItemStack stack) {
        // Jewels are left out so that ORNATE and GILDED accept disjoint items.
        return stack.m_41720_() instanceof VaultGearItem && !(stack.m_41720_() instanceof JewelItem);
    }
}
