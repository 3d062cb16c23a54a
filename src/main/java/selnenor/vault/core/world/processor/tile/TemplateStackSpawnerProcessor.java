/*
 * Appends the configured strings to a targeted tile's "template_tags" list, keeping the tags it
 * already has. The existing list is read from the tile's entity data, or from an empty compound
 * when there is none. It is passed with the stack to addTags and then filled back into the entity.
 */
package selnenor.vault.core.world.processor.tile;

import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public class TemplateStackSpawnerProcessor extends TagListProcessor<TemplateStackSpawnerProcessor> {
    /**
     * Kept in insertion order and handed whole to addTags for each matching tile.
     */
    private final List<String> stack = new ArrayList<>();

    public TemplateStackSpawnerProcessor stack(String stack) {
        this.stack.add(stack);
        return this;
    }

    @Override
    public PartialTile process(PartialTile tile, ProcessorContext context) {
        if (this.predicate.test(tile)) {
            CompoundTag current = tile.getEntity().asWhole()
                    .orElseGet(CompoundTag::new);
            CompoundTag update = new CompoundTag();

            // copy the existing list of string tags (8)
            update.m_128365_("template_tags", current.m_128437_("template_tags", 8).m_6426_());
            this.addTags(update, this.stack);

            PartialCompoundNbt.of(update)
                    .fillInto(tile.getEntity());
        }

        return tile;
    }
}
