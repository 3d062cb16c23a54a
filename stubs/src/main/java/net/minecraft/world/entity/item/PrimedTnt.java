// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.item.PrimedTnt (only what the mod uses).
package net.minecraft.world.entity.item;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private int fuse = 80;
    @Nullable
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z, @Nullable LivingEntity owner) {
        this(EntityType.f_20515_, level);
        this.m_6034_(x, y, z);
        double angle = level.f_46441_.nextDouble() * (Math.PI * 2.0D);
        this.m_20334_(-Math.sin(angle) * 0.02D, 0.2D, -Math.cos(angle) * 0.02D);
        this.fuse = 80;
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        this.owner = owner;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_20068_()) {
            this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        }
        this.m_6478_(net.minecraft.world.entity.MoverType.SELF, this.m_20184_());
        // Lacks the game's extra damping of motion while on the ground.
        this.m_20256_(this.m_20184_().m_82490_(0.98D));
        --this.fuse;
        if (this.fuse <= 0) {
            this.m_146870_();
            if (this.f_19853_ != null && !this.f_19853_.f_46443_) {
                this.explode();
            }
        }
    }

    /**
     * Runs the explosion directly instead of through the level as the game does, so no Forge
     * explosion-start event fires.
     */
    protected void explode() {
        Explosion explosion = new Explosion(this.f_19853_, this, null, this.m_20185_(), this.m_20227_(0.0625D), this.m_20189_(), 4.0F, false, Explosion.BlockInteraction.BREAK);
        explosion.m_46061_();
        explosion.m_46075_(true);
    }

    @Nullable
    public LivingEntity m_32099_() {
        return this.owner;
    }

    public void m_32085_(int fuse) {
        this.fuse = fuse;
    }

    public int m_32100_() {
        return this.fuse;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Fuse", (short) this.fuse);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.fuse = tag.m_128448_("Fuse");
    }

    @Override
    public Packet<?> m_5654_() {
        return null;
    }
}
