/*
 * Client tick handler that adds ambience around open Greed seals in the active vault. At the END
 * of each tick it gathers the open seals, skips any with no veil center or more than 16 blocks
 * from the player, and remembers the nearest. For each remaining seal it spawns rising motes
 * behind the veil and, less often, a row of motes in front. updateHum then sets the static
 * humTarget and humVolume, which the looping SealHumSound reads on its own tick; clearing
 * humTarget makes that sound end itself, and a new one is queued only when none is active.
 */
package selnenor.vault.client.render;

import selnenor.vault.client.gui.overlay.GreedSealCard;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.greed.GreedClusterPlan;
import selnenor.vault.core.vault.objective.greed.GreedSeal;
import selnenor.vault.core.vault.objective.greed.cluster.TravelDirection;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber({Dist.CLIENT})
public final class GreedSealAmbience {
    private static final double AMBIENCE_DISTANCE = 16.0D;

    private static final double HUM_DISTANCE = 12.0D;

    private static final float HUM_MAX_VOLUME = 0.35F;

    private static final float HUM_PITCH = 0.55F;

    private static final int MOTE_INTERVAL_TICKS = 4;

    private static final int PULSE_INTERVAL_TICKS = 50;

    private static final int PULSE_MOTE_COUNT = 6;

    private static final double MOTE_MIN_DEPTH_BEHIND_VEIL = 1.0D;

    private static final double MOTE_DEPTH_SPREAD = 3.0D;

    private static final double MOTE_SIDEWAYS_SPREAD = 1.5D;

    private static final double MOTE_HEIGHT_BELOW_VEIL_CENTER = 1.4D;

    private static final double MOTE_HEIGHT_SPREAD = 0.8D;

    private static final double PULSE_IN_FRONT_OF_VEIL = 0.3D;

    private static final int GOLD_RGB = 16562691;

    private static final int WHITE_RGB = 16777215;

    private static final Random RANDOM = new Random();

    // The hum sound last queued, or null before the first one.
    @Nullable
    private static SealHumSound hum;

    // Null means no veil is within hum range; the hum sound ends on its next tick when it sees
    // this.
    @Nullable
    private static Vec3 humTarget;

    private static float humVolume;

