/*
 * Keeps, per player, a history of companion-egg outcomes for vault runs plus a discount value, all
 * in one server-wide saved-data store. Callers reach the store through the static get(), fetch or
 * create a player's EggHuntInfo with get(uuid), then use findRecord to look up the RunRecord for a
 * vault id or markCollected to record a collection. Collecting sets that run's record to
 * COLLECTED, adding one if none exists, zeroes the player's discount and marks the store dirty.
 * Each EggHuntInfo nests its discount and RunRecord list inside the player's entry under the
 * PlayerMap key.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.nbt.VListNBT;
import selnenor.vault.nbt.VMapNBT;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.NotNull;

public class PlayerCompanionEggData extends SavedData {
    private static final String DATA_NAME = "the_vault_CompanionEggData";
    
    /**
     * Keyed by player UUID; EggHuntInfo::new is handed to the map as its value factory.
     */
    private final VMapNBT<UUID, EggHuntInfo> playerMap = VMapNBT.ofUUID(EggHuntInfo::new);

    public PlayerCompanionEggData() {}
    /**
     * Used by get() when a saved copy already exists, rebuilding the map from it.
     */
    public PlayerCompanionEggData(CompoundTag tag) { load(tag); }
    
    /**
     * Linear search for the first record with this vault id; returns empty when none matches,
     * though get(player) still creates an empty entry for an unknown player.
     */
    public Optional<RunRecord> findRecord(UUID player, UUID vaultId) {
        return get(player).getHistory().stream().filter(r -> vaultId.equals(r.vaultId)).findFirst();
    }
    
    public void markCollected(UUID player, UUID vaultId) {
        EggHuntInfo info = get(player);
        Optional<RunRecord> existing = info.getHistory().stream()
            .filter(r -> vaultId.equals(r.vaultId)).findFirst();

        // Updating in place keeps a single record for a vault already in the history; otherwise a
        // new record is appended, which evicts the oldest once more than 50 are held.
        if (existing.isPresent())
            existing.get().setStatus(EggStatus.COLLECTED);
        else
            info.addRecord(vaultId, EggStatus.COLLECTED);

        // The discount drops back to zero on every collection, whether or not the record already
        // existed.
        info.resetDiscount();
        m_77762_();
    }
    
    public EggHuntInfo get(UUID uuid) {
        // A new entry is stored without marking the store dirty, so it is only written once some
        // other change marks it dirty.
        return this.playerMap.computeIfAbsent(uuid, k -> new EggHuntInfo());
    }
    
    public void load(CompoundTag tag) {
        // 10 = compound tag type
        this.playerMap.deserializeNBT(tag.m_128437_("PlayerMap", 10));
    }
    
    @Override
    @NotNull
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("PlayerMap", this.playerMap.serializeNBT());
        return tag;
    }

    /** Marks the egg records for saving (the SavedData dirty flag). */
    public void setDirty() {
        this.m_77762_();
    }
    
    public static PlayerCompanionEggData get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Takes the overworld's data storage and loads the named store with the tag constructor,
        // or creates one with the no-arg constructor if none is saved.
        return server.m_129783_().m_8895_()
            .m_164861_(PlayerCompanionEggData::new, PlayerCompanionEggData::new, DATA_NAME);
    }
    
    // -------------- Classes --------------
    
    public enum EggStatus {OFFERED, COLLECTED, NONE}
    
    public static class EggHuntInfo implements INBTSerializable<CompoundTag> {
        private float discount;
        private final VListNBT<RunRecord, CompoundTag> history = VListNBT.of(RunRecord::new);

        public float getDiscount() { return discount; }
        public void resetDiscount() { this.discount = 0f; }
        /**
         * Adds 0.1 per call up to 0.75; after seven calls it is about 0.7, and the eighth call
         * gives about 0.8, which is clamped to 0.75.
         */
        public void increaseDiscount() { this.discount = Math.min(0.75f, this.discount + 0.1f); }
        public void addRecord(UUID vaultId, EggStatus status) {
            this.history.add(new RunRecord(vaultId, status));

            // Keeps at most 50 records: adding the 51st removes index 0, the oldest.
            if (this.history.size() > 50)
                this.history.remove(0); // remove oldest record
        }
        /**
         * The list itself is read-only, but its RunRecords can still be changed through setStatus.
         */
        public List<RunRecord> getHistory() { return Collections.unmodifiableList(this.history); }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            tag.m_128350_("discount", this.discount);
            tag.m_128365_("history", this.history.serializeNBT());

            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            this.discount = nbt.m_128457_("discount");
            this.history.deserializeNBT(nbt.m_128437_("history", 10));
        }
    }
    
    public static class RunRecord implements INBTSerializable<CompoundTag> {
        private UUID vaultId;
        private EggStatus status;
        private long timestamp;

        public RunRecord() {}
        public RunRecord(UUID vaultId, EggStatus status) {
            this.vaultId = vaultId;
            this.status = status;
            // Stored in whole seconds since the epoch, not milliseconds.
            this.timestamp = System.currentTimeMillis() / 1000;
        }
        
        @Override
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            // A null vault id is left out of the tag; deserializeNBT then leaves the field null
            // and logs a warning.
            if (this.vaultId != null) tag.m_128362_("vaultId", this.vaultId);
            tag.m_128359_("status", this.status.name());
            tag.m_128356_("timestamp", this.timestamp);
            
            return tag;
        }
        
        @Override
        public void deserializeNBT(CompoundTag nbt) {
            if (nbt.m_128403_("vaultId")) this.vaultId = nbt.m_128342_("vaultId");

            // An unrecognised status name makes valueOf throw, failing the load of this record.
            this.status = EggStatus.valueOf(nbt.m_128461_("status"));
            this.timestamp = nbt.m_128454_("timestamp");
            
            if (this.vaultId == null) {
                VaultMod.LOGGER.warn("Deserialized RunRecord with null vaultId - Something went wrong!!!");
            }
        }
        
        public void setStatus(EggStatus status) { this.status = status; }
    }
}
