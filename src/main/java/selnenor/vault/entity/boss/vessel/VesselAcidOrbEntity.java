package selnenor.vault.entity.boss.vessel;

import selnenor.vault.client.render.vessel.VesselFightEffects;
import selnenor.vault.entity.boss.TheVesselEntity;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.init.ModEntities;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * An acid orb that cruises a little above the floor and steers toward the fight's target. It pops
 * when it touches the target, when its lifetime runs out, or when a player hits it.
 *
 * The AI runs on the server only; the client just draws the trail.
 */
public class VesselAcidOrbEntity extends Entity {
    /** Height above the floor the orb eases toward. */
    private static final double CRUISE_HEIGHT = 1.3D;

    /** Fraction of the remaining height gap closed per tick. */
    private static final double HEIGHT_EASING = 0.05D;
    /** Horizontal distance at which the orb touches the target. */
    private static final double TOUCH_RADIUS = 0.75D;
    /** Vertical band around the target's feet in which a touch counts. */
    private static final double TOUCH_BELOW_FEET = 0.3D;
    private static final double TOUCH_ABOVE_FEET = 2.0D;
    /** Name of the damage source shown for orb hits. */
    private static final String SOURCE_NAME = "Acid Orb";

    /**
     * Counted on both sides, because it is incremented before the client branch returns.
     */
    private int ticksAlive;
    @Nullable
    private UUID vesselId;
    private double headingX;
    private double headingZ;
    private double blocksPerTick;
    private double turnRadiansPerTick;
    private int lifetimeTicks;
    private double damage;
    private int corrodedTicks;
    /** Floor height captured at launch. */
    private double floorY;

    public VesselAcidOrbEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true;
    }

    /**
     * Spawn an orb already travelling in {@code yaw}'s forward direction.
     */
    public static VesselAcidOrbEntity launch(VesselFight fight, double x, double heightAboveFloor, double z,
            float yaw, double blocksPerTick, double turnDegreesPerTick, int lifetimeTicks, double damage,
            int corrodedTicks) {
        VesselAcidOrbEntity orb = new VesselAcidOrbEntity(ModEntities.VESSEL_ACID_ORB, fight.getLevel());
        orb.m_6034_(x, fight.getFloorY() + heightAboveFloor, z);
        // Only the boss id is kept; the fight is looked up again through it on every tick.
        orb.vesselId = fight.getBoss().m_142081_();
        // The heading is stored as a per-tick step whose length is blocksPerTick.
        orb.headingX = FloorShape.forwardX(yaw) * blocksPerTick;
        orb.headingZ = FloorShape.forwardZ(yaw) * blocksPerTick;
        orb.blocksPerTick = blocksPerTick;
        orb.turnRadiansPerTick = Math.toRadians(turnDegreesPerTick);
        orb.lifetimeTicks = lifetimeTicks;
        orb.damage = damage;
        orb.corrodedTicks = corrodedTicks;
        // The orb keeps this launch floor height for its whole flight instead of asking the fight
        // again.
        orb.floorY = fight.getFloorY();
        fight.getLevel().m_7967_(orb);
        return orb;
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.ticksAlive++;

        // On this side only the trail is drawn; none of the steering or hit logic below runs.
        if (f_19853_.f_46443_) {
            VesselFightEffects.acidOrbTrail(this);
            return;
        }

        VesselFight fight = this.findFight();
        if (fight == null || fight.isOver()) {
            this.m_146870_(); // no fight left to belong to
            return;
        }
        // With lifetimeTicks of 100 the orb flies through tick 100 and pops unburned on tick 101.
        if (this.ticksAlive > this.lifetimeTicks) {
            this.pop(fight, false);
            return;
        }

        // Steer toward the target with a capped turn rate, so the flight arcs.
        VesselTarget target = fight.getTarget();
        if (target.isPresent()) {
            // Same atan2(z, x) convention as the current heading, so the two angles can be
            // subtracted.
            double desired = Math.atan2(target.z() - this.m_20189_(), target.x() - this.m_20185_());
            double current = Math.atan2(this.headingZ, this.headingX);
            double delta = VesselFight.wrapAngle(desired - current);
            // The turn is clamped to the per-tick limit: at 9 degrees per tick a full reversal
            // takes 20 ticks.
            delta = Math.max(-this.turnRadiansPerTick, Math.min(this.turnRadiansPerTick, delta));
            double heading = current + delta;
            // Rebuilt from the angle, so speed stays exactly blocksPerTick whatever the turn.
            this.headingX = Math.cos(heading) * this.blocksPerTick;
            this.headingZ = Math.sin(heading) * this.blocksPerTick;
        }
        // Ease toward the cruise height; the motion is set along with the position.
        double nextY = this.m_20186_() + (this.floorY + CRUISE_HEIGHT - this.m_20186_()) * HEIGHT_EASING;
        this.m_20334_(this.headingX, nextY - this.m_20186_(), this.headingZ);
        this.m_6034_(this.m_20185_() + this.headingX, nextY, this.m_20189_() + this.headingZ);

        // Touch when close horizontally and within the target's body height.
        if (target.isPresent()) {
            // Measured after this tick's move, from the orb's new position.
            double dx = target.x() - this.m_20185_();
            double dz = target.z() - this.m_20189_();
            // The target's feet height is relative to the floor, so it is offset by the launch
            // floor height.
            double feetY = this.floorY + target.feetHeight();
            // Both bounds are strict: the orb must be above feet - 0.3 and below feet + 2.0.
            if (Math.sqrt(dx * dx + dz * dz) < TOUCH_RADIUS
                    && this.m_20186_() > feetY - TOUCH_BELOW_FEET && this.m_20186_() < feetY + TOUCH_ABOVE_FEET) {
                target.damage(FloorDamage.hit(this.damage), SOURCE_NAME, this.corrodedTicks);
                fight.playSound(VesselSoundCue.ORB_BURN, this.m_20185_(), this.m_20186_() - this.floorY,
                        this.m_20189_());
                this.pop(fight, true);
            }
        }
    }

    @Nullable
    private VesselFight findFight() {
        // With no vessel id or on the client this gives null, and the caller then removes the orb.
        if (this.vesselId == null || !(this.f_19853_ instanceof ServerLevel serverLevel)) {
            return null;
        }
        return serverLevel.m_8791_(this.vesselId) instanceof TheVesselEntity vessel ? vessel.getFight() : null;
    }

    private void pop(VesselFight fight, boolean burned) {
        // The burned flag travels as 1.0F or 0.0F in the effect message.
        fight.send(new ClientboundVesselEffectMessage(ClientboundVesselEffectMessage.Kind.ORB_POP, this.m_20185_(),
                this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, burned ? 1.0F : 0.0F, 0.0F, 0));
        this.m_146870_();
    }

    /**
     * The orb can be hit; a hit from a player pops it.
     */
    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only a player's hit on the server pops the orb; any other source returns false and
        // leaves it.
        if (!this.f_19853_.f_46443_ && source.m_7639_() instanceof Player) {
            VesselFight fight = this.findFight();
            if (fight != null) {
                // Height is sent relative to the floor, as in the touch sound.
                fight.playSound(VesselSoundCue.ORB_POP, this.m_20185_(), this.m_20186_() - this.floorY, this.m_20189_());
                this.pop(fight, false);
            } else {
                this.m_146870_();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    public double getFloorY() {
        return this.floorY;
    }

    /**
     * Nothing is read or written, so an orb loaded from disk has no vessel id and removes itself
     * on its first tick.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
