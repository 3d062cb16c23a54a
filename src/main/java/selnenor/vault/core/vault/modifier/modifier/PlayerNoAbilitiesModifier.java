/*
 * Stops players from using abilities inside a vault that carries this modifier. When a listener
 * joins, its player's abilities are switched off unless the modifier targets someone else.
 * refusesCastFor finds the player's vault and checks whether any entry of this modifier covers the
 * player. If one does, it sends a red message and plays a sound, then returns true.
 */
package selnenor.vault.core.vault.modifier.modifier;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModSounds;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

public class PlayerNoAbilitiesModifier extends VaultModifier<PlayerNoAbilitiesModifier.Properties> {
    private static final String REFUSED_CAST_MESSAGE = "Abilities don't work in this vault";

    public PlayerNoAbilitiesModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    @Override
    public void onListenerAdd(VirtualWorld world, Vault vault, ModifierContext context, Listener listener) {
        // A targeted context only affects the listener whose id matches, while an untargeted one
        // affects every listener.
        if (context.hasTarget() && !context.getTarget().equals(listener.getId())) return;

        // Listeners with no player present are skipped.
        listener.getPlayer().ifPresent(PlayerAbilitiesData::deactivateAllAbilities);
    }

    public static boolean refusesCastFor(ServerPlayer player) {
        // A player whose level has no vault is never refused.
        boolean refused = ServerVaults.get(player.f_19853_)
                .map(vault -> appliesTo(vault, player.m_142081_())).orElse(false);
        if (refused) {
            player.m_5661_(new TextComponent(REFUSED_CAST_MESSAGE).m_130940_(ChatFormatting.RED), true);
            player.f_19853_.m_6269_(null, player, ModSounds.ABILITY_ON_COOLDOWN, SoundSource.PLAYERS, 1, 0.5F);
        }
        return refused;
    }

    private static boolean appliesTo(Vault vault, UUID playerId) {
        // One matching entry is enough, so duplicate entries don't change the result.
        return vault.get(Vault.MODIFIERS).hasEntryOfType(PlayerNoAbilitiesModifier.class, entry -> {
            ModifierContext context = entry.getContext();
            return !context.hasTarget() || context.getTarget().equals(playerId);
        });
    }

    /**
     * Carries no settings, so only the entry's context changes what the modifier does.
     */
    public static class Properties {}
}
