/*
 * Sorts a task tree into one of five display categories, each with an RGB color. It checks the
 * task and its descendants in priority order: timed counter, kill, discover, mine, then loot.
 * rgbOf tints the category color toward white when the tree holds a TakeNoDamageTask, or toward
 * black when it holds a DealNoDamageTask.
 */
package selnenor.vault.task;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.task.counter.SlidingTimedTargetTaskCounter;

public enum ChaosTaskCategory {
    LOOT(0xF2C94C),
    KILL(0xEB4D5F),
    DISCOVER(0x4FC3F7),
    MINE(0x5ED67A),
    TIMED(0xB25CFF);

    private static final String COIN_PILE_ID = "coin_pile";

    private static final float FLAWLESS_LIFT_TOWARD_WHITE = 0.45F;
    private static final float PEACEFUL_SHADE_TOWARD_BLACK = 0.35F;
    private static final int BLACK_RGB = 0x000000;
    private static final int WHITE_RGB = 0xFFFFFF;

    private final int rgb;

    ChaosTaskCategory(int rgb) {
        this.rgb = rgb;
    }

    public int getRgb() {
        return this.rgb;
    }

    public static int rgbOf(Task task) {
        // of returns LOOT for null, so a null task gets the plain loot color.
        int color = of(task).getRgb();
        if (task == null) {
            return color;
        }

        // When a tree holds both no-damage kinds, the lift toward white wins.
        if (task.streamSelfAndDescendants().anyMatch(child -> child instanceof TakeNoDamageTask)) {
            return mix(color, WHITE_RGB, FLAWLESS_LIFT_TOWARD_WHITE);
        }

        if (task.streamSelfAndDescendants().anyMatch(child -> child instanceof DealNoDamageTask)) {
            return mix(color, BLACK_RGB, PEACEFUL_SHADE_TOWARD_BLACK);
        }

        return color;
    }

    public static ChaosTaskCategory of(Task task) {
        if (task == null) {
            return LOOT;
        }

        boolean timed = task.streamSelfAndDescendants()
                .anyMatch(child -> child instanceof ProgressConfiguredTask<?, ?> progress
                        && progress.getCounter() instanceof SlidingTimedTargetTaskCounter);
        if (timed) {
            return TIMED;
        }

        if (task.streamSelfAndDescendants().anyMatch(child -> child instanceof KillEntityTask)) {
            return KILL;
        }

        // A mining task with a condition counts as discovery, ahead of the plain mining check
        // below.
        boolean discover = task.streamSelfAndDescendants()
                .anyMatch(child -> child instanceof InteractBlockTask
                        || child instanceof MineBlockTask mine && mine.getCondition() != null);
        if (discover) {
            return DISCOVER;
        }

        boolean mining = task.streamSelfAndDescendants()
                .anyMatch(child -> child instanceof MineBlockTask mine && !minesCoinPiles(mine));
        return mining ? MINE : LOOT;
    }

    /**
     * Blends each channel linearly. Example: red 0xF2 (242) toward white by 0.45 gives 242 + 13 *
     * 0.45 = 247.85, rounded to 248.
     */
    private static int mix(int fromRgb, int toRgb, float amount) {
        int red = Math.round(((fromRgb >> 16) & 0xFF) + (((toRgb >> 16) & 0xFF) - ((fromRgb >> 16) & 0xFF)) * amount);
        int green = Math.round(((fromRgb >> 8) & 0xFF) + (((toRgb >> 8) & 0xFF) - ((fromRgb >> 8) & 0xFF)) * amount);
        int blue = Math.round((fromRgb & 0xFF) + ((toRgb & 0xFF) - (fromRgb & 0xFF)) * amount);
        return red << 16 | green << 8 | blue;
    }

    private static boolean minesCoinPiles(MineBlockTask task) {
        // Detects coin piles by serializing the filter to JSON and searching its text for the id.
        // An unserializable filter counts as not mining coin piles.
        return Adapters.TILE_PREDICATE.writeJson(task.getConfig().filter)
                .map(json -> json.toString().contains(COIN_PILE_ID))
                .orElse(false);
    }
}
