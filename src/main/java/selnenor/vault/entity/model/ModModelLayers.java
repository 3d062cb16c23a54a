/*
 * Holds the fixed set of model layer keys for the mod's custom entity and block models. Each key
 * is a ModelLayerLocation built from the value VaultMod.id returns for a lowercase name, plus a
 * layer name, which is "main" for all but two keys. The keys are created once when the class
 * initializes and hold no other state; nothing here registers or bakes a model. Code elsewhere
 * must register a layer definition under a key and then ask the entity model set for that same
 * key, and vanilla's model set throws when asked for a layer that has no registered definition.
 */
package selnenor.vault.entity.model;

import selnenor.vault.VaultMod;

import net.minecraft.client.model.geom.ModelLayerLocation;

/**
 * A holder of public static constants only, with no instance fields or methods. Renaming a
 * constant breaks callers at compile time, but changing one of its strings compiles fine and only
 * fails when that layer is looked up at runtime.
 */
public class ModModelLayers {

    /**
     * FIGHTER carries no tier; only tiers 3, 4 and 5 get keys of their own further down. So there
     * is no fighter key for tiers 0 to 2 anywhere in this class, and any code choosing a key by
     * tier has to handle those tiers without one.
     */
    public static final ModelLayerLocation FIGHTER = new ModelLayerLocation(VaultMod.id("fighter"), "main");
    public static final ModelLayerLocation ETERNAL = new ModelLayerLocation(VaultMod.id("eternal"), "main");

    /**
     * These five keys each use a distinct name with the single layer "main". A ModelLayerLocation
     * compares equal only when both its name and its layer match, so each of them needs its own
     * registered definition.
     */
    public static final ModelLayerLocation EYESORE = new ModelLayerLocation(VaultMod.id("eyesore"), "main");
    public static final ModelLayerLocation EYESTALK = new ModelLayerLocation(VaultMod.id("eyestalk"), "main");
    public static final ModelLayerLocation STATUE = new ModelLayerLocation(VaultMod.id("statue"), "main");
    public static final ModelLayerLocation TREASURE_GOBLIN = new ModelLayerLocation(VaultMod.id("treasure_goblin"), "main");
    public static final ModelLayerLocation DRAGON_TREASURE_GOBLIN = new ModelLayerLocation(VaultMod.id("dragon_treasure_goblin"), "main");

    /**
     * In these keys the tier comes last in both the constant and its string, so FIGHTER_T3 maps to
     * "fighter_t3". The cave skeleton keys near the end use a different order and need a closer
     * look.
     */
    public static final ModelLayerLocation FIGHTER_T3 = new ModelLayerLocation(VaultMod.id("fighter_t3"), "main");
    public static final ModelLayerLocation FIGHTER_T4 = new ModelLayerLocation(VaultMod.id("fighter_t4"), "main");
    public static final ModelLayerLocation FIGHTER_T5 = new ModelLayerLocation(VaultMod.id("fighter_t5"), "main");

