package selnenor.vault.block.entity.base;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * A block entity that carries the tags of the room template it was placed from (saved as a list
 * of strings under "template_tags"), so vault generation and objectives can find it by tag.
 */
public interface TemplateTagContainer {
    String TEMPLATE_TAGS_KEY = "template_tags";

    List<String> getTemplateTags();

    default List<String> loadTemplateTags(CompoundTag tag) {
        List<String> tags = new ArrayList<>();
        ListTag list = tag.m_128437_(TEMPLATE_TAGS_KEY, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            tags.add(list.m_128778_(i));
        }
        return tags;
    }

    default void saveTemplateTags(CompoundTag tag) {
        ListTag list = new ListTag();
        this.getTemplateTags().forEach(templateTag -> list.add(StringTag.m_129297_(templateTag)));
        tag.m_128365_(TEMPLATE_TAGS_KEY, list);
    }
}
