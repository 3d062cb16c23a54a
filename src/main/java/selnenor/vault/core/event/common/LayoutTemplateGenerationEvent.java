/*
 * Lets listeners choose the template for one cell of a vault grid layout. invoke wraps the vault,
 * layout, cell region, random, placement settings, piece type and current template in a Data and
 * passes it to the inherited invoke. The caller reads getTemplate on the returned Data to learn
 * the choice. Of these fields only template has a setter, so listeners can swap the template but
 * can reach the settings and random only through the objects they are given.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;

/**
 * Fired when a vault layout picks the template of one grid cell: a listener may set template,
 * and a template already set is kept by the layout.
 */
public class LayoutTemplateGenerationEvent extends Event<LayoutTemplateGenerationEvent, LayoutTemplateGenerationEvent.Data> {

    public LayoutTemplateGenerationEvent() {
    }

    protected LayoutTemplateGenerationEvent(LayoutTemplateGenerationEvent parent) {
        super(parent);
    }

    @Override
    public LayoutTemplateGenerationEvent createChild() {
        return new LayoutTemplateGenerationEvent(this);
    }

    /**
     * random and settings are passed by reference, so a listener that draws from random advances
     * the very source object the caller handed in.
     */
    public Data invoke(Vault vault, VaultGridLayout layout, RegionPos region, RandomSource random, PlacementSettings settings, VaultLayout.PieceType pieceType, Template template) {
        return this.invoke(new Data(vault, layout, region, random, settings, pieceType, template));
    }

    public static class Data {
        private final Vault vault;
        private final VaultGridLayout layout;
        private final RegionPos region;
        private final RandomSource random;
        private final PlacementSettings settings;
        private final VaultLayout.PieceType pieceType;
        /**
         * The one mutable field; a later setTemplate call overwrites an earlier one, so the last
         * call wins.
         */
        private Template template;

        public Data(Vault vault, VaultGridLayout layout, RegionPos region, RandomSource random, PlacementSettings settings, VaultLayout.PieceType pieceType, Template template) {
            this.vault = vault;
            this.layout = layout;
            this.region = region;
            this.random = random;
            this.settings = settings;
            this.pieceType = pieceType;
            this.template = template;
        }

        public Vault getVault() {
            return this.vault;
        }

        public VaultGridLayout getLayout() {
            return this.layout;
        }

        public RegionPos getRegion() {
            return this.region;
        }

        public RandomSource getRandom() {
            return this.random;
        }

        public PlacementSettings getSettings() {
            return this.settings;
        }

        public VaultLayout.PieceType getPieceType() {
            return this.pieceType;
        }

        public Template getTemplate() {
            return this.template;
        }

        public void setTemplate(Template template) {
            this.template = template;
        }
    }
}
