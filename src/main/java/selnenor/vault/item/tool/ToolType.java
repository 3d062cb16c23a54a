package selnenor.vault.item.tool;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * The molds a vault tool can be made in; the stack keeps its mold under "tool_type".
 */
public enum ToolType {
    PICK("pick"),
    AXE("axe"),
    SHOVEL("shovel"),
    HAMMER("hammer"),
    SICKLE("sickle");

    public static final String TAG_KEY = "tool_type";

    private final String id;

    ToolType(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    /**
     * The mold of a tool stack; a stack without one counts as a pick.
     */
    public static ToolType of(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_KEY)) {
            String id = tag.m_128461_(TAG_KEY);
            for (ToolType type : values()) {
                if (type.id.equals(id)) {
                    return type;
                }
            }
        }
        return PICK;
    }
}
