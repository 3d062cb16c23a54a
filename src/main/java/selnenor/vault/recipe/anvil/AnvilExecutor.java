package selnenor.vault.recipe.anvil;

import selnenor.vault.item.crystal.recipe.AnvilContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Applies anvil recipes outside an anvil, one item at a time, as the crystal workbench does.
 */
public final class AnvilExecutor {
    private AnvilExecutor() {
    }

    /**
     * The result of applying one of the item to the stack: the new stack, and what taking it left
     * of the two inputs (a stacked primary keeps its other items, for one).
     */
    public record Application(ItemStack output, List<ItemStack> extras) {}

    /**
     * Applies a single one of the item to a copy of the stack through the anvil recipes, and
     * takes the result as an anvil would. Empty when no recipe accepts the pair. The given stacks
     * are left untouched.
     */
    public static Optional<Application> applyOnce(Player player, ItemStack stack, ItemStack item) {
        ItemStack primary = stack.m_41777_();
        ItemStack secondary = item.m_41777_();
        secondary.m_41764_(1);
        AnvilContext context = new AnvilContext(primary, secondary, null);
        return AnvilRecipes.craft(context)
                .filter(done -> !done.getOutput().m_41619_())
                .map(done -> {
                    ItemStack output = done.getOutput().m_41777_();
                    done.getTake().run();
                    List<ItemStack> extras = new ArrayList<>();
                    for (ItemStack left : context.getInput()) {
                        if (!left.m_41619_()) {
                            extras.add(left);
                        }
                    }
                    return new Application(output, extras);
                });
    }
}
