/*
 * Builds a fixed registry of every Vessel attack in a static initializer, keyed by id in
 * registration order. It offers read-only views and two lookups: get returns null for an unknown
 * id, while require throws and lists the known ids.
 */
package selnenor.vault.entity.boss.vessel;

import selnenor.vault.entity.boss.vessel.attack.VesselHoardAttacks;
import selnenor.vault.entity.boss.vessel.attack.VesselHourglassAttacks;
import selnenor.vault.entity.boss.vessel.attack.VesselNullAttacks;
import selnenor.vault.entity.boss.vessel.attack.VesselSharedAttacks;
import selnenor.vault.entity.boss.vessel.attack.VesselTaxAttacks;
import selnenor.vault.entity.boss.vessel.attack.VesselTransitions;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Registry of every attack, by id.
 */
public final class VesselAttacks {

    /**
     * LinkedHashMap keeps registration order, so all() and ids() iterate in the order listed
     * below.
     */
    private static final Map<String, VesselAttack<?>> BY_ID = new LinkedHashMap<>();

    static {
        // Registering a duplicate id throws during class initialization, so the first use of this
        // class fails.
        register(new VesselSharedAttacks.GildedCombo());
        register(new VesselSharedAttacks.HoardSpin());
        register(new VesselSharedAttacks.GildedVolley());
        register(new VesselHoardAttacks.GildedStomp());
        register(new VesselHoardAttacks.GoldRush());
        register(new VesselHoardAttacks.HoardGrab());
        register(new VesselSharedAttacks.Rewind());
        register(new VesselHourglassAttacks.SandSpears());
        register(new VesselHourglassAttacks.HourglassCollapse());
        register(new VesselHourglassAttacks.AcidOrbs());
        register(new VesselTaxAttacks.Collection());
        register(new VesselTaxAttacks.Ledger());
        register(new VesselTaxAttacks.TaxSweep());
        register(new VesselTaxAttacks.Roulette());
        register(new VesselNullAttacks.Blitz());
        register(new VesselNullAttacks.NullStomp());
        register(new VesselNullAttacks.LastCall());
        register(new VesselTransitions.HoardSpills());
        register(new VesselTransitions.TimeStops());
        register(new VesselTransitions.VesselEmpties());
    }

    private VesselAttacks() {}

    private static void register(VesselAttack<?> attack) {
        // put returns the previous mapping, so a non-null result means the id was taken. The new
        // attack has already replaced the old one when the exception is thrown.
        if (BY_ID.put(attack.getId(), attack) != null) {
            throw new IllegalStateException("Two Vessel attacks share the id " + attack.getId());
        }
    }

    public static Collection<VesselAttack<?>> all() {
        // Read-only views over the live map, not copies.
        return Collections.unmodifiableCollection(BY_ID.values());
    }

    public static Set<String> ids() {
        return Collections.unmodifiableSet(BY_ID.keySet());
    }

    @Nullable
    public static VesselAttack<?> get(String id) {
        return BY_ID.get(id);
    }

    /**
     * For callers that treat a missing attack as a configuration error. The message lists every
     * known id.
     */
    public static VesselAttack<?> require(String id) {
        VesselAttack<?> attack = BY_ID.get(id);
        if (attack == null) {
            throw new IllegalStateException("Unknown Vessel attack '" + id + "'; the game knows " + BY_ID.keySet());
        }
        return attack;
    }
}
