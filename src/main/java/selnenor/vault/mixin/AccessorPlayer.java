/*
 * Mixin invoker that calls the player's own check for whether it wants to stop riding.
 */
package selnenor.vault.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Player.class)
public interface AccessorPlayer {
    @Invoker
    boolean callWantsToStopRiding();
}