    public static final ModelLayerLocation WINTER_WOLF = new ModelLayerLocation(VaultMod.id("winter_wolf"), "main");
    public static final ModelLayerLocation SHIVER = new ModelLayerLocation(VaultMod.id("shiver"), "main");
    public static final ModelLayerLocation SWAMP_ZOMBIE = new ModelLayerLocation(VaultMod.id("swamp_zombie"), "main");
    public static final ModelLayerLocation VAULT_DOOD = new ModelLayerLocation(VaultMod.id("vault_dood"), "main");
    public static final ModelLayerLocation YETI = new ModelLayerLocation(VaultMod.id("yeti"), "main");
    public static final ModelLayerLocation GRINCH = new ModelLayerLocation(VaultMod.id("grinch"), "main");
    public static final ModelLayerLocation ELITE_ZOMBIE = new ModelLayerLocation(VaultMod.id("elite_zombie"), "main");
    public static final ModelLayerLocation ELITE_HUSK = new ModelLayerLocation(VaultMod.id("elite_husk"), "main");
    public static final ModelLayerLocation ELITE_DROWNED = new ModelLayerLocation(VaultMod.id("elite_drowned"), "main");
    /**
     * These two keys reuse the name "elite_drowned" from ELITE_DROWNED and differ from it only by
     * layer. That yields three distinct keys: (elite_drowned, main), (elite_drowned, inner_armor)
     * and (elite_drowned, outer_armor). Changing either layer string to "main" would make it equal
     * to ELITE_DROWNED, and both would then resolve to one registered definition.
     */
    public static final ModelLayerLocation ELITE_DROWNED_INNER_ARMOR = new ModelLayerLocation(VaultMod.id("elite_drowned"), "inner_armor");
    public static final ModelLayerLocation ELITE_DROWNED_OUTER_ARMOR = new ModelLayerLocation(VaultMod.id("elite_drowned"), "outer_armor");
    public static final ModelLayerLocation ELITE_SPIDER = new ModelLayerLocation(VaultMod.id("elite_spider"), "main");
    public static final ModelLayerLocation ELITE_SKELETON = new ModelLayerLocation(VaultMod.id("elite_skeleton"), "main");
    public static final ModelLayerLocation ELITE_STRAY = new ModelLayerLocation(VaultMod.id("elite_stray"), "main");
    public static final ModelLayerLocation ELITE_WITHER_SKELETON = new ModelLayerLocation(VaultMod.id("elite_wither_skeleton"), "main");
    /**
     * Among the elite keys, the enderman one names an ornament and not the whole mob, unlike its
     * neighbours, which are named after the mob alone.
     */
    public static final ModelLayerLocation ELITE_ENDERMAN_ORNAMENT = new ModelLayerLocation(VaultMod.id("elite_enderman_ornament"), "main");
    public static final ModelLayerLocation ENDERVEX = new ModelLayerLocation(VaultMod.id("endervex"), "main");
    public static final ModelLayerLocation RAISED_ZOMBIE_CHICKEN = new ModelLayerLocation(VaultMod.id("raised_zombie_chicken"), "main");
    public static final ModelLayerLocation PIRATE_GUARDIAN_BRUISER = new ModelLayerLocation(VaultMod.id("pirate_guardian_bruiser"), "main");
    public static final ModelLayerLocation PIRATE_GUARDIAN_ARBALIST = new ModelLayerLocation(VaultMod.id("pirate_guardian_arbalist"), "main");
    public static final ModelLayerLocation BUTCHER_GUARDIAN_BRUISER = new ModelLayerLocation(VaultMod.id("butcher_guardian_bruiser"), "main");
    public static final ModelLayerLocation BUTCHER_GUARDIAN_ARBALIST = new ModelLayerLocation(VaultMod.id("butcher_guardian_arbalist"), "main");
    public static final ModelLayerLocation PUZZLE_GUARDIAN_BRUISER = new ModelLayerLocation(VaultMod.id("puzzle_guardian_bruiser"), "main");
    public static final ModelLayerLocation PUZZLE_GUARDIAN_ARBALIST = new ModelLayerLocation(VaultMod.id("puzzle_guardian_arbalist"), "main");
    /**
     * Skeleton pirates have one key per tier from 0 to 5, six in all, with the tier as a prefix in
     * both the constant and the string. For example, tier 4 maps to T4_SKELETON_PIRATE and
     * "t4_skeleton_pirate".
     */
    public static final ModelLayerLocation T0_SKELETON_PIRATE = new ModelLayerLocation(VaultMod.id("t0_skeleton_pirate"), "main");
    public static final ModelLayerLocation T1_SKELETON_PIRATE = new ModelLayerLocation(VaultMod.id("t1_skeleton_pirate"), "main");
    public static final ModelLayerLocation T2_SKELETON_PIRATE = new ModelLayerLocation(VaultMod.id("t2_skeleton_pirate"), "main");
    public static final ModelLayerLocation T3_SKELETON_PIRATE = new ModelLayerLocation(VaultMod.id("t3_skeleton_pirate"), "main");
    public static final ModelLayerLocation T4_SKELETON_PIRATE = new ModelLayerLocation(VaultMod.id("t4_skeleton_pirate"), "main");
    public static final ModelLayerLocation T5_SKELETON_PIRATE = new ModelLayerLocation(VaultMod.id("t5_skeleton_pirate"), "main");

