/*
 * Draws the client visuals for the telegraphs owned by -7311, with no floor content or look of its
 * own. Each tick it walks the live telegraphs. For each one within FALL_TICKS of impact it spawns
 * a falling meteor at the shape's x and z, on the ground found there, with how far the fall has
 * progressed. When a telegraph resolves, it spawns an impact at that ground height with the
 * resolve strength.
 */
package selnenor.vault.client.render.hazard;

import selnenor.vault.client.particles.FloorPlacement;
import selnenor.vault.client.particles.MeteorLook;
import selnenor.vault.client.render.boss.floor.BossFloorClient;
import selnenor.vault.client.render.boss.floor.BossFloorExtension;
import selnenor.vault.client.render.boss.floor.BossFloorLayerParticle;
import selnenor.vault.client.render.boss.floor.FloorTelegraphLook;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client side of the raining fire hazard: falling meteors drawn from its floor telegraphs, and an impact
 * once each telegraph resolves.
 */
@OnlyIn(Dist.CLIENT)
public final class RainingFireFloorExtension implements BossFloorExtension {

    /** Ticks before impact during which a telegraph shows its falling meteor. */
    private static final float FALL_TICKS = 16f;

    @Override
    public boolean hasFloorContent() {
        return false;
    }

    @Override
    @Nullable
    public FloorTelegraphLook.Settings lookSettings() {
        return null;
    }

    @Override
    public void tick(int nowTicks) {
        // Both the level and the player are needed to place the meteor, so a tick with either
        // missing draws nothing.
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (world == null || player == null) {
            return;
        }

        // -7311 is the owner id of this hazard's telegraphs.
        BossFloorClient.forEachLive(-7311, slice -> {
            int beatsUntilImpact = slice.getImpactTick() - nowTicks;
            // Only telegraphs with 1 to 16 ticks left show a meteor, and one already due or
            // further out is skipped.
            if (beatsUntilImpact <= 0 || beatsUntilImpact > FALL_TICKS) {
                return;
            }
            // Place the meteor over the ground found near the player's height.
            FloorShape shape = slice.getShape();
            double groundY = FloorPlacement.floorNear(world, shape.x(), player.m_20186_(), shape.z());
            // NaN from floorNear is taken as no ground, so this telegraph gets no meteor on this
            // tick.
            if (Double.isNaN(groundY)) {
                return;
            }
            // Progress runs from 0 at 16 ticks left up to 0.9375 at 1 tick left; for example, 4
            // ticks left gives 1 - 4/16 = 0.75.
            float fallenSoFar = 1f - (beatsUntilImpact / FALL_TICKS);
            MeteorLook.spawnFallingMeteor(world, new Vec3(shape.x(), groundY, shape.z()), groundY, fallenSoFar);
        });
    }

    @Override
    public void onLevelChanged() {}

    @Override
    public void onFloorCleared(int ownerId) {}

    @Override
    public void onTelegraphResolved(FloorTelegraph slice, float strength) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // This is the same owner filter as in tick, so telegraphs with any other owner id spawn no
        // impact.
        if (world == null || player == null || slice.getOwnerId() != -7311) {
            return;
        }
        // The impact lands on the ground found near the player's height.
        FloorShape shape = slice.getShape();
        double y = FloorPlacement.floorNear(world, shape.x(), player.m_20186_(), shape.z());
        if (Double.isNaN(y)) {
            return;
        }
        MeteorLook.spawnSkyfallImpact(world, shape, strength, y);
    }

    @Override
    public void drawBelowTelegraphs(BossFloorLayerParticle layer, float partialTicks) {}

    @Override
    public void drawAboveTelegraphs(BossFloorLayerParticle layer, Camera camera, double renderTick, float partialTicks) {}
}
