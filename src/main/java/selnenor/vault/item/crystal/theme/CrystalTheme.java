/*
 * Abstract base for crystal theme entries: a CrystalEntry that serializes to CompoundTag and
 * JsonObject and may report a color.
 */
package selnenor.vault.item.crystal.theme;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.item.crystal.CrystalEntry;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public abstract class CrystalTheme extends CrystalEntry implements ISerializable<CompoundTag, JsonObject> {
    public abstract Optional<Integer> getColor();
}
