/*
 * Supplies floor telegraph look settings while an elite challenge fight is running on the client,
 * and otherwise adds nothing to the boss floor. It never draws floor content and leaves all floor
 * lifecycle hooks empty.
 */
package selnenor.vault.client.render.challenge;

import selnenor.vault.client.render.boss.floor.BossFloorExtension;
import selnenor.vault.client.render.boss.floor.BossFloorLayerParticle;
import selnenor.vault.client.render.boss.floor.FloorTelegraphLook;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.elite.EliteChallengeManager;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.world.data.ChallengeData;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LabFloorExtension implements BossFloorExtension {

    /**
     * Scans the client challenge list and returns the first elite manager whose fight is running,
     * or null. If several are running, list order decides which one is used.
     */
    private static @Nullable EliteChallengeManager runningLab() {
        for (ChallengeManager manager : ChallengeData.CLIENT) {
            if (manager instanceof EliteChallengeManager lab && lab.isFightRunning()) {
                return lab;
            }
        }
        return null;
    }

    @Override
    public boolean hasFloorContent() {
        return false;
    }

    /**
     * Computed on each call, so the result follows the fight. It gives default settings at the lab
     * position's height while a fight runs, and null once none does.
     */
    @Override
    public @Nullable FloorTelegraphLook.Settings lookSettings() {
        EliteChallengeManager lab = runningLab();
        return lab == null ? null : FloorTelegraphLook.Settings.defaults(lab.pos.m_123342_());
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

    @Override
    public void drawAboveTelegraphs(BossFloorLayerParticle layer, Camera camera, double renderHorizon, float partialTicks) {
    }
}
