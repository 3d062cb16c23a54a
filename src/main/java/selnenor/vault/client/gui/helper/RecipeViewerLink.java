/*
 * Lets GUI code ask for recipes or uses of a stack without depending on a recipe viewer itself. A
 * viewer hooks in by passing a callback to connect(). show() forwards non-empty stacks to whatever
 * callback is connected at that moment. lookupForKey() finds which lookup a pressed key means by
 * matching the JEI key-binding names.
 */
package selnenor.vault.client.gui.helper;

import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Forwards "Show Recipe" and "Show Uses" lookups to whichever recipe viewer has been
 * {@link #connect}ed; until one is, lookups do nothing.
 */
@OnlyIn(Dist.CLIENT)
public final class RecipeViewerLink {
    /**
     * These are key-binding names, compared against each mapping's name in lookupForKey.
     */
    private static final String SHOW_RECIPES_KEY = "key.jei.showRecipe";
    private static final String SHOW_USES_KEY = "key.jei.showUses";

    public enum Lookup {
        RECIPES,
        USES
    }

    /**
     * A do-nothing default, so show() can be called before any viewer connects.
     */
    private static BiConsumer<ItemStack, Lookup> recipeViewer = (stack, lookup) -> {
    };

    private RecipeViewerLink() {
    }

    public static void connect(BiConsumer<ItemStack, Lookup> connectedRecipeViewer) {
        // Replaces any earlier callback; only the latest connected viewer receives lookups.
        recipeViewer = connectedRecipeViewer;
    }

    public static void show(ItemStack stack, Lookup lookup) {
        // A stack that tests empty never reaches the viewer.
        if (stack.m_41619_()) {
            return;
        }

        recipeViewer.accept(stack.m_41777_(), lookup);
    }

    /**
     * The lookup whose JEI key binding matches the pressed key, if any.
     */
    public static Optional<Lookup> lookupForKey(int keyCode, int scanCode) {
        for (KeyMapping mapping : Minecraft.m_91087_().f_91066_.f_92059_) {
            // A mapping bound to the same key under another name is skipped, and the search goes
            // on to the remaining mappings.
            if (!mapping.m_90832_(keyCode, scanCode)) {
                continue;
            }

            if (SHOW_RECIPES_KEY.equals(mapping.m_90860_())) {
                return Optional.of(Lookup.RECIPES);
            }

            if (SHOW_USES_KEY.equals(mapping.m_90860_())) {
                return Optional.of(Lookup.USES);
            }
        }

        // Also returned when the key matches a mapping whose name is neither binding.
        return Optional.empty();
    }
}
