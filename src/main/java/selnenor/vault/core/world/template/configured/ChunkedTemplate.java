/*
 * Splits its configured template into sections once, in the constructor. Each chunk is then placed
 * from the SectionedTemplate instead of walking the whole template as ConfiguredTemplate.place
 * does. A debug snapshot of those sections is also exposed.
 */
package selnenor.vault.core.world.template.configured;

import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;

import org.jetbrains.annotations.NotNull;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * A configured template split once into per-section static templates, so each chunk of it is
 * placed from its ready sections.
 */
public class ChunkedTemplate extends ConfiguredTemplate implements SectionedTemplateContainer {

    private final SectionedTemplate sectionedTemplate;

    public ChunkedTemplate(Template parent, PlacementSettings settings) {
        super(parent, settings);
        // super runs first, so the parent and the completed settings are set before this object is
        // handed to SectionedTemplate.
        this.sectionedTemplate = new SectionedTemplate(this);
    }

    @NotNull
    @Override
    public SectionedTemplate getSectionedTemplate() {
        return this.sectionedTemplate;
    }

    public SectionedTemplate.DebugSnapshot getSectionedTemplateDebugSnapshot() {
        return this.sectionedTemplate.getDebugSnapshot();
    }

    @Override
    public void place(ServerLevelAccessor world, ChunkPos pos) {
        this.sectionedTemplate.place(world, pos);
    }
}
