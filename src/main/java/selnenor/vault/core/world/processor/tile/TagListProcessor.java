package selnenor.vault.core.world.processor.tile;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * A targeted processor that adds strings to the "template_tags" list of a tile's entity data.
 */
public abstract class TagListProcessor<T extends TagListProcessor<T>> extends TargetTileProcessor<T> {

    /**
     * Appends each tag not already in the "template_tags" list of nbt, keeping the list's order.
     */
    protected void addTags(CompoundTag nbt, List<String> tags) {
        ListTag list = nbt.m_128437_("template_tags", 8);

        for (String tag : tags) {
            boolean present = false;

            for (int i = 0; i < list.size(); i++) {
                if (list.m_128778_(i).equals(tag)) {
                    present = true;
                    break;
                }
            }

            if (!present) {
                list.add(StringTag.m_129297_(tag));
            }
        }

        nbt.m_128365_("template_tags", list);
    }
}
