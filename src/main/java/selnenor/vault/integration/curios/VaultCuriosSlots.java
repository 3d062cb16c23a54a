/*
 * Defines the vault's Curios slot types and registers them (all but the legacy trinket) with Curios through inter-mod
 * messages. It also works out which vault slot type a stack belongs to and decides whether a stack
 * may enter a given slot. findVaultSlotIdentifier is the core: judge, fitsSlotType and
 * tryPlaceInVaultSlot all depend on its answer. Retired slot types accept nothing, and the blue
 * and red trinket types accept each other's items. registerSlotTypes must be called from the
 * inter-mod enqueue phase so Curios receives the messages.
 */
package selnenor.vault.integration.curios;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.CoinPouchItem;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.MagnetItem;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.item.gear.TrinketItem;
import selnenor.vault.item.gear.VaultCharmItem;
import selnenor.vault.item.gear.VaultNecklaceItem;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotTypeMessage;
import top.theillusivec4.curios.api.event.CurioEquipEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

@Mod.EventBusSubscriber
public final class VaultCuriosSlots {
    public static final String POUCH = "vault_pouch";
    public static final String BLUE_TRINKET = "blue_trinket";
    public static final String RED_TRINKET = "red_trinket";
    public static final String COMPASS = "compass";
    /**
     * Still counts as a vault slot type through VAULT_SLOT_IDENTIFIERS, but it is never registered
     * and has no icon.
     */
    private static final String LEGACY_TRINKET = "trinket";
    public static final String NETWORK_GRID = "network_grid";
    public static final String BATTERY = "battery";

    /**
     * Every registered vault slot type shares this priority; the network grid and battery types
     * get their own values.
     */
    private static final int VAULT_SLOT_PRIORITY = 300;
    private static final int NETWORK_GRID_PRIORITY = 210;
    private static final int BATTERY_PRIORITY = 215;

    private static final ResourceLocation GENERIC_CURIO_SLOT_ICON =
        ResourceLocation.fromNamespaceAndPath("curios", "item/empty_curio_slot");

    public static final ResourceLocation PET_SLOT_ICON = VaultMod.id("gui/slot/curios/pet_slot");
    public static final ResourceLocation MAGNET_SLOT_ICON = VaultMod.id("gui/slot/curios/magnet_slot");
    public static final ResourceLocation PENDANT_SLOT_ICON = VaultMod.id("gui/slot/curios/pendant_slot");
    public static final ResourceLocation CHARM_SLOT_ICON = VaultMod.id("gui/slot/curios/charm_slot");
    public static final ResourceLocation TRINKET_SLOT_ICON = VaultMod.id("gui/slot/curios/trinket_slot");
    public static final ResourceLocation DECK_SLOT_ICON = VaultMod.id("gui/slot/curios/deck_slot");
    public static final ResourceLocation COMPASS_SLOT_ICON = VaultMod.id("gui/slot/curios/vault_compass");
    public static final ResourceLocation POUCH_SLOT_ICON = VaultMod.id("gui/slot/curios/pouch_slot");
    public static final ResourceLocation POTION_SLOT_ICON = VaultMod.id("gui/slot/curios/potion_slot");

    /** Order in which curio tags are matched in {@link #findVaultSlotIdentifier}. */
    private static final List<String> VAULT_SLOT_IDENTIFIERS = List.of(
        "vault_charm",
        BLUE_TRINKET,
        RED_TRINKET,
        LEGACY_TRINKET,
        "deck",
        "vault_pendant",
        COMPASS,
        POUCH,
        "vault_magnet",
        "vault_pet",
        "vault_potion"
    );

    /** Slot types that no item may be placed in. */
    private static final Set<String> RETIRED_SLOT_IDENTIFIERS = Set.of(
        COMPASS
    );

    /**
     * Ten pairs is the most any Map.of overload takes, so an eleventh entry needs Map.ofEntries.
     * The legacy trinket, network grid and battery types have no entry here.
     */
    private static final Map<String, ResourceLocation> SLOT_ICONS = Map.of(
        "vault_pet", PET_SLOT_ICON,
        "vault_magnet", MAGNET_SLOT_ICON,
        "vault_pendant", PENDANT_SLOT_ICON,
        "vault_charm", CHARM_SLOT_ICON,
        BLUE_TRINKET, TRINKET_SLOT_ICON,
        RED_TRINKET, TRINKET_SLOT_ICON,
        "deck", DECK_SLOT_ICON,
        COMPASS, COMPASS_SLOT_ICON,
        POUCH, POUCH_SLOT_ICON,
        "vault_potion", POTION_SLOT_ICON
    );

