/*
 * Supplies client-side colour handlers when the item and block colour events fire on the mod bus.
 * Item colours are handed to ModModels. Block tints are computed on each call, either from the
 * clock or from the block entity at the tinted position, with a fixed fallback value when no
 * matching entity is found.
 */
package selnenor.vault.event;

import selnenor.vault.block.entity.CompanionHomeTileEntity;
import selnenor.vault.block.entity.MapMarkerBlockEntity;
import selnenor.vault.block.entity.challenge.EliteControllerProxyBlockEntity;
import selnenor.vault.block.render.ChallengePillarRenderer;
import selnenor.vault.client.render.IskalliumCrystalRenderer;
import selnenor.vault.gear.renderer.VaultArmorRenderProperties;
import selnenor.vault.init.ModBlockEntityRenderers;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModEntityRenderers;
import selnenor.vault.init.ModModels;

import java.awt.Color;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ColorHandlerEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes only on the client distribution and the mod event bus, so these handlers never run on
 * a dedicated server.
 */
@Mod.EventBusSubscriber(value = {Dist.CLIENT}, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClientInitEvents {
    @SubscribeEvent
    public static void onRegisterLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        VaultArmorRenderProperties.registerLayers(event);
        ModBlockEntityRenderers.registerLayers(event);
        ModEntityRenderers.registerLayers(event);
    }

    @SubscribeEvent
    public static void onModelRegistry(ModelRegistryEvent event) {
        ChallengePillarRenderer.registerModels();
        IskalliumCrystalRenderer.registerModels();
    }

    @SubscribeEvent
    public static void onColorHandlerRegister(ColorHandlerEvent.Item event) {
        ModModels.registerItemColors(event.getItemColors());
    }

    @SubscribeEvent
    public static void onColorHandlerRegisterBlock(ColorHandlerEvent.Block event) {
        event.getBlockColors().m_92589_((state, level, pos, tintIndex) -> {
            // Hue is the clock's position within a ten second cycle. At 12500 ms, 12500 % 10000 =
            // 2500, which gives 0.25. Saturation and brightness stay full, so the portal colour
            // keeps shifting each time it is redrawn.
            float transition = System.currentTimeMillis() % 10000L / 10000.0F;
            return Color.getHSBColor(transition, 1.0F, 1.0F).getRGB();
        }, new Block[]{ModBlocks.VAULT_PORTAL});
        // Looks up the block entity of the gateway type at the position, and the tint is 0 if none
        // is there. The tile is also passed back into its own getTintColor.
        event.getBlockColors().m_92589_((state, level, pos, tintIndex) -> level.m_141902_(pos, ModBlocks.GRID_GATEWAY_TILE_ENTITY)
                        .map(tile -> tile.getTintColor(tintIndex, tile))
                        .orElse(0), new Block[]{ModBlocks.GRID_GATEWAY});
        event.getBlockColors().m_92589_((state, level, pos, tintIndex) -> level.m_141902_(pos, ModBlocks.TASK_PILLAR_TILE_ENTITY)
                        .map(tile -> tile.getTintColor(tintIndex))
                        .orElse(0), new Block[]{ModBlocks.TASK_PILLAR});
        // Uses an instanceof test on whatever block entity is present, so a missing entity or one
        // of another type yields 0.
        event.getBlockColors().m_92589_((state, level, pos, tintIndex) -> {
            BlockEntity entity = level.m_7702_(pos);
            if (entity instanceof MapMarkerBlockEntity) {
                MapMarkerBlockEntity markerEntity = (MapMarkerBlockEntity)entity;
                return markerEntity.getColour();
            } else {
                return 0;
            }
        }, new Block[]{ModBlocks.MARKER_BLOCK});
        // Guards against a null level or position, which the other lambdas do not. Both that case
        // and a missing proxy entity fall back to 8907633.
        event.getBlockColors().m_92589_((state, level, pos, tintIndex) ->
                        level != null && pos != null
                                ? level.m_141902_(pos, ModBlocks.ELITE_CONTROLLER_PROXY_TILE_ENTITY)
                                .map(EliteControllerProxyBlockEntity::getIdentityRgb)
                                .orElse(8907633)
                                : 8907633,
                new Block[]{ModBlocks.ELITE_CONTROLLER_PROXY});
        // Only tint index 0 takes the companion home's colour. Every other index, and a missing
        // entity, gives 16777215, which is plain white.
        event.getBlockColors().m_92589_((state, level, pos, tintIndex) ->
                        tintIndex == 0
                                ? level.m_141902_(pos, ModBlocks.COMPANION_HOME_TILE_ENTITY)
                                .map(CompanionHomeTileEntity::getColour)
                                .orElse(16777215)
                                : 16777215,
                new Block[]{ModBlocks.COMPANION_HOME});
        event.getBlockColors().m_92589_((state, level, pos, tintIndex) -> {
            // Only tint layer 1 animates, and all other layers of the augment station stay white.
            if (tintIndex != 1) {
                return 16777215;
            }
            // Hue cycles through the full spectrum every ten seconds
            float transition = System.currentTimeMillis() % 10000L / 10000.0F;
            return Color.getHSBColor(transition, 1.0F, 1.0F).getRGB();
        }, new Block[]{ModBlocks.AUGMENT_STATION});
    }

}
