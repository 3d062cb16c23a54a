package selnenor.vault.config.entry;

import com.google.gson.annotations.Expose;

import java.util.Random;

import net.minecraft.world.item.ItemStack;

/**
 * An item output: a stack, a count rolled between min and max, and the chance that the output is
 * given at all. createItemStack builds the stack without rolling the chance; callers that honour
 * the chance roll it themselves (ConditionalChanceItemStackEntry does).
 */
public class ChanceItemStackEntry {

    @Expose
    private final ItemStack stack;
    @Expose
    private final int min;
    @Expose
    private final int max;
    @Expose
    private final float chance;

    public ChanceItemStackEntry(ItemStack stack, int min, int max, float chance) {
        this.stack = stack;
        this.min = min;
        this.max = max;
        this.chance = chance;
    }

    /** The configured stack itself; callers copy it before changing it. */
    public ItemStack getMatchingStack() {
        return this.stack == null ? ItemStack.f_41583_ : this.stack;
    }

    public int getMinCount() {
        return this.min;
    }

    public int getMaxCount() {
        return this.max;
    }

    public float getChance() {
        return this.chance;
    }

    /** A copy of the stack with a count rolled between min and max; empty when that count is 0. */
    public ItemStack createItemStack(Random rand) {
        return this.createItemStackIgnoreChance(rand);
    }

    public ItemStack createItemStackIgnoreChance(Random rand) {
        ItemStack matching = this.getMatchingStack();
        int count = this.max <= this.min ? this.min : this.min + rand.nextInt(this.max - this.min + 1);
        if (matching.m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack result = matching.m_41777_();
        result.m_41764_(count);
        return result;
    }

    /** The same output with the given chance added to its own, e.g. 0.25 with 0.1 gives 0.35. */
    public ChanceItemStackEntry adjustChance(float chance) {
        return new ChanceItemStackEntry(this.stack, this.min, this.max, this.chance + chance);
    }
}
