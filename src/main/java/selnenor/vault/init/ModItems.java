/*
 * Creates the mod's items as static final fields while the class initializes, sends each through
 * register so it is collected in ITEMS, and later hands that list to Forge's item registry. Field
 * initializers run top to bottom, so the creative tabs exist before any item that names them, and
 * ITEMS ends up in declaration order with the scavenger items last. Forge has to load the class to
 * call registerItems, so every field has been built by the time its loop runs. The item tags here
 * are only keys: nothing in this class registers or fills them.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.item.AnimalJarItem;
import selnenor.vault.item.AugmentItem;
import selnenor.vault.item.BasicItem;
import selnenor.vault.item.ObjectiveModifierItem;
import selnenor.vault.item.AbilityScrollItem;
import selnenor.vault.item.AntiqueStampCollectorBook;
import selnenor.vault.item.BasicScavengerItem;
import selnenor.vault.item.BoostModificationStoneItem;
import selnenor.vault.item.ChallengeWeaponItem;
import selnenor.vault.item.CompanionHealItem;
import selnenor.vault.item.GreedIdolItem;
import selnenor.vault.item.GreedTraderRerollItem;
import selnenor.vault.item.KnowledgeBrewItem;
import selnenor.vault.item.LegacyMagnetItem;
import selnenor.vault.item.MentorsBrewItem;
import selnenor.vault.item.ModelDiscoveryItem;
import selnenor.vault.item.ModifierScrollItem;
import selnenor.vault.item.PlayerParticleTrailItem;
import selnenor.vault.item.RechargeCoreItem;
import selnenor.vault.item.RepairCoreItem;
import selnenor.vault.item.RetiredGreedySparkItem;
import selnenor.vault.item.RetiredRaidRockItem;
import selnenor.vault.item.TalentScrollItem;
import selnenor.vault.item.TransmogBrewItem;
import selnenor.vault.item.UniqueCodexItem;
import selnenor.vault.item.VaultModifierItem;
import selnenor.vault.item.bottle.LegacyBottleItem;
import selnenor.vault.item.consumable.HeartyAppleItem;
import selnenor.vault.item.gear.TemporalShardItem;
import java.util.stream.Stream;
import selnenor.vault.item.BoosterPackItem;
import selnenor.vault.item.BossRuneItem;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.CardItem;
import selnenor.vault.item.CatalystInhibitorItem;
import selnenor.vault.item.CoinPouchItem;
import selnenor.vault.item.CompanionEggItem;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionParticleTrailItem;
import selnenor.vault.item.CompanionRelicItem;
import selnenor.vault.item.CompassItem;
import selnenor.vault.item.DeckSocketItem;
import selnenor.vault.item.FuryRuneItem;
import selnenor.vault.item.modification.GearModificationItem;
import selnenor.vault.item.modification.ReforgeTagModificationFocus;
import selnenor.vault.item.GhastInABottleItem;
import selnenor.vault.item.GodBlessingItem;
import selnenor.vault.item.GreedBoxItem;
import selnenor.vault.item.GreedCoinItem;
import selnenor.vault.item.GreedKeyItem;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.InscriptionItem;
import selnenor.vault.item.JewelPouchItem;
import selnenor.vault.item.ItemVaultCrystalSeal;
import selnenor.vault.item.MagnetItem;
import selnenor.vault.item.MaterialBoxItem;
import selnenor.vault.item.OpenMapItem;
import selnenor.vault.item.OverworldInscriptionItem;
import selnenor.vault.item.SigilItem;
import selnenor.vault.item.SoulFlameItem;
import selnenor.vault.item.TitleScrollItem;
import selnenor.vault.item.TrainingDummyItem;
import selnenor.vault.item.UnidentifiedArtifactItem;
import selnenor.vault.item.VaultCoffeeItem;
import selnenor.vault.item.VaultDollItem;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.gear.EtchingItem;
import selnenor.vault.item.gear.GreedTrinketItem;
import selnenor.vault.item.gear.GreedyCharmItem;
import selnenor.vault.item.gear.TrinketItem;
import selnenor.vault.item.gear.VaultArmorItem;
import selnenor.vault.item.gear.VaultAxeItem;
import selnenor.vault.item.gear.VaultCharmItem;
import selnenor.vault.item.gear.VaultFocusItem;
import selnenor.vault.item.gear.VaultNecklaceItem;
import selnenor.vault.item.gear.VaultShieldItem;
import selnenor.vault.item.gear.VaultSwordItem;
import selnenor.vault.item.gear.VaultWandItem;
import selnenor.vault.item.gear.VoidStoneItem;
import selnenor.vault.item.tool.JewelItem;
import selnenor.vault.item.tool.ToolItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every item of the mod that is not a block's item or a spawn egg, each under the id made of its
 * field name in lower case (classes that name their own id keep it), plus the mod's creative tabs
 * and item tags. The item registry event also registers the block items of ModBlocks and of
 * ModDecorativeBlocks.
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModItems {
    /**
     * Filled only by register, one entry per call, in the order the static initializers run;
     * registerItems reads it on each item registry event. Nothing removes entries, and because it
     * is a list rather than a set, an item passed to register twice would appear twice.
     */
    private static final List<Item> ITEMS = new ArrayList<>();

    /**
     * Declared before every item field because static fields initialize top to bottom. AUGMENT,
     * the gear pieces and others read VAULT_MOD_GROUP or GEAR_GROUP while they are built, and they
     * would get null if these tabs were declared after them.
     */
    public static final CreativeModeTab VAULT_MOD_GROUP = new CreativeModeTab(VaultMod.MOD_ID) {
        @Override
        public ItemStack m_6976_() {
            // The body runs only when the override is called, not when the tab is created, which
            // is why it may name VAULT_CRYSTAL, a field assigned far below. Once class
            // initialization has finished, that field holds the crystal item. Each call builds a
            // new stack.
            return new ItemStack(VAULT_CRYSTAL);
        }
    };
    /**
     * Its name is the mod id with "_gear" appended. Gear pieces such as AXE, the armor, FOCUS,
     * JEWEL, SHIELD, SWORD, TOOL and WAND pass it through their Item.Properties chain.
     */
    public static final CreativeModeTab GEAR_GROUP = new CreativeModeTab(VaultMod.MOD_ID + "_gear") {
        @Override
        public ItemStack m_6976_() {
            // Like the main tab, this reads SWORD only when called, so the forward reference to a
            // later field resolves to the assigned item after initialization.
            return new ItemStack(SWORD);
        }
    };
    public static final CreativeModeTab VAULT_DECOR_GROUP = new CreativeModeTab(VaultMod.MOD_ID + "_decor") {
        @Override
        public ItemStack m_6976_() {
            // ModDecorativeBlocks.ALEXANDRITE_GEM_BLOCK is read only when this override runs, so
            // building the tab does not make ModDecorativeBlocks initialize.
            return new ItemStack(ModDecorativeBlocks.ALEXANDRITE_GEM_BLOCK);
        }
    };

    /**
     * The modification items pair an id with a value from ModGearModifications. Reading that class
     * here makes it initialize in the middle of ModItems' own initialization, and any ModItems
     * field it read back at that moment that is declared below this line would still be null.
     */
    public static final Item ADAPTIVE_FOCUS = register(new GearModificationItem(id("adaptive_focus"), ModGearModifications.IMPROVE_GEAR_LEVEL));
    /**
     * The id path comes from the argument to id, not from the field name: this field registers
     * under gem_alexandrite, and POG below under gem_pog.
     */
    public static final Item ALEXANDRITE_GEM = register(new BasicItem(id("gem_alexandrite")));
    public static final Item AMPLIFYING_FOCUS = register(new GearModificationItem(id("amplifying_focus"), ModGearModifications.ADD_MODIFIER));
    public static final Item ANIMAL_JAR = register(new AnimalJarItem(id("animal_jar")));
    public static final Item ANTIQUE = register(new BasicItem(id("antique")));
    public static final Item ASHIUM_GEM = register(new BasicItem(id("gem_ashium")));
    /**
     * AUGMENT, COMPANION_RELIC and UNIDENTIFIED_ARTIFACT take the tab as a constructor argument
     * instead of through Item.Properties.
     */
    public static final Item AUGMENT = register(new AugmentItem(VAULT_MOD_GROUP, id("augment")));
    public static final Item AUGMENT_PIECE = register(new BasicItem(id("augment_piece")));
    /**
     * Items that build their own Item.Properties here set a tab and m_41487_(1). Items built from
     * only an id, such as every BasicItem, pass no properties at all, leaving them to their class.
     */
    public static final Item AXE = register(new VaultAxeItem(id("axe"), new Item.Properties().m_41491_(GEAR_GROUP).m_41487_(1)));
    public static final Item BENITOITE_GEM = register(new BasicItem(id("gem_benitoite")));
    public static final Item BLACK_OPAL_GEM = register(new BasicItem(id("gem_black_opal")));
    public static final Item BLANK_KEY = register(new BasicItem(id("blank_key")));
    public static final Item BLOOD_SHARD = register(new BasicItem(id("blood_shard")));
    public static final Item BOMIGNITE_GEM = register(new BasicItem(id("gem_bomignite")));
    public static final Item BOOSTER_PACK = register(new BoosterPackItem(id("booster_pack")));
    /**
     * The four armor fields share VaultArmorItem and differ only in id and EquipmentSlot: FEET
     * here, then CHEST, HEAD and LEGS further down.
     */
    public static final Item BOOTS = register(new VaultArmorItem(id("boots"), EquipmentSlot.FEET, new Item.Properties().m_41491_(GEAR_GROUP).m_41487_(1)));
    public static final Item BOSS_RUNE = register(new BossRuneItem(id("boss_rune")));
    public static final Item BOTTLE = register(new BottleItem(id("bottle"), new Item.Properties().m_41491_(VAULT_MOD_GROUP).m_41487_(1)));
    public static final Item CAFE_VIENNE = register(new VaultCoffeeItem(id("cafe_vienne")));
    public static final Item CAGE_DUST = register(new BasicItem(id("cage_dust")));
    public static final Item CAGE_PIECE = register(new BasicItem(id("cage_piece")));
    public static final Item CARBON = register(new BasicItem(id("carbon")));
    public static final Item CARD = register(new CardItem(id("card")));
    public static final Item CARD_DECK = register(new CardDeckItem(id("card_deck")));
    public static final Item CARD_JUICE = register(new BasicItem(id("card_juice")));
    public static final Item CHAOTIC_FOCUS = register(new GearModificationItem(id("chaotic_focus"), ModGearModifications.REFORGE_RANDOM_TIER));
    public static final Item CHESTPLATE = register(new VaultArmorItem(id("chestplate"), EquipmentSlot.CHEST, new Item.Properties().m_41491_(GEAR_GROUP).m_41487_(1)));
    public static final Item COIN_POUCH = register(new CoinPouchItem(id("coin_pouch")));
    /**
     * COMPANION and COMPANION_EGG pass their own Properties with the main tab, while
     * COMPANION_RELIC passes the tab directly and COMPANION_PARTICLE_TRAIL passes only an id.
     */
    public static final Item COMPANION = register(new CompanionItem(id("companion"), new Item.Properties().m_41491_(VAULT_MOD_GROUP).m_41487_(1)));
    public static final Item COMPANION_CAPSTONE = register(new BasicItem(id("companion_capstone")));
    public static final Item COMPANION_EGG = register(new CompanionEggItem(id("companion_egg"), new Item.Properties().m_41491_(VAULT_MOD_GROUP).m_41487_(1)));
    public static final Item COMPANION_PARTICLE_TRAIL = register(new CompanionParticleTrailItem(id("companion_particle_trail")));
    public static final Item COMPANION_RELIC = register(new CompanionRelicItem(VAULT_MOD_GROUP, id("companion_relic")));
    public static final Item COMPANION_RELIC_FRAGMENT = register(new BasicItem(id("companion_relic_fragment")));
    public static final Item COSMIC_DUST = register(new BasicItem(id("cosmic_dust")));
    public static final Item CROWN_FRAGMENT = register(new BasicItem(id("crown_fragment")));
    public static final Item CRYONIC_FOCUS = register(new GearModificationItem(id("cryonic_focus"), ModGearModifications.LOCK_MODIFIER));
    /**
     * ItemTags.create builds a key naming the tag id. Which items belong to the tag is not decided
     * in this class, and the key never enters ITEMS because register is not called on it.
     */
    public static final TagKey<Item> CRYSTAL_CAPSTONES_TAG = ItemTags.create(id("crystal_capstones"));
    public static final TagKey<Item> CRYSTAL_OBJECTIVE_MODIFIERS_TAG = ItemTags.create(id("crystal_objective_modifiers"));
    public static final TagKey<Item> CRYSTAL_SEALS_TAG = ItemTags.create(id("crystal_seals"));
    /**
     * Every crystal seal uses the same class with 64 as its second argument, and only the id tells
     * them apart, so one more seal means one more line of this shape with a new id.
     */
    public static final Item CRYSTAL_SEAL_BIG_COLLECTOR = register(new ItemVaultCrystalSeal(id("crystal_seal_big_collector"), 64));
    public static final Item CRYSTAL_SEAL_BIG_PROPHET = register(new ItemVaultCrystalSeal(id("crystal_seal_big_prophet"), 64));
    public static final Item CRYSTAL_SEAL_CAKE = register(new ItemVaultCrystalSeal(id("crystal_seal_cake"), 64));
    public static final Item CRYSTAL_SEAL_CHAOS = register(new ItemVaultCrystalSeal(id("crystal_seal_chaos"), 64));
    public static final Item CRYSTAL_SEAL_COLLECTOR = register(new ItemVaultCrystalSeal(id("crystal_seal_collector"), 64));
    public static final Item CRYSTAL_SEAL_EMPTY = register(new ItemVaultCrystalSeal(id("crystal_seal_empty"), 64));
    public static final Item CRYSTAL_SEAL_EXECUTIONER = register(new ItemVaultCrystalSeal(id("crystal_seal_executioner"), 64));
    public static final Item CRYSTAL_SEAL_HUNTER = register(new ItemVaultCrystalSeal(id("crystal_seal_hunter"), 64));
    public static final Item CRYSTAL_SEAL_PROPHET = register(new ItemVaultCrystalSeal(id("crystal_seal_prophet"), 64));
    public static final Item CRYSTAL_SEAL_RAID = register(new ItemVaultCrystalSeal(id("crystal_seal_raid"), 64));
    public static final Item CRYSTAL_SEAL_SAGE = register(new ItemVaultCrystalSeal(id("crystal_seal_sage"), 64));
    public static final Item CRYSTAL_SEAL_SCOUT = register(new ItemVaultCrystalSeal(id("crystal_seal_scout"), 64));
    public static final Item CRYSTAL_SEAL_VESSEL = register(new ItemVaultCrystalSeal(id("crystal_seal_vessel"), 64));
    /**
     * DECK_SOCKET and TRAINING_DUMMY set a tab in their Properties without the m_41487_(1) call
     * that the other Properties chains in this class include.
     */
    public static final Item DECK_SOCKET = register(new DeckSocketItem(id("deck_socket"), new Item.Properties().m_41491_(VAULT_MOD_GROUP)));
    public static final Item DRIFTWOOD = register(new BasicItem(id("driftwood")));
    public static final Item ECHOED_ENDER = register(new BasicItem(id("echoed_ender")));
    public static final Item ECHO_GEM = register(new BasicItem(id("gem_echo")));
    public static final Item EMBER = register(new BasicItem(id("ember")));
    public static final Item EMPOWERED_CHAOTIC_FOCUS = register(new GearModificationItem(id("empowered_chaotic_focus"), ModGearModifications.IMPROVE_MODIFIER));
    public static final Item EMPTY_GLASS = register(new BasicItem(id("empty_glass")));
    public static final Item ERROR_ITEM = register(new BasicItem(id("error_item")));
    public static final Item ETCHING = register(new EtchingItem(id("etching")));
    /**
     * The only item here built from ReforgeTagModificationFocus. Every other ModGearModifications
     * pairing uses GearModificationItem.
     */
    public static final Item FACETED_FOCUS = register(new ReforgeTagModificationFocus(id("faceted_focus"), ModGearModifications.REFORGE_ALL_ADD_TAG));
    public static final Item FOCUS = register(new VaultFocusItem(id("focus"), new Item.Properties().m_41491_(GEAR_GROUP).m_41487_(1)));
    public static final Item FUNDAMENTAL_FOCUS = register(new GearModificationItem(id("fundamental_focus"), ModGearModifications.REFORGE_ALL_IMPLICITS));
    public static final Item FURY_RUNE = register(new FuryRuneItem(id("fury_rune")));
    public static final Item GHAST_IN_A_BOTTLE = register(new GhastInABottleItem(id("ghast_in_a_bottle")));
    public static final Item GOD_BLESSING = register(new GodBlessingItem(id("god_blessing")));
    public static final Item GORGINITE_GEM = register(new BasicItem(id("gem_gorginite")));
    public static final Item GREEDY_CAPSTONE = register(new BasicItem(id("greedy_capstone")));
    public static final Item GREEDY_CHARM = register(new GreedyCharmItem(id("greedy_charm")));
    public static final Item GREEDY_MEAL = register(new BasicItem(id("greedy_meal")));
    public static final Item GREEDY_SPARK = register(new RetiredGreedySparkItem(id("greedy_spark")));
    public static final Item GREEDY_STAR = register(new GearModificationItem(id("greedy_star"), ModGearModifications.MIDAS_TOUCH));
    public static final Item GREED_BOX = register(new GreedBoxItem(id("greed_box")));
    public static final Item GREED_CHEST_SCROLL = register(new BasicItem(id("greed_chest_scroll")));
    public static final Item GREED_COIN = register(new GreedCoinItem(id("greed_coin")));
    public static final Item GREED_KEY = register(new GreedKeyItem(id("greed_key")));
    public static final Item GREED_TRINKET = register(new GreedTrinketItem(id("greed_trinket")));
    public static final Item HELMET = register(new VaultArmorItem(id("helmet"), EquipmentSlot.HEAD, new Item.Properties().m_41491_(GEAR_GROUP).m_41487_(1)));
    public static final Item HOT_CHOCOLATE = register(new VaultCoffeeItem(id("hot_chocolate")));
    public static final Item IDENTIFICATION_TOME = register(new BasicItem(id("identification_tome")));
    public static final Item INFUSION_DUST = register(new BasicItem(id("infusion_dust")));
    public static final Item INSCRIPTION = register(new InscriptionItem(id("inscription")));
    public static final Item INSCRIPTION_PIECE = register(new BasicItem(id("inscription_piece")));
    public static final Item ISKALLIUM_GEM = register(new BasicItem(id("gem_iskallium")));
    /**
     * Declared as JewelItem instead of Item. Because register is generic and returns exactly the
     * type it was given, callers get the subclass without a cast; VOID_STONE is declared the same
     * way.
     */
    public static final JewelItem JEWEL = register(new JewelItem(id("jewel"), new Item.Properties().m_41491_(GEAR_GROUP).m_41487_(1)));
    public static final Item JEWEL_POUCH = register(new JewelPouchItem(id("jewel_pouch")));
    public static final Item LARIMAR_GEM = register(new BasicItem(id("gem_larimar")));
    public static final Item LATTE_MACCHIATO = register(new VaultCoffeeItem(id("latte_macchiato")));
    public static final Item LEGENDARY_FOCUS = register(new GearModificationItem(id("legendary_focus"), ModGearModifications.LEGENDARY_AFFIX));
    public static final Item LEGGINGS = register(new VaultArmorItem(id("leggings"), EquipmentSlot.LEGS, new Item.Properties().m_41491_(GEAR_GROUP).m_41487_(1)));
    public static final Item MAGNET = register(new MagnetItem(id("magnet")));
    public static final Item MATERIAL_BOX = register(new MaterialBoxItem(id("material_box")));
    public static final Item MOD_BOX = register(new BasicItem(id("mod_box")));
    public static final Item MYSTERY_EGG = register(new BasicItem(id("mystery_egg")));
    public static final Item MYSTERY_HOSTILE_EGG = register(new BasicItem(id("mystery_hostile_egg")));
    public static final Item MAGIC_SILK = register(new BasicItem(id("magic_silk")));
    public static final Item NULLIFYING_FOCUS = register(new GearModificationItem(id("nullifying_focus"), ModGearModifications.REMOVE_MODIFIER));
    public static final Item OPEN_MAP = register(new OpenMapItem(id("open_map")));
    public static final Item OPPORTUNISTIC_FOCUS = register(new GearModificationItem(id("opportunistic_focus"), ModGearModifications.RESET_POTENTIAL));
    /**
     * OVERWORLD_INSCRIPTION, SIGIL and VAULT_COMPASS are built with no id argument, so any
     * registry name they carry must come from their own classes.
     */
    public static final Item OVERWORLD_INSCRIPTION = register(new OverworldInscriptionItem());
    public static final Item PAINITE_GEM = register(new BasicItem(id("gem_painite")));
    public static final Item PETZANITE_GEM = register(new BasicItem(id("gem_petzanite")));
    public static final Item PHOENIX_FEATHER = register(new BasicItem(id("phoenix_feather")));
    public static final Item POG = register(new BasicItem(id("gem_pog")));
    public static final Item PUFFIUM_GEM = register(new BasicItem(id("gem_puffium")));
    public static final Item PYRETIC_FOCUS = register(new GearModificationItem(id("pyretic_focus"), ModGearModifications.IMPROVE_RARITY));
    /**
     * BucketItem takes a fluid and properties but no id, so setRegistryName is called on it here.
     * That call returns the item, which then goes through register like the rest; reading
     * ModFluids.PYRITE also makes ModFluids initialize at this point.
     */
    public static final Item PYRITE_FLOW_BUCKET = register(new BucketItem(ModFluids.PYRITE, new Item.Properties().m_41491_(VAULT_MOD_GROUP).m_41487_(1)).setRegistryName(id("pyrite_flow_bucket")));
    public static final Item RESILIENT_FOCUS = register(new GearModificationItem(id("resilient_focus"), ModGearModifications.REFORGE_BASE_ATTRIBUTES));
    public static final Item RESPEC_FLASK = register(new BasicItem(id("respec_flask")));
    public static final Item SALTY_DELUXE_CHEESE_BURGER = register(new BasicItem(id("salty_deluxe_cheese_burger")));
    public static final Item SHIELD = register(new VaultShieldItem(id("shield"), new Item.Properties().m_41491_(GEAR_GROUP).m_41487_(1)));
    public static final Item SIGIL = register(new SigilItem());
    public static final Item SILVER_SCRAP = register(new BasicItem(id("silver_scrap")));
    public static final Item SOUL_DUST = register(new BasicItem(id("soul_dust")));
    public static final Item SOUL_FLAME = register(new SoulFlameItem(id("soul_flame")));
    public static final Item SOUL_SHARD = register(new BasicItem(id("soul_shard")));
    public static final Item SPARKLETINE_GEM = register(new BasicItem(id("gem_sparkletine")));
    public static final Item STAR_FRUIT = register(new BasicItem(id("star_fruit")));
    public static final Item SWEET_KIWI = register(new BasicItem(id("sweet_kiwi")));
    public static final Item UNKNOWN_ITEM = register(new BasicItem(id("unknown_item")));
    public static final Item SWORD = register(new VaultSwordItem(id("sword"), new Item.Properties().m_41491_(GEAR_GROUP).m_41487_(1)));
    public static final Item TITLE_SCROLL = register(new TitleScrollItem(id("title_scroll")));
    public static final Item TOOL = register(new ToolItem(id("tool"), new Item.Properties().m_41491_(GEAR_GROUP).m_41487_(1)));
    public static final Item TRAINING_DUMMY = register(new TrainingDummyItem(id("training_dummy"), new Item.Properties().m_41491_(VAULT_MOD_GROUP)));
    public static final Item TRINKET = register(new TrinketItem(id("trinket")));
    public static final Item TUBIUM_GEM = register(new BasicItem(id("gem_tubium")));
    public static final Item UNIDENTIFIED_ARTIFACT = register(new UnidentifiedArtifactItem(VAULT_MOD_GROUP, id("unidentified_artifact")));
    public static final Item UNIQUE_SHARD = register(new BasicItem(id("unique_shard")));
    public static final Item UPALINE_GEM = register(new BasicItem(id("gem_upaline")));
    public static final Item VAULTERITE_PICKAXE = register(new BasicItem(id("vaulterite_pickaxe")));
    public static final Item VAULT_ALLOY = register(new BasicItem(id("vault_alloy")));
    public static final Item VAULT_CATALYST_INFUSED = register(new InfusedCatalystItem(id("vault_catalyst_infused")));
    public static final Item VAULT_COMPASS = register(new CompassItem());
    /**
     * VAULT_MOD_GROUP's override builds its stack from this field, so the main tab's stack follows
     * whatever is assigned here.
     */
    public static final Item VAULT_CRYSTAL = register(new VaultCrystalItem(id("vault_crystal")));
    public static final Item VAULT_DIAMOND = register(new BasicItem(id("vault_diamond")));
    public static final Item VAULT_ESSENCE = register(new BasicItem(id("vault_essence")));
    public static final Item VAULT_DOLL = register(new VaultDollItem(id("vault_doll")));
    public static final Item VAULT_GOD_CHARM = register(new VaultCharmItem(id("vault_god_charm")));
    public static final Item VAULT_HOSTILE_EGG = register(new BasicItem(id("vault_hostile_egg")));
    public static final Item VAULT_NECKLACE = register(new VaultNecklaceItem(id("vault_necklace")));
    public static final Item VAULT_PLATING = register(new BasicItem(id("vault_plating")));
    /**
     * Same class and Properties chain as BOTTLE; only the id differs.
     */
    public static final Item VAULT_POTION = register(new BottleItem(id("vault_potion"), new Item.Properties().m_41491_(VAULT_MOD_GROUP).m_41487_(1)));
    public static final Item VAULT_ROCK = register(new BasicItem(id("vault_rock")));
    public static final Item VAULT_SCRAP = register(new BasicItem(id("vault_scrap")));
    public static final Item VESSEL_EFFIGY = register(new ObjectiveModifierItem(id("vessel_effigy")));
    public static final VoidStoneItem VOID_STONE = register(new VoidStoneItem(id("void_stone")));
    public static final Item VORPAL_FOCUS = register(new GearModificationItem(id("vorpal_focus"), ModGearModifications.SEAL_GEAR));
    public static final Item WAND = register(new VaultWandItem(id("wand"), new Item.Properties().m_41491_(GEAR_GROUP).m_41487_(1)));
    public static final Item WANING_FOCUS = register(new GearModificationItem(id("waning_focus"), ModGearModifications.REFORGE_SUFFIXES));
    public static final Item WAXING_FOCUS = register(new GearModificationItem(id("waxing_focus"), ModGearModifications.REFORGE_PREFIXES));
    public static final Item WILD_FOCUS = register(new GearModificationItem(id("wild_focus"), ModGearModifications.REFORGE_ALL_MODIFIERS));
    public static final Item WILD_WEST_HAND_CANNON = register(new ChallengeWeaponItem(id("wild_west_hand_cannon"), new Item.Properties().m_41491_(VAULT_MOD_GROUP).m_41487_(1)));
    public static final Item WOODEN_CATALYST_INHIBITOR = register(new CatalystInhibitorItem(id("wooden_catalyst_inhibitor")));
    public static final Item WUTODIE_GEM = register(new BasicItem(id("gem_wutodie")));
    public static final Item XENIUM_GEM = register(new BasicItem(id("gem_xenium")));

    // Items whose classes had no registry entry.
    public static final Item ABILITY_SCROLL = register(new AbilityScrollItem(id("ability_scroll")));
    public static final Item ANTIQUE_STAMP_COLLECTOR_BOOK = register(new AntiqueStampCollectorBook(id("antique_stamp_collector_book")));
    public static final Item BOOST_MODIFICATION_STONE = register(new BoostModificationStoneItem(id("boost_modification_stone")));
    public static final Item COMPANION_HEAL = register(new CompanionHealItem(id("companion_heal")));
    public static final Item GREED_IDOL = register(new GreedIdolItem(id("greed_idol")));
    public static final Item GREED_TRADER_REROLL = register(new GreedTraderRerollItem(id("greed_trader_reroll")));
    public static final Item HEARTY_APPLE = register(new HeartyAppleItem(id("hearty_apple")));
    /**
     * KNOWLEDGE_BREW, MENTORS_BREW and TRANSMOG_BREW pass Properties with the main tab but no id,
     * so their registry names depend on their classes.
     */
    public static final Item KNOWLEDGE_BREW = register(new KnowledgeBrewItem(new Item.Properties().m_41491_(VAULT_MOD_GROUP).m_41487_(1)));
    public static final Item LEGACY_BOTTLE = register(new LegacyBottleItem(id("legacy_bottle"), new Item.Properties().m_41491_(VAULT_MOD_GROUP).m_41487_(1)));
    public static final Item LEGACY_MAGNET = register(new LegacyMagnetItem(id("legacy_magnet")));
    public static final Item MENTORS_BREW = register(new MentorsBrewItem(new Item.Properties().m_41491_(VAULT_MOD_GROUP).m_41487_(1)));
    public static final Item MODEL_DISCOVERY = register(new ModelDiscoveryItem(id("model_discovery")));
    public static final Item MODIFIER_SCROLL = register(new ModifierScrollItem(id("modifier_scroll")));
    public static final Item PLAYER_PARTICLE_TRAIL = register(new PlayerParticleTrailItem(id("player_particle_trail")));
    /**
     * RAID_ROCK passes 64 as its second argument, the same value every crystal seal passes.
     */
    public static final Item RAID_ROCK = register(new RetiredRaidRockItem(id("raid_rock"), 64));
    public static final Item RECHARGE_CORE = register(new RechargeCoreItem(id("recharge_core")));
    public static final Item REPAIR_CORE = register(new RepairCoreItem(id("repair_core")));
    public static final Item TALENT_SCROLL = register(new TalentScrollItem(id("talent_scroll")));
    public static final Item TEMPORAL_SHARD = register(new TemporalShardItem(id("temporal_shard")));
    public static final Item TRANSMOG_BREW = register(new TransmogBrewItem(new Item.Properties().m_41491_(VAULT_MOD_GROUP).m_41487_(1)));
    public static final Item UNIQUE_CODEX = register(new UniqueCodexItem(id("unique_codex")));
    /**
     * The last single field. The scavenger items declared next are appended to ITEMS after it, so
     * they follow every item above in registration order.
     */
    public static final Item VAULT_MODIFIER = register(new VaultModifierItem(id("vault_modifier")));
    /** The scavenger hunt items (ids as the pickup notifier's scavenger category names them). */
    public static final List<Item> SCAVENGER_ITEMS = Stream.of("scavenger_cracked_pearl", "scavenger_cracked_script",
            "scavenger_creeper_eye", "scavenger_drowned_hide", "scavenger_earrings", "scavenger_empty_jar", "scavenger_goblet",
            "scavenger_green_bangle", "scavenger_mob_black", "scavenger_mob_green", "scavenger_mob_purple", "scavenger_old_book",
            "scavenger_pottery_shard", "scavenger_red_scroll", "scavenger_ripped_page", "scavenger_sack", "scavenger_saddle_bag",
            "scavenger_skeleton_bone_shard", "scavenger_skeleton_ribcage", "scavenger_skeleton_skull", "scavenger_skeleton_wishbone",
            "scavenger_spider_soul_charm", "scavenger_spider_webbing_spool", "scavenger_wizard_wand", "scavenger_zombie_arm",
            "scavenger_zombie_blood_vial", "scavenger_zombie_brain")
            .<Item>map(name -> register(new BasicScavengerItem(id(name)))).toList();

    /** The scavenger hunt item of that id path (one of SCAVENGER_ITEMS). */
    public static Item scavengerItem(String name) {
        // SCAVENGER_ITEMS is built by a stream whose map step calls register, so its 27 items join
        // ITEMS during initialization just like the fields, and Stream.toList yields a list that
        // cannot be modified. This method rebuilds the full id from the bare path and scans that
        // list in order. For example, scavengerItem("scavenger_goblet") builds
        // id("scavenger_goblet") and returns the item whose registry name equals it.
        ResourceLocation id = id(name);
        // id is never null here, so an item without a registry name simply fails the comparison. A
        // path with no match, such as "goblet" without its prefix, ends in
        // IllegalArgumentException rather than null. Each call is a linear scan of the 27 entries.
        return SCAVENGER_ITEMS.stream().filter(item -> id.equals(item.getRegistryName())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no scavenger item " + id));
    }

    /**
     * The one place in this class that turns a path into a ResourceLocation. Item constructors,
     * tag keys and scavengerItem all go through VaultMod.id, so the ids they produce match.
     */
    private static ResourceLocation id(String name) {
        return VaultMod.id(name);
    }

    /** Items whose class does not name its id get the one from their constructor argument. */
    private static <T extends Item> T register(T item) {
        // Only records the item: no registry call happens here, so the game sees the item only
        // when registerItems runs. Returning the argument lets each field initializer register and
        // assign in one expression.
        ITEMS.add(item);
        return item;
    }

    /**
     * Runs on the mod event bus chosen in the class annotation. EventBusSubscriber registers the
     * class itself rather than an instance, so the handler has to be static.
     */
    @SubscribeEvent
    public static void registerItems(RegistryEvent.Register<Item> event) {
        // Registers in ITEMS order, which is declaration order with the scavenger items last.
        for (Item item : ITEMS) {
            event.getRegistry().register(item);
        }
        // The block items of ModBlocks and then ModDecorativeBlocks go to the same registry event
        // after the mod's own items; which items those methods add is decided in their classes.
        ModBlocks.registerBlockItems(event);
        ModDecorativeBlocks.registerBlockItems(event);
    }
}
