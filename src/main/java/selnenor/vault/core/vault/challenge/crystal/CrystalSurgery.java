/*
 * Reads a crystal-cave config from NBT once, checks it, and turns it into the random rolls a
 * crystal needs: ticks per break cycle, breaks before it shatters, length of its red band, and the
 * ore blocks each break drops. The private constructor reads every field, then checks that each
 * rollable ore has a crystal core look, then checks the numeric bounds, throwing
 * IllegalStateException on anything malformed. After that all state is final. The roll methods
 * only read it, and the caller supplies the RandomSource. writeNbt answers from the stored input
 * tag rather than from the parsed fields.
 */
package selnenor.vault.core.vault.challenge.crystal;

import selnenor.vault.block.CrystalCoreBlock;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.challenge.base.ChallengeConfigNbt;
import selnenor.vault.core.world.data.tile.PartialBlockState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tuning for the crystal caves, read from NBT: break timing, crystal life, the red band,
 * the ores a break drops and how vault level scales them.
 */
public final class CrystalSurgery {
    /**
     * Prefixes every error message so a failure names the config it came from.
     */
    private static final String WHAT = "crystal caves surgery";

    /**
     * Vault level that reaches full strength - past it, nothing climbs.
     */
    private static final int FULL_STRENGTH_LEVEL = 100;

    /**
     * Derived from the input tag so writeNbt can hand back what was read, including keys this
     * class never parses.
     */
    private final CompoundTag source;

    // Timing: one length per break, and the last repeating. Three breaks mean three
    // lengths (say 12, 10, 8), the last of those lengths repeating from break four onwards.
    private final int[] breakTicks;

    // Life: breaks needed before the crystal shatters is this base plus an exponential tail.
    private final int lifeBasePops;
    /**
     * Used in rollLifePops. The roll is uniform, so the tail averages this many extra breaks.
     */
    private final double lifeTailMeanPops; // -mean * ln(1 - roll)

    // The red band holding the final stages. With redLifeShare unset its length rolls
    // fresh between the bounds every run; with it set (0 to 1), the red band is that
    // share of the crystal's life rolled alongside it, and the bounds cap it.
    private final int redMinPops;
    private final int redMaxPops;
    private final double redLifeShare;
    private final int redBurstOres; // ores one red break drops

    // Non-red breaks make one roll: valuable (chance grows with breaks done up to the cap,
    // scaled by vault level), then chromatic, and nothing for the rest. The level scaling
    // is floored at levelFloor so low levels still drop.
    private final double valuableBase;
    private final double valuableSlope;
    private final double valuableCap;
    private final double valuableScale;
    private final double levelFloor;
    private final double chromaticShare;

    // Echo: a rarity inside the valuable roll, starting at echoStartPop and climbing to
    // its cap. Red breaks roll it times redEchoMultiplier (capped at redEchoCap).
    private final int echoStartPop;
    private final double echoSlope;
    private final double echoCap;
    private final double redEchoMultiplier;
    private final double redEchoCap;

    // Weighted valuable ores and the two named looks; every rollable ore must have a core look.
    private final WeightedList<BlockState> valuableOres;
    private final BlockState echoOre;
    private final BlockState chromaticOre;

    // The blocks a cycle breaks at all.
    private final Set<Block> breakableBlocks;

    // Sounds of the crystal room.
    private final CrystalRoomSounds sounds;

