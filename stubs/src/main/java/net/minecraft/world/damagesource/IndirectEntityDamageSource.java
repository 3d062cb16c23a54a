// Stand-in for Minecraft 1.18.2: net.minecraft.world.damagesource.IndirectEntityDamageSource (only what the mod uses).
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class IndirectEntityDamageSource extends EntityDamageSource {
    @Nullable
    private final Entity owner;

    public IndirectEntityDamageSource(String msgId, Entity direct, @Nullable Entity owner) {
        super(msgId, direct);
        this.owner = owner;
    }

    @Nullable
    @Override
    public Entity m_7640_() {
        return this.f_19391_;
    }

    @Nullable
    @Override
    public Entity m_7639_() {
        return this.owner;
    }

    @Override
    public Component m_6157_(LivingEntity victim) {
        Component by = this.owner == null ? this.f_19391_.m_5446_() : this.owner.m_5446_();
        // Never uses the .item key for a custom-named item held by the owner, unlike Minecraft.
        return new TranslatableComponent("death.attack." + this.f_19326_, victim.m_5446_(), by);
    }
}
