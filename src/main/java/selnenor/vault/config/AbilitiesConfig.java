/*
 * Builds and serves an ability tree. reset fills a new tree with one family per kind of ability;
 * each family is a SpecializedSkill holding its forms. Every form is a one-tier TieredSkill
 * wrapping a single Ability, and the form and family helpers give ids and names one shared
 * pattern. isValid accepts any tree that is not null. getAbilityById hands the lookup to the tree,
 * and getAbilityFamilyId maps a form id back to its family id so that all forms of one kind can be
 * treated as one.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.skill.ability.effect.ArcaneAbility;
import selnenor.vault.skill.ability.effect.ArcanePrismAbility;
import selnenor.vault.skill.ability.effect.ArcaneRailAbility;
import selnenor.vault.skill.ability.effect.BlastWaveAbility;
import selnenor.vault.skill.ability.effect.ChainLightningAbility;
import selnenor.vault.skill.ability.effect.ChargedBoltsAbility;
import selnenor.vault.skill.ability.effect.DashAbility;
import selnenor.vault.skill.ability.effect.DashWarpAbility;
import selnenor.vault.skill.ability.effect.DecoyAbility;
import selnenor.vault.skill.ability.effect.EarthquakeAbility;
import selnenor.vault.skill.ability.effect.EarthquakeLandmineAbility;
import selnenor.vault.skill.ability.effect.EarthquakeSingularityAbility;
import selnenor.vault.skill.ability.effect.EarthquakeTremorAbility;
import selnenor.vault.skill.ability.effect.FireballAbility;
import selnenor.vault.skill.ability.effect.GhostWalkAbility;
import selnenor.vault.skill.ability.effect.GhostWalkSpiritAbility;
import selnenor.vault.skill.ability.effect.GrenadeAbility;
import selnenor.vault.skill.ability.effect.HangtimeAbility;
import selnenor.vault.skill.ability.effect.IceBoltArrowAbility;
import selnenor.vault.skill.ability.effect.JavelinAbility;
import selnenor.vault.skill.ability.effect.LifeTapAbility;
import selnenor.vault.skill.ability.effect.LightningOrbsAbility;
import selnenor.vault.skill.ability.effect.ManaBarrierAbility;
import selnenor.vault.skill.ability.effect.NecromancyArcherAbility;
import selnenor.vault.skill.ability.effect.NecromancyGolemAbility;
import selnenor.vault.skill.ability.effect.NecromancyWarriorAbility;
import selnenor.vault.skill.ability.effect.NovaDotAbility;
import selnenor.vault.skill.ability.effect.RampageBerserkerAbility;
import selnenor.vault.skill.ability.effect.RampageBloodlustAbility;
import selnenor.vault.skill.ability.effect.RampageInstinctAbility;
import selnenor.vault.skill.ability.effect.RiftbladeAbility;
import selnenor.vault.skill.ability.effect.RiftbladeCleaveAbility;
import selnenor.vault.skill.ability.effect.RiftbladeVortexAbility;
import selnenor.vault.skill.ability.effect.ShardBlizzardAbility;
import selnenor.vault.skill.ability.effect.ShieldBashAbility;
import selnenor.vault.skill.ability.effect.ShieldBashBatteringRamAbility;
import selnenor.vault.skill.ability.effect.ShieldBashEarthshatterAbility;
import selnenor.vault.skill.ability.effect.SpringboardAbility;
import selnenor.vault.skill.ability.effect.StonefallAbility;
import selnenor.vault.skill.ability.effect.StormArrowAbility;
import selnenor.vault.skill.ability.effect.StormArrowMeteorAbility;
import selnenor.vault.skill.ability.effect.TotemPlayerDamageAbility;
import selnenor.vault.skill.ability.effect.ToxicGrenadeAbility;
import selnenor.vault.skill.ability.effect.spi.HunterAbility;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.AbilityTree;

import java.util.List;
import java.util.Optional;

/**
 * The ability tree: every ability, its specializations and what learning them costs.
 */
public class AbilitiesConfig extends Config {

    /**
     * This field is the whole state of the config; isValid and every lookup read it.
     */
    @Expose
    public AbilityTree tree;