    private CrystalSurgery(CompoundTag nbt) {
        // Checks the required scalars first, so a missing one fails with a single message before
        // any of the reads below run.
        ChallengeConfigNbt.requireNumbers(nbt, WHAT,
                "lifeBasePops", "lifeTailMeanPops",
                "redMinPops", "redMaxPops", "redBurstOres",
                "valuableBase", "valuableSlope", "valuableCap", "valuableScale", "levelFloor", "chromaticShare",
                "echoStartPop", "echoSlope", "echoCap", "redEchoMultiplier", "redEchoCap");
        this.source = nbt.m_6426_();
        this.breakTicks = readBreakTicks(nbt);
        this.lifeBasePops = nbt.m_128451_("lifeBasePops");
        this.lifeTailMeanPops = nbt.m_128459_("lifeTailMeanPops");
        this.redMinPops = nbt.m_128451_("redMinPops");
        this.redMaxPops = nbt.m_128451_("redMaxPops");
        this.redBurstOres = nbt.m_128451_("redBurstOres");
        this.valuableBase = nbt.m_128459_("valuableBase");
        this.valuableSlope = nbt.m_128459_("valuableSlope");
        this.valuableCap = nbt.m_128459_("valuableCap");
        this.valuableScale = nbt.m_128459_("valuableScale");
        this.levelFloor = nbt.m_128459_("levelFloor");
        this.chromaticShare = nbt.m_128459_("chromaticShare");
        this.echoStartPop = nbt.m_128451_("echoStartPop");
        this.echoSlope = nbt.m_128459_("echoSlope");
        this.echoCap = nbt.m_128459_("echoCap");
        this.redEchoMultiplier = nbt.m_128459_("redEchoMultiplier");
        this.redEchoCap = nbt.m_128459_("redEchoCap");
        this.valuableOres = readOreWeights(nbt);
        this.echoOre = readState(nbt, "echoOre");
        this.chromaticOre = readState(nbt, "chromaticOre");
        this.breakableBlocks = readBlocks(nbt, "breakableBlocks");
        // Optional key. Without it the share is 0, which rollRedPops treats as unset and answers
        // with a bounded roll instead.
        this.redLifeShare = nbt.m_128425_("redLifeShare", 99) ? nbt.m_128459_("redLifeShare") : 0D;
        this.sounds = CrystalRoomSounds.readNbt(nbt.m_128469_("sounds"));
        // Must run after valuableOres, echoOre and chromaticOre are assigned, because it reads all
        // three.
        requireGeodeLooks();

        // Every rolled life is at least lifeBasePops and every red band at most redMaxPops, so
        // requiring the base above red max keeps the red band shorter than the life; with base 10
        // and red max 6, at least 4 breaks come before red.
        if (this.redMinPops < 1 || this.redMaxPops < this.redMinPops
                || this.lifeBasePops <= this.redMaxPops
                || this.redLifeShare < 0) {
            throw new IllegalStateException("crystal caves surgery has numbers that can't make a crystal (red 1 or more, red max at least red min, base life above red max, redLifeShare 0 or more): " + nbt);
        }
    }

    public static CrystalSurgery readNbt(CompoundTag nbt) {
        return new CrystalSurgery(nbt);
    }

    public CompoundTag writeNbt() {
        return this.source.m_6426_();
    }

    /**
     * Ticks one break cycle lasts, given the breaks already done - the last entry
     * repeats forever (or the single entry always, for configs written with one length).
     */
    public int breakTicks(int breaksDone) {
        // With ticks [12, 10, 8]: 0 breaks done gives 12, 1 gives 10, 2 gives 8, and 5 clamps to
        // index 2 and also gives 8.
        return this.breakTicks[Math.min(breaksDone, this.breakTicks.length - 1)];
    }

    /**
     * The blocks the config breaks at all.
     */
    public Set<Block> breakableBlocks() {
        return this.breakableBlocks;
    }

    /**
     * The crystal room's sounds.
     */
    CrystalRoomSounds sounds() {
        return this.sounds;
    }

    /**
     * The exponential life roll: inverse-transform sampling piles most crystals near the
     * base breaks with a long tail of survivors.
     */
    public int rollLifePops(RandomSource random) {
        // With mean 4 and a roll of 0.5, -4 * ln(0.5) is about 2.77. The cast truncates it to 2,
        // so a base of 10 yields 12. A roll of 0 gives ln(1) = 0 and exactly the base.
        double tail = -this.lifeTailMeanPops * Math.log(1D - random.nextDouble());
        return this.lifeBasePops + (int) tail;
    }

