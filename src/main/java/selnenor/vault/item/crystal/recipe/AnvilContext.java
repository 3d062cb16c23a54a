package selnenor.vault.item.crystal.recipe;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One anvil crafting attempt: the two inputs, the anvil block (when known), and what a recipe
 * decides: the output, its level cost and what happens when the output is taken.
 */
public class AnvilContext {
    private final ItemStack[] input;
    @Nullable
    private final BlockState blockState;
    private ItemStack output = ItemStack.f_41583_;
    // One level unless the recipe sets another: the anvil hands out nothing that costs none.
    private int levelCost = 1;
    private Take take = new Take(() -> {});

    public AnvilContext(ItemStack primary, ItemStack secondary, @Nullable BlockState blockState) {
        this.input = new ItemStack[]{primary, secondary};
        this.blockState = blockState;
    }

    public ItemStack[] getInput() {
        return this.input;
    }

    public Optional<BlockState> getBlockState() {
        return Optional.ofNullable(this.blockState);
    }

    public ItemStack getOutput() {
        return this.output;
    }

    public void setOutput(ItemStack output) {
        this.output = output;
    }

    public int getLevelCost() {
        return this.levelCost;
    }

    public void setLevelCost(int levelCost) {
        this.levelCost = levelCost;
    }

    public Take getTake() {
        return this.take;
    }

    public void onTake(Take take) {
        this.take = take;
    }

    /**
     * What taking the output does; append chains a further step after it.
     */
    public static class Take implements Runnable {
        private final Runnable action;

        public Take(Runnable action) {
            this.action = action;
        }

        public Take append(Runnable next) {
            return new Take(() -> {
                this.action.run();
                next.run();
            });
        }

        @Override
        public void run() {
            this.action.run();
        }
    }
}
