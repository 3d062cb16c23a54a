/*
 * Contract for a loot entry: build item stacks or an oversized stack, resolve itself via flatten,
 * check itself via validate, and serialize through ISerializable.
 */
package selnenor.vault.core.world.loot.entry;

import com.google.gson.JsonElement;

import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.random.RandomSource;

import java.util.List;

import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public interface LootEntry extends ISerializable<Tag, JsonElement> {

    List<ItemStack> getStack(RandomSource random);

    OverSizedItemStack getOverStack(RandomSource random);

    LootEntry flatten(Version version, RandomSource random);

    boolean validate();
}
