/*
 * Runs a gateway entity that either drip-spawns mobs from a weighted pool at a chest in a vault's
 * virtual world, or, after configureDriven, only shows particles and plays its hum. configure must
 * run before the first server tick: it sets the count, time limit and pool, and the first tick
 * snaps the height onto the chest's collision top. Every SPAWN_INTERVAL_TICKS the server picks one
 * entry, creates and scales it, and tries to place it at the gateway and then around the chest,
 * counting down remaining only on success. Synced half-width, look and glow drive the client
 * particles. Nothing is saved.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.client.particles.NovaWaveParticles;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.NaturalSpawner;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.EntityScaler;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.theme.ThemeMobGroups;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkHooks;

/**
 * A gateway on top of a chest that drip-spawns mobs from a weighted pool, or, when driven,
 * a purely decorative gateway that never spawns or expires.
 */
public class MobGatewayEntity extends Entity {

    private static final int SPAWN_INTERVAL_TICKS = 20;

    public enum Look {
        TRAP, BLOOD, TEMPLE
    }

    private static final EntityDataAccessor<Float> HALF_WIDTH =
            SynchedEntityData.m_135353_(MobGatewayEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.m_135353_(MobGatewayEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> GLOWING =
            SynchedEntityData.m_135353_(MobGatewayEntity.class, EntityDataSerializers.f_135035_);

    /** Default half-width of the gateway's square top. */
    private static final float TRAP_HALF_WIDTH = 0.4375F;

    /** {@code true} when set up by {@link #configureDriven}: decorative only, never spawns. */
    private boolean driven;
    // pool drip-spawned one mob per interval
    private WeightedList<PartialEntity> spawnPool = new WeightedList<>();
    /**
     * remaining counts down only when a placement succeeds, while maximumTicks caps the lifetime
     * even when placements keep failing.
     */
    private int remaining;
    private int maximumTicks;
    private BlockPos chestPos = BlockPos.f_121853_;
    @OnlyIn(Dist.CLIENT)
    private EntityBoundSoundInstance ambientSound;

    public MobGatewayEntity(EntityType<? extends MobGatewayEntity> type, Level level) {
        super(type, level);
        // Physics and gravity are turned off so the gateway stays exactly where it is placed.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Arms the drip-spawner: one mob from {@code spawnPool} every {@link #SPAWN_INTERVAL_TICKS}
     * until {@code count} mobs are placed or the time limit runs out.
     * The height is snapped to the chest's collision top on the first tick.
     */
    public void configure(BlockPos chestPos, int count, WeightedList<PartialEntity> spawnPool) {
        this.chestPos = chestPos.m_7949_();
        this.remaining = count;
        // Five spare intervals leave room for failed placements: a count of 4 gives (4 + 5) * 20 =
        // 180 ticks.
        this.maximumTicks = (count + 5) * SPAWN_INTERVAL_TICKS;
        this.spawnPool = spawnPool;
        // Until the first tick corrects it, the gateway sits centred on the chest block, 0.02
        // above its base.
        this.m_6034_(chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.02, chestPos.m_123343_() + 0.5);
    }

    /** Decorative gateway positioned on the given floor centre. */
    public void configureDriven(Vec3 floorCentre, float halfWidth, Look look, boolean glowing) {
        // In tick, driven gateways skip every spawn and expiry check, so tick never discards them.
        this.driven = true;
        this.m_6034_(floorCentre.f_82479_, floorCentre.f_82480_ + 0.02, floorCentre.f_82481_);
        this.f_19804_.m_135381_(HALF_WIDTH, halfWidth);
        this.f_19804_.m_135381_(LOOK, look.ordinal());
        this.f_19804_.m_135381_(GLOWING, glowing);
    }

    public void setGlowing(boolean glowing) {
        this.f_19804_.m_135381_(GLOWING, glowing);
    }

    public boolean isGlowing() {
        return this.f_19804_.m_135370_(GLOWING);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.f_19853_.f_46443_) {
            tickClientParticles();
            return;
        }
        if (this.driven) return; // decorative gateways never expire or spawn
        // Nothing is saved, so after a reload driven is false and remaining is 0. A reloaded
        // gateway of either kind is therefore discarded here, as is one that was never configured.
        if (!(this.f_19853_ instanceof VirtualWorld level) || this.remaining <= 0 || this.f_19797_ > this.maximumTicks) {
            this.m_146870_();
            return;
        }
        if (this.f_19797_ == 1) {
            // rest on the chest's collision top
            VoxelShape support = this.f_19853_.m_8055_(this.chestPos).m_60812_(this.f_19853_, this.chestPos);
            // An empty collision shape counts as height 0. For a shape whose top is at 0.875, the
            // gateway ends up at chest y + 0.895.
            double face = support.m_83281_() ? 0 : support.m_83297_(Direction.Axis.Y);
            this.m_6034_(this.m_20185_(), this.chestPos.m_123342_() + face + 0.02, this.m_20189_());
        }
        // Spawns are tried at ages 20, 40, 60 and so on.
        if (this.f_19797_ % SPAWN_INTERVAL_TICKS != 0) return;
        // the gateway ends once its vault is gone or the pool is empty
        Vault vault = ServerVaults.get(level).orElse(null);
        if (vault == null || this.spawnPool.isEmpty()) {
            this.m_146870_();
            return;
        }
        PartialEntity pick = this.spawnPool.getRandom(this.f_19796_).orElse(null);
        // A missing pick, or a creation that does not give a living entity, skips this interval
        // without using up a spawn.
        if (pick == null) return;
        Entity created = ThemeMobGroups.create(pick, level).orElse(null);
        if (!(created instanceof LivingEntity mob)) return;
        // Runs on each mob the placer accepts: it scales the mob to the vault and adds the tag.
        Consumer<LivingEntity> prepareSpawn = entity -> {
            EntityScaler.scale(vault, entity);
            // tag the mob for soul shards
            entity.m_20049_("soul_shards");
        };
        // A non-null result means the mob was placed; the empty consumer adds no step of its own.
        if (NaturalSpawner.placeMob(level, mob, this.m_20182_(), this.f_19796_, entity -> {
        }, prepareSpawn) != null) {
            this.remaining--;
            return;
        }
        // fall back to random spots around the chest
        for (int attempt = 0; attempt < 8; attempt++) {
            // Each fallback try uses a random column in the 3 by 3 area centred on the chest, at
            // the chest's own y. If all 8 fail, remaining is unchanged and the next interval tries
            // again.
            int x = this.chestPos.m_123341_() + this.f_19796_.nextInt(3) - 1;
            int z = this.chestPos.m_123343_() + this.f_19796_.nextInt(3) - 1;
            int y = this.chestPos.m_123342_();
            // skip unloaded chunks
            if (!level.m_7232_(x >> 4, z >> 4)) continue;
            if (NaturalSpawner.placeMob(level, mob, x, y, z, this.f_19796_, entity -> {
            }, prepareSpawn) != null) {
                this.remaining--;
                return;
            }
        }
    }

    @Override
    protected void m_8097_() {
        // These defaults give an undriven gateway the trap look, unglowing, at the default
        // half-width.
        this.f_19804_.m_135372_(HALF_WIDTH, TRAP_HALF_WIDTH);
        this.f_19804_.m_135372_(LOOK, Look.TRAP.ordinal());
        this.f_19804_.m_135372_(GLOWING, false);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // nothing to persist
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // nothing to persist
    }

    // ---- client ------------------------------------------------------------------------

    @OnlyIn(Dist.CLIENT)
    private void tickClientParticles() {
        Look[] looks = Look.values();
        // floorMod keeps any synced int inside the enum's range, so an unexpected value maps to a
        // look instead of throwing.
        Look look = looks[Math.floorMod(this.f_19804_.m_135370_(LOOK), looks.length)];
        NovaWaveParticles.tickGateway((ClientLevel) this.f_19853_, this.m_20182_(), this.f_19797_,
                this.f_19804_.m_135370_(HALF_WIDTH), look, isGlowing());
        // once a second, restart the ambient hum if it is no longer playing
        if (this.f_19797_ % 20 == 1) {
            SoundManager sounds = Minecraft.m_91087_().m_91106_();
            if (this.ambientSound == null || !sounds.m_120403_(this.ambientSound)) {
                this.ambientSound = new EntityBoundSoundInstance(
                        SoundEvents.f_12286_, SoundSource.HOSTILE, 0.12F, 1.6F, this);
                sounds.m_120367_(this.ambientSound);
            }
        }
    }

    // ---- engine contract ----------------------------------------------------------------
    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public Packet<?> m_5654_() {
        // Forge's spawn packet lets the client create this entity so its particles and sound can
        // run there.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

}
