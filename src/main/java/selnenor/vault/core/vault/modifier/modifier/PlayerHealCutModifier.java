/*
 * Keeps a growing negative modifier on a player attribute while the player is in a vault, and
 * strips it again outside. Every 10 game ticks, the per-vault listener folds the gap between
 * m_21223_ and m_21233_ into a single modifier keyed by getId of the context UUID. The Forge
 * handler, registered on the global bus by the constructor, removes any modifier that isId
 * recognises once ServerVaults finds no vault for the player's level. Both paths lock on the
 * player object while they read and rewrite the attribute.
 */
package selnenor.vault.core.vault.modifier.modifier;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.EntityAttributeModifier;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.world.data.ServerVaults;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;

public class PlayerHealCutModifier extends EntityAttributeModifier<EntityAttributeModifier.Properties> {
    public PlayerHealCutModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        MinecraftForge.EVENT_BUS.register(this);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.PLAYER_TICK.at(TickEvent.Phase.START).register(context.getUUID(), event -> {
            // Only players in the vault's LISTENERS set with a non-null m_20194_ are handled.
            if (!vault.get(Vault.LISTENERS).contains(event.player.m_142081_()) || event.player.m_20194_() == null)
                return;
            // The modulo check limits the work to one game tick in ten.
            if (event.player.m_183503_().m_46467_() % 10L != 0L)
                return;

            // There is nothing to cut when m_21233_ is not above m_21223_. Past this check, the
            // difference computed below is always negative.
            if (event.player.m_21233_() <= event.player.m_21223_())
                return;

            // With a target set, only that one player is affected; without one, every listener is.
            if (context.hasTarget() && !context.getTarget().equals(event.player.m_142081_()))
                return;

            UUID uuid = this.getId(context.getUUID());

            AttributeInstance attribute = event.player.m_21051_(Attributes.f_22276_);

            if (attribute == null)
                return;

            synchronized (event.player) {
                // The cut accumulates across updates. With m_21223_ 14, m_21233_ 20 and an
                // existing modifier of -4, the new amount is -6 + -4 = -10.
                float negativeAddition = event.player.m_21223_() - event.player.m_21233_();
                AttributeModifier currentModifier = attribute.m_22111_(uuid);

                if (currentModifier != null)
                    negativeAddition = (float) (negativeAddition + currentModifier.m_22218_());

                // Removing by UUID before adding leaves a single modifier with this id on the
                // attribute instead of stacking a second one.
                attribute.m_22120_(uuid);
                attribute.m_22118_(
                        new AttributeModifier(uuid, "Heal Cut", negativeAddition, AttributeModifier.Operation.ADDITION));
            }

        });
    }

    @SubscribeEvent
    public void on(TickEvent.PlayerTickEvent event) {
        if (event.side == LogicalSide.CLIENT)
            return;

        if (event.player.m_183503_().m_46467_() % 10L != 0L)
            return;

        // While the player's level still resolves to a vault, the cut stays in place.
        if (ServerVaults.get(event.player.f_19853_).isPresent())
            return;

        synchronized (event.player) {
            AttributeInstance attribute = event.player.m_21051_(Attributes.f_22276_);

            if (attribute == null)
                return;

            // Iterates over a copy of the modifier collection, so removing entries does not
            // disturb the loop.
            for (AttributeModifier modifier : new HashSet<>(attribute.m_22122_())) {
                if (this.isId(modifier.m_22209_()))
                    attribute.m_22130_(modifier);
            }
        }
    }

    @Override
    public void releaseServer(ModifierContext context) {
        // The Forge handler stays registered, so players still carrying the cut lose it once
        // outside a vault.
        super.releaseServer(context);
    }
}
