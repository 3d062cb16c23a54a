// Stand-in for Minecraft 1.18.2: net.minecraft.world.damagesource.CombatTracker (only what the mod uses).
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final List<CombatEntry> entries = new ArrayList<>();
    private final LivingEntity mob;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void m_19289_(DamageSource source, float health, float damage) {
        this.entries.add(new CombatEntry(source, this.mob.f_19797_, health, damage, null, this.mob.f_19789_));
    }

    @Nullable
    public CombatEntry m_146698_() {
        return this.entries.isEmpty() ? null : this.entries.get(this.entries.size() - 1);
    }

    @Nullable
    public LivingEntity m_19294_() {
        // The largest single positive hit wins, unlike Minecraft, which also prefers a player who
        // dealt at least a third of it.
        LivingEntity best = null;
        float most = 0.0F;
        for (CombatEntry entry : this.entries) {
            if (entry.m_19263_().m_7639_() instanceof LivingEntity living && entry.m_19264_() > most) {
                best = living;
                most = entry.m_19264_();
            }
        }
        return best;
    }

    public LivingEntity m_19296_() {
        return this.mob;
    }

}
