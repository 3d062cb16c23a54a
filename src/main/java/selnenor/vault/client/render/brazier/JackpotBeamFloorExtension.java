/*
 * Draws a short vertical curtain for every active thrown-block beam, layered above the boss floor
 * telegraphs. It reports floor content only while ThrownBlockFlights has beams, and leaves every
 * other floor hook empty.
 */
package selnenor.vault.client.render.brazier;

import selnenor.vault.client.particles.ArenaCurtain;
import selnenor.vault.client.render.boss.floor.BossFloorExtension;
import selnenor.vault.client.render.boss.floor.BossFloorLayerParticle;
import selnenor.vault.client.render.boss.floor.FloorTelegraphLook;
import selnenor.vault.client.render.thrown.ThrownBlockFlights;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.entity.boss.floor.FloorTelegraph;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class JackpotBeamFloorExtension implements BossFloorExtension {

    private static final float BEAM_TOP_TO_WHITE = 0.30F;
    private static final double BEAM_RADIUS = 0.5D;
    private static final double BEAM_HEIGHT = 9.5D;

    @Override
    public boolean hasFloorContent() {
        return ThrownBlockFlights.hasBeams();
    }

    /**
     * Supplies no look settings of its own.
     */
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

    @Override
    public void onTelegraphResolved(FloorTelegraph telegraph, float wave) {
    }

    @Override
    public void drawBelowTelegraphs(BossFloorLayerParticle layer, float partialTicks) {
    }

    /**
     * Beams are fetched by wall-clock milliseconds rather than partialTicks. Each is centred on
     * its origin block's x/z centre at the block's base y, with radius 0.5, height 9.5, and the
     * beam's current rise and strength. The second look colour is the beam colour mixed with white
     * at 0.30; the other two use the plain beam colour.
     */
    @Override
    public void drawAboveTelegraphs(BossFloorLayerParticle layer, Camera camera, double renderHorizon, float partialTicks) {
        long now = System.currentTimeMillis();
        for (ThrownBlockFlights.Beam beam : ThrownBlockFlights.beams(now)) {
            ArenaCurtain.Look look = new ArenaCurtain.Look(beam.rgb(),
                    ColorUtil.mixRgb(beam.rgb(), 0xFFFFFF, BEAM_TOP_TO_WHITE), beam.rgb(), BEAM_HEIGHT, beam.strength());
            layer.drawArenaCurtain(beam.origin().m_123341_() + 0.5D, beam.origin().m_123342_(),
                    beam.origin().m_123343_() + 0.5D, BEAM_RADIUS, beam.rise(), look);
        }
    }
}
