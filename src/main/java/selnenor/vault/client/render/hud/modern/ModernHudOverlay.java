/*
 * Runs once per HUD frame to advance player-health tracking with a clamped frame delta. It also
 * adds fixed row heights to the gui's left and right height counters so later status rows stack
 * above this HUD's bars. A separate event handler cancels the vanilla food, experience, health and
 * air layers plus named AppleSkin layers. The AppleSkin overlays are looked up by display name in
 * OverlayRegistry once, on the first check that gets past the vanilla layers.
 */
package selnenor.vault.client.render.hud.modern;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.hud.piece.modern.ModernPieces;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.init.ModOptions;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;
import net.minecraftforge.client.gui.OverlayRegistry;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The modern HUD host layer: tracks player health each frame, reserves the rows our bars take,
 * and suppresses the vanilla (and other mods') layers we have replaced.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public class ModernHudOverlay implements IIngameOverlay {

    /** Height a bar row occupies. */
    private static final int BAR_ROW_HEIGHT = 11;

    /** A stalled frame must not warp motion. */
    private static final double MAX_FRAME_SECONDS = 0.1;

    /** Display names of other mods' layers drawn on the food row. */
    private static final Set<String> FOOD_ROW_LAYERS_OF_OTHER_MODS =
            Set.of("AppleSkin Exhaustion", "AppleSkin Food Overlay");

    /** Same for the health row. */
    private static final Set<String> HEART_ROW_LAYERS_OF_OTHER_MODS = Set.of("AppleSkin Health Overlay");

    /**
     * -1 marks that no frame has been timed yet, so the first tracked frame gets a delta of zero.
     */
    private static double lastFrameMs = -1;

    /** Resolved lazily on first use. */
    private static Set<IIngameOverlay> otherModFoodRowLayers;
    private static Set<IIngameOverlay> otherModHeartRowLayers;

    @Override
    public void render(ForgeIngameGui gui, PoseStack poseStack, float partialTick, int screenWidth,
            int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91072_ == null)
            return;

        Player player = VaultHudPlayer.get();
        if (player == null)
            return;

        double nowMs = ModernHud.nowMs();
        // The delta is clamped to 0..0.1 s. A 250 ms gap becomes 0.1, and a clock that went
        // backwards gives 0.
        float deltaSeconds = lastFrameMs < 0 ? 0 : (float) Math.max(0, (Math.min(MAX_FRAME_SECONDS,
                (nowMs - lastFrameMs) / 1000.0)));
        // Early returns above skip this update, so the first frame after them is measured from the
        // last drawn frame and capped.
        lastFrameMs = nowMs;

        ModernVitals.trackHealth(player, nowMs, deltaSeconds);

        if (gui.shouldDrawSurvivalElements()) {
            // Reserve the rows our bars take so the remaining status rows stack above them.
            // With the health bar off, the vanilla heart rows are reserved instead.
            gui.left_height += (ModOptions.PLAYER_HEALTH_BAR.getValue() ? BAR_ROW_HEIGHT
                    : ModernPieces.vanillaHeartRowsTaken(player));
            gui.right_height += BAR_ROW_HEIGHT;
        }
    }

    /** Cancel the layers we have replaced. */
    @SubscribeEvent
    public static void hideReplacedLayers(RenderGameOverlayEvent.PreLayer event) {
        if (isReplacedLayer(event.getOverlay()))
            event.setCanceled(true);
    }

    private static boolean isReplacedLayer(IIngameOverlay layer) {
        if (layer == ForgeIngameGui.FOOD_LEVEL_ELEMENT || layer == ForgeIngameGui.EXPERIENCE_BAR_ELEMENT
                || layer == ForgeIngameGui.PLAYER_HEALTH_ELEMENT || layer == ForgeIngameGui.AIR_LEVEL_ELEMENT)
            return true;
        // Both sets are filled together here, so the heart set is non-null whenever the food set
        // is. Layers registered after this first lookup are never added.
        if (otherModFoodRowLayers == null) {
            otherModFoodRowLayers = layersNamed(FOOD_ROW_LAYERS_OF_OTHER_MODS);
            otherModHeartRowLayers = layersNamed(HEART_ROW_LAYERS_OF_OTHER_MODS);
        }
        if (otherModFoodRowLayers.contains(layer))
            return true;
        // Heart-row layers of other mods are cancelled only while the health bar option is on, but
        // food-row layers are cancelled regardless.
        return ModOptions.PLAYER_HEALTH_BAR.getValue() && otherModHeartRowLayers.contains(layer);
    }

    private static Set<IIngameOverlay> layersNamed(Set<String> displayNames) {
        // Matching is by exact display name; if no entry matches, the set is empty and nothing
        // extra is cancelled.
        return OverlayRegistry.orderedEntries().stream()
                .filter(entry -> displayNames.contains(entry.getDisplayName()))
                .map(OverlayRegistry.OverlayEntry::getOverlay)
                .collect(Collectors.toUnmodifiableSet());
    }
}
