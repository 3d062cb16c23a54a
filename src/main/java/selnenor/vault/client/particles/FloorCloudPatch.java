/*
 * An invisible particle stands for a patch of effect cloud on the floor, with a center, radius and
 * look, for as long as its lifetime runs. It is made in three ways: trailing behind a floor wave,
 * lingering for a fixed time, or kept alive by repeated hold calls keyed by an owner object in the
 * static HELD map. Each live tick it registers itself with EffectCloudFloorLayerParticle. When it
 * emits like a cloud it also passes itself to EffectCloudParticles, and its EffectCloudVisual
 * methods and package helpers expose timing and fade.
 */
package selnenor.vault.client.particles;

import selnenor.vault.entity.entity.EffectCloudLook;
import selnenor.vault.entity.entity.EffectCloudVisual;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.NoRenderParticle;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class FloorCloudPatch extends NoRenderParticle implements EffectCloudVisual {
    private static final int NO_CLOUD_COLOR = 0;
    private static final int HOLD_GRACE_TICKS = 2;
    /**
     * Maps a holder object to its current held patch; shared by every patch and cleared only by
     * forgetHeldPatches, by removal on expiry, or by the level check in hold.
     */
    private static final Map<Object, FloorCloudPatch> HELD = new HashMap<>();

    private final Vec3 center;
    private final float radius;
    private final EffectCloudLook look;
    private final int fadeOutTicks;
    private final boolean emitsLikeACloud;
    @Nullable
    private final NovaWaveParticles.FloorWave rollOut;
    private boolean spawnRingClaimed;

    private FloorCloudPatch(ClientLevel level,
                            Vec3 center,
                            float radius,
                            EffectCloudLook look,
                            int lifetimeTicks,
                            int fadeOutTicks,
                            boolean emitsLikeACloud,
                            @Nullable NovaWaveParticles.FloorWave rollOut) {
        super(level, center.f_82479_, center.f_82480_, center.f_82481_);
        this.center = center;
        this.radius = radius;
        this.look = look;
        this.f_107225_ = Math.max(1, lifetimeTicks);
        // Lifetime is clamped first, so fade is kept between 1 and the lifetime; lifetime 10 with
        // fade 40 gives a fade of 10.
        this.fadeOutTicks = Math.max(1, Math.min(fadeOutTicks, this.f_107225_));
        this.emitsLikeACloud = emitsLikeACloud;
        this.rollOut = rollOut;
        // Non-emitting patches start already claimed, so claimSpawnRing never returns true for
        // them; emitting ones return true exactly once.
        this.spawnRingClaimed = !emitsLikeACloud;
    }

    static void rollOutBehind(ClientLevel level, NovaWaveParticles.FloorWave wave, float radius, EffectCloudLook look, int lingerTicks, int fadeOutTicks) {
        Vec3 center = new Vec3(wave.centerX(), wave.floorY(), wave.centerZ());
        // The patch outlives the wave's ring time by the linger and fade; ring 20, linger 40 and
        // fade 10 give 70 ticks.
        int lifetime = wave.shape().ringTicks() + lingerTicks + fadeOutTicks;
        add(new FloorCloudPatch(level, center, radius, look, lifetime, fadeOutTicks, false, wave));
    }

    static void linger(ClientLevel level, Vec3 center, float radius, EffectCloudLook look, int lifetimeTicks, int fadeOutTicks) {
        add(new FloorCloudPatch(level, center, radius, look, lifetimeTicks, fadeOutTicks, true, null));
    }

    public static void hold(ClientLevel level, Object holder, Vec3 center, float radius, EffectCloudLook look, int fadeOutTicks) {
        // Drops entries from any other level first, so a holder carried over from a previous level
        // cannot match a stale patch.
        HELD.values().removeIf(patch -> patch.f_107208_ != level);
        FloorCloudPatch patch = HELD.get(holder);
        // Reuse needs a live patch in the same level with an exactly equal center and radius; any
        // change starts a new patch and the old one runs out its own remaining lifetime.
        if (patch != null && patch.m_107276_() && patch.f_107208_ == level
                && patch.center.equals(center) && patch.radius == radius) {
            // Pushes the end to fade plus grace past the current age, so the patch lives only
            // while hold keeps being called. With fade 10 and a last call at age 50, lifetime
            // becomes 62: fadeShare stays 1 until age 52 and is 0.5 at 57.
            patch.f_107225_ = patch.f_107224_ + fadeOutTicks + HOLD_GRACE_TICKS;
            return;
        }

        patch = new FloorCloudPatch(level, center, radius, look, fadeOutTicks + HOLD_GRACE_TICKS, fadeOutTicks, true, null);
        HELD.put(holder, patch);
        add(patch);
    }

    /**
     * Only empties the map; patches already added keep ticking until their lifetime ends.
     */
    public static void forgetHeldPatches() {
        HELD.clear();
    }

    private static void add(FloorCloudPatch patch) {
        Minecraft.m_91087_().f_91061_.m_107344_(patch);
    }

    @Override
    public void m_5989_() {
        // Compares the age before incrementing, so a lifetime of N gives N live ticks; on expiry
        // the patch also leaves HELD so a later hold starts fresh.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            HELD.values().remove(this);
            return;
        }
        EffectCloudFloorLayerParticle.keepForPatch(this.f_107208_, this);
        if (this.emitsLikeACloud) {
            EffectCloudParticles.emitAround(this.f_107208_, this);
        }
    }

    /**
     * Maps a distance from the center to the wave's arrival time there; with start 2, distance 8
     * and a point at 6, the share is 0.5, and a non-positive wave distance counts as fully
     * reached.
     */
    float revealTicksAt(float distanceFromCenter) {
        // Patches not tied to a wave are revealed at once.
        if (this.rollOut == null) return 0;
        double shareOfDistance = this.rollOut.distance() <= 0
                ? 1
                : Mth.m_14008_((distanceFromCenter - this.rollOut.startDistance()) / this.rollOut.distance(), 0, 1);
        return this.rollOut.arrivalTicks(shareOfDistance);
    }

    boolean belongsTo(ClientLevel currentLevel) { return this.f_107208_ == currentLevel; }
    boolean rollsOut() { return this.rollOut != null; }

    float fadeShare(float partialTicks) {
        // Share left of the fade window, clamped to 0..1; with lifetime 70 and fade 10 it is 1
        // until age 60 and 0.5 at 65.
        return Mth.m_14036_((this.f_107225_ - (this.f_107224_ + partialTicks)) / this.fadeOutTicks, 0, 1);
    }

    float ageWithPartial(float partialTicks) { return this.f_107224_ + partialTicks; }

    @Override public Vec3 cloudPosition() { return this.center; }
    @Override public float cloudRadius() { return this.radius; }
    @Override public int cloudColor() { return NO_CLOUD_COLOR; }
    @Override public boolean isWaitingToStart() { return false; }
    @Override public int lifetimeTicks() { return this.f_107225_; }
    @Override public int ageTicks() { return this.f_107224_; }
    @Override public EffectCloudLook getLook() { return this.look; }

    @Override
    public boolean claimSpawnRing() {
        if (this.spawnRingClaimed) return false;
        this.spawnRingClaimed = true;
        return true;
    }
}
