package selnenor.vault.mixin;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Slot.class)
public interface AccessorSlot {
    /**
     * Moves a slot on screen; its position fields are final, hence mutable here.
     */
    @Mutable
    @Accessor
    void setX(int x);

    @Mutable
    @Accessor
    void setY(int y);
}
