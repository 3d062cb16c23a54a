/*
 * Builds the mod's blocks, their items and their block entity types as static fields, and hands
 * them to Forge's registry events. The block, blockWithoutItem, blockItem and blockEntity helpers
 * record each new object in four static collections as the fields initialise, in declaration
 * order. registerBlocks, registerBlockItems (called from ModItems) and registerBlockEntities then
 * walk those collections. A block gets an automatic BlockItem unless it is marked as having no
 * item or its item has a named field, and SPECIAL_ITEMS swaps in other item classes. Block entity
 * types are built when the class loads, and controller blocks reach their types later through
 * suppliers.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.block.AbilitySuppressorBlock;
import selnenor.vault.block.AncientCopperTrapDoorBlock;
import selnenor.vault.block.AshenLayerBlock;
import selnenor.vault.block.AshenMagmaBlock;
import selnenor.vault.block.AshenSmokeBlock;
import selnenor.vault.block.CubeBlock;
import selnenor.vault.block.FloorBlock;
import selnenor.vault.block.SootLayerBlock;
import selnenor.vault.block.VerticalSlabBlock;
import selnenor.vault.block.AlchemyArchiveBlock;
import selnenor.vault.block.AlchemyTableBlock;
import selnenor.vault.block.AngelBlock;
import selnenor.vault.block.AnimalJarBlock;
import selnenor.vault.block.AnimalPenBlock;
import selnenor.vault.block.ArtifactProjectorBlock;
import selnenor.vault.block.AscensionForgeBlock;
import selnenor.vault.block.AugmentStationBlock;
import selnenor.vault.block.BlackMarketBlock;
import selnenor.vault.block.BountyBlock;
import selnenor.vault.block.BountyCrateBlock;
import selnenor.vault.block.BreakableCrateBlock;
import selnenor.vault.block.CakeBlock;
import selnenor.vault.block.CardBinderBlock;
import selnenor.vault.block.CardEssenceExtractorBlock;
import selnenor.vault.block.CardboardBoxBlock;
import selnenor.vault.block.CatalystInfusionBlock;
import selnenor.vault.block.ChallengeControllerBlock;
import selnenor.vault.block.CoinPileBlock;
import selnenor.vault.block.CompanionHomeBlock;
import selnenor.vault.block.CompanionIncubatorBlock;
import selnenor.vault.block.CompanionNestBlock;
import selnenor.vault.block.CompanionTerrariumBlock;
import selnenor.vault.block.CrystalCoreBlock;
import selnenor.vault.block.CrystalWorkbenchBlock;
import selnenor.vault.block.DebagnetizerBlock;
import selnenor.vault.block.DeckCraftingStationBlock;
import selnenor.vault.block.DehammerizerBlock;
import selnenor.vault.block.DemagnetizerBlock;
import selnenor.vault.block.DivineAltarBlock;
import selnenor.vault.block.DragonPortalBlock;
import selnenor.vault.block.DungeonDoorBlock;
import selnenor.vault.block.EnderAnchorBlock;
import selnenor.vault.block.ErrorBlock;
import selnenor.vault.block.EtchingApplicationTableBlock;
import selnenor.vault.block.GodObeliskBlock;
import selnenor.vault.block.GreedBarrierBlock;
import selnenor.vault.block.GreedCauldronBlock;
import selnenor.vault.block.GreedChestBlock;
import selnenor.vault.block.GreedEventPillarBlock;
import selnenor.vault.block.GreedMatrixBlock;
import selnenor.vault.block.GreedNativeSpawnerBlock;
import selnenor.vault.block.GreedWagerBlock;
import selnenor.vault.block.GreedyAnchorBlock;
import selnenor.vault.block.GridGatewayBlock;
import selnenor.vault.block.HeraldTrophyBlock;
import selnenor.vault.block.ImbuementAltarBlock;
import selnenor.vault.block.InscriptionTableBlock;
import selnenor.vault.block.JewelCraftingTableBlock;
import selnenor.vault.block.LandmineBlock;
import selnenor.vault.block.LodestoneBlock;
import selnenor.vault.block.ManaBarrierBlock;
import selnenor.vault.block.MapMarkerBlock;
import selnenor.vault.block.MaterialShrineBlock;
import selnenor.vault.block.MobBarrier;
import selnenor.vault.block.ModifierWorkbenchBlock;
import selnenor.vault.block.MonolithBlock;
import selnenor.vault.block.OmegaPresentBlock;
import selnenor.vault.block.PandoraBoxBlock;
import selnenor.vault.block.PersonalVaultBlock;
import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.block.PlayerCustomisationStationBlock;
import selnenor.vault.block.PvPTrophyBlock;
import selnenor.vault.block.PylonBlock;
import selnenor.vault.block.ReclamationAltarBlock;
import selnenor.vault.block.RelicCraftingTableBlock;
import selnenor.vault.block.RoyaleCrateBlock;
import selnenor.vault.block.RoyaleLootBlock;
import selnenor.vault.block.RunePillarBlock;
import selnenor.vault.block.ScavengerAltarBlock;
import selnenor.vault.block.SchematicTerminalBlock;
import selnenor.vault.block.ShopPedestalBlock;
import selnenor.vault.block.SigilBlock;
import selnenor.vault.block.SkillAltarBlock;
import selnenor.vault.block.SpectatorTerminalBlock;
import selnenor.vault.block.SpiritExtractorBlock;
import selnenor.vault.block.StabilizerBlock;
import selnenor.vault.block.SurgeBlock;
import selnenor.vault.block.SurvivalSpawnerBlock;
import selnenor.vault.block.TaskBuilderBlock;
import selnenor.vault.block.TaskPillarBlock;
import selnenor.vault.block.TemplePedestalBlock;
import selnenor.vault.block.TommyControllerBlock;
import selnenor.vault.block.ToolStationBlock;
import selnenor.vault.block.ToolViseBlock;
import selnenor.vault.block.TotemMobDamageBlock;
import selnenor.vault.block.TotemPlayerDamageBlock;
import selnenor.vault.block.TotemPlayerHealthBlock;
import selnenor.vault.block.TransmogTableBlock;
import selnenor.vault.block.TreasureContainerBlock;
import selnenor.vault.block.TreasureDoorBlock;
import selnenor.vault.block.TreasurePedestalBlock;
import selnenor.vault.block.TrinketForgeBlock;
import selnenor.vault.block.UnboxingStationBlock;
import selnenor.vault.block.UniqueWardrobeBlock;
import selnenor.vault.block.VaultAltarBlock;
import selnenor.vault.block.VaultArtifactBlock;
import selnenor.vault.block.VaultArtisanStationBlock;
import selnenor.vault.block.VaultBarrelBlock;
import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.block.VaultCoffeeBlock;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.block.VaultDiffuserBlock;
import selnenor.vault.block.VaultEnchanterBlock;
import selnenor.vault.block.VaultGlobeBlock;
import selnenor.vault.block.VaultJewelApplicationStationBlock;
import selnenor.vault.block.VaultOreBlock;
import selnenor.vault.block.VaultPortalBlock;
import selnenor.vault.block.VaultRecyclerBlock;
import selnenor.vault.block.VaultRoyalePillarBlock;
import selnenor.vault.block.VaultSealerBlock;
import selnenor.vault.block.VaultSpawnerBlock;
import selnenor.vault.block.VaultStashBlock;
import selnenor.vault.block.VaultSweetsBlock;
import selnenor.vault.block.VendorDoorBlock;
import selnenor.vault.block.VoidCrucibleBlock;
import selnenor.vault.block.WardrobeBlock;
import selnenor.vault.block.challenge.DragonPathNodeBlock;
import selnenor.vault.block.challenge.EliteControllerProxyBlock;
import selnenor.vault.block.challenge.HordeRushControllerPurchaseBlock;
import selnenor.vault.block.challenge.RaidControllerProxyBlock;
import selnenor.vault.block.challenge.TempleControllerProxyBlock;
import selnenor.vault.block.challenge.WildWestControllerProxyBlock;
import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.block.entity.AlchemyTableTileEntity;
import selnenor.vault.block.entity.AngelBlockTileEntity;
import selnenor.vault.block.entity.AnimalJarTileEntity;
import selnenor.vault.block.entity.AnimalPenTileEntity;
import selnenor.vault.block.entity.ArtifactProjectorTileEntity;
import selnenor.vault.block.entity.AscensionForgeTileEntity;
import selnenor.vault.block.entity.AugmentStationTileEntity;
import selnenor.vault.block.entity.BlackMarketTileEntity;
import selnenor.vault.block.entity.BossRunePillarTileEntity;
import selnenor.vault.block.entity.BountyTableTileEntity;
import selnenor.vault.block.entity.BreakableCrateTileEntity;
import selnenor.vault.block.entity.CardBinderTileEntity;
import selnenor.vault.block.entity.CardEssenceExtractorTileEntity;
import selnenor.vault.block.entity.CardboardBoxTileEntity;
import selnenor.vault.block.entity.CoinPilesTileEntity;
import selnenor.vault.block.entity.SkillAltarTileEntity;
import selnenor.vault.block.entity.WardrobeTileEntity;
import selnenor.vault.block.entity.TreasureDoorTileEntity;
import selnenor.vault.block.entity.ScavengerAltarTileEntity;
import selnenor.vault.block.entity.AlchemyArchiveTileEntity;
import selnenor.vault.block.entity.VaultCrateTileEntity;
import selnenor.vault.block.entity.CatalystInfusionTableTileEntity;
import selnenor.vault.block.entity.CompanionHomeTileEntity;
import selnenor.vault.block.entity.CompanionIncubatorTileEntity;
import selnenor.vault.block.entity.CompanionTerrariumTileEntity;
import selnenor.vault.block.entity.CrystalCoreTileEntity;
import selnenor.vault.block.entity.CrystalWorkbenchTileEntity;
import selnenor.vault.block.entity.DebagnetizerTileEntity;
import selnenor.vault.block.entity.DeckCraftingTileEntity;
import selnenor.vault.block.entity.DehammerizerTileEntity;
import selnenor.vault.block.entity.DemagnetizerTileEntity;
import selnenor.vault.block.entity.DivineAltarTileEntity;
import selnenor.vault.block.entity.DragonPortalBlockEntity;
import selnenor.vault.block.entity.DungeonDoorTileEntity;
import selnenor.vault.block.entity.EnderAnchorTileEntity;
import selnenor.vault.block.entity.ErrorBlockEntity;
import selnenor.vault.block.entity.EtchingApplicationTableTileEntity;
import selnenor.vault.block.entity.GodObeliskBlockEntity;
import selnenor.vault.block.entity.GreedCauldronTileEntity;
import selnenor.vault.block.entity.GreedChestTileEntity;
import selnenor.vault.block.entity.GreedMatrixTileEntity;
import selnenor.vault.block.entity.GreedNativeSpawnerTileEntity;
import selnenor.vault.block.entity.GreedWagerTileEntity;
import selnenor.vault.block.entity.GreedyAnchorTileEntity;
import selnenor.vault.block.entity.GridGatewayTileEntity;
import selnenor.vault.block.entity.HeraldTrophyTileEntity;
import selnenor.vault.block.entity.ImbuementAltarTileEntity;
import selnenor.vault.block.entity.InscriptionTableTileEntity;
import selnenor.vault.block.entity.JewelCraftingTableTileEntity;
import selnenor.vault.block.entity.LandmineBlockEntity;
import selnenor.vault.block.entity.LodestoneTileEntity;
import selnenor.vault.block.entity.ManaBarrierTileEntity;
import selnenor.vault.block.entity.MapMarkerBlockEntity;
import selnenor.vault.block.entity.MaterialShrineTileEntity;
import selnenor.vault.block.entity.MobBarrierTileEntity;
import selnenor.vault.block.entity.ModifierWorkbenchTileEntity;
import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.block.entity.PandoraBoxTileEntity;
import selnenor.vault.block.entity.PersonalVaultTileEntity;
import selnenor.vault.block.entity.PlayerCustomisationStationTileEntity;
import selnenor.vault.block.entity.PvPTrophyTileEntity;
import selnenor.vault.block.entity.PylonTileEntity;
import selnenor.vault.block.entity.ReclamationAltarTileEntity;
import selnenor.vault.block.entity.RelicCraftingTableTileEntity;
import selnenor.vault.block.entity.RoyaleCrateBlockEntity;
import selnenor.vault.block.entity.RoyaleDrafterControllerTileEntity;
import selnenor.vault.block.entity.RoyaleLootBlockEntity;
import selnenor.vault.block.entity.SchematicTerminalBlockEntity;
import selnenor.vault.block.entity.ShopPedestalBlockTile;
import selnenor.vault.block.entity.SpectatorTerminalTileEntity;
import selnenor.vault.block.entity.SpiritExtractorTileEntity;
import selnenor.vault.block.entity.StabilizerTileEntity;
import selnenor.vault.block.entity.SurgeBlockTileEntity;
import selnenor.vault.block.entity.SurvivalSpawnerTileEntity;
import selnenor.vault.block.entity.TaskPillarTileEntity;
import selnenor.vault.block.entity.TemplePedestalBlockEntity;
import selnenor.vault.block.entity.ToolStationTileEntity;
import selnenor.vault.block.entity.ToolViseTile;
import selnenor.vault.block.entity.TotemMobDamageTileEntity;
import selnenor.vault.block.entity.TotemPlayerDamageTileEntity;
import selnenor.vault.block.entity.TotemPlayerHealthTileEntity;
import selnenor.vault.block.entity.TransmogTableTileEntity;
import selnenor.vault.block.entity.TreasureContainerTileEntity;
import selnenor.vault.block.entity.TreasurePedestalTileEntity;
import selnenor.vault.block.entity.TrinketForgeTileEntity;
import selnenor.vault.block.entity.UnboxingStationTileEntity;
import selnenor.vault.block.entity.UniqueWardrobeTileEntity;
import selnenor.vault.block.entity.VaultAltarTileEntity;
import selnenor.vault.block.entity.VaultArtisanStationTileEntity;
import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.block.entity.VaultDiffuserTileEntity;
import selnenor.vault.block.entity.VaultEnchanterTileEntity;
import selnenor.vault.block.entity.VaultGlobeBlockEntity;
import selnenor.vault.block.entity.VaultJewelApplicationStationTileEntity;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.block.entity.VaultRecyclerTileEntity;
import selnenor.vault.block.entity.VaultRoyalePillarTileEntity;
import selnenor.vault.block.entity.VaultSealerTileEntity;
import selnenor.vault.block.entity.VaultSpawnerTileEntity;
import selnenor.vault.block.entity.VaultStashTileEntity;
import selnenor.vault.block.entity.VaultStorageChestTileEntity;
import selnenor.vault.block.entity.VendorDoorTileEntity;
import selnenor.vault.block.entity.VoidCrucibleTileEntity;
import selnenor.vault.block.entity.challenge.CrystalCavesControllerTileEntity;
import selnenor.vault.block.entity.challenge.DragonPathNodeBlockEntity;
import selnenor.vault.block.entity.challenge.DragonRoomControllerTileEntity;
import selnenor.vault.block.entity.challenge.EliteControllerBlockEntity;
import selnenor.vault.block.entity.challenge.EliteControllerProxyBlockEntity;
import selnenor.vault.block.entity.challenge.GreedEventPillarBlockEntity;
import selnenor.vault.block.entity.challenge.HordeRushControllerBlockEntity;
import selnenor.vault.block.entity.challenge.HordeRushControllerPurchaseBlockEntity;
import selnenor.vault.block.entity.challenge.MemoryRoomControllerTileEntity;
import selnenor.vault.block.entity.challenge.ProtectVillagerControllerBlockEntity;
import selnenor.vault.block.entity.challenge.RaidControllerBlockEntity;
import selnenor.vault.block.entity.challenge.RaidControllerProxyBlockEntity;
import selnenor.vault.block.entity.challenge.TempleControllerProxyBlockEntity;
import selnenor.vault.block.entity.challenge.TempleControllerTileEntity;
import selnenor.vault.block.entity.challenge.WildWestControllerProxyBlockEntity;
import selnenor.vault.block.entity.challenge.WildWestControllerTileEntity;
import selnenor.vault.block.entity.challenge.XMarkControllerBlockEntity;
import selnenor.vault.block.item.BountyCrateBlockItem;
import selnenor.vault.block.item.CompanionHomeBlockItem;
import selnenor.vault.block.item.CompanionTerrariumBlockItem;
import selnenor.vault.block.item.HeraldTrophyItem;
import selnenor.vault.block.item.LootStatueBlockItem;
import selnenor.vault.block.item.PvPTrophyItem;
import selnenor.vault.block.item.VaultArtisanStationBlockItem;
import selnenor.vault.block.item.VaultStashBlockItem;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.fluid.block.PyriteFluidBlock;
import selnenor.vault.item.VaultGlobeBlockItem;
import selnenor.vault.item.VaultRoyalePillarBlockItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Material;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every block of the mod other than the decorative ones, its block entity types and the block
 * items that callers name. Each block, its item and each block entity type goes under the id made
 * of its field name in lower case, but a gem ore's (ALEXANDRITE_ORE is ore_alexandrite). The
 * registry events register the blocks, then (from ModItems) an item for every block that has one,
 * and the block entity types, each valid for the blocks that make it. ModDecorativeBlocks is registered from here too.
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModBlocks {
    /**
     * Each block mapped to the id it will be registered under. A LinkedHashMap keeps insertion
     * order, so blocks register in field order. Keys are the block instances, so putting one
     * instance twice would keep its first position and take the later id.
     */
    private static final Map<Block, ResourceLocation> BLOCKS = new LinkedHashMap<>();
    /**
     * Filled by blockWithoutItem: ANIMAL_JAR, DRAGON_GOBLIN_PORTAL, PYRITE_FLOW, VAULT_PORTAL,
     * VOID_LIQUID_BLOCK and the four vault metal blocks whose item fields wrap them.
     * registerBlockItems makes no automatic item for any of these. Lookups are by identity on a
     * list, which the equals of Block makes equivalent here.
     */
    private static final List<Block> WITHOUT_ITEM = new ArrayList<>();
    /**
     * Items made by blockItem, already named when added. registerBlockItems registers them after
     * all the automatic items, unchanged.
     */
    private static final List<Item> BLOCK_ITEMS = new ArrayList<>();
    /**
     * Filled by blockEntity as each type field initialises. registerBlockEntities registers the
     * list as a whole, in field order.
     */
    private static final List<BlockEntityType<?>> BLOCK_ENTITY_TYPES = new ArrayList<>();

    // Blocks

    public static final Block ABILITY_SUPPRESSOR = block("ability_suppressor", new AbilitySuppressorBlock());
    /**
     * Most blocks pass a bare constructor call, so their settings come from their own class. A
     * property chain appears only where a generic class such as Block, DoorBlock, VaultChestBlock
     * or VaultBarrelBlock is used.
     */
    public static final Block ALCHEMY_ARCHIVE = block("alchemy_archive", new AlchemyArchiveBlock());
    public static final Block ALCHEMY_TABLE = block("alchemy_table", new AlchemyTableBlock());
    /**
     * Gem ores invert the field name for their id: ALEXANDRITE_ORE registers as ore_alexandrite.
     * Every VaultOreBlock here is built with no arguments, so the ores differ only by id.
     */
    public static final Block ALEXANDRITE_ORE = block("ore_alexandrite", new VaultOreBlock());
    /**
     * The altar chest type appears only as a placeable chest. Its item is the named field
     * ALTAR_CHEST_ITEM_PLACEABLE, and it is listed in both the plain and the storage chest block
     * entity types.
     */
    public static final Block ALTAR_CHEST_PLACEABLE = block("altar_chest_placeable", new VaultChestBlock(VaultChestType.ALTAR, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    /**
     * Typed as AngelBlock rather than Block so callers reach its own members without a cast. The
     * block helper is generic and returns the argument's own type; DEBAGNETIZER and
     * VAULT_GLOBE_BLOCK are typed the same way.
     */
    public static final AngelBlock ANGEL_BLOCK = block("angel_block", new AngelBlock());
    /**
     * blockWithoutItem records the block under animal_jar like any other, and also marks it so the
     * automatic item loop passes it by. No field here makes an item for it. Its type
     * ANIMAL_JAR_ENTITY is still built and drawn by AnimalJarBlockRenderer.
     */
    public static final Block ANIMAL_JAR = blockWithoutItem("animal_jar", new AnimalJarBlock());
    public static final Block ANIMAL_PEN = block("animal_pen", new AnimalPenBlock());
    public static final Block ARTIFACT_PROJECTOR = block("artifact_projector", new ArtifactProjectorBlock());
    public static final Block ASCENSION_FORGE = block("ascension_forge", new AscensionForgeBlock());
    public static final Block ASHIUM_ORE = block("ore_ashium", new VaultOreBlock());
    public static final Block AUGMENT_STATION = block("augment_station", new AugmentStationBlock());
    /**
     * A vanilla DoorBlock given its settings inline. The -1.0F and 3600000.0F pair it uses recurs
     * on MARKER_BLOCK, VAULT_BEDROCK and VOID_LIQUID_BLOCK.
     */
    public static final Block BARRED_DOOR = block("barred_door", new DoorBlock(Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60955_()));
    public static final Block BENITOITE_ORE = block("ore_benitoite", new VaultOreBlock());
    public static final Block BLACK_MARKET = block("black_market", new BlackMarketBlock());
    public static final Block BLACK_OPAL_ORE = block("ore_black_opal", new VaultOreBlock());
    public static final Block BOMIGNITE_ORE = block("ore_bomignite", new VaultOreBlock());
    public static final Block BOUNTY_BLOCK = block("bounty_block", new BountyBlock());
    /**
     * The five coin pile blocks are all CoinPileBlock built with no arguments, and all five share
     * COIN_PILE_TILE_ENTITY, so nothing set here tells them apart but their ids.
     */
    public static final Block BRONZE_COIN_PILE = block("bronze_coin_pile", new CoinPileBlock());
    public static final Block CAKE = block("cake", new CakeBlock(Properties.m_60939_(Material.f_76282_).m_60978_(0.5F)));
    public static final Block CARDBOARD_BOX = block("cardboard_box", new CardboardBoxBlock());
    public static final Block CARD_BINDER = block("card_binder", new CardBinderBlock());
    public static final Block CARD_ESSENCE_EXTRACTOR = block("card_essence_extractor", new CardEssenceExtractorBlock());
    public static final Block CATALYST_INFUSION_TABLE = block("catalyst_infusion_table", new CatalystInfusionBlock());
    /**
     * A plain Block, not a VaultOreBlock, and its id keeps the field's word order
     * (chromatic_iron_ore). The ore_ prefix rule therefore holds only for the gem ores built from
     * VaultOreBlock.
     */
    public static final Block CHROMATIC_IRON_ORE = block("chromatic_iron_ore", new Block(Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block COIN_PILE = block("coin_pile", new CoinPileBlock());
    public static final Block COMPANION_HOME = block("companion_home", new CompanionHomeBlock());
    public static final Block COMPANION_INCUBATOR = block("companion_incubator", new CompanionIncubatorBlock());
    public static final Block COMPANION_NEST = block("companion_nest", new CompanionNestBlock());
    public static final Block COMPANION_TERRARIUM = block("companion_terrarium", new CompanionTerrariumBlock());
    /**
     * The type is passed as a supplier because CRYSTAL_CAVES_CONTROLLER_TILE_ENTITY is declared
     * further down. Java runs static initialisers top to bottom, so reading that field directly
     * here would give null, and the type's builder in turn needs this block. The lambda reads the
     * field only when it is called, after the class has finished loading. The same pattern holds
     * for every ChallengeControllerBlock below.
     */
    public static final Block CRYSTAL_CAVES_CONTROLLER = block("crystal_caves_controller", new ChallengeControllerBlock(() -> ModBlocks.CRYSTAL_CAVES_CONTROLLER_TILE_ENTITY));
    public static final Block CRYSTAL_CORE = block("crystal_core", new CrystalCoreBlock());
    public static final Block CRYSTAL_WORKBENCH = block("crystal_workbench", new CrystalWorkbenchBlock());
    public static final DebagnetizerBlock DEBAGNETIZER = block("debagnetizer", new DebagnetizerBlock());
    public static final Block DECK_CRAFTING_STATION = block("deck_crafting_station", new DeckCraftingStationBlock());
    public static final Block DEHAMMERIZER = block("dehammerizer", new DehammerizerBlock());
    public static final Block DEMAGNETIZER = block("demagnetizer", new DemagnetizerBlock());
    public static final Block DIVINE_ALTAR = block("divine_altar", new DivineAltarBlock());
    /**
     * No item, like ANIMAL_JAR. Its type DRAGON_GOBLIN_PORTAL_TILE_ENTITY is drawn by
     * DragonPortalRenderer.
     */
    public static final Block DRAGON_GOBLIN_PORTAL = blockWithoutItem("dragon_goblin_portal", new DragonPortalBlock());
    public static final Block DRAGON_PATH_NODE = block("dragon_path_node", new DragonPathNodeBlock());
    public static final Block DRAGON_ROOM_CONTROLLER = block("dragon_room_controller", new ChallengeControllerBlock(() -> ModBlocks.DRAGON_ROOM_CONTROLLER_TILE_ENTITY));
    public static final Block DUNGEON_DOOR = block("dungeon_door", new DungeonDoorBlock());
    public static final Block ECHO_ORE = block("ore_echo", new VaultOreBlock());
    /**
     * Built like the other controllers, but its type is the only controller type drawn by
     * LabControllerRenderer instead of ChallengePillarRenderer.
     */
    public static final Block ELITE_CONTROLLER = block("elite_controller", new ChallengeControllerBlock(() -> ModBlocks.ELITE_CONTROLLER_TILE_ENTITY));
    /**
     * Proxy blocks have their own block classes and their own types
     * (ELITE_CONTROLLER_PROXY_TILE_ENTITY here). They are separate registry entries from the
     * controller they are named after.
     */
    public static final Block ELITE_CONTROLLER_PROXY = block("elite_controller_proxy", new EliteControllerProxyBlock());
    public static final Block ENDER_ANCHOR = block("ender_anchor", new EnderAnchorBlock());
    /**
     * Unlike the altar type, enigma has both a plain chest and a placeable chest. Only the
     * placeable one has a named item field; the plain one gets an automatic item under
     * enigma_chest.
     */
    public static final Block ENIGMA_CHEST = block("enigma_chest", new VaultChestBlock(VaultChestType.ENIGMA, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block ENIGMA_CHEST_PLACEABLE = block("enigma_chest_placeable", new VaultChestBlock(VaultChestType.ENIGMA, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block ERROR_BLOCK = block("error_block", new ErrorBlock());
    public static final Block ETCHING_APPLICATION_TABLE = block("etching_application_table", new EtchingApplicationTableBlock());
    public static final Block FLESH_CHEST = block("flesh_chest", new VaultChestBlock(VaultChestType.FLESH, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block FLESH_CHEST_PLACEABLE = block("flesh_chest_placeable", new VaultChestBlock(VaultChestType.FLESH, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    /**
     * Barrels pass VaultBarrelBlock two booleans. All barrels but ORNATE_BARREL pass false for
     * both; ORNATE_BARREL passes true for the first. They share the wooden chests' settings.
     */
    public static final Block GILDED_BARREL = block("gilded_barrel", new VaultBarrelBlock(VaultChestType.GILDED, false, false, Properties.m_60939_(Material.f_76275_).m_60913_(2.5F, 2.5F).m_60918_(SoundType.f_56736_)));
    public static final Block GILDED_CHEST = block("gilded_chest", new VaultChestBlock(VaultChestType.GILDED, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block GILDED_CHEST_PLACEABLE = block("gilded_chest_placeable", new VaultChestBlock(VaultChestType.GILDED, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    /**
     * Strongboxes keep their VaultChestType's chest figures but use a different material and sound
     * type. They are valid only for VAULT_CHEST_TILE_ENTITY, not the storage type.
     */
    public static final Block GILDED_STRONGBOX = block("gilded_strongbox", new VaultChestBlock(VaultChestType.GILDED, Properties.m_60939_(Material.f_76279_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56743_)));
    /**
     * Field and id say altar, while the class is GodObeliskBlock and its type is
     * GOD_OBELISK_TILE_ENTITY. Renaming either side changes a registry id.
     */
    public static final Block GOD_ALTAR = block("god_altar", new GodObeliskBlock());
    public static final Block GOLD_COIN_PILE = block("gold_coin_pile", new CoinPileBlock());
    public static final Block GORGINITE_ORE = block("ore_gorginite", new VaultOreBlock());
    public static final Block GREEDY_ANCHOR = block("greedy_anchor", new GreedyAnchorBlock());
    public static final Block GREED_BARRIER = block("greed_barrier", new GreedBarrierBlock());
    public static final Block GREED_CAULDRON = block("greed_cauldron", new GreedCauldronBlock());
    public static final Block GREED_CHEST = block("greed_chest", new GreedChestBlock());
    public static final Block GREED_EVENT_PILLAR = block("greed_event_pillar", new GreedEventPillarBlock());
    public static final Block GREED_MATRIX = block("greed_matrix", new GreedMatrixBlock());
    public static final Block GREED_NATIVE_SPAWNER = block("greed_native_spawner", new GreedNativeSpawnerBlock());
    /**
     * Built with VaultChestType.TREASURE, not a greed type. Like the placeable chests, it is
     * listed in both chest block entity types and gets an automatic item under
     * greed_storage_chest.
     */
    public static final Block GREED_STORAGE_CHEST = block("greed_storage_chest", new VaultChestBlock(VaultChestType.TREASURE, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block GREED_WAGER = block("greed_wager", new GreedWagerBlock());
    public static final Block GRID_GATEWAY = block("grid_gateway", new GridGatewayBlock());
    public static final Block HARDENED_CHEST = block("hardened_chest", new VaultChestBlock(VaultChestType.HARDENED, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block HARDENED_CHEST_PLACEABLE = block("hardened_chest_placeable", new VaultChestBlock(VaultChestType.HARDENED, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block HERALD_TROPHY = block("herald_trophy", new HeraldTrophyBlock());
    /**
     * The controller is spelled horderush and its purchase block horde_rush. Ids are taken exactly
     * as written, so aligning the spellings would change a registry id and orphan blocks saved
     * under the old one.
     */
    public static final Block HORDERUSH_CONTROLLER = block("horderush_controller", new ChallengeControllerBlock(() -> ModBlocks.HORDERUSH_CONTROLLER_TILE_ENTITY));
    public static final Block HORDE_RUSH_PURCHASE = block("horde_rush_purchase", new HordeRushControllerPurchaseBlock());
    public static final Block IMBUEMENT_ALTAR = block("imbuement_altar", new ImbuementAltarBlock());
    public static final Block INSCRIPTION_TABLE = block("inscription_table", new InscriptionTableBlock());
    public static final Block ISKALLIUM_ORE = block("ore_iskallium", new VaultOreBlock());
    public static final Block JEWEL_CRAFTING_TABLE = block("jewel_crafting_table", new JewelCraftingTableBlock());
    public static final Block LANDMINE = block("landmine", new LandmineBlock());
    public static final Block LARIMAR_ORE = block("ore_larimar", new VaultOreBlock());
    public static final Block LIVING_BARREL = block("living_barrel", new VaultBarrelBlock(VaultChestType.LIVING, false, false, Properties.m_60939_(Material.f_76275_).m_60913_(2.5F, 2.5F).m_60918_(SoundType.f_56736_)));
    public static final Block LIVING_CHEST = block("living_chest", new VaultChestBlock(VaultChestType.LIVING, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block LIVING_CHEST_PLACEABLE = block("living_chest_placeable", new VaultChestBlock(VaultChestType.LIVING, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block LIVING_STRONGBOX = block("living_strongbox", new VaultChestBlock(VaultChestType.LIVING, Properties.m_60939_(Material.f_76279_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56743_)));
    public static final Block LODESTONE = block("lodestone", new LodestoneBlock());
    /**
     * A plain Block whose item is not a plain BlockItem. SPECIAL_ITEMS maps it to
     * LootStatueBlockItem.
     */
    public static final Block LOOT_STATUE = block("loot_statue", new Block(Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F).m_60955_()));
    public static final Block MANA_BARRIER = block("mana_barrier", new ManaBarrierBlock());
    /**
     * Its item is the nested MapMarkerBlock.MapMarkerBlockItem. The SPECIAL_ITEMS entry casts the
     * block back to MapMarkerBlock, which holds only while this field is built from that class.
     * Its type MAP_MARKER_TILE_ENTITY is made for it alone.
     */
    public static final Block MARKER_BLOCK = block("marker_block", new MapMarkerBlock(Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60955_()));
    public static final Block MATERIAL_SHRINE = block("material_shrine", new MaterialShrineBlock());
    public static final Block MEMORY_ROOM_CONTROLLER = block("memory_room_controller", new ChallengeControllerBlock(() -> ModBlocks.MEMORY_ROOM_CONTROLLER_TILE_ENTITY));
    public static final Block MOB_BARRIER = block("mob_barrier", new MobBarrier());
    public static final Block MODIFIER_WORKBENCH = block("modifier_workbench", new ModifierWorkbenchBlock());
    public static final Block MONOLITH = block("monolith", new MonolithBlock());
    public static final Block OMEGA_PRESENT = block("omega_present", new OmegaPresentBlock());
    // Decorative and environment blocks
    public static final Block ANCIENT_COPPER_TRAPDOOR = block("ancient_copper_trapdoor", new AncientCopperTrapDoorBlock(Properties.m_60939_(Material.f_76279_).m_60913_(3.0F, 6.0F).m_60955_()));
    /**
     * These blocks go through the same block helper and registerBlocks loop as the rest.
     * ModDecorativeBlocks is a separate class registered after them.
     */
    public static final Block ASHEN_LAYER = block("ashen_layer", new AshenLayerBlock(Properties.m_60939_(Material.f_76278_).m_60978_(0.1F)));
    public static final Block ASHEN_MAGMA = block("ashen_magma", new AshenMagmaBlock(Properties.m_60939_(Material.f_76278_).m_60978_(0.5F)));
    public static final Block ASHEN_SMOKE = block("ashen_smoke", new AshenSmokeBlock(Properties.m_60939_(Material.f_76278_).m_60910_().m_60955_().m_60978_(0.1F)));
    /**
     * CUBE is built with no arguments, unlike its neighbours, so all its settings come from
     * CubeBlock itself.
     */
    public static final Block CUBE = block("cube", new CubeBlock());
    public static final Block FLOOR = block("floor", new FloorBlock(Properties.m_60939_(Material.f_76278_).m_60955_().m_60978_(0.1F)));
    public static final Block SOOT = block("soot", new SootLayerBlock(Properties.m_60939_(Material.f_76278_).m_60978_(0.1F)));
    public static final Block VERTICAL_SLAB = block("vertical_slab", new VerticalSlabBlock(Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    /**
     * The only barrel that passes true as VaultBarrelBlock's first flag. Its other settings match
     * the other barrels.
     */
    public static final Block ORNATE_BARREL = block("ornate_barrel", new VaultBarrelBlock(VaultChestType.ORNATE, true, false, Properties.m_60939_(Material.f_76275_).m_60913_(2.5F, 2.5F).m_60918_(SoundType.f_56736_)));
    public static final Block ORNATE_CHEST = block("ornate_chest", new VaultChestBlock(VaultChestType.ORNATE, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block ORNATE_CHEST_PLACEABLE = block("ornate_chest_placeable", new VaultChestBlock(VaultChestType.ORNATE, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block ORNATE_STRONGBOX = block("ornate_strongbox", new VaultChestBlock(VaultChestType.ORNATE, Properties.m_60939_(Material.f_76279_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56743_)));
    public static final Block PAINITE_ORE = block("ore_painite", new VaultOreBlock());
    /**
     * PANDORA_BOX gets an automatic item and its own type, PANDORA_BOX_TILE_ENTITY. No renderer is
     * bound to it in ModBlockEntityRenderers.
     */
    public static final Block PANDORA_BOX = block("pandora_box", new PandoraBoxBlock());
    public static final Block PERSONAL_VAULT = block("personal_vault", new PersonalVaultBlock());
    public static final Block PETZANITE_ORE = block("ore_petzanite", new VaultOreBlock());
    public static final Block PLACEHOLDER = block("placeholder", new PlaceholderBlock());
    public static final Block PLATINUM_COIN_PILE = block("platinum_coin_pile", new CoinPileBlock());
    public static final Block PLAYER_CUSTOMISATION_STATION = block("player_customisation_station", new PlayerCustomisationStationBlock());
    public static final Block POLISHED_VAULT_STONE = block("polished_vault_stone", new Block(Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block PROTECT_VILLAGER_CONTROLLER = block("protect_villager_controller", new ChallengeControllerBlock(() -> ModBlocks.PROTECT_VILLAGER_CONTROLLER_TILE_ENTITY));
    public static final Block PUFFIUM_ORE = block("ore_puffium", new VaultOreBlock());
    public static final Block PVP_TROPHY = block("pvp_trophy", new PvPTrophyBlock());
    public static final Block PYLON = block("pylon", new PylonBlock());
    /**
     * Building this block reads ModFluids.PYRITE, so the first load of this class also initialises
     * ModFluids if it has not been initialised yet. The fluid block is kept out of the automatic
     * item loop.
     */
    public static final Block PYRITE_FLOW = blockWithoutItem("pyrite_flow", new PyriteFluidBlock(ModFluids.PYRITE, Properties.m_60939_(Material.f_76278_).m_60910_().m_60978_(100.0F)));
    public static final Block RAID_CONTROLLER = block("raid_controller", new ChallengeControllerBlock(() -> ModBlocks.RAID_CONTROLLER_TILE_ENTITY));
    public static final Block RAID_CONTROLLER_PROXY = block("raid_controller_proxy", new RaidControllerProxyBlock());
    public static final Block RAW_CHROMATIC_IRON_BLOCK = block("raw_chromatic_iron_block", new Block(Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block RECLAMATION_ALTAR = block("reclamation_altar", new ReclamationAltarBlock());
    public static final Block RELIC_CRAFTING_TABLE = block("relic_crafting_table", new RelicCraftingTableBlock());
    /**
     * The names cross. ROYALE_CRATE holds a RoyaleLootBlock, whose type is ROYALE_CRATE_ENTITY and
     * whose item is a plain BlockItem. ROYALE_CRATE_BLOCK holds a RoyaleCrateBlock, whose type is
     * ROYALE_CRATE_TILE_ENTITY and whose item is RoyaleCrateBlock.CrateItem.
     */
    public static final Block ROYALE_CRATE = block("royale_crate", new RoyaleLootBlock());
    public static final Block ROYALE_CRATE_BLOCK = block("royale_crate_block", new RoyaleCrateBlock());
    public static final Block RUNE_PILLAR = block("rune_pillar", new RunePillarBlock());
    public static final Block SCAVENGER_ALTAR = block("scavenger_altar", new ScavengerAltarBlock());
    public static final Block SCHEMATIC_TERMINAL = block("schematic_terminal", new SchematicTerminalBlock());
    public static final Block SHOP_PEDESTAL = block("shop_pedestal", new ShopPedestalBlock());
    public static final Block SIGIL_BLOCK = block("sigil_block", new SigilBlock());
    public static final Block SILVER_COIN_PILE = block("silver_coin_pile", new CoinPileBlock());
    public static final Block SKILL_ALTAR = block("skill_altar", new SkillAltarBlock());
    public static final Block SOUL_PLAQUE = block("soul_plaque", new Block(Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F).m_60955_()));
    public static final Block SPARKLETINE_ORE = block("ore_sparkletine", new VaultOreBlock());
    public static final Block SPECTATOR_TERMINAL = block("spectator_terminal", new SpectatorTerminalBlock());
    public static final Block SPIRIT_EXTRACTOR = block("spirit_extractor", new SpiritExtractorBlock());
    public static final Block STABILIZER = block("stabilizer", new StabilizerBlock());
    public static final Block SURGE_BLOCK = block("surge_block", new SurgeBlock());
    public static final Block SURVIVAL_SPAWNER = block("survival_spawner", new SurvivalSpawnerBlock());
    public static final Block TASK_BUILDER = block("task_builder", new TaskBuilderBlock());
    public static final Block TASK_PILLAR = block("task_pillar", new TaskPillarBlock());
    public static final Block TEMPLE_CONTROLLER = block("temple_controller", new ChallengeControllerBlock(() -> ModBlocks.TEMPLE_CONTROLLER_TILE_ENTITY));
    public static final Block TEMPLE_CONTROLLER_PROXY = block("temple_controller_proxy", new TempleControllerProxyBlock());
    public static final Block TEMPLE_PEDESTAL = block("temple_pedestal", new TemplePedestalBlock());
    /**
     * Its type TOMMY_CONTROLLER_TILE_ENTITY builds RoyaleDrafterControllerTileEntity. It is not a
     * ChallengeControllerBlock and takes no supplier.
     */
    public static final Block TOMMY_CONTROLLER = block("tommy_controller", new TommyControllerBlock());
    public static final Block TOOL_STATION = block("tool_station", new ToolStationBlock());
    public static final Block TOOL_VISE = block("tool_vise", new ToolViseBlock());
    public static final Block TOTEM_MOB_DAMAGE = block("totem_mob_damage", new TotemMobDamageBlock());
    public static final Block TOTEM_PLAYER_DAMAGE = block("totem_player_damage", new TotemPlayerDamageBlock());
    public static final Block TOTEM_PLAYER_HEALTH = block("totem_player_health", new TotemPlayerHealthBlock());
    public static final Block TRANSMOG_TABLE = block("transmog_table", new TransmogTableBlock());
    public static final Block TREASURE_CHEST = block("treasure_chest", new VaultChestBlock(VaultChestType.TREASURE, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block TREASURE_CHEST_PLACEABLE = block("treasure_chest_placeable", new VaultChestBlock(VaultChestType.TREASURE, Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block TREASURE_CONTAINER = block("treasure_container", new TreasureContainerBlock());
    public static final Block TREASURE_DOOR = block("treasure_door", new TreasureDoorBlock());
    public static final Block TREASURE_PEDESTAL = block("treasure_pedestal", new TreasurePedestalBlock());
    /**
     * A vanilla FallingBlock, registered and itemised like any block of the mod.
     */
    public static final Block TREASURE_SAND = block("treasure_sand", new FallingBlock(Properties.m_60939_(Material.f_76278_).m_60978_(0.5F)));
    public static final Block TRINKET_FORGE = block("trinket_forge", new TrinketForgeBlock());
    public static final Block TUBIUM_ORE = block("ore_tubium", new VaultOreBlock());
    public static final Block UNBOXING_STATION = block("unboxing_station", new UnboxingStationBlock());
    /**
     * The class is BreakableCrateBlock, and its type UNIQUE_CRATE_TILE_ENTITY builds
     * BreakableCrateTileEntity.
     */
    public static final Block UNIQUE_CRATE = block("unique_crate", new BreakableCrateBlock());
    public static final Block UNIQUE_WARDROBE = block("unique_wardrobe", new UniqueWardrobeBlock());
    public static final Block UPALINE_ORE = block("ore_upaline", new VaultOreBlock());
    public static final Block VAULT_ALTAR = block("vault_altar", new VaultAltarBlock());
    public static final Block VAULT_ARTIFACT = block("vault_artifact", new VaultArtifactBlock());
    public static final Block VAULT_ARTISAN_STATION = block("vault_artisan_station", new VaultArtisanStationBlock());
    public static final Block VAULT_BEDROCK = block("vault_bedrock", new Block(Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F)));
    /**
     * The field holds the item, not the block. The inner blockWithoutItem runs first: it records
     * the block under vault_bronze and keeps it out of the automatic item loop. blockItem then
     * names this BlockItem vault_bronze too, so the block and its item share one id in their two
     * registries. The block is reached only through this item.
     */
    public static final Item VAULT_BRONZE = blockItem("vault_bronze", new BlockItem(blockWithoutItem("vault_bronze", new Block(Properties.m_60939_(Material.f_76279_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56743_))), properties()));
    public static final Block VAULT_COFFEE = block("vault_coffee", new VaultCoffeeBlock());
    /**
     * The bounty crate is a BountyCrateBlock with BountyCrateBlockItem from SPECIAL_ITEMS. The
     * four crates below are VaultCrateBlock instances that differ by their Type. All five share
     * VAULT_CRATE_TILE_ENTITY.
     */
    public static final Block VAULT_CRATE_BOUNTY = block("vault_crate_bounty", new BountyCrateBlock());
    public static final Block VAULT_CRATE_CHAMPION = block("vault_crate_champion", new VaultCrateBlock(VaultCrateBlock.Type.CHAMPION));
    /**
     * The greed chest crate is also listed among VAULT_CHEST_TILE_ENTITY's blocks, so it is valid
     * for two types.
     */
    public static final Block VAULT_CRATE_GREED_CHEST = block("vault_crate_greed_chest", new VaultCrateBlock(VaultCrateBlock.Type.GREED_CHEST));
    public static final Block VAULT_CRATE_RUNE_BOSS = block("vault_crate_rune_boss", new VaultCrateBlock(VaultCrateBlock.Type.RUNE_BOSS));
    public static final Block VAULT_CRATE_RAID = block("vault_crate_raid", new VaultCrateBlock(VaultCrateBlock.Type.RAID));
    public static final Block VAULT_DIFFUSER = block("vault_diffuser", new VaultDiffuserBlock());
    public static final Block VAULT_ENCHANTER = block("vault_enchanter", new VaultEnchanterBlock());
    /**
     * Typed as VaultGlobeBlock. Its item is VaultGlobeBlockItem from SPECIAL_ITEMS, and its type
     * VAULT_GLOBE_TILE_ENTITY is drawn by VaultGlobeRenderer.
     */
    public static final VaultGlobeBlock VAULT_GLOBE_BLOCK = block("vault_globe_block", new VaultGlobeBlock());
    /**
     * Built as VAULT_BRONZE is: the block and the item both register as vault_gold, and only the
     * item has a field.
     */
    public static final Item VAULT_GOLD = blockItem("vault_gold", new BlockItem(blockWithoutItem("vault_gold", new Block(Properties.m_60939_(Material.f_76279_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56743_))), properties()));
    public static final Block VAULT_JEWEL_APPLICATION_STATION = block("vault_jewel_application_station", new VaultJewelApplicationStationBlock());
    /**
     * Built as VAULT_BRONZE is, under vault_platinum.
     */
    public static final Item VAULT_PLATINUM = blockItem("vault_platinum", new BlockItem(blockWithoutItem("vault_platinum", new Block(Properties.m_60939_(Material.f_76279_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56743_))), properties()));
    /**
     * No item. Its type VAULT_PORTAL_TILE_ENTITY is drawn by VaultPortalRenderer.
     */
    public static final Block VAULT_PORTAL = blockWithoutItem("vault_portal", new VaultPortalBlock());
    public static final Block VAULT_RECYCLER = block("vault_recycler", new VaultRecyclerBlock());
    public static final Block VAULT_ROYALE_PILLAR = block("vault_royale_pillar", new VaultRoyalePillarBlock());
    public static final Block VAULT_SEALER = block("vault_sealer", new VaultSealerBlock());
    /**
     * Built as VAULT_BRONZE is, under vault_silver.
     */
    public static final Item VAULT_SILVER = blockItem("vault_silver", new BlockItem(blockWithoutItem("vault_silver", new Block(Properties.m_60939_(Material.f_76279_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56743_))), properties()));
    public static final Block VAULT_SPAWNER = block("vault_spawner", new VaultSpawnerBlock());
    public static final Block VAULT_STASH = block("vault_stash", new VaultStashBlock());
    public static final Block VAULT_STONE = block("vault_stone", new Block(Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F)));
    public static final Block VAULT_SWEETS = block("vault_sweets", new VaultSweetsBlock(Properties.m_60939_(Material.f_76282_).m_60978_(0.5F)));
    public static final Block VENDOR_DOOR = block("vendor_door", new VendorDoorBlock());
    public static final Block VOID_CRUCIBLE = block("void_crucible", new VoidCrucibleBlock());
    /**
     * No item, and the settings end with the extra setting also used on ASHEN_SMOKE and
     * PYRITE_FLOW.
     */
    public static final Block VOID_LIQUID_BLOCK = blockWithoutItem("void_liquid_block", new Block(Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60910_()));
    public static final Block WARDROBE = block("wardrobe", new WardrobeBlock());
    /**
     * Another supplier-built controller. Its type is also in the ChallengePillarRenderer list.
     */
    public static final Block WILD_WEST_CONTROLLER = block("wild_west_controller", new ChallengeControllerBlock(() -> ModBlocks.WILD_WEST_CONTROLLER_TILE_ENTITY));
    public static final Block WILD_WEST_CONTROLLER_PROXY = block("wild_west_controller_proxy", new WildWestControllerProxyBlock());
    public static final Block WOODEN_BARREL = block("wooden_barrel", new VaultBarrelBlock(VaultChestType.WOODEN, false, false, Properties.m_60939_(Material.f_76275_).m_60913_(2.5F, 2.5F).m_60918_(SoundType.f_56736_)));
    /**
     * The wooden chests take the barrels' material, figures and sound type rather than the
     * settings the other chests share.
     */
    public static final Block WOODEN_CHEST = block("wooden_chest", new VaultChestBlock(VaultChestType.WOODEN, Properties.m_60939_(Material.f_76275_).m_60913_(2.5F, 2.5F).m_60918_(SoundType.f_56736_)));
    public static final Block WOODEN_CHEST_PLACEABLE = block("wooden_chest_placeable", new VaultChestBlock(VaultChestType.WOODEN, Properties.m_60939_(Material.f_76275_).m_60913_(2.5F, 2.5F).m_60918_(SoundType.f_56736_)));
    public static final Block WUTODIE_ORE = block("ore_wutodie", new VaultOreBlock());
    public static final Block XENIUM_ORE = block("ore_xenium", new VaultOreBlock());
    /**
     * The last controller block. X_MARK_CONTROLLER_TILE_ENTITY is declared at the end of the type
     * list, well after this line, which is why it is read through the supplier.
     */
    public static final Block X_MARK_CONTROLLER = block("x_mark_controller", new ChallengeControllerBlock(() -> ModBlocks.X_MARK_CONTROLLER_TILE_ENTITY));

    // Block items the code names

    public static final Item WOODEN_CHEST_ITEM = blockItem("wooden_chest", new BlockItem(WOODEN_CHEST, properties()));
    /**
     * Item fields must come after their blocks: GILDED_CHEST is already set when this line runs,
     * whereas an item declared above its block would wrap null. The plain chest items reuse their
     * block's id, and their blocks are listed in NAMED_ITEM_BLOCKS, so registerBlockItems does not
     * try to register a second item under the same id.
     */
    public static final Item GILDED_CHEST_ITEM = blockItem("gilded_chest", new BlockItem(GILDED_CHEST, properties()));
    public static final Item LIVING_CHEST_ITEM = blockItem("living_chest", new BlockItem(LIVING_CHEST, properties()));
    public static final Item ORNATE_CHEST_ITEM = blockItem("ornate_chest", new BlockItem(ORNATE_CHEST, properties()));
    /**
     * The placeable chest items take ids of their own with item inserted:
     * altar_chest_item_placeable, while the block is altar_chest_placeable. An item and its block
     * therefore do not share an id here.
     */
    public static final Item ALTAR_CHEST_ITEM_PLACEABLE = blockItem("altar_chest_item_placeable", new BlockItem(ALTAR_CHEST_PLACEABLE, properties()));
    public static final Item ENIGMA_CHEST_ITEM_PLACEABLE = blockItem("enigma_chest_item_placeable", new BlockItem(ENIGMA_CHEST_PLACEABLE, properties()));
    public static final Item FLESH_CHEST_ITEM_PLACEABLE = blockItem("flesh_chest_item_placeable", new BlockItem(FLESH_CHEST_PLACEABLE, properties()));
    public static final Item GILDED_CHEST_ITEM_PLACEABLE = blockItem("gilded_chest_item_placeable", new BlockItem(GILDED_CHEST_PLACEABLE, properties()));
    public static final Item HARDENED_CHEST_ITEM_PLACEABLE = blockItem("hardened_chest_item_placeable", new BlockItem(HARDENED_CHEST_PLACEABLE, properties()));
    public static final Item LIVING_CHEST_ITEM_PLACEABLE = blockItem("living_chest_item_placeable", new BlockItem(LIVING_CHEST_PLACEABLE, properties()));
    public static final Item ORNATE_CHEST_ITEM_PLACEABLE = blockItem("ornate_chest_item_placeable", new BlockItem(ORNATE_CHEST_PLACEABLE, properties()));
    public static final Item TREASURE_CHEST_ITEM_PLACEABLE = blockItem("treasure_chest_item_placeable", new BlockItem(TREASURE_CHEST_PLACEABLE, properties()));
    public static final Item WOODEN_CHEST_ITEM_PLACEABLE = blockItem("wooden_chest_item_placeable", new BlockItem(WOODEN_CHEST_PLACEABLE, properties()));
    /**
     * Named soul_plaque_block_item, not soul_plaque. SOUL_PLAQUE is in NAMED_ITEM_BLOCKS, so this
     * is its only item.
     */
    public static final Item SOUL_PLAQUE_BLOCK_ITEM = blockItem("soul_plaque_block_item", new BlockItem(SOUL_PLAQUE, properties()));
    public static final Item VAULT_SWEETS_ITEM = blockItem("vault_sweets_item", new BlockItem(VAULT_SWEETS, properties()));
    /**
     * The trophy items have their own classes that take only the block. They go through blockItem
     * rather than SPECIAL_ITEMS because callers name these fields.
     */
    public static final Item HERALD_TROPHY_BLOCK_ITEM = blockItem("herald_trophy_block_item", new HeraldTrophyItem(HERALD_TROPHY));
    public static final Item PVP_TROPHY_BLOCK_ITEM = blockItem("pvp_trophy_block_item", new PvPTrophyItem(PVP_TROPHY));

    // Block entity types

    public static final BlockEntityType<AbilitySuppressorTileEntity> ABILITY_SUPPRESSOR_TILE_ENTITY = blockEntity("ability_suppressor_tile_entity",
            BlockEntityType.Builder.m_155273_(AbilitySuppressorTileEntity::new, ABILITY_SUPPRESSOR));
    /**
     * Each builder gets a factory and the blocks that may carry the type. Those block fields are
     * all declared above, so none is null when this runs.
     */
    public static final BlockEntityType<AlchemyTableTileEntity> ALCHEMY_TABLE_TILE_ENTITY = blockEntity("alchemy_table_tile_entity",
            BlockEntityType.Builder.m_155273_(AlchemyTableTileEntity::new, ALCHEMY_TABLE));
    public static final BlockEntityType<AngelBlockTileEntity> ANGEL_BLOCK_TILE_ENTITY = blockEntity("angel_block_tile_entity",
            BlockEntityType.Builder.m_155273_(AngelBlockTileEntity::new, ANGEL_BLOCK));
    public static final BlockEntityType<AnimalJarTileEntity> ANIMAL_JAR_ENTITY = blockEntity("animal_jar_entity",
            BlockEntityType.Builder.m_155273_(AnimalJarTileEntity::new, ANIMAL_JAR));
    public static final BlockEntityType<AnimalPenTileEntity> ANIMAL_PEN_ENTITY = blockEntity("animal_pen_entity",
            BlockEntityType.Builder.m_155273_(AnimalPenTileEntity::new, ANIMAL_PEN));
    public static final BlockEntityType<ArtifactProjectorTileEntity> ARTIFACT_PROJECTOR_ENTITY = blockEntity("artifact_projector_entity",
            BlockEntityType.Builder.m_155273_(ArtifactProjectorTileEntity::new, ARTIFACT_PROJECTOR));
    public static final BlockEntityType<AscensionForgeTileEntity> ASCENSION_FORGE_TILE_ENTITY = blockEntity("ascension_forge_tile_entity",
            BlockEntityType.Builder.m_155273_((pos, state) -> new AscensionForgeTileEntity(ModBlocks.ASCENSION_FORGE_TILE_ENTITY, pos, state), ASCENSION_FORGE));
    public static final BlockEntityType<AugmentStationTileEntity> AUGMENT_STATION_ENTITY = blockEntity("augment_station_entity",
            BlockEntityType.Builder.m_155273_(AugmentStationTileEntity::new, AUGMENT_STATION));
    public static final BlockEntityType<BlackMarketTileEntity> BLACK_MARKET_TILE_ENTITY = blockEntity("black_market_tile_entity",
            BlockEntityType.Builder.m_155273_(BlackMarketTileEntity::new, BLACK_MARKET));
    /**
     * Made for the RUNE_PILLAR block, though the field and id say boss rune pillar.
     */
    public static final BlockEntityType<BossRunePillarTileEntity> BOSS_RUNE_PILLAR_TILE_ENTITY = blockEntity("boss_rune_pillar_tile_entity",
            BlockEntityType.Builder.m_155273_(BossRunePillarTileEntity::new, RUNE_PILLAR));
    /**
     * Made for BOUNTY_BLOCK; the field and id say bounty table.
     */
    public static final BlockEntityType<BountyTableTileEntity> BOUNTY_TABLE_TILE_ENTITY = blockEntity("bounty_table_tile_entity",
            BlockEntityType.Builder.m_155273_(BountyTableTileEntity::new, BOUNTY_BLOCK));
    public static final BlockEntityType<CardboardBoxTileEntity> CARDBOARD_BOX_TILE_ENTITY = blockEntity("cardboard_box_tile_entity",
            BlockEntityType.Builder.m_155273_(CardboardBoxTileEntity::new, CARDBOARD_BOX));
    /**
     * One type for all five coin pile blocks, so any of them can carry a CoinPilesTileEntity.
     */
    public static final BlockEntityType<CoinPilesTileEntity> COIN_PILE_TILE_ENTITY = blockEntity("coin_pile_tile_entity",
            BlockEntityType.Builder.m_155273_(CoinPilesTileEntity::new, COIN_PILE, BRONZE_COIN_PILE, SILVER_COIN_PILE, GOLD_COIN_PILE, PLATINUM_COIN_PILE));
    public static final BlockEntityType<CardBinderTileEntity> CARD_BINDER_TILE_ENTITY = blockEntity("card_binder_tile_entity",
            BlockEntityType.Builder.m_155273_(CardBinderTileEntity::new, CARD_BINDER));
    public static final BlockEntityType<CardEssenceExtractorTileEntity> CARD_ESSENCE_EXTRACTOR_TILE_ENTITY = blockEntity("card_essence_extractor_tile_entity",
            BlockEntityType.Builder.m_155273_(CardEssenceExtractorTileEntity::new, CARD_ESSENCE_EXTRACTOR));
    public static final BlockEntityType<CatalystInfusionTableTileEntity> CATALYST_INFUSION_TABLE_TILE_ENTITY = blockEntity("catalyst_infusion_table_tile_entity",
            BlockEntityType.Builder.m_155273_(CatalystInfusionTableTileEntity::new, CATALYST_INFUSION_TABLE));
    public static final BlockEntityType<CompanionHomeTileEntity> COMPANION_HOME_TILE_ENTITY = blockEntity("companion_home_tile_entity",
            BlockEntityType.Builder.m_155273_(CompanionHomeTileEntity::new, COMPANION_HOME));
    public static final BlockEntityType<CompanionIncubatorTileEntity> COMPANION_INCUBATOR_TILE_ENTITY = blockEntity("companion_incubator_tile_entity",
            BlockEntityType.Builder.m_155273_(CompanionIncubatorTileEntity::new, COMPANION_INCUBATOR));
    public static final BlockEntityType<CompanionTerrariumTileEntity> COMPANION_TERRARIUM_TILE_ENTITY = blockEntity("companion_terrarium_tile_entity",
            BlockEntityType.Builder.m_155273_(CompanionTerrariumTileEntity::new, COMPANION_TERRARIUM));
    /**
     * This is the field the crystal caves controller's supplier reads. It is set here, after the
     * block, which closes the loop between the block and its type.
     */
    public static final BlockEntityType<CrystalCavesControllerTileEntity> CRYSTAL_CAVES_CONTROLLER_TILE_ENTITY = blockEntity("crystal_caves_controller_tile_entity",
            BlockEntityType.Builder.m_155273_(CrystalCavesControllerTileEntity::new, CRYSTAL_CAVES_CONTROLLER));
    public static final BlockEntityType<CrystalCoreTileEntity> CRYSTAL_CORE_TILE_ENTITY = blockEntity("crystal_core_tile_entity",
            BlockEntityType.Builder.m_155273_(CrystalCoreTileEntity::new, CRYSTAL_CORE));
    public static final BlockEntityType<CrystalWorkbenchTileEntity> CRYSTAL_WORKBENCH_ENTITY = blockEntity("crystal_workbench_entity",
            BlockEntityType.Builder.m_155273_(CrystalWorkbenchTileEntity::new, CRYSTAL_WORKBENCH));
    public static final BlockEntityType<DebagnetizerTileEntity> DEBAGNETIZER_TILE_ENTITY = blockEntity("debagnetizer_tile_entity",
            BlockEntityType.Builder.m_155273_(DebagnetizerTileEntity::new, DEBAGNETIZER));
    public static final BlockEntityType<DeckCraftingTileEntity> DECK_CRAFTING_TILE_ENTITY = blockEntity("deck_crafting_tile_entity",
            BlockEntityType.Builder.m_155273_(DeckCraftingTileEntity::new, DECK_CRAFTING_STATION));
    public static final BlockEntityType<DehammerizerTileEntity> DEHAMMERIZER_TILE_ENTITY = blockEntity("dehammerizer_tile_entity",
            BlockEntityType.Builder.m_155273_(DehammerizerTileEntity::new, DEHAMMERIZER));
    public static final BlockEntityType<DemagnetizerTileEntity> DEMAGNETIZER_TILE_ENTITY = blockEntity("demagnetizer_tile_entity",
            BlockEntityType.Builder.m_155273_(DemagnetizerTileEntity::new, DEMAGNETIZER));
    public static final BlockEntityType<DivineAltarTileEntity> DIVINE_ALTAR_TILE_ENTITY = blockEntity("divine_altar_tile_entity",
            BlockEntityType.Builder.m_155273_(DivineAltarTileEntity::new, DIVINE_ALTAR));
    /**
     * Made for the itemless portal block.
     */
    public static final BlockEntityType<DragonPortalBlockEntity> DRAGON_GOBLIN_PORTAL_TILE_ENTITY = blockEntity("dragon_goblin_portal_tile_entity",
            BlockEntityType.Builder.m_155273_(DragonPortalBlockEntity::new, DRAGON_GOBLIN_PORTAL));
    public static final BlockEntityType<DragonPathNodeBlockEntity> DRAGON_PATH_NODE_TILE_ENTITY = blockEntity("dragon_path_node_tile_entity",
            BlockEntityType.Builder.m_155273_(DragonPathNodeBlockEntity::new, DRAGON_PATH_NODE));
    public static final BlockEntityType<DragonRoomControllerTileEntity> DRAGON_ROOM_CONTROLLER_TILE_ENTITY = blockEntity("dragon_room_controller_tile_entity",
            BlockEntityType.Builder.m_155273_(DragonRoomControllerTileEntity::new, DRAGON_ROOM_CONTROLLER));
    public static final BlockEntityType<DungeonDoorTileEntity> DUNGEON_DOOR_TILE_ENTITY = blockEntity("dungeon_door_tile_entity",
            BlockEntityType.Builder.m_155273_(DungeonDoorTileEntity::new, DUNGEON_DOOR));
    public static final BlockEntityType<EliteControllerProxyBlockEntity> ELITE_CONTROLLER_PROXY_TILE_ENTITY = blockEntity("elite_controller_proxy_tile_entity",
            BlockEntityType.Builder.m_155273_(EliteControllerProxyBlockEntity::new, ELITE_CONTROLLER_PROXY));
    /**
     * The type bound to LabControllerRenderer rather than the shared pillar renderer.
     */
    public static final BlockEntityType<EliteControllerBlockEntity> ELITE_CONTROLLER_TILE_ENTITY = blockEntity("elite_controller_tile_entity",
            BlockEntityType.Builder.m_155273_(EliteControllerBlockEntity::new, ELITE_CONTROLLER));
    public static final BlockEntityType<EnderAnchorTileEntity> ENDER_ANCHOR_TILE_ENTITY = blockEntity("ender_anchor_tile_entity",
            BlockEntityType.Builder.m_155273_(EnderAnchorTileEntity::new, ENDER_ANCHOR));
    public static final BlockEntityType<ErrorBlockEntity> ERROR_BLOCK_TILE_ENTITY = blockEntity("error_block_tile_entity",
            BlockEntityType.Builder.m_155273_(ErrorBlockEntity::new, ERROR_BLOCK));
    public static final BlockEntityType<EtchingApplicationTableTileEntity> ETCHING_APPLICATION_TABLE_ENTITY = blockEntity("etching_application_table_entity",
            BlockEntityType.Builder.m_155273_(EtchingApplicationTableTileEntity::new, ETCHING_APPLICATION_TABLE));
    /**
     * Made for GOD_ALTAR; the type and its entity class say obelisk.
     */
    public static final BlockEntityType<GodObeliskBlockEntity> GOD_OBELISK_TILE_ENTITY = blockEntity("god_obelisk_tile_entity",
            BlockEntityType.Builder.m_155273_(GodObeliskBlockEntity::new, GOD_ALTAR));
    public static final BlockEntityType<GreedyAnchorTileEntity> GREEDY_ANCHOR_TILE_ENTITY = blockEntity("greedy_anchor_tile_entity",
            BlockEntityType.Builder.m_155273_(GreedyAnchorTileEntity::new, GREEDY_ANCHOR));
    public static final BlockEntityType<GreedCauldronTileEntity> GREED_CAULDRON_TILE_ENTITY = blockEntity("greed_cauldron_tile_entity",
            BlockEntityType.Builder.m_155273_(GreedCauldronTileEntity::new, GREED_CAULDRON));
    public static final BlockEntityType<GreedChestTileEntity> GREED_CHEST_TILE_ENTITY = blockEntity("greed_chest_tile_entity",
            BlockEntityType.Builder.m_155273_(GreedChestTileEntity::new, GREED_CHEST));
    public static final BlockEntityType<GreedEventPillarBlockEntity> GREED_EVENT_PILLAR_TILE_ENTITY = blockEntity("greed_event_pillar_tile_entity",
            BlockEntityType.Builder.m_155273_(GreedEventPillarBlockEntity::new, GREED_EVENT_PILLAR));
    public static final BlockEntityType<GreedMatrixTileEntity> GREED_MATRIX_TILE_ENTITY = blockEntity("greed_matrix_tile_entity",
            BlockEntityType.Builder.m_155273_(GreedMatrixTileEntity::new, GREED_MATRIX));
    public static final BlockEntityType<GreedNativeSpawnerTileEntity> GREED_NATIVE_SPAWNER_TILE_ENTITY = blockEntity("greed_native_spawner_tile_entity",
            BlockEntityType.Builder.m_155273_(GreedNativeSpawnerTileEntity::new, GREED_NATIVE_SPAWNER));
    public static final BlockEntityType<GreedWagerTileEntity> GREED_WAGER_TILE_ENTITY = blockEntity("greed_wager_tile_entity",
            BlockEntityType.Builder.m_155273_(GreedWagerTileEntity::new, GREED_WAGER));
    public static final BlockEntityType<GridGatewayTileEntity> GRID_GATEWAY_TILE_ENTITY = blockEntity("grid_gateway_tile_entity",
            BlockEntityType.Builder.m_155273_(GridGatewayTileEntity::new, GRID_GATEWAY));
    public static final BlockEntityType<HeraldTrophyTileEntity> HERALD_TROPHY_TILE_ENTITY = blockEntity("herald_trophy_tile_entity",
            BlockEntityType.Builder.m_155273_(HeraldTrophyTileEntity::new, HERALD_TROPHY));
    public static final BlockEntityType<HordeRushControllerBlockEntity> HORDERUSH_CONTROLLER_TILE_ENTITY = blockEntity("horderush_controller_tile_entity",
            BlockEntityType.Builder.m_155273_(HordeRushControllerBlockEntity::new, HORDERUSH_CONTROLLER));
    public static final BlockEntityType<HordeRushControllerPurchaseBlockEntity> HORDE_RUSH_CONTROLLER_PURCHASE_TILE_ENTITY = blockEntity("horde_rush_controller_purchase_tile_entity",
            BlockEntityType.Builder.m_155273_(HordeRushControllerPurchaseBlockEntity::new, HORDE_RUSH_PURCHASE));
    public static final BlockEntityType<ImbuementAltarTileEntity> IMBUEMENT_ALTAR_TILE_ENTITY = blockEntity("imbuement_altar_tile_entity",
            BlockEntityType.Builder.m_155273_(ImbuementAltarTileEntity::new, IMBUEMENT_ALTAR));
    public static final BlockEntityType<InscriptionTableTileEntity> INSCRIPTION_TABLE_TILE_ENTITY = blockEntity("inscription_table_tile_entity",
            BlockEntityType.Builder.m_155273_(InscriptionTableTileEntity::new, INSCRIPTION_TABLE));
    public static final BlockEntityType<JewelCraftingTableTileEntity> JEWEL_CRAFTING_TABLE_ENTITY = blockEntity("jewel_crafting_table_entity",
            BlockEntityType.Builder.m_155273_(JewelCraftingTableTileEntity::new, JEWEL_CRAFTING_TABLE));
    public static final BlockEntityType<LandmineBlockEntity> LANDMINE_TILE_ENTITY = blockEntity("landmine_tile_entity",
            BlockEntityType.Builder.m_155273_(LandmineBlockEntity::new, LANDMINE));
    public static final BlockEntityType<LodestoneTileEntity> LODESTONE_TILE_ENTITY = blockEntity("lodestone_tile_entity",
            BlockEntityType.Builder.m_155273_(LodestoneTileEntity::new, LODESTONE));
    public static final BlockEntityType<ManaBarrierTileEntity> MANA_BARRIER_ENTITY = blockEntity("mana_barrier_entity",
            BlockEntityType.Builder.m_155273_(ManaBarrierTileEntity::new, MANA_BARRIER));
    public static final BlockEntityType<MapMarkerBlockEntity> MAP_MARKER_TILE_ENTITY = blockEntity("map_marker_tile_entity",
            BlockEntityType.Builder.m_155273_(MapMarkerBlockEntity::new, MARKER_BLOCK));
    public static final BlockEntityType<MaterialShrineTileEntity> MATERIAL_SHRINE_TILE_ENTITY = blockEntity("material_shrine_tile_entity",
            BlockEntityType.Builder.m_155273_(MaterialShrineTileEntity::new, MATERIAL_SHRINE));
    public static final BlockEntityType<MemoryRoomControllerTileEntity> MEMORY_ROOM_CONTROLLER_TILE_ENTITY = blockEntity("memory_room_controller_tile_entity",
            BlockEntityType.Builder.m_155273_(MemoryRoomControllerTileEntity::new, MEMORY_ROOM_CONTROLLER));
    public static final BlockEntityType<MobBarrierTileEntity> MOB_BARRIER_ENTITY = blockEntity("mob_barrier_entity",
            BlockEntityType.Builder.m_155273_(MobBarrierTileEntity::new, MOB_BARRIER));
    public static final BlockEntityType<ModifierWorkbenchTileEntity> MODIFIER_WORKBENCH_ENTITY = blockEntity("modifier_workbench_entity",
            BlockEntityType.Builder.m_155273_(ModifierWorkbenchTileEntity::new, MODIFIER_WORKBENCH));
    public static final BlockEntityType<MonolithTileEntity> MONOLITH_TILE_ENTITY = blockEntity("monolith_tile_entity",
            BlockEntityType.Builder.m_155273_(MonolithTileEntity::new, MONOLITH));
    public static final BlockEntityType<PandoraBoxTileEntity> PANDORA_BOX_TILE_ENTITY = blockEntity("pandora_box_tile_entity",
            BlockEntityType.Builder.m_155273_(PandoraBoxTileEntity::new, PANDORA_BOX));
    public static final BlockEntityType<PersonalVaultTileEntity> PERSONAL_VAULT_ENTITY = blockEntity("personal_vault_entity",
            BlockEntityType.Builder.m_155273_(PersonalVaultTileEntity::new, PERSONAL_VAULT));
    public static final BlockEntityType<PlayerCustomisationStationTileEntity> PLAYER_CUSTOMISATION_STATION_TILE_ENTITY = blockEntity("player_customisation_station_tile_entity",
            BlockEntityType.Builder.m_155273_(PlayerCustomisationStationTileEntity::new, PLAYER_CUSTOMISATION_STATION));
    public static final BlockEntityType<ProtectVillagerControllerBlockEntity> PROTECT_VILLAGER_CONTROLLER_TILE_ENTITY = blockEntity("protect_villager_controller_tile_entity",
            BlockEntityType.Builder.m_155273_(ProtectVillagerControllerBlockEntity::new, PROTECT_VILLAGER_CONTROLLER));
    public static final BlockEntityType<PvPTrophyTileEntity> PVP_TROPHY_TILE_ENTITY = blockEntity("pvp_trophy_tile_entity",
            BlockEntityType.Builder.m_155273_(PvPTrophyTileEntity::new, PVP_TROPHY));
    public static final BlockEntityType<PylonTileEntity> PYLON_TILE_ENTITY = blockEntity("pylon_tile_entity",
            BlockEntityType.Builder.m_155273_(PylonTileEntity::new, PYLON));
    public static final BlockEntityType<RaidControllerProxyBlockEntity> RAID_CONTROLLER_PROXY_TILE_ENTITY = blockEntity("raid_controller_proxy_tile_entity",
            BlockEntityType.Builder.m_155273_(RaidControllerProxyBlockEntity::new, RAID_CONTROLLER_PROXY));
    public static final BlockEntityType<RaidControllerBlockEntity> RAID_CONTROLLER_TILE_ENTITY = blockEntity("raid_controller_tile_entity",
            BlockEntityType.Builder.m_155273_(RaidControllerBlockEntity::new, RAID_CONTROLLER));
    public static final BlockEntityType<ReclamationAltarTileEntity> RECLAMATION_ALTAR_TILE_ENTITY = blockEntity("reclamation_altar_tile_entity",
            BlockEntityType.Builder.m_155273_(ReclamationAltarTileEntity::new, RECLAMATION_ALTAR));
    public static final BlockEntityType<RelicCraftingTableTileEntity> RELIC_CRAFTING_TABLE_TILE_ENTITY = blockEntity("relic_crafting_table_tile_entity",
            BlockEntityType.Builder.m_155273_(RelicCraftingTableTileEntity::new, RELIC_CRAFTING_TABLE));
    /**
     * ROYALE_CRATE carries RoyaleLootBlockEntity, and ROYALE_CRATE_BLOCK carries
     * RoyaleCrateBlockEntity on the next type.
     */
    public static final BlockEntityType<RoyaleLootBlockEntity> ROYALE_CRATE_ENTITY = blockEntity("royale_crate_entity",
            BlockEntityType.Builder.m_155273_(RoyaleLootBlockEntity::new, ROYALE_CRATE));
    public static final BlockEntityType<RoyaleCrateBlockEntity> ROYALE_CRATE_TILE_ENTITY = blockEntity("royale_crate_tile_entity",
            BlockEntityType.Builder.m_155273_(RoyaleCrateBlockEntity::new, ROYALE_CRATE_BLOCK));
    public static final BlockEntityType<ScavengerAltarTileEntity> SCAVENGER_ALTAR_TILE_ENTITY = blockEntity("scavenger_altar_tile_entity",
            BlockEntityType.Builder.m_155273_(ScavengerAltarTileEntity::new, SCAVENGER_ALTAR));
    public static final BlockEntityType<AlchemyArchiveTileEntity> ALCHEMY_ARCHIVE_TILE_ENTITY = blockEntity("alchemy_archive_tile_entity",
            BlockEntityType.Builder.m_155273_(AlchemyArchiveTileEntity::new, ALCHEMY_ARCHIVE));
    /**
     * Valid for all five crate blocks, so any crate block carries a VaultCrateTileEntity whatever
     * its Type.
     */
    public static final BlockEntityType<VaultCrateTileEntity> VAULT_CRATE_TILE_ENTITY = blockEntity("vault_crate_tile_entity",
            BlockEntityType.Builder.m_155273_(VaultCrateTileEntity::new, VAULT_CRATE_BOUNTY, VAULT_CRATE_CHAMPION, VAULT_CRATE_GREED_CHEST, VAULT_CRATE_RUNE_BOSS, VAULT_CRATE_RAID));
    public static final BlockEntityType<SchematicTerminalBlockEntity> SCHEMATIC_TERMINAL_BLOCK_ENTITY = blockEntity("schematic_terminal_block_entity",
            BlockEntityType.Builder.m_155273_(SchematicTerminalBlockEntity::new, SCHEMATIC_TERMINAL));
    public static final BlockEntityType<VaultSealerTileEntity> SEALER_TILE_ENTITY = blockEntity("sealer_tile_entity",
            BlockEntityType.Builder.m_155273_(VaultSealerTileEntity::new, VAULT_SEALER));
    public static final BlockEntityType<ShopPedestalBlockTile> SHOP_PEDESTAL_TILE_ENTITY = blockEntity("shop_pedestal_tile_entity",
            BlockEntityType.Builder.m_155273_(ShopPedestalBlockTile::new, SHOP_PEDESTAL));
    public static final BlockEntityType<SpectatorTerminalTileEntity> SPECTATOR_TERMINAL_ENTITY = blockEntity("spectator_terminal_entity",
            BlockEntityType.Builder.m_155273_(SpectatorTerminalTileEntity::new, SPECTATOR_TERMINAL));
    public static final BlockEntityType<SpiritExtractorTileEntity> SPIRIT_EXTRACTOR_TILE_ENTITY = blockEntity("spirit_extractor_tile_entity",
            BlockEntityType.Builder.m_155273_(SpiritExtractorTileEntity::new, SPIRIT_EXTRACTOR));
    public static final BlockEntityType<StabilizerTileEntity> STABILIZER_TILE_ENTITY = blockEntity("stabilizer_tile_entity",
            BlockEntityType.Builder.m_155273_(StabilizerTileEntity::new, STABILIZER));
    public static final BlockEntityType<SurgeBlockTileEntity> SURGE_BLOCK_TILE_ENTITY = blockEntity("surge_block_tile_entity",
            BlockEntityType.Builder.m_155273_(SurgeBlockTileEntity::new, SURGE_BLOCK));
    /**
     * The id ends in _tile, not _tile_entity, as does vault_spawner_tile. Ids are kept as written,
     * so renaming one would change the id stored with existing blocks.
     */
    public static final BlockEntityType<SurvivalSpawnerTileEntity> SURVIVAL_SPAWNER_TILE_ENTITY = blockEntity("survival_spawner_tile",
            BlockEntityType.Builder.m_155273_(SurvivalSpawnerTileEntity::new, SURVIVAL_SPAWNER));
    public static final BlockEntityType<TaskPillarTileEntity> TASK_PILLAR_TILE_ENTITY = blockEntity("task_pillar_tile_entity",
            BlockEntityType.Builder.m_155273_(TaskPillarTileEntity::new, TASK_PILLAR));
    public static final BlockEntityType<TempleControllerProxyBlockEntity> TEMPLE_CONTROLLER_PROXY_TILE_ENTITY = blockEntity("temple_controller_proxy_tile_entity",
            BlockEntityType.Builder.m_155273_(TempleControllerProxyBlockEntity::new, TEMPLE_CONTROLLER_PROXY));
    public static final BlockEntityType<TempleControllerTileEntity> TEMPLE_CONTROLLER_TILE_ENTITY = blockEntity("temple_controller_tile_entity",
            BlockEntityType.Builder.m_155273_(TempleControllerTileEntity::new, TEMPLE_CONTROLLER));
    public static final BlockEntityType<TemplePedestalBlockEntity> TEMPLE_PEDESTAL_TILE_ENTITY = blockEntity("temple_pedestal_tile_entity",
            BlockEntityType.Builder.m_155273_(TemplePedestalBlockEntity::new, TEMPLE_PEDESTAL));
    /**
     * TOMMY_CONTROLLER carries RoyaleDrafterControllerTileEntity under the
     * tommy_controller_tile_entity id.
     */
    public static final BlockEntityType<RoyaleDrafterControllerTileEntity> TOMMY_CONTROLLER_TILE_ENTITY = blockEntity("tommy_controller_tile_entity",
            BlockEntityType.Builder.m_155273_(RoyaleDrafterControllerTileEntity::new, TOMMY_CONTROLLER));
    public static final BlockEntityType<ToolStationTileEntity> TOOL_STATION_TILE_ENTITY = blockEntity("tool_station_tile_entity",
            BlockEntityType.Builder.m_155273_(ToolStationTileEntity::new, TOOL_STATION));
    public static final BlockEntityType<ToolViseTile> TOOL_VISE_TILE_ENTITY = blockEntity("tool_vise_tile_entity",
            BlockEntityType.Builder.m_155273_(ToolViseTile::new, TOOL_VISE));
    public static final BlockEntityType<TotemMobDamageTileEntity> TOTEM_MOB_DAMAGE_TILE_ENTITY = blockEntity("totem_mob_damage_tile_entity",
            BlockEntityType.Builder.m_155273_(TotemMobDamageTileEntity::new, TOTEM_MOB_DAMAGE));
    public static final BlockEntityType<TotemPlayerDamageTileEntity> TOTEM_PLAYER_DAMAGE_TILE_ENTITY = blockEntity("totem_player_damage_tile_entity",
            BlockEntityType.Builder.m_155273_(TotemPlayerDamageTileEntity::new, TOTEM_PLAYER_DAMAGE));
    public static final BlockEntityType<TotemPlayerHealthTileEntity> TOTEM_PLAYER_HEALTH_TILE_ENTITY = blockEntity("totem_player_health_tile_entity",
            BlockEntityType.Builder.m_155273_(TotemPlayerHealthTileEntity::new, TOTEM_PLAYER_HEALTH));
    public static final BlockEntityType<TransmogTableTileEntity> TRANSMOG_TABLE_TILE_ENTITY = blockEntity("transmog_table_tile_entity",
            BlockEntityType.Builder.m_155273_(TransmogTableTileEntity::new, TRANSMOG_TABLE));
    public static final BlockEntityType<TreasureContainerTileEntity> TREASURE_CONTAINER_TILE_ENTITY = blockEntity("treasure_container_tile_entity",
            BlockEntityType.Builder.m_155273_(TreasureContainerTileEntity::new, TREASURE_CONTAINER));
    public static final BlockEntityType<TreasurePedestalTileEntity> TREASURE_PEDESTAL_TILE_ENTITY = blockEntity("treasure_pedestal_tile_entity",
            BlockEntityType.Builder.m_155273_(TreasurePedestalTileEntity::new, TREASURE_PEDESTAL));
    public static final BlockEntityType<TrinketForgeTileEntity> TRINKET_FORGE_TILE_ENTITY = blockEntity("trinket_forge_tile_entity",
            BlockEntityType.Builder.m_155273_(TrinketForgeTileEntity::new, TRINKET_FORGE));
    public static final BlockEntityType<UnboxingStationTileEntity> UNBOXING_STATION_TILE_ENTITY = blockEntity("unboxing_station_tile_entity",
            BlockEntityType.Builder.m_155273_(UnboxingStationTileEntity::new, UNBOXING_STATION));
    /**
     * UNIQUE_CRATE carries BreakableCrateTileEntity.
     */
    public static final BlockEntityType<BreakableCrateTileEntity> UNIQUE_CRATE_TILE_ENTITY = blockEntity("unique_crate_tile_entity",
            BlockEntityType.Builder.m_155273_(BreakableCrateTileEntity::new, UNIQUE_CRATE));
    public static final BlockEntityType<UniqueWardrobeTileEntity> UNIQUE_WARDROBE_ENTITY = blockEntity("unique_wardrobe_entity",
            BlockEntityType.Builder.m_155273_(UniqueWardrobeTileEntity::new, UNIQUE_WARDROBE));
    public static final BlockEntityType<VaultAltarTileEntity> VAULT_ALTAR_TILE_ENTITY = blockEntity("vault_altar_tile_entity",
            BlockEntityType.Builder.m_155273_(VaultAltarTileEntity::new, VAULT_ALTAR));
    public static final BlockEntityType<VaultArtisanStationTileEntity> VAULT_ARTISAN_STATION_ENTITY = blockEntity("vault_artisan_station_entity",
            BlockEntityType.Builder.m_155273_(VaultArtisanStationTileEntity::new, VAULT_ARTISAN_STATION));
    /**
     * Valid for every chest, strongbox and barrel block, plus GREED_STORAGE_CHEST and
     * VAULT_CRATE_GREED_CHEST. Every block on the storage type's list below is on this list too.
     */
    public static final BlockEntityType<VaultChestTileEntity> VAULT_CHEST_TILE_ENTITY = blockEntity("vault_chest_tile_entity",
            BlockEntityType.Builder.m_155273_(VaultChestTileEntity::new, WOODEN_CHEST, WOODEN_CHEST_PLACEABLE, GILDED_CHEST, GILDED_CHEST_PLACEABLE, LIVING_CHEST, LIVING_CHEST_PLACEABLE, ORNATE_CHEST, ORNATE_CHEST_PLACEABLE, TREASURE_CHEST, TREASURE_CHEST_PLACEABLE, ALTAR_CHEST_PLACEABLE, HARDENED_CHEST, HARDENED_CHEST_PLACEABLE, ENIGMA_CHEST, ENIGMA_CHEST_PLACEABLE, FLESH_CHEST, FLESH_CHEST_PLACEABLE, GILDED_STRONGBOX, LIVING_STRONGBOX, ORNATE_STRONGBOX, WOODEN_BARREL, GILDED_BARREL, LIVING_BARREL, ORNATE_BARREL, GREED_STORAGE_CHEST, VAULT_CRATE_GREED_CHEST));
    public static final BlockEntityType<VaultDiffuserTileEntity> VAULT_DIFFUSER_ENTITY = blockEntity("vault_diffuser_entity",
            BlockEntityType.Builder.m_155273_(VaultDiffuserTileEntity::new, VAULT_DIFFUSER));
    public static final BlockEntityType<VaultEnchanterTileEntity> VAULT_ENCHANTER_TILE_ENTITY = blockEntity("vault_enchanter_tile_entity",
            BlockEntityType.Builder.m_155273_(VaultEnchanterTileEntity::new, VAULT_ENCHANTER));
    public static final BlockEntityType<VaultGlobeBlockEntity> VAULT_GLOBE_TILE_ENTITY = blockEntity("vault_globe_tile_entity",
            BlockEntityType.Builder.m_155273_(VaultGlobeBlockEntity::new, VAULT_GLOBE_BLOCK));
    public static final BlockEntityType<VaultJewelApplicationStationTileEntity> VAULT_JEWEL_APPLICATION_STATION_ENTITY = blockEntity("vault_jewel_application_station_entity",
            BlockEntityType.Builder.m_155273_(VaultJewelApplicationStationTileEntity::new, VAULT_JEWEL_APPLICATION_STATION));
    public static final BlockEntityType<VaultPortalTileEntity> VAULT_PORTAL_TILE_ENTITY = blockEntity("vault_portal_tile_entity",
            BlockEntityType.Builder.m_155273_(VaultPortalTileEntity::new, VAULT_PORTAL));
    public static final BlockEntityType<VaultRecyclerTileEntity> VAULT_RECYCLER_ENTITY = blockEntity("vault_recycler_entity",
            BlockEntityType.Builder.m_155273_(VaultRecyclerTileEntity::new, VAULT_RECYCLER));
    public static final BlockEntityType<VaultRoyalePillarTileEntity> VAULT_ROYALE_PILLAR_TILE_ENTITY = blockEntity("vault_royale_pillar_tile_entity",
            BlockEntityType.Builder.m_155273_(VaultRoyalePillarTileEntity::new, VAULT_ROYALE_PILLAR));
    public static final BlockEntityType<VaultSpawnerTileEntity> VAULT_SPAWNER_TILE_ENTITY = blockEntity("vault_spawner_tile",
            BlockEntityType.Builder.m_155273_(VaultSpawnerTileEntity::new, VAULT_SPAWNER));
    public static final BlockEntityType<VaultStashTileEntity> VAULT_STASH_TILE_ENTITY = blockEntity("vault_stash_tile_entity",
            BlockEntityType.Builder.m_155273_(VaultStashTileEntity::new, VAULT_STASH));
    /**
     * Valid for the nine placeable chests and the greed storage chest, each also valid for
     * VAULT_CHEST_TILE_ENTITY. The plain chests, strongboxes and barrels are not on this list.
     */
    public static final BlockEntityType<VaultStorageChestTileEntity> VAULT_STORAGE_CHEST_TILE_ENTITY = blockEntity("vault_storage_chest_tile_entity",
            BlockEntityType.Builder.m_155273_(VaultStorageChestTileEntity::new, WOODEN_CHEST_PLACEABLE, GILDED_CHEST_PLACEABLE, LIVING_CHEST_PLACEABLE, ORNATE_CHEST_PLACEABLE, TREASURE_CHEST_PLACEABLE, ALTAR_CHEST_PLACEABLE, HARDENED_CHEST_PLACEABLE, ENIGMA_CHEST_PLACEABLE, FLESH_CHEST_PLACEABLE, GREED_STORAGE_CHEST));
    /**
     * TREASURE_DOOR carries TreasureDoorTileEntity, drawn by the client-package
     * TreasureDoorTileEntityRenderer.
     */
    public static final BlockEntityType<TreasureDoorTileEntity> TREASURE_DOOR_TILE_ENTITY = blockEntity("treasure_door_tile_entity",
            BlockEntityType.Builder.m_155273_(TreasureDoorTileEntity::new, TREASURE_DOOR));
    public static final BlockEntityType<WardrobeTileEntity> WARDROBE_TILE_ENTITY = blockEntity("wardrobe_tile_entity",
            BlockEntityType.Builder.m_155273_(WardrobeTileEntity::new, WARDROBE));
    public static final BlockEntityType<SkillAltarTileEntity> SKILL_ALTAR_TILE_ENTITY = blockEntity("skill_altar_tile_entity",
            BlockEntityType.Builder.m_155273_(SkillAltarTileEntity::new, SKILL_ALTAR));
    public static final BlockEntityType<VendorDoorTileEntity> VENDOR_DOOR_TILE_ENTITY = blockEntity("vendor_door_tile_entity",
            BlockEntityType.Builder.m_155273_(VendorDoorTileEntity::new, VENDOR_DOOR));
    public static final BlockEntityType<VoidCrucibleTileEntity> VOID_CRUCIBLE_TILE_ENTITY = blockEntity("void_crucible_tile_entity",
            BlockEntityType.Builder.m_155273_(VoidCrucibleTileEntity::new, VOID_CRUCIBLE));
    public static final BlockEntityType<WildWestControllerProxyBlockEntity> WILD_WEST_CONTROLLER_PROXY_TILE_ENTITY = blockEntity("wild_west_controller_proxy_tile_entity",
            BlockEntityType.Builder.m_155273_(WildWestControllerProxyBlockEntity::new, WILD_WEST_CONTROLLER_PROXY));
    public static final BlockEntityType<WildWestControllerTileEntity> WILD_WEST_CONTROLLER_TILE_ENTITY = blockEntity("wild_west_controller_tile_entity",
            BlockEntityType.Builder.m_155273_(WildWestControllerTileEntity::new, WILD_WEST_CONTROLLER));
    /**
     * The last type. All type fields are set before SPECIAL_ITEMS and NAMED_ITEM_BLOCKS below are
     * built.
     */
    public static final BlockEntityType<XMarkControllerBlockEntity> X_MARK_CONTROLLER_TILE_ENTITY = blockEntity("x_mark_controller_tile_entity",
            BlockEntityType.Builder.m_155273_(XMarkControllerBlockEntity::new, X_MARK_CONTROLLER));

    /** Block items whose class is not a plain BlockItem. */
    private static final Map<Block, java.util.function.Function<Block, Item>> SPECIAL_ITEMS = new LinkedHashMap<>();
    /** Blocks whose item is a field of its own above. */
    private static final List<Block> NAMED_ITEM_BLOCKS = List.of(WOODEN_CHEST, GILDED_CHEST, LIVING_CHEST, ORNATE_CHEST, ALTAR_CHEST_PLACEABLE, ENIGMA_CHEST_PLACEABLE, FLESH_CHEST_PLACEABLE, GILDED_CHEST_PLACEABLE, HARDENED_CHEST_PLACEABLE, LIVING_CHEST_PLACEABLE, ORNATE_CHEST_PLACEABLE, TREASURE_CHEST_PLACEABLE, WOODEN_CHEST_PLACEABLE, SOUL_PLAQUE, VAULT_SWEETS, HERALD_TROPHY, PVP_TROPHY);

    static {
        // Each entry maps a block to a function that builds its item from that block.
        // registerBlockItems calls the function once during item registration, not at class load,
        // so no special item exists before that event.
        SPECIAL_ITEMS.put(VAULT_CRATE_BOUNTY, block -> new BountyCrateBlockItem(block, properties()));
        SPECIAL_ITEMS.put(LOOT_STATUE, block -> new LootStatueBlockItem(block, properties()));
        SPECIAL_ITEMS.put(VAULT_STASH, block -> new VaultStashBlockItem(block, properties()));
        SPECIAL_ITEMS.put(VAULT_GLOBE_BLOCK, block -> new VaultGlobeBlockItem(block, properties()));
        SPECIAL_ITEMS.put(VAULT_ROYALE_PILLAR, block -> new VaultRoyalePillarBlockItem(block, properties()));
        // These three item classes take only the block and get no properties() from here. The
        // other entries pass the shared properties, tied to the mod's item group.
        SPECIAL_ITEMS.put(VAULT_ARTISAN_STATION, block -> new VaultArtisanStationBlockItem(block));
        SPECIAL_ITEMS.put(COMPANION_HOME, block -> new CompanionHomeBlockItem(block));
        SPECIAL_ITEMS.put(COMPANION_TERRARIUM, block -> new CompanionTerrariumBlockItem(block));
        // The cast back to MapMarkerBlock is needed because the map stores plain Block. It holds
        // because MARKER_BLOCK is built as a MapMarkerBlock.
        SPECIAL_ITEMS.put(MARKER_BLOCK, block -> new MapMarkerBlock.MapMarkerBlockItem((MapMarkerBlock) block));
        // RoyaleCrateBlock.CrateItem is nested in the block class. It is keyed on
        // ROYALE_CRATE_BLOCK, not on ROYALE_CRATE.
        SPECIAL_ITEMS.put(ROYALE_CRATE_BLOCK, block -> new RoyaleCrateBlock.CrateItem(block, properties()));
    }

    /**
     * Returns fresh properties on each call, tied to ModItems.VAULT_MOD_GROUP. The first item
     * field built here therefore loads ModItems if it has not loaded yet.
     */
    private static Item.Properties properties() {
        return new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP);
    }

    /**
     * Only records the block and its id; the block is not named until registerBlocks. Being
     * generic, it returns the caller's own type, so fields such as ANGEL_BLOCK need no cast.
     */
    private static <T extends Block> T block(String name, T block) {
        BLOCKS.put(block, VaultMod.id(name));
        return block;
    }

    /**
     * Returns the same block, so a call can sit inside a BlockItem constructor as the vault metal
     * fields do. Only membership in WITHOUT_ITEM tells it apart from block.
     */
    private static <T extends Block> T blockWithoutItem(String name, T block) {
        WITHOUT_ITEM.add(block);
        return block(name, block);
    }

    /**
     * Unlike blocks, the item is named at once with the id given, which is not derived from the
     * block. registerBlockItems registers these items as they are.
     */
    private static Item blockItem(String name, Item item) {
        item.setRegistryName(VaultMod.id(name));
        BLOCK_ITEMS.add(item);
        return item;
    }

    /**
     * Builds the type as soon as its field initialises, passing null as the builder's one
     * argument. It then names the type and queues it. The builder's block list must name block
     * fields that are already set, which holds because every block field is declared before every
     * type field.
     */
    private static <T extends net.minecraft.world.level.block.entity.BlockEntity> BlockEntityType<T> blockEntity(String name, BlockEntityType.Builder<T> builder) {
        BlockEntityType<T> type = builder.m_58966_(null);
        type.setRegistryName(VaultMod.id(name));
        BLOCK_ENTITY_TYPES.add(type);
        return type;
    }

    /**
     * Forge fires the block registry event before the item one, so every block here is registered
     * before registerBlockItems runs.
     */
    @SubscribeEvent
    public static void registerBlocks(RegistryEvent.Register<Block> event) {
        // Walks the map in field order, registering each block under the id its helper recorded.
        BLOCKS.forEach((block, id) -> {
            // A block that already carries a registry name keeps it, and only unnamed blocks take
            // the id from the map.
            if (block.getRegistryName() == null) {
                block.setRegistryName(id);
            }
            event.getRegistry().register(block);
        });
        // The decorative blocks are registered after this class's own blocks, in the same event.
        ModDecorativeBlocks.registerBlocks(event);
    }

    /** Called by ModItems when the item registry event fires. */
    public static void registerBlockItems(RegistryEvent.Register<Item> event) {
        // The same order as registerBlocks. Each remaining block gets an item named with its
        // block's id unless the item already has a name.
        BLOCKS.forEach((block, id) -> {
            // These blocks either get no item at all or get their item from a named field in
            // BLOCK_ITEMS. Making one here as well would register a second item for the same
            // block.
            if (WITHOUT_ITEM.contains(block) || NAMED_ITEM_BLOCKS.contains(block)) {
                return;
            }
            // Takes the SPECIAL_ITEMS factory when there is one, otherwise a plain BlockItem with
            // the shared properties. For example, LOOT_STATUE yields a LootStatueBlockItem and
            // VAULT_STONE a plain BlockItem, both named by their block's id on the next lines.
            Item item = SPECIAL_ITEMS.getOrDefault(block, b -> new BlockItem(b, properties())).apply(block);
            // An item class that names itself keeps its own name; any other takes the block's id.
            if (item.getRegistryName() == null) {
                item.setRegistryName(id);
            }
            event.getRegistry().register(item);
        });
        // The named items go in last. Their blocks are already registered, and NAMED_ITEM_BLOCKS
        // and WITHOUT_ITEM kept those blocks from getting a second item above.
        for (Item item : BLOCK_ITEMS) {
            event.getRegistry().register(item);
        }
    }

    /**
     * Nothing is built here: each type was built and named when its field initialised.
     */
    @SubscribeEvent
    public static void registerBlockEntities(RegistryEvent.Register<BlockEntityType<?>> event) {
        // Registers in field order, with each type valid for the blocks listed in its builder.
        for (BlockEntityType<?> type : BLOCK_ENTITY_TYPES) {
            event.getRegistry().register(type);
        }
    }
}
