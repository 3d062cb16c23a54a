/*
 * Registers admin subcommands under a parent node supplied by the caller, each editing the
 * companion item stack of the player who runs the command. Every handler first finds the stack
 * through getCompanionItem, which prefers the main-hand item over the stack from
 * CompanionItem.getCompanion. It then reads its typed argument, passes the write to a static
 * CompanionItem method and confirms in green chat. One shared instance serves all handlers through
 * method references and has no fields, so handlers share no mutable state. Handlers return 1 on
 * success, and 0 when no companion stack is found or, for setseries, when the name matches no
 * series.
 */
package selnenor.vault.command.modify;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import selnenor.vault.command.CommandSuggestions;
import selnenor.vault.entity.entity.pet.PetHelper;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionSeries;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ModifyCompanionSubcommand {
   /**
    * Single shared instance whose private handlers back the method references used in register.
    */
   private static final ModifyCompanionSubcommand INSTANCE = new ModifyCompanionSubcommand();
   /**
    * Offers PetHelper.getPetTypes() as tab completions for settype only; setType itself does no
    * check, so names outside this list are still stored.
    */
   private static final SuggestionProvider<CommandSourceStack> SUGGEST_PET_TYPES = (ctx, builder) -> SharedSuggestionProvider.m_82970_(PetHelper.getPetTypes(), builder);

   public static void register(LiteralArgumentBuilder<CommandSourceStack> subSelector) {
      // IntegerArgumentType.integer(0) sets a minimum of 0, so negative amounts are rejected while
      // parsing, before addXP runs.
      subSelector.then(Commands.m_82127_("addxp").then(Commands.m_82129_("amount", IntegerArgumentType.integer(0)).executes(INSTANCE::addXP)));
      subSelector.then(Commands.m_82127_("setxp").then(Commands.m_82129_("xp", IntegerArgumentType.integer(0)).executes(INSTANCE::setXP)));
      // Level uses a floor of 1 rather than 0, as does setmaxhearts below; hearts, XP and
      // cooldowns may be 0.
      subSelector.then(Commands.m_82127_("setlevel").then(Commands.m_82129_("level", IntegerArgumentType.integer(1)).executes(INSTANCE::setLevel)));
      subSelector.then(Commands.m_82127_("sethearts").then(Commands.m_82129_("hearts", IntegerArgumentType.integer(0)).executes(INSTANCE::setHearts)));
      subSelector.then(Commands.m_82127_("setmaxhearts").then(Commands.m_82129_("max", IntegerArgumentType.integer(1)).executes(INSTANCE::setMaxHearts)));
      // StringArgumentType.string() takes a single word or a quoted string, so a name with spaces
      // must be quoted.
      subSelector.then(Commands.m_82127_("setskin").then(Commands.m_82129_("username", StringArgumentType.string()).executes(INSTANCE::setSkin)));
      // setcooldown takes minutes, while addcooldown and reducecooldown below take seconds; the
      // chat messages name the unit each one uses.
      subSelector.then(Commands.m_82127_("setcooldown").then(Commands.m_82129_("minutes", IntegerArgumentType.integer(0)).executes(INSTANCE::setCooldown)));
      subSelector.then(Commands.m_82127_("addcooldown").then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0)).executes(INSTANCE::addCooldown)));
      subSelector
         .then(Commands.m_82127_("reducecooldown").then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0)).executes(INSTANCE::reduceCooldown)));
      // No argument: startcooldown runs as soon as its keyword is matched.
      subSelector.then(Commands.m_82127_("startcooldown").executes(INSTANCE::startCooldown));
      // Only the full chain slot, modifier, model executes; stopping after slot or modifier
      // matches no executable node. Example: setrelic 2 ns:path 3.
      subSelector.then(
         Commands.m_82127_("setrelic")
            .then(
               Commands.m_82129_("slot", IntegerArgumentType.integer(0))
                  .then(
                     Commands.m_82129_("modifier", ResourceLocationArgument.m_106984_())
                        .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                        .then(Commands.m_82129_("model", IntegerArgumentType.integer(0)).executes(INSTANCE::setRelic))
                  )
            )
      );
      // Clears every relic in one step; unlike setrelic there is no per-slot form.
      subSelector.then(Commands.m_82127_("clearrelics").executes(INSTANCE::clearRelics));
      // Uses the same modifier suggestions as setrelic, but executes right after the single
      // modifier argument.
      subSelector.then(
         Commands.m_82127_("settemporal")
            .then(Commands.m_82129_("modifier", ResourceLocationArgument.m_106984_()).suggests(CommandSuggestions.SUGGEST_MODIFIER).executes(INSTANCE::setTemporal))
      );
      subSelector.then(Commands.m_82127_("setname").then(Commands.m_82129_("name", StringArgumentType.string()).executes(INSTANCE::setName)));
      // The owner argument is read back in setOwner as a ServerPlayer, and only that player's UUID
      // is kept.
      subSelector.then(Commands.m_82127_("setowner").then(Commands.m_82129_("owner", EntityArgument.m_91466_()).executes(INSTANCE::setOwner)));
      // Type names are suggested from SUGGEST_PET_TYPES but not limited to them.
      subSelector.then(
         Commands.m_82127_("settype")
            .then(Commands.m_82129_("type", StringArgumentType.string()).suggests(SUGGEST_PET_TYPES).executes(INSTANCE::setType))
      );
      // No suggestions here; setSeries checks the name against CompanionSeries itself.
      subSelector.then(
         Commands.m_82127_("setseries").then(Commands.m_82129_("series", StringArgumentType.string()).executes(INSTANCE::setSeries))
      );
   }

   /**
    * Picks the stack that a handler will then write to. The main hand wins whenever it holds
    * ModItems.COMPANION. CompanionItem.getCompanion is called first on every call, even when its
    * result goes unused.
    */
   private ItemStack getCompanionItem(ServerPlayer player) {
      Optional<ItemStack> companionItemOptional = CompanionItem.getCompanion(player);
      ItemStack mainHandItem = player.m_21205_();
      if (mainHandItem.m_41720_() == ModItems.COMPANION) {
         return mainHandItem;
      } else {
         if (!companionItemOptional.isEmpty()) {
            ItemStack companionItem = companionItemOptional.get();
            // The stack from the optional is checked again against ModItems.COMPANION, so a
            // present stack of another item still ends in the error below.
            if (companionItem.m_41720_() == ModItems.COMPANION) {
               return companionItem;
            }
         }

         // The failure is reported here, so the handlers simply return 0 without sending their own
         // message.
         player.m_6352_(new TextComponent("Not holding companion!").m_130940_(ChatFormatting.RED), Util.f_137441_);
         // Fallback stack on failure; every handler tests its result with m_41619_ before reading
         // arguments.
         return ItemStack.f_41583_;
      }
   }

   /**
    * Adds to the stored XP rather than replacing it; an amount of 0 still reports success.
    * Example: addxp 50 sends "Added 50 XP.".
    */
   private int addXP(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         int amount = IntegerArgumentType.getInteger(ctx, "amount");
         CompanionItem.addCompanionXP(companionItem, amount);
         player.m_6352_(new TextComponent("Added " + amount + " XP.").m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Overwrites the stored XP with the given value, in contrast to addXP, which adds.
    */
   private int setXP(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         int xp = IntegerArgumentType.getInteger(ctx, "xp");
         CompanionItem.setCompanionXP(companionItem, xp);
         player.m_6352_(new TextComponent("Set XP to " + xp).m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Writes the level directly through setCompanionLevel; the parse floor guarantees level is at
    * least 1.
    */
   private int setLevel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         int level = IntegerArgumentType.getInteger(ctx, "level");
         CompanionItem.setCompanionLevel(companionItem, level);
         player.m_6352_(new TextComponent("Set level to " + level + ".").m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Sets current hearts; no check against the max set by setmaxhearts is made here, so any limit
    * is left to CompanionItem.
    */
   private int setHearts(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         int hearts = IntegerArgumentType.getInteger(ctx, "hearts");
         CompanionItem.setCompanionHearts(companionItem, hearts);
         player.m_6352_(new TextComponent("Set hearts to " + hearts + ".").m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   private int setMaxHearts(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         int max = IntegerArgumentType.getInteger(ctx, "max");
         CompanionItem.setCompanionMaxHearts(companionItem, max);
         player.m_6352_(new TextComponent("Set max hearts to " + max).m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Stores the typed username string as the skin name; the handler does not check that such a
    * user exists.
    */
   private int setSkin(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         String skin = StringArgumentType.getString(ctx, "username");
         CompanionItem.setSkinName(companionItem, skin);
         player.m_6352_(new TextComponent("Set skin to " + skin + ".").m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * The minutes value goes to setCompanionCooldown unconverted; setcooldown 5 passes 5, whereas
    * add and reduce pass seconds.
    */
   private int setCooldown(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         int minutes = IntegerArgumentType.getInteger(ctx, "minutes");
         CompanionItem.setCompanionCooldown(companionItem, minutes);
         player.m_6352_(new TextComponent("Cooldown set to " + minutes + " minutes.").m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Passes seconds to addCooldownTime; addcooldown 30 reports "Added 30s to cooldown".
    */
   private int addCooldown(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
         CompanionItem.addCooldownTime(companionItem, seconds);
         player.m_6352_(new TextComponent("Added " + seconds + "s to cooldown").m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Passes seconds to CompanionItem.reduceCooldown; any handling of a result below zero rests
    * with that method.
    */
   private int reduceCooldown(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
         CompanionItem.reduceCooldown(companionItem, seconds);
         player.m_6352_(new TextComponent("Reduced cooldown by " + seconds + "s").m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Starts the cooldown through startCompanionCooldown without any argument from the command.
    */
   private int startCooldown(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         CompanionItem.startCompanionCooldown(companionItem);
         player.m_6352_(new TextComponent("Started cooldown").m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Reads all three arguments, then calls setRelic with model before slot, unlike the command
    * order. Example: setrelic 2 ns:path 3 calls setRelic(stack, 3, 2, ns:path) and reports slot 2.
    */
   private int setRelic(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         int slot = IntegerArgumentType.getInteger(ctx, "slot");
         // The modifier is read as a ResourceLocation under the same name, "modifier", used in
         // register; the name must match or the lookup fails.
         ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "modifier");
         int model = IntegerArgumentType.getInteger(ctx, "model");
         CompanionItem.setRelic(companionItem, model, slot, id);
         player.m_6352_(new TextComponent("Set relic slot " + slot + " to " + id).m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Clears all relic slots through clearAllRelics; the message is sent whether or not any relic
    * was set.
    */
   private int clearRelics(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         CompanionItem.clearAllRelics(companionItem);
         player.m_6352_(new TextComponent("Cleared relics").m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Replaces the temporal modifier with the given id; the message prints the id as given.
    */
   private int setTemporal(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "modifier");
         CompanionItem.setTemporalModifier(companionItem, id);
         player.m_6352_(new TextComponent("Set temporal modifier to " + id).m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Stores the string argument as the pet name through setPetName.
    */
   private int setName(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         String name = StringArgumentType.getString(ctx, "name");
         CompanionItem.setPetName(companionItem, name);
         player.m_6352_(new TextComponent("Set name to " + name).m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Resolves the owner argument to a player and stores that player's UUID, not the name, so the
    * confirmation shows the UUID.
    */
   private int setOwner(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         ServerPlayer ownerPlayer = EntityArgument.m_91474_(ctx, "owner");
         UUID owner = ownerPlayer.m_142081_();
         CompanionItem.setOwner(companionItem, owner);
         player.m_6352_(new TextComponent("Set owner to " + owner).m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Forces the series to PET before writing the type, so settype also switches a companion of
    * another series to PET. The series is written before the type.
    */
   private int setType(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         String type = StringArgumentType.getString(ctx, "type");
         CompanionItem.setPetSeries(companionItem, CompanionSeries.PET);
         CompanionItem.setPetType(companionItem, type);
         player.m_6352_(new TextComponent("Set type to " + type).m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Turns the text into a CompanionSeries by upper-casing it and looking it up with valueOf, so
    * "pet" and "Pet" both match PET.
    */
   private int setSeries(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack companionItem = this.getCompanionItem(player);
      if (companionItem.m_41619_()) {
         return 0;
      } else {
         String seriesStr = StringArgumentType.getString(ctx, "series");

         try {
            CompanionSeries series = CompanionSeries.valueOf(seriesStr.toUpperCase());
            CompanionItem.setPetSeries(companionItem, series);
            player.m_6352_(new TextComponent("Set series to " + series).m_130940_(ChatFormatting.GREEN), Util.f_137441_);
            return 1;
         } catch (IllegalArgumentException e) {
            player.m_6352_(new TextComponent("Invalid series").m_130940_(ChatFormatting.RED), Util.f_137441_);
            return 0;
         }
      }
   }
}
