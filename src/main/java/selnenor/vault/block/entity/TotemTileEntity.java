/*
 * Runs a timed area effect from a block on the server. serverTick ages the totem and counts down
 * its remaining ticks, removing the block when they run out. Every PULSE_TICKS ticks of age it
 * gathers the living entities in its sphere that the subclass's affects accepts and hands them to
 * pulse. It also lets Beckon decide whether to call moveTo, which rebuilds the totem from its
 * saved tag at the new spot. initialize and moveTo sync the saved fields to clients.
 */
package selnenor.vault.block.entity;

import selnenor.vault.gear.unique.Beckon;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A totem an ability put down for a player. It lasts for its duration and then disappears; once
 * per pulse it applies its effect to the living entities within its radius (which ones each kind of
 * totem picks itself). A totem may follow its owner (the Beckon gear effect).
 */
public abstract class TotemTileEntity extends BlockEntity {
    /** Ticks between two pulses of the totem's effect. */
    protected static final int PULSE_TICKS = 20;

    @Nullable
    private UUID playerUUID;
    /**
     * Default of 200 ticks until initialize replaces it.
     */
    private int remainingTicks = 200;
    private float radius = 4.0F;
    private float effectValue;
    /**
     * Age is saved, so the pulse rhythm survives a reload; ticksSinceLastMove is not saved and
     * starts at zero in a loaded or moved totem.
     */
    private int age;
    private int ticksSinceLastMove;

    protected TotemTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Sets the owner and the totem's duration, radius and effect strength. */
    public void initialize(UUID playerUUID, int durationTicks, float radius, float effectValue) {
        this.playerUUID = playerUUID;
        this.remainingTicks = durationTicks;
        this.radius = radius;
        this.effectValue = effectValue;
        this.sync();
    }

    @Nullable
    public UUID getPlayerUUID() {
        return this.playerUUID;
    }

    public float getRadius() {
        return this.radius;
    }

    public float getEffectValue() {
        return this.effectValue;
    }

    public int getRemainingTicks() {
        return this.remainingTicks;
    }

    /** The point effects come from: the top of the totem. */
    public Vec3 getEffectOrigin() {
        // Horizontally centred, 0.9 above the block's base: pos (10, 64, -3) gives (10.5, 64.9,
        // -2.5).
        return new Vec3(this.f_58858_.m_123341_() + 0.5D, this.f_58858_.m_123342_() + 0.9D, this.f_58858_.m_123343_() + 0.5D);
    }

    /** The entities within the totem's radius that the totem works on. */
    protected List<LivingEntity> entitiesInRange(ServerLevel level) {
        Vec3 origin = this.getEffectOrigin();
        // The cube's side is twice the radius; the predicate cuts it down to a sphere using
        // squared distances. With radius 4, an entity offset (3, 3, 0) has squared distance 18 >
        // 16 and is dropped.
        AABB box = new AABB(origin, origin).m_82400_(this.radius);
        return level.m_6443_(LivingEntity.class, box,
                entity -> entity.m_6084_() && entity.m_20182_().m_82557_(origin) <= this.radius * this.radius && this.affects(entity));
    }

    /**
     * Called only for entities already inside the sphere, because the predicate checks distance
     * first and short-circuits.
     */
    protected abstract boolean affects(LivingEntity entity);

    /**
     * Receives the filtered entities once per pulse; the list may be empty.
     */
    protected abstract void pulse(ServerLevel level, List<LivingEntity> targets);

    /**
     * The countdown runs before the pulse check, and removal returns early, so the last tick never
     * pulses. With 200 ticks, pulses fire at ages 20 through 180, nine in all. A duration of 1 or
     * less removes the totem on its first tick.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, TotemTileEntity tile) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        tile.age++;
        tile.remainingTicks--;
        if (tile.remainingTicks <= 0) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            return;
        }
        if (tile.age % PULSE_TICKS == 0) {
            tile.pulse(serverLevel, tile.entitiesInRange(serverLevel));
        }
        tile.ticksSinceLastMove++;
        // Beckon gets the ticks since the last move, and the counter resets only when it reports a
        // move.
        if (Beckon.movesTotemToOwner(serverLevel, tile, tile.ticksSinceLastMove)) {
            tile.ticksSinceLastMove = 0;
        }
        // Marks the entity changed so the new age and countdown get saved.
        tile.m_6596_();
    }

    /** Moves the totem with its data to the destination; false when the spot is taken. */
    public boolean moveTo(ServerLevel level, BlockPos destination) {
        // If the destination check fails, the method returns false and nothing has changed.
        if (!level.m_8055_(destination).m_60795_()) {
            return false;
        }
        // The tag is taken before any block changes, because clearing the source removes this
        // entity; the new entity loads it and syncs.
        CompoundTag data = this.m_187482_();
        BlockState state = this.m_58900_();
        BlockPos from = this.f_58858_;
        level.m_7731_(destination, state, 3);
        BlockEntity moved = level.m_7702_(destination);
        if (moved instanceof TotemTileEntity totem) {
            totem.m_142466_(data);
            totem.sync();
        }
        level.m_7731_(from, Blocks.f_50016_.m_49966_(), 3);
        return true;
    }

    protected void sync() {
        this.m_6596_();
        // Outside a level, only the changed mark is set.
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing owner key gives null; the other getters return 0 for missing keys, so a tag
        // without RemainingTicks removes the totem on its next tick.
        this.playerUUID = tag.m_128403_("PlayerUUID") ? tag.m_128342_("PlayerUUID") : null;
        this.remainingTicks = tag.m_128451_("RemainingTicks");
        this.radius = tag.m_128457_("Radius");
        this.effectValue = tag.m_128457_("EffectValue");
        this.age = tag.m_128451_("Age");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (this.playerUUID != null) {
            tag.m_128362_("PlayerUUID", this.playerUUID);
        }
        tag.m_128405_("RemainingTicks", this.remainingTicks);
        tag.m_128350_("Radius", this.radius);
        tag.m_128350_("EffectValue", this.effectValue);
        tag.m_128405_("Age", this.age);
    }

    @Override
    public CompoundTag m_5995_() {
        // Clients get the full saved tag.
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