    @Override
    public String getName() {
        return "abilities";
    }

    @Override
    protected void reset() {
        // A new tree replaces the old one instead of being added to, so calling reset twice still
        // leaves one copy of each family.
        this.tree = new AbilityTree();
        // Every ability type of one tier, grouped into its family with the base form first, so each
        // can be learned and cast.
        this.tree.add(family("Dash", form("Dash_Base", new DashAbility(0, 1, 1, 100, 10.0F, 1)),
                form("Dash_Warp", new DashWarpAbility(0, 1, 1, 100, 10.0F, 1))));
        // Form ids are not prefixed with the family id on their own. Arcane_Prism's ability id
        // becomes Arcane_Prism_1 and its name becomes Arcane Prism.
        this.tree.add(family("Arcane", form("Arcane_Base", new ArcaneAbility(0, 1, 1, 100, 2.0F, 1.0F, 16.0F)),
                form("Arcane_Prism", new ArcanePrismAbility(0, 1, 1, 100, 10.0F, 1.0F, 16.0F, 3.0F, 60, 10, 1.0F, 3)),
                form("Arcane_Rail", new ArcaneRailAbility(0, 1, 1, 100, 10.0F, 0.5F, 1.0F))));
        // Families with a single form still go through family, so every top-level entry that reset
        // adds is a SpecializedSkill.
        this.tree.add(family("Blast_Wave", form("Blast_Wave_Base",
                new BlastWaveAbility(0, 1, 1, 100, 2.0F, 4.0F, 20, 0.5F, 1.0F, 0xFFFFFF, 1.0F, 1.0F, 1.0F))));
        // The family id Chain_Lightning differs from the form ids Charged_Bolts and
        // Lightning_Orbs. getAbilityFamilyId is the way from either form back to Chain_Lightning.
        this.tree.add(family("Chain_Lightning",
                form("Chain_Lightning_Base", new ChainLightningAbility(0, 1, 1, 100, 10.0F, 0.5F, 1.0F, 1.0F, 16.0F, 4.0F)),
                form("Charged_Bolts", new ChargedBoltsAbility(0, 1, 1, 100, 10.0F, 0.5F, 1.0F, 1.0F, 16.0F, 4.0F, 3, 15.0F, 1, 0.5F)),
                form("Lightning_Orbs", new LightningOrbsAbility(0, 1, 1, 100, 10.0F, 0.5F, 1.0F, 1.0F, 16.0F, 4.0F, 60, 0.5F, 1.0F))));
        this.tree.add(family("Decoy", form("Decoy_Base", new DecoyAbility(0, 1, 1, 100, 10.0F, 8.0F, 100, 1.0F))));
        this.tree.add(family("Earthquake",
                form("Earthquake_Base", new EarthquakeAbility(0, 1, 1, 100, 10.0F, 4.0F, 1.0F, 1.0F, 0.0F, 0.0F)),
                form("Earthquake_Landmine", new EarthquakeLandmineAbility(0, 1, 1, 100, 10.0F, 4.0F, 1.0F, 1.0F, 100, 0.0F, 0.0F)),
                form("Earthquake_Singularity", new EarthquakeSingularityAbility(0, 1, 1, 100, 10.0F, 4.0F, 1.0F, 1.0F, 3, 10, 0.0F, 0.0F, 1.0F)),
                form("Earthquake_Tremor", new EarthquakeTremorAbility(0, 1, 1, 100, 10.0F, 4.0F, 1.0F, 1.0F, 3, 10, 0.0F, 0.0F, 0.5F, 20))));
        this.tree.add(family("Fireball", form("Fireball_Base", new FireballAbility(0, 1, 1, 100, 10.0F, 1.0F, 3.0F))));
        this.tree.add(family("Ghost_Walk", form("Ghost_Walk_Base", new GhostWalkAbility(0, 1, 1, 100, 10.0F, 100)),
                form("Ghost_Walk_Spirit", new GhostWalkSpiritAbility(0, 1, 1, 100, 10.0F, 100))));
        this.tree.add(family("Grenade", form("Grenade_Base", new GrenadeAbility(0, 1, 1, 100, 10.0F, 1.0F, 3.0F, 40, 1.0F)),
                form("Toxic_Grenade", new ToxicGrenadeAbility(0, 1, 1, 100, 10.0F, 0.5F, 3.0F, 100, 60, 1.0F))));
        // Mega_Jump has no form named after the family. Its forms are Hangtime and Springboard,
        // and Hangtime's ability id becomes Hangtime_1.
        this.tree.add(family("Mega_Jump", form("Hangtime", new HangtimeAbility(0, 1, 1, 100, 10.0F, 3, 40)),
                form("Springboard", new SpringboardAbility(0, 1, 1, 100, 10.0F, 3, 200))));
        // HunterAbility comes from a different package than the other abilities but is wrapped the
        // same way.
        this.tree.add(family("Hunter", form("Hunter_Base", new HunterAbility(0, 1, 1, 100, 10.0F, 16.0F))));
        this.tree.add(family("Ice_Bolt", form("Ice_Bolt_Arrow", new IceBoltArrowAbility(0, 1, 1, 100, 10.0F, 1.0F, 2.0D, 60))));
        this.tree.add(family("Javelin", form("Javelin_Base", new JavelinAbility(0, 1, 1, 100, 10.0F, 1.0F))));
        this.tree.add(family("Life_Tap", form("Life_Tap_Base", new LifeTapAbility(0, 1, 1, 100, 4.0F, 0.1F, 1.0D))));
        this.tree.add(family("Mana_Barrier", form("Mana_Barrier_Base", new ManaBarrierAbility(0, 1, 1, 100, 10.0F, 3, 100))));
        // The three Necromancy forms take the same argument list and differ only in their ability
        // class.
        this.tree.add(family("Necromancy",
                form("Necromancy_Warrior", new NecromancyWarriorAbility(0, 1, 1, 100, 10.0F, 200, 1, 2, 600, 20, 0x55FF55, 1.0F, 1.0F, 16.0F, 1.0F, 0.3F, 1.0F, 2.0F, 1.0F, 1.0F, 0.1F)),
                form("Necromancy_Archer", new NecromancyArcherAbility(0, 1, 1, 100, 10.0F, 200, 1, 2, 600, 20, 0x55FF55, 1.0F, 1.0F, 16.0F, 1.0F, 0.3F, 1.0F, 2.0F, 1.0F, 1.0F, 0.1F)),
                form("Necromancy_Golem", new NecromancyGolemAbility(0, 1, 1, 100, 10.0F, 200, 1, 2, 600, 20, 0x55FF55, 1.0F, 1.0F, 16.0F, 1.0F, 0.3F, 1.0F, 2.0F, 1.0F, 1.0F, 0.1F))));
        this.tree.add(family("Nova", form("Nova_Dot", new NovaDotAbility(0, 1, 1, 100, 10.0F, 0.5F, 4.0F, 1.0F, 60))));
        this.tree.add(family("Rampage",
                form("Rampage_Berserker", new RampageBerserkerAbility(0, 1, 1, 100, 2.0F, 0.2F, 0.5F, 5.0F)),
                form("Rampage_Bloodlust", new RampageBloodlustAbility(0, 1, 1, 100, 2.0F, 0.2F, 1.0F, 0.05F, 5, 100)),
                form("Rampage_Instinct", new RampageInstinctAbility(0, 1, 1, 100, 2.0F, 0.2F, 0.1F))));
        // Riftblade's three forms also share one argument list and differ only in their class.
        this.tree.add(family("Riftblade",
                form("Riftblade_Base", new RiftbladeAbility(0, 1, 1, 100, 10.0F, 1.0F, 0.5F, 8.0F, 2.0F, 10, 0.5F, 5)),
                form("Riftblade_Cleave", new RiftbladeCleaveAbility(0, 1, 1, 100, 10.0F, 1.0F, 0.5F, 8.0F, 2.0F, 10, 0.5F, 5)),
                form("Riftblade_Vortex", new RiftbladeVortexAbility(0, 1, 1, 100, 10.0F, 1.0F, 0.5F, 8.0F, 2.0F, 10, 0.5F, 5))));
        this.tree.add(family("Shard_Blizzard", form("Shard_Blizzard_Base",
                new ShardBlizzardAbility(0, 1, 1, 100, 10.0F, 1.0F, 3.0F, 100, 20, 60, 60, 0, 20, 0.1F, 1.0D, 0.5F))));
        // Battering_Ram takes one more trailing argument than Base, and Earthshatter takes the
        // same number as Base.
        this.tree.add(family("Shield_Bash",
                form("Shield_Bash_Base", new ShieldBashAbility(0, 1, 1, 100, 10.0F, 3.0F, 1.0F, 1.0F, 0.5F, 20)),
                form("Shield_Bash_Battering_Ram", new ShieldBashBatteringRamAbility(0, 1, 1, 100, 10, 3.0F, 1.0F, 1.0F, 0.5F, 20, 0.5F)),
                form("Shield_Bash_Earthshatter", new ShieldBashEarthshatterAbility(0, 1, 1, 100, 10, 3.0F, 1.0F, 1.0F, 0.5F, 20))));
        this.tree.add(family("Stonefall", form("Stonefall_Base", new StonefallAbility(0, 1, 1, 100, 10.0F, 100, 1.0F, 3.0F, 0.2F))));
        this.tree.add(family("Storm_Arrow",
                form("Storm_Arrow_Base", new StormArrowAbility(0, 1, 1, 100, 10.0F, 0.5F, 1.0F, 3.0F, 100, 20)),
                form("Storm_Arrow_Meteor", new StormArrowMeteorAbility(0, 1, 1, 100, 10.0F, 1.0F, 3.0F, 40))));
        this.tree.add(family("Totem", form("Totem_Player_Damage", new TotemPlayerDamageAbility(0, 1, 1, 100, 10.0F, 200, 8.0F, 0.1F))));
    }

