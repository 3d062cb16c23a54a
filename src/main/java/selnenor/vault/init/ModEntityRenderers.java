/*
 * Sets up the client-side look of the mod's entities in two passes. registerLayers answers Forge's
 * layer-definition event by supplying a body definition for each custom ModModelLayers key.
 * register runs at client setup and pairs each entity type from ModEntities with a factory that
 * builds its renderer. The passes meet through layer keys: the fighter, cave skeleton and wraith
 * renderers are built with a key, which must be one registerLayers supplied. Both methods only
 * pass suppliers, lambdas and constructor references onward and call none of them.
 */
package selnenor.vault.init;

import selnenor.vault.block.render.BloodOrbRenderer;
import selnenor.vault.entity.entity.VaultStormEntity;
import selnenor.vault.entity.model.ModModelLayers;
import selnenor.vault.entity.model.BillyModel;
import selnenor.vault.entity.model.CannonBallModel;
import selnenor.vault.entity.model.FighterModel;
import selnenor.vault.entity.model.FireballModel;
import selnenor.vault.entity.model.GrinchModel;
import selnenor.vault.entity.model.NecromancyGolemModel;
import selnenor.vault.entity.model.RuneBossShieldModel;
import selnenor.vault.entity.model.ScrappyJavelinModel;
import selnenor.vault.entity.model.TommyModel;
import selnenor.vault.entity.model.ToxicGrenadeModel;
import selnenor.vault.entity.model.VaultGrenadeModel;
import selnenor.vault.entity.model.VaultWraithModel;
import selnenor.vault.entity.model.YetiModel;
import selnenor.vault.entity.model.gloom.CraftensteinModel;
import selnenor.vault.entity.model.gloom.GrimwickModel;
import selnenor.vault.entity.model.gloom.JackModel;
import selnenor.vault.entity.model.gloom.JackOWebModel;
import selnenor.vault.entity.model.greed.acid.AcidOrbModel;
import selnenor.vault.entity.model.guardian.PuzzleGuardianModel;
import selnenor.vault.entity.model.plastic.PlasticCreeperModel;
import selnenor.vault.entity.model.plastic.PlasticSkeletonTier1Model;
import selnenor.vault.entity.model.plastic.PlasticSkeletonTier2Model;
import selnenor.vault.entity.model.plastic.PlasticSkeletonTier3Model;
import selnenor.vault.entity.model.plastic.PlasticTankModel;
import selnenor.vault.entity.renderer.AggressiveCowBossRenderer;
import selnenor.vault.entity.renderer.AncientCopperGolemRenderer;
import selnenor.vault.entity.renderer.ArtifactBossRenderer;
import selnenor.vault.entity.renderer.BillyRenderer;
import selnenor.vault.entity.renderer.BlackHoleRenderer;
import selnenor.vault.entity.renderer.BlackWidowBossRenderer;
import selnenor.vault.entity.renderer.BlizzardShardRenderer;
import selnenor.vault.entity.renderer.BlueBlazeRenderer;
import selnenor.vault.entity.renderer.BoogiemanBossRenderer;
import selnenor.vault.entity.renderer.BoogiemanRenderer;
import selnenor.vault.entity.renderer.BossProtectionCatalystRenderer;
import selnenor.vault.entity.renderer.CannonBallRenderer;
import selnenor.vault.entity.renderer.ChaosMineRenderer;
import selnenor.vault.entity.renderer.CrabRenderer;
import selnenor.vault.entity.renderer.DecoyRenderer;
import selnenor.vault.entity.renderer.DollMiniMeRenderer;
import selnenor.vault.entity.renderer.DragonTreasureGoblinRenderer;
import selnenor.vault.entity.renderer.EffectCloudRenderer;
import selnenor.vault.entity.renderer.EternalRenderer;
import selnenor.vault.entity.renderer.EternalSpiritRenderer;
import selnenor.vault.entity.renderer.FallingSkullRenderer;
import selnenor.vault.entity.renderer.FallingSootRenderer;
import selnenor.vault.entity.renderer.FighterRenderer;
import selnenor.vault.entity.renderer.FireballRenderer;
import selnenor.vault.entity.renderer.GolemBossRenderer;
import selnenor.vault.entity.renderer.GolemHandProjectileRenderer;
import selnenor.vault.entity.renderer.GreedTraderRenderer;
import selnenor.vault.entity.renderer.GrenadeRenderer;
import selnenor.vault.entity.renderer.GrinchRenderer;
import selnenor.vault.entity.renderer.HealerRenderer;
import selnenor.vault.entity.renderer.IceBoltRenderer;
import selnenor.vault.entity.renderer.JavelinRenderer;
import selnenor.vault.entity.renderer.KnightRenderer;
import selnenor.vault.entity.renderer.LightningOrbRenderer;
import selnenor.vault.entity.renderer.MagicProjectileRenderer;
import selnenor.vault.entity.renderer.MeteorStrikeRenderer;
import selnenor.vault.entity.renderer.MonsterEyeRenderer;
import selnenor.vault.entity.renderer.MooBloomRenderer;
import selnenor.vault.entity.renderer.NagaRenderer;
import selnenor.vault.entity.renderer.NecromancyGolemRenderer;
import selnenor.vault.entity.renderer.PetRenderer;
import selnenor.vault.entity.renderer.ReleasingCompanionRenderer;
import selnenor.vault.entity.renderer.RobotRenderer;
import selnenor.vault.entity.renderer.RuneBossShieldRenderer;
import selnenor.vault.entity.renderer.SantaRenderer;
import selnenor.vault.entity.renderer.ShiverRenderer;
import selnenor.vault.entity.renderer.SkeletonGladiatorRenderer;
import selnenor.vault.entity.renderer.SpiritRenderer;
import selnenor.vault.entity.renderer.SpringboardRenderer;
import selnenor.vault.entity.renderer.StaticBallRenderer;
import selnenor.vault.entity.renderer.StormArrowRenderer;
import selnenor.vault.entity.renderer.StormRenderer;
import selnenor.vault.entity.renderer.SwampZombieRenderer;
import selnenor.vault.entity.renderer.TeamTaskScoreboardRenderer;
import selnenor.vault.entity.renderer.TheVesselRenderer;
import selnenor.vault.entity.renderer.ThrownJavelinRenderer;
import selnenor.vault.entity.renderer.TimeBombRenderer;
import selnenor.vault.entity.renderer.TommyEntityRenderer;
import selnenor.vault.entity.renderer.ToxicGrenadeRenderer;
import selnenor.vault.entity.renderer.TrainingDummyRenderer;
import selnenor.vault.entity.renderer.TreasureGoblinRenderer;
import selnenor.vault.entity.renderer.VaultDamageNumberRenderer;
import selnenor.vault.entity.renderer.VaultDoodRenderer;
import selnenor.vault.entity.renderer.VaultGummySoldierRenderer;
import selnenor.vault.entity.renderer.VaultHorseRenderer;
import selnenor.vault.entity.renderer.VaultSpiderBabyRenderer;
import selnenor.vault.entity.renderer.VaultSpiderRenderer;
import selnenor.vault.entity.renderer.VaultWraithRenderer;
import selnenor.vault.entity.renderer.VesselAcidOrbRenderer;
import selnenor.vault.entity.renderer.VesselPhantomRenderer;
import selnenor.vault.entity.renderer.VoidRiftRenderer;
import selnenor.vault.entity.renderer.WinterWolfRenderer;
import selnenor.vault.entity.renderer.YetiRenderer;
import selnenor.vault.entity.renderer.bloodhorde.Tier1BloodHordeRenderer;
import selnenor.vault.entity.renderer.bloodhorde.Tier2BloodHordeRenderer;
import selnenor.vault.entity.renderer.bloodhorde.Tier3BloodHordeRenderer;
import selnenor.vault.entity.renderer.bloodhorde.Tier4BloodHordeRenderer;
import selnenor.vault.entity.renderer.bloodhorde.Tier5BloodHordeRenderer;
import selnenor.vault.entity.renderer.bloodmoon.BloodSilverfishRenderer;
import selnenor.vault.entity.renderer.bloodmoon.BloodSlimeRenderer;
import selnenor.vault.entity.renderer.bloodmoon.Tier0BloodSkeletonRenderer;
import selnenor.vault.entity.renderer.bloodmoon.Tier1BloodSkeletonRenderer;
import selnenor.vault.entity.renderer.bloodmoon.Tier2BloodSkeletonRenderer;
import selnenor.vault.entity.renderer.bloodmoon.Tier3BloodSkeletonRenderer;
import selnenor.vault.entity.renderer.bloodmoon.Tier4BloodSkeletonRenderer;
import selnenor.vault.entity.renderer.bloodmoon.Tier5BloodSkeletonRenderer;
import selnenor.vault.entity.renderer.cave.CaveSkeletonRenderer;
import selnenor.vault.entity.renderer.deep_dark.DeepDarkHorrorRenderer;
import selnenor.vault.entity.renderer.deep_dark.DeepDarkPiglinRenderer;
import selnenor.vault.entity.renderer.deep_dark.DeepDarkSilverfishRenderer;
import selnenor.vault.entity.renderer.deep_dark.DeepDarkSkeletonRenderer;
import selnenor.vault.entity.renderer.deep_dark.DeepDarkWitchRenderer;
import selnenor.vault.entity.renderer.deep_dark.DeepDarkZombieRenderer;
import selnenor.vault.entity.renderer.dungeon.DungeonBlackWidowSpiderRenderer;
import selnenor.vault.entity.renderer.dungeon.DungeonPiglinRenderer;
import selnenor.vault.entity.renderer.dungeon.DungeonPillagerRenderer;
import selnenor.vault.entity.renderer.dungeon.DungeonSkeletonRenderer;
import selnenor.vault.entity.renderer.dungeon.DungeonSpiderRenderer;
import selnenor.vault.entity.renderer.dungeon.DungeonVindicatorRenderer;
import selnenor.vault.entity.renderer.dungeon.DungeonWitchRenderer;
import selnenor.vault.entity.renderer.elite.EliteDrownedRenderer;
import selnenor.vault.entity.renderer.elite.EliteEndermanRenderer;
import selnenor.vault.entity.renderer.elite.EliteHuskRenderer;
import selnenor.vault.entity.renderer.elite.EliteSkeletonRenderer;
import selnenor.vault.entity.renderer.elite.EliteSpiderRenderer;
import selnenor.vault.entity.renderer.elite.EliteStrayRenderer;
import selnenor.vault.entity.renderer.elite.EliteWitchRenderer;
import selnenor.vault.entity.renderer.elite.EliteWitherSkeletonRenderer;
import selnenor.vault.entity.renderer.elite.EliteZombieRenderer;
import selnenor.vault.entity.renderer.elite.EndervexRenderer;
import selnenor.vault.entity.renderer.elite.RaisedZombieChickenRenderer;
import selnenor.vault.entity.renderer.elite.RaisedZombieRenderer;
import selnenor.vault.entity.renderer.elite.ScarabRenderer;
import selnenor.vault.entity.renderer.eyesore.EyesoreRenderer;
import selnenor.vault.entity.renderer.eyesore.EyestalkRenderer;
import selnenor.vault.entity.renderer.gloom.CraftensteinRenderer;
import selnenor.vault.entity.renderer.gloom.GloomwingRenderer;
import selnenor.vault.entity.renderer.gloom.GrimwickRenderer;
import selnenor.vault.entity.renderer.gloom.JackOWebRenderer;
import selnenor.vault.entity.renderer.gloom.JackPoisonRenderer;
import selnenor.vault.entity.renderer.gloom.JackRenderer;
import selnenor.vault.entity.renderer.greed.acid.AcidEnforcerRenderer;
import selnenor.vault.entity.renderer.greed.acid.AcidFiendRenderer;
import selnenor.vault.entity.renderer.greed.acid.AcidHunterRenderer;
import selnenor.vault.entity.renderer.greed.acid.AcidOrbRenderer;
import selnenor.vault.entity.renderer.greed.acid.AcidPriestRenderer;
import selnenor.vault.entity.renderer.greed.acid.AcidPursuerRenderer;
import selnenor.vault.entity.renderer.greed.death.DeathDancerRenderer;
import selnenor.vault.entity.renderer.greed.death.DeathGuardRenderer;
import selnenor.vault.entity.renderer.greed.death.DeathInquisitorRenderer;
import selnenor.vault.entity.renderer.greed.death.DeathKnightRenderer;
import selnenor.vault.entity.renderer.greed.death.InquisitorProjectileRenderer;
import selnenor.vault.entity.renderer.guardian.BasicGuardianRenderer;
import selnenor.vault.entity.renderer.guardian.ButcherGuardianRenderer;
import selnenor.vault.entity.renderer.guardian.CrystalGuardianRenderer;
import selnenor.vault.entity.renderer.guardian.PirateGuardianRenderer;
import selnenor.vault.entity.renderer.guardian.PuzzleGuardianRenderer;
import selnenor.vault.entity.renderer.miner_zombie.Tier0MinerZombieRenderer;
import selnenor.vault.entity.renderer.miner_zombie.Tier1MinerZombieRenderer;
import selnenor.vault.entity.renderer.miner_zombie.Tier2MinerZombieRenderer;
import selnenor.vault.entity.renderer.miner_zombie.Tier3MinerZombieRenderer;
import selnenor.vault.entity.renderer.miner_zombie.Tier4MinerZombieRenderer;
import selnenor.vault.entity.renderer.miner_zombie.Tier5MinerZombieRenderer;
import selnenor.vault.entity.renderer.mummy.Tier0MummyRenderer;
import selnenor.vault.entity.renderer.mummy.Tier1MummyRenderer;
import selnenor.vault.entity.renderer.mummy.Tier2MummyRenderer;
import selnenor.vault.entity.renderer.mushroom.DeathcapRenderer;
import selnenor.vault.entity.renderer.mushroom.LevishroomRenderer;
import selnenor.vault.entity.renderer.mushroom.SmolcapRenderer;
import selnenor.vault.entity.renderer.mushroom.Tier0MushroomRenderer;
import selnenor.vault.entity.renderer.mushroom.Tier1MushroomRenderer;
import selnenor.vault.entity.renderer.mushroom.Tier2MushroomRenderer;
import selnenor.vault.entity.renderer.mushroom.Tier3MushroomRenderer;
import selnenor.vault.entity.renderer.mushroom.Tier4MushroomRenderer;
import selnenor.vault.entity.renderer.mushroom.Tier5MushroomRenderer;
import selnenor.vault.entity.renderer.overgrown_woodman.Tier0OvergrownWoodmanRenderer;
import selnenor.vault.entity.renderer.overgrown_woodman.Tier1OvergrownWoodmanRenderer;
import selnenor.vault.entity.renderer.overgrown_woodman.Tier2OvergrownWoodmanRenderer;
import selnenor.vault.entity.renderer.overgrown_zombie.Tier0OvergrownZombieRenderer;
import selnenor.vault.entity.renderer.overgrown_zombie.Tier1OvergrownZombieRenderer;
import selnenor.vault.entity.renderer.overgrown_zombie.Tier2OvergrownZombieRenderer;
import selnenor.vault.entity.renderer.overgrown_zombie.Tier3OvergrownZombieRenderer;
import selnenor.vault.entity.renderer.overgrown_zombie.Tier4OvergrownZombieRenderer;
import selnenor.vault.entity.renderer.overgrown_zombie.Tier5OvergrownZombieRenderer;
import selnenor.vault.entity.renderer.plastic.PlasticBoltRenderer;
import selnenor.vault.entity.renderer.plastic.PlasticCreeperRenderer;
import selnenor.vault.entity.renderer.plastic.PlasticHordeRenderer;
import selnenor.vault.entity.renderer.plastic.PlasticSkeletonTier1Renderer;
import selnenor.vault.entity.renderer.plastic.PlasticSkeletonTier2Renderer;
import selnenor.vault.entity.renderer.plastic.PlasticSkeletonTier3Renderer;
import selnenor.vault.entity.renderer.plastic.PlasticSkeletonTier4Renderer;
import selnenor.vault.entity.renderer.plastic.PlasticSlimeRenderer;
import selnenor.vault.entity.renderer.plastic.PlasticTankRenderer;
import selnenor.vault.entity.renderer.plastic.PlasticVillagerTankRenderer;
import selnenor.vault.entity.renderer.plastic.PlasticZombieRenderer;
import selnenor.vault.entity.renderer.skeleton_pirate.Tier0SkeletonPirateRenderer;
import selnenor.vault.entity.renderer.skeleton_pirate.Tier1SkeletonPirateRenderer;
import selnenor.vault.entity.renderer.skeleton_pirate.Tier2SkeletonPirateRenderer;
import selnenor.vault.entity.renderer.skeleton_pirate.Tier3SkeletonPirateRenderer;
import selnenor.vault.entity.renderer.skeleton_pirate.Tier4SkeletonPirateRenderer;
import selnenor.vault.entity.renderer.skeleton_pirate.Tier5SkeletonPirateRenderer;
import selnenor.vault.entity.renderer.tank.BloodTankRenderer;
import selnenor.vault.entity.renderer.tank.OvergrownTankRenderer;
import selnenor.vault.entity.renderer.tank.PirateGuardianTankRenderer;
import selnenor.vault.entity.renderer.tier1.Tier1CreeperRenderer;
import selnenor.vault.entity.renderer.tier1.Tier1DrownedRenderer;
import selnenor.vault.entity.renderer.tier1.Tier1EndermanRenderer;
import selnenor.vault.entity.renderer.tier1.Tier1HuskRenderer;
import selnenor.vault.entity.renderer.tier1.Tier1PiglinRenderer;
import selnenor.vault.entity.renderer.tier1.Tier1SkeletonRenderer;
import selnenor.vault.entity.renderer.tier1.Tier1StrayRenderer;
import selnenor.vault.entity.renderer.tier1.Tier1WitherSkeletonRenderer;
import selnenor.vault.entity.renderer.tier1.Tier1ZombieRenderer;
import selnenor.vault.entity.renderer.tier2.Tier2CreeperRenderer;
import selnenor.vault.entity.renderer.tier2.Tier2DrownedRenderer;
import selnenor.vault.entity.renderer.tier2.Tier2EndermanRenderer;
import selnenor.vault.entity.renderer.tier2.Tier2HuskRenderer;
import selnenor.vault.entity.renderer.tier2.Tier2PiglinRenderer;
import selnenor.vault.entity.renderer.tier2.Tier2SkeletonRenderer;
import selnenor.vault.entity.renderer.tier2.Tier2StrayRenderer;
import selnenor.vault.entity.renderer.tier2.Tier2WitherSkeletonRenderer;
import selnenor.vault.entity.renderer.tier2.Tier2ZombieRenderer;
import selnenor.vault.entity.renderer.tier3.Tier3CreeperRenderer;
import selnenor.vault.entity.renderer.tier3.Tier3DrownedRenderer;
import selnenor.vault.entity.renderer.tier3.Tier3EndermanRenderer;
import selnenor.vault.entity.renderer.tier3.Tier3HuskRenderer;
import selnenor.vault.entity.renderer.tier3.Tier3PiglinRenderer;
import selnenor.vault.entity.renderer.tier3.Tier3SkeletonRenderer;
import selnenor.vault.entity.renderer.tier3.Tier3StrayRenderer;
import selnenor.vault.entity.renderer.tier3.Tier3WitherSkeletonRenderer;
import selnenor.vault.entity.renderer.tier3.Tier3ZombieRenderer;
import selnenor.vault.entity.renderer.winterwalker.Tier0WinterwalkerRenderer;
import selnenor.vault.entity.renderer.winterwalker.Tier1WinterwalkerRenderer;
import selnenor.vault.entity.renderer.winterwalker.Tier2WinterwalkerRenderer;
import selnenor.vault.entity.renderer.winterwalker.Tier3WinterwalkerRenderer;
import selnenor.vault.entity.renderer.winterwalker.Tier4WinterwalkerRenderer;
import selnenor.vault.entity.renderer.winterwalker.Tier5WinterwalkerRenderer;
import selnenor.vault.skill.ability.effect.ChainLightningAbility;
import selnenor.vault.skill.ability.effect.DashWarpAbility;
import selnenor.vault.skill.ability.effect.NecromancyAbility;
import selnenor.vault.skill.ability.effect.spi.AbstractSmiteAbility;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.model.ChickenModel;
import net.minecraft.client.model.CreeperModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IronGolemModel;
import net.minecraft.client.model.SilverfishModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.model.VexModel;
import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.CowRenderer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.GoatRenderer;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.TippableArrowRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Holds only static methods and keeps no fields, so nothing carries over between the two events.
 * The CLIENT marker fits because it handles only models, layer keys and renderers, which exist
 * only on the client.
 */
