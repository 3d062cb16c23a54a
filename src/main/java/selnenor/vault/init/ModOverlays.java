/*
 * Registers the mod's HUD layers with Forge's overlay registry, once, during client setup. Each
 * call adds a named layer above those already added, so the order of the calls below is the order
 * the layers are drawn in, each later one over the earlier ones. Most layers are overlay objects
 * built here or shared instances. Two are lambdas that read client-side state each frame (the
 * active vault, the client's challenge data) and hand it to their renderers.
 */
package selnenor.vault.init;

import selnenor.vault.client.gui.identify.IdentifyRevealEffects;
import selnenor.vault.client.gui.overlay.CompanionEggHuntOverlay;
import selnenor.vault.client.gui.overlay.CompanionEggSpawnedOverlay;
import selnenor.vault.client.gui.overlay.DownedOverlay;
import selnenor.vault.client.gui.overlay.DungeonDifficultyOverlay;
import selnenor.vault.client.gui.overlay.GreedBannerOverlay;
import selnenor.vault.client.gui.overlay.InvitePopupOverlay;
import selnenor.vault.client.gui.overlay.PartyInvitePopupOverlay;
import selnenor.vault.client.gui.overlay.PlayerAbsorptionOverlay;
import selnenor.vault.client.gui.overlay.PlayerHealthBarOverlay;
import selnenor.vault.client.gui.overlay.PvPCountdownOverlay;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.hud.VaultHud;
import selnenor.vault.client.render.InventoryHudRenderer;
import selnenor.vault.client.render.healthbar.DamageParticleSystem;
import selnenor.vault.client.render.hud.modern.ModernHudOverlay;

import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.curse.renderer.context.ChallengeRenderContext;
import selnenor.vault.world.data.ChallengeData;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.OverlayRegistry;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only, like every renderer it registers, so only client setup should call register.
 */
@OnlyIn(Dist.CLIENT)
public class ModOverlays {

    /**
     * Puts the mod's HUD layers on top of the game's, in drawing order: world-anchored numbers
     * first, then the HUD, then banners and popups, the downed screen last.
     */
    public static void register(FMLClientSetupEvent event) {
        // The damage numbers use a shared overlay object held by DamageParticleSystem. As the
        // first layer added, they sit lowest among the mod's layers, and every later layer can
        // cover them.
        OverlayRegistry.registerOverlayTop("the_vault damage numbers", DamageParticleSystem.OVERLAY);
        OverlayRegistry.registerOverlayTop("the_vault modern hud", new ModernHudOverlay());
        OverlayRegistry.registerOverlayTop("the_vault health bar", new PlayerHealthBarOverlay());
        OverlayRegistry.registerOverlayTop("the_vault absorption", new PlayerAbsorptionOverlay());
        // The HUD entries: every registered piece (vitals rows, currencies, addon pieces) and the modules.
        OverlayRegistry.registerOverlayTop("the_vault inventory hud", (gui, poseStack, partialTick, width, height) -> {
            // Draws nothing while that field of the client instance is null or while VaultHud is
            // in editing mode, so the play-time entries stay hidden during editing.
            if (Minecraft.m_91087_().f_91074_ == null || VaultHud.isEditing()) return;
            InventoryHudRenderer.entries();
            // The last argument is true only while ClientVaults reports an active vault, which
            // lets the entries choose what to show inside and outside a vault.
            HudEntries.renderPlay(poseStack, partialTick, width, height, ClientVaults.getActive().isPresent());
        });
        // The HUD of each challenge room the local player is in (and its curses), shown while it hides the objectives.
        OverlayRegistry.registerOverlayTop("the_vault challenge rooms", (gui, poseStack, partialTick, width, height) ->
                ChallengeData.CLIENT.stream().filter(ChallengeManager::isActiveClient).forEach(manager ->
                        manager.onRender(new ChallengeRenderContext(poseStack, partialTick, Minecraft.m_91087_().m_91268_()))));
        OverlayRegistry.registerOverlayTop("the_vault dungeon difficulty", new DungeonDifficultyOverlay());
        OverlayRegistry.registerOverlayTop("the_vault pvp countdown", new PvPCountdownOverlay());
        OverlayRegistry.registerOverlayTop("the_vault companion egg hunt", new CompanionEggHuntOverlay());
        // These three layers reuse single shared instances rather than new objects, so any state
        // they keep between frames lives in those instances.
        OverlayRegistry.registerOverlayTop("the_vault companion egg spawned", CompanionEggSpawnedOverlay.INSTANCE);
        OverlayRegistry.registerOverlayTop("the_vault greed banner", GreedBannerOverlay.INSTANCE);
        OverlayRegistry.registerOverlayTop("the_vault identify reveal", IdentifyRevealEffects.INSTANCE);
        OverlayRegistry.registerOverlayTop("the_vault invite popup", new InvitePopupOverlay());
        OverlayRegistry.registerOverlayTop("the_vault party invite popup", new PartyInvitePopupOverlay());
        OverlayRegistry.registerOverlayTop("the_vault downed", new DownedOverlay());
    }
}
