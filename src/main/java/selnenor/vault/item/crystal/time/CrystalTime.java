/*
 * Abstract CrystalEntry base that serializes to CompoundTag and JsonObject and declares no members
 * of its own.
 */
package selnenor.vault.item.crystal.time;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.item.crystal.CrystalEntry;

import net.minecraft.nbt.CompoundTag;

public abstract class CrystalTime extends CrystalEntry implements ISerializable<CompoundTag, JsonObject> {
}
