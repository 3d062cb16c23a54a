// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.projectile.Projectile (only what the mod uses).
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    @Nullable
    private UUID ownerUUID;
    @Nullable
    private Entity cachedOwner;
    protected boolean f_37246_;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(@Nullable Entity owner) {
        if (owner != null) {
            this.ownerUUID = owner.m_142081_();
            this.cachedOwner = owner;
        }
    }

    @Nullable
    public Entity m_37282_() {
        if (this.cachedOwner != null && !this.cachedOwner.m_146910_()) {
            return this.cachedOwner;
        }
        if (this.ownerUUID != null && this.f_19853_ instanceof ServerLevel serverLevel) {
            this.cachedOwner = serverLevel.m_8791_(this.ownerUUID);
            return this.cachedOwner;
        }
        return null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
        if (this.f_37246_) {
            tag.m_128379_("LeftOwner", true);
        }
        tag.m_128379_("HasBeenShot", this.hasBeenShot);
    }

    protected boolean m_150171_(Entity entity) {
        return entity.m_142081_().equals(this.ownerUUID);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            this.ownerUUID = tag.m_128342_("Owner");
        }
        this.f_37246_ = tag.m_128471_("LeftOwner");
        this.hasBeenShot = tag.m_128471_("HasBeenShot");
    }

    @Override
    public void m_8119_() {
        // Minecraft also emits a projectile-shoot game event on this first tick; this stub only
        // sets the flag.
        if (!this.hasBeenShot) {
            this.hasBeenShot = true;
        }
        if (!this.f_37246_) {
            Entity owner = this.m_37282_();
            // Simpler than Minecraft, which counts the owner as left only when no pickable entity
            // in the path-expanded, inflated box shares the owner's root vehicle; here only the
            // owner's own box is tested.
            this.f_37246_ = owner == null || !owner.m_142469_().m_82381_(this.m_142469_().m_82400_(1.0D));
        }
        super.m_8119_();
    }

    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = new Vec3(x, y, z).m_82541_().m_82520_(this.f_19796_.nextGaussian() * 0.0075D * inaccuracy,
                this.f_19796_.nextGaussian() * 0.0075D * inaccuracy, this.f_19796_.nextGaussian() * 0.0075D * inaccuracy).m_82490_(velocity);
        this.m_20256_(motion);
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        this.m_146922_((float) (Math.atan2(motion.f_82479_, motion.f_82481_) * (180F / Math.PI)));
        this.m_146926_((float) (Math.atan2(motion.f_82480_, horizontal) * (180F / Math.PI)));
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        float x = -(float) Math.sin(yRot * ((float) Math.PI / 180F)) * (float) Math.cos(xRot * ((float) Math.PI / 180F));
        float y = -(float) Math.sin((xRot + roll) * ((float) Math.PI / 180F));
        float z = (float) Math.cos(yRot * ((float) Math.PI / 180F)) * (float) Math.cos(xRot * ((float) Math.PI / 180F));
        this.m_6686_(x, y, z, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.m_20184_();
        this.m_20256_(this.m_20184_().m_82520_(shooterMotion.f_82479_, shooter.m_20096_() ? 0.0D : shooterMotion.f_82480_, shooterMotion.f_82481_));
    }

    @Override
    public net.minecraft.network.protocol.Packet<?> m_5654_() {
        // Returns null, unlike Minecraft, which builds an add-entity packet carrying the owner's
        // id.
        return null;
    }

    protected void m_6532_(HitResult result) {
        HitResult.Type type = result.m_6662_();
        if (type == HitResult.Type.ENTITY) {
            this.m_5790_((EntityHitResult) result);
        } else if (type == HitResult.Type.BLOCK) {
            this.m_8060_((BlockHitResult) result);
        }
    }

    protected void m_5790_(EntityHitResult result) {
    }

    /**
     * Empty here; Minecraft lets the struck block state react to the hit.
     */
    protected void m_8060_(BlockHitResult result) {
    }

    protected boolean m_5603_(Entity target) {
        if (!target.m_5833_() && target.m_6084_() && target.m_6087_()) {
            Entity owner = this.m_37282_();
            return owner == null || this.f_37246_ || !owner.m_20365_(target);
        }
        return false;
    }

    protected void m_37283_() {
        Vec3 motion = this.m_20184_();
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        this.m_146926_(m_37273_(this.f_19860_, (float) (Math.atan2(motion.f_82480_, horizontal) * (180F / Math.PI))));
        this.m_146922_(m_37273_(this.f_19859_, (float) (Math.atan2(motion.f_82479_, motion.f_82481_) * (180F / Math.PI))));
    }

    protected static float m_37273_(float from, float to) {
        while (to - from < -180.0F) {
            from -= 360.0F;
        }
        while (to - from >= 180.0F) {
            from += 360.0F;
        }
        return from + (to - from) * 0.2F;
    }
}