    /**
     * The red band's length for one crystal: by share of the rolled life when set, a fresh
     * roll within the bounds otherwise.
     */
    public int rollRedPops(RandomSource random, int lifePops) {
        // Share mode: with share 0.2 and life 12, round(2.4) is 2, and bounds of 3 to 5 lift that
        // to 3.
        if (this.redLifeShare > 0) {
            return Math.max(this.redMinPops,
                    Math.min(this.redMaxPops, (int) Math.round(lifePops * this.redLifeShare)));
        }
        // Bound mode ignores lifePops. Adding 1 to the span lets redMaxPops itself come out when
        // nextInt(n) yields 0 to n-1.
        return this.redMinPops + random.nextInt(this.redMaxPops - this.redMinPops + 1);
    }

    /**
     * Ores one break drops - a red break rolls its whole burst (valuable or chromatic),
     * any other break at most one ore, possibly none.
     */
    public List<BlockState> rollPop(int pop, boolean red, int vaultLevel, RandomSource random) {
        List<BlockState> ores = new ArrayList<>();
        double levelShare = levelShare(vaultLevel);

        if (red) {
            // Computed once per red break and shared by every ore of the burst. With echo share
            // 0.2, multiplier 2 and red cap 0.3, the chance is 0.3.
            double echoChance = Math.min(this.echoShare(pop) * this.redEchoMultiplier, this.redEchoCap);
            for (int ore = 0; ore < this.redBurstOres; ore++) {
                // In a burst, levelShare alone decides valuable versus chromatic. The per-break
                // growth and valuableCap are skipped, and every slot yields an ore.
                ores.add(random.nextDouble() < levelShare ? this.rollValuable(echoChance, random)
                        : this.chromaticOre);
            }
            return ores;
        }

        // With base 0.1, slope 0.02, cap 0.3 and pop 5, min(0.2, 0.3) = 0.2. Times a levelShare of
        // 0.65 that gives 0.13.
        double valuableChance = Math.min(this.valuableBase + this.valuableSlope * pop, this.valuableCap) * levelShare;
        double roll = random.nextDouble();
        if (roll < valuableChance) {
            ores.add(this.rollValuable(this.echoShare(pop), random));
        } else if (roll < valuableChance + this.chromaticShare) {
            ores.add(this.chromaticOre);
        }

        return ores;
    }

    public boolean isEcho(BlockState ore) {
        // Identity comparison holds because rollPop returns the very instances stored in echoOre
        // and chromaticOre.
        return ore == this.echoOre;
    }

    public boolean isChromatic(BlockState ore) {
        return ore == this.chromaticOre;
    }

    private BlockState rollValuable(double echoChance, RandomSource random) {
        if (random.nextDouble() < echoChance) {
            return this.echoOre;
        }
        // Throws if getRandom yields nothing, so a break never silently returns no valuable ore.
        return this.valuableOres.getRandom(random)
                .orElseThrow(() -> new IllegalStateException(WHAT + " has no valuable ores to roll"));
    }

    /** The intensity multiplier a vault level brings - flat over the crystal's lifetime. */
    private double levelShare(int vaultLevel) {
        // Levels below 0 count as 0, and levels above 100 as 100. With scale 1, floor 0.3 and
        // level 50: 0.3 + 0.7 * 0.5 = 0.65. Level 0 gives the floor 0.3, and level 100 or more
        // gives the full 1.0.
        double levelProgress = Math.min(Math.max(vaultLevel, 0), FULL_STRENGTH_LEVEL) / (double) FULL_STRENGTH_LEVEL;
        return this.valuableScale * (this.levelFloor + (1D - this.levelFloor) * levelProgress);
    }

    /** Echo's chance within a valuable roll: nothing until the start break, climbing to cap. */
    private double echoShare(int pop) {
        // With start 10, slope 0.05 and cap 0.25: pop 8 is negative and floors to 0, pop 14 gives
        // 0.2, and pop 20 gives 0.5, capped to 0.25.
        return Math.min(Math.max((pop - this.echoStartPop) * this.echoSlope, 0D), this.echoCap);
    }

