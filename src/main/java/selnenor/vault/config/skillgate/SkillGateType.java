/*
 * Base for skill gates: subclasses decide whether an entry string passes and serialize themselves
 * to NBT and JSON.
 */
package selnenor.vault.config.skillgate;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.serializable.ISerializable;

import net.minecraft.nbt.CompoundTag;

public abstract class SkillGateType implements ISerializable<CompoundTag, JsonObject> {

    public abstract boolean allows(String entry);

}
