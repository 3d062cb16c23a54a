// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.NeutralMob (only what the mod uses).
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface NeutralMob {
    int m_6784_();

    void m_7870_(int time);

    @Nullable
    UUID m_6120_();

    void m_6925_(@Nullable UUID target);

    void m_6825_();

    default void m_21678_(CompoundTag tag) {
        tag.m_128405_("AngerTime", this.m_6784_());
        if (this.m_6120_() != null) {
            tag.m_128362_("AngryAt", this.m_6120_());
        }
    }

    /**
     * Without AngryAt this stub keeps the old anger target and passes any living entity to
     * m_6710_; the game clears that target and reports the entity to m_6703_ or m_6598_.
     */
    default void m_147285_(Level level, CompoundTag tag) {
        this.m_7870_(tag.m_128451_("AngerTime"));
        if (level instanceof ServerLevel serverLevel && tag.m_128403_("AngryAt")) {
            UUID uuid = tag.m_128342_("AngryAt");
            this.m_6925_(uuid);
            Entity entity = serverLevel.m_8791_(uuid);
            if (entity instanceof LivingEntity living) {
                this.m_6710_(living);
            }
        }
    }

    default void m_21666_(ServerLevel level, boolean updateAnger) {
        LivingEntity target = this.m_5448_();
        UUID angryAt = this.m_6120_();
        if ((target == null || target.m_21224_()) && angryAt != null && level.m_8791_(angryAt) instanceof Mob) {
            this.m_21661_();
        } else {
            // A null anger UUID throws here; the game compares null-tolerantly.
            if (target != null && !angryAt.equals(target.m_142081_())) {
                this.m_6925_(target.m_142081_());
                this.m_6825_();
            }
            if (this.m_6784_() > 0 && (target == null || target.m_6095_() != EntityType.f_20532_ || !updateAnger)) {
                this.m_7870_(this.m_6784_() - 1);
                if (this.m_6784_() == 0) {
                    this.m_21661_();
                }
            }
        }
    }

    default boolean m_21674_(LivingEntity entity) {
        return entity.m_142081_().equals(this.m_6120_());
    }

    default boolean m_21660_() {
        return this.m_6784_() > 0;
    }

    default void m_21661_() {
        this.m_6703_(null);
        this.m_6925_(null);
        this.m_6710_(null);
        this.m_7870_(0);
    }

    default void m_21662_() {
        this.m_6703_(null);
        this.m_6925_(null);
        this.m_6710_(null);
        this.m_7870_(0);
    }

    void m_6703_(@Nullable LivingEntity entity);

    void m_6598_(@Nullable Player player);

    void m_6710_(@Nullable LivingEntity target);

    @Nullable
    LivingEntity m_5448_();
}