    private VaultCuriosSlots() {
    }

    /**
     * Only the card deck slot has an unlock level.
     */
    public static OptionalInt findUnlockLevel(String identifier) {
        if ("deck".equals(identifier)) {
            // The level is read from the config on each call, so config changes are reflected
            // without caching.
            return OptionalInt.of(ModConfigs.CARD_DECK.getMinimumDeckLevel());
        }
        return OptionalInt.empty();
    }

    public static Optional<ResourceLocation> findSlotIcon(String identifier) {
        return Optional.ofNullable(SLOT_ICONS.get(identifier));
    }

    /**
     * The possible outcomes of checking whether a stack may go into a Curios slot;
     * {@link #CURIOS_DECIDES} leaves the decision to Curios.
     */
    public enum SlotVerdict {
        ALLOWED,
        REFUSED,
        CURIOS_DECIDES
    }

    public static void registerSlotTypes(InterModEnqueueEvent event) {
        // Every vault type with an icon is registered here; the legacy trinket type is not.
        registerVaultSlotType("vault_pet");
        registerVaultSlotType("vault_magnet");
        registerVaultSlotType("vault_pendant");
        registerVaultSlotType("vault_charm");
        registerVaultSlotType(POUCH);
        registerVaultSlotType("vault_potion");
        registerVaultSlotType(BLUE_TRINKET);
        registerVaultSlotType(RED_TRINKET);
        registerVaultSlotType("deck");
        registerVaultSlotType(COMPASS);
        registerSlotType(NETWORK_GRID, NETWORK_GRID_PRIORITY, GENERIC_CURIO_SLOT_ICON);
        registerSlotType(BATTERY, BATTERY_PRIORITY, GENERIC_CURIO_SLOT_ICON);
    }

    /**
     * Fails loudly instead of registering a slot without an icon.
     */
    private static void registerVaultSlotType(String identifier) {
        // An identifier missing from SLOT_ICONS throws during registration.
        ResourceLocation icon = findSlotIcon(identifier)
            .orElseThrow(() -> new IllegalStateException("No slot icon for VH Curios slot " + identifier));
        registerSlotType(identifier, VAULT_SLOT_PRIORITY, icon);
    }

    private static void registerSlotType(String identifier, int priority, ResourceLocation icon) {
        // Curios calls the supplier when it processes the message; every type registered here gets
        // exactly one slot.
        InterModComms.sendTo("curios", "register_type",
            () -> new SlotTypeMessage.Builder(identifier)
                .priority(priority)
                .size(1)
                .icon(icon)
                .build()
        );
    }

    /**
     * Whether the slot type is one of the vault's own; such slots accept only stacks that
     * {@link #fitsSlotType} allows.
     */
    public static boolean isVaultSlotType(String identifier) {
        // Includes the legacy trinket and the retired compass type, but not network_grid or
        // battery.
        return VAULT_SLOT_IDENTIFIERS.contains(identifier);
    }

    /** Retired slot types accept nothing. */
    public static boolean isRetiredSlotType(String identifier) {
        return RETIRED_SLOT_IDENTIFIERS.contains(identifier);
    }

    public static Optional<String> findVaultSlotIdentifier(ItemStack stack) {
        // An empty stack belongs to no slot type, so judge refuses it for vault slots and lets
        // Curios decide for others.
        if (stack.m_41619_()) return Optional.empty();

        Item item = stack.m_41720_();
        // Class checks run in this order before any tag lookup. A trinket's identifier comes from
        // the stack and is returned as is, without checking it against the known types.
        if (item instanceof TrinketItem) return TrinketItem.getSlotIdentifier(stack);
        // Charm status is decided from the stack, not from the item class.
        if (VaultCharmItem.isCharm(stack)) return Optional.of("vault_charm");
        if (item instanceof CardDeckItem) return Optional.of("deck");
        if (item instanceof VaultNecklaceItem) return Optional.of("vault_pendant");
        if (item instanceof MagnetItem) return Optional.of("vault_magnet");
        if (item instanceof CompanionItem) return Optional.of("vault_pet");
        if (item instanceof CoinPouchItem) return Optional.of(POUCH);
        if (item instanceof BottleItem) return Optional.of("vault_potion");

        // Other items fall back to their curio tags, matched in list order with retired types
        // skipped. An item tagged "deck" and "vault_potion" gets "deck"; one tagged only "compass"
        // gets nothing.
        Set<String> curioTags = CuriosApi.getCuriosHelper().getCurioTags(item);
        return VAULT_SLOT_IDENTIFIERS.stream()
            .filter(identifier -> !isRetiredSlotType(identifier))
            .filter(curioTags::contains)
            .findFirst();
    }

