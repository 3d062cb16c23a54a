package selnenor.vault.core.world.template.data;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.PaletteKey;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.template.context.TemplatePoolContext;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * An entry naming one template, with the palettes to place it with.
 */
public class DirectTemplateEntry extends BaseTemplateEntry {

    private ResourceLocation template;

    public DirectTemplateEntry() {
    }

    public DirectTemplateEntry(ResourceLocation template, Iterable<ResourceLocation> palettes) {
        this.template = template;
        this.addPalettes(palettes);
    }

    /**
     * The registered key of the template, or an unregistered key (giving no template) when the id
     * is not registered.
     */
    @Override
    public TemplateKey getTemplate() {
        TemplateKey key = VaultRegistry.TEMPLATE.getKey(this.template);
        return key != null ? key : TemplateKey.create(this.template, this.template.toString());
    }

    @Override
    public TemplateEntry flatten(Version version, RandomSource random, @Nullable TemplatePoolContext context) {
        return this.copy();
    }

    @Override
    public boolean validate() {
        if (this.template == null || !VaultRegistry.TEMPLATE.contains(this.template)) {
            return false;
        }

        for (PaletteKey palette : this.getPalettes()) {
            if (!VaultRegistry.PALETTE.contains(palette.getId())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public DirectTemplateEntry copy() {
        DirectTemplateEntry copy = new DirectTemplateEntry();
        copy.template = this.template;
        return this.copyInto(copy);
    }

    @Override
    protected void writeCompound(CompoundTag nbt) {
        nbt.m_128359_("template", this.template.toString());
        this.writeShared(nbt);
    }

    @Override
    protected void readCompound(CompoundTag nbt) {
        this.template = new ResourceLocation(nbt.m_128461_("template"));
        this.readShared(nbt);
    }

    @Override
    public String toString() {
        return String.valueOf(this.template);
    }
}
