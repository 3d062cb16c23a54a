/*
 * Places the inventory menu's vanilla slots and its vault equipment slots for a chosen style, and
 * records which style each player uses. Vanilla slots 1–4 and 9–45 are moved by index range to
 * either the default or the vanilla coordinates, while 0 and 5–8 are never touched.
 * addEquipmentSlots appends ten equipment slots in EQUIPMENT_SPOTS order.
 * findFirstEquipmentSlotIndex and quickMoveIntoEquipment then treat them as one contiguous run
 * starting after index 45. Styles live in a single volatile field when f_19853_.f_46443_ is true
 * and in a UUID-keyed concurrent map otherwise, and placeEquipmentSlotForStyle positions each slot
 * from that style.
 */
package selnenor.vault.container;

import selnenor.vault.container.slot.MovableSlotPosition;
import selnenor.vault.container.slot.VaultEquipmentSlot;
import selnenor.vault.mixin.AccessorAbstractContainerMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Lays out the player inventory menu's vanilla slots and its vault equipment slots for each
 * {@link InventoryLayoutStyle}.
 */
public final class VaultInventoryLayout {

    /**
     * 18 pixels, one slot row, taller than vanilla, matching how the default main inventory (102
     * vs 84) and hotbar (160 vs 142) sit one row lower.
     */
    public static final int SCREEN_HEIGHT = 184;
    public static final int VANILLA_SCREEN_HEIGHT = 166;
    /**
     * 5 pixels right of vanilla, the same shift as the crafting grid (103 vs 98).
     */
    public static final int CRAFTING_TITLE_X = 102;
    public static final int VANILLA_CRAFTING_TITLE_X = 97;

    /**
     * Coordinate at which slots without a place are parked off screen.
     */
    public static final int OFF_SCREEN_POSITION = -2000;
    public static final int PLAYER_MODEL_CENTER_X = 52;
    public static final int PLAYER_MODEL_FEET_Y = 75;

    /**
     * The paper-doll frame around the player model.
     */
    public static final int DOLL_FRAME_X = 25;
    public static final int DOLL_FRAME_Y = 7;
    public static final int DOLL_FRAME_WIDTH = 54;
    public static final int DOLL_FRAME_HEIGHT = 72;

    public static final int RECIPE_BUTTON_X = 109;
    public static final int RECIPE_BUTTON_Y = 58;

    /** Where the compact style places its remaining equipment slot. */
    public static final int COMPACT_RECIPE_BOOK_SLOT_X = RECIPE_BUTTON_X - 3;
    public static final int COMPACT_RECIPE_BOOK_SLOT_Y = RECIPE_BUTTON_Y + 4;

    /**
     * Inventory menu slot indices: 1 - 4 crafting grid, 9 - 35 main inventory, 36 - 44 hotbar,
     * 45 offhand. 0 (result) and 5 - 8 (armour) stay put.
     */
    private static final int FIRST_CRAFTING_SLOT_INDEX = 1;
    private static final int LAST_CRAFTING_SLOT_INDEX = 4;
    private static final int FIRST_MAIN_INVENTORY_SLOT_INDEX = 9;
    private static final int FIRST_HOTBAR_SLOT_INDEX = 36;
    private static final int LAST_HOTBAR_SLOT_INDEX = 44;
    private static final int OFFHAND_SLOT_INDEX = 45;

    /**
     * Slot coordinates for the default layout and their vanilla counterparts.
     */
    private static final int CRAFTING_GRID_X = 103;
    private static final int VANILLA_CRAFTING_GRID_X = 98;
    private static final int CRAFTING_GRID_Y = 18;
    private static final int MAIN_INVENTORY_X = 8;
    private static final int MAIN_INVENTORY_Y = 102;
    private static final int VANILLA_MAIN_INVENTORY_Y = 84;
    private static final int HOTBAR_Y = 160;
    private static final int VANILLA_HOTBAR_Y = 142;
    public static final int OFFHAND_X = 80;
    public static final int VANILLA_OFFHAND_X = 77;
    public static final int OFFHAND_Y = 62;
    private static final int SLOT_SIZE = 18;
    private static final int SLOTS_PER_ROW = 9;
    private static final int CRAFTING_GRID_WIDTH = 2;

