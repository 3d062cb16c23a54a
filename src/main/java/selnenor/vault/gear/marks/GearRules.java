/*
 * Holds a fixed table from each GearAction to its rule: marks that refuse the action and marks it
 * requires, each with the text shown to the player. check returns the first refusal whose mark is
 * present, else the first requirement whose mark is missing, else empty; allows is the same test
 * as a boolean. The table is built once when the class loads and fails then if any action lacks a
 * rule.
 */
package selnenor.vault.gear.marks;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Which gear actions are allowed on gear with which marks.
 */
public final class GearRules {

    /**
     * Refusal texts shared by several actions.
     */
    private static final String IDENTIFY_FIRST = "Identify it first";
    private static final String CORRUPTED_CANT_CHANGE = "Corrupted gear can't be changed";

    /**
     * Built during class initialization, so a missing rule makes the first use of GearRules fail.
     */
    private static final Map<GearAction, ActionRule> RULES = buildRules();

    private GearRules() {
    }

    /**
     * A refusal, carrying the mark behind it, whether that mark is missing rather than present,
     * and the text it shows.
     */
    public record Refusal(GearMark mark, boolean missingMark, String text) {

        /**
         * Builds a new component on each call, so a caller can style it without touching anyone
         * else's.
         */
        public MutableComponent message() {
            return new TextComponent(text);
        }
    }

    /** Why the action may not be taken on this stack, or empty when it may. */
    public static Optional<Refusal> check(GearAction action, ItemStack stack) {
        return check(action, GearMarks.of(stack));
    }

    /**
     * Refusals win over missing requirements, and refusals are tried in GearMark declaration
     * order, not the order they were added. For example, MIDAS_TOUCH on gear marked CORRUPTED and
     * UNIDENTIFIED returns the CORRUPTED refusal, because CORRUPTED is declared first, and the
     * UNIQUE requirement is never reached.
     */
    public static Optional<Refusal> check(GearAction action, Set<GearMark> marks) {
        // Never null, because buildRules throws unless every action has an entry.
        ActionRule rule = RULES.get(action);

        for (GearMark mark : GearMark.values()) {
            String refusal = rule.refusals().get(mark);
            if (refusal != null && marks.contains(mark)) {
                return Optional.of(new Refusal(mark, false, refusal));
            }
        }

        // Then any required mark that is missing.
        for (var required : rule.requirements().entrySet()) {
            // Requirements also come out in GearMark order because they are kept in an EnumMap.
            if (!marks.contains(required.getKey())) {
                return Optional.of(new Refusal(required.getKey(), true, required.getValue()));
            }
        }

        return Optional.empty();
    }

    public static boolean allows(GearAction action, ItemStack stack) {
        return check(action, stack).isEmpty();
    }

    public static boolean allows(GearAction action, Set<GearMark> marks) {
        return check(action, marks).isEmpty();
    }

    /**
     * An action's rules: marks that refuse it and marks it requires, each with its refusal text.
     */
    public record ActionRule(Map<GearMark, String> refusals, Map<GearMark, String> requirements) {
    }