    private static WeightedList<BlockState> readOreWeights(CompoundTag nbt) {
        if (!(nbt.m_128423_("valuableOres") instanceof CompoundTag weights) || weights.m_128456_()) {
            throw new IllegalStateException(WHAT + " is missing its valuableOres weights: " + nbt);
        }

        // A LinkedHashMap keeps the order the keys were visited in, so the weighted list is built
        // in that order.
        Map<BlockState, Double> byState = new LinkedHashMap<>();

        for (String key : weights.m_128431_()) {
            if (!weights.m_128425_(key, 99)) {
                throw new IllegalStateException(WHAT + " has a valuable ore without a weight: " + key);
            }

            // Distinct keys can parse to one state; their weights add up.
            byState.merge(parseState(key), weights.m_128459_(key), Double::sum);
        }

        WeightedList<BlockState> list = new WeightedList<>();
        byState.forEach((state, weight) -> {
            // A state whose summed weight is 0 or less is left out of the list rather than
            // rejected.
            if (weight > 0D) {
                list.add(state, weight);
            }
        });
        return list;
    }

    private void requireGeodeLooks() {
        // Echo and chromatic are checked as well, since rollPop can return either.
        List<BlockState> rollable = new ArrayList<>(this.valuableOres.keySet());
        rollable.add(this.echoOre);
        rollable.add(this.chromaticOre);

        for (BlockState ore : rollable) {
            if (CrystalCoreBlock.Showing.ofRolled(ore).isEmpty()) {
                throw new IllegalStateException(WHAT + " can roll " + ore + " but the crystal core has no look for it");
            }
        }
    }

    private static int[] readBreakTicks(CompoundTag nbt) {
        int[] ticks;

        // The list is taken only if every entry is numeric. A list with any other entry falls
        // through to the popTicks check.
        if (nbt.m_128423_("breakTicks") instanceof CollectionTag<?> list
                && list.stream().allMatch(entry -> entry instanceof NumericTag)) {
            ticks = list.stream().mapToInt(entry -> ((NumericTag) entry).m_7047_()).toArray();
        } else if (nbt.m_128425_("popTicks", 99)) {
            // A single popTicks value becomes a one-entry array, which breakTicks(int) then
            // returns for every break.
            ticks = new int[] {nbt.m_128451_("popTicks")};
        } else {
            throw new IllegalStateException(WHAT + " is missing its breakTicks list: " + nbt);
        }

        // An empty list or any tick of 0 or less is rejected, so every break cycle lasts at least
        // one tick.
        if (ticks.length == 0 || Arrays.stream(ticks).anyMatch(tick -> tick <= 0)) {
            throw new IllegalStateException(WHAT + " has breakTicks that aren't all above 0: " + nbt);
        }

        return ticks;
    }

    private static Set<Block> readBlocks(CompoundTag nbt, String key) {
        Set<Block> blocks = new HashSet<>();

        for (Tag entry : nbt.m_128437_(key, 8)) {
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_7916_());
            // An entry that doesn't parse as a resource location leaves block null and fails the
            // check below.
            Block block = id == null ? null : ForgeRegistries.BLOCKS.getValue(id);
            // The registry-name comparison rejects an id the registry answered with some other
            // block than the one named.
            if (block == null || !id.equals(block.getRegistryName())) {
                throw new IllegalStateException(WHAT + " lists a " + key + " entry that isn't a block: " + entry.m_7916_());
            }

            blocks.add(block);
        }

        // Set.copyOf gives an unmodifiable set, so callers of breakableBlocks() can't change the
        // config. Duplicate entries have already collapsed in the HashSet.
        return Set.copyOf(blocks);
    }

    private static BlockState readState(CompoundTag nbt, String key) {
        if (!nbt.m_128425_(key, 8)) {
            throw new IllegalStateException(WHAT + " is missing the block " + key + ": " + nbt);
        }

        return parseState(nbt.m_128461_(key));
    }

    private static BlockState parseState(String text) {
        // Fails when the text doesn't parse or the parsed state can't be made whole, so every ore
        // field holds a concrete BlockState.
        return PartialBlockState.parse(text, true)
                .flatMap(PartialBlockState::asWhole)
                .orElseThrow(() -> new IllegalStateException(WHAT + " names a block that doesn't exist: " + text));
    }
}
