/*
 * Declares a template pool entry that can be serialized to both NBT tags and JSON. It carries a
 * template key, palettes, weight multipliers and conditions, and can be flattened into a
 * TemplateEntry for a given version and random source.
 */
package selnenor.vault.core.world.template.data;

import com.google.gson.JsonElement;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.PaletteKey;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.template.context.TemplatePoolContext;
import selnenor.vault.core.world.template.data.condition.TemplatePoolCondition;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public interface TemplateEntry extends ISerializable<Tag, JsonElement> {

    TemplateKey getTemplate();

    Iterable<PaletteKey> getPalettes();

    void addPalettes(Iterable<ResourceLocation> id);

    List<TemplatePoolWeightModifier> getMultipliers();

    TemplateEntry addMultiplier(TemplatePoolWeightModifier multiplier);

    List<TemplatePoolCondition> getConditions();

    TemplateEntry addCondition(TemplatePoolCondition condition);

    TemplateEntry flatten(Version version, RandomSource random, @Nullable TemplatePoolContext context);

    default TemplateEntry flatten(Version version, RandomSource random) {
        return this.flatten(version, random, null);
    }

    boolean validate();

    TemplateEntry copy();

    boolean spawnsJigsawPieces();

    TemplateEntry setSpawnsJigsawPieces(boolean spawnsJigsawPieces);

    List<String> getThemePaletteTags();
}
