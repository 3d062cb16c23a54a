/*
 * Stands in for a block lifted by a surge and puts that block back after a set number of ticks.
 * setData stores the owner, the replaced block state, the damage and the surge ratio and restarts
 * the life count. Each tick counts up on both sides, but only the server acts: on the first tick
 * it damages and launches living entities above, skipping the owner, and once lifeTime reaches
 * duration() it places the stored state back, or air. All fields are saved, so a reloaded surge
 * block resumes its count.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A block an earth surge lifted for a moment. It stands in for the stored block: on its first tick
 * it strikes what stands on top (never the owner) and throws it up; once the wave has passed
 * (10 / surgeRatio ticks) the stored block comes back.
 */
public class SurgeBlockTileEntity extends BlockEntity {
    @Nullable
    private UUID ownerId;
    @Nullable
    private BlockState storedBlockState;
    private float attackDamage;
    /**
     * Defaults to 1 so a surge block never given data, or loaded without the key, lasts 10 ticks.
     */
    private float surgeRatio = 1.0F;
    private int lifeTime;

    public SurgeBlockTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SURGE_BLOCK_TILE_ENTITY, pos, state);
    }

    public void setData(UUID ownerId, BlockState state, float attackDamage, float surgeRatio) {
        this.ownerId = ownerId;
        this.storedBlockState = state;
        this.attackDamage = attackDamage;
        // A ratio of zero or below becomes 1, which keeps duration() from dividing by zero.
        this.surgeRatio = surgeRatio <= 0.0F ? 1.0F : surgeRatio;
        this.lifeTime = 0;
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Nullable
    public BlockState getStoredBlockState() {
        return this.storedBlockState;
    }

    public float getSurgeRatio() {
        return this.surgeRatio;
    }

    public int getLifeTime() {
        return this.lifeTime;
    }

    private int duration() {
        // Higher ratios end sooner: ratio 1 lasts 10 ticks, 2 lasts 5, and 3 lasts ceil(3.33) = 4.
        return (int) Math.ceil(10.0F / this.surgeRatio);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, SurgeBlockTileEntity tile) {
        // Counted before the client check, so both sides keep their own count.
        tile.lifeTime++;
        if (level.m_5776_()) {
            return;
        }
        // lifeTime is 1 only on the first tick after setData or a fresh start, so the strike
        // happens once; zero damage skips it.
        if (tile.lifeTime == 1 && tile.attackDamage > 0.0F) {
            tile.strike((ServerLevel) level, pos);
        }
        // Uses >= so a block loaded past its duration is restored on its next tick.
        if (tile.lifeTime >= tile.duration()) {
            BlockState restored = tile.storedBlockState;
            // Air replaces both a missing state and a stored surge block, so restoring never
            // leaves another surge block behind.
            level.m_7731_(pos, restored == null || restored.m_60734_() == ModBlocks.SURGE_BLOCK ? net.minecraft.world.level.block.Blocks.f_50016_.m_49966_() : restored, 3);
        }
    }

    private void strike(ServerLevel level, BlockPos pos) {
        // Damage is tied to the owner only when a player with that id is found in this level;
        // otherwise the other source is used.
        Player owner = this.ownerId == null ? null : level.m_46003_(this.ownerId);
        DamageSource source = owner != null ? DamageSource.m_19344_(owner) : DamageSource.f_19318_;
        AABB above = new AABB(pos.m_7494_()).m_82363_(0.0D, 1.0D, 0.0D);
        for (LivingEntity entity : level.m_45976_(LivingEntity.class, above)) {
            // The owner is skipped by UUID; with no owner, equals against null is false, so every
            // entity in the box is hit.
            if (entity.m_142081_().equals(this.ownerId)) {
                continue;
            }
            entity.m_6469_(source, this.attackDamage);
            // Keeps the x and z components of the entity's motion and sets the y to 0.5 ×
            // surgeRatio, e.g. 1.0 at ratio 2.
            entity.m_20334_(entity.m_20184_().f_82479_, 0.5D * this.surgeRatio, entity.m_20184_().f_82481_);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.storedBlockState = tag.m_128441_("StoredState") ? NbtUtils.m_129241_(tag.m_128469_("StoredState")) : null;
        this.attackDamage = tag.m_128457_("AttackDamage");
        // A tag without SurgeRatio reads as 1, since 0 would make duration() Integer.MAX_VALUE
        // ticks and the block would stay.
        this.surgeRatio = tag.m_128441_("SurgeRatio") ? tag.m_128457_("SurgeRatio") : 1.0F;
        this.lifeTime = tag.m_128451_("LifeTime");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (this.ownerId != null) {
            tag.m_128362_("Owner", this.ownerId);
        }
        if (this.storedBlockState != null) {
            tag.m_128365_("StoredState", NbtUtils.m_129202_(this.storedBlockState));
        }
        tag.m_128350_("AttackDamage", this.attackDamage);
        tag.m_128350_("SurgeRatio", this.surgeRatio);
        tag.m_128405_("LifeTime", this.lifeTime);
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
