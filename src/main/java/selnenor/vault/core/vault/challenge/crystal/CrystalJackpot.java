/*
 * Parses and checks the jackpot config once at load. It keeps the whole source tag to write back,
 * and turns the loot pool id and the two IntRolls into item stacks when roll is called.
 * perfectsNeeded turns the perfect share into a whole number of crystals for a given count of lit
 * ones.
 */
package selnenor.vault.core.vault.challenge.crystal;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.LootPoolKey;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The jackpot payout: a number of rolls from a crystal loot pool plus some infusion dust, both counts given as
 * IntRolls, and the share of lit crystals that must be perfect to earn it. The source tag is kept and written back
 * as it was read.
 */
public final class CrystalJackpot {

    /**
     * Names the config in the load and roll errors.
     */
    private static final String WHAT = "crystal caves jackpot";

    /** Keeps an exact product such as 4 * 0.5 from rounding up past its whole number. */
    private static final double ROUNDING_SLACK = 1e-9;

    /** Default perfectShare: every lit crystal must be perfect. */
    private static final double EVERY_CRYSTAL = 1.0;

    /**
     * writeNbt returns this whole source tag rather than rebuilding it, so keys this class never
     * reads survive a save.
     */
    private final CompoundTag source;
    private final ResourceLocation crystalPool;
    private final IntRoll crystals;
    private final IntRoll infusionDust;
    private final double perfectShare;

    private CrystalJackpot(CompoundTag nbt) {
        this.source = nbt.m_6426_();

        // A missing or non-string id leaves the pool null, which the check below turns into a load
        // error.
        this.crystalPool = nbt.m_128425_("crystalPool", Tag.TAG_STRING)
                ? ResourceLocation.m_135820_(nbt.m_128461_("crystalPool"))
                : null;
        this.crystals = readCount(nbt, "crystals");
        this.infusionDust = readCount(nbt, "infusionDust");
        // Optional key. When it is absent, every lit crystal must be perfect.
        this.perfectShare = nbt.m_128425_("perfectShare", Tag.TAG_ANY_NUMERIC) ? nbt.m_128459_("perfectShare") : EVERY_CRYSTAL;

        if (this.crystalPool == null)
            throw new IllegalStateException(WHAT + " is missing its crystalPool id: " + nbt);
        // Only the lowest value a roll can give is checked, so a roll whose minimum is 0 or more
        // passes.
        if (this.crystals.getMin() < 0 || this.infusionDust.getMin() < 0)
            throw new IllegalStateException(WHAT + " can't pay a negative count: " + nbt);
        // The share must lie in (0, 1]. Zero would make any count pass, and more than 1 would
        // demand more perfects than crystals.
        if (this.perfectShare <= 0.0 || this.perfectShare > EVERY_CRYSTAL)
            throw new IllegalStateException(WHAT + " needs a perfectShare above 0 and at most 1: " + nbt);
    }

    public static CrystalJackpot readNbt(CompoundTag nbt) {
        return new CrystalJackpot(nbt);
    }

    public CompoundTag writeNbt() {
        return this.source.m_6426_();
    }

    /**
     * How many perfects out of {@code litCrystals} are needed: the perfect share rounded up, never fewer than one.
     */
    public int perfectsNeeded(int litCrystals) {
        // For example, 4 lit crystals at share 0.5 give 2.0 − 1e-9, which rounds up to 2. Three
        // crystals give 1.5, which rounds up to 2. Zero lit crystals still need 1.
        return Math.max(1, (int) Math.ceil(litCrystals * this.perfectShare - ROUNDING_SLACK));
    }

    /** Rolls the payout: the rolled number of draws from the crystal pool, plus any infusion dust. */
    List<ItemStack> roll(Version version, RandomSource random) {
        // The pool is looked up only at payout, so a bad id loads fine and fails here.
        LootPoolKey pool = VaultRegistry.LOOT_POOL.getKey(this.crystalPool);
        if (pool == null)
            throw new IllegalStateException(WHAT + " names a loot pool that doesn't exist: " + this.crystalPool);

        List<ItemStack> drops = new ArrayList<>();

        int crystalCount = this.crystals.get(random);
        // Each draw is a flat pick from the pool. It may add nothing or several stacks.
        for (int crystal = 0; crystal < crystalCount; crystal++) {
            pool.get(version).getRandomFlat(version, random)
                    .ifPresent(entry -> drops.addAll(entry.getStack(random)));
        }

        int dustCount = this.infusionDust.get(random);
        // All the dust goes into one stack of the rolled size, and none is added when the roll is
        // 0.
        if (dustCount > 0)
            drops.add(new ItemStack(ModItems.INFUSION_DUST, dustCount));

        return drops;
    }

    private static IntRoll readCount(CompoundTag nbt, String key) {
        // Either a plain number or a roll is accepted. A missing or unreadable key fails the load.
        return Adapters.INT_ROLL.readNbt(nbt.m_128423_(key))
                .orElseThrow(() -> new IllegalStateException(WHAT + " is missing the count " + key + " (a number or a roll): " + nbt));
    }
}
