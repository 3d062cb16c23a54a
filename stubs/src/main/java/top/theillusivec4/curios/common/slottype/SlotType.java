// Stand-in for Curios: top.theillusivec4.curios.common.slottype.SlotType (a registered slot type).
package top.theillusivec4.curios.common.slottype;

import net.minecraft.resources.ResourceLocation;

import top.theillusivec4.curios.api.type.ISlotType;

public final class SlotType implements ISlotType {
    private final String identifier;
    private final int priority;
    private final int size;
    private final ResourceLocation icon;

    public SlotType(String identifier, int priority, int size, ResourceLocation icon) {
        this.identifier = identifier;
        this.priority = priority;
        this.size = size;
        this.icon = icon;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getSize() {
        return this.size;
    }

    public ResourceLocation getIcon() {
        return this.icon;
    }

    /**
     * Always true in this stub, unlike Curios, where a type registered as hidden reports false.
     */
    @Override
    public boolean isVisible() {
        return true;
    }
}
