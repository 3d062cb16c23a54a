/*
 * Keeps a mob effect on vault players through a player-tick listener registered under the
 * context's UUID. Every 20 ticks, each player in the vault's world who is a listener (and is the
 * target, when the context has one) gets a fresh 60-tick effect whose level grows with the live
 * stack count.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.storage.VirtualWorld;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps an effect on the players of the vault (or only on the target) while the modifier lasts;
 * each stack raises its amplifier by one.
 */
public class EntityEffectModifier extends VaultModifier<EntityEffectModifier.Properties> {
    /**
     * Refresh period in ticks. The applied effect lasts three periods, so it outlives a late
     * refresh and only runs out once refreshes stop coming.
     */
    private static final int REFRESH_TICKS = 20;

    public EntityEffectModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        this.setDescriptionFormatter((t, props, stacks) -> t.formatted(props.amplifier + stacks));
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.PLAYER_TICK.at(TickEvent.Phase.END).register(context.getUUID(), event -> {
            // Only players in this vault's world pass, and only when f_19797_ is a multiple of 20.
            // The registry lookup and the reapplication therefore happen once per period, not
            // every tick.
            if (event.player.f_19853_ != world || event.player.f_19797_ % REFRESH_TICKS != 0) return;
            if (!vault.get(Vault.LISTENERS).contains(event.player.m_142081_())) return;
            if (context.hasTarget() && !context.getTarget().equals(event.player.m_142081_())) return;

            // Looked up again on each refresh. An id the registry doesn't know gives null, and the
            // player is left untouched.
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(this.properties.effect);

            if (effect != null) {
                // Stacks are counted live on each refresh, and zero is treated as one. With
                // amplifier 1, zero or one stack gives level 1, and three stacks give 1 + 3 - 1 =
                // 3.
                int stacks = vault.get(Vault.MODIFIERS).countLiveEntries(this);
                event.player.m_7292_(new MobEffectInstance(effect, REFRESH_TICKS * 3, this.properties.amplifier + Math.max(stacks, 1) - 1, true, false));
            }
        });
    }

    public static class Properties {
        @Expose
        private final ResourceLocation effect;
        @Expose
        private final int amplifier;

        public Properties(ResourceLocation effect, int amplifier) {
            this.effect = effect;
            this.amplifier = amplifier;
        }
    }

    /**
     * Implemented on living entities: the jump power they jump with.
     */
    public interface ILivingEntityAccessor {
        double vaultGetJumpPower();
    }
}
