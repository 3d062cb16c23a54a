package selnenor.vault.item.crystal.objective;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.item.crystal.CrystalEntry;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public abstract class CrystalObjective extends CrystalEntry implements ISerializable<CompoundTag, JsonObject> {

    // color of the objective label at the given time, if it has one
    public abstract Optional<Integer> getColor(float time);

    /**
     * Defaults to false; objectives that set the vault clock themselves override this to return
     * true.
     */
    public boolean setsOwnVaultTime() {
        return false;
    }
}
