/*
 * Swaps matching entries in a spawner's mob list for weighted replacements. For each compound in
 * the tile's "mobs" list it wraps the "entity" compound as a partial entity and tests it against
 * the element predicate. On a match it merges a randomly chosen output entity's NBT over a copy of
 * that compound and writes the result back under the same key. Tiles the target predicate rejects
 * and tiles without a mobs list are returned as they came.
 */
package selnenor.vault.core.world.processor.tile;

import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class SpawnerElementTileProcessor extends TargetTileProcessor<SpawnerElementTileProcessor> {
    private static final String ENTITY = "entity";

    protected EntityPredicate element;
    protected final WeightedList<PartialEntity> output = new WeightedList<>();

    public WeightedList<PartialEntity> getOutput() {
        return this.output;
    }

    public SpawnerElementTileProcessor setElement(EntityPredicate element) {
        this.element = element;
        return this;
    }

    public SpawnerElementTileProcessor into(PartialEntity output, int weight) {
        this.output.put(output, weight);
        return this;
    }

    @Override
    public PartialTile process(PartialTile tile, ProcessorContext context) {
        if (!this.predicate.test(tile)) {
            return tile;
        }

        tile.getEntity().asWhole().ifPresent(tag -> {
            // 9 = list tag
            if (!tag.m_128425_("mobs", 9)) {
                return;
            }

            // list of compound tags (10)
            ListTag mobs = tag.m_128437_("mobs", 10);

            for (int i = 0; i < mobs.size(); i++) {
                CompoundTag mob = mobs.m_128728_(i);
                CompoundTag nbt = mob.m_128469_(ENTITY);

                // Only NBT is supplied to the partial entity, so the element predicate decides on
                // NBT alone.
                PartialEntity entity = PartialEntity.of(null, null, PartialCompoundNbt.of(nbt));
                if (this.element.test(entity)) {
                    // Entries are tested one by one, so a list with three matching mobs draws
                    // three replacements, each using the random the context gives for this tile's
                    // position.
                    this.output.getRandom(context.getRandom(tile.getPos())).ifPresent(other -> {
                        PartialCompoundNbt result = PartialCompoundNbt.of(nbt);
                        other.getNbt().fillInto(result);
                        result.asWhole().ifPresent(filledNbt -> mob.m_128365_(ENTITY, filledNbt));
                    });
                }
            }
        });

        return tile;
    }
}
