/*
 * Binds each of the mod's block-entity types to the renderer class that draws it, and declares the
 * model layers that some of those renderers bake. registerLayers gives each layer location a
 * factory for its layer definition. register then pairs every type field read from ModBlocks with
 * a renderer constructor reference, which the client calls when it builds its block-entity
 * renderers, so no renderer is built here. Neither method carries @SubscribeEvent and the class is
 * not an event subscriber, so each runs only when called with its event. Several types share one
 * renderer class: both vault chest types, and ten challenge controller types drawn by
 * ChallengePillarRenderer.
 */
package selnenor.vault.init;

import selnenor.vault.block.render.AlchemyTableRenderer;
import selnenor.vault.block.render.AnimalJarBlockRenderer;
import selnenor.vault.block.render.ArtifactProjectorRenderer;
import selnenor.vault.block.render.BountyCrateRenderer;
import selnenor.vault.block.render.BountyTableRenderer;
import selnenor.vault.block.render.CardBinderRenderer;
import selnenor.vault.block.render.CardEssenceExtractorRenderer;
import selnenor.vault.block.render.ChallengePillarRenderer;
import selnenor.vault.block.render.CompanionHomeRenderer;
import selnenor.vault.block.render.CompanionTerrariumRenderer;
import selnenor.vault.block.render.CrystalCoreRenderer;
import selnenor.vault.block.render.CrystalWorkbenchRenderer;
import selnenor.vault.block.render.DragonPortalRenderer;
import selnenor.vault.block.render.EliteControllerProxyRenderer;
import selnenor.vault.block.render.ErrorBlockRenderer;
import selnenor.vault.block.render.EtchingApplicationTableRenderer;
import selnenor.vault.block.render.GodObeliskRenderer;
import selnenor.vault.block.render.GreedCauldronRenderer;
import selnenor.vault.block.render.GreedChestRenderer;
import selnenor.vault.block.render.GreedMatrixRenderer;
import selnenor.vault.block.render.GreedWagerRenderer;
import selnenor.vault.block.render.HeraldTrophyRenderer;
import selnenor.vault.block.render.HordeRushControllerPurchaseRenderer;
import selnenor.vault.block.render.ImbuementAltarRenderer;
import selnenor.vault.block.render.LabControllerRenderer;
import selnenor.vault.block.render.LodestoneRenderer;
import selnenor.vault.block.render.ManaBarrierRenderer;
import selnenor.vault.block.render.MaterialShrineRenderer;
import selnenor.vault.block.render.MobBarrierRenderer;
import selnenor.vault.block.render.MonolithRenderer;
import selnenor.vault.block.render.PersonalVaultRenderer;
import selnenor.vault.block.render.PvPTrophyRenderer;
import selnenor.vault.block.render.PylonRenderer;
import selnenor.vault.block.render.RaidControllerProxyRenderer;
import selnenor.vault.block.render.ReclamationAltarRenderer;
import selnenor.vault.block.render.RunePillarRenderer;
import selnenor.vault.block.render.ScavengerAltarRenderer;
import selnenor.vault.block.render.SchematicTerminalRenderer;
import selnenor.vault.block.render.ShopPedestalBlockTileRenderer;
import selnenor.vault.block.render.SpectatorTerminalRenderer;
import selnenor.vault.block.render.SurgeBlockRenderer;
import selnenor.vault.block.render.SurvivalSpawnerRenderer;
import selnenor.vault.block.render.TaskPillarRenderer;
import selnenor.vault.block.render.TempleControllerProxyRenderer;
import selnenor.vault.block.render.TemplePedestalRenderer;
import selnenor.vault.block.render.TotemMobDamageRenderer;
import selnenor.vault.block.render.TreasureContainerRenderer;
import selnenor.vault.block.render.TreasurePedestalTileRenderer;
import selnenor.vault.block.render.UnboxingStationRenderer;
import selnenor.vault.block.render.UniqueWardrobeRenderer;
import selnenor.vault.block.render.VaultAltarRenderer;
import selnenor.vault.block.render.VaultChestRenderer;
import selnenor.vault.block.render.VaultGlobeRenderer;
import selnenor.vault.block.render.VaultPortalRenderer;
import selnenor.vault.block.render.VaultRoyalePillarRenderer;
import selnenor.vault.block.render.VaultStashRenderer;
import selnenor.vault.client.render.TreasureDoorTileEntityRenderer;

import java.util.List;

import selnenor.vault.block.model.BountyBlockExclamationModel;
import selnenor.vault.block.model.BountyBlockQuestionModel;
import selnenor.vault.block.model.PylonCrystalModel;
import selnenor.vault.block.model.VaultChestModel;
import selnenor.vault.entity.model.SpectatorBlockEyeModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only, as ModEntityRenderers: assigns each of the mod's block-entity types the renderer that draws it. The
 * factories run when the client builds its block-entity renderers.
 */
