/*
 * Pairs one vault modifier with a mutable stack size. grow, shrink and setSize change the size in
 * place, while copy returns a separate stack that shares the same modifier.
 */
package selnenor.vault.core.vault.modifier;

import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.resources.ResourceLocation;

/**
 * A number of stacks of one vault modifier, as a crystal or a reward carries them.
 */
public class VaultModifierStack {
    private final VaultModifier<?> modifier;
    /**
     * Not clamped: shrink can drive it to zero or below, and isEmpty then reports the stack as
     * empty.
     */
    private int size;

    public VaultModifierStack(VaultModifier<?> modifier, int size) {
        this.modifier = modifier;
        this.size = size;
    }

    public static VaultModifierStack of(VaultModifier<?> modifier) {
        return new VaultModifierStack(modifier, 1);
    }

    public static VaultModifierStack of(VaultModifier<?> modifier, int size) {
        return new VaultModifierStack(modifier, size);
    }

    public VaultModifier<?> getModifier() {
        return this.modifier;
    }

    public ResourceLocation getModifierId() {
        return this.modifier.getId();
    }

    public int getSize() {
        return this.size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void grow(int amount) {
        this.size += amount;
    }

    public void shrink(int amount) {
        this.size -= amount;
    }

    /**
     * A stack with no modifier counts as empty whatever its size, and so does one with size 0 or
     * less.
     */
    public boolean isEmpty() {
        return this.modifier == null || this.size <= 0;
    }

    public VaultModifierStack copy() {
        return new VaultModifierStack(this.modifier, this.size);
    }

    @Override
    public String toString() {
        return this.size + "x " + this.modifier;
    }
}
