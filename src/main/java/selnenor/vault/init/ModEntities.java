/*
 * Builds every entity type of the mod while the class initializes, then hands them to Forge
 * through two mod-bus events. Each field initializer runs in textual order and calls either
 * register or living. register builds a type, names it and appends it to ENTITY_TYPES. living does
 * the same and also records an attribute-builder supplier in ATTRIBUTES. fighterTypes runs first
 * and loops living ten times. Java finishes all of these initializers before either static handler
 * can run, so registerEntityTypes finds the full list, and createAttributes resolves each supplier
 * only when its event arrives.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.EarthSurgeEntity;
import selnenor.vault.entity.boss.AreaOfEffectBossEntity;
import selnenor.vault.entity.boss.ArtifactBossEntity;
import selnenor.vault.entity.boss.BlackWidowBossEntity;
import selnenor.vault.entity.boss.BoogiemanBossEntity;
import selnenor.vault.entity.boss.BossProtectionCatalystEntity;
import selnenor.vault.entity.boss.CatalystInhibitorEntity;
import selnenor.vault.entity.boss.GolemBossEntity;
import selnenor.vault.entity.boss.GolemHandProjectileEntity;
import selnenor.vault.entity.boss.KnightEntity;
import selnenor.vault.entity.boss.MagicProjectileEntity;
import selnenor.vault.entity.boss.RuneBossShieldEntity;
import selnenor.vault.entity.boss.SkeletonGladiatorEntity;
import selnenor.vault.entity.boss.TheVesselEntity;
import selnenor.vault.entity.boss.ThrownCobwebEntity;
import selnenor.vault.entity.boss.attack.gladiator.FallingSkullEntity;
import selnenor.vault.entity.boss.attack.vessel.BlackHoleEntity;
import selnenor.vault.entity.boss.attack.vessel.JavelinEntity;
import selnenor.vault.entity.boss.attack.vessel.StaticBallEntity;
import selnenor.vault.entity.boss.attack.vessel.VesselPhantomEntity;
import selnenor.vault.entity.boss.attack.vessel.VoidRiftEntity;
import selnenor.vault.entity.boss.vessel.VesselAcidOrbEntity;
import selnenor.vault.entity.dummy.TrainingDummyEntity;
import selnenor.vault.entity.entity.AggressiveGoatEntity;
import selnenor.vault.entity.entity.BillyArrowEntity;
import selnenor.vault.entity.entity.BillyEntity;
import selnenor.vault.entity.entity.BoogiemanEntity;
import selnenor.vault.entity.entity.CannonBallEntity;
import selnenor.vault.entity.entity.ChaosMineEntity;
import selnenor.vault.entity.entity.CrabEntity;
import selnenor.vault.entity.entity.DragonTreasureGoblinEntity;
import selnenor.vault.entity.entity.EffectCloudEntity;
import selnenor.vault.entity.entity.EternalEntity;
import selnenor.vault.entity.entity.FallingSootEntity;
import selnenor.vault.entity.entity.FighterEntity;
import selnenor.vault.entity.entity.FloatingGodAltarItemEntity;
import selnenor.vault.entity.entity.FloatingItemEntity;
import selnenor.vault.entity.entity.GreedTraderEntity;
import selnenor.vault.entity.entity.GrinchEntity;
import selnenor.vault.entity.entity.HealerEntity;
import selnenor.vault.entity.entity.GrenadierEntity;
import selnenor.vault.entity.entity.IceBoltEntity;
import selnenor.vault.entity.entity.LightningOrbEntity;
import selnenor.vault.entity.entity.ManaStealerEntity;
import selnenor.vault.entity.entity.MeteorStrikeEntity;
import selnenor.vault.entity.entity.MobGatewayEntity;
import selnenor.vault.entity.entity.MooBloomEntity;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.entity.entity.ReleasingCompanionEntity;
import selnenor.vault.entity.entity.SantaEntity;
import selnenor.vault.entity.entity.ShiverEntity;
import selnenor.vault.entity.entity.SpiritEntity;
import selnenor.vault.entity.entity.SpringboardEntity;
import selnenor.vault.entity.entity.SwampZombieEntity;
import selnenor.vault.entity.entity.TeamTaskScoreboardEntity;
import selnenor.vault.entity.entity.TempleCrateEntity;
import selnenor.vault.entity.entity.TimeBombEntity;
import selnenor.vault.entity.entity.TommyEntity;
import selnenor.vault.entity.entity.ToxicGrenadeEntity;
import selnenor.vault.entity.entity.TreasureGoblinEntity;
import selnenor.vault.entity.entity.VaultDamageNumberEntity;
import selnenor.vault.entity.entity.VaultDecoyEntity;
import selnenor.vault.entity.entity.VaultDecoyProjectile;
import selnenor.vault.entity.entity.VaultFireball;
import selnenor.vault.entity.entity.VaultGrenade;
import selnenor.vault.entity.entity.VaultSpiderBabyEntity;
import selnenor.vault.entity.entity.VaultStormArrow;
import selnenor.vault.entity.entity.VaultStormEntity;
import selnenor.vault.entity.entity.YetiEntity;
import selnenor.vault.entity.entity.elite.EliteEndermanEntity;
import selnenor.vault.entity.entity.elite.EliteHuskEntity;
import selnenor.vault.entity.entity.elite.EliteSkeleton;
import selnenor.vault.entity.entity.elite.EliteSpiderEntity;
import selnenor.vault.entity.entity.elite.EliteStrayEntity;
import selnenor.vault.entity.entity.elite.EliteWitchEntity;
import selnenor.vault.entity.entity.elite.EliteWitherSkeleton;
import selnenor.vault.entity.entity.elite.EliteZombieEntity;
import selnenor.vault.entity.entity.elite.ScarabEntity;
import selnenor.vault.entity.entity.gloom.CraftensteinEntity;
import selnenor.vault.entity.entity.gloom.GloomwingEntity;
import selnenor.vault.entity.entity.gloom.GrimwickEntity;
import selnenor.vault.entity.entity.gloom.JackEntity;
import selnenor.vault.entity.entity.gloom.JackPoisonEntity;
import selnenor.vault.entity.entity.gloom.JackOWebEntity;
import selnenor.vault.entity.entity.greed.acid.AcidBoltEntity;
import selnenor.vault.entity.entity.greed.acid.AcidEnforcerEntity;
import selnenor.vault.entity.entity.greed.acid.AcidFiendEntity;
import selnenor.vault.entity.entity.greed.acid.AcidHunterEntity;
import selnenor.vault.entity.entity.greed.acid.AcidOrbEntity;
import selnenor.vault.entity.entity.greed.acid.AcidPriestEntity;
import selnenor.vault.entity.entity.greed.acid.AcidPursuerEntity;
import selnenor.vault.entity.entity.greed.death.DeathDancerEntity;
import selnenor.vault.entity.entity.greed.death.DeathGuardEntity;
import selnenor.vault.entity.entity.greed.death.DeathInquisitorEntity;
import selnenor.vault.entity.entity.greed.death.DeathKnightEntity;
import selnenor.vault.entity.entity.greed.death.InquisitorProjectileEntity;
import selnenor.vault.entity.entity.guardian.BasicGuardianEntity;
import selnenor.vault.entity.entity.guardian.ButcherGuardianEntity;
import selnenor.vault.entity.entity.guardian.CrystalGuardianEntity;
import selnenor.vault.entity.entity.guardian.PirateGuardianEntity;
import selnenor.vault.entity.entity.guardian.PuzzleGuardianEntity;
import selnenor.vault.entity.entity.guardian.helper.GuardianType;
import selnenor.vault.entity.entity.miner_zombie.Tier0MinerZombieEntity;
import selnenor.vault.entity.entity.miner_zombie.Tier1MinerZombieEntity;
import selnenor.vault.entity.entity.miner_zombie.Tier2MinerZombieEntity;
import selnenor.vault.entity.entity.miner_zombie.Tier3MinerZombieEntity;
import selnenor.vault.entity.entity.miner_zombie.Tier4MinerZombieEntity;
import selnenor.vault.entity.entity.miner_zombie.Tier5MinerZombieEntity;
import selnenor.vault.entity.entity.mummy.MummyEntity;
import selnenor.vault.entity.entity.necromancy.NecromancyGolemEntity;
import selnenor.vault.entity.entity.necromancy.NecromancySkeletonEntity;
import selnenor.vault.entity.entity.overgrown_woodman.OvergrownWoodmanEntity;
import selnenor.vault.entity.entity.overgrown_zombie.OvergrownZombieEntity;
import selnenor.vault.entity.entity.plastic.PlasticBoltEntity;
import selnenor.vault.entity.entity.plastic.PlasticCreeperEntity;
import selnenor.vault.entity.entity.plastic.PlasticSkeletonEntity;
import selnenor.vault.entity.entity.plastic.PlasticTankEntity;
import selnenor.vault.entity.entity.plastic.PlasticVillagerTankEntity;
import selnenor.vault.entity.entity.plastic.Tier0PlasticHordeEntity;
import selnenor.vault.entity.entity.plastic.Tier1PlasticHordeEntity;
import selnenor.vault.entity.entity.plastic.Tier2PlasticHordeEntity;
import selnenor.vault.entity.entity.plastic.Tier3PlasticHordeEntity;
import selnenor.vault.entity.entity.plastic.Tier4PlasticHordeEntity;
import selnenor.vault.entity.entity.plastic.Tier5PlasticHordeEntity;
import selnenor.vault.entity.entity.skeleton_pirate.SkeletonPirateEntity;
import selnenor.vault.entity.entity.tank.PirateGuardianTankEntity;
import selnenor.vault.entity.entity.tier3.Tier3StrayEntity;
import selnenor.vault.entity.entity.winterwalker.WinterwalkerEntity;
import selnenor.vault.entity.entity.wraith.VaultWraithEntity;
import selnenor.vault.skill.ability.effect.ChainLightningAbility;
import selnenor.vault.skill.ability.effect.NecromancyAbility;
import selnenor.vault.skill.ability.effect.spi.AbstractSmiteAbility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every entity type of the mod, each under the id made of its field name in lower case unless the
 * code spells another (the tiered miner zombies, overgrown zombies and skeleton pirates are
 * "..._t0" to "..._t5"). The living ones get their default attributes in createAttributes: the
 * entity class's own createAttributes where it has one, else those of the vanilla mob it builds on.
 * VAULT_FIGHTER_TYPES are the ten vault fighters, vault_fighter and vault_fighter_1 to _9.
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModEntities {
    /**
     * Collects every built type, living or not, in the order its initializer ran, and
     * registerEntityTypes replays that order. This field and ATTRIBUTES must stay declared above
     * every register or living call. Static initializers run top to bottom, so a call placed above
     * them would find the field still null. It would then throw a NullPointerException and leave
     * the whole class failing to initialize.
     */
    private static final List<EntityType<?>> ENTITY_TYPES = new ArrayList<>();
    /**
     * Maps each living type to a supplier of its attribute builder rather than to a built builder,
     * so no attribute code runs at class load; it runs once per entry inside createAttributes.
     * LinkedHashMap keeps insertion order, so the event receives living types in declaration
     * order. Only living adds entries, and its type bound keeps non-living types out at compile
     * time.
     */
    private static final Map<EntityType<? extends LivingEntity>, Supplier<AttributeSupplier.Builder>> ATTRIBUTES = new LinkedHashMap<>();

    /**
     * Initialized before every other public field, so the ten fighter types are the first entries
     * in both ENTITY_TYPES and ATTRIBUTES, ahead of acid_bolt. The list comes from List.copyOf, so
     * callers can read and index it but any add or set throws UnsupportedOperationException. Index
     * i holds the type whose id ends in i, and index 0 holds the one with no suffix.
     */
    public static final List<EntityType<FighterEntity>> VAULT_FIGHTER_TYPES = fighterTypes();

    /**
     * Register-only types such as this one use MobCategory.MISC and get no ATTRIBUTES entry, so
     * createAttributes never touches them. The builder gets a constructor reference taking the
     * type and level, and the only other per-type inputs are the id and the float pair, here 0.5F
     * and 0.5F.
     */
    public static final EntityType<AcidBoltEntity> ACID_BOLT = register("acid_bolt", EntityType.Builder.<AcidBoltEntity>m_20704_(AcidBoltEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    /**
     * Living types whose class offers its own createAttributes pass it wrapped in a lambda. The
     * lambda defers the call: AcidEnforcerEntity.createAttributes does not run when this field is
     * initialized, but only when the attribute event fires, and then once for this type.
     */
    public static final EntityType<AcidEnforcerEntity> ACID_ENFORCER = living("acid_enforcer", EntityType.Builder.<AcidEnforcerEntity>m_20704_(AcidEnforcerEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AcidEnforcerEntity.createAttributes());
    public static final EntityType<AcidFiendEntity> ACID_FIEND = living("acid_fiend", EntityType.Builder.<AcidFiendEntity>m_20704_(AcidFiendEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AcidFiendEntity.createAttributes());
    public static final EntityType<AcidHunterEntity> ACID_HUNTER = living("acid_hunter", EntityType.Builder.<AcidHunterEntity>m_20704_(AcidHunterEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AcidHunterEntity.createAttributes());
    /**
     * Most register-only types use the 0.25F pair. The 0.5F pair goes to acid_bolt, billy_arrow,
     * drill_arrow, ice_bolt, necromancy_bolt, plastic_bolt, smite_ability_bolt, storm_arrow,
     * thunderstorm_bolt and warp_arrow. The 0.98F pair goes to types such as black_hole,
     * conduit_item, effect_cloud, springboard and void_rift.
     */
    public static final EntityType<AcidOrbEntity> ACID_ORB = register("acid_orb", EntityType.Builder.<AcidOrbEntity>m_20704_(AcidOrbEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<AcidPriestEntity> ACID_PRIEST = living("acid_priest", EntityType.Builder.<AcidPriestEntity>m_20704_(AcidPriestEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AcidPriestEntity.createAttributes());
    /**
     * Like the other acid types except acid_bolt and acid_orb, this one is a living MONSTER with
     * its own attribute method and the 0.6F/1.95F pair.
     */
    public static final EntityType<AcidPursuerEntity> ACID_PURSUER = living("acid_pursuer", EntityType.Builder.<AcidPursuerEntity>m_20704_(AcidPursuerEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AcidPursuerEntity.createAttributes());
    /**
     * A vanilla Cow registered under a new id, so the game constructs a plain Cow for it. Code
     * that must tell it from a vanilla cow can only compare the EntityType, since instanceof Cow
     * matches both. Its attributes start from Mob's base builder rather than Monster's and then
     * set two values, 20.0D and 0.25D.
     */
    public static final EntityType<Cow> AGGRESSIVE_COW = living("aggressive_cow", EntityType.Builder.<Cow>m_20704_(Cow::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F),
            () -> Mob.m_21552_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * Identical to AGGRESSIVE_COW in class, category and attribute chain. Only the float pair
     * differs: 1.4F and 2.9F instead of 0.6F and 1.95F. The larger pair is shared with, among
     * others, golem_boss, blood_tank and the_vessel.
     */
    public static final EntityType<Cow> AGGRESSIVE_COW_BOSS = living("aggressive_cow_boss", EntityType.Builder.<Cow>m_20704_(Cow::new, MobCategory.CREATURE).m_20699_(1.4F, 2.9F),
            () -> Mob.m_21552_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<AggressiveGoatEntity> AGGRESSIVE_GOAT = living("aggressive_goat", EntityType.Builder.<AggressiveGoatEntity>m_20704_(AggressiveGoatEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AggressiveGoatEntity.createAttributes());
    /**
     * Uses the vanilla IronGolem class and IronGolem's own attribute method. ROBOT further down is
     * built the same way and differs only in its float pair, 0.6F and 1.95F against 1.4F and 2.9F
     * here.
     */
    public static final EntityType<IronGolem> ANCIENT_COPPER_GOLEM = living("ancient_copper_golem", EntityType.Builder.<IronGolem>m_20704_(IronGolem::new, MobCategory.CREATURE).m_20699_(1.4F, 2.9F),
            () -> IronGolem.m_28883_());
    /**
     * Goes through register, not living, so it gets no attribute supplier and uses
     * MobCategory.MISC with the 0.25F pair. Every other id ending in _boss here is a living type.
     */
    public static final EntityType<AreaOfEffectBossEntity> AREA_OF_EFFECT_BOSS = register("area_of_effect_boss", EntityType.Builder.<AreaOfEffectBossEntity>m_20704_(AreaOfEffectBossEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    /**
     * A FighterEntity type distinct from FIGHTER and from VAULT_FIGHTER_TYPES. It has the same
     * class and Zombie attributes but the 1.4F/2.9F pair. A membership test against
     * VAULT_FIGHTER_TYPES is false for it even though its entities are FighterEntity instances.
     */
    public static final EntityType<FighterEntity> ARENA_BOSS = living("arena_boss", EntityType.Builder.<FighterEntity>m_20704_(FighterEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> Zombie.m_34328_());
    /**
     * Types without a specific attribute method mostly use this chain: Monster's base builder plus
     * two set values, 20.0D and 0.25D. Each field has its own lambda and so makes its own call of
     * the chain when createAttributes runs.
     */
    public static final EntityType<ArtifactBossEntity> ARTIFACT_BOSS = living("artifact_boss", EntityType.Builder.<ArtifactBossEntity>m_20704_(ArtifactBossEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * One class backs both guardian variants of each family. The factory lambda passes
     * GuardianType.ARBALIST into the constructor, and the bruiser field below passes
     * GuardianType.BRUISER. So the variant is fixed by which type spawned the entity, and the
     * constructor must take type, guardian type and level in that order. The butcher, crystal,
     * pirate and puzzle guardians repeat this pattern with the Monster chain.
     */
    public static final EntityType<BasicGuardianEntity> BASIC_ARBALIST_GUARDIAN = living("basic_arbalist_guardian", EntityType.Builder.<BasicGuardianEntity>m_20704_((type, level) -> new BasicGuardianEntity(type, GuardianType.ARBALIST, level), MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<BasicGuardianEntity> BASIC_BRUISER_GUARDIAN = living("basic_bruiser_guardian", EntityType.Builder.<BasicGuardianEntity>m_20704_((type, level) -> new BasicGuardianEntity(type, GuardianType.BRUISER, level), MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * billy is a MONSTER with its own createAttributes. billy_arrow, right after it, is a separate
     * register-only type and so has no attributes.
     */
    public static final EntityType<BillyEntity> BILLY = living("billy", EntityType.Builder.<BillyEntity>m_20704_(BillyEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> BillyEntity.createAttributes());
    public static final EntityType<BillyArrowEntity> BILLY_ARROW = register("billy_arrow", EntityType.Builder.<BillyArrowEntity>m_20704_(BillyArrowEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<BlackHoleEntity> BLACK_HOLE = register("black_hole", EntityType.Builder.<BlackHoleEntity>m_20704_(BlackHoleEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    public static final EntityType<BlackWidowBossEntity> BLACK_WIDOW_BOSS = living("black_widow_boss", EntityType.Builder.<BlackWidowBossEntity>m_20704_(BlackWidowBossEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * Three ids, blizzard_shard, blood_orb and eyesore_fireball, all construct a vanilla Snowball
     * with the same settings. Only their EntityType tells them apart, so anything that must treat
     * them differently has to compare against these fields.
     */
    public static final EntityType<Snowball> BLIZZARD_SHARD = register("blizzard_shard", EntityType.Builder.<Snowball>m_20704_(Snowball::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<Snowball> BLOOD_ORB = register("blood_orb", EntityType.Builder.<Snowball>m_20704_(Snowball::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    /**
     * A vanilla Silverfish given the Monster chain instead of a silverfish attribute method;
     * deep_dark_silverfish is built identically.
     */
    public static final EntityType<Silverfish> BLOOD_SILVERFISH = living("blood_silverfish", EntityType.Builder.<Silverfish>m_20704_(Silverfish::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * A vanilla Slime on the Monster chain; the t1 to t4 plastic slimes use exactly the same
     * construction.
     */
    public static final EntityType<Slime> BLOOD_SLIME = living("blood_slime", EntityType.Builder.<Slime>m_20704_(Slime::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * A vanilla Zombie under a new id with Zombie's own attribute method and the 1.4F/2.9F pair;
     * deep_dark_horror, naga and overgrown_tank are built the same way.
     */
    public static final EntityType<Zombie> BLOOD_TANK = living("blood_tank", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> Zombie.m_34328_());
    /**
     * A vanilla Blaze given the Monster chain rather than a blaze attribute method.
     */
    public static final EntityType<Blaze> BLUE_BLAZE = living("blue_blaze", EntityType.Builder.<Blaze>m_20704_(Blaze::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * A mod class that still takes Zombie's attribute method rather than one of its own.
     * BOOGIEMAN_BOSS, right after, calls BoogiemanBossEntity.createAttributes instead.
     */
    public static final EntityType<BoogiemanEntity> BOOGIEMAN = living("boogieman", EntityType.Builder.<BoogiemanEntity>m_20704_(BoogiemanEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<BoogiemanBossEntity> BOOGIEMAN_BOSS = living("boogieman_boss", EntityType.Builder.<BoogiemanBossEntity>m_20704_(BoogiemanBossEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> BoogiemanBossEntity.createAttributes());
    /**
     * Living, with the Monster chain and the 1.4F/2.9F pair. CATALYST_INHIBITOR below is instead
     * register-only with MISC and the 0.25F pair, so it gets no attributes.
     */
    public static final EntityType<BossProtectionCatalystEntity> BOSS_PROTECTION_CATALYST = living("boss_protection_catalyst", EntityType.Builder.<BossProtectionCatalystEntity>m_20704_(BossProtectionCatalystEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * The entity class is nested in FighterEntity. The ::new reference compiles only because that
     * nested class is static and its constructor takes the type and level.
     */
    public static final EntityType<FighterEntity.ThrowableBrick> BRICK = register("brick", EntityType.Builder.<FighterEntity.ThrowableBrick>m_20704_(FighterEntity.ThrowableBrick::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<ButcherGuardianEntity> BUTCHER_ARBALIST_GUARDIAN = living("butcher_arbalist_guardian", EntityType.Builder.<ButcherGuardianEntity>m_20704_((type, level) -> new ButcherGuardianEntity(type, GuardianType.ARBALIST, level), MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<ButcherGuardianEntity> BUTCHER_BRUISER_GUARDIAN = living("butcher_bruiser_guardian", EntityType.Builder.<ButcherGuardianEntity>m_20704_((type, level) -> new ButcherGuardianEntity(type, GuardianType.BRUISER, level), MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<CannonBallEntity> CANNON_BALL = register("cannon_ball", EntityType.Builder.<CannonBallEntity>m_20704_(CannonBallEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<CatalystInhibitorEntity> CATALYST_INHIBITOR = register("catalyst_inhibitor", EntityType.Builder.<CatalystInhibitorEntity>m_20704_(CatalystInhibitorEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    /**
     * The projectile class is nested in ChainLightningAbility, just as NECROMANCY_BOLT and
     * SMITE_ABILITY_BOLT use classes nested in their ability classes.
     */
    public static final EntityType<ChainLightningAbility.ChainLightningProjectile> CHAIN_LIGHTNING_PROJECTILE = register("chain_lightning_projectile", EntityType.Builder.<ChainLightningAbility.ChainLightningProjectile>m_20704_(ChainLightningAbility.ChainLightningProjectile::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<ChaosMineEntity> CHAOS_MINE = register("chaos_mine", EntityType.Builder.<ChaosMineEntity>m_20704_(ChaosMineEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    /**
     * Two ids, conduit_item and vault_sand, construct the vanilla ItemEntity with the 0.98F pair.
     * Their entities are plain ItemEntity instances, so only the EntityType tells them from each
     * other and from vanilla dropped items.
     */
    public static final EntityType<ItemEntity> CONDUIT_ITEM = register("conduit_item", EntityType.Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    /**
     * MagicProjectileEntity backs both conjuration_magic_projectile and magic_projectile with
     * identical builder settings; the id is the only difference.
     */
    public static final EntityType<MagicProjectileEntity> CONJURATION_MAGIC_PROJECTILE = register("conjuration_magic_projectile", EntityType.Builder.<MagicProjectileEntity>m_20704_(MagicProjectileEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<CrabEntity> CRAB = living("crab", EntityType.Builder.<CrabEntity>m_20704_(CrabEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> CrabEntity.createAttributes());
    /**
     * Its own class but Zombie's attribute method and the 1.4F/2.9F pair.
     */
    public static final EntityType<CraftensteinEntity> CRAFTENSTEIN = living("craftenstein", EntityType.Builder.<CraftensteinEntity>m_20704_(CraftensteinEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> Zombie.m_34328_());
    public static final EntityType<CrystalGuardianEntity> CRYSTAL_ARBALIST_GUARDIAN = living("crystal_arbalist_guardian", EntityType.Builder.<CrystalGuardianEntity>m_20704_((type, level) -> new CrystalGuardianEntity(type, GuardianType.ARBALIST, level), MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<CrystalGuardianEntity> CRYSTAL_BRUISER_GUARDIAN = living("crystal_bruiser_guardian", EntityType.Builder.<CrystalGuardianEntity>m_20704_((type, level) -> new CrystalGuardianEntity(type, GuardianType.BRUISER, level), MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * deathcap, levishroom, smolcap and the t0 to t5 mushroom types are all vanilla Zombie with
     * Zombie attributes and the 0.6F/1.95F pair. Only the EntityType separates them.
     */
    public static final EntityType<Zombie> DEATHCAP = living("deathcap", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<DeathDancerEntity> DEATH_DANCER = living("death_dancer", EntityType.Builder.<DeathDancerEntity>m_20704_(DeathDancerEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> DeathDancerEntity.createAttributes());
    public static final EntityType<DeathGuardEntity> DEATH_GUARD = living("death_guard", EntityType.Builder.<DeathGuardEntity>m_20704_(DeathGuardEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> DeathGuardEntity.createAttributes());
    public static final EntityType<DeathInquisitorEntity> DEATH_INQUISITOR = living("death_inquisitor", EntityType.Builder.<DeathInquisitorEntity>m_20704_(DeathInquisitorEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> DeathInquisitorEntity.createAttributes());
    /**
     * Of the four death types, only this one uses the 1.4F/2.9F pair; all four call their own
     * class's createAttributes.
     */
    public static final EntityType<DeathKnightEntity> DEATH_KNIGHT = living("death_knight", EntityType.Builder.<DeathKnightEntity>m_20704_(DeathKnightEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> DeathKnightEntity.createAttributes());
    /**
     * A living MONSTER with its own attributes. decoy_projectile, right after it, is a separate
     * register-only type.
     */
    public static final EntityType<VaultDecoyEntity> DECOY = living("decoy", EntityType.Builder.<VaultDecoyEntity>m_20704_(VaultDecoyEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> VaultDecoyEntity.createAttributes());
    public static final EntityType<VaultDecoyProjectile> DECOY_PROJECTILE = register("decoy_projectile", EntityType.Builder.<VaultDecoyProjectile>m_20704_(VaultDecoyProjectile::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<Zombie> DEEP_DARK_HORROR = living("deep_dark_horror", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> Zombie.m_34328_());
    /**
     * Piglins here, deep_dark, dungeon and the t1 to t3 tiers, all use the vanilla Piglin class on
     * the Monster chain, as does dungeon_piglin_brute with PiglinBrute.
     */
    public static final EntityType<Piglin> DEEP_DARK_PIGLIN = living("deep_dark_piglin", EntityType.Builder.<Piglin>m_20704_(Piglin::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Silverfish> DEEP_DARK_SILVERFISH = living("deep_dark_silverfish", EntityType.Builder.<Silverfish>m_20704_(Silverfish::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * Vanilla Skeleton takes AbstractSkeleton's attribute method. Every vanilla Skeleton, Stray
     * and WitherSkeleton type in this class uses that same method, as do the elite skeletons,
     * skeleton pirates and winterwalkers.
     */
    public static final EntityType<Skeleton> DEEP_DARK_SKELETON = living("deep_dark_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Witch> DEEP_DARK_WITCH = living("deep_dark_witch", EntityType.Builder.<Witch>m_20704_(Witch::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Zombie> DEEP_DARK_ZOMBIE = living("deep_dark_zombie", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Zombie> DOLL_MINI_ME = living("doll_mini_me", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<DragonTreasureGoblinEntity> DRAGON_TREASURE_GOBLIN = living("dragon_treasure_goblin", EntityType.Builder.<DragonTreasureGoblinEntity>m_20704_(DragonTreasureGoblinEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Arrow> DRILL_ARROW = register("drill_arrow", EntityType.Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    /**
     * Spider types take Spider's own attribute method, as do elite_spider and jack_o_web;
     * vault_spider_baby uses the Monster chain instead.
     */
    public static final EntityType<Spider> DUNGEON_BLACK_WIDOW_SPIDER = living("dungeon_black_widow_spider", EntityType.Builder.<Spider>m_20704_(Spider::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Spider.m_33815_());
    public static final EntityType<Piglin> DUNGEON_PIGLIN = living("dungeon_piglin", EntityType.Builder.<Piglin>m_20704_(Piglin::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<PiglinBrute> DUNGEON_PIGLIN_BRUTE = living("dungeon_piglin_brute", EntityType.Builder.<PiglinBrute>m_20704_(PiglinBrute::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * The pillager, and the vindicator below, are vanilla classes on the Monster chain.
     */
    public static final EntityType<Pillager> DUNGEON_PILLAGER = living("dungeon_pillager", EntityType.Builder.<Pillager>m_20704_(Pillager::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Skeleton> DUNGEON_SKELETON = living("dungeon_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Spider> DUNGEON_SPIDER = living("dungeon_spider", EntityType.Builder.<Spider>m_20704_(Spider::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Spider.m_33815_());
    public static final EntityType<Vindicator> DUNGEON_VINDICATOR = living("dungeon_vindicator", EntityType.Builder.<Vindicator>m_20704_(Vindicator::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Witch> DUNGEON_WITCH = living("dungeon_witch", EntityType.Builder.<Witch>m_20704_(Witch::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<EarthSurgeEntity> EARTH_SURGE = register("earth_surge", EntityType.Builder.<EarthSurgeEntity>m_20704_(EarthSurgeEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<EffectCloudEntity> EFFECT_CLOUD = register("effect_cloud", EntityType.Builder.<EffectCloudEntity>m_20704_(EffectCloudEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    /**
     * A Drowned takes Zombie's attribute method, like the t1 to t3 drowned; elite_husk and the t1
     * to t3 vanilla Husk types do the same.
     */
    public static final EntityType<Drowned> ELITE_DROWNED = living("elite_drowned", EntityType.Builder.<Drowned>m_20704_(Drowned::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    /**
     * Endermen here, elite and t1 to t3, use the Monster chain rather than an enderman attribute
     * method.
     */
    public static final EntityType<EliteEndermanEntity> ELITE_ENDERMAN = living("elite_enderman", EntityType.Builder.<EliteEndermanEntity>m_20704_(EliteEndermanEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<EliteHuskEntity> ELITE_HUSK = living("elite_husk", EntityType.Builder.<EliteHuskEntity>m_20704_(EliteHuskEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<EliteSkeleton> ELITE_SKELETON = living("elite_skeleton", EntityType.Builder.<EliteSkeleton>m_20704_(EliteSkeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<EliteSpiderEntity> ELITE_SPIDER = living("elite_spider", EntityType.Builder.<EliteSpiderEntity>m_20704_(EliteSpiderEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Spider.m_33815_());
    public static final EntityType<EliteStrayEntity> ELITE_STRAY = living("elite_stray", EntityType.Builder.<EliteStrayEntity>m_20704_(EliteStrayEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<EliteWitchEntity> ELITE_WITCH = living("elite_witch", EntityType.Builder.<EliteWitchEntity>m_20704_(EliteWitchEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<EliteWitherSkeleton> ELITE_WITHER_SKELETON = living("elite_wither_skeleton", EntityType.Builder.<EliteWitherSkeleton>m_20704_(EliteWitherSkeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<EliteZombieEntity> ELITE_ZOMBIE = living("elite_zombie", EntityType.Builder.<EliteZombieEntity>m_20704_(EliteZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Vex> ENDERVEX = living("endervex", EntityType.Builder.<Vex>m_20704_(Vex::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * eternal and eternal_spirit share EternalEntity and identical settings. An entity's
     * EntityType is the only thing that says which of the two it was spawned as.
     */
    public static final EntityType<EternalEntity> ETERNAL = living("eternal", EntityType.Builder.<EternalEntity>m_20704_(EternalEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<EternalEntity> ETERNAL_SPIRIT = living("eternal_spirit", EntityType.Builder.<EternalEntity>m_20704_(EternalEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Zombie> EYESORE = living("eyesore", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Snowball> EYESORE_FIREBALL = register("eyesore_fireball", EntityType.Builder.<Snowball>m_20704_(Snowball::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<Zombie> EYESTALK = living("eyestalk", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<FallingSkullEntity> FALLING_SKULL = register("falling_skull", EntityType.Builder.<FallingSkullEntity>m_20704_(FallingSkullEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<FallingSootEntity> FALLING_SOOT = register("falling_soot", EntityType.Builder.<FallingSootEntity>m_20704_(FallingSootEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    /**
     * A third FighterEntity type alongside ARENA_BOSS and VAULT_FIGHTER_TYPES. It has the same
     * builder and attributes as each fighter in that list but its own id, so it is not an element
     * of the list.
     */
    public static final EntityType<FighterEntity> FIGHTER = living("fighter", EntityType.Builder.<FighterEntity>m_20704_(FighterEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<VaultFireball> FIREBALL = register("fireball", EntityType.Builder.<VaultFireball>m_20704_(VaultFireball::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<FloatingGodAltarItemEntity> FLOATING_ALTAR_ITEM = register("floating_altar_item", EntityType.Builder.<FloatingGodAltarItemEntity>m_20704_(FloatingGodAltarItemEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    public static final EntityType<FloatingItemEntity> FLOATING_ITEM = register("floating_item", EntityType.Builder.<FloatingItemEntity>m_20704_(FloatingItemEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    /**
     * A CREATURE type on Mob's base builder. Every Mob-based chain in this class belongs to a
     * CREATURE type, while the Monster chain appears only on MONSTER types.
     */
    public static final EntityType<GloomwingEntity> GLOOMWING = living("gloomwing", EntityType.Builder.<GloomwingEntity>m_20704_(GloomwingEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F),
            () -> Mob.m_21552_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * Takes GolemBossEntity.createAttributes. golem_hand_projectile, below it, is a separate
     * register-only type.
     */
    public static final EntityType<GolemBossEntity> GOLEM_BOSS = living("golem_boss", EntityType.Builder.<GolemBossEntity>m_20704_(GolemBossEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> GolemBossEntity.createAttributes());
    public static final EntityType<GolemHandProjectileEntity> GOLEM_HAND_PROJECTILE = register("golem_hand_projectile", EntityType.Builder.<GolemHandProjectileEntity>m_20704_(GolemHandProjectileEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<GreedTraderEntity> GREED_TRADER = living("greed_trader", EntityType.Builder.<GreedTraderEntity>m_20704_(GreedTraderEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F),
            () -> Mob.m_21552_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<VaultGrenade> GRENADE = register("grenade", EntityType.Builder.<VaultGrenade>m_20704_(VaultGrenade::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<GrimwickEntity> GRIMWICK = living("grimwick", EntityType.Builder.<GrimwickEntity>m_20704_(GrimwickEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<GrinchEntity> GRINCH = living("grinch", EntityType.Builder.<GrinchEntity>m_20704_(GrinchEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> GrinchEntity.createAttributes());
    public static final EntityType<GrenadierEntity> GRENADIER = living("grenadier", EntityType.Builder.<GrenadierEntity>m_20704_(GrenadierEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> GrenadierEntity.createAttributes());
    public static final EntityType<HealerEntity> HEALER = living("healer", EntityType.Builder.<HealerEntity>m_20704_(HealerEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> HealerEntity.createAttributes());
    public static final EntityType<IceBoltEntity> ICE_BOLT = register("ice_bolt", EntityType.Builder.<IceBoltEntity>m_20704_(IceBoltEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<InquisitorProjectileEntity> INQUISITOR_PROJECTILE = register("inquisitor_projectile", EntityType.Builder.<InquisitorProjectileEntity>m_20704_(InquisitorProjectileEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    /**
     * jack and jack_poison, like grimwick above, take Zombie's attribute method, while jack_o_web
     * takes Spider's.
     */
    public static final EntityType<JackEntity> JACK = living("jack", EntityType.Builder.<JackEntity>m_20704_(JackEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<JackOWebEntity> JACK_O_WEB = living("jack_o_web", EntityType.Builder.<JackOWebEntity>m_20704_(JackOWebEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Spider.m_33815_());
    public static final EntityType<JackPoisonEntity> JACK_POISON = living("jack_poison", EntityType.Builder.<JackPoisonEntity>m_20704_(JackPoisonEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    /**
     * JavelinEntity backs both javelin and thrown_javelin with identical settings, so the
     * EntityType is the only distinction.
     */
    public static final EntityType<JavelinEntity> JAVELIN = register("javelin", EntityType.Builder.<JavelinEntity>m_20704_(JavelinEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<KnightEntity> KNIGHT = living("knight", EntityType.Builder.<KnightEntity>m_20704_(KnightEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> KnightEntity.createAttributes());
    public static final EntityType<Zombie> LEVISHROOM = living("levishroom", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<LightningOrbEntity> LIGHTNING_ORB = register("lightning_orb", EntityType.Builder.<LightningOrbEntity>m_20704_(LightningOrbEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<MagicProjectileEntity> MAGIC_PROJECTILE = register("magic_projectile", EntityType.Builder.<MagicProjectileEntity>m_20704_(MagicProjectileEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<ManaStealerEntity> MANA_STEALER = register("mana_stealer", EntityType.Builder.<ManaStealerEntity>m_20704_(ManaStealerEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<MeteorStrikeEntity> METEOR_STRIKE = register("meteor_strike", EntityType.Builder.<MeteorStrikeEntity>m_20704_(MeteorStrikeEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<MobGatewayEntity> MOB_GATEWAY = register("mob_gateway", EntityType.Builder.<MobGatewayEntity>m_20704_(MobGatewayEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    /**
     * monster_eye, like eyesore and eyestalk, is a vanilla Zombie under a new id with Zombie
     * attributes.
     */
    public static final EntityType<Zombie> MONSTER_EYE = living("monster_eye", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<MooBloomEntity> MOO_BLOOM = living("moo_bloom", EntityType.Builder.<MooBloomEntity>m_20704_(MooBloomEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F),
            () -> Mob.m_21552_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Zombie> NAGA = living("naga", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> Zombie.m_34328_());
    /**
     * Another ability-nested projectile class, built with the 0.5F pair and MISC.
     */
    public static final EntityType<NecromancyAbility.NecromancyBolt> NECROMANCY_BOLT = register("necromancy_bolt", EntityType.Builder.<NecromancyAbility.NecromancyBolt>m_20704_(NecromancyAbility.NecromancyBolt::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    /**
     * necromancy_golem and necromancy_skeleton both call their own class's createAttributes; only
     * the golem uses the 1.4F/2.9F pair.
     */
    public static final EntityType<NecromancyGolemEntity> NECROMANCY_GOLEM = living("necromancy_golem", EntityType.Builder.<NecromancyGolemEntity>m_20704_(NecromancyGolemEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> NecromancyGolemEntity.createAttributes());
    public static final EntityType<NecromancySkeletonEntity> NECROMANCY_SKELETON = living("necromancy_skeleton", EntityType.Builder.<NecromancySkeletonEntity>m_20704_(NecromancySkeletonEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> NecromancySkeletonEntity.createAttributes());
    public static final EntityType<Zombie> OVERGROWN_TANK = living("overgrown_tank", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> Zombie.m_34328_());
    public static final EntityType<PetEntity> PET = living("pet", EntityType.Builder.<PetEntity>m_20704_(PetEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> PetEntity.createAttributes());
    public static final EntityType<PirateGuardianEntity> PIRATE_ARBALIST_GUARDIAN = living("pirate_arbalist_guardian", EntityType.Builder.<PirateGuardianEntity>m_20704_((type, level) -> new PirateGuardianEntity(type, GuardianType.ARBALIST, level), MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<PirateGuardianEntity> PIRATE_BRUISER_GUARDIAN = living("pirate_bruiser_guardian", EntityType.Builder.<PirateGuardianEntity>m_20704_((type, level) -> new PirateGuardianEntity(type, GuardianType.BRUISER, level), MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * CREATURE on Mob's base builder with the 1.4F/2.9F pair. blood_tank, overgrown_tank,
     * plastic_tank and plastic_villager_tank are all MONSTER instead.
     */
    public static final EntityType<PirateGuardianTankEntity> PIRATE_GUARDIAN_TANK = living("pirate_guardian_tank", EntityType.Builder.<PirateGuardianTankEntity>m_20704_(PirateGuardianTankEntity::new, MobCategory.CREATURE).m_20699_(1.4F, 2.9F),
            () -> Mob.m_21552_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<PlasticBoltEntity> PLASTIC_BOLT = register("plastic_bolt", EntityType.Builder.<PlasticBoltEntity>m_20704_(PlasticBoltEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<PlasticCreeperEntity> PLASTIC_CREEPER = living("plastic_creeper", EntityType.Builder.<PlasticCreeperEntity>m_20704_(PlasticCreeperEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * plastic_tank uses the Monster chain, while plastic_villager_tank, next, calls its own
     * createAttributes.
     */
    public static final EntityType<PlasticTankEntity> PLASTIC_TANK = living("plastic_tank", EntityType.Builder.<PlasticTankEntity>m_20704_(PlasticTankEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<PlasticVillagerTankEntity> PLASTIC_VILLAGER_TANK = living("plastic_villager_tank", EntityType.Builder.<PlasticVillagerTankEntity>m_20704_(PlasticVillagerTankEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> PlasticVillagerTankEntity.createAttributes());
    public static final EntityType<PuzzleGuardianEntity> PUZZLE_ARBALIST_GUARDIAN = living("puzzle_arbalist_guardian", EntityType.Builder.<PuzzleGuardianEntity>m_20704_((type, level) -> new PuzzleGuardianEntity(type, GuardianType.ARBALIST, level), MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<PuzzleGuardianEntity> PUZZLE_BRUISER_GUARDIAN = living("puzzle_bruiser_guardian", EntityType.Builder.<PuzzleGuardianEntity>m_20704_((type, level) -> new PuzzleGuardianEntity(type, GuardianType.BRUISER, level), MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Zombie> RAISED_ZOMBIE = living("raised_zombie", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    /**
     * A vanilla Chicken under CREATURE with Mob's base builder rather than a chicken attribute
     * method.
     */
    public static final EntityType<Chicken> RAISED_ZOMBIE_CHICKEN = living("raised_zombie_chicken", EntityType.Builder.<Chicken>m_20704_(Chicken::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F),
            () -> Mob.m_21552_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<ReleasingCompanionEntity> RELEASING_COMPANION = living("releasing_companion", EntityType.Builder.<ReleasingCompanionEntity>m_20704_(ReleasingCompanionEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> ReleasingCompanionEntity.createAttributes());
    public static final EntityType<IronGolem> ROBOT = living("robot", EntityType.Builder.<IronGolem>m_20704_(IronGolem::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F),
            () -> IronGolem.m_28883_());
    /**
     * rune_boss_shield is register-only with MISC, so it has no attributes.
     */
    public static final EntityType<RuneBossShieldEntity> RUNE_BOSS_SHIELD = register("rune_boss_shield", EntityType.Builder.<RuneBossShieldEntity>m_20704_(RuneBossShieldEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<SantaEntity> SANTA = living("santa", EntityType.Builder.<SantaEntity>m_20704_(SantaEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> SantaEntity.createAttributes());
    public static final EntityType<ScarabEntity> SCARAB = living("scarab", EntityType.Builder.<ScarabEntity>m_20704_(ScarabEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<ShiverEntity> SHIVER = living("shiver", EntityType.Builder.<ShiverEntity>m_20704_(ShiverEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<SkeletonGladiatorEntity> SKELETON_GLADIATOR = living("skeleton_gladiator", EntityType.Builder.<SkeletonGladiatorEntity>m_20704_(SkeletonGladiatorEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> SkeletonGladiatorEntity.createAttributes());
    /**
     * This SmiteBolt is nested in AbstractSmiteAbility. THUNDERSTORM_BOLT uses a different
     * SmiteBolt nested in VaultStormEntity. The two share only a simple name, which is why both
     * fields name the outer class.
     */
    public static final EntityType<AbstractSmiteAbility.SmiteBolt> SMITE_ABILITY_BOLT = register("smite_ability_bolt", EntityType.Builder.<AbstractSmiteAbility.SmiteBolt>m_20704_(AbstractSmiteAbility.SmiteBolt::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<Zombie> SMOLCAP = living("smolcap", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<SpiritEntity> SPIRIT = living("spirit", EntityType.Builder.<SpiritEntity>m_20704_(SpiritEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<SpringboardEntity> SPRINGBOARD = register("springboard", EntityType.Builder.<SpringboardEntity>m_20704_(SpringboardEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    public static final EntityType<StaticBallEntity> STATIC_BALL = register("static_ball", EntityType.Builder.<StaticBallEntity>m_20704_(StaticBallEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<VaultStormEntity> STORM = register("storm", EntityType.Builder.<VaultStormEntity>m_20704_(VaultStormEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<VaultStormArrow> STORM_ARROW = register("storm_arrow", EntityType.Builder.<VaultStormArrow>m_20704_(VaultStormArrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<SwampZombieEntity> SWAMP_ZOMBIE = living("swamp_zombie", EntityType.Builder.<SwampZombieEntity>m_20704_(SwampZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    /**
     * The tiered blocks run t0 to t5, but not every family exists in every tier. Blood skeleton,
     * cave skeleton, miner zombie, mushroom, overgrown zombie, plastic horde, skeleton pirate and
     * winterwalker appear in all six; the other families cover only some tiers. A lookup by family
     * and tier finds no type for the missing pairs.
     */
    public static final EntityType<Skeleton> T0_BLOOD_SKELETON = living("t0_blood_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Skeleton> T0_CAVE_SKELETON = living("t0_cave_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    /**
     * The field is T0_MINER_ZOMBIE but the id is miner_zombie_t0, so searching resources for
     * t0_miner_zombie finds nothing. The overgrown zombie and skeleton pirate tiers use the same
     * reversed order.
     */
    public static final EntityType<Tier0MinerZombieEntity> T0_MINER_ZOMBIE = living("miner_zombie_t0", EntityType.Builder.<Tier0MinerZombieEntity>m_20704_(Tier0MinerZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    /**
     * Mummies exist only in tiers 0 to 2. All three use the one MummyEntity class with Zombie
     * attributes, so the tier lives only in the EntityType.
     */
    public static final EntityType<MummyEntity> T0_MUMMY = living("t0_mummy", EntityType.Builder.<MummyEntity>m_20704_(MummyEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Zombie> T0_MUSHROOM = living("t0_mushroom", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    /**
     * Overgrown woodmen likewise stop at tier 2, each on the Monster chain.
     */
    public static final EntityType<OvergrownWoodmanEntity> T0_OVERGROWN_WOODMAN = living("t0_overgrown_woodman", EntityType.Builder.<OvergrownWoodmanEntity>m_20704_(OvergrownWoodmanEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<OvergrownZombieEntity> T0_OVERGROWN_ZOMBIE = living("overgrown_zombie_t0", EntityType.Builder.<OvergrownZombieEntity>m_20704_(OvergrownZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    /**
     * Plastic hordes, like miner zombies, get a separate class per tier, Tier0 to Tier5. All six
     * hordes still share the Monster chain.
     */
    public static final EntityType<Tier0PlasticHordeEntity> T0_PLASTIC_HORDE = living("t0_plastic_horde", EntityType.Builder.<Tier0PlasticHordeEntity>m_20704_(Tier0PlasticHordeEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * Skeleton pirates use one class for all six tiers, with AbstractSkeleton's attribute method.
     */
    public static final EntityType<SkeletonPirateEntity> T0_SKELETON_PIRATE = living("skeleton_pirate_t0", EntityType.Builder.<SkeletonPirateEntity>m_20704_(SkeletonPirateEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    /**
     * WinterwalkerEntity serves all six tiers and uses AbstractSkeleton's attribute method.
     */
    public static final EntityType<WinterwalkerEntity> T0_WINTERWALKER = living("t0_winterwalker", EntityType.Builder.<WinterwalkerEntity>m_20704_(WinterwalkerEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    /**
     * Blood hordes start at tier 1 and run to tier 5, all as vanilla Zombie.
     */
    public static final EntityType<Zombie> T1_BLOOD_HORDE = living("t1_blood_horde", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Skeleton> T1_BLOOD_SKELETON = living("t1_blood_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Skeleton> T1_CAVE_SKELETON = living("t1_cave_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    /**
     * Creeper, drowned, enderman, husk, piglin, skeleton, stray, wither skeleton and zombie types
     * exist only from t1 to t3. Each uses the vanilla class, except t3_stray.
     */
    public static final EntityType<Creeper> T1_CREEPER = living("t1_creeper", EntityType.Builder.<Creeper>m_20704_(Creeper::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Drowned> T1_DROWNED = living("t1_drowned", EntityType.Builder.<Drowned>m_20704_(Drowned::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<EnderMan> T1_ENDERMAN = living("t1_enderman", EntityType.Builder.<EnderMan>m_20704_(EnderMan::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Husk> T1_HUSK = living("t1_husk", EntityType.Builder.<Husk>m_20704_(Husk::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Tier1MinerZombieEntity> T1_MINER_ZOMBIE = living("miner_zombie_t1", EntityType.Builder.<Tier1MinerZombieEntity>m_20704_(Tier1MinerZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<MummyEntity> T1_MUMMY = living("t1_mummy", EntityType.Builder.<MummyEntity>m_20704_(MummyEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Zombie> T1_MUSHROOM = living("t1_mushroom", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<OvergrownWoodmanEntity> T1_OVERGROWN_WOODMAN = living("t1_overgrown_woodman", EntityType.Builder.<OvergrownWoodmanEntity>m_20704_(OvergrownWoodmanEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<OvergrownZombieEntity> T1_OVERGROWN_ZOMBIE = living("overgrown_zombie_t1", EntityType.Builder.<OvergrownZombieEntity>m_20704_(OvergrownZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Piglin> T1_PIGLIN = living("t1_piglin", EntityType.Builder.<Piglin>m_20704_(Piglin::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Tier1PlasticHordeEntity> T1_PLASTIC_HORDE = living("t1_plastic_horde", EntityType.Builder.<Tier1PlasticHordeEntity>m_20704_(Tier1PlasticHordeEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * Plastic skeletons, slimes and zombies run from t1 to t4. The skeletons use
     * PlasticSkeletonEntity on the Monster chain rather than AbstractSkeleton's method.
     */
    public static final EntityType<PlasticSkeletonEntity> T1_PLASTIC_SKELETON = living("t1_plastic_skeleton", EntityType.Builder.<PlasticSkeletonEntity>m_20704_(PlasticSkeletonEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Slime> T1_PLASTIC_SLIME = living("t1_plastic_slime", EntityType.Builder.<Slime>m_20704_(Slime::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Zombie> T1_PLASTIC_ZOMBIE = living("t1_plastic_zombie", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Skeleton> T1_SKELETON = living("t1_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<SkeletonPirateEntity> T1_SKELETON_PIRATE = living("skeleton_pirate_t1", EntityType.Builder.<SkeletonPirateEntity>m_20704_(SkeletonPirateEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    /**
     * The t1 and t2 strays are vanilla Stray, while t3_stray uses Tier3StrayEntity, so a test for
     * that mod class matches only tier 3.
     */
    public static final EntityType<Stray> T1_STRAY = living("t1_stray", EntityType.Builder.<Stray>m_20704_(Stray::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<WinterwalkerEntity> T1_WINTERWALKER = living("t1_winterwalker", EntityType.Builder.<WinterwalkerEntity>m_20704_(WinterwalkerEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<WitherSkeleton> T1_WITHER_SKELETON = living("t1_wither_skeleton", EntityType.Builder.<WitherSkeleton>m_20704_(WitherSkeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Zombie> T1_ZOMBIE = living("t1_zombie", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Zombie> T2_BLOOD_HORDE = living("t2_blood_horde", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Skeleton> T2_BLOOD_SKELETON = living("t2_blood_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Skeleton> T2_CAVE_SKELETON = living("t2_cave_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Creeper> T2_CREEPER = living("t2_creeper", EntityType.Builder.<Creeper>m_20704_(Creeper::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Drowned> T2_DROWNED = living("t2_drowned", EntityType.Builder.<Drowned>m_20704_(Drowned::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<EnderMan> T2_ENDERMAN = living("t2_enderman", EntityType.Builder.<EnderMan>m_20704_(EnderMan::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Husk> T2_HUSK = living("t2_husk", EntityType.Builder.<Husk>m_20704_(Husk::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Tier2MinerZombieEntity> T2_MINER_ZOMBIE = living("miner_zombie_t2", EntityType.Builder.<Tier2MinerZombieEntity>m_20704_(Tier2MinerZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<MummyEntity> T2_MUMMY = living("t2_mummy", EntityType.Builder.<MummyEntity>m_20704_(MummyEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Zombie> T2_MUSHROOM = living("t2_mushroom", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<OvergrownWoodmanEntity> T2_OVERGROWN_WOODMAN = living("t2_overgrown_woodman", EntityType.Builder.<OvergrownWoodmanEntity>m_20704_(OvergrownWoodmanEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<OvergrownZombieEntity> T2_OVERGROWN_ZOMBIE = living("overgrown_zombie_t2", EntityType.Builder.<OvergrownZombieEntity>m_20704_(OvergrownZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Piglin> T2_PIGLIN = living("t2_piglin", EntityType.Builder.<Piglin>m_20704_(Piglin::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Tier2PlasticHordeEntity> T2_PLASTIC_HORDE = living("t2_plastic_horde", EntityType.Builder.<Tier2PlasticHordeEntity>m_20704_(Tier2PlasticHordeEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<PlasticSkeletonEntity> T2_PLASTIC_SKELETON = living("t2_plastic_skeleton", EntityType.Builder.<PlasticSkeletonEntity>m_20704_(PlasticSkeletonEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Slime> T2_PLASTIC_SLIME = living("t2_plastic_slime", EntityType.Builder.<Slime>m_20704_(Slime::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Zombie> T2_PLASTIC_ZOMBIE = living("t2_plastic_zombie", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Skeleton> T2_SKELETON = living("t2_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<SkeletonPirateEntity> T2_SKELETON_PIRATE = living("skeleton_pirate_t2", EntityType.Builder.<SkeletonPirateEntity>m_20704_(SkeletonPirateEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Stray> T2_STRAY = living("t2_stray", EntityType.Builder.<Stray>m_20704_(Stray::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<WinterwalkerEntity> T2_WINTERWALKER = living("t2_winterwalker", EntityType.Builder.<WinterwalkerEntity>m_20704_(WinterwalkerEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<WitherSkeleton> T2_WITHER_SKELETON = living("t2_wither_skeleton", EntityType.Builder.<WitherSkeleton>m_20704_(WitherSkeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Zombie> T2_ZOMBIE = living("t2_zombie", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Zombie> T3_BLOOD_HORDE = living("t3_blood_horde", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Skeleton> T3_BLOOD_SKELETON = living("t3_blood_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Skeleton> T3_CAVE_SKELETON = living("t3_cave_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Creeper> T3_CREEPER = living("t3_creeper", EntityType.Builder.<Creeper>m_20704_(Creeper::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Drowned> T3_DROWNED = living("t3_drowned", EntityType.Builder.<Drowned>m_20704_(Drowned::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<EnderMan> T3_ENDERMAN = living("t3_enderman", EntityType.Builder.<EnderMan>m_20704_(EnderMan::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Husk> T3_HUSK = living("t3_husk", EntityType.Builder.<Husk>m_20704_(Husk::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Tier3MinerZombieEntity> T3_MINER_ZOMBIE = living("miner_zombie_t3", EntityType.Builder.<Tier3MinerZombieEntity>m_20704_(Tier3MinerZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Zombie> T3_MUSHROOM = living("t3_mushroom", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<OvergrownZombieEntity> T3_OVERGROWN_ZOMBIE = living("overgrown_zombie_t3", EntityType.Builder.<OvergrownZombieEntity>m_20704_(OvergrownZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Piglin> T3_PIGLIN = living("t3_piglin", EntityType.Builder.<Piglin>m_20704_(Piglin::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Tier3PlasticHordeEntity> T3_PLASTIC_HORDE = living("t3_plastic_horde", EntityType.Builder.<Tier3PlasticHordeEntity>m_20704_(Tier3PlasticHordeEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<PlasticSkeletonEntity> T3_PLASTIC_SKELETON = living("t3_plastic_skeleton", EntityType.Builder.<PlasticSkeletonEntity>m_20704_(PlasticSkeletonEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Slime> T3_PLASTIC_SLIME = living("t3_plastic_slime", EntityType.Builder.<Slime>m_20704_(Slime::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Zombie> T3_PLASTIC_ZOMBIE = living("t3_plastic_zombie", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Skeleton> T3_SKELETON = living("t3_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<SkeletonPirateEntity> T3_SKELETON_PIRATE = living("skeleton_pirate_t3", EntityType.Builder.<SkeletonPirateEntity>m_20704_(SkeletonPirateEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    /**
     * The only tiered type whose class serves a single tier. It keeps AbstractSkeleton's attribute
     * method like the vanilla strays.
     */
    public static final EntityType<Tier3StrayEntity> T3_STRAY = living("t3_stray", EntityType.Builder.<Tier3StrayEntity>m_20704_(Tier3StrayEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<WinterwalkerEntity> T3_WINTERWALKER = living("t3_winterwalker", EntityType.Builder.<WinterwalkerEntity>m_20704_(WinterwalkerEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<WitherSkeleton> T3_WITHER_SKELETON = living("t3_wither_skeleton", EntityType.Builder.<WitherSkeleton>m_20704_(WitherSkeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Zombie> T3_ZOMBIE = living("t3_zombie", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    /**
     * Tier 4 keeps the blood horde, the eight families found in every tier, and the plastic
     * skeleton, slime and zombie.
     */
    public static final EntityType<Zombie> T4_BLOOD_HORDE = living("t4_blood_horde", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Skeleton> T4_BLOOD_SKELETON = living("t4_blood_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Skeleton> T4_CAVE_SKELETON = living("t4_cave_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Tier4MinerZombieEntity> T4_MINER_ZOMBIE = living("miner_zombie_t4", EntityType.Builder.<Tier4MinerZombieEntity>m_20704_(Tier4MinerZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Zombie> T4_MUSHROOM = living("t4_mushroom", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<OvergrownZombieEntity> T4_OVERGROWN_ZOMBIE = living("overgrown_zombie_t4", EntityType.Builder.<OvergrownZombieEntity>m_20704_(OvergrownZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Tier4PlasticHordeEntity> T4_PLASTIC_HORDE = living("t4_plastic_horde", EntityType.Builder.<Tier4PlasticHordeEntity>m_20704_(Tier4PlasticHordeEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<PlasticSkeletonEntity> T4_PLASTIC_SKELETON = living("t4_plastic_skeleton", EntityType.Builder.<PlasticSkeletonEntity>m_20704_(PlasticSkeletonEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Slime> T4_PLASTIC_SLIME = living("t4_plastic_slime", EntityType.Builder.<Slime>m_20704_(Slime::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Zombie> T4_PLASTIC_ZOMBIE = living("t4_plastic_zombie", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<SkeletonPirateEntity> T4_SKELETON_PIRATE = living("skeleton_pirate_t4", EntityType.Builder.<SkeletonPirateEntity>m_20704_(SkeletonPirateEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<WinterwalkerEntity> T4_WINTERWALKER = living("t4_winterwalker", EntityType.Builder.<WinterwalkerEntity>m_20704_(WinterwalkerEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    /**
     * Tier 5 holds only the eight families present in every tier plus the blood horde.
     */
    public static final EntityType<Zombie> T5_BLOOD_HORDE = living("t5_blood_horde", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Skeleton> T5_BLOOD_SKELETON = living("t5_blood_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Skeleton> T5_CAVE_SKELETON = living("t5_cave_skeleton", EntityType.Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<Tier5MinerZombieEntity> T5_MINER_ZOMBIE = living("miner_zombie_t5", EntityType.Builder.<Tier5MinerZombieEntity>m_20704_(Tier5MinerZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Zombie> T5_MUSHROOM = living("t5_mushroom", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<OvergrownZombieEntity> T5_OVERGROWN_ZOMBIE = living("overgrown_zombie_t5", EntityType.Builder.<OvergrownZombieEntity>m_20704_(OvergrownZombieEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Tier5PlasticHordeEntity> T5_PLASTIC_HORDE = living("t5_plastic_horde", EntityType.Builder.<Tier5PlasticHordeEntity>m_20704_(Tier5PlasticHordeEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<SkeletonPirateEntity> T5_SKELETON_PIRATE = living("skeleton_pirate_t5", EntityType.Builder.<SkeletonPirateEntity>m_20704_(SkeletonPirateEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<WinterwalkerEntity> T5_WINTERWALKER = living("t5_winterwalker", EntityType.Builder.<WinterwalkerEntity>m_20704_(WinterwalkerEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> AbstractSkeleton.m_32166_());
    public static final EntityType<TeamTaskScoreboardEntity> TEAM_TASK_SCOREBOARD = register("team_task_scoreboard", EntityType.Builder.<TeamTaskScoreboardEntity>m_20704_(TeamTaskScoreboardEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    public static final EntityType<TempleCrateEntity> TEMPLE_CRATE = register("temple_crate", EntityType.Builder.<TempleCrateEntity>m_20704_(TempleCrateEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    /**
     * the_vessel calls its own createAttributes with the 1.4F/2.9F pair, as vessel_phantom does
     * further down.
     */
    public static final EntityType<TheVesselEntity> THE_VESSEL = living("the_vessel", EntityType.Builder.<TheVesselEntity>m_20704_(TheVesselEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> TheVesselEntity.createAttributes());
    public static final EntityType<ThrownCobwebEntity> THROWN_COBWEB = register("thrown_cobweb", EntityType.Builder.<ThrownCobwebEntity>m_20704_(ThrownCobwebEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<JavelinEntity> THROWN_JAVELIN = register("thrown_javelin", EntityType.Builder.<JavelinEntity>m_20704_(JavelinEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    /**
     * Its class is VaultStormEntity.SmiteBolt, not the ability's SmiteBolt, though both use the
     * 0.5F pair.
     */
    public static final EntityType<VaultStormEntity.SmiteBolt> THUNDERSTORM_BOLT = register("thunderstorm_bolt", EntityType.Builder.<VaultStormEntity.SmiteBolt>m_20704_(VaultStormEntity.SmiteBolt::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<TimeBombEntity> TIME_BOMB = living("time_bomb", EntityType.Builder.<TimeBombEntity>m_20704_(TimeBombEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> TimeBombEntity.createAttributes());
    /**
     * tommy is a CREATURE on Mob's base builder with the two set values.
     */
    public static final EntityType<TommyEntity> TOMMY = living("tommy", EntityType.Builder.<TommyEntity>m_20704_(TommyEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F),
            () -> Mob.m_21552_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<ToxicGrenadeEntity> TOXIC_GRENADE = register("toxic_grenade", EntityType.Builder.<ToxicGrenadeEntity>m_20704_(ToxicGrenadeEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    /**
     * training_dummy is a MONSTER with its own createAttributes.
     */
    public static final EntityType<TrainingDummyEntity> TRAINING_DUMMY = living("training_dummy", EntityType.Builder.<TrainingDummyEntity>m_20704_(TrainingDummyEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> TrainingDummyEntity.createAttributes());
    public static final EntityType<TreasureGoblinEntity> TREASURE_GOBLIN = living("treasure_goblin", EntityType.Builder.<TreasureGoblinEntity>m_20704_(TreasureGoblinEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * Four gummy soldier colours, blue, green, red and yellow, all build a vanilla Zombie with the
     * same settings; only the EntityType carries the colour.
     */
    public static final EntityType<Zombie> VAULT_BLUE_GUMMY_SOLDIER = living("vault_blue_gummy_soldier", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    /**
     * vault_damage_number is register-only with the 0.98F pair, so it gets no attributes.
     */
    public static final EntityType<VaultDamageNumberEntity> VAULT_DAMAGE_NUMBER = register("vault_damage_number", EntityType.Builder.<VaultDamageNumberEntity>m_20704_(VaultDamageNumberEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    public static final EntityType<Zombie> VAULT_DOOD = living("vault_dood", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<Zombie> VAULT_GREEN_GUMMY_SOLDIER = living("vault_green_gummy_soldier", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    /**
     * A vanilla Horse under CREATURE, taking AbstractHorse's attribute method, which is called
     * only when the attribute event fires.
     */
    public static final EntityType<Horse> VAULT_HORSE = living("vault_horse", EntityType.Builder.<Horse>m_20704_(Horse::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F),
            () -> AbstractHorse.m_30627_());
    public static final EntityType<Zombie> VAULT_RED_GUMMY_SOLDIER = living("vault_red_gummy_soldier", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<ItemEntity> VAULT_SAND = register("vault_sand", EntityType.Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    public static final EntityType<Spider> VAULT_SPIDER = living("vault_spider", EntityType.Builder.<Spider>m_20704_(Spider::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Spider.m_33815_());
    public static final EntityType<VaultSpiderBabyEntity> VAULT_SPIDER_BABY = living("vault_spider_baby", EntityType.Builder.<VaultSpiderBabyEntity>m_20704_(VaultSpiderBabyEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    /**
     * The white and yellow wraiths share VaultWraithEntity and identical settings; only their
     * EntityType differs.
     */
    public static final EntityType<VaultWraithEntity> VAULT_WRAITH_WHITE = living("vault_wraith_white", EntityType.Builder.<VaultWraithEntity>m_20704_(VaultWraithEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<VaultWraithEntity> VAULT_WRAITH_YELLOW = living("vault_wraith_yellow", EntityType.Builder.<VaultWraithEntity>m_20704_(VaultWraithEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));
    public static final EntityType<Zombie> VAULT_YELLOW_GUMMY_SOLDIER = living("vault_yellow_gummy_soldier", EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
            () -> Zombie.m_34328_());
    public static final EntityType<VesselAcidOrbEntity> VESSEL_ACID_ORB = register("vessel_acid_orb", EntityType.Builder.<VesselAcidOrbEntity>m_20704_(VesselAcidOrbEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<VesselPhantomEntity> VESSEL_PHANTOM = living("vessel_phantom", EntityType.Builder.<VesselPhantomEntity>m_20704_(VesselPhantomEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> VesselPhantomEntity.createAttributes());
    public static final EntityType<VoidRiftEntity> VOID_RIFT = register("void_rift", EntityType.Builder.<VoidRiftEntity>m_20704_(VoidRiftEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    /**
     * drill_arrow and warp_arrow both construct vanilla Arrow with the 0.5F pair, so their
     * entities differ from a plain arrow only by EntityType.
     */
    public static final EntityType<Arrow> WARP_ARROW = register("warp_arrow", EntityType.Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    /**
     * A vanilla Wolf under CREATURE, using Wolf's own attribute method.
     */
    public static final EntityType<Wolf> WINTER_WOLF = living("winter_wolf", EntityType.Builder.<Wolf>m_20704_(Wolf::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F),
            () -> Wolf.m_30425_());
    /**
     * The last field initializer. Once it runs, ENTITY_TYPES and ATTRIBUTES hold everything the
     * two handlers below process, and nothing later in the class adds to them.
     */
    public static final EntityType<YetiEntity> YETI = living("yeti", EntityType.Builder.<YetiEntity>m_20704_(YetiEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 2.9F),
            () -> Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.25D));

    /**
     * Builds the ten fighter types in a loop rather than as fields and returns them as an
     * unmodifiable list. It calls living, so each fighter also lands in ENTITY_TYPES and
     * ATTRIBUTES. That works only because both collections are declared and initialized above
     * VAULT_FIGHTER_TYPES.
     */
    private static List<EntityType<FighterEntity>> fighterTypes() {
        List<EntityType<FighterEntity>> types = new ArrayList<>();
        // i runs from 0 to 9, giving ten types. Changing the bound changes both the list size and
        // which ids are registered, and any code indexing VAULT_FIGHTER_TYPES must stay below the
        // new bound.
        for (int i = 0; i < 10; i++) {
            // Index 0 gets the bare name and the others append their index. So i = 3 gives
            // vault_fighter_3, and no vault_fighter_0 exists.
            String name = i == 0 ? "vault_fighter" : "vault_fighter_" + i;
            // Each fighter uses FighterEntity with the 0.6F/1.95F pair and Zombie::m_34328_. That
            // method reference does the same job as the lambdas in the fields: a Supplier that
            // createAttributes calls later.
            types.add(living(name, EntityType.Builder.<FighterEntity>m_20704_(FighterEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F),
                    Zombie::m_34328_));
        }
        // List.copyOf makes an unmodifiable copy, so callers cannot change the public list. The
        // types inside are already queued for registration through living.
        return List.copyOf(types);
    }

    /**
     * Used by every entity type in the class to build a type, name it and queue it for
     * registerEntityTypes. A type added after the registry event has been handled is not picked up
     * by that loop, so calls belong in static field initialization.
     */
    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        // Building uses VaultMod.sId and the registry name on the next line uses VaultMod.id, but
        // both take the same name parameter, so an id changes in one place.
        EntityType<T> type = builder.m_20712_(VaultMod.sId(name));
        // The registry name is set on the type object itself, well before registerEntityTypes
        // hands the type over.
        type.setRegistryName(VaultMod.id(name));
        // Appending here, rather than in the handlers, is why declaration order decides
        // registration order.
        ENTITY_TYPES.add(type);
        return type;
    }

    /**
     * Wraps register for living types; the bound T extends LivingEntity is what lets the type be a
     * key of ATTRIBUTES. The supplier is stored uncalled, so a supplier that throws does so only
     * when createAttributes runs.
     */
    private static <T extends LivingEntity> EntityType<T> living(String name, EntityType.Builder<T> builder, Supplier<AttributeSupplier.Builder> attributes) {
        // Registration comes first, so a living type sits in ENTITY_TYPES exactly like a
        // non-living one; ATTRIBUTES only adds the supplier on top.
        EntityType<T> type = register(name, builder);
        // Putting the same type object twice would make the later supplier replace the earlier one
        // in the map.
        ATTRIBUTES.put(type, attributes);
        return type;
    }

    @SubscribeEvent
    public static void registerEntityTypes(RegistryEvent.Register<EntityType<?>> event) {
        // Registers in list order: the ten fighters first, then the fields top to bottom. Any
        // exception thrown for one entry ends the loop, so the types after it in the list are not
        // registered.
        for (EntityType<?> type : ENTITY_TYPES) {
            // The registered entry is the same object held in the public field, so code that reads
            // the field refers to the registered type.
            event.getRegistry().register(type);
        }
    }

    /**
     * Turns every ATTRIBUTES entry into attributes for its type. Register-only types are absent
     * from the map and get nothing here.
     */
    @SubscribeEvent
    public static void createAttributes(EntityAttributeCreationEvent event) {
        // For each living type, get() runs the stored supplier, m_22265_ is called on the builder
        // it returns, and the result is put for that type. Suppliers run in insertion order, so an
        // exception in one entity's attribute method stops the remaining types from receiving
        // attributes.
        ATTRIBUTES.forEach((type, attributes) -> event.put(type, attributes.get().m_22265_()));
    }
}
