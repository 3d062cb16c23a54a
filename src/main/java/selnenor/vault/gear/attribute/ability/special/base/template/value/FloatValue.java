/*
 * Holds one immutable float setting of a special ability and converts it between three forms. A
 * BitBuffer, a netty ByteBuf and an NBT tag are each read by a constructor and written back by the
 * matching write method.
 */
package selnenor.vault.gear.attribute.ability.special.base.template.value;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.RollValues;
import selnenor.vault.gear.attribute.ability.special.base.SpecialAbilityConfigValue;

import java.util.Map;

import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.Tag;

public class FloatValue extends SpecialAbilityConfigValue implements RollValues {
    private final float value;

    /**
     * Exposes the float, boxed, under the single key "value" in an unmodifiable map.
     */
    @Override
    public Map<String, Number> rollValues() {
        return Map.of("value", this.value);
    }

    public FloatValue(float value) {
        this.value = value;
    }

    /**
     * Reads exactly one float, so it must sit at the same stream position that write used.
     */
    public FloatValue(BitBuffer buffer) {
        this.value = buffer.readFloat();
    }

    public FloatValue(ByteBuf buf) {
        this.value = buf.readFloat();
    }

    /**
     * The cast is unchecked, so any tag that is not a FloatTag throws ClassCastException.
     */
    public FloatValue(Tag tag) {
        this.value = ((FloatTag)tag).m_7057_();
    }

    public float getValue() {
        return this.value;
    }

    @Override
    public void write(BitBuffer buffer) {
        buffer.writeFloat(this.value);
    }

    @Override
    public void netWrite(ByteBuf buf) {
        buf.writeFloat(this.value);
    }

    @Override
    public Tag nbtWrite() {
        return FloatTag.m_128566_(this.value);
    }
}
