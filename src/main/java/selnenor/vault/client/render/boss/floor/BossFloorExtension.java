package selnenor.vault.client.render.boss.floor;

import selnenor.vault.entity.boss.floor.FloorTelegraph;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A pluggable piece of boss-specific floor detail.
 *
 * <p>The floor layer itself ({@link BossFloorLayerParticle},
 * {@link BossFloorClient}) knows nothing about any particular boss: it draws
 * generic shapes for whatever telegraphs and waves arrive. An extension
 * adds the detail its boss wants below or above that, and is registered
 * with {@link BossFloorClient#registerExtension}.
 */
@OnlyIn(Dist.CLIENT)
public interface BossFloorExtension {

    /** Whether this extension currently has anything to draw on the floor. */
    boolean hasFloorContent();

    /**
     * How floor detail belonging to this extension should look, or
     * {@code null} when it has no preference. The first extension that
     * returns settings dresses the floor.
     */
    @Nullable
    FloorTelegraphLook.Settings lookSettings();

    /** Advances the extension after the floor state has ticked this client tick. */
    void tick(int clientTicks);

    /** The client level changed: drop anything level-bound. */
    void onLevelChanged();

    /** A boss cleared its floor: drop everything owned by {@code ownerId}. */
    void onFloorCleared(int ownerId);

    /** A telegraph resolved with the given strength. */
    void onTelegraphResolved(FloorTelegraph telegraph, float strength);

    /** Draws beneath the shared telegraph layer. */
    void drawBelowTelegraphs(BossFloorLayerParticle layer, float partialTicks);

    /** Draws above the shared telegraph layer. */
    void drawAboveTelegraphs(BossFloorLayerParticle layer, Camera camera, double renderTick, float partialTicks);
}
