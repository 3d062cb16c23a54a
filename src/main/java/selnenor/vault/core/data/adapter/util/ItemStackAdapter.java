/*
 * Converts an ItemStack by first saving it into a new CompoundTag and then handing that compound
 * on. The binary forms pass it to LegacyNbtAdapter.COMPOUND, NBT returns it as is, and JSON
 * converts it with LegacyNbtAdapter.toJson. Every read goes back through ItemStack.m_41712_ on a
 * compound, so all forms share one layout.
 */
package selnenor.vault.core.data.adapter.util;

import com.google.gson.JsonElement;

import selnenor.vault.core.data.adapter.basic.NullableAdapter;
import selnenor.vault.core.data.adapter.vault.LegacyNbtAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * An item stack, written as the compound ItemStack saves itself to (item id, count, tag and
 * capabilities) in every form.
 */
public class ItemStackAdapter extends NullableAdapter<ItemStack, Tag, JsonElement> {

    public ItemStackAdapter(boolean nullable) {
        super(nullable);
    }

    @Override
    public ItemStackAdapter asNullable() {
        return new ItemStackAdapter(true);
    }

    /**
     * Each call writes into a fresh compound, so repeated saves do not share or add to an earlier
     * tag.
     */
    private static CompoundTag save(ItemStack stack) {
        return stack.m_41739_(new CompoundTag());
    }

    @Override
    protected void writeBitsValue(ItemStack value, BitBuffer buffer) {
        LegacyNbtAdapter.COMPOUND.writeBits(save(value), buffer);
    }

    @Override
    protected ItemStack readBitsValue(BitBuffer buffer) {
        // When the compound reader returns an empty Optional, the result falls back to
        // ItemStack.f_41583_ instead of being empty.
        return LegacyNbtAdapter.COMPOUND.readBits(buffer).map(ItemStack::m_41712_).orElse(ItemStack.f_41583_);
    }

    @Override
    protected void writeDataValue(ItemStack value, DataOutput data) throws IOException {
        LegacyNbtAdapter.COMPOUND.writeData(save(value), data);
    }

    @Override
    protected ItemStack readDataValue(DataInput data) throws IOException {
        return LegacyNbtAdapter.COMPOUND.readData(data).map(ItemStack::m_41712_).orElse(ItemStack.f_41583_);
    }

    @Override
    protected Tag writeNbtValue(ItemStack value) {
        return save(value);
    }

    @Override
    protected Optional<ItemStack> readNbtValue(Tag nbt) {
        // Only a CompoundTag can be an item stack here; any other tag type gives an empty result.
        return nbt instanceof CompoundTag compound ? Optional.of(ItemStack.m_41712_(compound)) : Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(ItemStack value) {
        // Goes through the saved compound, so the JSON holds the same fields as the NBT form.
        return LegacyNbtAdapter.toJson(save(value));
    }

    @Override
    protected Optional<ItemStack> readJsonValue(JsonElement json) {
        // The JSON is first turned back into a tag by LegacyNbtAdapter.fromJson. Only a compound
        // result is loaded, and any other result gives an empty Optional.
        return LegacyNbtAdapter.fromJson(json) instanceof CompoundTag compound ? Optional.of(ItemStack.m_41712_(compound)) : Optional.empty();
    }
}
