/*
 * Provides an op-level command that, for each player profile matched by its argument, either
 * reports the stored vault mode pick or replaces it with casual, normal, hardcore or no pick.
 * Every execution resolves the "player" argument into profiles, handles each profile in turn
 * through VaultModeRules against the server, and returns how many it handled. After setting picks,
 * it warns when the server mode is not MIXED, but the picks are stored either way.
 */
package selnenor.vault.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import selnenor.vault.world.VaultMode;
import selnenor.vault.world.VaultModeRules;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.TranslatableComponent;

/**
 * Queries or sets the vault mode that players have picked.
 */
public class PlayerVaultModeCommand extends Command {
	
	/**
	 * Every message key is built from this prefix, e.g.
	 * "commands.the_vault.vault_mode.query.unpicked".
	 */
	private static final String LANG_PREFIX = "commands.the_vault.vault_mode.";
	
	@Override
	public String getName() {
		return "vault_mode";
	}
	
	@Override
	public int getRequiredPermissionLevel() {
		return 2;
	}
	
	@Override
	public void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
		// Tree: "<player>" alone runs query, and "<player>" followed by casual, normal, hardcore
		// or unpicked runs setPick with that mode.
		RequiredArgumentBuilder<CommandSourceStack, GameProfileArgument.Result> playerArgument = Commands.m_82129_(
				"player", GameProfileArgument.m_94584_());
		playerArgument.executes(this::query);
		playerArgument.then(Commands.m_82127_("casual").executes(
				context -> setPick(context, VaultMode.CASUAL)));
		playerArgument.then(Commands.m_82127_("normal").executes(
				context -> setPick(context, VaultMode.NORMAL)));
		playerArgument.then(Commands.m_82127_("hardcore").executes(
				context -> setPick(context, VaultMode.HARDCORE)));
		// "unpicked" passes null, which setPick forwards unchanged to VaultModeRules.setPick and
		// answers with its own message key.
		playerArgument.then(Commands.m_82127_("unpicked").executes(
				context -> setPick(context, null)));
		builder.then(playerArgument);
	}
	
	private int query(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		CommandSourceStack source = context.getSource();
		// A selector can match several profiles, and each one gets its own line of output.
		Collection<GameProfile> profiles = GameProfileArgument.m_94590_(context, "player");
		for (GameProfile profile : profiles) {
			// An empty Optional from getPick picks the "query.unpicked" key, which takes only the
			// player name. The boolean passed here is false, while setPick passes true.
			source.m_81354_(VaultModeRules.getPick(source.m_81377_(), profile.getId())
					.map(mode -> new TranslatableComponent(
							LANG_PREFIX + "query", profile.getName(), mode.getDisplayName()))
					.orElseGet(() -> new TranslatableComponent(
							LANG_PREFIX + "query.unpicked", profile.getName())), false);
		}
		return profiles.size();
	}
	
	private int setPick(CommandContext<CommandSourceStack> context,
						@Nullable VaultMode mode) throws CommandSyntaxException {
		CommandSourceStack source = context.getSource();
		Collection<GameProfile> profiles = GameProfileArgument.m_94590_(context, "player");
		for (GameProfile profile : profiles) {
			VaultModeRules.setPick(source.m_81377_(), profile.getId(), mode);
			// The null check runs before mode.getDisplayName(), so clearing a pick never calls
			// that method on null.
			source.m_81354_(mode == null? new TranslatableComponent(
					LANG_PREFIX + "success.unpicked", profile.getName(), 20) :
					new TranslatableComponent(
							LANG_PREFIX + "success", profile.getName(), mode.getDisplayName()), true);
		}
		// This is checked once, after all picks are stored, and only sends a message. Nothing is
		// rolled back.
		if (VaultModeRules.getServerMode(source.m_81377_()) != VaultMode.MIXED) {
			source.m_81352_(new TranslatableComponent(LANG_PREFIX + "not_mixed"));
		}
		// A selector matching 3 players returns 3, and the same holds for query.
		return profiles.size();
	}
	
	@Override
	public boolean isDedicatedServerOnly() {
		return false;
	}
	
}
