// Stand-in for the Curios API: top.theillusivec4.curios.api.type.capability.ICurio (only what the mod uses).
package top.theillusivec4.curios.api.type.capability;

import top.theillusivec4.curios.api.SlotContext;

public interface ICurio {
    default boolean canEquip(SlotContext slotContext) {
        return true;
    }

    default boolean canUnequip(SlotContext slotContext) {
        return true;
    }
}
