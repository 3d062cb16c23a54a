// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.TamableAnimal (only what the mod uses).
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    @Nullable
    private UUID owner;
    private boolean tame;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean m_21824_() {
        return this.tame;
    }

    public void m_7105_(boolean tame) {
        this.tame = tame;
    }

    @Nullable
    @Override
    public UUID m_142504_() {
        return this.owner;
    }

    public void m_21816_(@Nullable UUID owner) {
        this.owner = owner;
    }

    /**
     * Finds any living entity, and only on a server level; the game looks up a player by UUID on
     * either side, so client code gets an owner there.
     */
    @Nullable
    @Override
    public LivingEntity m_142480_() {
        if (this.owner != null && this.f_19853_ instanceof ServerLevel serverLevel && serverLevel.m_8791_(this.owner) instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    public boolean m_21830_(LivingEntity entity) {
        return entity.m_142081_().equals(this.owner);
    }

    public boolean m_21827_() {
        return this.orderedToSit;
    }

    public void m_21839_(boolean sit) {
        this.orderedToSit = sit;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
        tag.m_128379_("Sitting", this.orderedToSit);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            this.owner = tag.m_128342_("Owner");
            this.tame = true;
        }
        this.orderedToSit = tag.m_128471_("Sitting");
    }
}
