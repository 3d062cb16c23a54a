/*
 * Gear data for a void stone, adding a use count and two UUID lists to the base gear data and
 * storing them in a BitBuffer after the base fields. read and write must keep the same order: base
 * fields, the int count, used vaults, then free vault uses.
 */
package selnenor.vault.gear.data;

import selnenor.vault.core.net.BitBuffer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class VoidStoneGearData extends VaultGearData {
    private int vaultUses = 0;
    private List<UUID> usedVaults = new LinkedList<>();
    private List<UUID> freeVaultUses = new LinkedList<>();

    public VoidStoneGearData() {
    }

    /**
     * Builds the object straight from a buffer, so the buffer must be positioned at data written
     * by write.
     */
    public VoidStoneGearData(BitBuffer buf) {
        read(buf);
    }


    protected void read(BitBuffer buf) {
        super.read(buf);
        this.vaultUses = buf.readInt();
        this.usedVaults = buf.readCollection(x -> new LinkedList<>(), BitBuffer::readUUID);
        // The lists come back as different types: LinkedList for used vaults, ArrayList for free
        // uses.
        this.freeVaultUses = buf.readCollection(x -> new ArrayList<>(), BitBuffer::readUUID);
    }

    protected void write(BitBuffer buf) {
        super.write(buf);
        buf.writeInt(vaultUses);
        buf.writeCollection(usedVaults, (uuid, bitBuffer) -> bitBuffer.writeUUID(uuid));
        buf.writeCollection(freeVaultUses, (uuid, bitBuffer) -> bitBuffer.writeUUID(uuid));
    }

    public int getVaultUses() {
        return vaultUses;
    }

    public void setVaultUses(int vaultUses) {
        this.vaultUses = vaultUses;
    }

    /**
     * Getters return the stored list itself, so callers that add or remove UUIDs change this data
     * directly; setters likewise keep the caller's list.
     */
    public List<UUID> getFreeVaultUses() {
        return freeVaultUses;
    }

    public List<UUID> getUsedVaults() {
        return usedVaults;
    }

    public void setFreeVaultUses(List<UUID> freeVaultUses) {
        this.freeVaultUses = freeVaultUses;
    }

    public void setUsedVaults(List<UUID> usedVaults) {
        this.usedVaults = usedVaults;
    }
}
