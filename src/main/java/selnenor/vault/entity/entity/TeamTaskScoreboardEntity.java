package selnenor.vault.entity.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * A board an operator places (SummonTeamTaskScoreboardMessage) to show the team tasks; the client
 * draws the tasks on it. It does not move, takes no damage except from a creative player, who
 * removes it with a hit.
 */
public class TeamTaskScoreboardEntity extends Entity {

    public TeamTaskScoreboardEntity(EntityType<? extends TeamTaskScoreboardEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!this.f_19853_.f_46443_ && source.m_7639_() instanceof Player player && player.m_7500_()) {
            this.m_146870_();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