@OnlyIn(Dist.CLIENT)
public class ModEntityRenderers {
    /** The model layers these renderers bake when the client builds them, each from its model. */
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Five keys share one fighter body: the base fighter, its third, fourth and fifth tiers,
        // and ETERNAL. The index switch in register picks among the four fighter keys. Every key
        // here gets createBodyLayer(false) with the same argument, so no key in this group can
        // have a body shape of its own. A tier that needs a different shape must move out of this
        // loop and get its own line.
        for (var layer : List.of(ModModelLayers.FIGHTER, ModModelLayers.FIGHTER_T3, ModModelLayers.FIGHTER_T4, ModModelLayers.FIGHTER_T5,
                ModModelLayers.ETERNAL)) {
            // The lambda captures nothing from the loop, so each key gets a supplier that calls
            // createBodyLayer again whenever it is invoked. Keys never share one built definition
            // object.
            event.registerLayerDefinition(layer, () -> FighterModel.createBodyLayer(false));
        }
        // This is the largest group. It holds humanoid-shaped keys for the pirate and butcher
        // guardians, the elite and tiered husks, zombies and drowned, the deep dark mobs, and the
        // overgrown, miner, blood horde, mushroom and mummy tier lines. To give a new humanoid mob
        // a definition, append its key here. A key that appears in no list and on no single line
        // below gets nothing from this method.
        for (var layer : List.of(
                ModModelLayers.PIRATE_GUARDIAN_BRUISER, ModModelLayers.PIRATE_GUARDIAN_ARBALIST,
                ModModelLayers.BUTCHER_GUARDIAN_BRUISER, ModModelLayers.BUTCHER_GUARDIAN_ARBALIST,
                ModModelLayers.VAULT_DOOD, ModModelLayers.SHIVER, ModModelLayers.SWAMP_ZOMBIE,
                ModModelLayers.TREASURE_GOBLIN, ModModelLayers.EYESORE, ModModelLayers.EYESTALK,
                ModModelLayers.ELITE_ZOMBIE, ModModelLayers.ELITE_HUSK, ModModelLayers.ELITE_DROWNED,
                ModModelLayers.T2_HUSK, ModModelLayers.T2_ENDERMAN, ModModelLayers.T3_HUSK, ModModelLayers.T3_ENDERMAN,
                ModModelLayers.T3_DROWNED, ModModelLayers.T3_PIGLIN, ModModelLayers.T3_ZOMBIE,
                ModModelLayers.PLASTIC_ZOMBIE, ModModelLayers.BLOOD_TANK, ModModelLayers.DEATHCAP,
                ModModelLayers.SMOLCAP, ModModelLayers.DEEP_DARK_ZOMBIE, ModModelLayers.DEEP_DARK_PIGLIN,
                ModModelLayers.DEEP_DARK_HORROR, ModModelLayers.DEEP_DARK_WITCH, ModModelLayers.T0_OVERGROWN_ZOMBIE,
                ModModelLayers.T1_OVERGROWN_ZOMBIE, ModModelLayers.T2_OVERGROWN_ZOMBIE,
                ModModelLayers.T3_OVERGROWN_ZOMBIE, ModModelLayers.T4_OVERGROWN_ZOMBIE,
                ModModelLayers.T5_OVERGROWN_ZOMBIE, ModModelLayers.T0_OVERGROWN_WOODMAN,
                ModModelLayers.T1_OVERGROWN_WOODMAN, ModModelLayers.T2_OVERGROWN_WOODMAN,
                ModModelLayers.T0_MINER_ZOMBIE, ModModelLayers.T1_MINER_ZOMBIE, ModModelLayers.T2_MINER_ZOMBIE,
                ModModelLayers.T3_MINER_ZOMBIE, ModModelLayers.T4_MINER_ZOMBIE, ModModelLayers.T5_MINER_ZOMBIE,
                ModModelLayers.T1_BLOOD_HORDE, ModModelLayers.T2_BLOOD_HORDE, ModModelLayers.T3_BLOOD_HORDE,
                ModModelLayers.T4_BLOOD_HORDE, ModModelLayers.T5_BLOOD_HORDE, ModModelLayers.T0_MUSHROOM,
                ModModelLayers.T1_MUSHROOM, ModModelLayers.T2_MUSHROOM, ModModelLayers.T3_MUSHROOM,
                ModModelLayers.T4_MUSHROOM, ModModelLayers.T5_MUSHROOM, ModModelLayers.T0_MUMMY,
                ModModelLayers.T1_MUMMY, ModModelLayers.T2_MUMMY)) {
            // Every key in the list gets the same call with CubeDeformation.f_171458_, 0.0F and
            // 64, 64, so these layers cannot differ from one another in the definition built here.
            // A mob that needs other arguments must leave the list and get its own
            // registerLayerDefinition line.
            event.registerLayerDefinition(layer, () -> LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F), 64, 64));
        }
        // This group holds the skeleton-shaped keys: the third-tier skeletons, strays and wither
        // skeletons, their elite forms, the deep dark skeleton, the fourth plastic skeleton tier,
        // and the six-tier skeleton pirate, winterwalker, blood skeleton and cave skeleton lines.
        // The cave skeleton keys are the ones register passes to CaveSkeletonRenderer. Removing
        // one from this list leaves that tier's renderer holding a key this method gives no
        // definition.
        for (var layer : List.of(
                ModModelLayers.T3_SKELETON, ModModelLayers.T3_STRAY, ModModelLayers.T3_WITHER_SKELETON,
                ModModelLayers.ELITE_SKELETON, ModModelLayers.ELITE_STRAY, ModModelLayers.ELITE_WITHER_SKELETON,
                ModModelLayers.DEEP_DARK_SKELETON, ModModelLayers.PLASTIC_SKELETON_TIER_4,
                ModModelLayers.T0_SKELETON_PIRATE, ModModelLayers.T1_SKELETON_PIRATE, ModModelLayers.T2_SKELETON_PIRATE,
                ModModelLayers.T3_SKELETON_PIRATE, ModModelLayers.T4_SKELETON_PIRATE, ModModelLayers.T5_SKELETON_PIRATE,
                ModModelLayers.T0_WINTERWALKER, ModModelLayers.T1_WINTERWALKER, ModModelLayers.T2_WINTERWALKER,
                ModModelLayers.T3_WINTERWALKER, ModModelLayers.T4_WINTERWALKER, ModModelLayers.T5_WINTERWALKER,
                ModModelLayers.T0_BLOOD_SKELETON, ModModelLayers.T1_BLOOD_SKELETON, ModModelLayers.T2_BLOOD_SKELETON,
                ModModelLayers.T3_BLOOD_SKELETON, ModModelLayers.T4_BLOOD_SKELETON, ModModelLayers.T5_BLOOD_SKELETON,
                ModModelLayers.T0_CAVE_SKELETON, ModModelLayers.T1_CAVE_SKELETON, ModModelLayers.T2_CAVE_SKELETON,
                ModModelLayers.T3_CAVE_SKELETON, ModModelLayers.T4_CAVE_SKELETON, ModModelLayers.T5_CAVE_SKELETON)) {
            // A method reference fits the supplier slot because SkeletonModel.m_170942_ is called
            // with no arguments. The humanoid and creeper groups need lambdas only so they can
            // pass arguments.
            event.registerLayerDefinition(layer, SkeletonModel::m_170942_);
        }
        // Only the second and third creeper tiers have keys here. Both get the vanilla creeper
        // mesh with the same CubeDeformation.f_171458_ argument the humanoid group uses.
        for (var layer : List.of(ModModelLayers.T2_CREEPER, ModModelLayers.T3_CREEPER)) {
            event.registerLayerDefinition(layer, () -> CreeperModel.m_170525_(CubeDeformation.f_171458_));
        }
        // The elite spider and the baby vault spider share the vanilla spider mesh.
        // VAULT_SPIDER_BABY is also the name of the entity type register gives
        // VaultSpiderBabyRenderer.
        for (var layer : List.of(ModModelLayers.ELITE_SPIDER, ModModelLayers.VAULT_SPIDER_BABY)) {
            event.registerLayerDefinition(layer, SpiderModel::m_170985_);
        }
        // The deep dark and blood silverfish reuse the vanilla silverfish mesh under separate
        // keys. Either can later get its own definition without touching the other.
        for (var layer : List.of(ModModelLayers.DEEP_DARK_SILVERFISH, ModModelLayers.BLOOD_SILVERFISH)) {
            event.registerLayerDefinition(layer, SilverfishModel::m_170926_);
        }
        // The plastic and blood slimes share the vanilla slime mesh. In register, the four plastic
        // slime tiers all use PlasticSlimeRenderer, which receives no key argument there.
        for (var layer : List.of(ModModelLayers.PLASTIC_SLIME, ModModelLayers.BLOOD_SLIME)) {
            event.registerLayerDefinition(layer, SlimeModel::m_170958_);
        }
        // Both wraith colours get the same wraith body. In register each colour's key goes to
        // VaultWraithRenderer, so the yellow and white renderers differ in which key they hold,
        // not in the shape defined here.
        for (var layer : List.of(ModModelLayers.VAULT_WRAITH_YELLOW, ModModelLayers.VAULT_WRAITH_WHITE)) {
            event.registerLayerDefinition(layer, VaultWraithModel::createBodyLayer);
        }
        // JACK and JACK_POISON share JackModel's body. JACK_O_WEB gets its own JackOWebModel
        // further down.
        for (var layer : List.of(ModModelLayers.JACK, ModModelLayers.JACK_POISON)) {
            event.registerLayerDefinition(layer, JackModel::createBodyLayer);
        }
        // From here on, each line pairs one key with one body factory. The first four borrow
        // vanilla meshes: iron golem for the ancient copper golem, wolf for the winter wolf, vex
        // for the endervex and chicken for the raised zombie chicken.
        event.registerLayerDefinition(ModModelLayers.ANCIENT_COPPER_GOLEM, IronGolemModel::m_170697_);
        event.registerLayerDefinition(ModModelLayers.WINTER_WOLF, WolfModel::m_171088_);
        event.registerLayerDefinition(ModModelLayers.ENDERVEX, VexModel::m_171045_);
        event.registerLayerDefinition(ModModelLayers.RAISED_ZOMBIE_CHICKEN, ChickenModel::m_170490_);
        // The puzzle guardian's two forms take nested Bruiser and Arbalist model classes, so they
        // get different bodies. The pirate and butcher guardians' bruiser and arbalist keys sit
        // together in the humanoid list above.
        event.registerLayerDefinition(ModModelLayers.PUZZLE_GUARDIAN_BRUISER, PuzzleGuardianModel.Bruiser::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.PUZZLE_GUARDIAN_ARBALIST, PuzzleGuardianModel.Arbalist::createBodyLayer);
        // Each mod model from here supplies its own createBodyLayer. The shape lives in the model
        // class, not in arguments passed at this line.
        event.registerLayerDefinition(ModModelLayers.GRINCH, GrinchModel::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.YETI, YetiModel::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.NECROMANCY_GOLEM, NecromancyGolemModel::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.BILLY, BillyModel::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.RUNE_BOSS_SHIELD, RuneBossShieldModel::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.GRIMWICK, GrimwickModel::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.CRAFTENSTEIN, CraftensteinModel::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.JACK_O_WEB, JackOWebModel::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.PLASTIC_TANK, PlasticTankModel::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.PLASTIC_CREEPER, PlasticCreeperModel::createBodyLayer);
        // Plastic skeleton tiers one to three each have their own model under a _CEL key, while
        // tier four sits in the skeleton list. In register, each of the four tiers also has its
        // own renderer class.
        event.registerLayerDefinition(ModModelLayers.T1_PLASTIC_SKELETON_CEL, PlasticSkeletonTier1Model::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.T2_PLASTIC_SKELETON_CEL, PlasticSkeletonTier2Model::createBodyLayer);
        event.registerLayerDefinition(ModModelLayers.T3_PLASTIC_SKELETON_CEL, PlasticSkeletonTier3Model::createBodyLayer);
        // The last seven lines take their key from a constant on the model class, not from
        // ModModelLayers. The key and its body factory are therefore both found on that one class.
        event.registerLayerDefinition(TommyModel.LAYER_LOCATION, TommyModel::createBodyLayer);
        event.registerLayerDefinition(FireballModel.MODEL_LOCATION, FireballModel::createBodyLayer);
        event.registerLayerDefinition(CannonBallModel.MODEL_LOCATION, CannonBallModel::createBodyLayer);
        event.registerLayerDefinition(ScrappyJavelinModel.MODEL_LOCATION, ScrappyJavelinModel::createBodyLayer);
        event.registerLayerDefinition(VaultGrenadeModel.LAYER_LOCATION, VaultGrenadeModel::createBodyLayer);
        event.registerLayerDefinition(ToxicGrenadeModel.LAYER_LOCATION, ToxicGrenadeModel::createBodyLayer);
        // AcidOrbModel's layer is the last one supplied. In register, ACID_ORB gets
        // AcidOrbRenderer and VESSEL_ACID_ORB gets VesselAcidOrbRenderer.
        event.registerLayerDefinition(AcidOrbModel.LAYER_LOCATION, AcidOrbModel::createBodyLayer);
    }

    /**
     * Pairs entity types with renderer factories in two stages. First, a loop walks the fighter
     * types and picks a fighter layer by each type's position. Then a fixed run of single calls
     * follows, one for each remaining type. Every pairing goes through EntityRenderers.m_174036_
     * with a factory that takes a context. The renderers built here with an explicit layer key
     * depend on registerLayers having supplied that key.
     */
    public static void register(FMLClientSetupEvent event) {
        // A counter object is needed because a lambda cannot reassign a captured local int. It
        // starts at zero, so the first fighter type reads index 0.
        AtomicInteger itor = new AtomicInteger();
        // Positions follow the order in which VAULT_FIGHTER_TYPES.forEach visits its elements.
        // Reordering that collection changes which fighter type gets which layer.
        ModEntities.VAULT_FIGHTER_TYPES.forEach(type -> {
            // The switch reads the index before it is bumped. The case chosen is the type's
            // zero-based position.
            switch (itor.get()) {
                // Index 5, the sixth type, is the only one that gets the fifth-tier layer.
                case 5:
                    EntityRenderers.m_174036_(type, ctx -> new FighterRenderer(ctx, ModModelLayers.FIGHTER_T5));
                    break;
                // Index 4, the fifth type, is the only one that gets the fourth-tier layer.
                case 4:
                    EntityRenderers.m_174036_(type, ctx -> new FighterRenderer(ctx, ModModelLayers.FIGHTER_T4));
                    break;
                // These cases fall through to a shared branch. Index 3 and indices 6 to 9, which
                // are the fourth and the seventh to tenth types, all get the third-tier layer.
                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                    EntityRenderers.m_174036_(type, ctx -> new FighterRenderer(ctx, ModModelLayers.FIGHTER_T3));
                    break;
                // The default covers indices 0, 1 and 2 and every index from 10 upward. For
                // example, the first, second, third and eleventh types all get the base FIGHTER
                // layer.
                default:
                    EntityRenderers.m_174036_(type, ctx -> new FighterRenderer(ctx, ModModelLayers.FIGHTER));
                    break;
            }
            // The increment comes after the switch so that the first type is matched at 0. Moving
            // it before the switch would shift every type onto the next position's layer.
            itor.getAndIncrement();
        });
        // From here, each line is a fixed pairing that reads no shared state. Their order carries
        // no meaning within this method.
        EntityRenderers.m_174036_(ModEntities.VAULT_DAMAGE_NUMBER, VaultDamageNumberRenderer::new);
        // TEMPLE_CRATE's renderer is written with its full package path instead of an import. It
        // is the only one here taken from the client render challenge package.
        EntityRenderers.m_174036_(ModEntities.TEMPLE_CRATE, selnenor.vault.client.render.challenge.TempleCrateRenderer::new);
        // FIGHTER and ARENA_BOSS both get the base FIGHTER layer, the same one the loop gives to
        // indices 0 to 2 and 10 upward. Changing that key here leaves the loop's choices
        // unchanged.
        EntityRenderers.m_174036_(ModEntities.FIGHTER, ctx -> new FighterRenderer(ctx, ModModelLayers.FIGHTER));
        EntityRenderers.m_174036_(ModEntities.ARENA_BOSS, ctx -> new FighterRenderer(ctx, ModModelLayers.FIGHTER));
        // EternalRenderer is built from the context alone. Any use of the ETERNAL key from the
        // fighter group is decided inside that renderer.
        EntityRenderers.m_174036_(ModEntities.ETERNAL, EternalRenderer::new);
        EntityRenderers.m_174036_(ModEntities.TREASURE_GOBLIN, TreasureGoblinRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DRAGON_TREASURE_GOBLIN, DragonTreasureGoblinRenderer::new);
        // The aggressive cow reuses the vanilla CowRenderer. AGGRESSIVE_COW_BOSS further down gets
        // its own renderer class.
        EntityRenderers.m_174036_(ModEntities.AGGRESSIVE_COW, CowRenderer::new);
        EntityRenderers.m_174036_(ModEntities.MOO_BLOOM, MooBloomRenderer::new);
        EntityRenderers.m_174036_(ModEntities.TOMMY, TommyEntityRenderer::new);
        EntityRenderers.m_174036_(ModEntities.GREED_TRADER, GreedTraderRenderer::new);
        EntityRenderers.m_174036_(ModEntities.VAULT_SPIDER, VaultSpiderRenderer::new);
        EntityRenderers.m_174036_(ModEntities.VAULT_SPIDER_BABY, VaultSpiderBabyRenderer::new);
        // The four gummy soldier types share one renderer class and differ only in the Color
        // constant passed in. Each line builds its renderer with its own colour, so a fifth colour
        // needs its own entity type and line.
        EntityRenderers.m_174036_(ModEntities.VAULT_GREEN_GUMMY_SOLDIER, ctx -> new VaultGummySoldierRenderer(ctx, VaultGummySoldierRenderer.Color.GREEN));
        EntityRenderers.m_174036_(ModEntities.VAULT_BLUE_GUMMY_SOLDIER, ctx -> new VaultGummySoldierRenderer(ctx, VaultGummySoldierRenderer.Color.BLUE));
        EntityRenderers.m_174036_(ModEntities.VAULT_YELLOW_GUMMY_SOLDIER, ctx -> new VaultGummySoldierRenderer(ctx, VaultGummySoldierRenderer.Color.YELLOW));
        EntityRenderers.m_174036_(ModEntities.VAULT_RED_GUMMY_SOLDIER, ctx -> new VaultGummySoldierRenderer(ctx, VaultGummySoldierRenderer.Color.RED));
        EntityRenderers.m_174036_(ModEntities.WINTER_WOLF, WinterWolfRenderer::new);
        EntityRenderers.m_174036_(ModEntities.SHIVER, ShiverRenderer::new);
        EntityRenderers.m_174036_(ModEntities.SWAMP_ZOMBIE, SwampZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.VAULT_HORSE, VaultHorseRenderer::new);
        EntityRenderers.m_174036_(ModEntities.VAULT_DOOD, VaultDoodRenderer::new);
        EntityRenderers.m_174036_(ModEntities.MONSTER_EYE, MonsterEyeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ROBOT, RobotRenderer::new);
        EntityRenderers.m_174036_(ModEntities.BLUE_BLAZE, BlueBlazeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.BOOGIEMAN, BoogiemanRenderer::new);
        EntityRenderers.m_174036_(ModEntities.AGGRESSIVE_COW_BOSS, AggressiveCowBossRenderer::new);
        EntityRenderers.m_174036_(ModEntities.EYESORE, EyesoreRenderer::new);
        EntityRenderers.m_174036_(ModEntities.EYESTALK, EyestalkRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DOLL_MINI_ME, DollMiniMeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.NAGA, NagaRenderer::new);
        EntityRenderers.m_174036_(ModEntities.BILLY, BillyRenderer::new);
        EntityRenderers.m_174036_(ModEntities.TIME_BOMB, TimeBombRenderer::new);
        // The drill and Billy arrows both reuse the vanilla TippableArrowRenderer through a
        // constructor reference.
        EntityRenderers.m_174036_(ModEntities.DRILL_ARROW, TippableArrowRenderer::new);
        EntityRenderers.m_174036_(ModEntities.BILLY_ARROW, TippableArrowRenderer::new);
        EntityRenderers.m_174036_(ModEntities.EFFECT_CLOUD, EffectCloudRenderer::new);
        // Vault sand, the floating item, the floating altar item and the conduit item all share
        // ItemEntityRenderer.
        EntityRenderers.m_174036_(ModEntities.VAULT_SAND, ItemEntityRenderer::new);
        EntityRenderers.m_174036_(ModEntities.FLOATING_ITEM, ItemEntityRenderer::new);
        EntityRenderers.m_174036_(ModEntities.FLOATING_ALTAR_ITEM, ItemEntityRenderer::new);
        EntityRenderers.m_174036_(ModEntities.CONDUIT_ITEM, ItemEntityRenderer::new);
        // The eyesore fireball is the only type here that calls ThrownItemRenderer with extra
        // arguments, 2.0F and true. BRICK, DECOY_PROJECTILE, CATALYST_INHIBITOR and THROWN_COBWEB
        // use the plain constructor reference instead.
        EntityRenderers.m_174036_(ModEntities.EYESORE_FIREBALL, rm -> new ThrownItemRenderer(rm, 2.0F, true));
        // Elite mobs each get their own renderer class. Their keys, where registerLayers supplies
        // one, come from the humanoid, skeleton or spider groups there.
        EntityRenderers.m_174036_(ModEntities.ELITE_ZOMBIE, EliteZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ELITE_HUSK, EliteHuskRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ELITE_DROWNED, EliteDrownedRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ELITE_SPIDER, EliteSpiderRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ELITE_SKELETON, EliteSkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ELITE_STRAY, EliteStrayRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ELITE_WITHER_SKELETON, EliteWitherSkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ELITE_ENDERMAN, EliteEndermanRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ELITE_WITCH, EliteWitchRenderer::new);
        // The scarab, the endervex and the two raised zombie types are grouped with the elites by
        // package.
        EntityRenderers.m_174036_(ModEntities.SCARAB, ScarabRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ENDERVEX, EndervexRenderer::new);
        EntityRenderers.m_174036_(ModEntities.RAISED_ZOMBIE, RaisedZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.RAISED_ZOMBIE_CHICKEN, RaisedZombieChickenRenderer::new);
        // The basic and crystal guardians use one renderer class for both the bruiser and arbalist
        // forms. The pirate, butcher and puzzle guardians pick a nested Bruiser or Arbalist class
        // per form.
        EntityRenderers.m_174036_(ModEntities.BASIC_BRUISER_GUARDIAN, BasicGuardianRenderer::new);
        EntityRenderers.m_174036_(ModEntities.BASIC_ARBALIST_GUARDIAN, BasicGuardianRenderer::new);
        EntityRenderers.m_174036_(ModEntities.PIRATE_BRUISER_GUARDIAN, PirateGuardianRenderer.Bruiser::new);
        EntityRenderers.m_174036_(ModEntities.PIRATE_ARBALIST_GUARDIAN, PirateGuardianRenderer.Arbalist::new);
        EntityRenderers.m_174036_(ModEntities.CRYSTAL_BRUISER_GUARDIAN, CrystalGuardianRenderer::new);
        EntityRenderers.m_174036_(ModEntities.CRYSTAL_ARBALIST_GUARDIAN, CrystalGuardianRenderer::new);
        EntityRenderers.m_174036_(ModEntities.BUTCHER_BRUISER_GUARDIAN, ButcherGuardianRenderer.Bruiser::new);
        EntityRenderers.m_174036_(ModEntities.BUTCHER_ARBALIST_GUARDIAN, ButcherGuardianRenderer.Arbalist::new);
        EntityRenderers.m_174036_(ModEntities.PUZZLE_BRUISER_GUARDIAN, PuzzleGuardianRenderer.Bruiser::new);
        EntityRenderers.m_174036_(ModEntities.PUZZLE_ARBALIST_GUARDIAN, PuzzleGuardianRenderer.Arbalist::new);
        // Each skeleton pirate tier, from T0 to T5, has its own renderer class. All six keys of
        // the same names share the skeleton body in registerLayers.
        EntityRenderers.m_174036_(ModEntities.T0_SKELETON_PIRATE, Tier0SkeletonPirateRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_SKELETON_PIRATE, Tier1SkeletonPirateRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_SKELETON_PIRATE, Tier2SkeletonPirateRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_SKELETON_PIRATE, Tier3SkeletonPirateRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T4_SKELETON_PIRATE, Tier4SkeletonPirateRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T5_SKELETON_PIRATE, Tier5SkeletonPirateRenderer::new);
        // The winterwalker tiers follow the same pattern, one class per tier from T0 to T5, over
        // the skeleton body.
        EntityRenderers.m_174036_(ModEntities.T0_WINTERWALKER, Tier0WinterwalkerRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_WINTERWALKER, Tier1WinterwalkerRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_WINTERWALKER, Tier2WinterwalkerRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_WINTERWALKER, Tier3WinterwalkerRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T4_WINTERWALKER, Tier4WinterwalkerRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T5_WINTERWALKER, Tier5WinterwalkerRenderer::new);
        // The overgrown zombie tiers T0 to T5 each get their own class, over the shared humanoid
        // body.
        EntityRenderers.m_174036_(ModEntities.T0_OVERGROWN_ZOMBIE, Tier0OvergrownZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_OVERGROWN_ZOMBIE, Tier1OvergrownZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_OVERGROWN_ZOMBIE, Tier2OvergrownZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_OVERGROWN_ZOMBIE, Tier3OvergrownZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T4_OVERGROWN_ZOMBIE, Tier4OvergrownZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T5_OVERGROWN_ZOMBIE, Tier5OvergrownZombieRenderer::new);
        // The overgrown woodman and mummy lines have only three tiers each, T0 to T2.
        EntityRenderers.m_174036_(ModEntities.T0_OVERGROWN_WOODMAN, Tier0OvergrownWoodmanRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_OVERGROWN_WOODMAN, Tier1OvergrownWoodmanRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_OVERGROWN_WOODMAN, Tier2OvergrownWoodmanRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T0_MUMMY, Tier0MummyRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_MUMMY, Tier1MummyRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_MUMMY, Tier2MummyRenderer::new);
        // The mushroom tiers run from T0 to T5. Below them, the deathcap, smolcap and levishroom
        // have their own classes, and only the first two have keys in the humanoid list.
        EntityRenderers.m_174036_(ModEntities.T0_MUSHROOM, Tier0MushroomRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_MUSHROOM, Tier1MushroomRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_MUSHROOM, Tier2MushroomRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_MUSHROOM, Tier3MushroomRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T4_MUSHROOM, Tier4MushroomRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T5_MUSHROOM, Tier5MushroomRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DEATHCAP, DeathcapRenderer::new);
        EntityRenderers.m_174036_(ModEntities.SMOLCAP, SmolcapRenderer::new);
        EntityRenderers.m_174036_(ModEntities.LEVISHROOM, LevishroomRenderer::new);
        // The miner zombie tiers T0 to T5 each get their own renderer class.
        EntityRenderers.m_174036_(ModEntities.T0_MINER_ZOMBIE, Tier0MinerZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_MINER_ZOMBIE, Tier1MinerZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_MINER_ZOMBIE, Tier2MinerZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_MINER_ZOMBIE, Tier3MinerZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T4_MINER_ZOMBIE, Tier4MinerZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T5_MINER_ZOMBIE, Tier5MinerZombieRenderer::new);
        // The blood horde tiers start at T1, while the blood skeleton tiers below start at T0.
        // There are five of the first and six of the second.
        EntityRenderers.m_174036_(ModEntities.T1_BLOOD_HORDE, Tier1BloodHordeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_BLOOD_HORDE, Tier2BloodHordeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_BLOOD_HORDE, Tier3BloodHordeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T4_BLOOD_HORDE, Tier4BloodHordeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T5_BLOOD_HORDE, Tier5BloodHordeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T0_BLOOD_SKELETON, Tier0BloodSkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_BLOOD_SKELETON, Tier1BloodSkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_BLOOD_SKELETON, Tier2BloodSkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_BLOOD_SKELETON, Tier3BloodSkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T4_BLOOD_SKELETON, Tier4BloodSkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T5_BLOOD_SKELETON, Tier5BloodSkeletonRenderer::new);
        // The blood silverfish and blood slime renderers pair with the blood keys defined in the
        // silverfish and slime groups.
        EntityRenderers.m_174036_(ModEntities.BLOOD_SILVERFISH, BloodSilverfishRenderer::new);
        EntityRenderers.m_174036_(ModEntities.BLOOD_SLIME, BloodSlimeRenderer::new);
        // The deep dark mobs each get their own renderer. Their keys are spread over the humanoid,
        // skeleton and silverfish groups.
        EntityRenderers.m_174036_(ModEntities.DEEP_DARK_ZOMBIE, DeepDarkZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DEEP_DARK_SKELETON, DeepDarkSkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DEEP_DARK_PIGLIN, DeepDarkPiglinRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DEEP_DARK_SILVERFISH, DeepDarkSilverfishRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DEEP_DARK_HORROR, DeepDarkHorrorRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DEEP_DARK_WITCH, DeepDarkWitchRenderer::new);
        // The three tank types each get their own class, though they come from different mob
        // families.
        EntityRenderers.m_174036_(ModEntities.BLOOD_TANK, BloodTankRenderer::new);
        EntityRenderers.m_174036_(ModEntities.OVERGROWN_TANK, OvergrownTankRenderer::new);
        EntityRenderers.m_174036_(ModEntities.PIRATE_GUARDIAN_TANK, PirateGuardianTankRenderer::new);
        // The tier one vanilla-style mobs are the creeper, drowned, enderman, husk, piglin,
        // skeleton, stray, wither skeleton and zombie. Each has its own class, and tiers two and
        // three repeat the same nine.
        EntityRenderers.m_174036_(ModEntities.T1_CREEPER, Tier1CreeperRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_DROWNED, Tier1DrownedRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_ENDERMAN, Tier1EndermanRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_HUSK, Tier1HuskRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_PIGLIN, Tier1PiglinRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_SKELETON, Tier1SkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_STRAY, Tier1StrayRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_WITHER_SKELETON, Tier1WitherSkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_ZOMBIE, Tier1ZombieRenderer::new);
        // The tier two set mirrors tier one with its own classes. Only its creeper, husk and
        // enderman have keys in registerLayers.
        EntityRenderers.m_174036_(ModEntities.T2_CREEPER, Tier2CreeperRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_DROWNED, Tier2DrownedRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_ENDERMAN, Tier2EndermanRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_HUSK, Tier2HuskRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_PIGLIN, Tier2PiglinRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_SKELETON, Tier2SkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_STRAY, Tier2StrayRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_WITHER_SKELETON, Tier2WitherSkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_ZOMBIE, Tier2ZombieRenderer::new);
        // In the tier three set the piglin line comes after the wither skeleton, which has no
        // effect here because the calls are independent.
        EntityRenderers.m_174036_(ModEntities.T3_CREEPER, Tier3CreeperRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_DROWNED, Tier3DrownedRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_ENDERMAN, Tier3EndermanRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_HUSK, Tier3HuskRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_SKELETON, Tier3SkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_STRAY, Tier3StrayRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_WITHER_SKELETON, Tier3WitherSkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_PIGLIN, Tier3PiglinRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_ZOMBIE, Tier3ZombieRenderer::new);
        // Each dungeon mob gets its own class, except the two piglin types, which share one.
        EntityRenderers.m_174036_(ModEntities.DUNGEON_SPIDER, DungeonSpiderRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DUNGEON_BLACK_WIDOW_SPIDER, DungeonBlackWidowSpiderRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DUNGEON_SKELETON, DungeonSkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DUNGEON_PILLAGER, DungeonPillagerRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DUNGEON_VINDICATOR, DungeonVindicatorRenderer::new);
        // The plain piglin and the brute share DungeonPiglinRenderer and differ only in the three
        // vanilla ModelLayers keys passed. Both pass false as the last argument.
        EntityRenderers.m_174036_(ModEntities.DUNGEON_PIGLIN, ctx -> new DungeonPiglinRenderer(ctx, ModelLayers.f_171206_, ModelLayers.f_171158_, ModelLayers.f_171159_, false));
        EntityRenderers.m_174036_(ModEntities.DUNGEON_PIGLIN_BRUTE, ctx -> new DungeonPiglinRenderer(ctx, ModelLayers.f_171207_, ModelLayers.f_171156_, ModelLayers.f_171157_, false));
        EntityRenderers.m_174036_(ModEntities.DUNGEON_WITCH, DungeonWitchRenderer::new);
        // Four plastic zombie tiers share one renderer class with no tier argument. Any per-tier
        // look must be worked out from the entity being drawn, not from the renderer's
        // construction.
        EntityRenderers.m_174036_(ModEntities.T1_PLASTIC_ZOMBIE, PlasticZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_PLASTIC_ZOMBIE, PlasticZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_PLASTIC_ZOMBIE, PlasticZombieRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T4_PLASTIC_ZOMBIE, PlasticZombieRenderer::new);
        // Unlike the zombies, each plastic skeleton tier gets its own class.
        EntityRenderers.m_174036_(ModEntities.T1_PLASTIC_SKELETON, PlasticSkeletonTier1Renderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_PLASTIC_SKELETON, PlasticSkeletonTier2Renderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_PLASTIC_SKELETON, PlasticSkeletonTier3Renderer::new);
        EntityRenderers.m_174036_(ModEntities.T4_PLASTIC_SKELETON, PlasticSkeletonTier4Renderer::new);
        // The four plastic slime tiers all share PlasticSlimeRenderer, just as the zombies share
        // theirs.
        EntityRenderers.m_174036_(ModEntities.T1_PLASTIC_SLIME, PlasticSlimeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_PLASTIC_SLIME, PlasticSlimeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_PLASTIC_SLIME, PlasticSlimeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T4_PLASTIC_SLIME, PlasticSlimeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.PLASTIC_CREEPER, PlasticCreeperRenderer::new);
        EntityRenderers.m_174036_(ModEntities.PLASTIC_TANK, PlasticTankRenderer::new);
        // Six plastic horde tiers, T0 to T5, share PlasticHordeRenderer with no tier argument.
        EntityRenderers.m_174036_(ModEntities.T0_PLASTIC_HORDE, PlasticHordeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T1_PLASTIC_HORDE, PlasticHordeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T2_PLASTIC_HORDE, PlasticHordeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T3_PLASTIC_HORDE, PlasticHordeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T4_PLASTIC_HORDE, PlasticHordeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.T5_PLASTIC_HORDE, PlasticHordeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.PLASTIC_BOLT, PlasticBoltRenderer::new);
        EntityRenderers.m_174036_(ModEntities.PLASTIC_VILLAGER_TANK, PlasticVillagerTankRenderer::new);
        // Each cave skeleton tier shares CaveSkeletonRenderer but is given its own key. For
        // example, T3 gets T3_CAVE_SKELETON, which registerLayers defines with the skeleton body,
        // so tier looks can differ by key.
        EntityRenderers.m_174036_(ModEntities.T0_CAVE_SKELETON, (context) -> new CaveSkeletonRenderer(context, ModModelLayers.T0_CAVE_SKELETON));
        EntityRenderers.m_174036_(ModEntities.T1_CAVE_SKELETON, (context) -> new CaveSkeletonRenderer(context, ModModelLayers.T1_CAVE_SKELETON));
        EntityRenderers.m_174036_(ModEntities.T2_CAVE_SKELETON, (context) -> new CaveSkeletonRenderer(context, ModModelLayers.T2_CAVE_SKELETON));
        EntityRenderers.m_174036_(ModEntities.T3_CAVE_SKELETON, (context) -> new CaveSkeletonRenderer(context, ModModelLayers.T3_CAVE_SKELETON));
        EntityRenderers.m_174036_(ModEntities.T4_CAVE_SKELETON, (context) -> new CaveSkeletonRenderer(context, ModModelLayers.T4_CAVE_SKELETON));
        EntityRenderers.m_174036_(ModEntities.T5_CAVE_SKELETON, (context) -> new CaveSkeletonRenderer(context, ModModelLayers.T5_CAVE_SKELETON));
        // The wraiths follow the cave skeleton pattern. One class is used, and each colour's key
        // is passed in and defined in the wraith group of registerLayers.
        EntityRenderers.m_174036_(ModEntities.VAULT_WRAITH_YELLOW, (context) -> new VaultWraithRenderer(context, ModModelLayers.VAULT_WRAITH_YELLOW));
        EntityRenderers.m_174036_(ModEntities.VAULT_WRAITH_WHITE, (context) -> new VaultWraithRenderer(context, ModModelLayers.VAULT_WRAITH_WHITE));
        // The spirit and the eternal spirit each get their own renderer class.
        EntityRenderers.m_174036_(ModEntities.SPIRIT, SpiritRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ETERNAL_SPIRIT, EternalSpiritRenderer::new);
        // The brick is drawn by the plain ThrownItemRenderer constructor reference.
        EntityRenderers.m_174036_(ModEntities.BRICK, ThrownItemRenderer::new);
        EntityRenderers.m_174036_(ModEntities.THROWN_JAVELIN, ThrownJavelinRenderer::new);
        // These four ability projectiles use renderer classes nested inside their ability classes,
        // so each renderer sits beside the ability that makes the projectile.
        EntityRenderers.m_174036_(ModEntities.SMITE_ABILITY_BOLT, AbstractSmiteAbility.SmiteBoltRenderer::new);
        EntityRenderers.m_174036_(ModEntities.WARP_ARROW, DashWarpAbility.WarpArrowRenderer::new);
        EntityRenderers.m_174036_(ModEntities.CHAIN_LIGHTNING_PROJECTILE, ChainLightningAbility.LightningArrowRenderer::new);
        EntityRenderers.m_174036_(ModEntities.NECROMANCY_BOLT, NecromancyAbility.NecromancyBoltRenderer::new);
        // The necromancy skeleton reuses the vanilla SkeletonRenderer. The necromancy golem uses
        // NecromancyGolemRenderer, whose key gets its body from NecromancyGolemModel in
        // registerLayers.
        EntityRenderers.m_174036_(ModEntities.NECROMANCY_SKELETON, SkeletonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.NECROMANCY_GOLEM, NecromancyGolemRenderer::new);
        // The decoy projectile is drawn as a thrown item, while the decoy itself gets
        // DecoyRenderer.
        EntityRenderers.m_174036_(ModEntities.DECOY_PROJECTILE, ThrownItemRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DECOY, DecoyRenderer::new);
        EntityRenderers.m_174036_(ModEntities.FIREBALL, FireballRenderer::new);
        EntityRenderers.m_174036_(ModEntities.STORM_ARROW, StormArrowRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ICE_BOLT, IceBoltRenderer::new);
        EntityRenderers.m_174036_(ModEntities.STORM, StormRenderer::new);
        // THUNDERSTORM_BOLT uses VaultStormEntity's nested SmiteBoltRenderer. This is a different
        // class from the AbstractSmiteAbility.SmiteBoltRenderer used for SMITE_ABILITY_BOLT, even
        // though the simple names match.
        EntityRenderers.m_174036_(ModEntities.THUNDERSTORM_BOLT, VaultStormEntity.SmiteBoltRenderer::new);
        EntityRenderers.m_174036_(ModEntities.BLIZZARD_SHARD, BlizzardShardRenderer::new);
        EntityRenderers.m_174036_(ModEntities.FALLING_SOOT, FallingSootRenderer::new);
        EntityRenderers.m_174036_(ModEntities.LIGHTNING_ORB, LightningOrbRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ARTIFACT_BOSS, ArtifactBossRenderer::new);
        // The plain and conjuration magic projectiles share MagicProjectileRenderer.
        EntityRenderers.m_174036_(ModEntities.MAGIC_PROJECTILE, MagicProjectileRenderer::new);
        EntityRenderers.m_174036_(ModEntities.CONJURATION_MAGIC_PROJECTILE, MagicProjectileRenderer::new);
        EntityRenderers.m_174036_(ModEntities.BOSS_PROTECTION_CATALYST, BossProtectionCatalystRenderer::new);
        // The catalyst inhibitor and thrown cobweb are also drawn by the plain ThrownItemRenderer.
        EntityRenderers.m_174036_(ModEntities.CATALYST_INHIBITOR, ThrownItemRenderer::new);
        EntityRenderers.m_174036_(ModEntities.THROWN_COBWEB, ThrownItemRenderer::new);
        // BloodOrbRenderer comes from the block render package, not the entity renderer packages.
        EntityRenderers.m_174036_(ModEntities.BLOOD_ORB, BloodOrbRenderer::new);
        // AREA_OF_EFFECT_BOSS, EARTH_SURGE, MANA_STEALER, ACID_BOLT and MOB_GATEWAY all get
        // NoopRenderer. They are still paired with a renderer but draw nothing of their own.
        EntityRenderers.m_174036_(ModEntities.AREA_OF_EFFECT_BOSS, NoopRenderer::new);
        // The ancient copper golem's key gets its body from the vanilla IronGolemModel in
        // registerLayers.
        EntityRenderers.m_174036_(ModEntities.ANCIENT_COPPER_GOLEM, AncientCopperGolemRenderer::new);
        EntityRenderers.m_174036_(ModEntities.HEALER, HealerRenderer::new);
        // The golem boss and its hand projectile each get their own renderer class.
        EntityRenderers.m_174036_(ModEntities.GOLEM_BOSS, GolemBossRenderer::new);
        EntityRenderers.m_174036_(ModEntities.GOLEM_HAND_PROJECTILE, GolemHandProjectileRenderer::new);
        // The boogieman boss has a class separate from the plain BOOGIEMAN renderer paired
        // earlier.
        EntityRenderers.m_174036_(ModEntities.BOOGIEMAN_BOSS, BoogiemanBossRenderer::new);
        EntityRenderers.m_174036_(ModEntities.BLACK_WIDOW_BOSS, BlackWidowBossRenderer::new);
        EntityRenderers.m_174036_(ModEntities.SKELETON_GLADIATOR, SkeletonGladiatorRenderer::new);
        EntityRenderers.m_174036_(ModEntities.FALLING_SKULL, FallingSkullRenderer::new);
        EntityRenderers.m_174036_(ModEntities.TEAM_TASK_SCOREBOARD, TeamTaskScoreboardRenderer::new);
        EntityRenderers.m_174036_(ModEntities.EARTH_SURGE, NoopRenderer::new);
        EntityRenderers.m_174036_(ModEntities.MANA_STEALER, NoopRenderer::new);
        // The acid line, from pursuer to priest, gets one class per mob. ACID_ORB uses
        // AcidOrbRenderer, whose model key comes from AcidOrbModel.LAYER_LOCATION.
        EntityRenderers.m_174036_(ModEntities.ACID_PURSUER, AcidPursuerRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ACID_ENFORCER, AcidEnforcerRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ACID_FIEND, AcidFiendRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ACID_HUNTER, AcidHunterRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ACID_PRIEST, AcidPriestRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ACID_ORB, AcidOrbRenderer::new);
        EntityRenderers.m_174036_(ModEntities.ACID_BOLT, NoopRenderer::new);
        // The death line mobs each get their own class. The inquisitor's projectile is paired near
        // the end with InquisitorProjectileRenderer.
        EntityRenderers.m_174036_(ModEntities.DEATH_GUARD, DeathGuardRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DEATH_DANCER, DeathDancerRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DEATH_KNIGHT, DeathKnightRenderer::new);
        EntityRenderers.m_174036_(ModEntities.DEATH_INQUISITOR, DeathInquisitorRenderer::new);
        // The gloom mobs follow. JACK and JACK_POISON have keys sharing JackModel's body, but each
        // gets its own renderer class here.
        EntityRenderers.m_174036_(ModEntities.JACK, JackRenderer::new);
        EntityRenderers.m_174036_(ModEntities.JACK_POISON, JackPoisonRenderer::new);
        EntityRenderers.m_174036_(ModEntities.JACK_O_WEB, JackOWebRenderer::new);
        EntityRenderers.m_174036_(ModEntities.CRAFTENSTEIN, CraftensteinRenderer::new);
        EntityRenderers.m_174036_(ModEntities.GRIMWICK, GrimwickRenderer::new);
        EntityRenderers.m_174036_(ModEntities.GLOOMWING, GloomwingRenderer::new);
        // The crab and cannon ball each get their own class. The cannon ball's model key comes
        // from CannonBallModel.MODEL_LOCATION.
        EntityRenderers.m_174036_(ModEntities.CRAB, CrabRenderer::new);
        EntityRenderers.m_174036_(ModEntities.CANNON_BALL, CannonBallRenderer::new);
        EntityRenderers.m_174036_(ModEntities.PET, PetRenderer::new);
        EntityRenderers.m_174036_(ModEntities.RELEASING_COMPANION, ReleasingCompanionRenderer::new);
        // The grenade and toxic grenade use separate renderer classes. Their models come from
        // VaultGrenadeModel and ToxicGrenadeModel, each keyed by its own LAYER_LOCATION.
        EntityRenderers.m_174036_(ModEntities.GRENADE, GrenadeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.TRAINING_DUMMY, TrainingDummyRenderer::new);
        EntityRenderers.m_174036_(ModEntities.TOXIC_GRENADE, ToxicGrenadeRenderer::new);
        EntityRenderers.m_174036_(ModEntities.CHAOS_MINE, ChaosMineRenderer::new);
        EntityRenderers.m_174036_(ModEntities.SPRINGBOARD, SpringboardRenderer::new);
        EntityRenderers.m_174036_(ModEntities.MOB_GATEWAY, NoopRenderer::new);
        EntityRenderers.m_174036_(ModEntities.METEOR_STRIKE, MeteorStrikeRenderer::new);
        // The aggressive goat reuses the vanilla GoatRenderer, as the aggressive cow reuses
        // CowRenderer.
        EntityRenderers.m_174036_(ModEntities.AGGRESSIVE_GOAT, GoatRenderer::new);
        // The rune boss shield, yeti and grinch have bodies from their own models in
        // registerLayers.
        EntityRenderers.m_174036_(ModEntities.RUNE_BOSS_SHIELD, RuneBossShieldRenderer::new);
        EntityRenderers.m_174036_(ModEntities.YETI, YetiRenderer::new);
        EntityRenderers.m_174036_(ModEntities.GRINCH, GrinchRenderer::new);
        EntityRenderers.m_174036_(ModEntities.SANTA, SantaRenderer::new);
        // The vessel and its related types, the acid orb, static ball, black hole, phantom and
        // void rift, each get their own renderer class.
        EntityRenderers.m_174036_(ModEntities.THE_VESSEL, TheVesselRenderer::new);
        EntityRenderers.m_174036_(ModEntities.VESSEL_ACID_ORB, VesselAcidOrbRenderer::new);
        EntityRenderers.m_174036_(ModEntities.STATIC_BALL, StaticBallRenderer::new);
        EntityRenderers.m_174036_(ModEntities.BLACK_HOLE, BlackHoleRenderer::new);
        EntityRenderers.m_174036_(ModEntities.VESSEL_PHANTOM, VesselPhantomRenderer::new);
        EntityRenderers.m_174036_(ModEntities.VOID_RIFT, VoidRiftRenderer::new);
        // JAVELIN uses JavelinRenderer, while THROWN_JAVELIN earlier uses ThrownJavelinRenderer.
        // The two types do not share a renderer.
        EntityRenderers.m_174036_(ModEntities.JAVELIN, JavelinRenderer::new);
        EntityRenderers.m_174036_(ModEntities.INQUISITOR_PROJECTILE, InquisitorProjectileRenderer::new);
        // KNIGHT is the last pairing. A new entity type can be added anywhere in this run because
        // the calls do not depend on each other.
        EntityRenderers.m_174036_(ModEntities.KNIGHT, KnightRenderer::new);
    }
}
