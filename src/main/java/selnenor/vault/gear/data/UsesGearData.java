/*
 * Extends the base gear data with a count of vault uses and two lists of vault UUIDs, and carries
 * them through BitBuffer serialization. Both read and write handle the superclass fields first,
 * then the count, the used-vault list and the free-use list, so the two methods must keep this
 * same order for the data to round-trip.
 */
package selnenor.vault.gear.data;

import selnenor.vault.core.net.BitBuffer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Gear data that additionally tracks the number of vault uses, the vaults the item was used in
 * and the free vault uses.
 */
public class UsesGearData extends VaultGearData {

    private int vaultUses = 0;
    private List<UUID> usedVaults = new LinkedList<>();
    private List<UUID> freeVaultUses = new LinkedList<>();

    public UsesGearData() {
    }

    /**
     * Fills every field, superclass ones included, through the overridden read.
     */
    public UsesGearData(BitBuffer buf) {
        this.read(buf);
    }

    @Override
    protected void read(BitBuffer buf) {
        super.read(buf);
        this.vaultUses = buf.readInt();
        this.usedVaults = buf.readCollection(i -> new LinkedList<>(), BitBuffer::readUUID);
        // Decoded into an ArrayList, while usedVaults is rebuilt as a LinkedList.
        this.freeVaultUses = buf.readCollection(i -> new ArrayList<>(), BitBuffer::readUUID);
    }

    @Override
    protected void write(BitBuffer buf) {
        super.write(buf);
        buf.writeInt(this.vaultUses);
        buf.writeCollection(this.usedVaults, (uuid, bitBuffer) -> bitBuffer.writeUUID(uuid));
        buf.writeCollection(this.freeVaultUses, (uuid, bitBuffer) -> bitBuffer.writeUUID(uuid));
    }


    public int getVaultUses() {
        return vaultUses;
    }

    public void setVaultUses(int vaultUses) {
        this.vaultUses = vaultUses;
    }
    /**
     * Returns the stored list itself, so a caller's changes alter this data and what write later
     * sends.
     */
    public List<UUID> getFreeVaultUses() {
        return freeVaultUses;
    }
    public List<UUID> getUsedVaults() {
        return usedVaults;
    }

    /**
     * Stores the caller's list without copying, so later changes to it show up here.
     */
    public void setFreeVaultUses(List<UUID> freeVaultUses) {
        this.freeVaultUses = freeVaultUses;
    }

    public void setUsedVaults(List<UUID> usedVaults) {
        this.usedVaults = usedVaults;
    }
}
