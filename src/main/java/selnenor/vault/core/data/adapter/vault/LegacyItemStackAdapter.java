/*
 * Encodes an ItemStack to and from a bit stream as a flag taken from m_41619_, then the item, an
 * INT_SEGMENTED_7 count, the m_41783_ compound and the "ForgeCaps" compound. When the flag is true
 * nothing else is written, and readBits returns ItemStack.f_41583_ without reading further. Both
 * methods must keep the same field order.
 */
package selnenor.vault.core.data.adapter.vault;

import com.google.gson.JsonElement;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

public class LegacyItemStackAdapter implements ISimpleAdapter<ItemStack, Tag, JsonElement> {
    public static final LegacyItemStackAdapter INSTANCE = new LegacyItemStackAdapter();

    @Override
    public void writeBits(@NotNull ItemStack value, BitBuffer buffer) {
        buffer.writeBoolean(value.m_41619_());

        if (value.m_41619_()) {
            return;
        }

        Adapters.ITEM.asNullable().writeBits(value.m_41720_(), buffer);
        Adapters.INT_SEGMENTED_7.writeBits(value.m_41613_(), buffer);
        LegacyNbtAdapter.COMPOUND.asNullable().writeBits(value.m_41783_(), buffer);
        CompoundTag caps = value.serializeNBT().m_128469_("ForgeCaps");
        // A caps compound for which m_128456_ reports true is written as null. readBits then
        // receives null and passes null caps to the constructor.
        LegacyNbtAdapter.COMPOUND.asNullable().writeBits(caps.m_128456_() ? null : caps, buffer);
    }

    @Override
    public Optional<ItemStack> readBits(BitBuffer buffer) {
        if (buffer.readBoolean()) {
            return Optional.of(ItemStack.f_41583_);
        }

        // A missing item falls back to Items.f_41852_, while a missing count throws.
        Item item = Adapters.ITEM.asNullable().readBits(buffer).orElse(Items.f_41852_);
        int count = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        CompoundTag tag = LegacyNbtAdapter.COMPOUND.asNullable().readBits(buffer).orElse(null);
        CompoundTag caps = LegacyNbtAdapter.COMPOUND.asNullable().readBits(buffer).orElse(null);
        ItemStack stack = new ItemStack(item, count, caps);
        // The m_41783_ compound is applied after construction through m_41751_, separately from
        // the caps passed to the constructor.
        stack.m_41751_(tag);
        return Optional.of(stack);
    }
}
