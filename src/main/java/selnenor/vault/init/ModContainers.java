/*
 * Declares every menu type as a static field whose initializer calls menu(), which wraps a
 * client-side factory in a Forge menu type, sets its registry name and appends it to a shared
 * list. When Forge fires the menu registry event, registerMenus hands that list to the registry,
 * so a field only takes effect if it went through menu(). Each factory receives the window id, the
 * opening player's inventory and the extra-data buffer. It rebuilds the client's copy of the menu
 * either inline, through a constructor or static reader on the container class, or through a
 * private read method here when the payload is longer or optional. The level and blockEntity
 * helpers turn a read position into the client's world objects.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.AlchemyArchiveTileEntity;
import selnenor.vault.block.entity.CardBinderTileEntity;
import selnenor.vault.block.entity.RoyaleLootBlockEntity;
import selnenor.vault.block.entity.VaultStashTileEntity;
import selnenor.vault.container.BlackMarketContainer;
import selnenor.vault.container.VaultDiffuserContainer;
import selnenor.vault.container.VaultRecyclerContainer;
import selnenor.vault.container.ToolViseContainerMenu;
import selnenor.vault.container.ModifierWorkbenchContainer;
import selnenor.vault.container.CompanionIncubatorContainer;
import selnenor.vault.container.SpiritExtractorContainer;
import selnenor.vault.container.WardrobeContainer;
import selnenor.vault.container.AlchemyArchiveContainer;
import selnenor.vault.container.AlchemyTableContainer;
import selnenor.vault.container.ArtisanTab;
import selnenor.vault.container.AscensionForgeContainer;
import selnenor.vault.container.AugmentStationContainer;
import selnenor.vault.container.CardBinderContainer;
import selnenor.vault.container.CardForgeMenu;
import selnenor.vault.container.CompanionContainer;
import selnenor.vault.container.CompanionHomeContainer;
import selnenor.vault.container.CompanionTerrariumContainer;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.container.DeckCraftingContainer;
import selnenor.vault.container.DragonPathNodeContainer;
import selnenor.vault.container.EtchingApplicationTableContainer;
import selnenor.vault.container.GreedContainer;
import selnenor.vault.container.GreedTraderContainer;
import selnenor.vault.container.ImbuementAltarContainer;
import selnenor.vault.container.MagnetKeepListContainer;
import selnenor.vault.container.NBTElementContainer;
import selnenor.vault.container.StatisticsTabContainer;
import selnenor.vault.container.TransmogTableContainer;
import selnenor.vault.container.PersonalVaultCatalystContainer;
import selnenor.vault.container.PersonalVaultContainer;
import selnenor.vault.container.PersonalVaultCraftingContainer;
import selnenor.vault.container.PlayerCustomisationStationContainer;
import selnenor.vault.container.ReclamationAltarContainer;
import selnenor.vault.container.RelicCraftingTableContainer;
import selnenor.vault.container.RoyaleDraftContainer;
import selnenor.vault.container.RuneAltarContainer;
import selnenor.vault.container.SchematicTerminalContainer;
import selnenor.vault.container.SkillAltarContainer;
import selnenor.vault.container.ToolStationContainer;
import selnenor.vault.container.TreasureContainerContainer;
import selnenor.vault.container.TrinketForgeContainer;
import selnenor.vault.container.UnboxingStationContainer;
import selnenor.vault.container.UniqueWardrobeContainer;
import selnenor.vault.container.VaultArtisanStationContainer;
import selnenor.vault.container.VaultEnchanterContainer;
import selnenor.vault.container.VaultForgeContainer;
import selnenor.vault.container.VaultSealerContainer;
import selnenor.vault.container.VaultStashContainer;
import selnenor.vault.container.VaultStorageChestContainer;
import selnenor.vault.container.VoidCrucibleContainer;
import selnenor.vault.container.inventory.CardDeckContainer;
import selnenor.vault.container.inventory.CardDeckContainerMenu;
import selnenor.vault.container.inventory.CoinPouchContainer;
import selnenor.vault.container.inventory.RoyaleLootCrateContainer;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.magnet.MagnetKeepListView;
import selnenor.vault.research.ResearchTree;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.ExpertiseTree;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.skill.tree.TalentTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.IContainerFactory;

/**
 * The mod's menu types, each under the id made of its field name in lower case. On the server a
 * menu is built by whatever opens it; the factory here builds the client's copy from the extra data
 * the opener wrote with NetworkHooks.openGui, read back in the order it was written (most openers
 * write the block position first).
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModContainers {
    /**
     * Must stay declared above the menu fields, since static initializers run top to bottom and
     * menu() would otherwise add to a null list and throw a NullPointerException. Holds the types
     * in declaration order until registerMenus runs.
     */
    private static final List<MenuType<?>> MENUS = new ArrayList<>();

    /**
     * Uses a separate method because its payload has optional trailing parts that an inline lambda
     * could not check for cleanly.
     */
    public static final MenuType<VaultForgeContainer> VAULT_FORGE_CONTAINER = menu("vault_forge_container",
            ModContainers::readVaultForge);
    /**
     * Java evaluates arguments left to right, so the buffer is read in argument order: position,
     * then a boolean, then an ArtisanTab constant. The opener must write them in that same order.
     */
    public static final MenuType<VaultArtisanStationContainer> VAULT_ARTISAN_STATION_CONTAINER = menu("vault_artisan_station_container",
            (id, inv, buf) -> new VaultArtisanStationContainer(id, level(inv), buf.m_130135_(), inv, buf.readBoolean(), buf.m_130066_(ArtisanTab.class)));
    public static final MenuType<AscensionForgeContainer> ASCENSION_FORGE_CONTAINER = menu("ascension_forge_container",
            (id, inv, buf) -> new AscensionForgeContainer(id, level(inv), buf.m_130135_(), inv));
    public static final MenuType<AugmentStationContainer> AUGMENT_STATION_CONTAINER = menu("augment_station_container",
            (id, inv, buf) -> new AugmentStationContainer(id, level(inv), buf.m_130135_(), inv));
    public static final MenuType<DeckCraftingContainer> DECK_CRAFTING_CONTAINER = menu("deck_crafting_container",
            (id, inv, buf) -> new DeckCraftingContainer(id, level(inv), buf.m_130135_(), inv));
    public static final MenuType<DragonPathNodeContainer> DRAGON_PATH_NODE_CONTAINER = menu("dragon_path_node_container",
            (id, inv, buf) -> new DragonPathNodeContainer(id, level(inv), buf.m_130135_(), inv));
    /**
     * The two reads after the position happen left to right, so the first value written after the
     * position becomes the first of these two arguments.
     */
    public static final MenuType<EtchingApplicationTableContainer> ETCHING_APPLICATION_TABLE_CONTAINER = menu("etching_application_table_container",
            (id, inv, buf) -> new EtchingApplicationTableContainer(id, level(inv), buf.m_130135_(), inv, buf.m_130242_(), buf.m_130242_()));
    public static final MenuType<ImbuementAltarContainer> IMBUEMENT_ALTAR_CONTAINER = menu("imbuement_altar_container",
            (id, inv, buf) -> new ImbuementAltarContainer(id, level(inv), buf.m_130135_(), inv));
    public static final MenuType<ReclamationAltarContainer> RECLAMATION_ALTAR_CONTAINER = menu("reclamation_altar_container",
            (id, inv, buf) -> new ReclamationAltarContainer(id, level(inv), buf.m_130135_(), inv));
    public static final MenuType<RelicCraftingTableContainer> RELIC_CRAFTING_TABLE_CONTAINER = menu("relic_crafting_table_container",
            (id, inv, buf) -> new RelicCraftingTableContainer(id, level(inv), buf.m_130135_(), inv));
    public static final MenuType<SchematicTerminalContainer> SCHEMATIC_TERMINAL_CONTAINER = menu("schematic_terminal_container",
            (id, inv, buf) -> new SchematicTerminalContainer(id, level(inv), buf.m_130135_(), inv));
    public static final MenuType<TrinketForgeContainer> TRINKET_FORGE_CONTAINER = menu("trinket_forge_container",
            (id, inv, buf) -> new TrinketForgeContainer(id, level(inv), buf.m_130135_(), inv));
    public static final MenuType<UnboxingStationContainer> UNBOXING_STATION_CONTAINER = menu("unboxing_station_container",
            (id, inv, buf) -> new UnboxingStationContainer(id, level(inv), buf.m_130135_(), inv));
    /**
     * One boolean follows the position; nothing else is read.
     */
    public static final MenuType<UniqueWardrobeContainer> UNIQUE_WARDROBE_CONTAINER = menu("unique_wardrobe_container",
            (id, inv, buf) -> new UniqueWardrobeContainer(id, level(inv), buf.m_130135_(), inv, buf.readBoolean()));
    public static final MenuType<VaultEnchanterContainer> VAULT_ENCHANTER_CONTAINER = menu("vault_enchanter_container",
            (id, inv, buf) -> new VaultEnchanterContainer(id, level(inv), buf.m_130135_(), inv));
    public static final MenuType<VaultSealerContainer> VAULT_SEALER_CONTAINER = menu("vault_sealer_container",
            (id, inv, buf) -> new VaultSealerContainer(id, level(inv), buf.m_130135_(), inv));
    /**
     * An int follows the position and is read as the last constructor argument.
     */
    public static final MenuType<CompanionTerrariumContainer> COMPANION_TERRARIUM_CONTAINER = menu("companion_terrarium_container",
            (id, inv, buf) -> new CompanionTerrariumContainer(id, level(inv), buf.m_130135_(), inv, buf.readInt()));
    /**
     * The constructor matches the factory signature itself, so it decodes the buffer on its own;
     * the same holds for the companion container below.
     */
    public static final MenuType<CompanionHomeContainer> COMPANION_HOME_CONTAINER = menu("companion_home_container",
            CompanionHomeContainer::new);
    public static final MenuType<CompanionContainer> COMPANION_CONTAINER = menu("companion_container",
            CompanionContainer::new);
    public static final MenuType<PlayerCustomisationStationContainer> PLAYER_CUSTOMISATION_STATION_CONTAINER = menu("player_customisation_station_container",
            (id, inv, buf) -> new PlayerCustomisationStationContainer(id, level(inv), buf.m_130135_(), inv.f_35978_));
    /**
     * After the position comes a list whose elements are each decoded by Offer::read.
     */
    public static final MenuType<AlchemyArchiveContainer> ALCHEMY_ARCHIVE_CONTAINER = menu("alchemy_archive_container",
            (id, inv, buf) -> new AlchemyArchiveContainer(id, level(inv), buf.m_130135_(), inv.f_35978_, buf.m_178366_(AlchemyArchiveTileEntity.Offer::read)));
    /**
     * These static readers take the whole buffer and do their own decoding, so their write order
     * is defined in their container classes.
     */
    public static final MenuType<CrystalWorkbenchContainer> CRYSTAL_MODIFICATION_STATION_CONTAINER = menu("crystal_modification_station_container",
            CrystalWorkbenchContainer::fromNetwork);
    public static final MenuType<ToolStationContainer> TOOL_STATION_CONTAINER = menu("tool_station_container",
            ToolStationContainer::fromNetwork);
    public static final MenuType<GreedTraderContainer> GREED_TRADER_CONTAINER = menu("greed_trader_container",
            GreedTraderContainer::fromNetwork);
    public static final MenuType<VaultStorageChestContainer> VAULT_STORAGE_CHEST_CONTAINER = menu("vault_storage_chest_container",
            VaultStorageChestContainer::readFromOpenData);
    /**
     * The buffer is never read here, so any extra data the opener writes is ignored by the client.
     */
    public static final MenuType<GreedContainer> GREED_CONTAINER = menu("greed_container",
            (id, inv, buf) -> new GreedContainer(id, inv.f_35978_));
    public static final MenuType<PersonalVaultContainer> PERSONAL_VAULT_CONTAINER = menu("personal_vault_container",
            (id, inv, buf) -> new PersonalVaultContainer(id, inv.f_35978_, buf.m_130135_()));
    public static final MenuType<PersonalVaultCraftingContainer> PERSONAL_VAULT_CRAFTING_CONTAINER = menu("personal_vault_crafting_container",
            (id, inv, buf) -> new PersonalVaultCraftingContainer(id, inv.f_35978_, buf.m_130135_()));
    public static final MenuType<PersonalVaultCatalystContainer> PERSONAL_VAULT_CATALYST_CONTAINER = menu("personal_vault_catalyst_container",
            (id, inv, buf) -> new PersonalVaultCatalystContainer(id, inv.f_35978_, buf.m_130135_()));
    /**
     * Both void crucible menus read the position and then one further value, in that order, and
     * pass the inventory instead of the level.
     */
    public static final MenuType<VoidCrucibleContainer.ThemeSelect> VOID_CRUCIBLE_THEME_SELECT_CONTAINER = menu("void_crucible_theme_select_container",
            (id, inv, buf) -> new VoidCrucibleContainer.ThemeSelect(id, inv, buf.m_130135_(), buf.m_130260_()));
    public static final MenuType<VoidCrucibleContainer.Blacklist> VOID_CRUCIBLE_BLACKLIST_CONTAINER = menu("void_crucible_blacklist_container",
            (id, inv, buf) -> new VoidCrucibleContainer.Blacklist(id, inv, buf.m_130135_(), buf.m_130260_()));
    public static final MenuType<SkillAltarContainer> SKILL_ALTAR_CONTAINER = menu("skill_altar_container",
            (id, inv, buf) -> new SkillAltarContainer(id, inv, buf.m_130135_()));
    public static final MenuType<RuneAltarContainer> RUNE_ALTAR_CONTAINER = menu("rune_altar_container",
            (id, inv, buf) -> new RuneAltarContainer(id, inv, buf.m_130135_()));
    public static final MenuType<CardForgeMenu> CARD_FORGE_CONTAINER = menu("card_forge_container",
            (id, inv, buf) -> new CardForgeMenu(id, inv, buf.m_130135_()));
    /**
     * The inventory comes before the level in this constructor, unlike most entries here; only the
     * position is read.
     */
    public static final MenuType<TreasureContainerContainer> TREASURE_CONTAINER_CONTAINER = menu("treasure_container_container",
            (id, inv, buf) -> new TreasureContainerContainer(id, inv, level(inv), buf.m_130135_()));
    /**
     * The block entity is looked up on the client when the menu opens. If the written position
     * holds none of the expected class, blockEntity throws instead of handing the container a
     * null.
     */
    public static final MenuType<VaultStashContainer> VAULT_STASH_CONTAINER = menu("vault_stash_container",
            (id, inv, buf) -> new VaultStashContainer(id, inv, blockEntity(inv, buf.m_130135_(), VaultStashTileEntity.class)));
    public static final MenuType<CardBinderContainer> CARD_BINDER_CONTAINER = menu("card_binder_container",
            (id, inv, buf) -> new CardBinderContainer(id, inv, blockEntity(inv, buf.m_130135_(), CardBinderTileEntity.class)));
    public static final MenuType<RoyaleLootCrateContainer> ROYALE_LOOT_CRATE = menu("royale_loot_crate",
            (id, inv, buf) -> new RoyaleLootCrateContainer(id, inv, blockEntity(inv, buf.m_130135_(), RoyaleLootBlockEntity.class)));
    public static final MenuType<CardDeckContainerMenu> CARD_DECK_CONTAINER = menu("card_deck_container",
            ModContainers::readCardDeck);
    public static final MenuType<RoyaleDraftContainer> ROYALE_DRAFT_CONTAINER = menu("royale_draft_container",
            ModContainers::readRoyaleDraft);
    public static final MenuType<SpiritExtractorContainer> SPIRIT_EXTRACTOR_CONTAINER = menu("spirit_extractor_container",
            (id, inv, buf) -> new SpiritExtractorContainer(id, inv, buf.m_130135_()));
    public static final MenuType<WardrobeContainer.Gear> WARDROBE_GEAR_CONTAINER = menu("wardrobe_gear_container",
            (id, inv, buf) -> new WardrobeContainer.Gear(id, inv, buf.m_130135_()));
    public static final MenuType<WardrobeContainer.Hotbar> WARDROBE_HOTBAR_CONTAINER = menu("wardrobe_hotbar_container",
            (id, inv, buf) -> new WardrobeContainer.Hotbar(id, inv, buf.m_130135_()));
    public static final MenuType<ToolViseContainerMenu> TOOL_VISE_CONTAINER = menu("tool_vise_container",
            (id, inv, buf) -> new ToolViseContainerMenu(id, level(inv), buf.m_130135_(), inv));
    public static final MenuType<ModifierWorkbenchContainer> MODIFIER_WORKBENCH_CONTAINER = menu("modifier_workbench_container",
            (id, inv, buf) -> new ModifierWorkbenchContainer(id, level(inv), buf.m_130135_(), inv));
    public static final MenuType<CompanionIncubatorContainer> COMPANION_INCUBATOR_CONTAINER = menu("companion_incubator_container",
            (id, inv, buf) -> new CompanionIncubatorContainer(id, level(inv), buf.m_130135_(), inv));
    public static final MenuType<VaultRecyclerContainer> VAULT_RECYCLER_CONTAINER = menu("vault_recycler_container",
            (id, inv, buf) -> new VaultRecyclerContainer(id, level(inv), buf.m_130135_(), inv));
    /**
     * The static reader gets only the id and buffer; the inventory is not passed on.
     */
    public static final MenuType<BlackMarketContainer> BLACK_MARKET_CONTAINER = menu("black_market_container",
            (id, inv, buf) -> BlackMarketContainer.read(id, buf));
    public static final MenuType<VaultDiffuserContainer> VAULT_DIFFUSER_CONTAINER = menu("vault_diffuser_container",
            (id, inv, buf) -> new VaultDiffuserContainer(id, level(inv), buf.m_130135_(), inv));
    /**
     * The five skill and research tabs all build an NBTElementContainer and differ only in the
     * tree type and its decoding, done in the read methods below.
     */
    public static final MenuType<NBTElementContainer<PrestigeTree>> PRESTIGE_POWERS_TAB_CONTAINER = menu("prestige_powers_tab_container",
            ModContainers::readPrestigePowers);
    public static final MenuType<NBTElementContainer<AbilityTree>> ABILITIES_TAB_CONTAINER = menu("abilities_tab_container",
            ModContainers::readAbilities);
    public static final MenuType<NBTElementContainer<TalentTree>> TALENTS_TAB_CONTAINER = menu("talents_tab_container",
            ModContainers::readTalents);
    public static final MenuType<NBTElementContainer<ExpertiseTree>> EXPERTISES_TAB_CONTAINER = menu("expertises_tab_container",
            ModContainers::readExpertises);
    public static final MenuType<NBTElementContainer<ResearchTree>> RESEARCHES_TAB_CONTAINER = menu("researches_tab_container",
            ModContainers::readResearches);
    /**
     * Like the greed menu, this reads nothing from the buffer.
     */
    public static final MenuType<StatisticsTabContainer> STATISTICS_TAB_CONTAINER = menu("statistics_tab_container",
            (id, inv, buf) -> new StatisticsTabContainer(id, inv.f_35978_));
    /**
     * The only payload is one int.
     */
    public static final MenuType<CoinPouchContainer> COIN_POUCH_CONTAINER = menu("coin_pouch_container",
            (id, inv, buf) -> new CoinPouchContainer(id, inv, buf.readInt()));
    /**
     * Decoding of the keep list is left entirely to MagnetKeepListView.read.
     */
    public static final MenuType<MagnetKeepListContainer> MAGNET_KEEP_LIST_CONTAINER = menu("magnet_keep_list_container",
            (id, inv, buf) -> new MagnetKeepListContainer(id, inv, MagnetKeepListView.read(buf)));
    public static final MenuType<AlchemyTableContainer> ALCHEMY_TABLE_CONTAINER = menu("alchemy_table_container",
            (id, inv, buf) -> new AlchemyTableContainer(id, level(inv), buf.m_130135_(), inv));
    public static final MenuType<TransmogTableContainer> TRANSMOG_TABLE_CONTAINER = menu("transmog_table_container",
            (id, inv, buf) -> new TransmogTableContainer(id, level(inv), buf.m_130135_(), inv));

    /**
     * Returning the created type lets each field hold the exact instance that is later registered.
     * Adding to MENUS here is what makes the type reach the registry at all.
     */
    private static <T extends AbstractContainerMenu> MenuType<T> menu(String name, IContainerFactory<T> factory) {
        // The Forge-created type calls the factory with the extra-data buffer when the client
        // opens the menu.
        MenuType<T> type = IForgeMenuType.create(factory);
        type.setRegistryName(VaultMod.id(name));
        MENUS.add(type);
        return type;
    }

    private static Level level(Inventory inventory) {
        // Resolves to the level the opening player is in, which on the client is the client's
        // world.
        return inventory.f_35978_.f_19853_;
    }

    /** The block entity of the given class at the written position in the opener's level. */
    private static <E extends BlockEntity> E blockEntity(Inventory inventory, BlockPos pos, Class<E> type) {
        // For an empty position this returns null. Class.isInstance(null) is false, so a missing
        // block entity takes the same throwing path as one of the wrong class.
        BlockEntity blockEntity = level(inventory).m_7702_(pos);
        if (!type.isInstance(blockEntity)) {
            throw new IllegalStateException("No " + type.getSimpleName() + " at " + pos);
        }
        // The cast cannot fail here, because the isInstance check just above passed.
        return type.cast(blockEntity);
    }

    /**
     * VaultForgeContainer.open writes the position, start tab and migration flag; the inscription table writes its
     * position alone (its menu starts on the gear tab, nothing migrated).
     */
    private static VaultForgeContainer readVaultForge(int id, Inventory inventory, FriendlyByteBuf buf) {
        // The position is always present, so it is read without a check.
        BlockPos pos = buf.m_130135_();
        // isReadable tells whether bytes remain. With only a position written, the tab falls back
        // to GEAR instead of reading past the end.
        VaultForgeContainer.Tab tab = buf.isReadable() ? buf.m_130066_(VaultForgeContainer.Tab.class) : VaultForgeContainer.Tab.GEAR;
        // The && short-circuit keeps readBoolean from running on an empty buffer, where it would
        // throw. Position only gives GEAR and false; position and tab gives that tab and false;
        // all three give the written tab and flag.
        return new VaultForgeContainer(id, level(inventory), pos, inventory, tab, buf.isReadable() && buf.readBoolean());
    }

    /** The opener writes the deck's inventory slot and whether it sits in a curios slot. */
    private static CardDeckContainerMenu readCardDeck(int id, Inventory inventory, FriendlyByteBuf buf) {
        // The slot is read before the flag, so the opener must write the int first.
        int slot = buf.readInt();
        boolean curios = buf.readBoolean();
        // When the flag is set the slot value is not used for the lookup; the deck is taken from
        // index 0 of the deck's curio slot type. Otherwise the stack comes from the client's own
        // inventory at that slot.
        ItemStack deck = curios ? IntegrationCurios.getCurioItemStack(inventory.f_35978_, CardDeckItem.CURIO_SLOT, 0) : inventory.m_8020_(slot);
        // The slot and flag still go to the menu even when the curio path was used to find the
        // stack.
        return new CardDeckContainerMenu(id, inventory, slot, curios, new CardDeckContainer(deck));
    }

    /** Read in the order the royale drafter writes them: entity, presets, trinkets, loot, position. */
    private static RoyaleDraftContainer readRoyaleDraft(int id, Inventory inventory, FriendlyByteBuf buf) {
        int entityId = buf.readInt();
        // This list only fixes how many presets follow. Its names are not used as keys; the loop
        // reads each key again from the stream.
        List<String> presetNames = buf.m_178366_(FriendlyByteBuf::m_130277_);
        Map<String, Map<String, Integer>> presets = new HashMap<>();
        // Each pass reads a name and then that preset's map of string to int. With two names
        // written, the loop reads two name-and-map pairs, so the writer must emit the name list
        // first and then every pair.
        for (int i = 0; i < presetNames.size(); i++) {
            String key = buf.m_130277_();
            // A name seen twice overwrites its earlier map in the HashMap, leaving fewer entries
            // than the list size.
            presets.put(key, buf.m_178368_(FriendlyByteBuf::m_130277_, FriendlyByteBuf::readInt));
        }
        // The first resource-location list becomes the blue argument and the second the red one,
        // so their write order decides which side each list fills.
        List<net.minecraft.resources.ResourceLocation> blue = buf.m_178366_(FriendlyByteBuf::m_130281_);
        List<net.minecraft.resources.ResourceLocation> red = buf.m_178366_(FriendlyByteBuf::m_130281_);
        // Each outer element is itself a list of item stacks, so the loot arrives as one list of
        // item lists.
        List<List<ItemStack>> loot = buf.m_178366_(lootBuf -> lootBuf.m_178366_(FriendlyByteBuf::m_130267_));
        // The position comes last, after all variable-length parts, so it can be found only if
        // every list before it was read in full.
        BlockPos pos = buf.m_130135_();
        return new RoyaleDraftContainer(id, inventory, entityId, presets, blue, red, loot, pos);
    }

    /** The opener writes the player's prestige tree as the long words of its bit form. */
    private static NBTElementContainer<PrestigeTree> readPrestigePowers(int id, Inventory inventory, FriendlyByteBuf buf) {
        // The tree starts empty and is filled from the bits, so its contents come wholly from the
        // opener.
        PrestigeTree tree = new PrestigeTree();
        // The long array is wrapped as a bit buffer starting at offset 0, and readBits decodes the
        // tree from there.
        tree.readBits(ArrayBitBuffer.backing(buf.m_178381_(), 0));
        // The supplier hands back this factory's own menu type when the container asks for it; by
        // the time a menu opens the static field has long been set.
        return new NBTElementContainer<>(() -> PRESTIGE_POWERS_TAB_CONTAINER, id, inventory.f_35978_, tree);
    }

    /** The opener writes the player's ability tree as the long words of its bit form. */
    private static NBTElementContainer<AbilityTree> readAbilities(int id, Inventory inventory, FriendlyByteBuf buf) {
        AbilityTree tree = new AbilityTree();
        // Same decoding as the prestige tree: the long array is read from bit offset 0 into an
        // empty tree.
        tree.readBits(ArrayBitBuffer.backing(buf.m_178381_(), 0));
        return new NBTElementContainer<>(() -> ABILITIES_TAB_CONTAINER, id, inventory.f_35978_, tree);
    }

    /** The opener writes the player's talent tree as the long words of its bit form. */
    private static NBTElementContainer<TalentTree> readTalents(int id, Inventory inventory, FriendlyByteBuf buf) {
        TalentTree tree = new TalentTree();
        // Same long-array bit decoding, starting at offset 0.
        tree.readBits(ArrayBitBuffer.backing(buf.m_178381_(), 0));
        return new NBTElementContainer<>(() -> TALENTS_TAB_CONTAINER, id, inventory.f_35978_, tree);
    }

    /** The opener writes the player's expertise tree as the long words of its bit form. */
    private static NBTElementContainer<ExpertiseTree> readExpertises(int id, Inventory inventory, FriendlyByteBuf buf) {
        ExpertiseTree tree = new ExpertiseTree();
        // Same long-array bit decoding, starting at offset 0.
        tree.readBits(ArrayBitBuffer.backing(buf.m_178381_(), 0));
        return new NBTElementContainer<>(() -> EXPERTISES_TAB_CONTAINER, id, inventory.f_35978_, tree);
    }

    /** The opener writes the player's research tree as NBT. */
    private static NBTElementContainer<ResearchTree> readResearches(int id, Inventory inventory, FriendlyByteBuf buf) {
        // Unlike the bit-encoded trees, this one starts from ResearchTree.empty() and is then
        // overwritten from the NBT read next.
        ResearchTree tree = ResearchTree.empty();
        // Reads the single NBT value the opener wrote and loads the tree from it.
        tree.deserializeNBT(buf.m_130260_());
        return new NBTElementContainer<>(() -> RESEARCHES_TAB_CONTAINER, id, inventory.f_35978_, tree);
    }

    @SubscribeEvent
    public static void registerMenus(RegistryEvent.Register<MenuType<?>> event) {
        // Registers in declaration order. Each type appears once, because every field initializer
        // runs only once when the class loads.
        for (MenuType<?> menu : MENUS) {
            event.getRegistry().register(menu);
        }
    }
}
