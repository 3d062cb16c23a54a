package selnenor.vault.skill.builds;

import selnenor.vault.config.greed.GreedTreeConfig;
import selnenor.vault.greed.tree.GreedTreeNodeKind;
import selnenor.vault.greed.tree.GreedTreeRules;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.TalentTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Everything about a build that needs the live configs — point costs, name resolution,
 * sanitization and defaults. Kept out of {@link SkillBuild} so the record stays pure data.
 */
public final class SkillBuildCatalogue {

    private SkillBuildCatalogue() {
    }

    /** Default display name for a build that cannot be named after an ability. */
    private static final String DEFAULT_BUILD_NAME = "My build";

    // === Config lookups ===

    /** The ability config tree. */
    public static AbilityTree abilityConfigTree() {
        // This throws rather than returning empty, so every lookup below fails loudly while the
        // config has no tree.
        return ModConfigs.ABILITIES.get()
                .orElseThrow(() -> new IllegalStateException("The abilities config has no tree"));
    }

    /** The talent config tree. */
    public static TalentTree talentConfigTree() {
        return ModConfigs.TALENTS.get()
                .orElseThrow(() -> new IllegalStateException("The talents config has no tree"));
    }

    // === Live validation ===

    /**
     * A captured ability pick's specialization in the live config, or empty when the id has no
     * ability GUI icon, is gone, or is not a tiered skill under a specialized skill.
     */
    public static Optional<TieredSkill> findLiveSpecialization(String specializationId) {
        // Without an icon in the abilities GUI the pick counts as stale.
        if (ModConfigs.ABILITIES_GUI.getIcon(specializationId) == null) {
            return Optional.empty();
        }
        // The parent check excludes the category nodes themselves. Only a tiered skill under a
        // specialized skill is a pick target, which matches what capture records.
        return abilityConfigTree().getForId(specializationId)
                .filter(skill -> skill instanceof TieredSkill && skill.getParent() instanceof SpecializedSkill)
                .map(TieredSkill.class::cast);
    }

    /**
     * A captured talent pick's talent in the live config, or empty when the id has no talent GUI
     * style, is gone, or is not tiered.
     */
    public static Optional<TieredSkill> findLiveTalent(String talentId) {
        if (!ModConfigs.TALENTS_GUI.getStyles().containsKey(talentId)) {
            return Optional.empty();
        }
        return talentConfigTree().getForId(talentId)
                .filter(TieredSkill.class::isInstance)
                .map(TieredSkill.class::cast);
    }

    /** A greed node id that exists in the live config and is not a core node. */
    public static boolean isLearnableGreedNode(String nodeId) {
        // Core nodes count as not learnable, so sanitize puts them into the dropped ids even
        // though the config has them.
        return ModConfigs.GREED_TREE.getNode(nodeId)
                .filter(node -> node.getKind() != GreedTreeNodeKind.CORE)
                .isPresent();
    }

    // === Costs ===

    /** A live skill's display name, falling back to the id with underscores as spaces. */
    public static String skillName(String skillId) {
        // The ability tree is searched first, so an id found in both trees takes the ability's
        // name. Example: an unknown "shield_bash" falls back to "shield bash".
        Optional<Skill> found = abilityConfigTree().getForId(skillId)
                .or(() -> talentConfigTree().getForId(skillId));
        return found.map(Skill::getName)
                .filter(name -> !name.isBlank())
                .orElse(skillId.replace('_', ' '));
    }

    /**
     * The cumulative {@code learnPointCost} of the first {@code tier} steps of a tiered skill.
     */
    public static int tierCost(TieredSkill tiered, int tier) {
        // Tiers beyond the configured steps add nothing, and a tier of 0 or less costs 0. With
        // step costs 1, 2, 3, tier 2 costs 3 and tier 5 costs 6.
        int cost = 0;
        List<LearnableSkill> tiers = tiered.getTiers();
        for (int index = 0; index < Math.min(tier, tiers.size()); index++) {
            cost += tiers.get(index).getLearnPointCost();
        }
        return cost;
    }

    /**
     * The total skill point cost of a build's ability and talent picks. Stale picks cost 0.
     */
    public static int skillPointCost(SkillBuild build) {
        // Picks are summed one by one, so an unsanitized build with two picks for one skill pays
        // for both.
        int cost = 0;
        for (SkillBuild.AbilityPick pick : build.abilities()) {
            cost += findLiveSpecialization(pick.specializationId())
                    .map(tiered -> tierCost(tiered, pick.tier())).orElse(0);
        }
        for (SkillBuild.TalentPick pick : build.talents()) {
            cost += findLiveTalent(pick.talentId())
                    .map(tiered -> tierCost(tiered, pick.tier())).orElse(0);
        }
        return cost;
    }

    /**
     * The greed point cost of a build's greed nodes; ids the config does not know are ignored.
     */
    public static int greedPointCost(SkillBuild build) {
        GreedTreeConfig tree = ModConfigs.GREED_TREE;
        // Only unknown ids are filtered here. Core nodes reach getSpentPoints unchanged.
        return GreedTreeRules.getSpentPoints(tree, build.greedNodeIds().stream()
                .filter(id -> tree.getNode(id).isPresent()).toList());
    }

    // === Validation ===

    /**
     * A build with its stale picks dropped.
     *
     * @param build     the sanitized build (same id and name as the input)
     * @param droppedIds ids dropped because the live config no longer has them
     */
    public record Sanitized(SkillBuild build, List<String> droppedIds) {
    }