    /**
     * Vault items are refused by non-vault slots; for other items in non-vault slots Curios decides.
     */
    public static SlotVerdict judge(String slotIdentifier, ItemStack stack) {
        // The retired check comes first, so a compass slot refuses even a stack that would
        // otherwise fit it.
        if (isRetiredSlotType(slotIdentifier)) return SlotVerdict.REFUSED;

        Optional<String> vaultSlot = findVaultSlotIdentifier(stack);

        if (isVaultSlotType(slotIdentifier)) {
            // A red trinket put into a blue_trinket slot is ALLOWED, because fitsSlotType treats
            // the two trinket types as one.
            return fitsSlotType(stack, slotIdentifier) ? SlotVerdict.ALLOWED : SlotVerdict.REFUSED;
        }

        // A magnet offered to network_grid is REFUSED; an item with no vault slot type leaves the
        // choice to Curios.
        return vaultSlot.isPresent() ? SlotVerdict.REFUSED : SlotVerdict.CURIOS_DECIDES;
    }

    /** A stack offered to a curio slot gets the slot's verdict; CURIOS_DECIDES leaves the result alone. */
    @SubscribeEvent
    public static void onCurioEquip(CurioEquipEvent event) {
        SlotVerdict verdict = judge(event.getSlotContext().identifier(), event.getStack());
        if (verdict != SlotVerdict.CURIOS_DECIDES) {
            event.setResult(verdict == SlotVerdict.ALLOWED ? Event.Result.ALLOW : Event.Result.DENY);
        }
    }

    public static boolean isTrinketSlot(String identifier) {
        return BLUE_TRINKET.equals(identifier) || RED_TRINKET.equals(identifier);
    }

    public static boolean fitsSlotType(ItemStack stack, String slotIdentifier) {
        // "blue_trinket" against "red_trinket" gives true, "deck" against "vault_charm" gives
        // false, and a stack with no vault slot type always gives false.
        return findVaultSlotIdentifier(stack).filter(
            vaultSlot -> vaultSlot.equals(slotIdentifier)
                || (isTrinketSlot(vaultSlot) && isTrinketSlot(slotIdentifier))
        ).isPresent();
    }

    /**
     * Places a vault item into the first empty slot of its own slot type.
     */
    public static boolean tryPlaceInVaultSlot(ICuriosItemHandler curios, ItemStack stack) {
        Optional<String> vaultSlot = findVaultSlotIdentifier(stack);
        if (vaultSlot.isEmpty()) return false;

        // The stack's own slot type is tried first; only trinkets get a second try in the other
        // trinket type.
        if (tryPlaceInSlotType(curios, vaultSlot.get(), stack)) return true;
        if (!isTrinketSlot(vaultSlot.get())) return false;

        // A trinket may also go into the other trinket slot type.
        String otherTrinketSlot = BLUE_TRINKET.equals(vaultSlot.get()) ? RED_TRINKET : BLUE_TRINKET;
        return tryPlaceInSlotType(curios, otherTrinketSlot, stack);
    }

    private static boolean tryPlaceInSlotType(ICuriosItemHandler curios, String slotIdentifier, ItemStack stack) {
        // A player without a handler for this slot type gets false, with nothing placed.
        Optional<IDynamicStackHandler> slotTypeStacks = curios.getStacksHandler(slotIdentifier)
            .map(ICurioStacksHandler::getStacks);
        if (slotTypeStacks.isEmpty()) return false;

        IDynamicStackHandler stacks = slotTypeStacks.get();
        // The first empty slot takes the stack; occupied slots are never replaced, and if all are
        // full the result is false.
        for (int slot = 0; slot < stacks.getSlots(); slot++) {
            if (stacks.getStackInSlot(slot).m_41619_()) {
                stacks.setStackInSlot(slot, stack);
                return true;
            }
        }
        return false;
    }
}
