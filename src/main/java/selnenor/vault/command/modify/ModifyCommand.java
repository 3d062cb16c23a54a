/*
 * Defines the modify command, with permission level 2, not marked as dedicated-server-only, and
 * builds its tree of subcommands. The gear, crystal, companion and card branches are filled in by
 * the register method of each subcommand class, while the inscription branch and its two handlers
 * live here. Both handlers require an inscription in the main hand, read the stack's
 * InscriptionData, change it and write it back to the same stack.
 */
package selnenor.vault.command.modify;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import selnenor.vault.command.Command;
import selnenor.vault.command.CommandSuggestions;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.generator.layout.ArchitectRoomEntry;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.data.InscriptionData;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.command.EnumArgument;

public class ModifyCommand extends Command {
    @Override
    public String getName() {
        return "modify";
    }

    @Override
    public int getRequiredPermissionLevel() {
        return 2;
    }

    @Override
    public boolean isDedicatedServerOnly() {
        return false;
    }

    /**
     * Each literal is created, handed to its subcommand's register method to receive its children,
     * and only then attached to builder.
     */
    @Override
    public void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
        LiteralArgumentBuilder<CommandSourceStack> changeGear = Commands.m_82127_("gear");
        ModifyGearSubcommand.register(changeGear);
        builder.then(changeGear);

        LiteralArgumentBuilder<CommandSourceStack> changeCrystal = Commands.m_82127_("crystal");
        ModifyCrystalSubcommand.register(changeCrystal);
        builder.then(changeCrystal);

        LiteralArgumentBuilder<CommandSourceStack> changeCompanion = Commands.m_82127_("companion");
        ModifyCompanionSubcommand.register(changeCompanion);
        builder.then(changeCompanion);

        LiteralArgumentBuilder<CommandSourceStack> changeCard = Commands.m_82127_("card");
        ModifyCardSubcommand.register(changeCard);
        builder.then(changeCard);

        // The inscription branch splits in two: addmodifier takes a resource location id with
        // modifier suggestions, and setentry takes one ArchitectRoomEntry.Type constant parsed by
        // EnumArgument.
        builder.then(
                Commands.m_82127_("inscription")
                        .then(
                                Commands.m_82127_("addmodifier")
                                        .then(
                                                Commands.m_82129_("modifier", ResourceLocationArgument.m_106984_())
                                                        .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                                        .executes(this::addModifierToInscription)
                                        )
                        )
                        .then(
                                Commands.m_82127_("setentry")
                                        .then(
                                                Commands.m_82129_("type", EnumArgument.enumArgument(ArchitectRoomEntry.Type.class))
                                                        .executes(this::setEntryOnInscription)
                                        )
                        )
        );
    }

    /**
     * Returns 0 unless the main-hand stack is an inscription. It then resolves the id through
     * VaultModifierRegistry, where a null result means the id is unknown and nothing is written.
     */
    private int addModifierToInscription(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ResourceLocation modifier = ResourceLocationArgument.m_107011_(ctx, "modifier");

        ItemStack held = player.m_21205_();
        if (!held.m_150930_(ModItems.INSCRIPTION)) {
            ctx.getSource().m_81352_(new TextComponent("Hold an inscription."));
            return 0;
        }

        VaultModifier<?> vaultModifier = VaultModifierRegistry.get(modifier);
        if (vaultModifier == null) {
            player.m_6352_(new TextComponent("Modifier not found").m_130940_(ChatFormatting.RED), player.m_142081_());
            return 0;
        }

        // Reads the data from the held stack, adds the id and writes it back to that same stack.
        InscriptionData data = InscriptionData.from(held);
        data.addModifier(modifier);
        data.write(held);
        ctx.getSource().m_81354_(new TextComponent("Added modifier to inscription."), true);
        return 1;
    }

    private int setEntryOnInscription(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();

        ItemStack held = player.m_21205_();
        if (!held.m_150930_(ModItems.INSCRIPTION)) {
            ctx.getSource().m_81352_(new TextComponent("Hold an inscription."));
            return 0;
        }

        ArchitectRoomEntry.Type roomType = ctx.getArgument("type", ArchitectRoomEntry.Type.class);
        // The switch expression lists constants with no default, so adding a Type constant fails
        // to compile until it is given a color here.
        int color = switch (roomType) {
            case COMMON -> 0xFFFFFF;
            case CHALLENGE -> 0xFF55FF;
            case OMEGA -> 0x55FF55;
        };

        InscriptionData data = InscriptionData.from(held);
        // Existing entries are cleared first, so the entry that add builds from roomType, 1 and
        // the chosen color replaces whatever the inscription held.
        data.getEntries().clear();
        data.add(roomType, 1, color);
        data.write(held);
        ctx.getSource().m_81354_(new TextComponent("Set inscription room to " + roomType.getName() + "."), true);
        return 1;
    }
}
