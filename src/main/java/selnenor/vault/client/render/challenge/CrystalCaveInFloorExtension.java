/*
 * Adds a burst of rock dust and flying stone chips where a cave-in floor telegraph resolves. It
 * contributes no floor drawing of its own. All its work happens in onTelegraphResolved, which
 * finds the floor height near the local player and spawns particles there.
 */
package selnenor.vault.client.render.challenge;

import selnenor.vault.client.particles.FloorPlacement;
import selnenor.vault.client.render.boss.floor.BossFloorExtension;
import selnenor.vault.client.render.boss.floor.BossFloorLayerParticle;
import selnenor.vault.client.render.boss.floor.FloorTelegraphLook;
import selnenor.vault.client.render.vessel.VesselFightEffects;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class CrystalCaveInFloorExtension implements BossFloorExtension {

    /**
     * Four dust shades handed to floorImpactBurst.
     */
    private static final int[] ROCK_DUST_COLORS = {0xC9C1B8, 0x9A9188, 0x6B645C, 0x45403B};

    private static final int ROCK_CHIPS = 14;
    private static final double CHIP_SPEED = 0.18D;

    /**
     * One generator shared by all resolutions, used only for chip scatter.
     */
    private static final Random RANDOM = new Random();

    @Override
    public boolean hasFloorContent() {
        return false;
    }

    @Override
    public @Nullable FloorTelegraphLook.Settings lookSettings() {
        return null;
    }

    @Override
    public void tick(int nowTicks) {
    }

    @Override
    public void onLevelChanged() {
    }

    @Override
    public void onFloorCleared(int ownerId) {
    }

    /**
     * Does nothing without a loaded client level and local player.
     */
    @Override
    public void onTelegraphResolved(FloorTelegraph telegraph, float wave) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Only cave-in telegraphs (owner id -7303) get the rock burst
        if (level == null || player == null || telegraph.getOwnerId() != -7303) {
            return;
        }

        FloorShape shape = telegraph.getShape();
        // The floor is searched near the player's height rather than at a fixed level, so the
        // burst lands on the floor the player is standing on. A NaN result means no floor was
        // found, and the whole burst is skipped.
        double floorY = FloorPlacement.floorNear(level, shape.x(), player.m_20186_(), shape.z());
        if (Double.isNaN(floorY)) {
            return;
        }

        // Wave is raised to at least 0.5, so a weak resolution such as 0.2 is passed on as 0.5.
        VesselFightEffects.floorImpactBurst(shape, Math.max(0.5F, wave), ROCK_DUST_COLORS, floorY);

        BlockParticleOption chip = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152551_.m_49966_());
        // Fourteen chips start 0.2 above the floor at a random angle. Their distance is uniform in
        // [0, radius), so they cluster toward the centre. Each flies outward along its own angle
        // at 0.18, with an upward speed of 0.27.
        for (int i = 0; i < ROCK_CHIPS; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            double distance = RANDOM.nextDouble() * shape.radius();
            level.m_7106_(chip,
                    shape.x() + Math.cos(angle) * distance, floorY + 0.2D, shape.z() + Math.sin(angle) * distance,
                    Math.cos(angle) * CHIP_SPEED, 0.27D, Math.sin(angle) * CHIP_SPEED);
        }
    }

    @Override
    public void drawBelowTelegraphs(BossFloorLayerParticle layer, float partialTicks) {
    }

    @Override
    public void drawAboveTelegraphs(BossFloorLayerParticle layer, Camera camera, double renderHorizon, float partialTicks) {
    }
}
