/*
 * Caches the stack in each of nine worn gear positions in one static array indexed by Slot
 * ordinal. refresh refills the array only when the HUD player or its f_19797_ value differs from
 * the last poll. With no player the array is reset to empty stacks, so stack never returns null.
 * The static helpers share, usesLeft and isBroken take any stack and never touch the cache, so
 * callers can grade a stack they got from stack.
 */
package selnenor.vault.client.hud.piece;

import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.gear.IVaultUsesItem;
import selnenor.vault.item.gear.VaultCharmItem;
import selnenor.vault.item.gear.VaultUsesHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * The nine worn gear pieces shown on the HUD (armor, magnet, trinkets, necklace and charm),
 * polled at most once per player tick.
 *
 * <p>{@link #lookUp} reaches each source by its own convention (armor slots, curio scans, the charm
 * helper), while callers read only through {@link #stack}.
 *
 * <p>{@link #share} is each piece's fullness 0→1, {@link #usesLeft} the vault uses left on an item.
 */
public final class HudWornGear {

    private HudWornGear() {
    }

    /** Share below which a piece counts as low. */
    public static final float LOW_SHARE = 0.25f;

    /** Share below which a piece counts as very low. */
    public static final float VERY_LOW_SHARE = 0.10f;

    /**
     * Tells callers which measure a slot's fullness rests on; share itself decides from the stack,
     * not from this value.
     */
    public enum Kind {
        /** Item durability: armor and the magnet. */
        DURABILITY,
        /** Vault uses: uses remaining over uses. */
        USES
    }

    public enum Slot {
        HELMET("helmet", Kind.DURABILITY),
        CHESTPLATE("chestplate", Kind.DURABILITY),
        LEGGINGS("leggings", Kind.DURABILITY),
        BOOTS("boots", Kind.DURABILITY),
        MAGNET("magnet", Kind.DURABILITY),
        TRINKET_1("trinket_1", Kind.USES),
        TRINKET_2("trinket_2", Kind.USES),
        VAULT_NECKLACE("vault_necklace", Kind.USES),
        GOD_CHARM("god_charm", Kind.USES);

        private final String moduleKey;
        private final Kind kind;

        Slot(String moduleKey, Kind kind) {
            this.moduleKey = moduleKey;
            this.kind = kind;
        }

        public String moduleKey() {
            return moduleKey;
        }

        public Kind kind() {
            return kind;
        }
    }

    private static final Slot[] SLOTS = Slot.values();

    /**
     * Filled with the empty stack up front, so reads before any player exists return empty rather
     * than null.
     */
    private static final ItemStack[] STACKS = new ItemStack[SLOTS.length];

    static {
        Arrays.fill(STACKS, ItemStack.f_41583_);
    }

    private static int refreshedAtTick = Integer.MIN_VALUE;

    private static Player refreshedFor;

    /** The piece's stack this tick; an empty stack for an empty cell. */
    public static ItemStack stack(Slot slot) {
        refresh();
        return STACKS[slot.ordinal()];
    }

    private static void refresh() {
        Player player = VaultHudPlayer.get();

        if (player == null) {
            Arrays.fill(STACKS, ItemStack.f_41583_);
            refreshedFor = null;
            return;
        }

        // Skips the lookups when this player was already polled at this f_19797_ value; a
        // different player object forces a fresh read even on the same tick.
        if (player == refreshedFor && player.f_19797_ == refreshedAtTick)
            return;

        refreshedFor = player;
        refreshedAtTick = player.f_19797_;

        for (Slot slot : SLOTS)
            STACKS[slot.ordinal()] = lookUp(player, slot);
    }

    private static ItemStack lookUp(Player player, Slot slot) {
        return switch (slot) {
            // The m_36052_ indexes run from 3 for HELMET down to 0 for BOOTS.
            case HELMET -> player.m_150109_().m_36052_(3);
            case CHESTPLATE -> player.m_150109_().m_36052_(2);
            case LEGGINGS -> player.m_150109_().m_36052_(1);
            case BOOTS -> player.m_150109_().m_36052_(0);
            // The magnet and necklace are found by item wherever they sit among curios, while
            // trinkets are found by curio slot identifier, taking index 0 of that slot type.
            case MAGNET -> firstCurio(player, ModItems.MAGNET);
            case TRINKET_1 -> curioInSlot(player, "blue_trinket");
            case TRINKET_2 -> curioInSlot(player, "red_trinket");
            case VAULT_NECKLACE -> firstCurio(player, ModItems.VAULT_NECKLACE);
            case GOD_CHARM -> VaultCharmItem.getWornCharmStack(player);
        };
    }

    private static ItemStack firstCurio(Player player, Item item) {
        List<SlotResult> slots = CuriosApi.getCuriosHelper().findCurios(player, item);
        // When several curios match, only the first returned result is shown.
        return slots.isEmpty() ? ItemStack.f_41583_ : slots.get(0).stack();
    }

    private static ItemStack curioInSlot(Player player, String identifier) {
        Optional<SlotResult> slot = CuriosApi.getCuriosHelper().findCurio(player, identifier, 0);
        return slot.map(SlotResult::stack).orElse(ItemStack.f_41583_);
    }

    /** The piece's fullness 0→1: uses remaining once a vault use is spent, durability otherwise. */
    public static float share(ItemStack stack) {
        if (stack.m_41619_())
            return 1f;

        // The uses path needs a positive use count, which also keeps the division from dividing by
        // zero, and at least one used vault. A vault-uses item with no used vaults falls through
        // to durability or 1. Example: 5 uses with 2 used vaults give (5 - 2) / 5 = 0.6.
        if (stack.m_41720_() instanceof IVaultUsesItem && VaultUsesHelper.getUses(stack) > 0
                && !VaultUsesHelper.getUsedVaults(stack).isEmpty()) {
            int uses = VaultUsesHelper.getUses(stack);
            return (float) (uses - VaultUsesHelper.getUsedVaults(stack).size()) / uses;
        }

        // Example: an m_41776_ of 100 and an m_41773_ of 25 give (100 - 25) / 100 = 0.75.
        if (stack.m_41768_())
            return (float) (stack.m_41776_() - stack.m_41773_()) / stack.m_41776_();

        return 1f;
    }

    /** Vault uses left on a vault-uses item, or -1 when the item carries no uses. */
    public static int usesLeft(ItemStack stack) {
        // Unlike share, this asks the item itself rather than VaultUsesHelper and also counts
        // items with no used vaults, so 5 uses with none used give 5.
        if (stack.m_41720_() instanceof IVaultUsesItem usesItem)
            return usesItem.getUses(stack) - usesItem.getUsedVaults(stack).size();

        return -1;
    }

    /** Whether the stack is vault gear that is broken. */
    public static boolean isBroken(ItemStack stack) {
        return stack.m_41720_() instanceof VaultGearItem gearItem && gearItem.isBroken(stack);
    }
}
