/*
 * Holds the parts every template pool entry shares: palette ids resolved to registry keys on
 * demand, weight modifiers applied in turn, conditions that must all hold, a jigsaw flag and theme
 * palette tags. copyInto copies these parts to another entry. writeShared and readShared store and
 * restore them in a given compound. readNbt and writeNbt handle only the compound wrapper and
 * delegate the contents to the subclass's readCompound and writeCompound.
 */
package selnenor.vault.core.world.template.data;

import selnenor.vault.core.data.key.PaletteKey;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.template.context.TemplatePoolContext;
import selnenor.vault.core.world.template.data.condition.TemplatePoolCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * What direct and indirect entries share: the palettes applied to the template, weight modifiers,
 * conditions that must hold for the entry to be picked, the jigsaw flag and theme palette tags.
 */
abstract class BaseTemplateEntry implements TemplateEntry {

    protected final List<ResourceLocation> palettes = new ArrayList<>();
    protected final List<TemplatePoolWeightModifier> multipliers = new ArrayList<>();
    protected final List<TemplatePoolCondition> conditions = new ArrayList<>();
    protected final List<String> themePaletteTags = new ArrayList<>();
    protected boolean spawnsJigsawPieces;

    /**
     * A new list on every call, so changing it leaves the entry alone. An id with no registered
     * palette gets a fresh key built from the id and its string form.
     */
    @Override
    public Iterable<PaletteKey> getPalettes() {
        List<PaletteKey> keys = new ArrayList<>();

        for (ResourceLocation id : this.palettes) {
            PaletteKey key = VaultRegistry.PALETTE.getKey(id);
            keys.add(key != null ? key : PaletteKey.create(id, id.toString()));
        }

        return keys;
    }

    @Override
    public void addPalettes(Iterable<ResourceLocation> ids) {
        // Appended after the existing ids; duplicates are kept.
        ids.forEach(this.palettes::add);
    }

    @Override
    public List<TemplatePoolWeightModifier> getMultipliers() {
        // The live list: changes made through it change the entry.
        return this.multipliers;
    }

    @Override
    public TemplateEntry addMultiplier(TemplatePoolWeightModifier multiplier) {
        this.multipliers.add(multiplier);
        return this;
    }

    @Override
    public List<TemplatePoolCondition> getConditions() {
        return this.conditions;
    }

    @Override
    public TemplateEntry addCondition(TemplatePoolCondition condition) {
        this.conditions.add(condition);
        return this;
    }

    @Override
    public boolean spawnsJigsawPieces() {
        return this.spawnsJigsawPieces;
    }

    @Override
    public TemplateEntry setSpawnsJigsawPieces(boolean spawnsJigsawPieces) {
        this.spawnsJigsawPieces = spawnsJigsawPieces;
        return this;
    }

    @Override
    public List<String> getThemePaletteTags() {
        return this.themePaletteTags;
    }

    /**
     * Whether every condition holds in the context.
     */
    public boolean matches(@Nullable TemplatePoolContext context) {
        // Stops at the first failing condition, so later ones are not tested. With no conditions,
        // the entry always matches.
        for (TemplatePoolCondition condition : this.conditions) {
            if (!condition.test(context)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The weight after every modifier.
     */
    public double applyMultipliers(double weight, @Nullable TemplatePoolContext context) {
        // Modifiers run in list order, each on the previous result. With modifiers A then B, a
        // weight of 10 becomes B(A(10)); with none, it comes back unchanged.
        for (TemplatePoolWeightModifier multiplier : this.multipliers) {
            weight = multiplier.apply(weight, context);
        }

        return weight;
    }

    /**
     * Copies the shared parts into the target (lists are added to, not replaced).
     */
    protected <T extends BaseTemplateEntry> T copyInto(T target) {
        // The target's lists are appended to, so a non-empty target ends up with both sets.
        // Modifiers and conditions are copied with copy, while palette ids and theme tags are
        // shared as they are.
        target.palettes.addAll(this.palettes);
        this.multipliers.forEach(m -> target.multipliers.add(m.copy()));
        this.conditions.forEach(c -> target.conditions.add(c.copy()));
        target.themePaletteTags.addAll(this.themePaletteTags);
        target.spawnsJigsawPieces = this.spawnsJigsawPieces;
        return target;
    }

    protected void writeShared(CompoundTag nbt) {
        ListTag palettes = new ListTag();
        this.palettes.forEach(id -> palettes.add(StringTag.m_129297_(id.toString())));
        nbt.m_128365_("palettes", palettes);

        ListTag multipliers = new ListTag();
        // A modifier whose writeNbt is empty is left out, and it will be missing after reading
        // back.
        this.multipliers.forEach(m -> m.writeNbt().ifPresent(multipliers::add));
        nbt.m_128365_("multipliers", multipliers);

        ListTag conditions = new ListTag();
        // The same holds for conditions the adapter cannot write.
        this.conditions.forEach(c -> TemplatePoolCondition.ADAPTER.writeNbt(c).ifPresent(conditions::add));
        nbt.m_128365_("conditions", conditions);

        ListTag tags = new ListTag();
        this.themePaletteTags.forEach(tag -> tags.add(StringTag.m_129297_(tag)));
        nbt.m_128365_("theme_palette_tags", tags);
        nbt.m_128379_("spawns_jigsaw_pieces", this.spawnsJigsawPieces);
    }

    protected void readShared(CompoundTag nbt) {
        // Every list is cleared before reading, so readShared replaces the shared parts rather
        // than adding to them.
        this.palettes.clear();
        ListTag palettes = nbt.m_128437_("palettes", 8);

        for (int i = 0; i < palettes.size(); i++) {
            this.palettes.add(new ResourceLocation(palettes.m_128778_(i)));
        }

        this.multipliers.clear();
        ListTag multipliers = nbt.m_128437_("multipliers", 10);

        for (int i = 0; i < multipliers.size(); i++) {
            // Each modifier is a fresh instance filled from its compound.
            TemplatePoolWeightModifier modifier = new TemplatePoolWeightModifier();
            modifier.readNbt(multipliers.m_128728_(i));
            this.multipliers.add(modifier);
        }

        this.conditions.clear();
        ListTag conditions = nbt.m_128437_("conditions", 10);

        for (int i = 0; i < conditions.size(); i++) {
            // Conditions the adapter cannot read are skipped.
            TemplatePoolCondition.ADAPTER.readNbt(conditions.get(i)).ifPresent(this.conditions::add);
        }

        this.themePaletteTags.clear();
        ListTag tags = nbt.m_128437_("theme_palette_tags", 8);

        for (int i = 0; i < tags.size(); i++) {
            this.themePaletteTags.add(tags.m_128778_(i));
        }

        this.spawnsJigsawPieces = nbt.m_128471_("spawns_jigsaw_pieces");
    }

    @Override
    public void readNbt(Tag nbt) {
        // A tag that is not a compound is ignored and leaves the entry unchanged.
        if (nbt instanceof CompoundTag compound) {
            this.readCompound(compound);
        }
    }

    @Override
    public Optional<Tag> writeNbt() {
        // Always returns a present value.
        CompoundTag nbt = new CompoundTag();
        this.writeCompound(nbt);
        return Optional.of(nbt);
    }

    protected abstract void writeCompound(CompoundTag nbt);

    protected abstract void readCompound(CompoundTag nbt);
}