    /** A form of one tier: the ability, with the form's id and "_1". */
    private static TieredSkill form(String id, Ability ability) {
        // The ability id gets the tier suffix "_1", so it differs from the form id. For
        // "Dash_Base" the ability is Dash_Base_1, while the form stays Dash_Base.
        ability.setId(id + "_1");
        // One tier holding one ability; List.of throws a NullPointerException for a null ability.
        TieredSkill form = new TieredSkill(0, 1, 1, List.of(ability));
        form.setId(id);
        // Display names turn underscores into spaces, so "Shield_Bash_Earthshatter" becomes
        // "Shield Bash Earthshatter".
        form.setName(id.replace('_', ' '));
        return form;
    }

    private static SpecializedSkill family(String id, TieredSkill... forms) {
        // The forms keep their varargs order in the list, and List.of also throws on a null form.
        SpecializedSkill family = new SpecializedSkill(0, 1, 1, List.of(forms));
        family.setId(id);
        family.setName(id.replace('_', ' '));
        return family;
    }

    @Override
    protected boolean isValid() {
        // Only the tree's presence is checked, so a tree with no families still counts as valid.
        return this.tree != null;
    }

    /** Optional.of needs the tree, which isValid guarantees. */
    public Optional<AbilityTree> get() {
        return Optional.of(this.tree);
    }

    /** The ability or specialization with this id. */
    public Optional<Skill> getAbilityById(String id) {
        return this.tree.getForId(id);
    }

    /**
     * The id of the ability a specialization belongs to, so all specializations of one ability
     * count as one family. An id that is no specialization is its own family.
     */
    public String getAbilityFamilyId(String abilityId) {
        // Walks the top-level entries in the tree's order and returns at the first family that
        // either is the id or has a direct child with it. Entries deeper than one level are never
        // compared.
        for (Skill skill : this.tree.skills) {
            // Entries that are not a SpecializedSkill are skipped.
            if (skill instanceof SpecializedSkill spec
                    && (spec.getId().equals(abilityId) || spec.getChildren().anyMatch(child -> child.getId().equals(abilityId)))) {
                // Example, if Dash's children are its forms: "Dash_Warp" matches a child of Dash,
                // so "Dash" is returned. "Dash" itself matches at the family level and also
                // returns "Dash".
                return spec.getId();
            }
        }
        // An id that matches nothing comes back as it was, so "Unknown" gives "Unknown".
        return abilityId;
    }
}
