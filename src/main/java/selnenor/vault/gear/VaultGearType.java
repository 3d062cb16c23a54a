package selnenor.vault.gear;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * The kinds of vault gear, with the slot each is worn or held in (none for curios and tools kept
 * in the inventory).
 */
public enum VaultGearType {
    SWORD("Sword", EquipmentSlot.MAINHAND),
    AXE("Axe", EquipmentSlot.MAINHAND),
    HELMET("Helmet", EquipmentSlot.HEAD),
    CHESTPLATE("Chestplate", EquipmentSlot.CHEST),
    LEGGINGS("Leggings", EquipmentSlot.LEGS),
    BOOTS("Boots", EquipmentSlot.FEET),
    SHIELD("Shield", EquipmentSlot.OFFHAND),
    WAND("Wand", EquipmentSlot.OFFHAND),
    FOCUS("Focus", EquipmentSlot.OFFHAND),
    MAGNET("Magnet", null),
    TOOL("Tool", EquipmentSlot.MAINHAND),
    JEWEL("Jewel", null),
    ETCHING("Etching", null),
    CHARM("Charm", null),
    NECKLACE("Necklace", null),
    VOID_STONE("Void Stone", null),
    TRINKET("Trinket", null);

    private final String displayName;
    @Nullable
    private final EquipmentSlot equipmentSlot;

    VaultGearType(String displayName, @Nullable EquipmentSlot equipmentSlot) {
        this.displayName = displayName;
        this.equipmentSlot = equipmentSlot;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    @Nullable
    public EquipmentSlot getEquipmentSlot() {
        return this.equipmentSlot;
    }

    /**
     * Gear that does its work from a hand or an armour slot.
     */
    /** Gear held in a hand rather than worn. */
    public boolean isHeld() {
        return this.equipmentSlot != null && this.equipmentSlot.m_20743_() == EquipmentSlot.Type.HAND;
    }

    public boolean isHeldOrWorn() {
        return this.equipmentSlot != null;
    }
}
