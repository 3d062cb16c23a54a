/*
 * Holds the Temple of Watchers layout and balance settings as immutable records and converts them
 * to and from NBT compound tags. writeNbt stores the Spotlight and Visibility blocks as nested
 * compounds under fixed keys, and the stages as a list of compounds. readNbt checks the top-level
 * numbers first, then the whole nested shape through isCurrentShape. It then parses and
 * range-checks each part, throwing IllegalStateException on the first problem it finds. Each
 * nested record keeps its key array beside its own writer and reader, so the shape check and the
 * parser look for the same keys. After construction, stage(int) looks up ladder rows by their
 * one-based number.
 */
package selnenor.vault.core.vault.challenge.temple;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeConfigNbt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

/**
 * The Temple of Watchers challenge's config: the controller-relative offsets
 * of the eyes, pedestals and doors, the shared crate's {@link #crateRewards()}
 * ChallengeAction, the {@link #uniqueCrateLootTable()} id, the carrying knobs
 * and the {@link #spotlight()} / {@link #visibility()} / {@link #stages()}
 * balance numbers.
 *
 * <p>Every key is required; missing or malformed keys fail loudly via
 * {@link ChallengeConfigNbt}.
 */
public record TempleWatchersConfig(List<BlockPos> eyes,
                                   List<BlockPos> pedestals,
                                   List<BlockPos> doors,
                                   ChallengeAction<?> crateRewards,
                                   ResourceLocation uniqueCrateLootTable,
                                   float carrySpeedShare,
                                   float alarmPush,
                                   Spotlight spotlight,
                                   Visibility visibility,
                                   /**
                                    * The five stage ladder entries, index 0 = stage 1.
                                    */
                                   List<WatcherStage> stages) {
    /**
     * The stage ladder's length.
     */
    public static final int STAGE_COUNT = 5;
    /**
     * The stage that drops the unique crate.
     */
    public static final int UNIQUE_CRATE_STAGE = 5;

    /**
     * The required offset counts of the watch side.
     */
    private static final int EYE_BLOCKS = 16;
    /**
     * Together with EYE_BLOCKS and DOORS, these are the exact counts readNbt passes to
     * requireOffsets for the eyes, pedestals and doors lists.
     */
    private static final int PEDESTALS = 4;
    private static final int DOORS = 4;

    /**
     * These keys name the two nested compounds and are shared by writeNbt, isCurrentShape and
     * readNbt, so the three stay in step.
     */
    private static final String SPOTLIGHT_KEY = "spotlight";
    private static final String VISIBILITY_KEY = "visibility";

    /**
     * The spotlight's roam, chase, search and growth balance.
     */
    public record Spotlight(
            int ceiling,
            float roamHalfWidth,
            /**
             * The roam sweep, degrees per second (per-tick via {@link #turnRadiansPerTick}).
             */
            float turnDegreesPerSecond,
            /**
             * The chase speed, blocks per second (per-tick via {@link #chaseBlocksPerTick}).
             */
            float chaseBlocksPerSecond,
            /**
             * The chase turn, degrees per second (per-tick via {@link #chaseTurnRadiansPerTick}).
             */
            float chaseTurnDegreesPerSecond,
            float nearPlayerShare,
            float nearPlayerBlocks,
            float searchBlocks,
            /**
             * The spotlight's growth in blocks per second.
             */
            float growBlocksPerSecond
    ) {
        /**
         * These are exactly the keys writeNbt below writes. readNbt requires them and the outer
         * isCurrentShape checks them, so a new component needs its key added here too.
         */
        private static final String[] KEYS = {"ceiling", "roamHalfWidth", "turnDegreesPerSecond",
                "chaseBlocksPerSecond", "chaseTurnDegreesPerSecond", "nearPlayerShare",
                "nearPlayerBlocks", "searchBlocks", "growBlocksPerSecond"};

        public double turnRadiansPerTick() {
            // Ticks run at 20 per second, so 90 degrees per second becomes about 1.571 / 20 ≈
            // 0.0785 radians per tick.
            return Math.toRadians(turnDegreesPerSecond) / 20;
        }

        public double chaseTurnRadiansPerTick() {
            return Math.toRadians(chaseTurnDegreesPerSecond) / 20;
        }

        public double chaseBlocksPerTick() {
            // Dividing by 20.0 keeps the result a double; 5 blocks per second gives 0.25 blocks
            // per tick.
            return chaseBlocksPerSecond / 20.0;
        }

        public float growBlocksPerTick() {
            // This uses float division and returns a float, unlike the other per-tick converters;
            // 2 blocks per second gives 0.1 blocks per tick.
            return growBlocksPerSecond / 20f;
        }

        /**
         * Only the outer writeNbt calls this, and it stores the result under SPOTLIGHT_KEY.
         */
        private CompoundTag writeNbt() {
            var nbt = new CompoundTag();
            nbt.m_128405_("ceiling", this.ceiling);
            nbt.m_128350_("roamHalfWidth", this.roamHalfWidth);
            nbt.m_128350_("turnDegreesPerSecond", this.turnDegreesPerSecond);
            nbt.m_128350_("chaseBlocksPerSecond", this.chaseBlocksPerSecond);
            nbt.m_128350_("chaseTurnDegreesPerSecond", this.chaseTurnDegreesPerSecond);
            nbt.m_128350_("nearPlayerShare", this.nearPlayerShare);
            nbt.m_128350_("nearPlayerBlocks", this.nearPlayerBlocks);
            nbt.m_128350_("searchBlocks", this.searchBlocks);
            nbt.m_128350_("growBlocksPerSecond", this.growBlocksPerSecond);
            return nbt;
        }

        private static Spotlight readNbt(CompoundTag nbt) {
            // This fails before any value is read if one of KEYS is absent or not numeric, and the
            // label names the block in the error.
            ChallengeConfigNbt.requireNumbers(nbt, "temple spotlight", KEYS);
            // ceiling is the only integer. The arguments follow the record's component order, so
            // reordering the components means reordering them here.
            return new Spotlight(nbt.m_128451_("ceiling"), nbt.m_128457_("roamHalfWidth"),
                    nbt.m_128457_("turnDegreesPerSecond"), nbt.m_128457_("chaseBlocksPerSecond"),
                    nbt.m_128457_("chaseTurnDegreesPerSecond"), nbt.m_128457_("nearPlayerShare"),
                    nbt.m_128457_("nearPlayerBlocks"), nbt.m_128457_("searchBlocks"),
                    nbt.m_128457_("growBlocksPerSecond"));
        }
    }

    /**
     * The visibility rates and thresholds, on a 0..{@link #FULL} scale.
     */
    public record Visibility(
            float seenPerSecond,
            float carryPerSecond,
            float walkPerSecond,
            float sprintPerSecond,
            float stillPerSecond,
            float sneakPerSecond,
            float sprintStart,
            float dash,
            float jump,
            float drop,
            float lockAt,
            float releaseAt
    ) {
        public static final float FULL = 100f;
        /**
         * readNbt below checks these keys, and so does the outer isCurrentShape.
         */
        private static final String[] KEYS = {"seenPerSecond", "carryPerSecond",
                "walkPerSecond", "sprintPerSecond", "stillPerSecond", "sneakPerSecond",
                "sprintStart", "dash", "jump", "drop", "lockAt", "releaseAt"};

        private CompoundTag writeNbt() {
            var nbt = new CompoundTag();
            nbt.m_128350_("seenPerSecond", this.seenPerSecond);
            nbt.m_128350_("carryPerSecond", this.carryPerSecond);
            nbt.m_128350_("walkPerSecond", this.walkPerSecond);
            nbt.m_128350_("sprintPerSecond", this.sprintPerSecond);
            nbt.m_128350_("stillPerSecond", this.stillPerSecond);
            nbt.m_128350_("sneakPerSecond", this.sneakPerSecond);
            nbt.m_128350_("sprintStart", this.sprintStart);
            nbt.m_128350_("dash", this.dash);
            nbt.m_128350_("jump", this.jump);
            nbt.m_128350_("drop", this.drop);
            nbt.m_128350_("lockAt", this.lockAt);
            nbt.m_128350_("releaseAt", this.releaseAt);
            return nbt;
        }

        private static Visibility readNbt(CompoundTag nbt) {
            ChallengeConfigNbt.requireNumbers(nbt, "temple visibility", KEYS);
            var visibility = new Visibility(
                    nbt.m_128457_("seenPerSecond"), nbt.m_128457_("carryPerSecond"),
                    nbt.m_128457_("walkPerSecond"), nbt.m_128457_("sprintPerSecond"),
                    nbt.m_128457_("stillPerSecond"), nbt.m_128457_("sneakPerSecond"),
                    nbt.m_128457_("sprintStart"), nbt.m_128457_("dash"), nbt.m_128457_("jump"),
                    nbt.m_128457_("drop"), nbt.m_128457_("lockAt"), nbt.m_128457_("releaseAt"));
            // Both thresholds must be strictly ordered below the top of the scale. releaseAt 40
            // with lockAt 80 passes, while lockAt 100 (equal to FULL) throws, and so do releaseAt
            // 80 with lockAt 80.
            if (visibility.releaseAt >= visibility.lockAt || visibility.lockAt >= FULL) {
                throw new IllegalStateException(
                        "temple visibility needs releaseAt < lockAt < " + FULL + ": " + nbt);
            }
            return visibility;
        }
    }

    /**
     * The stage for a given number, clamped to the ladder.
     */
    public WatcherStage stage(int stage) {
        // The number is clamped to 1..STAGE_COUNT and then made zero-based: stage 0 or -3 gives
        // index 0, and stage 7 gives index 4. This relies on the list holding STAGE_COUNT entries,
        // which readNbt enforces.
        return this.stages.get(Math.max(1, Math.min(STAGE_COUNT, stage)) - 1);
    }

    /**
     * Whether an NBT blob carries the current config shape: both sub-blocks
     * with all their numbers and every stage entry with all of its numbers.
     * Side-effect free.
     */
    public static boolean isCurrentShape(CompoundTag nbt) {
        // 10 is the compound tag type
        if (!nbt.m_128425_(SPOTLIGHT_KEY, 10)
                || !nbt.m_128425_(VISIBILITY_KEY, 10)) {
            return false;
        }
        // Each block is tested only for the presence of numeric keys. Range rules such as the
        // visibility threshold ordering are left to the nested readers.
        if (!ChallengeConfigNbt.hasNumbers(nbt.m_128469_(SPOTLIGHT_KEY), Spotlight.KEYS)) {
            return false;
        }
        if (!ChallengeConfigNbt.hasNumbers(nbt.m_128469_(VISIBILITY_KEY), Visibility.KEYS)) {
            return false;
        }
        // Every entry present is checked, but not how many there are; the count of STAGE_COUNT is
        // enforced only in readNbt.
        var stages = nbt.m_128437_("stages", 10);
        for (int index = 0; index < stages.size(); index++) {
            if (!ChallengeConfigNbt.hasNumbers(stages.m_128728_(index), WatcherStage.KEYS)) {
                return false;
            }
        }
        return true;
    }

    public CompoundTag writeNbt() {
        var nbt = new CompoundTag();
        nbt.m_128365_("eyes", ChallengeConfigNbt.writeOffsets(this.eyes));
        nbt.m_128365_("pedestals", ChallengeConfigNbt.writeOffsets(this.pedestals));
        nbt.m_128365_("doors", ChallengeConfigNbt.writeOffsets(this.doors));
        // The adapter's result is optional, so the crateRewards key is added only when it produces
        // a tag.
        Adapters.CHALLENGE_ACTION.writeNbt(this.crateRewards).ifPresent(tag -> nbt.m_128365_("crateRewards", tag));
        // The loot table id is stored in its string form, and readNbt parses it back.
        nbt.m_128359_("uniqueCrateLootTable", this.uniqueCrateLootTable.toString());
        nbt.m_128350_("carrySpeedShare", this.carrySpeedShare);
        nbt.m_128350_("alarmPush", this.alarmPush);
        nbt.m_128365_(SPOTLIGHT_KEY, this.spotlight.writeNbt());
        nbt.m_128365_(VISIBILITY_KEY, this.visibility.writeNbt());
        var stageList = new ListTag();
        // Stages are written in list order, so index 0 stays stage 1 when the list is read back.
        this.stages.forEach(stage -> stageList.add(stage.writeNbt()));
        nbt.m_128365_("stages", stageList);
        return nbt;
    }

    public static TempleWatchersConfig readNbt(CompoundTag nbt) {
        var owner = "temple watchers";
        // Top-level scalars are checked first and the nested shape second, so a missing
        // carrySpeedShare is reported before any nested problem.
        ChallengeConfigNbt.requireNumbers(nbt, owner, "carrySpeedShare", "alarmPush");
        // This gives one combined error for an incomplete spotlight, visibility or stage block
        // before the nested readers get the chance to throw their own messages.
        if (!isCurrentShape(nbt)) {
            throw new IllegalStateException(owner + " needs a complete spotlight and visibility block and stages: " + nbt);
        }
        // The adapter reads the crateRewards tag, and an empty result becomes an
        // IllegalStateException that names the key.
        var crates = Adapters.CHALLENGE_ACTION.readNbt(nbt.m_128423_("crateRewards"))
                .orElseThrow(() -> new IllegalStateException(owner + " needs crateRewards (a challenge action id): " + nbt));
        var unique = ResourceLocation.m_135820_(nbt.m_128461_("uniqueCrateLootTable"));
        // 8 is the string tag type
        if (!nbt.m_128425_("uniqueCrateLootTable", 8) || unique == null) {
            throw new IllegalStateException(owner + " needs a valid uniqueCrateLootTable id: " + nbt);
        }
        // This is the same list the shape check walked. Each entry must now also pass the range
        // checks in WatcherStage.readNbt.
        var stages = nbt.m_128437_("stages", 10);
        var parsed = new ArrayList<WatcherStage>();
        for (int index = 0; index < stages.size(); index++) {
            parsed.add(WatcherStage.readNbt(stages.m_128728_(index)));
        }
        // Exactly five rows are required, so stage(int) can index any clamped number from 1 to 5
        // without a bounds error.
        if (parsed.size() != STAGE_COUNT) {
            throw new IllegalStateException(owner + " needs " + STAGE_COUNT + " stages, found " + parsed.size());
        }
        // Offsets are read last, each with its required count. The arguments follow the record's
        // component order, and List.copyOf makes the stored ladder unmodifiable.
        return new TempleWatchersConfig(
                ChallengeConfigNbt.requireOffsets(nbt, owner, "eyes", EYE_BLOCKS),
                ChallengeConfigNbt.requireOffsets(nbt, owner, "pedestals", PEDESTALS),
                ChallengeConfigNbt.requireOffsets(nbt, owner, "doors", DOORS),
                crates, unique,
                nbt.m_128457_("carrySpeedShare"), nbt.m_128457_("alarmPush"),
                Spotlight.readNbt(nbt.m_128469_(SPOTLIGHT_KEY)),
                Visibility.readNbt(nbt.m_128469_(VISIBILITY_KEY)),
                List.copyOf(parsed));
    }
}
