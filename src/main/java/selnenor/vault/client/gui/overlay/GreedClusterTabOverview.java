/*
 * While a key mapping is held and a player exists, builds a short card below the greed HUD. The
 * card holds the lines for the seal cluster the player stands in, followed by the vault's active
 * laws. render returns the y where the next element may start, or top unchanged when there are no
 * lines. A static timestamp records when the card appeared and drives a fade-in. Resetting that
 * timestamp while hidden restarts the fade on the next showing. The cluster lookup maps the
 * player's grid cell to the rooms it touches, then picks the first chosen seal whose cluster
 * contains one of them.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.greed.GreedClusterPlan;
import selnenor.vault.core.vault.objective.greed.GreedSeal;
import selnenor.vault.core.vault.objective.greed.cluster.ClusterShape;
import selnenor.vault.core.vault.objective.greed.cluster.RoomSpot;
import selnenor.vault.core.world.generator.GridGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * While the player list key is held, shows the card of the cluster the player stands in and the laws
 * active in the current vault.
 */
@OnlyIn(Dist.CLIENT)
public final class GreedClusterTabOverview {
    private static final float GAP_BELOW_GREED_HUD = 4.0f;
    private static final float FONT_LINE_HEIGHT = 9.0f;
    private static final float LINE_GAP = 2.0f;
    private static final float GROUP_GAP = 3.0f;
    private static final long FADE_IN_MS = 150L;
    /**
     * -1 means the card is hidden; render sets this on the first visible frame.
     */
    private static long shownSinceMs = -1L;

    private GreedClusterTabOverview() {}

    public static float render(PoseStack pose, Font font, float top) {
        Minecraft mc = Minecraft.m_91087_();
        // The player check comes first because findClusterAtPlayer reads the player's position.
        List<ScreenCard.Line> lines = mc.f_91066_.f_92099_.m_90857_() && mc.f_91074_ != null
                ? createLines(mc)
                : List.of();
        if (lines.isEmpty()) {
            // Clearing the timestamp here means the next showing fades in from zero again.
            shownSinceMs = -1L;
            return top;
        }

        long now = System.currentTimeMillis();
        if (shownSinceMs < 0L) {
            shownSinceMs = now;
        }
        // The alpha ramps over FADE_IN_MS, counted from the first visible frame.
        float alpha = GuiMotion.progress(now - shownSinceMs, FADE_IN_MS);
        float y = top + GAP_BELOW_GREED_HUD;
        // For each line: add a group gap if it starts one, draw its divider 1.5 above, draw header
        // rules and text centred on the line's mid-height, then advance. For example, at scale 1.5
        // a line is 13.5 tall and moves y by 15.5.
        for (ScreenCard.Line line : lines) {
            if (line.startsGroup()) {
                y += GROUP_GAP;
            }
            if (line.dividerAbove()) {
                ScreenCard.drawDivider(pose, 0.0f, y - 1.5f, GreedSealCard.getTabDividerHalfWidth(font, line),
                        line.dividerRgb(), alpha);
            }
            float lineHeight = FONT_LINE_HEIGHT * line.scale();
            if (line.header()) {
                ScreenCard.drawHeaderRules(pose, font, line, 0.0f, y + lineHeight / 2.0f,
                        GreedSealCard.getTabDividerHalfWidth(font, line), alpha);
            }
            // Text is centred on x 0 of the current pose.
            GreedBannerOverlay.drawCenteredWithShadow(pose, font, line.text(), 0.0f,
                    y + lineHeight / 2.0f, line.scale(), alpha);
            y += lineHeight + LINE_GAP;
        }
        return y;
    }

    private static List<ScreenCard.Line> createLines(Minecraft mc) {
        List<ScreenCard.Line> lines = new ArrayList<>();
        // Cluster lines come before law lines. Either group may be missing, and the list is empty
        // when both are.
        findClusterAtPlayer(mc).ifPresent(seal -> lines.addAll(GreedSealCard.createClusterLines(seal)));
        ClientVaults.getActive().flatMap(GreedRushObjective::findInVault)
                .flatMap(GreedRushObjective::getClusterPlan)
                .ifPresent(plan -> lines.addAll(GreedSealCard.createActiveLawLines(plan.getActiveLaws())));
        return lines;
    }

    static Optional<GreedSeal> findClusterAtPlayer(Minecraft mc) {
        Optional<Vault> vault = ClientVaults.getActive();
        Optional<GreedClusterPlan> plan = vault.flatMap(GreedRushObjective::findInVault)
                .flatMap(GreedRushObjective::getClusterPlan);
        // Both the vault and a cluster plan are needed before the grid can be consulted.
        if (vault.isEmpty() || plan.isEmpty()) {
            return Optional.empty();
        }

        // Finds the first chosen seal whose cluster contains a room touching the player's cell.
        WorldManager world = vault.get().get(Vault.WORLD);
        // Other generators have no cell grid, so no cluster can be found.
        if (!(world.get(WorldManager.GENERATOR) instanceof GridGenerator grid)) {
            return Optional.empty();
        }
        // The player's block position is turned into a region using the generator's cell sizes.
        RegionPos region = RegionPos.ofBlockPos(mc.f_91074_.m_142538_(),
                grid.get(GridGenerator.CELL_X), grid.get(GridGenerator.CELL_Z));
        List<RoomSpot> nearbyRooms = getRoomsTouching(region);
        // Seals are checked in plan order, so when clusters overlap the first matching chosen seal
        // wins.
        return plan.get().getSeals().stream()
                .filter(seal -> seal.getState() == GreedSeal.State.CHOSEN)
                .filter(seal -> {
                    // The cluster shape is rebuilt from the seal's spot and corner mask on every
                    // call.
                    ClusterShape shape = ClusterShape.enteredThrough(seal.getSpot(),
                            seal.getCornerMask());
                    return nearbyRooms.stream().anyMatch(shape::contains);
                })
                .findFirst();
    }

    /**
     * Pairs every touching room x with every touching room z, giving 1, 2 or 4 rooms.
     */
    private static List<RoomSpot> getRoomsTouching(RegionPos region) {
        List<Integer> roomXs = getRoomCoordinatesTouching(region.m_123341_());
        List<Integer> roomZs = getRoomCoordinatesTouching(region.m_123343_());
        List<RoomSpot> rooms = new ArrayList<>();
        for (int roomX : roomXs) {
            for (int roomZ : roomZs) {
                rooms.add(new RoomSpot(roomX, roomZ));
            }
        }
        return rooms;
    }

    private static List<Integer> getRoomCoordinatesTouching(int cellCoordinate) {
        // Two cells per room coordinate; an odd cell touches the next room as well.
        int room = Math.floorDiv(cellCoordinate, 2);
        return Math.floorMod(cellCoordinate, 2) == 0
                ? List.of(room)
                : List.of(room, room + 1);
    }
}
