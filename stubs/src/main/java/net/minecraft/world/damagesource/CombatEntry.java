// Stand-in for Minecraft 1.18.2: net.minecraft.world.damagesource.CombatEntry (only what the mod uses).
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

public class CombatEntry {
    private final DamageSource source;
    private final int time;
    private final float damage;
    private final float health;
    @Nullable
    private final String location;
    private final float fallDistance;

    public CombatEntry(DamageSource source, int time, float health, float damage, @Nullable String location, float fallDistance) {
        this.source = source;
        this.time = time;
        this.damage = damage;
        this.health = health;
        this.location = location;
        this.fallDistance = fallDistance;
    }

    public float m_146685_() {
        return this.health;
    }

    public float m_146686_() {
        return this.health - this.damage;
    }

    public DamageSource m_19263_() {
        return this.source;
    }

    public float m_19264_() {
        return this.damage;
    }

    public boolean m_19277_() {
        return this.source.m_7639_() instanceof net.minecraft.world.entity.LivingEntity;
    }

    /**
     * Always returns the stored distance, unlike Minecraft, which returns Float.MAX_VALUE for
     * out-of-world damage.
     */
    public float m_19279_() {
        return this.fallDistance;
    }
}
