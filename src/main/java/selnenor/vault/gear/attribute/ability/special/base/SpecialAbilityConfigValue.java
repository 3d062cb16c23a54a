package selnenor.vault.gear.attribute.ability.special.base;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.net.BitBuffer;

import net.minecraft.nbt.Tag;

/**
 * One setting of a special ability modification, written to the item's bit buffer, to a network
 * buffer and to NBT; each kind of value reads itself back in its constructors.
 */
public abstract class SpecialAbilityConfigValue {
    public abstract void write(BitBuffer buffer);

    public abstract void netWrite(ByteBuf buf);

    public abstract Tag nbtWrite();
}
