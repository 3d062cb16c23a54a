/*
 * Replaces a targeted spawner's mob list with one group drawn from a weighted list of weighted
 * entity lists. When the predicate matches, one inner list is picked. Each of its entities becomes
 * a SpawnerMob holding its NBT and its weight as a double, and the list is written under "mobs"
 * into the tile's entity data.
 */
package selnenor.vault.core.world.processor.tile;

import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.wave.SpawnerMob;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public class SpawnerTileProcessor extends TargetTileProcessor<SpawnerTileProcessor> {

    protected final WeightedList<WeightedList<PartialEntity>> output = new WeightedList<>();

    public WeightedList<WeightedList<PartialEntity>> getOutput() {
        return this.output;
    }

    public SpawnerTileProcessor into(WeightedList<PartialEntity> output, int weight) {
        this.output.add(output, weight);
        return this;
    }

    @Override
    public PartialTile process(PartialTile tile, ProcessorContext context) {
        if (this.predicate.test(tile)) {
            // When no group is returned, the tile is left unchanged.
            this.output.getRandom(context.getRandom(tile.getPos())).ifPresent(result -> {
                List<SpawnerMob> mobs = new ArrayList<>();
                result.forEach((entity, weight) -> entity.getNbt().asWhole().ifPresent(tag ->
                        mobs.add(new SpawnerMob(tag.m_6426_(), weight.doubleValue()))));

                CompoundTag nbt = new CompoundTag();
                nbt.m_128365_("mobs", SpawnerMob.writeAll(mobs));

                PartialCompoundNbt.of(nbt).fillInto(tile.getEntity());
            });
        }

        return tile;
    }
}
