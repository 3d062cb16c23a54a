/*
 * Base type for decorators that make extra world changes after template generation, driven by the
 * template-generation event rather than by the tile processor chain. The static block registers
 * one handler. For each event the handler reads the template's placement settings, returns if
 * there are none, and calls onTemplateGeneration on every decorator those settings hold, in their
 * order. Apart from the abstract copy, every hook defaults to doing nothing or writing nothing.
 * Adapter maps the "type" key to subclasses.
 */
package selnenor.vault.core.world.processor.decorator;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.TemplateGenerationEvent;
import selnenor.vault.core.world.template.PlacementSettings;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public abstract class PaletteDecorator implements ISerializable<CompoundTag, JsonObject> {

    static {
        // Runs when the class is initialized, so the handler exists only after this class has been
        // loaded.
        CommonEvents.TEMPLATE_GENERATION.register(PaletteDecorator.class, PaletteDecorator::handleTemplateEvents);
    }

    private static void handleTemplateEvents(TemplateGenerationEvent.Data data) {
        var settings = data.getTemplate().getSettings() == null ? null : data.getTemplate().getSettings();
        if (settings == null)
            return;

        for (var decorator : settings.getDecorators()) {
            decorator.onTemplateGeneration(data, settings);
        }
    }

    public abstract PaletteDecorator copy();

    public void bind(PlacementSettings settings) {

    }

    protected void onTemplateGeneration(TemplateGenerationEvent.Data data, PlacementSettings settings) {

    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return Optional.empty();
    }

    @Override
    public void readNbt(CompoundTag nbt) {

    }

    @Override
    public Optional<JsonObject> writeJson() {
        return Optional.empty();
    }

    @Override
    public void readJson(JsonObject json) {

    }

    public static class Adapter extends TypeSupplierAdapter<PaletteDecorator> {
        public Adapter() {
            super("type", false);
            register("add", PaletteDecoratorAdd.class, PaletteDecoratorAdd::new);
        }
    }
}
