/*
 * Raises the amount of each matching damage event to Float.MAX_VALUE. The listener is registered
 * under the context UUID and only acts on ServerPlayers in the vault's LISTENERS set. When the
 * context has a target, it also requires that one player. The empty Properties carry no settings.
 */
package selnenor.vault.core.vault.modifier.modifier;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.storage.VirtualWorld;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PlayerOneHitModifier extends VaultModifier<PlayerOneHitModifier.Properties> {
    public PlayerOneHitModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.ENTITY_DAMAGE.register(context.getUUID(), event -> {
            Entity entity = event.getEntity();

            if (!(entity instanceof ServerPlayer player))
                return;

            if (!vault.get(Vault.LISTENERS).contains(player.m_142081_()))
                return;

            if (context.hasTarget() && !context.getTarget().equals(player.m_142081_()))
                return;

            event.setAmount(Float.MAX_VALUE);
        });
    }

    public static class Properties {

    }
}