    private static Map<GearAction, ActionRule> buildRules() {
        Map<GearAction, ActionRule> rules = new EnumMap<>(GearAction.class);

        // Artisan slots are refused only on unidentified gear, so corrupted, chaotic and unique
        // gear may still use them.
        rules.put(GearAction.ARTISAN_SLOT, new ActionRuleBuilder()
                .refuse(GearMark.UNIDENTIFIED, IDENTIFY_FIRST)
                .build());

        rules.put(GearAction.ARTISAN_FOCUS, new ActionRuleBuilder()
                .refuse(GearMark.CORRUPTED, CORRUPTED_CANT_CHANGE)
                .refuse(GearMark.UNIDENTIFIED, IDENTIFY_FIRST)
                .refuse(GearMark.CHAOTIC, "Chaotic gear can only be sealed")
                .refuse(GearMark.UNIQUE, "Only the Midas Touch works on uniques")
                .build());

        rules.put(GearAction.LEGENDARY_FOCUS, new ActionRuleBuilder()
                .refuse(GearMark.CORRUPTED, CORRUPTED_CANT_CHANGE)
                .refuse(GearMark.UNIDENTIFIED, IDENTIFY_FIRST)
                .refuse(GearMark.CHAOTIC, "Chaotic gear can only be sealed")
                .build());

        rules.put(GearAction.MIDAS_TOUCH, new ActionRuleBuilder()
                .refuse(GearMark.CORRUPTED, CORRUPTED_CANT_CHANGE)
                .refuse(GearMark.UNIDENTIFIED, IDENTIFY_FIRST)
                .require(GearMark.UNIQUE, "The Midas Touch only works on uniques")
                .build());

        // Only real uniques can level up, and crafted ones are refused before the requirement is
        // checked.
        rules.put(GearAction.LEVEL_UP, new ActionRuleBuilder()
                .refuse(GearMark.CORRUPTED, CORRUPTED_CANT_CHANGE)
                .refuse(GearMark.UNIDENTIFIED, IDENTIFY_FIRST)
                .refuse(GearMark.CRAFTED, "Crafted gear can't level up")
                .require(GearMark.UNIQUE, "Only uniques can level up")
                .build());

        rules.put(GearAction.SEAL, new ActionRuleBuilder()
                .refuse(GearMark.CORRUPTED, "Corrupted gear can't be sealed")
                .refuse(GearMark.UNIDENTIFIED, IDENTIFY_FIRST)
                .build());

        rules.put(GearAction.IMBUE, new ActionRuleBuilder()
                .refuse(GearMark.CORRUPTED, "Corrupted gear can't be imbued")
                .refuse(GearMark.UNIDENTIFIED, IDENTIFY_FIRST)
                .refuse(GearMark.IMBUED, "This gear is already imbued")
                .build());

        rules.put(GearAction.TRANSMOG, new ActionRuleBuilder()
                .refuse(GearMark.CORRUPTED, "Corrupted gear keeps its look")
                .refuse(GearMark.UNIDENTIFIED, IDENTIFY_FIRST)
                .build());

        // Etching uses short refusal texts of its own.
        rules.put(GearAction.ETCH, new ActionRuleBuilder()
                .refuse(GearMark.CORRUPTED, "Corrupted gear")
                .refuse(GearMark.UNIDENTIFIED, "Unidentified gear")
                .build());

        rules.put(GearAction.SPARK, new ActionRuleBuilder()
                .refuse(GearMark.CORRUPTED, "Corrupted gear can't take a Spark")
                .refuse(GearMark.UNIDENTIFIED, IDENTIFY_FIRST)
                .build());

        rules.put(GearAction.HOUSE_SEAL_DEAL, new ActionRuleBuilder()
                .refuse(GearMark.CORRUPTED, "Corrupted gear can't be sealed")
                .refuse(GearMark.UNIDENTIFIED, IDENTIFY_FIRST)
                .refuse(GearMark.SEALED, "Already sealed")
                .build());

        rules.put(GearAction.HOUSE_CLEAN_SEAL, new ActionRuleBuilder()
                .refuse(GearMark.CORRUPTED, CORRUPTED_CANT_CHANGE)
                .refuse(GearMark.UNIDENTIFIED, IDENTIFY_FIRST)
                .require(GearMark.SEALED, "Only sealed gear")
                .build());

        // Restoring needs corrupted gear, so here corruption is a requirement rather than a
        // refusal.
        rules.put(GearAction.HOUSE_RESTORE, new ActionRuleBuilder()
                .refuse(GearMark.UNIDENTIFIED, IDENTIFY_FIRST)
                .require(GearMark.CORRUPTED, "Only corrupted gear")
                .build());

        // Every action must have a rule.
        for (GearAction action : GearAction.values()) {
            if (!rules.containsKey(action)) {
                throw new IllegalStateException("Gear action " + action + " has no rule");
            }
        }

        // Read-only, so the shared table can't change after loading.
        return Collections.unmodifiableMap(rules);
    }

    /**
     * Collects one action's refusals and requirements; adding the same mark twice keeps the last
     * text.
     */
    private static final class ActionRuleBuilder {
        private final Map<GearMark, String> refusals = new EnumMap<>(GearMark.class);
        private final Map<GearMark, String> requirements = new EnumMap<>(GearMark.class);

        private ActionRuleBuilder refuse(GearMark mark, String text) {
            this.refusals.put(mark, text);
            return this;
        }

        private ActionRuleBuilder require(GearMark mark, String text) {
            this.requirements.put(mark, text);
            return this;
        }

        private ActionRule build() {
            // Wraps the builder's maps in read-only views; each builder is used for one rule only.
            return new ActionRule(Collections.unmodifiableMap(this.refusals),
                    Collections.unmodifiableMap(this.requirements));
        }
    }
}
