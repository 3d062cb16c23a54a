/*
 * Lets an item supply a per-stack glint configuration, where null means the stack has no custom
 * glint.
 */
package selnenor.vault.item.render.glint;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface IGlintProvider {
    @Nullable
    GlintConfiguration getGlintConfiguration(ItemStack stack);

    default boolean hasCustomGlint(ItemStack stack) {
        return this.getGlintConfiguration(stack) != null;
    }
}
