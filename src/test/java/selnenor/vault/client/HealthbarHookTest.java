package selnenor.vault.client;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import selnenor.vault.core.event.ClientEvents;

import java.lang.reflect.Method;

/** Client job 28: after the client setup, the health bars listen to the level's last render pass. */
class HealthbarHookTest {

    @Test
    void clientSetupHooksTheHealthBars() throws ReflectiveOperationException {
        Method setup = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod("clientSetup");
        setup.setAccessible(true);
        setup.invoke(null);

        assertFalse(ClientEvents.RENDER_LEVEL_LAST.isEmpty());
    }
}
