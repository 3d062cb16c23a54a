/*
 * Keeps the equipment slot it serves and the player it was built for. Placement, the empty-slot
 * icon and the stack limit are decided here, while pickup adds one extra refusal on top of the
 * base rule.
 */
package selnenor.vault.container.slot;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * One of the player's armor slots inside a tabbed menu: holds one item that fits that equipment
 * slot, and shows the empty armor icon for it.
 */
public class ArmorTabSlot extends TabSlot {
    private final EquipmentSlot equipmentSlot;
    private final Player player;

    public ArmorTabSlot(Container container, int slot, int x, int y, EquipmentSlot equipmentSlot, Player player) {
        super(container, slot, x, y);
        this.equipmentSlot = equipmentSlot;
        this.player = player;
    }

    public EquipmentSlot getEquipmentSlot() {
        return this.equipmentSlot;
    }

    @Override
    public int m_6641_() {
        // A limit of one caps the slot at a single item even when the item itself would stack.
        return 1;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        // The item is compared against the one equipment slot this instance was built for, so a
        // piece that fits a different armor slot is refused.
        return Mob.m_147233_(stack) == this.equipmentSlot;
    }

    @Override
    public boolean m_8010_(Player player) {
        ItemStack stack = this.m_7993_();
        // The ternary reads as (non-empty and not m_7500_ and EnchantmentHelper.m_44920_) ? false
        // : base result. Pickup is blocked only when all three hold, and an empty slot always
        // falls through to the base rule.
        return !stack.m_41619_() && !player.m_7500_() && EnchantmentHelper.m_44920_(stack) ? false : super.m_8010_(player);
    }

    @Override
    public Pair<ResourceLocation, ResourceLocation> m_7543_() {
        ResourceLocation icon = switch (this.equipmentSlot) {
            case HEAD -> InventoryMenu.f_39693_;
            case CHEST -> InventoryMenu.f_39694_;
            case LEGS -> InventoryMenu.f_39695_;
            // Every equipment slot other than HEAD, CHEST and LEGS falls to this branch and gets
            // the f_39696_ icon.
            default -> InventoryMenu.f_39696_;
        };
        return Pair.of(InventoryMenu.f_39692_, icon);
    }
}
