/*
 * Creates every SoundEvent of the mod when the class initializes, records each in SOUNDS, and
 * registers them when the sound registry event fires. The static block links numbered variants to
 * their base sound in VARIANT_OF, and vanillaSoundOf reads that map back. Registration also
 * creates and registers one extra event per VesselSoundCue and binds it to that cue. So the cues
 * hold their sounds only after registerSounds has run.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.boss.vessel.VesselSoundCue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.SoundType;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every sound of the mod, one static SoundEvent per sound, each under the id made of its field name
 * in lower case in the the_vault namespace. The options screens read the SoundEvent fields of this
 * class by reflection, so nothing but sounds may be held in static SoundEvent fields here. A sound
 * whose name ends in _1, _2... after a sound of the same stem is a variant of that sound: the flood
 * limiter counts the variants as their base sound.
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModSounds {
    /**
     * Filled by sound() as each field below initializes, and read by registerSounds. It must be
     * declared above those fields; otherwise sound() would add to a null list and class
     * initialization would throw.
     */
    private static final List<SoundEvent> SOUNDS = new ArrayList<>();
    /**
     * Maps a variant event to its base event. Only the entries added in the static block exist, so
     * naming a field with a number suffix does not make it a variant by itself.
     */
    private static final Map<SoundEvent, SoundEvent> VARIANT_OF = new HashMap<>();

    /**
     * Each sound(...) call both creates the event and appends it to SOUNDS. The declaration order
     * here is therefore the order registerSounds registers them in.
     */
    public static final SoundEvent ABILITY_ON_COOLDOWN = sound("ability_on_cooldown");
    public static final SoundEvent AIR_JUMP = sound("air_jump");
    public static final SoundEvent ARENA_HORNS_SFX = sound("arena_horns_sfx");
    public static final SoundEvent ARTIFACT_BOSS_MAGIC_ATTACK = sound("artifact_boss_magic_attack");
    public static final SoundEvent ARTIFACT_BOSS_MAGIC_ATTACK_HIT = sound("artifact_boss_magic_attack_hit");
    public static final SoundEvent ARTISAN_SMITHING = sound("artisan_smithing");
    public static final SoundEvent BONE_STORM_FULL = sound("bone_storm_full");
    public static final SoundEvent BONE_STORM_JOIN = sound("bone_storm_join");
    public static final SoundEvent BONE_STORM_STRIKE = sound("bone_storm_strike");
    public static final SoundEvent BONK_CHARGE = sound("bonk_charge");
    public static final SoundEvent BOOGIE_AMBIENT = sound("boogie_ambient");
    public static final SoundEvent BOOGIE_DEATH = sound("boogie_death");
    public static final SoundEvent BOOGIE_HURT = sound("boogie_hurt");
    public static final SoundEvent BOOSTER_PACK_FAIL_SFX = sound("booster_pack_fail_sfx");
    public static final SoundEvent BOOSTER_PACK_OPEN = sound("booster_pack_open");
    public static final SoundEvent BOOSTER_PACK_SUCCESS_SFX = sound("booster_pack_success_sfx");
    /**
     * BOSS_FIGHT_1 to BOSS_FIGHT_4 have no un-numbered BOSS_FIGHT field and no VARIANT_OF entry.
     * vanillaSoundOf returns each of them unchanged, so they count as four separate sounds.
     */
    public static final SoundEvent BOSS_FIGHT_1 = sound("boss_fight_1");
    public static final SoundEvent BOSS_FIGHT_2 = sound("boss_fight_2");
    public static final SoundEvent BOSS_FIGHT_3 = sound("boss_fight_3");
    public static final SoundEvent BOSS_FIGHT_4 = sound("boss_fight_4");
    public static final SoundEvent BOSS_TP_SFX = sound("boss_tp_sfx");
    public static final SoundEvent BULLY_EXPLOSION = sound("bully_explosion");
    public static final SoundEvent BYE_BYE = sound("bye_bye");
    public static final SoundEvent CANNON_EXPLOSION = sound("cannon_explosion");
    /**
     * The id here is cardboard_box, not the field name in lower case. The CARDBOARD_BOX SoundType
     * below reads this field while the class initializes, so it has to stay declared above that
     * constant or the SoundType would capture null.
     */
    public static final SoundEvent CARDBOARD_BOX_SOUND = sound("cardboard_box");
    public static final SoundEvent CHAOS_CUBE_THROW = sound("chaos_cube_throw");
    public static final SoundEvent CHAOS_CUBE_THROW_CHARGE = sound("chaos_cube_throw_charge");
    public static final SoundEvent CHAOS_MINE_BURST = sound("chaos_mine_burst");
    public static final SoundEvent CHAOS_MINE_FIZZLE = sound("chaos_mine_fizzle");
    public static final SoundEvent CHAOS_MINE_TRIGGER = sound("chaos_mine_trigger");
    public static final SoundEvent COIN_POUCH_SHAKE = sound("coin_pouch_shake");
    /**
     * COIN_PILE_SOUND_TYPE uses this event for two of its sounds. It must remain declared before
     * that constant for the same initialization-order reason.
     */
    public static final SoundEvent COIN_SINGLE_PLACE = sound("coin_single_place");
    public static final SoundEvent CRAB_SHELL_SMASH = sound("crab_shell_smash");
    public static final SoundEvent CRAFTENSTEIN_AMBIENT = sound("craftenstein_ambient");
    public static final SoundEvent CRAFTENSTEIN_DAMAGE = sound("craftenstein_damage");
    public static final SoundEvent CRAFTENSTEIN_DEATH = sound("craftenstein_death");
    public static final SoundEvent CRAFTENSTEIN_STEP = sound("craftenstein_step");
    public static final SoundEvent CRATE_OPEN = sound("crate_open");
    public static final SoundEvent DECK_CAKE = sound("deck_cake");
    public static final SoundEvent DRAGON_GOBLIN_ESCAPE = sound("dragon_goblin_escape");
    /**
     * Base of the three numbered fields that follow. The static block maps each of them to this
     * event.
     */
    public static final SoundEvent DRAGON_GOBLIN_HURT = sound("dragon_goblin_hurt");
    /**
     * Registered as a sound of its own under dragon_goblin_hurt_1. Only vanillaSoundOf folds it
     * into DRAGON_GOBLIN_HURT.
     */
    public static final SoundEvent DRAGON_GOBLIN_HURT_1 = sound("dragon_goblin_hurt_1");
    public static final SoundEvent DRAGON_GOBLIN_HURT_2 = sound("dragon_goblin_hurt_2");
    public static final SoundEvent DRAGON_GOBLIN_HURT_3 = sound("dragon_goblin_hurt_3");
    /**
     * The three barrel-break sounds have no VARIANT_OF entries, so each counts separately in
     * vanillaSoundOf.
     */
    public static final SoundEvent DUNGEON_BARREL_BREAK_EVEN_MORE = sound("dungeon_barrel_break_even_more");
    public static final SoundEvent DUNGEON_BARREL_BREAK_EXTRA = sound("dungeon_barrel_break_extra");
    public static final SoundEvent DUNGEON_BARREL_BREAK_NORMAL = sound("dungeon_barrel_break_normal");
    public static final SoundEvent GEAR_SEAL = sound("gear_seal");
    public static final SoundEvent GHOST_DEATH = sound("ghost_death");
    public static final SoundEvent GHOST_HURT = sound("ghost_hurt");
    public static final SoundEvent GHOST_SCREAM = sound("ghost_scream");
    public static final SoundEvent GLACIAL_SHATTER = sound("glacial_shatter");
    public static final SoundEvent GLASS_CANNON_GROW = sound("glass_cannon_grow");
    public static final SoundEvent GLASS_CANNON_SHATTER = sound("glass_cannon_shatter");
    public static final SoundEvent GLOBE_SPIN = sound("globe_spin");
    public static final SoundEvent GOBLIN_BAIL = sound("goblin_bail");
    public static final SoundEvent GOBLIN_DEATH = sound("goblin_death");
    public static final SoundEvent GOBLIN_HURT = sound("goblin_hurt");
    public static final SoundEvent GOBLIN_IDLE = sound("goblin_idle");
    public static final SoundEvent GREED_NODE_DENIED = sound("greed_node_denied");
    public static final SoundEvent GREED_NODE_LEARN = sound("greed_node_learn");
    public static final SoundEvent GREED_NODE_PLAN = sound("greed_node_plan");
    public static final SoundEvent GREED_NODE_ULTIMATE = sound("greed_node_ultimate");
    public static final SoundEvent GREED_TAXMAN_ARRIVE = sound("greed_taxman_arrive");
    public static final SoundEvent GREED_TAXMAN_DEATH = sound("greed_taxman_death");
    public static final SoundEvent GREED_TAXMAN_HURT = sound("greed_taxman_hurt");
    public static final SoundEvent GREED_TAXMAN_SEAL = sound("greed_taxman_seal");
    public static final SoundEvent GREED_TAXMAN_SLAIN = sound("greed_taxman_slain");
    public static final SoundEvent GREED_TAXMAN_STEAL = sound("greed_taxman_steal");
    public static final SoundEvent GREED_TAXMAN_UNSEAL = sound("greed_taxman_unseal");
    public static final SoundEvent GREED_TAXMAN_WARNING = sound("greed_taxman_warning");
    public static final SoundEvent GREED_TRADER_BLIP = sound("greed_trader_blip");
    public static final SoundEvent GREED_TRADER_IDLE = sound("greed_trader_idle");
    public static final SoundEvent GREED_TRADER_PURCHASE = sound("greed_trader_purchase");
    public static final SoundEvent GREED_TREE_RESPEC = sound("greed_tree_respec");
    public static final SoundEvent GRINCH_DEATH = sound("grinch_death");
    public static final SoundEvent GRINCH_DEATH_SCREAM = sound("grinch_death_scream");
    public static final SoundEvent HEAL = sound("heal");
    public static final SoundEvent ICE_BOLT_ARROW = sound("ice_bolt_arrow");
    public static final SoundEvent ICE_BOLT_SHATTER = sound("ice_bolt_shatter");
    public static final SoundEvent IDENTIFY_COMMON = sound("identify_common");
    public static final SoundEvent IDENTIFY_EPIC = sound("identify_epic");
    public static final SoundEvent IDENTIFY_LEGENDARY = sound("identify_legendary");
    public static final SoundEvent IDENTIFY_OMEGA = sound("identify_omega");
    public static final SoundEvent IDENTIFY_RARE = sound("identify_rare");
    public static final SoundEvent IDENTIFY_REFUSED = sound("identify_refused");
    public static final SoundEvent IDENTIFY_SCRAPPY = sound("identify_scrappy");
    public static final SoundEvent IMBUEMENT_NEGATIVE = sound("imbuement_negative");
    public static final SoundEvent IMBUEMENT_POSITIVE = sound("imbuement_positive");
    public static final SoundEvent ISKALLIUM_BURST = sound("iskallium_burst");
    public static final SoundEvent ISKALLIUM_BURST_SHATTER = sound("iskallium_burst_shatter");
    public static final SoundEvent ISKALLIUM_GROW = sound("iskallium_grow");
    public static final SoundEvent ISKALLIUM_SEED = sound("iskallium_seed");
    public static final SoundEvent JACK_DAMAGE = sound("jack_damage");
    public static final SoundEvent JACK_DEATH = sound("jack_death");
    public static final SoundEvent JACK_STEP = sound("jack_step");
    public static final SoundEvent JAR_TAP = sound("jar_tap");
    public static final SoundEvent JEWEL_CUT_SUCCESS = sound("jewel_cut_success");
    public static final SoundEvent LASER = sound("laser");
    public static final SoundEvent LIFE_TAP = sound("life_tap");
    public static final SoundEvent LIGHTING_BOLT = sound("lighting_bolt");
    public static final SoundEvent MAGNET_ITEM_PICKUP = sound("magnet_item_pickup");
    public static final SoundEvent MAGNET_ORB_PICKUP = sound("magnet_orb_pickup");
    public static final SoundEvent MANA_SHIELD = sound("mana_shield");
    public static final SoundEvent MEGA_JUMP_SFX = sound("mega_jump_sfx");
    public static final SoundEvent METEOR_ARROW_CAST = sound("meteor_arrow_cast");
    public static final SoundEvent METEOR_FALL = sound("meteor_fall");
    public static final SoundEvent METEOR_IMPACT = sound("meteor_impact");
    public static final SoundEvent METEOR_IMPACT_FIRE = sound("meteor_impact_fire");
    public static final SoundEvent METEOR_SHOWER = sound("meteor_shower");
    public static final SoundEvent OBJECTIVE_ITEM_CHIME = sound("objective_item_chime");
    public static final SoundEvent OVERGROWN_ZOMBIE_DEATH = sound("overgrown_zombie_death");
    public static final SoundEvent OVERGROWN_ZOMBIE_HURT = sound("overgrown_zombie_hurt");
    public static final SoundEvent OVERGROWN_ZOMBIE_IDLE = sound("overgrown_zombie_idle");
    public static final SoundEvent OVERGROWN_ZOMBIE_STEP = sound("overgrown_zombie_step");
    public static final SoundEvent PLAGUE_BEARER_RELEASE = sound("plague_bearer_release");
    public static final SoundEvent PLAGUE_BEARER_STORE = sound("plague_bearer_store");
    public static final SoundEvent PORTAL_IGNITE = sound("portal_ignite");
    public static final SoundEvent PUZZLE_COMPLETION_FAIL = sound("puzzle_completion_fail");
    public static final SoundEvent PUZZLE_COMPLETION_MAJOR = sound("puzzle_completion_major");
    public static final SoundEvent PUZZLE_COMPLETION_MINOR = sound("puzzle_completion_minor");
    public static final SoundEvent RAID_BLAST_WAVE = sound("raid_blast_wave");
    public static final SoundEvent RAID_CHAIN_LOCK = sound("raid_chain_lock");
    public static final SoundEvent RAID_GATE_OPEN = sound("raid_gate_open");
    public static final SoundEvent SHIVER_DEATH = sound("shiver_death");
    public static final SoundEvent SHIVER_HURT = sound("shiver_hurt");
    public static final SoundEvent SHIVER_IDLE = sound("shiver_idle");
    public static final SoundEvent SHOCKING_HIT = sound("shocking_hit");
    public static final SoundEvent SKELETON_PIRATE_IDLE = sound("skeleton_pirate_idle");
    public static final SoundEvent SKILL_TREE_LEARN_SFX = sound("skill_tree_learn_sfx");
    public static final SoundEvent SKILL_TREE_UPGRADE_SFX = sound("skill_tree_upgrade_sfx");
    public static final SoundEvent SKYDIVE_LANDING = sound("skydive_landing");
    public static final SoundEvent SLIME_BOUNCE = sound("slime_bounce");
    public static final SoundEvent SMITE = sound("smite");
    public static final SoundEvent SMITE_BOLT = sound("smite_bolt");
    public static final SoundEvent SPRINGBOARD_BOING = sound("springboard_boing");
    public static final SoundEvent SPRINGBOARD_FOLD = sound("springboard_fold");
    public static final SoundEvent SPRINGBOARD_PLACE = sound("springboard_place");
    public static final SoundEvent STATIC_BLOOM_IMPACT = sound("static_bloom_impact");
    public static final SoundEvent STATIC_BLOOM_THUNDER = sound("static_bloom_thunder");
    public static final SoundEvent STONEFALL_LANDING = sound("stonefall_landing");
    public static final SoundEvent STORM_ARROW_CAST = sound("storm_arrow_cast");
    public static final SoundEvent STORM_ARROW_THUNDER = sound("storm_arrow_thunder");
    public static final SoundEvent STUMBLE_RESET = sound("stumble_reset");
    public static final SoundEvent TAILWIND_WHOOSH = sound("tailwind_whoosh");
    public static final SoundEvent TAILWIND_WIND = sound("tailwind_wind");
    public static final SoundEvent TIMER_PANIC_TICK_SFX = sound("timer_panic_tick_sfx");
    public static final SoundEvent TOXIC_VIAL_THROW = sound("toxic_vial_throw");
    public static final SoundEvent UNLUCKY_PRIMED = sound("unlucky_primed");
    public static final SoundEvent UNLUCKY_SPENT = sound("unlucky_spent");
    public static final SoundEvent VAULT_CHEST_EPIC_OPEN = sound("vault_chest_epic_open");
    public static final SoundEvent VAULT_CHEST_OMEGA_OPEN = sound("vault_chest_omega_open");
    public static final SoundEvent VAULT_CHEST_RARE_OPEN = sound("vault_chest_rare_open");
    public static final SoundEvent VAULT_GEM_BREAK = sound("vault_gem_break");
    public static final SoundEvent VAULT_LEVEL_UP_SFX = sound("vault_level_up_sfx");
    public static final SoundEvent VAULT_PORTAL_CLOSE = sound("vault_portal_close");
    public static final SoundEvent VAULT_STASH_OPEN = sound("vault_stash_open");
    /**
     * The stash-open sounds differ by suffix words rather than numbers and have no VARIANT_OF
     * entries. vanillaSoundOf therefore keeps all four distinct.
     */
    public static final SoundEvent VAULT_STASH_OPEN_BASIC = sound("vault_stash_open_basic");
    public static final SoundEvent VAULT_STASH_OPEN_STONE_METAL = sound("vault_stash_open_stone_metal");
    public static final SoundEvent VAULT_STASH_OPEN_WOODEN = sound("vault_stash_open_wooden");
    public static final SoundEvent WALL_GRIP = sound("wall_grip");
    public static final SoundEvent WILD_WEST_SHOOT = sound("wild_west_shoot");
    public static final SoundEvent WILD_WEST_START = sound("wild_west_start");
    public static final SoundEvent WINTERWALKER_DEATH = sound("winterwalker_death");
    public static final SoundEvent WINTERWALKER_HURT = sound("winterwalker_hurt");
    public static final SoundEvent WINTERWALKER_IDLE = sound("winterwalker_idle");
    public static final SoundEvent WINTERWALKER_STEP = sound("winterwalker_step");

    /** The sounds of a cardboard box: its own sound for breaking and placing, the vanilla wood sounds otherwise. */
    public static final SoundType CARDBOARD_BOX = new SoundType(1.0F, 1.0F,
            CARDBOARD_BOX_SOUND, SoundType.f_56736_.m_56776_(), CARDBOARD_BOX_SOUND,
            SoundType.f_56736_.m_56778_(), SoundType.f_56736_.m_56779_());

    /** The sounds of a pile of coins: clinks for placing and hitting, the vanilla metal sounds otherwise. */
    public static final SoundType COIN_PILE_SOUND_TYPE = new SoundType(1.0F, 1.0F,
            SoundType.f_56743_.m_56775_(), SoundType.f_56743_.m_56776_(), COIN_SINGLE_PLACE,
            COIN_SINGLE_PLACE, SoundType.f_56743_.m_56779_());

    static {
        // Static blocks and field initializers run in textual order. This block sits below every
        // field it reads; moved above them, it would map null keys and vanillaSoundOf would never
        // match a variant.
        VARIANT_OF.put(DRAGON_GOBLIN_HURT_1, DRAGON_GOBLIN_HURT);
        VARIANT_OF.put(DRAGON_GOBLIN_HURT_2, DRAGON_GOBLIN_HURT);
        VARIANT_OF.put(DRAGON_GOBLIN_HURT_3, DRAGON_GOBLIN_HURT);
    }

    /**
     * Only constructs the event; the registry name is set later, in registerSounds. Calling this
     * twice with one name yields two separate events with the same id, both appended to SOUNDS.
     */
    private static SoundEvent sound(String name) {
        SoundEvent sound = new SoundEvent(VaultMod.id(name));
        SOUNDS.add(sound);
        return sound;
    }

    /** The sound a variant stands for (itself when it is none), so that variants count as one sound. */
    public static SoundEvent vanillaSoundOf(SoundEvent sound) {
        // DRAGON_GOBLIN_HURT_2 maps to DRAGON_GOBLIN_HURT, while HEAL has no entry and comes back
        // as HEAL. A null argument finds no mapping and returns null.
        return VARIANT_OF.getOrDefault(sound, sound);
    }

    /**
     * This is a static method of ModSounds, so invoking it first initializes the class. SOUNDS
     * therefore already holds every field's event when the loop starts.
     */
    @SubscribeEvent
    public static void registerSounds(RegistryEvent.Register<SoundEvent> event) {
        for (SoundEvent sound : SOUNDS) {
            // The registry name is set only when it is still missing. Forge's registry entries
            // refuse a second setRegistryName, so this lets the loop run on events that already
            // carry a name. The name comes from the value m_11660_ returns.
            if (sound.getRegistryName() == null) {
                sound.setRegistryName(sound.m_11660_());
            }
            // Registered in SOUNDS order, which is the field declaration order above.
            event.getRegistry().register(sound);
        }
        // The Vessel's cues (also played by other boss fights) are bound to their sounds here.
        for (VesselSoundCue cue : VesselSoundCue.values()) {
            // A new event is made for each cue from the cue's own sound name. It is created here,
            // at registration, not at class load, so none exists before this event fires.
            SoundEvent sound = new SoundEvent(VaultMod.id(cue.getSoundName()));
            // Unlike the loop above, there is no null check here. The event was created on the
            // previous line and has no name yet.
            sound.setRegistryName(sound.m_11660_());
            event.getRegistry().register(sound);
            // The cue receives the same instance that was just registered. Until this line runs
            // for a cue, this class has bound nothing to it.
            cue.bind(sound);
        }
    }
}
