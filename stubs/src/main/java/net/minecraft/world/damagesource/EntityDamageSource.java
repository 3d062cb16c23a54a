// Stand-in for Minecraft 1.18.2: net.minecraft.world.damagesource.EntityDamageSource (only what the mod uses).
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class EntityDamageSource extends DamageSource {
    protected final Entity f_19391_;
    private boolean isThorns;

    public EntityDamageSource(String msgId, Entity entity) {
        super(msgId);
        this.f_19391_ = entity;
    }

    public EntityDamageSource m_19397_() {
        this.isThorns = true;
        return this;
    }

    public boolean m_19398_() {
        return this.isThorns;
    }

    @Override
    public Entity m_7639_() {
        return this.f_19391_;
    }

    @Override
    public Component m_6157_(LivingEntity victim) {
        // Ignores the attacker's held item, unlike Minecraft, which switches to the .item key when
        // that item has a custom name.
        return new TranslatableComponent("death.attack." + this.f_19326_, victim.m_5446_(), this.f_19391_.m_5446_());
    }

    @Override
    public boolean m_7986_() {
        return this.f_19391_ instanceof LivingEntity && !(this.f_19391_ instanceof Player);
    }

    @Nullable
    @Override
    public Vec3 m_7270_() {
        return this.f_19391_.m_20182_();
    }

    @Override
    public String toString() {
        return "EntityDamageSource (" + this.f_19391_ + ")";
    }
}
