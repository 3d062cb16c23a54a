/*
 * Holds one immutable int setting of a special ability and converts it between three forms. A
 * BitBuffer, a netty ByteBuf and an NBT tag are each read by a constructor and written back by the
 * matching write method.
 */
package selnenor.vault.gear.attribute.ability.special.base.template.value;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.RollValues;
import selnenor.vault.gear.attribute.ability.special.base.SpecialAbilityConfigValue;

import java.util.Map;

import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.Tag;

public class IntValue extends SpecialAbilityConfigValue implements RollValues {
    private final int value;

    /**
     * Exposes the int, boxed, under the single key "value" in an unmodifiable map.
     */
    @Override
    public Map<String, Number> rollValues() {
        return Map.of("value", this.value);
    }

    public IntValue(int value) {
        this.value = value;
    }

    /**
     * Reads exactly one int, so it must sit at the same stream position that write used.
     */
    public IntValue(BitBuffer buffer) {
        this.value = buffer.readInt();
    }

    public IntValue(ByteBuf buf) {
        this.value = buf.readInt();
    }

    /**
     * The cast is unchecked, so any tag that is not an IntTag throws ClassCastException.
     */
    public IntValue(Tag tag) {
        this.value = ((IntTag)tag).m_7047_();
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public void write(BitBuffer buffer) {
        buffer.writeInt(this.value);
    }

    @Override
    public void netWrite(ByteBuf buf) {
        buf.writeInt(this.value);
    }

    @Override
    public Tag nbtWrite() {
        return IntTag.m_128679_(this.value);
    }
}