@OnlyIn(Dist.CLIENT)
public class ModBlockEntityRenderers {

    /** The model layers these renderers bake when the client builds them. */
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The mossy and treasure chest locations both take VaultChestModel::createBodyLayer, so
        // the two layers have the same geometry under different locations. Each line pairs a
        // location with a method reference, and the event calls that factory when the client needs
        // the layer.
        event.registerLayerDefinition(VaultChestModel.MOSSY_LOCATION, VaultChestModel::createBodyLayer);
        event.registerLayerDefinition(VaultChestModel.TREASURE_LOCATION, VaultChestModel::createBodyLayer);
        // The pylon crystal layer, which the PYLON_TILE_ENTITY type's PylonRenderer in register
        // below is set against.
        event.registerLayerDefinition(PylonCrystalModel.MODEL_LOCATION, PylonCrystalModel::createBodyLayer);
        // The bounty block has two layers, an exclamation model and a question model, each from
        // its own model class and under its own location.
        event.registerLayerDefinition(BountyBlockExclamationModel.LAYER_LOCATION, BountyBlockExclamationModel::createBodyLayer);
        event.registerLayerDefinition(BountyBlockQuestionModel.LAYER_LOCATION, BountyBlockQuestionModel::createBodyLayer);
        // SpectatorBlockEyeModel comes from the entity model package but is registered here with
        // the block layers. SPECTATOR_TERMINAL_ENTITY is bound to SpectatorTerminalRenderer below.
        event.registerLayerDefinition(SpectatorBlockEyeModel.LAYER_LOCATION, SpectatorBlockEyeModel::createBodyLayer);
    }

    /**
     * Runs at client setup. Each call stores a constructor reference that takes the renderer
     * context, and the renderer is only built later by the client. The first read of a ModBlocks
     * field runs that class's static setup if it has not run yet, so every type field here is
     * already set, not null, when it is passed.
     */
    public static void register(FMLClientSetupEvent event) {
        BlockEntityRenderers.m_173590_(ModBlocks.ALCHEMY_TABLE_TILE_ENTITY, AlchemyTableRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.ANIMAL_JAR_ENTITY, AnimalJarBlockRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.ARTIFACT_PROJECTOR_ENTITY, ArtifactProjectorRenderer::new);
        // VAULT_CRATE_TILE_ENTITY is built in ModBlocks for all five crate blocks (bounty,
        // champion, greed chest, rune boss and raid). So every crate, whatever its VaultCrateBlock
        // type, is drawn by BountyCrateRenderer.
        BlockEntityRenderers.m_173590_(ModBlocks.VAULT_CRATE_TILE_ENTITY, BountyCrateRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.BOUNTY_TABLE_TILE_ENTITY, BountyTableRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.CARD_BINDER_TILE_ENTITY, CardBinderRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.CARD_ESSENCE_EXTRACTOR_TILE_ENTITY, CardEssenceExtractorRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.COMPANION_HOME_TILE_ENTITY, CompanionHomeRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.COMPANION_TERRARIUM_TILE_ENTITY, CompanionTerrariumRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.CRYSTAL_CORE_TILE_ENTITY, CrystalCoreRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.CRYSTAL_WORKBENCH_ENTITY, CrystalWorkbenchRenderer::new);
        // The dragon goblin portal block gets no item in ModBlocks, but its type still needs a
        // renderer here.
        BlockEntityRenderers.m_173590_(ModBlocks.DRAGON_GOBLIN_PORTAL_TILE_ENTITY, DragonPortalRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.ELITE_CONTROLLER_PROXY_TILE_ENTITY, EliteControllerProxyRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.ERROR_BLOCK_TILE_ENTITY, ErrorBlockRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.ETCHING_APPLICATION_TABLE_ENTITY, EtchingApplicationTableRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.GOD_OBELISK_TILE_ENTITY, GodObeliskRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.GREED_CAULDRON_TILE_ENTITY, GreedCauldronRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.GREED_CHEST_TILE_ENTITY, GreedChestRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.GREED_MATRIX_TILE_ENTITY, GreedMatrixRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.GREED_WAGER_TILE_ENTITY, GreedWagerRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.HERALD_TROPHY_TILE_ENTITY, HeraldTrophyRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.HORDE_RUSH_CONTROLLER_PURCHASE_TILE_ENTITY, HordeRushControllerPurchaseRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.IMBUEMENT_ALTAR_TILE_ENTITY, ImbuementAltarRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.LODESTONE_TILE_ENTITY, LodestoneRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.MANA_BARRIER_ENTITY, ManaBarrierRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.MATERIAL_SHRINE_TILE_ENTITY, MaterialShrineRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.MOB_BARRIER_ENTITY, MobBarrierRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.MONOLITH_TILE_ENTITY, MonolithRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.PERSONAL_VAULT_ENTITY, PersonalVaultRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.PVP_TROPHY_TILE_ENTITY, PvPTrophyRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.PYLON_TILE_ENTITY, PylonRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.RAID_CONTROLLER_PROXY_TILE_ENTITY, RaidControllerProxyRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.RECLAMATION_ALTAR_TILE_ENTITY, ReclamationAltarRenderer::new);
        // BOSS_RUNE_PILLAR_TILE_ENTITY is the type ModBlocks builds for the RUNE_PILLAR block, so
        // the rune pillar is drawn by RunePillarRenderer.
        BlockEntityRenderers.m_173590_(ModBlocks.BOSS_RUNE_PILLAR_TILE_ENTITY, RunePillarRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.SCAVENGER_ALTAR_TILE_ENTITY, ScavengerAltarRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.SCHEMATIC_TERMINAL_BLOCK_ENTITY, SchematicTerminalRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.SHOP_PEDESTAL_TILE_ENTITY, ShopPedestalBlockTileRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.SPECTATOR_TERMINAL_ENTITY, SpectatorTerminalRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.SURGE_BLOCK_TILE_ENTITY, SurgeBlockRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.SURVIVAL_SPAWNER_TILE_ENTITY, SurvivalSpawnerRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.TASK_PILLAR_TILE_ENTITY, TaskPillarRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.TEMPLE_CONTROLLER_PROXY_TILE_ENTITY, TempleControllerProxyRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.TEMPLE_PEDESTAL_TILE_ENTITY, TemplePedestalRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.TOTEM_MOB_DAMAGE_TILE_ENTITY, TotemMobDamageRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.TREASURE_CONTAINER_TILE_ENTITY, TreasureContainerRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.TREASURE_PEDESTAL_TILE_ENTITY, TreasurePedestalTileRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.UNBOXING_STATION_TILE_ENTITY, UnboxingStationRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.UNIQUE_WARDROBE_ENTITY, UniqueWardrobeRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.VAULT_ALTAR_TILE_ENTITY, VaultAltarRenderer::new);
        // VAULT_CHEST_TILE_ENTITY covers every chest, strongbox and barrel in ModBlocks, plus the
        // greed storage chest and the greed chest crate.
        BlockEntityRenderers.m_173590_(ModBlocks.VAULT_CHEST_TILE_ENTITY, VaultChestRenderer::new);
        // The storage type gets the same renderer as the plain chest type. In ModBlocks the
        // placeable chests and the greed storage chest are valid for both types, so such a block
        // is drawn the same way whichever of the two types it carries.
        BlockEntityRenderers.m_173590_(ModBlocks.VAULT_STORAGE_CHEST_TILE_ENTITY, VaultChestRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.VAULT_GLOBE_TILE_ENTITY, VaultGlobeRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.VAULT_PORTAL_TILE_ENTITY, VaultPortalRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.VAULT_ROYALE_PILLAR_TILE_ENTITY, VaultRoyalePillarRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlocks.VAULT_STASH_TILE_ENTITY, VaultStashRenderer::new);
        // The only renderer here taken from the client render package rather than block.render.
        // The type it serves is made for the TREASURE_DOOR block.
        BlockEntityRenderers.m_173590_(ModBlocks.TREASURE_DOOR_TILE_ENTITY, TreasureDoorTileEntityRenderer::new);
        // The challenge controllers stand as pillars; a lab's (the elite controller) takes its power colour.
        BlockEntityRenderers.m_173590_(ModBlocks.ELITE_CONTROLLER_TILE_ENTITY, LabControllerRenderer::new);
        // The ten controller types that all build on ChallengeControllerBlock share one renderer.
        // The elite controller is left out of this list because it is bound to
        // LabControllerRenderer just above; listing it here as well would give that type a second
        // factory.
        for (var type : List.of(ModBlocks.CRYSTAL_CAVES_CONTROLLER_TILE_ENTITY, ModBlocks.DRAGON_ROOM_CONTROLLER_TILE_ENTITY,
                ModBlocks.GREED_EVENT_PILLAR_TILE_ENTITY, ModBlocks.HORDERUSH_CONTROLLER_TILE_ENTITY,
                ModBlocks.MEMORY_ROOM_CONTROLLER_TILE_ENTITY, ModBlocks.PROTECT_VILLAGER_CONTROLLER_TILE_ENTITY,
                ModBlocks.RAID_CONTROLLER_TILE_ENTITY, ModBlocks.TEMPLE_CONTROLLER_TILE_ENTITY,
                ModBlocks.WILD_WEST_CONTROLLER_TILE_ENTITY, ModBlocks.X_MARK_CONTROLLER_TILE_ENTITY)) {
            // Each pass registers the same constructor reference for a different type.
            // ChallengePillarRenderer::new takes only the renderer context, so one renderer class
            // can serve every controller type in the list.
            BlockEntityRenderers.m_173590_(type, ChallengePillarRenderer::new);
        }
    }
}