    /**
     * List order is the registration order, so it fixes the equipment slots' relative menu
     * indices; the list has ten entries, and quickMoveIntoEquipment uses its size as the length of
     * the equipment range.
     */
    public static final List<EquipmentSpot> EQUIPMENT_SPOTS = List.of(
            // Right column.
            new EquipmentSpot("vault_charm", 80, 8),
            new EquipmentSpot("blue_trinket", 80, 26),
            new EquipmentSpot("red_trinket", 80, 44),
            // Bottom row, left to right.
            new EquipmentSpot("deck", 8, 80),
            new EquipmentSpot("vault_pendant", 26, 80),
            new EquipmentSpot("compass", 44, 80),
            new EquipmentSpot("vault_pouch", 62, 80),
            new EquipmentSpot("vault_magnet", 80, 80),
            new EquipmentSpot("vault_pet", 103, 80),
            new EquipmentSpot("vault_potion", 121, 80)
    );

    /**
     * Equipment slots that keep a place in the inventory in the compact style.
     */
    public static final List<EquipmentSpot> COMPACT_EQUIPMENT_SPOTS = List.of(
            new EquipmentSpot("vault_potion", COMPACT_RECIPE_BOOK_SLOT_X, COMPACT_RECIPE_BOOK_SLOT_Y)
    );

    /**
     * Derived from EQUIPMENT_SPOTS so hasEquipmentSlot accepts exactly the identifiers that get a
     * slot.
     */
    private static final Set<String> EQUIPMENT_IDENTIFIERS = EQUIPMENT_SPOTS.stream()
            .map(EquipmentSpot::curiosIdentifier)
            .collect(Collectors.toUnmodifiableSet());

    /**
     * Entries remain until forgetServerPlayerStyle; getStyle falls back to DEFAULT for any player
     * never set or already forgotten.
     */
    private static final Map<UUID, InventoryLayoutStyle> SERVER_PLAYER_STYLES = new ConcurrentHashMap<>();
    private static volatile InventoryLayoutStyle localPlayerStyle = InventoryLayoutStyle.DEFAULT;

    private VaultInventoryLayout() {
    }

    /**
     * Client: the local player's style. Server: the style recorded for the player, or the default.
     */
    public static InventoryLayoutStyle getStyle(Player player) {
        // When f_19853_.f_46443_ is true the one local style is returned whatever player is
        // passed.
        if (player.f_19853_.f_46443_) {
            return localPlayerStyle;
        }

        return SERVER_PLAYER_STYLES.getOrDefault(player.m_142081_(), InventoryLayoutStyle.DEFAULT);
    }

    public static void setLocalPlayerStyle(InventoryLayoutStyle style) {
        localPlayerStyle = style;
    }

    public static void setServerPlayerStyle(UUID playerId, InventoryLayoutStyle style) {
        SERVER_PLAYER_STYLES.put(playerId, style);
    }

    public static void forgetServerPlayerStyle(UUID playerId) {
        SERVER_PLAYER_STYLES.remove(playerId);
    }

    public record EquipmentSpot(String curiosIdentifier, int x, int y) {
    }

    /**
     * Moves the vanilla slots to the default layout and registers the vault equipment slots.
     */
    public static void arrangeMenu(AbstractContainerMenu menu, Player player) {
        moveVanillaSlots(menu);
        addEquipmentSlots(menu, player);
    }

    /**
     * Places {@code menu}'s vanilla slots and its {@link VaultEquipmentSlot}s for {@code style},
     * without registering or unregistering anything.
     */
    public static void applyStyleToInventoryMenu(AbstractContainerMenu menu, InventoryLayoutStyle style) {
        // Compact restores vanilla coordinates; any other style uses the default ones.
        if (style.isCompact()) {
            moveVanillaSlotsBack(menu);
        }
        else {
            moveVanillaSlots(menu);
        }

        for (Slot slot : menu.f_38839_) {
            if (slot instanceof VaultEquipmentSlot vaultEquipmentSlot) {
                placeEquipmentSlotForStyle(vaultEquipmentSlot, style);
            }
        }
    }