    /**
     * Like the pirates, winterwalkers cover every tier from 0 to 5, as do the overgrown zombie,
     * miner zombie, blood skeleton and mushroom keys below.
     */
    public static final ModelLayerLocation T0_WINTERWALKER = new ModelLayerLocation(VaultMod.id("t0_winterwalker"), "main");
    public static final ModelLayerLocation T1_WINTERWALKER = new ModelLayerLocation(VaultMod.id("t1_winterwalker"), "main");
    public static final ModelLayerLocation T2_WINTERWALKER = new ModelLayerLocation(VaultMod.id("t2_winterwalker"), "main");
    public static final ModelLayerLocation T3_WINTERWALKER = new ModelLayerLocation(VaultMod.id("t3_winterwalker"), "main");
    public static final ModelLayerLocation T4_WINTERWALKER = new ModelLayerLocation(VaultMod.id("t4_winterwalker"), "main");
    public static final ModelLayerLocation T5_WINTERWALKER = new ModelLayerLocation(VaultMod.id("t5_winterwalker"), "main");

    public static final ModelLayerLocation T0_OVERGROWN_ZOMBIE = new ModelLayerLocation(VaultMod.id("t0_overgrown_zombie"), "main");
    public static final ModelLayerLocation T1_OVERGROWN_ZOMBIE = new ModelLayerLocation(VaultMod.id("t1_overgrown_zombie"), "main");
    public static final ModelLayerLocation T2_OVERGROWN_ZOMBIE = new ModelLayerLocation(VaultMod.id("t2_overgrown_zombie"), "main");
    public static final ModelLayerLocation T3_OVERGROWN_ZOMBIE = new ModelLayerLocation(VaultMod.id("t3_overgrown_zombie"), "main");
    public static final ModelLayerLocation T4_OVERGROWN_ZOMBIE = new ModelLayerLocation(VaultMod.id("t4_overgrown_zombie"), "main");
    public static final ModelLayerLocation T5_OVERGROWN_ZOMBIE = new ModelLayerLocation(VaultMod.id("t5_overgrown_zombie"), "main");

    /**
     * Overgrown woodmen stop at tier 2, so a tier 3 to 5 woodman has no key in this class. The
     * mummy keys have the same 0 to 2 range.
     */
    public static final ModelLayerLocation T0_OVERGROWN_WOODMAN = new ModelLayerLocation(VaultMod.id("t0_overgrown_woodman"), "main");
    public static final ModelLayerLocation T1_OVERGROWN_WOODMAN = new ModelLayerLocation(VaultMod.id("t1_overgrown_woodman"), "main");
    public static final ModelLayerLocation T2_OVERGROWN_WOODMAN = new ModelLayerLocation(VaultMod.id("t2_overgrown_woodman"), "main");

    public static final ModelLayerLocation T0_MINER_ZOMBIE = new ModelLayerLocation(VaultMod.id("t0_miner_zombie"), "main");
    public static final ModelLayerLocation T1_MINER_ZOMBIE = new ModelLayerLocation(VaultMod.id("t1_miner_zombie"), "main");
    public static final ModelLayerLocation T2_MINER_ZOMBIE = new ModelLayerLocation(VaultMod.id("t2_miner_zombie"), "main");
    public static final ModelLayerLocation T3_MINER_ZOMBIE = new ModelLayerLocation(VaultMod.id("t3_miner_zombie"), "main");
    public static final ModelLayerLocation T4_MINER_ZOMBIE = new ModelLayerLocation(VaultMod.id("t4_miner_zombie"), "main");
    public static final ModelLayerLocation T5_MINER_ZOMBIE = new ModelLayerLocation(VaultMod.id("t5_miner_zombie"), "main");

    /**
     * Blood horde keys start at tier 1: there is no T0_BLOOD_HORDE. A tier-indexed lookup over 0
     * to 5 therefore finds five keys here, not six.
     */
    public static final ModelLayerLocation T1_BLOOD_HORDE = new ModelLayerLocation(VaultMod.id("t1_blood_horde"), "main");
    public static final ModelLayerLocation T2_BLOOD_HORDE = new ModelLayerLocation(VaultMod.id("t2_blood_horde"), "main");
    public static final ModelLayerLocation T3_BLOOD_HORDE = new ModelLayerLocation(VaultMod.id("t3_blood_horde"), "main");
    public static final ModelLayerLocation T4_BLOOD_HORDE = new ModelLayerLocation(VaultMod.id("t4_blood_horde"), "main");
    public static final ModelLayerLocation T5_BLOOD_HORDE = new ModelLayerLocation(VaultMod.id("t5_blood_horde"), "main");

