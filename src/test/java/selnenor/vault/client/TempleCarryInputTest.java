/*
 * Tests TempleCarryInput's movement and click handlers by calling them directly, with a fresh
 * local player joined per test. move builds an input with both axis fields at 1.0 and f_108572_
 * true, passes it through the movement handler and returns it; cancelled fires a click event for a
 * button number and reports whether the handler cancelled it. One test compares a free player, the
 * same player with a mounted crate, and that crate reconfigured.
 */
package selnenor.vault.client;

import selnenor.vault.entity.entity.TempleCrateEntity;
import selnenor.vault.init.ModEntities;

import java.util.UUID;

import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Client job 26: carrying a temple crate slows the player below a sprint, drops jumps and blocks item use. */
class TempleCarryInputTest {

    private LocalPlayer player;

    @BeforeEach
    void join() {
        player = ClientSide.joinLocalPlayer();
    }

    @AfterEach
    void leave() {
        ClientSide.leaveLocalPlayer();
    }

    private Input move() {
        Input input = new Input();
        // Both axis fields start at 1.0, so any scaling by the handler is read back directly.
        input.f_108567_ = 1.0F;
        input.f_108566_ = 1.0F;
        input.f_108572_ = true;
        TempleCarryInput.onMovementInput(new MovementInputUpdateEvent(player, input));
        return input;
    }

    private boolean cancelled(int button) {
        // Every call uses the same key mapping from the client's options, so only the button
        // number varies.
        InputEvent.ClickInputEvent event = new InputEvent.ClickInputEvent(button, ClientSide.mc().f_91066_.f_92095_, InteractionHand.MAIN_HAND);
        TempleCarryInput.onClickInput(event);
        return event.isCanceled();
    }

    @Test
    void carryingLimitsMovementAndClicks() {
        Input free = move();
        assertEquals(1.0F, free.f_108567_);
        assertTrue(free.f_108572_);
        assertFalse(cancelled(1));

        TempleCrateEntity crate = new TempleCrateEntity(ModEntities.TEMPLE_CRATE, ClientSide.mc().f_91073_);
        crate.configure(UUID.randomUUID(), new BlockPos(0, 64, 0), 64, 0, 1, 0.5F);
        // After these two calls the player counts as carrying: the input loses its flag, m_20142_
        // reads false, and buttons 1 and 2 are cancelled while 0 is not.
        crate.m_7998_(player, true);
        player.m_6858_(true);

        Input carrying = move();
        // With 0.5 as the crate's last configure argument both axes come out at exactly 0.5.
        assertEquals(0.5F, carrying.f_108567_, 1e-6);
        assertEquals(0.5F, carrying.f_108566_, 1e-6);
        assertFalse(carrying.f_108572_);
        assertFalse(player.m_20142_());
        assertTrue(cancelled(1));
        assertTrue(cancelled(2));
        assertFalse(cancelled(0));

        // A light crate still never allows a sprint.
        crate.configure(UUID.randomUUID(), new BlockPos(0, 64, 0), 64, 0, 1, 1.0F);
        // A value of 1.0 yields 0.79 forward, not the 1.0 a free player keeps, so the cap holds
        // even for the lightest crate.
        assertEquals(0.79F, move().f_108567_, 1e-6);
    }
}
