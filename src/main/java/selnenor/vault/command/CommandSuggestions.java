/*
 * Supplies tab-completion for command arguments that name a vault modifier, offering the id of
 * every modifier in the registry.
 */
package selnenor.vault.command;

import com.mojang.brigadier.suggestion.SuggestionProvider;

import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;

public class CommandSuggestions {
   /**
    * The registry is streamed again on each suggestion request, so modifiers registered later
    * still appear.
    */
   public static final SuggestionProvider<CommandSourceStack> SUGGEST_MODIFIER = (context, builder) -> SharedSuggestionProvider.m_82926_(
      VaultModifierRegistry.getAll().map(VaultModifier::getId).collect(Collectors.toList()), builder
   );
}