    /**
     * The blood tank, silverfish and slime keys carry no tier at all and stand beside the tiered
     * blood families.
     */
    public static final ModelLayerLocation BLOOD_TANK = new ModelLayerLocation(VaultMod.id("blood_tank"), "main");

    public static final ModelLayerLocation T0_BLOOD_SKELETON = new ModelLayerLocation(VaultMod.id("t0_blood_skeleton"), "main");
    public static final ModelLayerLocation T1_BLOOD_SKELETON = new ModelLayerLocation(VaultMod.id("t1_blood_skeleton"), "main");
    public static final ModelLayerLocation T2_BLOOD_SKELETON = new ModelLayerLocation(VaultMod.id("t2_blood_skeleton"), "main");
    public static final ModelLayerLocation T3_BLOOD_SKELETON = new ModelLayerLocation(VaultMod.id("t3_blood_skeleton"), "main");
    public static final ModelLayerLocation T4_BLOOD_SKELETON = new ModelLayerLocation(VaultMod.id("t4_blood_skeleton"), "main");
    public static final ModelLayerLocation T5_BLOOD_SKELETON = new ModelLayerLocation(VaultMod.id("t5_blood_skeleton"), "main");

    public static final ModelLayerLocation BLOOD_SILVERFISH = new ModelLayerLocation(VaultMod.id("blood_silverfish"), "main");
    public static final ModelLayerLocation BLOOD_SLIME = new ModelLayerLocation(VaultMod.id("blood_slime"), "main");

    public static final ModelLayerLocation T0_MUSHROOM = new ModelLayerLocation(VaultMod.id("t0_mushroom"), "main");
    public static final ModelLayerLocation T1_MUSHROOM = new ModelLayerLocation(VaultMod.id("t1_mushroom"), "main");
    public static final ModelLayerLocation T2_MUSHROOM = new ModelLayerLocation(VaultMod.id("t2_mushroom"), "main");
    public static final ModelLayerLocation T3_MUSHROOM = new ModelLayerLocation(VaultMod.id("t3_mushroom"), "main");
    public static final ModelLayerLocation T4_MUSHROOM = new ModelLayerLocation(VaultMod.id("t4_mushroom"), "main");
    public static final ModelLayerLocation T5_MUSHROOM = new ModelLayerLocation(VaultMod.id("t5_mushroom"), "main");

    /**
     * Each of these two keys is separate from the tiered mushroom keys and has its own model name.
     */
    public static final ModelLayerLocation DEATHCAP = new ModelLayerLocation(VaultMod.id("deathcap"), "main");
    public static final ModelLayerLocation SMOLCAP = new ModelLayerLocation(VaultMod.id("smolcap"), "main");

    public static final ModelLayerLocation T0_MUMMY = new ModelLayerLocation(VaultMod.id("t0_mummy"), "main");
    public static final ModelLayerLocation T1_MUMMY = new ModelLayerLocation(VaultMod.id("t1_mummy"), "main");
    public static final ModelLayerLocation T2_MUMMY = new ModelLayerLocation(VaultMod.id("t2_mummy"), "main");

    /**
     * Each deep dark key is untiered and has its own model name, so each mob in the group needs
     * its own definition.
     */
    public static final ModelLayerLocation DEEP_DARK_ZOMBIE = new ModelLayerLocation(VaultMod.id("deep_dark_zombie"), "main");
    public static final ModelLayerLocation DEEP_DARK_SKELETON = new ModelLayerLocation(VaultMod.id("deep_dark_skeleton"), "main");
    public static final ModelLayerLocation DEEP_DARK_PIGLIN = new ModelLayerLocation(VaultMod.id("deep_dark_piglin"), "main");
    public static final ModelLayerLocation DEEP_DARK_SILVERFISH = new ModelLayerLocation(VaultMod.id("deep_dark_silverfish"), "main");
    public static final ModelLayerLocation DEEP_DARK_HORROR = new ModelLayerLocation(VaultMod.id("deep_dark_horror"), "main");
    public static final ModelLayerLocation DEEP_DARK_WITCH = new ModelLayerLocation(VaultMod.id("deep_dark_witch"), "main");

