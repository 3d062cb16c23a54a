/*
 * Abstract base for crystal entries that set the vault's world layout and serialize to NBT and
 * JSON.
 */
package selnenor.vault.item.crystal.layout;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.item.crystal.CrystalEntry;

import net.minecraft.nbt.CompoundTag;

public abstract class CrystalLayout extends CrystalEntry implements ISerializable<CompoundTag, JsonObject> {
}
