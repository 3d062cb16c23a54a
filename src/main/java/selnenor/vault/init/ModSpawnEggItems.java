/*
 * Builds one spawn egg item per mob at class initialization and registers them all when the item
 * registry event fires. Each constant goes through egg or tiered, which construct a
 * BasicMobEggItem for one entity type or a RandomTierMobEggItem for a list of types. Both pass
 * through add, which records the item in EGGS. Entity types are handed over as suppliers, so no
 * ModEntities field is read while these items are constructed; they are read only when an egg
 * invokes a supplier. registerEggs then gives EGGS to the registry in declaration order.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.item.BasicMobEggItem;
import selnenor.vault.item.RandomTierMobEggItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The spawn eggs of the mod's mobs, each under the id made of its field name in lower case. A mob
 * that comes in tiers hatches from its egg at a random one of its tiers (the vault fighter as any
 * of the fighter types); the others hatch as themselves.
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModSpawnEggItems {
    /**
     * Must be declared above the egg constants, since static fields initialize top to bottom.
     * Otherwise add would call add on a null list.
     */
    private static final List<Item> EGGS = new ArrayList<>();

    /**
     * Five suppliers, T1 to T5, with no T0 entry. Each supplier reads its ModEntities field only
     * when called. The two hex ints are passed unchanged as the egg's background and highlight
     * colours.
     */
    public static final Item BLOOD_HORDE_EGG = tiered("blood_horde_egg", List.of(() -> ModEntities.T1_BLOOD_HORDE, () -> ModEntities.T2_BLOOD_HORDE, () -> ModEntities.T3_BLOOD_HORDE, () -> ModEntities.T4_BLOOD_HORDE, () -> ModEntities.T5_BLOOD_HORDE), 0x29A8AE, 0x9D9862);
    /**
     * A single supplier goes to egg. The same lambda form delays reading
     * ModEntities.BLOOD_SILVERFISH until the item asks for it.
     */
    public static final Item BLOOD_SILVERFISH_EGG = egg("blood_silverfish_egg", () -> ModEntities.BLOOD_SILVERFISH, 0x508D82, 0xCAACF9);
    /**
     * Six suppliers, T0 to T5. Tier lists differ in length and starting tier from mob to mob, so
     * each list here is exactly what the tiered egg can choose from.
     */
    public static final Item BLOOD_SKELETON_EGG = tiered("blood_skeleton_egg", List.of(() -> ModEntities.T0_BLOOD_SKELETON, () -> ModEntities.T1_BLOOD_SKELETON, () -> ModEntities.T2_BLOOD_SKELETON, () -> ModEntities.T3_BLOOD_SKELETON, () -> ModEntities.T4_BLOOD_SKELETON, () -> ModEntities.T5_BLOOD_SKELETON), 0x4003E2, 0xB66B94);
    public static final Item BLOOD_TANK_EGG = egg("blood_tank_egg", () -> ModEntities.BLOOD_TANK, 0xDB8AEE, 0xDD13B1);
    public static final Item CAVE_SKELETON_EGG = tiered("cave_skeleton_egg", List.of(() -> ModEntities.T0_CAVE_SKELETON, () -> ModEntities.T1_CAVE_SKELETON, () -> ModEntities.T2_CAVE_SKELETON, () -> ModEntities.T3_CAVE_SKELETON, () -> ModEntities.T4_CAVE_SKELETON, () -> ModEntities.T5_CAVE_SKELETON), 0x9FC5F8, 0x2D5DAC);
    public static final Item CRAB_EGG = egg("crab_egg", () -> ModEntities.CRAB, 0xCE2D5C, 0xA20BDC);
    public static final Item DEATHCAP_EGG = egg("deathcap_egg", () -> ModEntities.DEATHCAP, 0xFDDA84, 0x411842);
    public static final Item DEEP_DARK_HORROR_EGG = egg("deep_dark_horror_egg", () -> ModEntities.DEEP_DARK_HORROR, 0x934034, 0xB3BB00);
    public static final Item DEEP_DARK_PIGLIN_EGG = egg("deep_dark_piglin_egg", () -> ModEntities.DEEP_DARK_PIGLIN, 0xBEAD2E, 0x3EBE61);
    public static final Item DEEP_DARK_SKELETON_EGG = egg("deep_dark_skeleton_egg", () -> ModEntities.DEEP_DARK_SKELETON, 0xA42091, 0x62381F);
    public static final Item DEEP_DARK_ZOMBIE_EGG = egg("deep_dark_zombie_egg", () -> ModEntities.DEEP_DARK_ZOMBIE, 0x88B923, 0x071B17);
    /**
     * Three tiers, T1 to T3. List.of gives an immutable list that rejects nulls, but the suppliers
     * themselves are never null even if a field they read is.
     */
    public static final Item DROWNED_EGG = tiered("drowned_egg", List.of(() -> ModEntities.T1_DROWNED, () -> ModEntities.T2_DROWNED, () -> ModEntities.T3_DROWNED), 0xEFD748, 0x979733);
    public static final Item DUNGEON_BLACK_WIDOW_SPIDER_EGG = egg("dungeon_black_widow_spider_egg", () -> ModEntities.DUNGEON_BLACK_WIDOW_SPIDER, 0x7094C8, 0x2E318F);
    public static final Item DUNGEON_PIGLIN_BRUTE_EGG = egg("dungeon_piglin_brute_egg", () -> ModEntities.DUNGEON_PIGLIN_BRUTE, 0x87BD13, 0xAA45FC);
    public static final Item DUNGEON_PIGLIN_EGG = egg("dungeon_piglin_egg", () -> ModEntities.DUNGEON_PIGLIN, 0x7C8025, 0x88717B);
    public static final Item DUNGEON_PILLAGER_EGG = egg("dungeon_pillager_egg", () -> ModEntities.DUNGEON_PILLAGER, 0xEC92B7, 0xF27B7F);
    public static final Item DUNGEON_SKELETON_EGG = egg("dungeon_skeleton_egg", () -> ModEntities.DUNGEON_SKELETON, 0x11A164, 0x890780);
    public static final Item DUNGEON_SPIDER_EGG = egg("dungeon_spider_egg", () -> ModEntities.DUNGEON_SPIDER, 0x240D75, 0x5E92EA);
    public static final Item DUNGEON_VINDICATOR_EGG = egg("dungeon_vindicator_egg", () -> ModEntities.DUNGEON_VINDICATOR, 0xB0838A, 0x1B426B);
    public static final Item ENDERMAN_EGG = tiered("enderman_egg", List.of(() -> ModEntities.T1_ENDERMAN, () -> ModEntities.T2_ENDERMAN, () -> ModEntities.T3_ENDERMAN), 0x974F19, 0x17D22F);
    public static final Item HUSK_EGG = tiered("husk_egg", List.of(() -> ModEntities.T1_HUSK, () -> ModEntities.T2_HUSK, () -> ModEntities.T3_HUSK), 0x078ACC, 0xC55EBC);
    public static final Item LEVISHROOM_EGG = egg("levishroom_egg", () -> ModEntities.LEVISHROOM, 0xF2E432, 0xF6B8FB);
    public static final Item MINER_ZOMBIE_EGG = tiered("miner_zombie_egg", List.of(() -> ModEntities.T0_MINER_ZOMBIE, () -> ModEntities.T1_MINER_ZOMBIE, () -> ModEntities.T2_MINER_ZOMBIE, () -> ModEntities.T3_MINER_ZOMBIE, () -> ModEntities.T4_MINER_ZOMBIE, () -> ModEntities.T5_MINER_ZOMBIE), 0x9D63C5, 0xD68B35);
    /**
     * T0 to T2 only, so this egg can give three types.
     */
    public static final Item MUMMY_EGG = tiered("mummy_egg", List.of(() -> ModEntities.T0_MUMMY, () -> ModEntities.T1_MUMMY, () -> ModEntities.T2_MUMMY), 0xE014B2, 0xDE24AE);
    public static final Item MUSHROOM_EGG = tiered("mushroom_egg", List.of(() -> ModEntities.T0_MUSHROOM, () -> ModEntities.T1_MUSHROOM, () -> ModEntities.T2_MUSHROOM, () -> ModEntities.T3_MUSHROOM, () -> ModEntities.T4_MUSHROOM, () -> ModEntities.T5_MUSHROOM), 0x8642EE, 0xB505EE);
    public static final Item OVERGROWN_TANK_EGG = egg("overgrown_tank_egg", () -> ModEntities.OVERGROWN_TANK, 0x6DA53E, 0x1E1453);
    public static final Item OVERGROWN_WOODMAN_EGG = tiered("overgrown_woodman_egg", List.of(() -> ModEntities.T0_OVERGROWN_WOODMAN, () -> ModEntities.T1_OVERGROWN_WOODMAN, () -> ModEntities.T2_OVERGROWN_WOODMAN), 0x837C1A, 0xF7AAB9);
    public static final Item OVERGROWN_ZOMBIE_EGG = tiered("overgrown_zombie_egg", List.of(() -> ModEntities.T0_OVERGROWN_ZOMBIE, () -> ModEntities.T1_OVERGROWN_ZOMBIE, () -> ModEntities.T2_OVERGROWN_ZOMBIE, () -> ModEntities.T3_OVERGROWN_ZOMBIE, () -> ModEntities.T4_OVERGROWN_ZOMBIE, () -> ModEntities.T5_OVERGROWN_ZOMBIE), 0xD65E8F, 0x72DEFD);
    public static final Item PIGLIN_EGG = tiered("piglin_egg", List.of(() -> ModEntities.T1_PIGLIN, () -> ModEntities.T2_PIGLIN, () -> ModEntities.T3_PIGLIN), 0x1FA0B4, 0x5F19AB);
    public static final Item PLASTIC_CREEPER_EGG = egg("plastic_creeper_egg", () -> ModEntities.PLASTIC_CREEPER, 0xDA6B97, 0x93649C);
    public static final Item PLASTIC_HORDE_EGG = tiered("plastic_horde_egg", List.of(() -> ModEntities.T0_PLASTIC_HORDE, () -> ModEntities.T1_PLASTIC_HORDE, () -> ModEntities.T2_PLASTIC_HORDE, () -> ModEntities.T3_PLASTIC_HORDE, () -> ModEntities.T4_PLASTIC_HORDE, () -> ModEntities.T5_PLASTIC_HORDE), 0x30F150, 0xBB3802);
    /**
     * Four tiers, T1 to T4, with neither T0 nor T5 listed.
     */
    public static final Item PLASTIC_SKELETON_EGG = tiered("plastic_skeleton_egg", List.of(() -> ModEntities.T1_PLASTIC_SKELETON, () -> ModEntities.T2_PLASTIC_SKELETON, () -> ModEntities.T3_PLASTIC_SKELETON, () -> ModEntities.T4_PLASTIC_SKELETON), 0xDE516B, 0x23E408);
    public static final Item PLASTIC_SLIME_EGG = tiered("plastic_slime_egg", List.of(() -> ModEntities.T1_PLASTIC_SLIME, () -> ModEntities.T2_PLASTIC_SLIME, () -> ModEntities.T3_PLASTIC_SLIME, () -> ModEntities.T4_PLASTIC_SLIME), 0x0AA4D7, 0x9D8028);
    public static final Item PLASTIC_TANK_EGG = egg("plastic_tank_egg", () -> ModEntities.PLASTIC_TANK, 0x1129C1, 0xA88A96);
    public static final Item PLASTIC_VILLAGER_TANK_EGG = egg("plastic_villager_tank_egg", () -> ModEntities.PLASTIC_VILLAGER_TANK, 0x18D6DF, 0xA92B8D);
    public static final Item PLASTIC_ZOMBIE_EGG = tiered("plastic_zombie_egg", List.of(() -> ModEntities.T1_PLASTIC_ZOMBIE, () -> ModEntities.T2_PLASTIC_ZOMBIE, () -> ModEntities.T3_PLASTIC_ZOMBIE, () -> ModEntities.T4_PLASTIC_ZOMBIE), 0x6721B3, 0x2430E3);
    public static final Item SHIVER_EGG = egg("shiver_egg", () -> ModEntities.SHIVER, 0x4D6D3C, 0xA219CB);
    public static final Item SKELETON_PIRATE_EGG = tiered("skeleton_pirate_egg", List.of(() -> ModEntities.T0_SKELETON_PIRATE, () -> ModEntities.T1_SKELETON_PIRATE, () -> ModEntities.T2_SKELETON_PIRATE, () -> ModEntities.T3_SKELETON_PIRATE, () -> ModEntities.T4_SKELETON_PIRATE, () -> ModEntities.T5_SKELETON_PIRATE), 0x1A361A, 0x475726);
    public static final Item SMOLCAP_EGG = egg("smolcap_egg", () -> ModEntities.SMOLCAP, 0xE8B0D7, 0x3E029C);
    public static final Item SWAMP_ZOMBIE_EGG = egg("swamp_zombie_egg", () -> ModEntities.SWAMP_ZOMBIE, 0x2082EE, 0xDBC9A3);
    public static final Item VAULT_BLUE_GUMMY_SOLDIER_EGG = egg("vault_blue_gummy_soldier_egg", () -> ModEntities.VAULT_BLUE_GUMMY_SOLDIER, 0x66AB56, 0xA08231);
    /**
     * The list comes from fighterTypes rather than fixed fields, so its ten entries are indexes
     * into ModEntities.VAULT_FIGHTER_TYPES.
     */
    public static final Item VAULT_FIGHTER_EGG = tiered("vault_fighter_egg", fighterTypes(), 0x65106F, 0x3D0DCF);
    public static final Item VAULT_GREEN_GUMMY_SOLDIER_EGG = egg("vault_green_gummy_soldier_egg", () -> ModEntities.VAULT_GREEN_GUMMY_SOLDIER, 0xE98129, 0x868951);
    public static final Item VAULT_RED_GUMMY_SOLDIER_EGG = egg("vault_red_gummy_soldier_egg", () -> ModEntities.VAULT_RED_GUMMY_SOLDIER, 0x06ECBA, 0xF57B00);
    public static final Item VAULT_WRAITH_WHITE_EGG = egg("vault_wraith_white_egg", () -> ModEntities.VAULT_WRAITH_WHITE, 0x0F60B9, 0x2D8D5B);
    public static final Item VAULT_WRAITH_YELLOW_EGG = egg("vault_wraith_yellow_egg", () -> ModEntities.VAULT_WRAITH_YELLOW, 0x4404A5, 0x34B588);
    public static final Item VAULT_YELLOW_GUMMY_SOLDIER_EGG = egg("vault_yellow_gummy_soldier_egg", () -> ModEntities.VAULT_YELLOW_GUMMY_SOLDIER, 0x09AD85, 0x055D0B);
    public static final Item WINTERWALKER_EGG = tiered("winterwalker_egg", List.of(() -> ModEntities.T0_WINTERWALKER, () -> ModEntities.T1_WINTERWALKER, () -> ModEntities.T2_WINTERWALKER, () -> ModEntities.T3_WINTERWALKER, () -> ModEntities.T4_WINTERWALKER, () -> ModEntities.T5_WINTERWALKER), 0x0C53B8, 0xED3FE1);
    public static final Item WINTER_WOLF_EGG = egg("winter_wolf_egg", () -> ModEntities.WINTER_WOLF, 0x9AEA70, 0x9D6EC1);
    public static final Item WITHER_SKELETON_EGG = tiered("wither_skeleton_egg", List.of(() -> ModEntities.T1_WITHER_SKELETON, () -> ModEntities.T2_WITHER_SKELETON, () -> ModEntities.T3_WITHER_SKELETON), 0xAF21DE, 0xC75588);
    public static final Item YETI_EGG = egg("yeti_egg", () -> ModEntities.YETI, 0x753830, 0x791384);

    /**
     * Builds ten suppliers, for indexes 0 to 9. The supplier for index 3 calls
     * VAULT_FIGHTER_TYPES.get(3) only when it is invoked, so that collection can be filled after
     * this egg is constructed.
     */
    private static List<Supplier<? extends EntityType<? extends Mob>>> fighterTypes() {
        List<Supplier<? extends EntityType<? extends Mob>>> types = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // The loop variable i changes on each pass and cannot be captured by a lambda. Copying
            // it gives every supplier its own fixed index.
            int index = i;
            types.add(() -> ModEntities.VAULT_FIGHTER_TYPES.get(index));
        }
        return types;
    }

    /**
     * Wraps the single-type egg and records it through add. The name is turned into an id by
     * VaultMod.id before construction.
     */
    private static Item egg(String name, Supplier<? extends EntityType<? extends Mob>> type, int background, int highlight) {
        return add(new BasicMobEggItem(VaultMod.id(name), type, background, highlight, properties()));
    }

    /**
     * Same as egg, but the whole supplier list goes to RandomTierMobEggItem, which picks among the
     * tiers.
     */
    private static Item tiered(String name, List<Supplier<? extends EntityType<? extends Mob>>> types, int background, int highlight) {
        return add(new RandomTierMobEggItem(VaultMod.id(name), types, background, highlight, properties()));
    }

    /**
     * Creates a new Properties object on every call, so no two eggs share one.
     * ModItems.VAULT_MOD_GROUP is read here during this class's initialization and passed through
     * m_41491_.
     */
    private static Item.Properties properties() {
        return new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP);
    }

    /**
     * Returns its argument so that the constant declarations can assign the result directly while
     * EGGS collects the same instance.
     */
    private static Item add(Item egg) {
        EGGS.add(egg);
        return egg;
    }

    /**
     * Invoking this static method first initializes the class, so every egg constant, and thus
     * EGGS, is complete before the loop runs.
     */
    @SubscribeEvent
    public static void registerEggs(RegistryEvent.Register<Item> event) {
        // Registers each egg instance once, in field declaration order.
        for (Item egg : EGGS) {
            event.getRegistry().register(egg);
        }
    }
}
