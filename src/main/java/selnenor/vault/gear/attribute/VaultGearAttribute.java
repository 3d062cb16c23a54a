package selnenor.vault.gear.attribute;

import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.reader.VaultGearModifierReader;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistryEntry;

/**
 * One kind of gear attribute: how its value is stored (type), rolled from config (generator),
 * shown (reader) and compared or merged (comparator, may be absent).
 */
public class VaultGearAttribute<T> extends ForgeRegistryEntry<VaultGearAttribute<?>> {
    private final VaultGearAttributeType<T> type;
    private final ConfigurableAttributeGenerator<T, ?> generator;
    private final VaultGearModifierReader<T> reader;
    @Nullable
    private final VaultGearAttributeComparator<T> comparator;

    public VaultGearAttribute(ResourceLocation id, VaultGearAttributeType<T> type, ConfigurableAttributeGenerator<T, ?> generator,
                              VaultGearModifierReader<T> reader, @Nullable VaultGearAttributeComparator<T> comparator) {
        this.type = type;
        this.generator = generator;
        this.reader = reader;
        this.comparator = comparator;
        this.setRegistryName(id);
    }

    public VaultGearAttributeType<T> getType() {
        return this.type;
    }

    public ConfigurableAttributeGenerator<T, ?> getGenerator() {
        return this.generator;
    }

    public VaultGearModifierReader<T> getReader() {
        return this.reader;
    }

    @Nullable
    public VaultGearAttributeComparator<T> getAttributeComparator() {
        return this.comparator;
    }

    @Override
    public String toString() {
        return "VaultGearAttribute{" + this.getRegistryName() + "}";
    }
}
