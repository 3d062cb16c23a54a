/*
 * Maps each guardian type to a level-ordered list of stat entries and hands out the entry that
 * fits a vault level. That entry acts as the guardian's stats: each tick it writes its four values
 * into the guardian's base attributes, and it leaves incoming damage alone. A type with no list,
 * or a level with no matching entry, gets an empty stats object instead.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.entity.entity.guardian.AbstractGuardianEntity;
import selnenor.vault.entity.entity.guardian.helper.GuardianStats;
import selnenor.vault.entity.entity.guardian.helper.GuardianType;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Guardian stats per guardian type and vault level. A guardian re-reads its stats every server
 * tick, and the stats set its base attributes.
 */
public class VaultGuardianConfig extends Config {

    @Expose
    private Map<GuardianType, LevelEntryList<Stats>> stats;

    @Override
    public String getName() {
        return "vault_guardian";
    }

    @Override
    protected void reset() {
        this.stats = new LinkedHashMap<>();
        // These are absolute base values, not multipliers: setBase writes them exactly as they
        // stand.
        this.stats.put(GuardianType.BRUISER, LevelEntryList.of(
            new Stats(0, 100.0, 10.0, 0.25, 0.8),
            new Stats(50, 200.0, 20.0, 0.27, 0.9),
            new Stats(100, 400.0, 35.0, 0.3, 1.0)));
        this.stats.put(GuardianType.ARBALIST, LevelEntryList.of(
            new Stats(0, 60.0, 8.0, 0.25, 0.4),
            new Stats(50, 120.0, 15.0, 0.27, 0.5),
            new Stats(100, 240.0, 25.0, 0.3, 0.6)));
    }

    /** The stats of the entry for this level, or stats that change nothing when none is configured. */
    public GuardianStats get(int level, GuardianType type) {
        LevelEntryList<Stats> entries = this.stats.get(type);
        if (entries == null) {
            return new GuardianStats.Empty();
        }
        // The map call only widens Optional<Stats> to Optional<GuardianStats> so that the empty
        // fallback fits the same type.
        return entries.getForLevel(level).<GuardianStats>map(stats -> stats).orElseGet(GuardianStats.Empty::new);
    }

    public static class Stats implements GuardianStats, LevelEntryList.ILevelEntry {
        @Expose
        private int level;
        @Expose
        private double health;
        @Expose
        private double attackDamage;
        @Expose
        private double movementSpeed;
        @Expose
        private double knockbackResistance;

        public Stats(int level, double health, double attackDamage, double movementSpeed, double knockbackResistance) {
            this.level = level;
            this.health = health;
            this.attackDamage = attackDamage;
            this.movementSpeed = movementSpeed;
            this.knockbackResistance = knockbackResistance;
        }

        @Override
        public int getLevel() {
            return this.level;
        }

        @Override
        public void onTick(AbstractGuardianEntity guardian) {
            // Because setBase skips a value that is already equal, this is true only on a tick
            // when the health base actually moved, such as the first tick with a new entry. Later
            // ticks with the same entry leave current health alone.
            boolean raisedHealth = setBase(guardian, Attributes.f_22276_, this.health);
            setBase(guardian, Attributes.f_22281_, this.attackDamage);
            setBase(guardian, Attributes.f_22279_, this.movementSpeed);
            setBase(guardian, Attributes.f_22278_, this.knockbackResistance);
            // A guardian whose maximum health changed starts at full health once.
            if (raisedHealth) {
                guardian.m_21153_(guardian.m_21233_());
            }
        }

        @Override
        public void onHurt(AbstractGuardianEntity guardian, DamageSource source, float amount) {
            // Damage is taken as it comes; the stats only shape the attributes.
        }

        private static boolean setBase(AbstractGuardianEntity guardian, Attribute attribute, double value) {
            AttributeInstance instance = guardian.m_21051_(attribute);
            // An exact double comparison: an equal base is left untouched and reported as no
            // change, which keeps the per-tick call from healing again. A guardian without the
            // attribute is skipped.
            if (instance == null || instance.m_22115_() == value) {
                return false;
            }
            instance.m_22100_(value);
            return true;
        }
    }
}
