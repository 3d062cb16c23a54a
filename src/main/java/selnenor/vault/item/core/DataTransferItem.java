/*
 * Moves gear attributes stored as top-level NBT entries into AttributeGearData. The static
 * doConvertStack calls convertStack only when the stack's item implements this interface;
 * otherwise it returns the stack unchanged. The default convertStack ignores the random source and
 * runs convertData in place. convertData reads each top-level key as a possible attribute id and
 * hands each match to transferData. It then writes the gear data back and deletes the consumed
 * keys.
 */
package selnenor.vault.item.core;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ResourceLocationException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface DataTransferItem {
    static ItemStack doConvertStack(ItemStack stack) {
        // Uses a fresh nanoTime-seeded source; callers needing repeatable results pass their own.
        return doConvertStack(stack, JavaRandom.ofNanoTime());
    }

    static ItemStack doConvertStack(ItemStack stack, RandomSource random) {
        if (stack.m_41720_() instanceof DataTransferItem dataTransferItem) {
            return dataTransferItem.convertStack(stack, random);
        }

        return stack;
    }

    /**
     * Overriders may use the random source. The default mutates the given stack and returns that
     * same instance.
     */
    default ItemStack convertStack(ItemStack stack, RandomSource random) {
        this.convertData(stack);
        return stack;
    }

    default void convertData(ItemStack stack) {
        // Returns before any tag access when m_41782_ reports no tag.
        if (!stack.m_41782_()) {
            return;
        }

        // Matched keys are removed only after the loop, so the tag's keys aren't changed while
        // they are being iterated.
        Set<String> convertedKeys = new HashSet<>();
        CompoundTag tag = stack.m_41784_();
        AttributeGearData data = AttributeGearData.read(stack);

        for (String key : tag.m_128431_()) {
            ResourceLocation attrKey;

            // Keys that fail to parse as a ResourceLocation, such as ones with spaces, are skipped
            // rather than aborting the conversion.
            try {
                attrKey = ResourceLocation.parse(key);
            } catch (ResourceLocationException exc) {
                continue;
            }

            VaultGearAttribute<?> attr = VaultGearAttributeRegistry.getAttribute(attrKey);

            if (attr != null) {
                this.transferData(data, attr, tag.m_128423_(key));
                convertedKeys.add(key);
            }
        }

        // When no key names a registered attribute, nothing is written and the stack is left as it
        // was.
        if (convertedKeys.isEmpty()) {
            return;
        }

        // The gear data is written first; only then are the old top-level keys deleted.
        data.write(stack);
        convertedKeys.forEach(tag::m_128473_);
    }

    default <T> void transferData(AttributeGearData data, VaultGearAttribute<T> attr, Tag tag) {
        // STATE goes into VaultGearData's dedicated state field; on any other AttributeGearData it
        // is stored as an ordinary attribute value.
        if (attr == ModGearAttributes.STATE && data instanceof VaultGearData vaultGearData) {
            vaultGearData.setState(ModGearAttributes.STATE.getType().nbtRead(tag));
        } else {
            data.createOrReplaceAttributeValue(attr, attr.getType().nbtRead(tag));
        }
    }
}
