package selnenor.vault;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Before each test class and test: a host player that an earlier test left dead is respawned, as his client's respawn
 * button does, so the death does not fail every test that follows it (the tests share him; see {@link TestHost}).
 */
public class HostPlayerRespawn implements BeforeAllCallback, BeforeEachCallback {

    @Override
    public void beforeAll(ExtensionContext context) {
        this.respawnIfDead(context);
    }

    @Override
    public void beforeEach(ExtensionContext context) {
        this.respawnIfDead(context);
    }

    private void respawnIfDead(ExtensionContext context) {
        if (!TestHost.isStarted()) {
            return;
        }
        ServerPlayer player = TestHost.get().getPlayer();
        if (player != null && !player.m_6084_()) {
            System.out.println("[TestHost] " + player.m_36316_().getName() + " was left dead by an earlier test; respawned before "
                    + context.getDisplayName());
            TestHost.get().getServer().m_6846_().m_11236_(player, false);
        }
    }
}
