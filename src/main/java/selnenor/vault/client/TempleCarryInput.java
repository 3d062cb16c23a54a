/*
 * Alters the local player's input while TempleCarry reports a carried crate, on two Forge client
 * events. The movement handler rewrites the Input fields every update, so the limits hold each
 * tick the crate is carried. The click handler swallows item use and block picking, and lets other
 * clicks through.
 */
package selnenor.vault.client;

import selnenor.vault.core.vault.challenge.temple.TempleCarry;
import selnenor.vault.entity.entity.TempleCrateEntity;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Makes carrying a crate physical.
 *
 * <p>While carrying, movement input is scaled by {@link TempleCrateEntity#getCarrySpeedShare()}, the forward
 * impulse is capped below what sprinting needs, jumping is dropped and any sprint is stopped.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class TempleCarryInput {

    /** Just under the forward impulse that sprinting needs. */
    private static final float BELOW_SPRINT_IMPULSE = 0.79F;

    private TempleCarryInput() {}

    /**
     * Runs on each movement input update; only the local player is changed, and a player without a
     * carried crate keeps their input untouched.
     */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!(event.getPlayer() instanceof LocalPlayer player)) {
            return;
        }

        Optional<TempleCrateEntity> crate = TempleCarry.carriedCrate(player);
        if (crate.isEmpty()) {
            return;
        }

        float share = crate.get().getCarrySpeedShare();
        Input input = event.getInput();
        // Scaled then capped: with share 0.5 a full forward impulse of 1.0 becomes 0.5, while with
        // share 1.0 it still drops to 0.79, so even a light crate never allows a sprint.
        input.f_108567_ = Math.min(input.f_108567_ * share, BELOW_SPRINT_IMPULSE);
        // This impulse is scaled by the same share but not capped.
        input.f_108566_ *= share;
        // Clearing this flag drops the jump for the tick; WallGripClient reads the same field as
        // jump held.
        input.f_108572_ = false;

        // Stops a sprint that began before the crate was picked up.
        if (player.m_20142_()) {
            player.m_6858_(false);
        }
    }

    /**
     * Using items and picking blocks are cancelled, without a hand swing, while carrying a crate.
     */
    @SubscribeEvent
    public static void onClickInput(InputEvent.ClickInputEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !TempleCarry.isCarrying(player)) {
            return;
        }

        // Attacks and other clicks fall through unchanged; setSwingHand(false) keeps the cancelled
        // use from showing an arm swing.
        if (event.isUseItem() || event.isPickBlock()) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }
}
