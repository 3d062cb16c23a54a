/*
 * Runs listeners before and after one chunk of a configured template is built. invoke wraps the
 * world, template, cell, chunk, random and phase in a Data for the inherited invoke. in and at
 * narrow listeners by world identity and by phase. The two can be chained, since each returns this
 * event type. The template is the only field a listener can change in the Data.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.world.template.configured.ConfiguredTemplate;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Fired around building one chunk of a vault cell's configured template: at PRE a listener may
 * replace the template, at POST the blocks are in the world.
 */
public class TemplateGenerationEvent extends Event<TemplateGenerationEvent, TemplateGenerationEvent.Data> {

    public TemplateGenerationEvent() {
    }

    protected TemplateGenerationEvent(TemplateGenerationEvent parent) {
        super(parent);
    }

    @Override
    public TemplateGenerationEvent createChild() {
        return new TemplateGenerationEvent(this);
    }

    public Data invoke(ServerLevelAccessor world, ConfiguredTemplate template, RegionPos region, ChunkPos chunkPos, RandomSource random, Phase phase) {
        return this.invoke(new Data(world, template, region, chunkPos, random, phase));
    }

    /**
     * Only generation in the given world.
     */
    public TemplateGenerationEvent in(ServerLevelAccessor world) {
        // Compares references, so a listener bound to one level object sees nothing from a
        // different level object, even one for the same dimension.
        return this.filter(data -> data.getWorld() == world);
    }

    /**
     * Narrows to a single phase; for example, at(Phase.PRE) suits a listener that swaps the
     * template.
     */
    public TemplateGenerationEvent at(Phase phase) {
        return this.filter(data -> data.getPhase() == phase);
    }

    public enum Phase {
        PRE,
        POST
    }

    public static class Data {
        private final ServerLevelAccessor world;
        /**
         * Non-final so setTemplate can swap it; every other field is fixed once the Data is built.
         */
        private ConfiguredTemplate template;
        private final RegionPos region;
        private final ChunkPos chunkPos;
        /**
         * Stored by reference, so listeners draw from the same object that was passed to invoke.
         */
        private final RandomSource random;
        private final Phase phase;

        public Data(ServerLevelAccessor world, ConfiguredTemplate template, RegionPos region, ChunkPos chunkPos, RandomSource random, Phase phase) {
            this.world = world;
            this.template = template;
            this.region = region;
            this.chunkPos = chunkPos;
            this.random = random;
            this.phase = phase;
        }

        public ServerLevelAccessor getWorld() {
            return this.world;
        }

        public ConfiguredTemplate getTemplate() {
            return this.template;
        }

        public void setTemplate(ConfiguredTemplate template) {
            this.template = template;
        }

        public RegionPos getRegion() {
            return this.region;
        }

        public ChunkPos getChunkPos() {
            return this.chunkPos;
        }

        public RandomSource getRandom() {
            return this.random;
        }

        public Phase getPhase() {
            return this.phase;
        }
    }
}
