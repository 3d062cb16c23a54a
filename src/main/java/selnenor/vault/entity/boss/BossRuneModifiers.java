/*
 * Holds the health, damage and haste bonuses plus optional ability settings that strengthen a
 * boss, combined from several sources with add and stored as NBT. The constructor, add and
 * copyFrom clamp the numbers to zero or above, while readInto takes stored values as they are. On
 * add, shield and wave-blast settings from the later holder replace earlier ones, whereas revive
 * settings merge by summing their counts. Nested settings are copied whenever they are set, added
 * or copied. Each settings class writes its own compound tag and rebuilds itself from a Tag,
 * giving null when the tag is absent or not a compound.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.core.data.adapter.Adapters;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.BossEvent;

public class BossRuneModifiers {
    private double healthPercent;
    private double damagePercent;
    private int abilityHaste;
    /**
     * Optional abilities; null means the boss has none of that kind.
     */
    private ShieldAbilitySettings shieldAbility;
    private WaveBlastAbilitySettings waveBlastAbility;
    private ReviveAbilitySettings reviveAbility;

    public BossRuneModifiers() {
        // The default holds no bonuses and no abilities, so isEmpty is true.
        this(0.0D, 0.0D, 0);
    }

    /**
     * Negative inputs clamp to zero; for example, a health of -10 becomes 0.
     */
    public BossRuneModifiers(double healthPercent, double damagePercent, int abilityHaste) {
        this.healthPercent = Math.max(0.0D, healthPercent);
        this.damagePercent = Math.max(0.0D, damagePercent);
        this.abilityHaste = Math.max(0, abilityHaste);
        this.shieldAbility = null;
        this.waveBlastAbility = null;
        this.reviveAbility = null;
    }

    public double getHealthPercent() {
        return this.healthPercent;
    }

    public double getDamagePercent() {
        return this.damagePercent;
    }

    public int getAbilityHaste() {
        return this.abilityHaste;
    }

    /**
     * Only the three numbers count, so a holder with abilities but no bonuses still reports empty.
     */
    public boolean isEmpty() {
        return this.healthPercent <= 0.0D && this.damagePercent <= 0.0D && this.abilityHaste <= 0;
    }

    /**
     * Changes this holder in place and returns it, so calls can be chained; null is ignored. For
     * example, health 10 plus another holder with health 15 and damage -5 gives health 25 with
     * damage unchanged, because negative values from other count as 0.
     */
    public BossRuneModifiers add(BossRuneModifiers other) {
        if (other == null) {
            return this;
        }
        this.healthPercent += Math.max(0.0D, other.healthPercent);
        this.damagePercent += Math.max(0.0D, other.damagePercent);
        this.abilityHaste += Math.max(0, other.abilityHaste);
        // A later shield or wave-blast setting replaces the current one rather than combining with
        // it.
        if (other.shieldAbility != null) {
            this.shieldAbility = other.shieldAbility.copy();
        }
        if (other.waveBlastAbility != null) {
            this.waveBlastAbility = other.waveBlastAbility.copy();
        }
        // Revive settings stack: 1 revive at 0.5 health merged with 2 revives at 0.3 gives 3
        // revives at 0.5.
        if (other.reviveAbility != null) {
            if (this.reviveAbility == null) {
                this.reviveAbility = other.reviveAbility.copy();
            } else {
                this.reviveAbility = this.reviveAbility.merge(other.reviveAbility);
            }
        }
        return this;
    }

    /**
     * A deep copy: each nested setting is copied as well.
     */
    public BossRuneModifiers copy() {
        BossRuneModifiers copy = new BossRuneModifiers(this.healthPercent, this.damagePercent, this.abilityHaste);
        copy.shieldAbility = this.shieldAbility == null ? null : this.shieldAbility.copy();
        copy.waveBlastAbility = this.waveBlastAbility == null ? null : this.waveBlastAbility.copy();
        copy.reviveAbility = this.reviveAbility == null ? null : this.reviveAbility.copy();
        return copy;
    }

    /**
     * Replaces all state with other's, clamping the numbers and copying the abilities. Unlike add,
     * a null other throws NullPointerException.
     */
    public void copyFrom(BossRuneModifiers other) {
        Objects.requireNonNull(other);
        this.healthPercent = Math.max(0.0D, other.healthPercent);
        this.damagePercent = Math.max(0.0D, other.damagePercent);
        this.abilityHaste = Math.max(0, other.abilityHaste);
        this.shieldAbility = other.shieldAbility == null ? null : other.shieldAbility.copy();
        this.waveBlastAbility = other.waveBlastAbility == null ? null : other.waveBlastAbility.copy();
        this.reviveAbility = other.reviveAbility == null ? null : other.reviveAbility.copy();
    }

    /**
     * A number is written only when its adapter yields a tag, and an ability only when present.
     * readInto reads back the same keys: health, damage, ability_haste, shield, wave_blast and
     * revive.
     */
    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        Adapters.DOUBLE.writeNbt(this.healthPercent)
                .ifPresent(tag -> nbt.m_128365_("health", tag));
        Adapters.DOUBLE.writeNbt(this.damagePercent)
                .ifPresent(tag -> nbt.m_128365_("damage", tag));
        Adapters.INT.writeNbt(this.abilityHaste)
                .ifPresent(tag -> nbt.m_128365_("ability_haste", tag));
        if (this.shieldAbility != null) {
            nbt.m_128365_("shield", this.shieldAbility.toNbt());
        }
        if (this.waveBlastAbility != null) {
            nbt.m_128365_("wave_blast", this.waveBlastAbility.toNbt());
        }
        if (this.reviveAbility != null) {
            nbt.m_128365_("revive", this.reviveAbility.toNbt());
        }
        return nbt;
    }

    /**
     * A null tag yields the empty default holder.
     */
    public static BossRuneModifiers fromNbt(CompoundTag nbt) {
        BossRuneModifiers modifiers = new BossRuneModifiers();
        if (nbt == null) {
            return modifiers;
        }
        readInto(modifiers, nbt);
        return modifiers;
    }

    /**
     * Absent numbers default to 0 and absent abilities to null, so reading fully overwrites
     * target. Values are stored without the clamping the constructor applies.
     */
    private static void readInto(BossRuneModifiers target, CompoundTag nbt) {
        target.healthPercent = Adapters.DOUBLE.readNbt(nbt.m_128423_("health")).orElse(0.0D);
        target.damagePercent = Adapters.DOUBLE.readNbt(nbt.m_128423_("damage")).orElse(0.0D);
        target.abilityHaste = Adapters.INT.readNbt(nbt.m_128423_("ability_haste")).orElse(0);
        target.shieldAbility = ShieldAbilitySettings.fromNbt(nbt.m_128423_("shield"));
        target.waveBlastAbility = WaveBlastAbilitySettings.fromNbt(nbt.m_128423_("wave_blast"));
        target.reviveAbility = ReviveAbilitySettings.fromNbt(nbt.m_128423_("revive"));
    }

    /**
     * Null resets everything to the empty state, matching what fromNbt returns for null.
     */
    public void readFrom(CompoundTag nbt) {
        if (nbt == null) {
            this.healthPercent = 0.0D;
            this.damagePercent = 0.0D;
            this.abilityHaste = 0;
            this.shieldAbility = null;
            this.waveBlastAbility = null;
            this.reviveAbility = null;
            return;
        }
        readInto(this, nbt);
    }

    public Optional<ShieldAbilitySettings> getShieldAbility() {
        return Optional.ofNullable(this.shieldAbility);
    }

    /**
     * Stores a copy of the given settings; null removes the ability.
     */
    public void setShieldAbility(@Nullable ShieldAbilitySettings ability) {
        this.shieldAbility = ability == null ? null : ability.copy();
    }

    public Optional<WaveBlastAbilitySettings> getWaveBlastAbility() {
        return Optional.ofNullable(this.waveBlastAbility);
    }

    public void setWaveBlastAbility(@Nullable WaveBlastAbilitySettings ability) {
        this.waveBlastAbility = ability == null ? null : ability.copy();
    }

    public Optional<ReviveAbilitySettings> getReviveAbility() {
        return Optional.ofNullable(this.reviveAbility);
    }

    public void setReviveAbility(@Nullable ReviveAbilitySettings ability) {
        this.reviveAbility = ability == null ? null : ability.copy();
    }

    /**
     * Zero when there is no revive ability; otherwise the merged count, for example 3 after
     * merging 1 and 2.
     */
    public int getReviveStacks() {
        return this.reviveAbility == null ? 0 : this.reviveAbility.reviveCount();
    }

    /**
     * Immutable shield settings. The boss bar colour is kept as a string name and turned back into
     * an enum when read.
     */
    public static class ShieldAbilitySettings {
        private final int cooldownTicks;
        private final int durationTicks;
        private final String bossBarColor;
        private final float particleRadius;
        private final double cooldownReductionPerHaste;

        /**
         * Stores the colour as the string that m_18886_ returns for it.
         */
        public ShieldAbilitySettings(int cooldownTicks, int durationTicks, BossEvent.BossBarColor bossBarColor,
                                     float particleRadius, double cooldownReductionPerHaste) {
            this(cooldownTicks, durationTicks, bossBarColor.m_18886_(), particleRadius, cooldownReductionPerHaste);
        }

        public ShieldAbilitySettings(int cooldownTicks, int durationTicks, String bossBarColor,
                                     float particleRadius, double cooldownReductionPerHaste) {
            // Cooldown and duration are at least 1 tick, so a stored 0 becomes 1.
            this.cooldownTicks = Math.max(1, cooldownTicks);
            this.durationTicks = Math.max(1, durationTicks);
            this.bossBarColor = bossBarColor;
            this.particleRadius = particleRadius;
            this.cooldownReductionPerHaste = cooldownReductionPerHaste;
        }

        public int cooldownTicks() {
            return this.cooldownTicks;
        }

        public int durationTicks() {
            return this.durationTicks;
        }

        /**
         * Upper-cases the stored name with the root locale before looking it up, so stored names
         * match regardless of case; an unrecognised name falls back to WHITE.
         */
        public BossEvent.BossBarColor bossBarColor() {
            try {
                return BossEvent.BossBarColor.valueOf(this.bossBarColor.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                return BossEvent.BossBarColor.WHITE;
            }
        }

        public float particleRadius() {
            return this.particleRadius;
        }

        public double cooldownReductionPerHaste() {
            return this.cooldownReductionPerHaste;
        }

        public ShieldAbilitySettings copy() {
            return new ShieldAbilitySettings(this.cooldownTicks, this.durationTicks, this.bossBarColor,
                    this.particleRadius, this.cooldownReductionPerHaste);
        }

        public CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("cooldown", this.cooldownTicks);
            tag.m_128405_("duration", this.durationTicks);
            tag.m_128359_("color", this.bossBarColor);
            tag.m_128350_("particle_radius", this.particleRadius);
            tag.m_128347_("cooldown_reduction", this.cooldownReductionPerHaste);
            return tag;
        }

        /**
         * Radius and reduction fall back to 0 when their keys are absent, and the constructor
         * raises cooldown and duration to at least 1.
         */
        public static ShieldAbilitySettings fromNbt(@Nullable Tag tag) {
            if (tag instanceof CompoundTag compoundTag) {
                int cooldown = compoundTag.m_128451_("cooldown");
                int duration = compoundTag.m_128451_("duration");
                String color = compoundTag.m_128461_("color");
                float radius = compoundTag.m_128441_("particle_radius") ? compoundTag.m_128457_("particle_radius") : 0.0F;
                double reduction = compoundTag.m_128441_("cooldown_reduction") ? compoundTag.m_128459_("cooldown_reduction") : 0.0D;
                return new ShieldAbilitySettings(cooldown, duration, color, radius, reduction);
            }
            return null;
        }
    }

    /**
     * Immutable wave-blast settings. Radius, damage multiplier and knockback are clamped to 0 or
     * more and cooldown to at least 1, while the cooldown reduction per haste is kept exactly as
     * given.
     */
    public static class WaveBlastAbilitySettings {
        private final int cooldownTicks;
        private final float radius;
        private final float damageMultiplier;
        private final double cooldownReductionPerHaste;
        private final float knockbackStrength;

        public WaveBlastAbilitySettings(int cooldownTicks, float radius, float damageMultiplier,
                                        double cooldownReductionPerHaste, float knockbackStrength) {
            this.cooldownTicks = Math.max(1, cooldownTicks);
            this.radius = Math.max(0.0F, radius);
            this.damageMultiplier = Math.max(0.0F, damageMultiplier);
            this.cooldownReductionPerHaste = cooldownReductionPerHaste;
            this.knockbackStrength = Math.max(0.0F, knockbackStrength);
        }

        public int cooldownTicks() {
            return this.cooldownTicks;
        }

        public float radius() {
            return this.radius;
        }

        public float damageMultiplier() {
            return this.damageMultiplier;
        }

        public double cooldownReductionPerHaste() {
            return this.cooldownReductionPerHaste;
        }

        public float knockbackStrength() {
            return this.knockbackStrength;
        }

        public WaveBlastAbilitySettings copy() {
            return new WaveBlastAbilitySettings(this.cooldownTicks, this.radius, this.damageMultiplier,
                    this.cooldownReductionPerHaste, this.knockbackStrength);
        }

        public CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("cooldown", this.cooldownTicks);
            tag.m_128350_("radius", this.radius);
            tag.m_128350_("damage_multiplier", this.damageMultiplier);
            tag.m_128347_("cooldown_reduction", this.cooldownReductionPerHaste);
            tag.m_128350_("knockback", this.knockbackStrength);
            return tag;
        }

        /**
         * Knockback and cooldown reduction fall back to 0 when their keys are absent; the other
         * values pass through the constructor's clamps.
         */
        public static WaveBlastAbilitySettings fromNbt(@Nullable Tag tag) {
            if (tag instanceof CompoundTag compoundTag) {
                int cooldown = compoundTag.m_128451_("cooldown");
                float radius = compoundTag.m_128457_("radius");
                float multiplier = compoundTag.m_128457_("damage_multiplier");
                double reduction = compoundTag.m_128441_("cooldown_reduction") ? compoundTag.m_128459_("cooldown_reduction") : 0.0D;
                float knockback = compoundTag.m_128441_("knockback") ? compoundTag.m_128457_("knockback") : 0.0F;
                return new WaveBlastAbilitySettings(cooldown, radius, multiplier, reduction, knockback);
            }
            return null;
        }
    }

    /**
     * Immutable revive settings; all three values are clamped to 0 or above.
     */
    public static class ReviveAbilitySettings {
        private final int reviveCount;
        private final float healthPercent;
        private final int invulnerabilityTicks;

        public ReviveAbilitySettings(int reviveCount, float healthPercent, int invulnerabilityTicks) {
            this.reviveCount = Math.max(0, reviveCount);
            this.healthPercent = Math.max(0.0F, healthPercent);
            this.invulnerabilityTicks = Math.max(0, invulnerabilityTicks);
        }

        public int reviveCount() {
            return this.reviveCount;
        }

        public float healthPercent() {
            return this.healthPercent;
        }

        public int invulnerabilityTicks() {
            return this.invulnerabilityTicks;
        }

        public ReviveAbilitySettings copy() {
            return new ReviveAbilitySettings(this.reviveCount, this.healthPercent, this.invulnerabilityTicks);
        }

        /**
         * Revive counts add up, while health and invulnerability take the larger value: (1, 0.5,
         * 20) merged with (2, 0.3, 40) gives (3, 0.5, 40). other must not be null.
         */
        public ReviveAbilitySettings merge(ReviveAbilitySettings other) {
            int totalRevives = this.reviveCount + other.reviveCount;
            float health = Math.max(this.healthPercent, other.healthPercent);
            int invulnerability = Math.max(this.invulnerabilityTicks, other.invulnerabilityTicks);
            return new ReviveAbilitySettings(totalRevives, health, invulnerability);
        }

        public CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("revives", this.reviveCount);
            tag.m_128350_("health", this.healthPercent);
            tag.m_128405_("invulnerability", this.invulnerabilityTicks);
            return tag;
        }

        public static ReviveAbilitySettings fromNbt(@Nullable Tag tag) {
            if (tag instanceof CompoundTag compoundTag) {
                int revives = compoundTag.m_128451_("revives");
                // Health defaults to 1.0 when absent, unlike the zero defaults used elsewhere;
                // invulnerability defaults to 0.
                float health = compoundTag.m_128441_("health") ? compoundTag.m_128457_("health") : 1.0F;
                int invulnerability = compoundTag.m_128441_("invulnerability") ? compoundTag.m_128451_("invulnerability") : 0;
                return new ReviveAbilitySettings(revives, health, invulnerability);
            }
            return null;
        }
    }
}