    private GreedSealAmbience() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase keeps particle spawning to once per tick.
        if (event.phase != TickEvent.Phase.END)
            return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Clearing the target here also ends the hum when there is no world, no player, or the
        // m_91104_ check is true.
        if (level == null || minecraft.f_91074_ == null || minecraft.m_91104_()) {
            humTarget = null;
            return;
        }
        // An empty result at any step of the chain gives an empty list, so nothing spawns and
        // updateHum receives a null veil and clears the target.
        List<GreedSeal> openSeals = ClientVaults.getActive().flatMap(GreedRushObjective::findInVault).flatMap(GreedRushObjective::getClusterPlan).map(GreedClusterPlan::getOpenSeals).orElse(List.of());
        Vec3 playerPosition = minecraft.f_91074_.m_20182_();
        long gameTime = level.m_46467_();
        // Only the MINIMAL setting turns particles off; nearest-veil tracking still runs, so the
        // hum plays either way.
        boolean particlesOn = (minecraft.f_91066_.f_92073_ != ParticleStatus.MINIMAL);
        Vec3 nearestVeil = null;
        double nearestDistance = Double.MAX_VALUE;
        for (GreedSeal seal : openSeals) {
            Optional<Vec3> veilCenter = GreedSealCard.getVeilCenter(seal);
            if (veilCenter.isEmpty())
                continue;
            double distance = veilCenter.get().m_82554_(playerPosition);
            if (distance > 16.0D)
                continue;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestVeil = veilCenter.get();
            }
            if (!particlesOn)
                continue;
            int[] themeColors = createThemeShades(seal.getThemeColor());
            TravelDirection outward = seal.getSpot().exitDirection();
            // With game time modulo 4 and modulo 50, each seal gets one mote every 4 ticks and one
            // pulse every 50 ticks.
            if (gameTime % 4L == 0L)
                spawnMoteBehindVeil(level, veilCenter.get(), outward, themeColors);
            if (gameTime % 50L == 0L)
                spawnPulse(level, veilCenter.get(), outward);
        }
        updateHum(minecraft, nearestVeil, nearestDistance);
    }

    private static void spawnMoteBehindVeil(ClientLevel level, Vec3 veilCenter, TravelDirection outward, int[] colors) {
        TravelDirection sideways = outward.right();
        // Motes land 1 to 4 blocks out along the outward direction, up to 1.5 blocks to either
        // side, and from 1.4 to 0.6 blocks below the veil center.
        double depth = 1.0D + RANDOM.nextDouble() * 3.0D;
        double side = (RANDOM.nextDouble() * 2.0D - 1.0D) * 1.5D;
        GreedDripParticle.spawnRisingMote(level, veilCenter.f_82479_ + outward
                        .getStepX() * depth + sideways
                        .getStepX() * side, veilCenter.f_82480_ - 1.4D + RANDOM
                        .nextDouble() * 0.8D, veilCenter.f_82481_ + outward
                        .getStepZ() * depth + sideways
                        .getStepZ() * side, colors);
    }

    private static void spawnPulse(ClientLevel level, Vec3 veilCenter, TravelDirection outward) {
        TravelDirection sideways = outward.right();
        int count = GreedDripParticle.scaleForParticleSetting(6);
        // Motes spread evenly across the veil width, just in front of it
        for (int index = 0; index < count; index++) {
            // With a count of 6, index 0 gives -1.5 and index 5 gives +1.5, in steps of 0.6;
            // Math.max keeps a count of 1 from dividing by zero, placing that single mote at -1.5.
            double side = ((double) index / Math.max(1, count - 1) * 2.0D - 1.0D) * 1.5D;
            // Subtracting the outward step puts the pulse 0.3 blocks on the side opposite the
            // motes behind the veil.
            GreedDripParticle.spawnRisingMote(level, veilCenter.f_82479_ - outward
                            .getStepX() * 0.3D + sideways
                            .getStepX() * side, veilCenter.f_82480_ - 1.4D, veilCenter.f_82481_ - outward
                            .getStepZ() * 0.3D + sideways
                            .getStepZ() * side, false);
        }
    }

    private static int[] createThemeShades(int themeRgb) {
        // Three shades: the theme color itself, the theme blended with WHITE_RGB at 0.55, and the
        // theme blended with GOLD_RGB at 0.6.
        return new int[] { themeRgb, ColorUtil.blendColors(themeRgb, 16777215, 0.55F), ColorUtil.blendColors(themeRgb, 16562691, 0.6F) };
    }

    private static void updateHum(Minecraft minecraft, @Nullable Vec3 nearestVeil, double nearestDistance) {
        if (nearestVeil == null || nearestDistance > 12.0D) {
            humTarget = null;
            return;
        }
        humTarget = nearestVeil;
        // Volume fades linearly to zero at the edge of the hum range
        humVolume = (float) (0.3499999940395355D * (1.0D - nearestDistance / 12.0D));
        // A fresh sound is queued only when there is none yet or the previous one passes the
        // m_7801_ check, so the hum does not stack.
        if (hum == null || hum.m_7801_()) {
            hum = new SealHumSound();
            minecraft.m_91106_().m_120367_(hum);
        }
    }

    private static final class SealHumSound extends AbstractTickableSoundInstance {
        private SealHumSound() {
            super(SoundEvents.f_11737_, SoundSource.AMBIENT);
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119574_ = 0.55F;
            // Starting at volume 0 keeps the sound silent until its first tick copies humVolume.
            this.f_119573_ = 0.0F;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        public boolean m_7767_() {
            return true;
        }

        public void m_7788_() {
            // Once the target is cleared, m_119609_ is called and the position is left alone; a
            // later approach queues a new instance.
            if (GreedSealAmbience.humTarget == null) {
                m_119609_();
                return;
            }
            // Copying the target each tick lets one sound follow whichever veil is currently
            // nearest.
            this.f_119575_ = GreedSealAmbience.humTarget.f_82479_;
            this.f_119576_ = GreedSealAmbience.humTarget.f_82480_;
            this.f_119577_ = GreedSealAmbience.humTarget.f_82481_;
            this.f_119573_ = GreedSealAmbience.humVolume;
        }
    }
}
