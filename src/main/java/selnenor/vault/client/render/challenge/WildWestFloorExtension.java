/*
 * Drives a curtain that rises and falls around whichever client-side duel carries a veil, and
 * draws it beneath the boss floor telegraphs. Each tick picks a veiled duel, remembers it in
 * shownDuel and steers the CurtainRise up only while that duel's veil is up. Because tick never
 * clears shownDuel, the curtain can finish falling around the last duel; only a level change
 * resets both.
 */
package selnenor.vault.client.render.challenge;

import selnenor.vault.client.particles.ArenaCurtain;
import selnenor.vault.client.render.boss.floor.BossFloorExtension;
import selnenor.vault.client.render.boss.floor.BossFloorLayerParticle;
import selnenor.vault.client.render.boss.floor.CurtainRise;
import selnenor.vault.client.render.boss.floor.FloorTelegraphLook;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.wildwest.WildWestChallengeManager;
import selnenor.vault.core.vault.challenge.wildwest.WildWestVeil;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.world.data.ChallengeData;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Renders the duel {@linkplain WildWestVeil veil} as a curtain rising around the arena. It draws
 *  {@linkplain #drawBelowTelegraphs below} the boss floor telegraphs. */
@OnlyIn(Dist.CLIENT)
public final class WildWestFloorExtension implements BossFloorExtension {
    /** The veil's height once it is fully up. */
    private static final double VEIL_HEIGHT = 10;
    /** How opaque the veil reads. */
    private static final double VEIL_OPACITY = 0.6;

    /** Rises and falls the veil between hidden and fully raised. */
    private final CurtainRise curtain = new CurtainRise();

    /** The duel we are currently showing — held while the curtain falls, so it can fade out. Replaced whenever another
     *  duel with a veil is found. */
    @Nullable
    private WildWestChallengeManager shownDuel;

    /** A duel that has a veil, or {@code null} when none has. A duel whose veil is already up wins out over one whose
     *  veil is not. */
    @Nullable
    private static WildWestChallengeManager veiledDuel() {
        // The first duel found with its veil up returns at once; otherwise the last veiled duel in
        // iteration order is the fallback.
        WildWestChallengeManager fallback = null;
        for (ChallengeManager challenge : ChallengeData.CLIENT) {
            if (challenge instanceof WildWestChallengeManager duel && duel.getVeil() != null) {
                if (duel.isVeilUp()) return duel;
                fallback = duel;
            }
        }
        return fallback;
    }

    @Override
    public boolean hasFloorContent() {
        // Both checks are needed: shownDuel outlives the veil, so the curtain's own state decides
        // when a fading curtain is gone.
        return shownDuel != null && curtain.isShowing();
    }

    @Override
    @Nullable
    public FloorTelegraphLook.Settings lookSettings() {
        return null;
    }

    @Override
    public void tick(int nowTicks) {
        WildWestChallengeManager duel = veiledDuel();
        // The previous duel is kept when none is found, so a falling curtain still has a position.
        // The curtain target uses the fresh result, so a vanished duel lowers it.
        if (duel != null) shownDuel = duel;
        curtain.tick(nowTicks, duel != null && duel.isVeilUp());
    }

    @Override
    public void onLevelChanged() {
        // Dropping both stops an old level's curtain from fading in at a stale position.
        curtain.reset();
        shownDuel = null;
    }

    @Override
    public void onFloorCleared(int ownerId) {
    }

    @Override
    public void onTelegraphResolved(FloorTelegraph telegraph, float strength) {
    }

    @Override
    public void drawBelowTelegraphs(BossFloorLayerParticle layer, float partialTicks) {
        WildWestChallengeManager duel = shownDuel;
        // A veil removed from the remembered duel hides the curtain even mid-fall.
        if (duel == null || duel.getVeil() == null) return;

        double share = curtain.raisedShare(partialTicks);
        if (share <= 0) return;

        WildWestVeil veil = duel.getVeil();
        BlockPos centre = duel.pos;
        ArenaCurtain.Look look = new ArenaCurtain.Look(veil.bottomRgb(), veil.topRgb(), veil.rimRgb(),
                VEIL_HEIGHT, VEIL_OPACITY);
        // The raised share is passed with the veil radius, and the look carries the fixed height
        // and opacity.
        layer.drawArenaCurtain(centre.m_123341_() + 0.5, centre.m_123342_(), centre.m_123343_() + 0.5,
                veil.radius(), share, look);
    }

    @Override
    public void drawAboveTelegraphs(BossFloorLayerParticle layer, Camera camera, double renderTick, float partialTicks) {
    }
}
