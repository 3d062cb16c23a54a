package selnenor.vault.task;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;

/**
 * Adds modifiers to a running vault and tells everyone in it which ones were added.
 */
public class AddVaultModifierTask {

    /**
     * Adds one shown stack of each modifier (the context consumer, if any, fills each new stack's
     * context) and sends every player in the vault the message followed by the modifiers' names.
     */
    public static void addAndAnnounce(Vault vault, List<VaultModifier<?>> modifiers, Component message, RandomSource random,
                                      @Nullable Consumer<ModifierContext> contextConsumer) {
        MutableComponent announcement = new TextComponent("").m_7220_(message);
        for (int i = 0; i < modifiers.size(); i++) {
            VaultModifier<?> modifier = modifiers.get(i);
            vault.get(Vault.MODIFIERS).addModifier(modifier, 1, true, random, contextConsumer == null ? context -> {} : contextConsumer);
            announcement.m_7220_(new TextComponent(i == 0 ? " " : ", ")).m_7220_(modifier.getNameComponentFormatted(1));
        }

        for (var listener : vault.get(Vault.LISTENERS).getAll()) {
            listener.getPlayer().ifPresent(player -> player.m_5661_(announcement, false));
        }
    }
}
