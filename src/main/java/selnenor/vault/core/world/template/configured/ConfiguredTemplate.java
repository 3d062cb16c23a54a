package selnenor.vault.core.world.template.configured;

import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.template.EmptyTemplate;
import selnenor.vault.core.world.template.JigsawTemplate;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;

import java.util.Iterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * A template together with the settings it will be placed with, placed one chunk at a time.
 */
public class ConfiguredTemplate {

    public static final ConfiguredTemplate EMPTY = new ConfiguredTemplate(EmptyTemplate.INSTANCE, PlacementSettings.EMPTY);

    private final Template parent;
    private final PlacementSettings settings;

    /**
     * A jigsaw's own configuration (palettes, decorators, position) is added to the settings here,
     * so the settings this template is placed and decorated with are complete.
     */
    public ConfiguredTemplate(Template parent, PlacementSettings settings) {
        this.parent = parent;
        this.settings = parent instanceof JigsawTemplate jigsaw ? jigsaw.applyConfigurator(settings) : settings;
    }

    public Template getParent() {
        return this.parent;
    }

    public PlacementSettings getSettings() {
        return this.settings;
    }

    /**
     * Places the tiles and entities of the template that fall in the chunk.
     */
    public void place(ServerLevelAccessor world, ChunkPos pos) {
        Iterator<PartialTile> tiles = this.parent.getTiles((state, nbt) -> true, this.settings);
        Stream<PartialTile> inChunk = StreamSupport.stream(((Iterable<PartialTile>) () -> tiles).spliterator(), false)
                .filter(tile -> tile.getPos() != null && (tile.getPos().m_123341_() >> 4) == pos.f_45578_ && (tile.getPos().m_123343_() >> 4) == pos.f_45579_);
        selnenor.vault.core.world.generator.BatchBlockPlacer.placeTiles(world, inChunk, null, this.settings.getFlags());

        this.parent.getEntities(Template.ALL_ENTITIES, this.settings).forEachRemaining(entity -> {
            if (entity.getBlockPos() != null && (entity.getBlockPos().m_123341_() >> 4) == pos.f_45578_ && (entity.getBlockPos().m_123343_() >> 4) == pos.f_45579_) {
                entity.getNbt().asWhole().ifPresent(nbt -> net.minecraft.world.entity.EntityType.m_20642_(nbt.m_6426_(), world.m_6018_()).ifPresent(created -> {
                    if (entity.getPos() != null) {
                        created.m_146884_(entity.getPos());
                    }

                    world.m_7967_(created);
                }));
            }
        });
    }
}