    public static void placeEquipmentSlotForStyle(VaultEquipmentSlot equipmentSlot, InventoryLayoutStyle style) {
        Optional<EquipmentSpot> spot = style.isCompact()
                ? findCompactEquipmentSpot(equipmentSlot.getCuriosIdentifier())
                : findEquipmentSpot(equipmentSlot.getCuriosIdentifier());

        // A default-style slot without a spot keeps its current position; only the compact style
        // parks unlisted slots. Example: compact "compass" goes to (-2000, -2000), compact
        // "vault_potion" to (106, 62).
        if (spot.isPresent()) {
            equipmentSlot.moveOrigin(spot.get().x(), spot.get().y());
        }
        else if (style.isCompact()) {
            // A slot the compact style has no place for is parked off screen.
            equipmentSlot.moveOrigin(OFF_SCREEN_POSITION, OFF_SCREEN_POSITION);
        }
    }

    public static Optional<EquipmentSpot> findCompactEquipmentSpot(String curiosIdentifier) {
        return COMPACT_EQUIPMENT_SPOTS.stream()
                .filter(spot -> spot.curiosIdentifier().equals(curiosIdentifier))
                .findFirst();
    }

    /**
     * Whether the slot keeps a place in the inventory in the compact style.
     */
    public static boolean staysInCompactInventory(String curiosIdentifier) {
        return findCompactEquipmentSpot(curiosIdentifier).isPresent();
    }

    public static void moveVanillaSlots(AbstractContainerMenu menu) {
        placeVanillaSlots(menu, CRAFTING_GRID_X, MAIN_INVENTORY_Y, HOTBAR_Y, OFFHAND_X);
    }

    /**
     * Restores the vanilla coordinates of the crafting grid, main inventory, hotbar and offhand.
     */
    public static void moveVanillaSlotsBack(AbstractContainerMenu menu) {
        placeVanillaSlots(menu, VANILLA_CRAFTING_GRID_X, VANILLA_MAIN_INVENTORY_Y, VANILLA_HOTBAR_Y,
                VANILLA_OFFHAND_X);
    }

    /**
     * Requires at least 46 slots because index 45 is read; indices 5–8 match no branch and stay
     * put. Example: index 4 gives gridIndex 3, gridX 1, gridY 1, so x = craftingGridX + 18, y =
     * 36; index 20 gives column 2, row 1, so x = 44, y = mainInventoryY + 18.
     */
    private static void placeVanillaSlots(AbstractContainerMenu menu,
                                          int craftingGridX, int mainInventoryY, int hotbarY, int offhandX) {
        for (int index = FIRST_CRAFTING_SLOT_INDEX; index <= OFFHAND_SLOT_INDEX; ++index) {
            Slot slot = menu.f_38839_.get(index);

            if (index <= LAST_CRAFTING_SLOT_INDEX) {
                int gridIndex = index - FIRST_CRAFTING_SLOT_INDEX;
                int gridX = gridIndex % CRAFTING_GRID_WIDTH;
                int gridY = gridIndex / CRAFTING_GRID_WIDTH;

                placeSlot(slot, craftingGridX + gridX * SLOT_SIZE, CRAFTING_GRID_Y + gridY * SLOT_SIZE);
            }
            else if (index >= FIRST_HOTBAR_SLOT_INDEX && index <= LAST_HOTBAR_SLOT_INDEX) {
                int column = index - FIRST_HOTBAR_SLOT_INDEX;
                placeSlot(slot, MAIN_INVENTORY_X + column * SLOT_SIZE, hotbarY);
            }
            else if (index >= FIRST_MAIN_INVENTORY_SLOT_INDEX && index < FIRST_HOTBAR_SLOT_INDEX) {
                int inventoryIndex = index - FIRST_MAIN_INVENTORY_SLOT_INDEX;
                int column = inventoryIndex % SLOTS_PER_ROW;
                int row = inventoryIndex / SLOTS_PER_ROW;

                placeSlot(slot, MAIN_INVENTORY_X + column * SLOT_SIZE, mainInventoryY + row * SLOT_SIZE);
            }
            else if (index == OFFHAND_SLOT_INDEX) {
                placeSlot(slot, offhandX, OFFHAND_Y);
            }
        }
    }

