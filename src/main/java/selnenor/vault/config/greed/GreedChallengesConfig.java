package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.task.KillEntityTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.counter.TaskCounterPredicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Challenge rows for the greed trial, loaded from greed/greed_challenges.json.
 */
public class GreedChallengesConfig extends Config {

    /** Default number of average crate coin rolls a row without its own coin figure pays. */
    private static final double DEFAULT_COINS_PER_ROW_CRATES = 2.0;

    @Expose private double coinsPerRowCrates;
    @Expose private boolean tierCompleteCrate;
    /** How many core rows are required. */
    @Expose private int coreRowsRequired = 3;
    @Expose private List<Row> rows;

    public static class Row {
        /** The row's unique id. */
        @Expose private String id;
        /** Which tier of the trial this row belongs to. */
        @Expose private int tier;
        @Expose private String text;
        /** "volume" (the default) or "milestone"; milestone rows are not core rows. */
        @Expose private String kind;
        @Expose private Task task;
        /** What this row pays in coins. Absent, the row pays the estimate for its tier. */
        @Expose private Integer coins;
        /** A row that claims all other rows; it needs no task of its own. */
        @Expose private boolean claimAllOthers;

        /** An absent kind reads as a volume row. */
        public boolean isCore() {
            // Any kind other than "milestone", including an unknown string, counts as a core row.
            return !"milestone".equals(this.kind);
        }

        public boolean isClaimAllOthers() {
            return this.claimAllOthers;
        }

        public String getId() {
            return this.id;
        }

        public int getTier() {
            return this.tier;
        }

        public String getText() {
            return this.text;
        }

        public String getKind() {
            return this.kind == null ? "volume" : this.kind;
        }

        public Task getTask() {
            return this.task;
        }
    }

    @Override
    public String getName() {
        return "greed/greed_challenges";
    }

    @Override
    protected void reset() {
        this.coinsPerRowCrates = DEFAULT_COINS_PER_ROW_CRATES;
        this.tierCompleteCrate = true;
        this.coreRowsRequired = 3;
        this.rows = new ArrayList<>();
        // Tier 1: the three core rows its crate needs, a milestone row and a row that claims the others.
        this.rows.add(row("defeat_mobs_10", "Defeat 10 mobs", null, defeatMobs(10)));
        this.rows.add(row("defeat_mobs_25", "Defeat 25 mobs", null, defeatMobs(25)));
        this.rows.add(row("defeat_mobs_50", "Defeat 50 mobs", null, defeatMobs(50)));
        this.rows.add(row("defeat_mobs_100", "Defeat 100 mobs", "milestone", defeatMobs(100)));
        Row claimAll = row("claim_all_others", "Claim every other challenge", "milestone", null);
        claimAll.claimAllOthers = true;
        this.rows.add(claimAll);
    }

    private static Row row(String id, String text, @Nullable String kind, @Nullable Task task) {
        Row row = new Row();
        row.id = id;
        row.tier = 1;
        row.text = text;
        row.kind = kind;
        row.task = task;
        return row;
    }

    private static Task defeatMobs(int count) {
        return new KillEntityTask(new KillEntityTask.Config(),
                TaskCounter.ofTargetInt(IntRoll.ofConstant(count), TaskCounterPredicate.GREATER_OR_EQUAL_TO));
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        // A zero or negative factor falls back to the default.
        if (this.coinsPerRowCrates <= 0.0) this.coinsPerRowCrates = DEFAULT_COINS_PER_ROW_CRATES;
        if (this.rows == null) this.rows = new ArrayList<>();
        if (this.coreRowsRequired < 1) this.coreRowsRequired = 3;
        // Every row is validated; a bad row fails the load.
        Set<String> ids = new HashSet<>();
        // Checks run in order and the first failure throws. Ids must be unique across all tiers,
        // and claim-all rows may omit a task.
        for (Row row : this.rows) {
            if (row.id == null || row.id.isBlank())
                throw new IllegalStateException("greed/greed_challenges.json: every row needs an id");
            if (!ids.add(row.id))
                throw new IllegalStateException("greed/greed_challenges.json: the id '" + row.id + "' is used twice");
            if (row.tier < 1)
                throw new IllegalStateException("greed/greed_challenges.json: row '" + row.id + "' needs a tier of 1 or more");
            if (row.text == null || row.text.isBlank())
                throw new IllegalStateException("greed/greed_challenges.json: row '" + row.id + "' needs a text");
            if (row.task == null && !row.claimAllOthers)
                throw new IllegalStateException("greed/greed_challenges.json: row '" + row.id + "' needs a task");
        }
    }

    public List<Row> getRows() {
        return Collections.unmodifiableList(this.rows);
    }

    public Optional<Row> getRow(String rowId) {
        // This relies on every id being non-null, which onLoad enforces.
        return this.rows.stream().filter(row -> row.id.equals(rowId)).findFirst();
    }

    public List<Row> getRowsAtTier(int tier) {
        // Stream.toList returns an unmodifiable list.
        return this.rows.stream().filter(row -> row.tier == tier).toList();
    }

    public int getCoreRowsRequired() {
        return this.coreRowsRequired;
    }

    /** What this row pays in coins: its own figure, or the estimate for its tier when it has none. */
    public int getCoinsPerRow(Row row) {
        // An explicit figure is clamped at 0, and 0 is honoured rather than replaced by the tier
        // estimate.
        return row.coins == null ? getCoinsPerRow(row.tier) : Math.max(0, row.coins);
    }

    public boolean isTierCompleteCrate() {
        return this.tierCompleteCrate;
    }

    /** The estimate for a tier: the average crate coin roll at that tier times {@code coinsPerRowCrates}. */
    public int getCoinsPerRow(int tier) {
        GreedBoxConfig.Range crateCoins = ModConfigs.GREED_BOX.getCoinRange(tier);
        // This reads the live greed box config. With the defaults, tier 2 averages (16 + 24) / 2 =
        // 20, and 20 * 2.0 = 40.
        return (int) Math.round((crateCoins.min() + crateCoins.max()) / 2.0 * this.coinsPerRowCrates);
    }
}
