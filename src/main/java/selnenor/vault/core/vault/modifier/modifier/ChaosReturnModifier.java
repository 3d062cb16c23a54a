/*
 * At the end of every server tick, it reads each chaos objective's completed-task count. When that
 * count rises, tasks remain incomplete, and the property is enabled, every runner is teleported to
 * the start position from classic portal logic. The last seen count lives in a counter captured by
 * the tick listener, with -1 meaning nothing seen yet.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.objective.ChaosObjective;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.task.ChaosTask;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;

public class ChaosReturnModifier extends VaultModifier<ChaosReturnModifier.Properties> {

    public ChaosReturnModifier(ResourceLocation name, Properties properties, Display display) {
        super(name, properties, display);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        // One counter per initServer call, shared by every chaos objective visited in the loop
        // below.
        AtomicInteger lastCompletedCount = new AtomicInteger(-1);

        CommonEvents.SERVER_TICK.at(TickEvent.Phase.END).register(context.getUUID(), event -> {
            vault.get(Vault.OBJECTIVES).forEach(ChaosObjective.class, objective -> {
                if (objective.get(ChaosObjective.TASK) instanceof ChaosTask chaos) {
                    int completed = chaos.getCompletedCount();
                    // The count is recorded every tick whether or not anything follows. Example:
                    // previous 2, completed 3, and not all done triggers a teleport. The first
                    // tick only records, because previous is -1.
                    int previous = lastCompletedCount.getAndSet(completed);
                    if (this.properties.isEnabled() && previous != -1 && completed > previous && !chaos.areAllCompleted()) {
                        teleportPlayersToStart(world, vault);
                    }
                }
                return false;
            });
        });

    }

    /**
     * Does nothing unless the vault has a world manager whose portal logic is ClassicPortalLogic
     * and a start position is available.
     */
    private void teleportPlayersToStart(VirtualWorld world, Vault vault) {
        vault.ifPresent(Vault.WORLD, manager -> {
            if (!(manager.get(WorldManager.PORTAL_LOGIC) instanceof ClassicPortalLogic logic))
                return;

            logic.getPlayerStartPos(vault).ifPresent(startPos -> {
                Direction facing = vault.get(Vault.WORLD).get(WorldManager.FACING);

                for (Listener listener: vault.get(Vault.LISTENERS).getAll()) {
                    // Only Runner listeners are moved; other listeners stay where they are.
                    if (!(listener instanceof Runner))
                        continue;

                    listener.getPlayer().ifPresent(player -> {
                        // Centers the player on the start block with +0.5 on x and z, uses a
                        // rotation derived from the vault's facing with 0 pitch, then plays the
                        // sound at the player.
                        player.m_8999_(world, (double) startPos.m_123341_() + 0.5, startPos.m_123342_(), (double) startPos.m_123343_() + 0.5, facing.m_122435_(), 0.0F);
                        world.m_6269_(null, player, SoundEvents.f_11852_, SoundSource.MASTER, 1.0F, 1.0F);
                    });
                }
            });
        });
    }

    public static class Properties {
        @Expose
        private final boolean enabled;

        public Properties(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return this.enabled;
        }
    }
}
