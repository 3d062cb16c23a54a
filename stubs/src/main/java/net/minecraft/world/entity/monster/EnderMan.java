// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.EnderMan (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster implements net.minecraft.world.entity.NeutralMob {
    @javax.annotation.Nullable
    private net.minecraft.world.level.block.state.BlockState carriedBlock;
    private boolean beingStaredAt;
    private int remainingPersistentAngerTime;
    @javax.annotation.Nullable
    private java.util.UUID persistentAngerTarget;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    public void m_32521_(@javax.annotation.Nullable net.minecraft.world.level.block.state.BlockState state) {
        this.carriedBlock = state;
    }

    @javax.annotation.Nullable
    public net.minecraft.world.level.block.state.BlockState m_32530_() {
        return this.carriedBlock;
    }

    public void m_32533_() {
        this.beingStaredAt = true;
    }

    public boolean m_32531_() {
        return this.beingStaredAt;
    }

    /**
     * Plays nothing here; Minecraft plays the stare sound.
     */
    public void m_32528_() {
    }

    /**
     * No carved-pumpkin check here, so a player wearing one still counts as looking, unlike
     * Minecraft.
     */
    boolean m_32534_(net.minecraft.world.entity.player.Player player) {
        net.minecraft.world.phys.Vec3 look = player.m_20252_(1.0F).m_82541_();
        net.minecraft.world.phys.Vec3 toMe = new net.minecraft.world.phys.Vec3(this.m_20185_() - player.m_20185_(), this.m_20188_() - player.m_20188_(), this.m_20189_() - player.m_20189_());
        double distance = toMe.m_82553_();
        toMe = toMe.m_82541_();
        double dot = look.m_82526_(toMe);
        return dot > 1.0D - 0.025D / distance && player.m_142582_(this);
    }

    boolean m_32500_(net.minecraft.world.entity.Entity target) {
        net.minecraft.world.phys.Vec3 toward = new net.minecraft.world.phys.Vec3(this.m_20185_() - target.m_20185_(), this.m_20227_(0.5D) - target.m_20188_(), this.m_20189_() - target.m_20189_()).m_82541_();
        double x = this.m_20185_() + (this.f_19796_.nextDouble() - 0.5D) * 8.0D - toward.f_82479_ * 16.0D;
        double y = this.m_20186_() + (double) (this.f_19796_.nextInt(16) - 8) - toward.f_82480_ * 16.0D;
        double z = this.m_20189_() + (this.f_19796_.nextDouble() - 0.5D) * 8.0D - toward.f_82481_ * 16.0D;
        return this.m_20984_(x, y, z, true);
    }

    protected boolean m_32529_() {
        if (this.f_19853_ == null || this.f_19853_.f_46443_ || !this.m_6084_()) {
            return false;
        }
        double x = this.m_20185_() + (this.f_19796_.nextDouble() - 0.5D) * 64.0D;
        double y = this.m_20186_() + (double) (this.f_19796_.nextInt(64) - 32);
        double z = this.m_20189_() + (this.f_19796_.nextDouble() - 0.5D) * 64.0D;
        return this.m_20984_(x, y, z, true);
    }

    @Override
    public int m_6784_() {
        return this.remainingPersistentAngerTime;
    }

    @Override
    public void m_7870_(int time) {
        this.remainingPersistentAngerTime = time;
    }

    @javax.annotation.Nullable
    @Override
    public java.util.UUID m_6120_() {
        return this.persistentAngerTarget;
    }

    @Override
    public void m_6925_(@javax.annotation.Nullable java.util.UUID target) {
        this.persistentAngerTarget = target;
    }

    @Override
    public void m_6825_() {
        this.m_7870_(20 * (20 + this.f_19796_.nextInt(20)));
    }
}
