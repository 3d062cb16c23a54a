/*
 * Adds a player title and a forge listing that sells it, driven by a chain of command arguments.
 * build declares affix, id, the tab and chat text and colours, and an optional emberCost, and both
 * the short and the long form run createTitle. createTitle writes the title into the in-memory
 * title config and saves it, then adds a title scroll listing to the forge config and saves that.
 * Each failure sends an error message and returns 0; success returns 1.
 */
package selnenor.vault.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import selnenor.vault.VaultMod;
import selnenor.vault.config.AscensionForgeConfig;
import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.TitleScrollItem;
import selnenor.vault.world.data.PlayerTitlesData;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

public class AscensionTitleCommand extends Command {

    @Override
    public String getName() {
        return "ascension_title";
    }

    @Override
    public int getRequiredPermissionLevel() {
        return 2;
    }

    @Override
    public boolean isDedicatedServerOnly() {
        return false;
    }

    @Override
    public void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
        builder.then(Commands.m_82127_("create")
                .then(Commands.m_82129_("affix", StringArgumentType.word())
                        .suggests((ctx, sb) -> SharedSuggestionProvider.m_82970_(
                                Arrays.stream(PlayerTitlesConfig.Affix.values())
                                        .map(Enum::name)
                                        .collect(Collectors.toList()),
                                sb
                        ))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("tabText", StringArgumentType.string())
                                        .then(Commands.m_82129_("tabColor", StringArgumentType.string())
                                                .then(Commands.m_82129_("chatText", StringArgumentType.string())
                                                        .then(Commands.m_82129_("chatColor", StringArgumentType.string())
                                                                .executes(this::createTitle)
                                                                .then(Commands.m_82129_("emberCost", IntegerArgumentType.integer(1))
                                                                        .executes(this::createTitle)
                                                                )
                                                        )
                                                )
                                        )
                                )
                        )
                )
        );
    }

    private int createTitle(CommandContext<CommandSourceStack> ctx) {
        String affixArg = StringArgumentType.getString(ctx, "affix").toUpperCase();
        String id = StringArgumentType.getString(ctx, "id");
        String tabText = StringArgumentType.getString(ctx, "tabText");
        String tabColor = StringArgumentType.getString(ctx, "tabColor");
        String chatText = StringArgumentType.getString(ctx, "chatText");
        String chatColor = StringArgumentType.getString(ctx, "chatColor");

        int emberCost = 5;
        try {
            // Brigadier throws IllegalArgumentException when the argument is absent, which is how
            // the default of 5 survives the short form.
            emberCost = IntegerArgumentType.getInteger(ctx, "emberCost");
        } catch (IllegalArgumentException ignored) {}

        PlayerTitlesConfig.Affix affix;
        try {
            // valueOf throws on any name that is not an enum constant, which becomes the "Invalid
            // affix type" error.
            affix = PlayerTitlesConfig.Affix.valueOf(affixArg);
        } catch (IllegalArgumentException e) {
            ctx.getSource().m_81352_(new TextComponent("Invalid affix type"));
            return 0;
        }

        PlayerTitlesConfig.Title title = new PlayerTitlesConfig.Title();
        title.put(PlayerTitlesData.Type.TAB_LIST, new PlayerTitlesConfig.Display(tabText, tabColor));
        title.put(PlayerTitlesData.Type.CHAT,     new PlayerTitlesConfig.Display(chatText, chatColor));

        Map<String, PlayerTitlesConfig.Title> map = ModConfigs.PLAYER_TITLES.getAll(affix);
        if (map == null) {
            ctx.getSource().m_81352_(new TextComponent("Config missing affix map"));
            return 0;
        }
        // The config's own map is changed in place, so an existing id is quietly replaced by the
        // new title.
        map.put(id, title);

        try {
            // The title config is written before the forge listing is touched, so if the forge
            // save fails later, the title stays saved.
            ModConfigs.PLAYER_TITLES.writeConfig();
        } catch (IOException e) {
            VaultMod.LOGGER.error("Failed to save PlayerTitlesConfig", e);
            ctx.getSource().m_81352_(new TextComponent("Could not save title config"));
            return 0;
        }

        ItemStack stack = new ItemStack(ModItems.TITLE_SCROLL);
        TitleScrollItem.setTitle(stack, id, affix);
        // A listing is appended each time the command runs, so running it twice with the same id
        // adds two listings for the same scroll.
        ModConfigs.ASCENSION_FORGE.getListings()
                .add(new AscensionForgeConfig.AscensionForgeListing(null, stack, emberCost));

        try {
            ModConfigs.ASCENSION_FORGE.writeConfig();
        } catch (IOException e) {
            VaultMod.LOGGER.error("Failed to save AscensionForgeConfig", e);
            ctx.getSource().m_81352_(new TextComponent("Could not save forge config"));
            return 0;
        }

        ctx.getSource().m_81354_(
                new TextComponent("Added Ascension title " + id),
                true
        );
        return 1;
    }
}