    /**
     * Drops every pick the live config no longer has into {@link Sanitized#droppedIds}, and:
     * <ul>
     *     <li>keeps only the first ability pick per specialization group and the first line per
     *         talent,</li>
     *     <li>skips picks with a tier of 0 or less,</li>
     *     <li>clamps tiers to the live max learnable tier.</li>
     * </ul>
     * The icon survives only while its subject is still learnable; otherwise the default icon is
     * used.
     */
    public static Sanitized sanitize(SkillBuild build) {
        List<String> dropped = new ArrayList<>();

        Set<String> abilityGroups = new HashSet<>();
        List<SkillBuild.AbilityPick> abilities = new ArrayList<>();
        for (SkillBuild.AbilityPick pick : build.abilities()) {
            Optional<TieredSkill> live = findLiveSpecialization(pick.specializationId());
            if (live.isEmpty()) {
                dropped.add(pick.specializationId());
            } else if (pick.tier() > 0 && abilityGroups.add(live.get().getParent().getId())) {
                abilities.add(new SkillBuild.AbilityPick(pick.specializationId(),
                        Math.min(pick.tier(), live.get().getMaxLearnableTier())));
            }
        }

        Set<String> talentIds = new HashSet<>();
        List<SkillBuild.TalentPick> talents = new ArrayList<>();
        for (SkillBuild.TalentPick pick : build.talents()) {
            Optional<TieredSkill> live = findLiveTalent(pick.talentId());
            if (live.isEmpty()) {
                dropped.add(pick.talentId());
            } else if (pick.tier() > 0 && talentIds.add(pick.talentId())) {
                talents.add(new SkillBuild.TalentPick(pick.talentId(),
                        Math.min(pick.tier(), live.get().getMaxLearnableTier())));
            }
        }

        List<String> greed = new ArrayList<>();
        // The LinkedHashSet removes repeated node ids and keeps their first-seen order.
        for (String nodeId : new LinkedHashSet<>(build.greedNodeIds())) {
            if (isLearnableGreedNode(nodeId)) {
                greed.add(nodeId);
            } else {
                dropped.add(nodeId);
            }
        }

        SkillBuild clean = new SkillBuild(build.id(), build.name(), build.icon(), abilities, talents, greed);
        return new Sanitized(
                clean.withIcon(isKnownIcon(clean.icon()) ? clean.icon() : defaultIcon(clean)),
                dropped);
    }

    /** Whether an icon still points at something learnable — the rule {@link #sanitize} applies. */
    public static boolean isKnownIcon(SkillBuildIcon icon) {
        // NONE is never known, so sanitize also replaces an empty icon with the default.
        if (icon.isNone()) return false;
        return switch (icon.kind()) {
            // This only checks that the skill or node exists in the live config. It does not check
            // that the build contains it.
            case ABILITY -> findLiveSpecialization(icon.id()).isPresent();
            case TALENT -> findLiveTalent(icon.id()).isPresent();
            case GREED -> isLearnableGreedNode(icon.id());
        };
    }

    // === Defaults ===

    private static Optional<SkillBuild.AbilityPick> highestAbility(SkillBuild build) {
        // Ties on tier go to the pick with the higher cumulative cost.
        return build.abilities().stream()
                .filter(pick -> findLiveSpecialization(pick.specializationId()).isPresent())
                .max(Comparator.<SkillBuild.AbilityPick>comparingInt(SkillBuild.AbilityPick::tier)
                        .thenComparingInt(pick -> findLiveSpecialization(pick.specializationId())
                                .map(tiered -> tierCost(tiered, pick.tier())).orElse(0)));
    }

    /**
     * The default icon: the live ability pick with the highest tier (ties broken by cost), or
     * {@link SkillBuildIcon#NONE} when there is none.
     */
    public static SkillBuildIcon defaultIcon(SkillBuild build) {
        return highestAbility(build)
                .map(pick -> new SkillBuildIcon(SkillBuildIcon.Kind.ABILITY, pick.specializationId()))
                .orElse(SkillBuildIcon.NONE);
    }

    /**
     * The default name: the highest live ability's display name — the same rule as
     * {@link #defaultIcon} — or a generic placeholder, in both cases de-duplicated against
     * {@code takenNames}.
     */
    public static String defaultName(SkillBuild build, Collection<String> takenNames) {
        String base = highestAbility(build)
                .map(pick -> skillName(pick.specializationId()))
                .orElse(DEFAULT_BUILD_NAME);
        return uniqueName(base, takenNames);
    }

    /**
     * Appends " 2", " 3", ... until the name is not taken (comparison is exact, clip included).
     * The suffix may replace trailing letters of the original to stay within the length limit.
     */
    public static String uniqueName(String wanted, Collection<String> takenNames) {
        // Blank input becomes the default name. Clipping here means takenNames is compared against
        // the clipped form.
        String base = SkillBuild.clipName(wanted.isBlank() ? DEFAULT_BUILD_NAME : wanted);
        if (!takenNames.contains(base)) {
            return base;
        }
        // Each counter gives a distinct suffix and takenNames is finite, so the loop ends.
        // Example: with the 20-character "ABCDEFGHIJKLMNOPQRST" taken, the first candidate is
        // "ABCDEFGHIJKLMNOPQR 2". From counter 10 on, the base is cut to 17 characters.
        for (int counter = 2; ; counter++) {
            String suffix = " " + counter;
            String candidate = SkillBuild.clipName(
                    base.substring(0, Math.min(base.length(), SkillBuild.NAME_MAX_LENGTH - suffix.length())) + suffix);
            if (!takenNames.contains(candidate)) {
                return candidate;
            }
        }
    }
}
