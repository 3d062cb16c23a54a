/*
 * Holds the "bounty/board_tasks" config, a list of bounty board task entries read from the exposed
 * fields. reset builds one default entry, a kill task for 40 horde mobs. onLoad guarantees a
 * non-null list and drops entries lacking an id or task, so callers and getTask can rely on both
 * being set. Entry getters supply fallbacks for omitted fields. isOpenFor gates an entry by player
 * level and greed tier, and getGreedTierTargetFactor scales its target for higher tiers.
 */
package selnenor.vault.config.bounty;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.task.KillEntityTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.counter.TaskCounterPredicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

public class BountyBoardTasksConfig extends Config {

    @Expose
    private List<Entry> tasks;

    @Override
    public String getName() {
        return "bounty/board_tasks";
    }

    @Override
    protected void reset() {
        this.tasks = new ArrayList<>();

        // orElseThrow fails reset if the "@horde" predicate cannot be built; the counter completes
        // once the kill count is at least 40.
        KillEntityTask killHordeMobs = new KillEntityTask(
                new KillEntityTask.Config(EntityPredicate.of("@horde", true).orElseThrow()),
                TaskCounter.ofTargetInt(IntRoll.ofConstant(40), TaskCounterPredicate.GREATER_OR_EQUAL_TO)
        );

        // normalNumber 40 mirrors the counter target; minLevel 0 with maxLevel -1 leaves the entry
        // open at every level.
        this.tasks.add(new Entry("defeat_horde_mobs", "Defeat [{n} Horde mobs]", "kill", Kind.COUNT, 40,
                VaultGearRarity.EPIC, 0, -1, killHordeMobs));
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        if (this.tasks == null) {
            this.tasks = new ArrayList<>();
        }

        // Runs after loading, so getTask can call equals on every id without a null check.
        this.tasks.removeIf(entry -> entry.task == null || entry.id == null);
    }

    public List<Entry> getTasks() {
        return this.tasks;
    }

    public Optional<Entry> getTask(String id) {
        // With duplicate ids the first entry in list order wins; an unknown id gives an empty
        // Optional.
        return this.tasks.stream().filter(entry -> entry.id.equals(id)).findFirst();
    }

    public enum Kind {
        COUNT, TIME, FIXED
    }

    public static class Entry {

        /**
         * Effort levels read through getEffort, which folds anything else into ANY_EFFORT.
         */
        public static final int LOW_EFFORT = 1;
        public static final int ANY_EFFORT = 2;
        public static final int HIGH_EFFORT = 3;

        @Expose
        private String id;
        @Expose
        private String title;
        @Expose
        private String type;
        @Expose
        private Kind kind;
        @Expose
        private int normalNumber;
        @Expose
        private VaultGearRarity maxRarity;
        /**
         * Initializer defaults such as weight 1.0 and maxLevel -1 hold when the no-arg constructor
         * is used and the field is omitted.
         */
        @Expose
        private float weight = 1.0f;
        @Expose
        private int minLevel;
        /**
         * Any negative maxLevel means no upper level limit.
         */
        @Expose
        private int maxLevel = -1;
        @Expose
        private int minGreedTier;
        // Per greed tier above minGreedTier, the target factor grows by this amount: 0.5 = +50% per tier.
        @Expose
        private float targetGrowthPerGreedTier;
        @Expose
        private String flavor;
        @Expose
        private String cardIcon;
        @Expose
        private int effort;
        @Expose
        private Task task;

        public Entry() {
        }

        public Entry(String id, String title, String type, Kind kind, int normalNumber, VaultGearRarity maxRarity,
                int minLevel, int maxLevel, Task task) {
            this.id = id;
            this.title = title;
            this.type = type;
            this.kind = kind;
            this.normalNumber = normalNumber;
            this.maxRarity = maxRarity;
            this.minLevel = minLevel;
            this.maxLevel = maxLevel;
            this.task = task;
        }

        public String getId() {
            return this.id;
        }

        public String getTitle() {
            return this.title == null ? this.id : this.title;
        }

        public String getType() {
            return this.type == null ? "vault" : this.type;
        }

        public Kind getKind() {
            return this.kind == null ? Kind.FIXED : this.kind;
        }

        public int getNormalNumber() {
            return this.normalNumber;
        }

        public VaultGearRarity getMaxRarity() {
            return this.maxRarity == null ? VaultGearRarity.OMEGA : this.maxRarity;
        }

        public float getWeight() {
            return this.weight;
        }

        public boolean isOpenFor(int playerLevel, int greedTier) {
            // For example, with minLevel 10, maxLevel -1 and minGreedTier 2, level 50 at tier 1 is
            // refused and at tier 2 is accepted.
            return playerLevel >= this.minLevel
                    && (this.maxLevel < 0 || playerLevel <= this.maxLevel)
                    && greedTier >= this.minGreedTier;
        }

        public boolean isGreedBounty() {
            return this.minGreedTier > 0;
        }

        public double getGreedTierTargetFactor(int greedTier) {
            // With growth 0.5 and minGreedTier 2, tier 4 gives 1 + 0.5 * 2 = 2.0; tiers at or
            // below the minimum clamp to 1.0.
            return 1.0 + this.targetGrowthPerGreedTier * Math.max(0, greedTier - this.minGreedTier);
        }

        public @Nullable String getFlavor() {
            return this.flavor;
        }

        // Any value other than LOW or HIGH effort counts as ANY effort.
        public int getEffort() {
            return this.effort == LOW_EFFORT || this.effort == HIGH_EFFORT ? this.effort : ANY_EFFORT;
        }

        public String getCardIcon() {
            if (this.cardIcon != null) {
                // An explicit icon wins over inference, and "none" turns into an empty string
                // meaning no icon.
                return "none".equals(this.cardIcon) ? "" : this.cardIcon;
            }

            // Inference checks kind before type, so a TIME kill task shows "time".
            if (this.getKind() == Kind.TIME) {
                return "time";
            }

            if ("kill".equals(this.getType())) {
                return "kill";
            }

            // The last fallback matches "chest" anywhere in the title, case-insensitively via
            // Locale.ROOT; the title itself falls back to the id.
            return this.getTitle().toLowerCase(Locale.ROOT).contains("chest") ? "chest" : "";
        }

        public Task getTask() {
            return this.task;
        }

    }

}