    /**
     * Tier 2 has keys only for the husk, creeper and enderman. Tier 3 also covers the drowned,
     * skeleton, stray, wither skeleton, piglin and zombie, so a mob with a tier 3 key may have no
     * tier 2 key.
     */
    public static final ModelLayerLocation T2_HUSK = new ModelLayerLocation(VaultMod.id("t2_husk"), "main");
    public static final ModelLayerLocation T2_CREEPER = new ModelLayerLocation(VaultMod.id("t2_creeper"), "main");
    public static final ModelLayerLocation T2_ENDERMAN = new ModelLayerLocation(VaultMod.id("t2_enderman"), "main");

    public static final ModelLayerLocation T3_CREEPER = new ModelLayerLocation(VaultMod.id("t3_creeper"), "main");
    public static final ModelLayerLocation T3_DROWNED = new ModelLayerLocation(VaultMod.id("t3_drowned"), "main");
    public static final ModelLayerLocation T3_ENDERMAN = new ModelLayerLocation(VaultMod.id("t3_enderman"), "main");
    public static final ModelLayerLocation T3_HUSK = new ModelLayerLocation(VaultMod.id("t3_husk"), "main");
    public static final ModelLayerLocation T3_SKELETON = new ModelLayerLocation(VaultMod.id("t3_skeleton"), "main");
    public static final ModelLayerLocation T3_STRAY = new ModelLayerLocation(VaultMod.id("t3_stray"), "main");
    public static final ModelLayerLocation T3_WITHER_SKELETON = new ModelLayerLocation(VaultMod.id("t3_wither_skeleton"), "main");
    public static final ModelLayerLocation T3_PIGLIN = new ModelLayerLocation(VaultMod.id("t3_piglin"), "main");
    public static final ModelLayerLocation T3_ZOMBIE = new ModelLayerLocation(VaultMod.id("t3_zombie"), "main");

    public static final ModelLayerLocation VAULT_SPIDER_BABY = new ModelLayerLocation(VaultMod.id("vault_spider_baby"), "main");

    /**
     * These two golem keys are separate names, each with layer "main", and they share nothing with
     * the block keys that follow.
     */
    public static final ModelLayerLocation ANCIENT_COPPER_GOLEM = new ModelLayerLocation(VaultMod.id("ancient_copper_golem"), "main");
    public static final ModelLayerLocation NECROMANCY_GOLEM = new ModelLayerLocation(VaultMod.id("necromancy_golem"), "main");

    /**
     * The eye, wind and cage for the angel block are three separate model names, each on "main",
     * not three layers of one name as with the elite drowned armor. Each therefore needs its own
     * definition. The conduit block keys follow the same pattern, and the spectator block has only
     * an eye key.
     */
    public static final ModelLayerLocation ANGEL_BLOCK_EYE = new ModelLayerLocation(VaultMod.id("angel_block_eye"), "main");
    public static final ModelLayerLocation ANGEL_BLOCK_WIND = new ModelLayerLocation(VaultMod.id("angel_block_wind"), "main");
    public static final ModelLayerLocation ANGEL_BLOCK_CAGE = new ModelLayerLocation(VaultMod.id("angel_block_cage"), "main");

    public static final ModelLayerLocation ANCIENT_COPPER_CONDUIT_BLOCK_EYE = new ModelLayerLocation(VaultMod.id("ancient_copper_conduit_block_eye"), "main");
    public static final ModelLayerLocation ANCIENT_COPPER_CONDUIT_BLOCK_WIND = new ModelLayerLocation(VaultMod.id("ancient_copper_conduit_block_wind"), "main");
    public static final ModelLayerLocation ANCIENT_COPPER_CONDUIT_BLOCK_CAGE = new ModelLayerLocation(VaultMod.id("ancient_copper_conduit_block_cage"), "main");

    public static final ModelLayerLocation SPECTATOR_BLOCK_EYE = new ModelLayerLocation(VaultMod.id("spectator_block_eye"), "main");

