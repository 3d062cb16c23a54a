package selnenor.vault.core.world.template.data;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.template.context.TemplatePoolContext;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * An entry that stands for a whole other pool: flattening draws an entry from that pool and adds
 * this entry's palettes, modifiers and conditions to it.
 */
public class IndirectTemplateEntry extends BaseTemplateEntry {

    private ResourceLocation reference;

    public IndirectTemplateEntry() {
    }

    public IndirectTemplateEntry(ResourceLocation reference, Iterable<ResourceLocation> palettes) {
        this.reference = reference;
        this.addPalettes(palettes);
    }

    public ResourceLocation getReferenceId() {
        return this.reference;
    }

    @Nullable
    public TemplatePoolKey getReference() {
        return VaultRegistry.TEMPLATE_POOL.getKey(this.reference);
    }

    /**
     * An indirect entry names a pool, not a template: it has none until flattened.
     */
    @Nullable
    @Override
    public TemplateKey getTemplate() {
        return null;
    }

    @Override
    public TemplateEntry flatten(Version version, RandomSource random, @Nullable TemplatePoolContext context) {
        return this.flatten(version, random, context, 0);
    }

    /**
     * Draws from the pool at the depth the pools nest to here, so a pool that refers back to
     * itself ends at the depth limit.
     */
    TemplateEntry flatten(Version version, RandomSource random, @Nullable TemplatePoolContext context, int depth) {
        TemplatePoolKey key = this.getReference();
        TemplatePool pool = key == null ? null : key.get(version);

        if (pool == null) {
            throw new UnsupportedOperationException("Template pool " + this.reference + " is not registered for " + version);
        }

        TemplateEntry picked = TemplatePool.draw(pool, version, random, context, depth).orElseThrow(() ->
                new UnsupportedOperationException("Template pool " + this.reference + " has no entry to pick"));
        TemplateEntry result = picked.copy();
        result.addPalettes(this.palettes);
        this.multipliers.forEach(m -> result.addMultiplier(m.copy()));
        this.conditions.forEach(c -> result.addCondition(c.copy()));
        result.getThemePaletteTags().addAll(this.themePaletteTags);

        if (this.spawnsJigsawPieces) {
            result.setSpawnsJigsawPieces(true);
        }

        return result;
    }

    @Override
    public boolean validate() {
        return this.reference != null && VaultRegistry.TEMPLATE_POOL.contains(this.reference);
    }

    @Override
    public IndirectTemplateEntry copy() {
        IndirectTemplateEntry copy = new IndirectTemplateEntry();
        copy.reference = this.reference;
        return this.copyInto(copy);
    }

    @Override
    protected void writeCompound(CompoundTag nbt) {
        nbt.m_128359_("reference", this.reference.toString());
        this.writeShared(nbt);
    }

    @Override
    protected void readCompound(CompoundTag nbt) {
        this.reference = new ResourceLocation(nbt.m_128461_("reference"));
        this.readShared(nbt);
    }

    @Override
    public String toString() {
        return "#" + this.reference;
    }
}
