/*
 * Adds three vault crystal editing branches to a builder the caller supplies: addmodifier,
 * clearmodifiers and setclarity. Each branch calls a method on one shared instance, and each of
 * those methods first gets the crystal through heldCrystal. heldCrystal sends an error and hands
 * back the empty stack when the main-hand item is not a vault crystal, and the caller then stops
 * with 0. On success the method reads the crystal's data from the held stack, changes its
 * modifiers, writes the data back into that same stack and sends success feedback with showOps
 * set.
 */
package selnenor.vault.command.modify;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import selnenor.vault.command.CommandSuggestions;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Registers the vault crystal editing subcommands: each edits the crystal in the main hand of the
 * player running the command, returns 1 on success and 0 when nothing was changed.
 */
public class ModifyCrystalSubcommand {
    /**
     * One stateless instance serves every branch, so the lambdas and method references in register
     * need no object per call.
     */
    private static final ModifyCrystalSubcommand INSTANCE = new ModifyCrystalSubcommand();

    public static void register(LiteralArgumentBuilder<CommandSourceStack> subSelector) {
        // The count argument is optional and must be at least 1. "addmodifier <modifier>" runs
        // with count 1, and "addmodifier <modifier> 3" runs with count 3.
        subSelector.then(Commands.m_82127_("addmodifier")
                .then(Commands.m_82129_("modifier", ResourceLocationArgument.m_106984_())
                        .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                        .executes(ctx -> INSTANCE.addModifier(ctx, 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                .executes(ctx -> INSTANCE.addModifier(ctx, IntegerArgumentType.getInteger(ctx, "count"))))));
        subSelector.then(Commands.m_82127_("clearmodifiers").executes(INSTANCE::clearModifiers));
        subSelector.then(Commands.m_82127_("setclarity")
                .then(Commands.m_82129_("clarity", BoolArgumentType.bool()).executes(INSTANCE::setClarity)));
    }

    /**
     * Returns the main-hand stack itself, which the callers then edit and write into. The empty
     * stack stands for "not a crystal", so every caller checks for it before doing anything.
     */
    private ItemStack heldCrystal(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ItemStack held = ctx.getSource().m_81375_().m_21205_();
        if (!held.m_150930_(ModItems.VAULT_CRYSTAL)) {
            ctx.getSource().m_81352_(new TextComponent("Hold a vault crystal."));
            return ItemStack.f_41583_;
        }
        return held;
    }

    private int addModifier(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        ItemStack held = this.heldCrystal(ctx);
        if (held.m_41619_()) {
            return 0;
        }
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "modifier");
        // An id missing from the registry is reported as a failure, and the crystal is left
        // untouched.
        VaultModifier<?> modifier = VaultModifierRegistry.getOpt(id).orElse(null);
        if (modifier == null) {
            ctx.getSource().m_81352_(new TextComponent("Modifier not found: " + id));
            return 0;
        }
        CrystalData data = CrystalData.read(held);
        // The whole count goes in as one modifier stack entry built from the modifier and the
        // count.
        data.getModifiers().add(VaultModifierStack.of(modifier, count));
        data.write(held);
        ctx.getSource().m_81354_(new TextComponent("Added " + count + "x " + id + " to the crystal."), true);
        return 1;
    }

    private int clearModifiers(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ItemStack held = this.heldCrystal(ctx);
        if (held.m_41619_()) {
            return 0;
        }
        CrystalData data = CrystalData.read(held);
        // Empties the list exposed by getList in place, and the write below stores the emptied set
        // on the stack.
        data.getModifiers().getList().clear();
        data.write(held);
        ctx.getSource().m_81354_(new TextComponent("Cleared the crystal's modifiers."), true);
        return 1;
    }

    private int setClarity(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ItemStack held = this.heldCrystal(ctx);
        if (held.m_41619_()) {
            return 0;
        }
        boolean clarity = BoolArgumentType.getBool(ctx, "clarity");
        CrystalData data = CrystalData.read(held);
        // Clarity is set on the modifier set and is stored on the stack by the same write as the
        // modifiers.
        data.getModifiers().setClarity(clarity);
        data.write(held);
        ctx.getSource().m_81354_(new TextComponent("Set the crystal's clarity to " + clarity + "."), true);
        return 1;
    }
}