    public static final ModelLayerLocation PLASTIC_ZOMBIE = new ModelLayerLocation(VaultMod.id("plastic_zombie"), "main");
    public static final ModelLayerLocation PLASTIC_SKELETON = new ModelLayerLocation(VaultMod.id("plastic_skeleton"), "main");
    /**
     * This is the only plastic key whose tier is written out as "tier_4" at the end, so it sits
     * outside both the plain plastic names and the T-prefixed cel keys below.
     */
    public static final ModelLayerLocation PLASTIC_SKELETON_TIER_4 = new ModelLayerLocation(VaultMod.id("plastic_skeleton_tier_4"), "main");
    public static final ModelLayerLocation PLASTIC_SLIME = new ModelLayerLocation(VaultMod.id("plastic_slime"), "main");
    /**
     * The outer slime part gets its own name, "plastic_slime_outer", with layer "main". It is not
     * an "outer" layer on "plastic_slime", so the two resolve to unrelated definitions.
     */
    public static final ModelLayerLocation PLASTIC_SLIME_OUTER = new ModelLayerLocation(VaultMod.id("plastic_slime_outer"), "main");
    public static final ModelLayerLocation PLASTIC_CREEPER = new ModelLayerLocation(VaultMod.id("plastic_creeper"), "main");
    public static final ModelLayerLocation PLASTIC_TANK = new ModelLayerLocation(VaultMod.id("plastic_tank"), "main");
    /**
     * The plastic skeleton cel keys cover tiers 1 to 3 only, with the tier as a prefix in both the
     * constant and the string.
     */
    public static final ModelLayerLocation T1_PLASTIC_SKELETON_CEL = new ModelLayerLocation(VaultMod.id("t1_plastic_skeleton_cel"), "main");
    public static final ModelLayerLocation T2_PLASTIC_SKELETON_CEL = new ModelLayerLocation(VaultMod.id("t2_plastic_skeleton_cel"), "main");
    public static final ModelLayerLocation T3_PLASTIC_SKELETON_CEL = new ModelLayerLocation(VaultMod.id("t3_plastic_skeleton_cel"), "main");

    /**
     * Here the constant puts the tier first, but the string puts it last: T0_CAVE_SKELETON maps to
     * "cave_skeleton_t0". Searching for "t0_cave_skeleton" finds nothing, and renaming the string
     * to match the constant changes which definition and assets the key resolves to.
     */
    public static final ModelLayerLocation T0_CAVE_SKELETON = new ModelLayerLocation(VaultMod.id("cave_skeleton_t0"), "main");
    public static final ModelLayerLocation T1_CAVE_SKELETON = new ModelLayerLocation(VaultMod.id("cave_skeleton_t1"), "main");
    public static final ModelLayerLocation T2_CAVE_SKELETON = new ModelLayerLocation(VaultMod.id("cave_skeleton_t2"), "main");
    public static final ModelLayerLocation T3_CAVE_SKELETON = new ModelLayerLocation(VaultMod.id("cave_skeleton_t3"), "main");
    public static final ModelLayerLocation T4_CAVE_SKELETON = new ModelLayerLocation(VaultMod.id("cave_skeleton_t4"), "main");
    public static final ModelLayerLocation T5_CAVE_SKELETON = new ModelLayerLocation(VaultMod.id("cave_skeleton_t5"), "main");

    /**
     * The two wraith colours are separate model names, each on "main", so they do not share one
     * definition.
     */
    public static final ModelLayerLocation VAULT_WRAITH_YELLOW = new ModelLayerLocation(VaultMod.id("vault_wraith_yellow"), "main");
    public static final ModelLayerLocation VAULT_WRAITH_WHITE = new ModelLayerLocation(VaultMod.id("vault_wraith_white"), "main");

    /**
     * These named keys are each untiered, with a single "main" layer. The three jack keys are
     * separate names, not layers of "jack".
     */
    public static final ModelLayerLocation TOMMY = new ModelLayerLocation(VaultMod.id("tommy"), "main");
    public static final ModelLayerLocation JACK = new ModelLayerLocation(VaultMod.id("jack"), "main");
    public static final ModelLayerLocation JACK_POISON = new ModelLayerLocation(VaultMod.id("jack_poison"), "main");
    public static final ModelLayerLocation JACK_O_WEB = new ModelLayerLocation(VaultMod.id("jack_o_web"), "main");
    public static final ModelLayerLocation GRIMWICK = new ModelLayerLocation(VaultMod.id("grimwick"), "main");
    public static final ModelLayerLocation CRAFTENSTEIN = new ModelLayerLocation(VaultMod.id("craftenstein"), "main");
    public static final ModelLayerLocation BILLY = new ModelLayerLocation(VaultMod.id("billy"), "main");

    /**
     * This key, like the rest, is only built here; a definition must be registered under
     * (rune_boss_shield, main) before anything bakes it.
     */
    public static final ModelLayerLocation RUNE_BOSS_SHIELD = new ModelLayerLocation(VaultMod.id("rune_boss_shield"), "main");

}