    /**
     * Registers the vault equipment slots on {@code menu} through
     * {@link AccessorAbstractContainerMenu#invokeAddSlot}. Returned in {@link #EQUIPMENT_SPOTS} order.
     */
    public static List<VaultEquipmentSlot> addEquipmentSlots(AbstractContainerMenu menu, Player player) {
        // The cast throws if the menu does not implement AccessorAbstractContainerMenu.
        AccessorAbstractContainerMenu menuAccess = (AccessorAbstractContainerMenu) menu;
        List<VaultEquipmentSlot> equipmentSlots = new ArrayList<>();

        // Slots are added one after another, which keeps them contiguous for the range used in
        // quickMoveIntoEquipment.
        for (EquipmentSpot spot : EQUIPMENT_SPOTS) {
            VaultEquipmentSlot equipmentSlot = new VaultEquipmentSlot(player, spot.curiosIdentifier(), spot.x(), spot.y());
            menuAccess.invokeAddSlot(equipmentSlot);
            equipmentSlots.add(equipmentSlot);
        }

        return equipmentSlots;
    }

    public static Optional<EquipmentSpot> findEquipmentSpot(String curiosIdentifier) {
        return EQUIPMENT_SPOTS.stream()
                .filter(spot -> spot.curiosIdentifier().equals(curiosIdentifier))
                .findFirst();
    }

    public static boolean hasEquipmentSlot(String curiosIdentifier, int slotIndexInType) {
        // Only the first slot of each listed type counts, so each identifier has at most one
        // equipment slot.
        return slotIndexInType == 0 && EQUIPMENT_IDENTIFIERS.contains(curiosIdentifier);
    }

    /**
     * Index of the first vault equipment slot after the vanilla slots.
     */
    public static OptionalInt findFirstEquipmentSlotIndex(AbstractContainerMenu menu) {
        // The search starts right after the offhand, so equipment slots are expected after all
        // vanilla slots.
        for (int index = OFFHAND_SLOT_INDEX + 1; index < menu.f_38839_.size(); ++index) {
            if (menu.f_38839_.get(index) instanceof VaultEquipmentSlot) {
                return OptionalInt.of(index);
            }
        }

        return OptionalInt.empty();
    }

    /**
     * Shift-click from the main inventory, hotbar or offhand into the vault equipment slots.
     * Empty result = the caller's normal handling applies.
     */
    public static Optional<ItemStack> quickMoveIntoEquipment(AbstractContainerMenu menu, Player player, int index) {
        // Compact style hides most equipment slots, so shift-clicks there are left to the caller.
        if (getStyle(player).isCompact()) {
            return Optional.empty();
        }

        OptionalInt firstEquipmentSlotIndex = findFirstEquipmentSlotIndex(menu);
        // Only main inventory, hotbar and offhand sources (9–45) are handled here.
        if (firstEquipmentSlotIndex.isEmpty() || index < FIRST_MAIN_INVENTORY_SLOT_INDEX || index > OFFHAND_SLOT_INDEX) {
            return Optional.empty();
        }

        Slot slot = menu.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return Optional.empty();
        }

        ItemStack stack = slot.m_7993_();
        ItemStack stackBeforeMove = stack.m_41777_();

        int firstIndex = firstEquipmentSlotIndex.getAsInt();
        // The end index is exclusive, covering firstIndex through firstIndex + 9 for the ten
        // equipment slots.
        boolean moved = ((AccessorAbstractContainerMenu) menu).invokeMoveItemStackTo(
                stack,
                firstIndex,
                firstIndex + EQUIPMENT_SPOTS.size(),
                false
        );

        if (!moved) {
            return Optional.empty();
        }

        // Mirrors the container's own quick-move: clear a fully moved source, otherwise mark it
        // changed, then notify through m_142406_.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        }
        else {
            slot.m_6654_();
        }

        slot.m_142406_(player, stack);
        // The pre-move copy is returned, as vanilla quick-move results are.
        return Optional.of(stackBeforeMove);
    }

    private static void placeSlot(Slot slot, int x, int y) {
        MovableSlotPosition.placeSlot(slot, x, y);
    }
}
