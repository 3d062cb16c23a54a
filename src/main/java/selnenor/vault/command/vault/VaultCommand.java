/*
 * Builds the operator-only "vault" command tree and carries out each of its subcommands against
 * the live vaults that ServerVaults keeps. A handler finds its vault in one of three ways: by the
 * executing player's current level, by a UUID argument, or by searching every vault's listener set
 * for a player. It then reads or changes vault state through the keyed get, getOptional, ifPresent
 * and modify accessors. Each handler reports to the command source or to chat and returns the
 * Brigadier result count. The locate subcommand searches block entities within 256 blocks and
 * teleports the player beside the closest match. The debug subcommands list, inspect, delete and
 * benchmark vaults and clear player registrations.
 */
package selnenor.vault.command.vault;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.datafixers.util.Pair;

import selnenor.vault.VaultMod;
import selnenor.vault.block.DungeonDoorBlock;
import selnenor.vault.block.entity.DungeonDoorTileEntity;
import selnenor.vault.block.entity.PylonTileEntity;
import selnenor.vault.block.entity.TreasureDoorTileEntity;
import selnenor.vault.block.entity.VendorDoorTileEntity;
import selnenor.vault.command.Command;
import selnenor.vault.command.CommandSuggestions;
import selnenor.vault.core.data.sync.SyncMode;
import selnenor.vault.core.event.common.DiscoverVaultRoomEvent;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.EntityState;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.RoomCache;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultSyncDebug;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.companion.CompanionEggHunt;
import selnenor.vault.core.vault.companion.HuntInstance;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.objective.RebirthObjective;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Listeners;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.DetailedRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredTunnelStat;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.vault.time.TickStopwatch;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.VaultGenerator;
import selnenor.vault.core.world.generator.cache.ConcurrentGridCache;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.template.JigsawTemplate;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.entity.entity.SpiritEntity;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.network.message.VaultMessage;
import selnenor.vault.skill.ability.effect.spi.HunterAbility;
import selnenor.vault.world.VaultModeRules;
import selnenor.vault.world.data.InventorySnapshot;
import selnenor.vault.world.data.PlayerSpiritRecoveryData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultSpectatorData;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.command.EnumArgument;

/**
 * The overrides supply the root literal, the permission level and whether registration is limited
 * to dedicated servers. build attaches every subcommand to the builder it is given and binds each
 * one to a handler below.
 */
public class VaultCommand extends Command {
   private static final double LOCATE_SEARCH_RADIUS = 256.0;
   private static final int MAX_SYNC_BENCH_SERIALIZATIONS = 100000;

   @Override
   public String getName() {
      return "vault";
   }

   @Override
   public int getRequiredPermissionLevel() {
      // Level 2 is the vanilla operator level used by cheat commands, so ordinary players cannot
      // run any part of this tree.
      return 2;
   }

   @Override
   public boolean isDedicatedServerOnly() {
      // Returning false allows the command on an integrated single-player server as well as on a
      // dedicated one.
      return false;
   }

   @Override
   public void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
      // The kick subcommand has three forms: with no argument it kicks the source's own player;
      // with a player argument it kicks that player; with a trailing boolean it also chooses which
      // completion stat is recorded. The first two forms pass false, so they record a bail.
      builder.then(
         ((LiteralArgumentBuilder)Commands.m_82127_("kick")
               .executes(context -> this.kickFromVault(context.getSource().m_81375_(), false)))
            .then(
               ((RequiredArgumentBuilder)Commands.m_82129_("player", EntityArgument.m_91470_())
                     .executes(context -> this.kickFromVault(EntityArgument.m_91474_(context, "player"), false)))
                  .then(
                     Commands.m_82129_("complete", BoolArgumentType.bool())
                        .executes(
                           context -> this.kickFromVault(EntityArgument.m_91474_(context, "player"), BoolArgumentType.getBool(context, "complete"))
                        )
                  )
            )
      );
      // Adds stacks of a registered modifier to the target player's vault. Brigadier rejects
      // stackSize values outside 1..100 before addModifier runs, so the handler never sees zero or
      // a negative count.
      builder.then(
         Commands.m_82127_("addModifier")
            .then(
               Commands.m_82129_("player", EntityArgument.m_91466_())
                  .then(
                     Commands.m_82129_("modifier", ResourceLocationArgument.m_106984_())
                        .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                        .then(Commands.m_82129_("stackSize", IntegerArgumentType.integer(1, 100)).executes(this::addModifier))
                  )
            )
      );
      // Mirrors addModifier with the same argument shape and limits. Here the stack count caps how
      // many matching entries are expired.
      builder.then(
         Commands.m_82127_("removeModifier")
            .then(
               Commands.m_82129_("player", EntityArgument.m_91466_())
                  .then(
                     Commands.m_82129_("modifier", ResourceLocationArgument.m_106984_())
                        .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                        .then(Commands.m_82129_("stackSize", IntegerArgumentType.integer(1, 100)).executes(this::removeModifier))
                  )
            )
      );
      // discover_map either reveals everything ("all") or only rooms of one RoomCache.RoomType.
      // The type is parsed as a ResourceLocation, and discoverType upper-cases only its path to
      // match the enum, so "challenge" and "vault:challenge" both resolve to CHALLENGE.
      builder.then(
         ((LiteralArgumentBuilder)Commands.m_82127_("discover_map")
               .then(Commands.m_82127_("all").executes(this::discoverAll)))
            .then(
               Commands.m_82129_("type", ResourceLocationArgument.m_106984_())
                  .suggests((context, suggestions) -> {
                     // Suggests every RoomType constant in lower case, because the argument is
                     // parsed as a ResourceLocation and the handler upper-cases the path before
                     // calling valueOf.
                     for (RoomCache.RoomType value : RoomCache.RoomType.values()) {
                        suggestions.suggest(value.name().toLowerCase());
                     }

                     return suggestions.buildFuture();
                  })
                  .executes(this::discoverType)
            )
      );
      // Takes no arguments; the handler acts on the source player and the vault of the level that
      // player stands in.
      builder.then(Commands.m_82127_("offer_companion_egg_hunt").executes(this::executeOfferCompanionEggHunt));
      // The time argument is in seconds; addTime multiplies it by 20 to get ticks. Its minimum of
      // 0 means time can only be added, not taken away.
      builder.then(
         Commands.m_82127_("addTime")
            .then(
               Commands.m_82129_("uuid", UuidArgument.m_113850_())
                  .suggests(SUGGEST_VAULT_UUID)
                  .then(Commands.m_82129_("time", IntegerArgumentType.integer(0)).executes(this::addTime))
            )
      );
      // Debug branch holding list, info, delete, getRoom, the cache dump under two spellings
      // (templateCache and template_cache, both bound to debugTemplateCache), syncBench, syncLog
      // on/off/status, revive and removePlayer. The casts only keep the builder chain typed as
      // LiteralArgumentBuilder.
      builder.then(
         ((LiteralArgumentBuilder)((LiteralArgumentBuilder)((LiteralArgumentBuilder)((LiteralArgumentBuilder)((LiteralArgumentBuilder)((LiteralArgumentBuilder)((LiteralArgumentBuilder)((LiteralArgumentBuilder)((LiteralArgumentBuilder)Commands.m_82127_("debug")
                                                            .then(
                                                               Commands.m_82127_("list").then(Commands.m_82129_("target", StringArgumentType.string()).executes(this::listVaults))
                                                            ))
                                                         .then(
                                                            Commands.m_82127_("info")
                                                               .then(Commands.m_82129_("uuid", UuidArgument.m_113850_()).suggests(SUGGEST_VAULT_UUID).executes(this::getInfo))
                                                         ))
                                                      .then(
                                                         Commands.m_82127_("delete")
                                                            .then(Commands.m_82129_("uuid", UuidArgument.m_113850_()).suggests(SUGGEST_VAULT_UUID).executes(this::debugDeleteVault))
                                                      ))
                                                   .then(Commands.m_82127_("getRoom").executes(this::getRoomId)))
                                                .then(
                                                   Commands.m_82127_("templateCache")
                                                      .then(Commands.m_82129_("uuid", UuidArgument.m_113850_()).suggests(SUGGEST_VAULT_UUID).executes(this::debugTemplateCache))
                                                ))
                                             .then(
                                                Commands.m_82127_("template_cache")
                                                   .then(Commands.m_82129_("uuid", UuidArgument.m_113850_()).suggests(SUGGEST_VAULT_UUID).executes(this::debugTemplateCache))
                                             ))
                                          .then(
                                             Commands.m_82127_("syncBench")
                                                .then(
                                                   Commands.m_82129_("iterations", IntegerArgumentType.integer(1, 10000))
                                                      .then(
                                                         Commands.m_82129_(
                                                               "virtualReceivers", IntegerArgumentType.integer(1, 50)
                                                            )
                                                            .executes(this::debugSyncBench)
                                                      )
                                                )
                                          ))
                                       .then(
                                          (LiteralArgumentBuilder)(Commands.m_82127_("syncLog")
                                                   .then(
                                                      ((LiteralArgumentBuilder)Commands.m_82127_("on").executes(context -> this.debugSyncLog(context, 1)))
                                                         .then(
                                                            Commands.m_82129_("rateLimitTicks", IntegerArgumentType.integer(1, 1200))
                                                               .executes(
                                                                  context -> this.debugSyncLog(
                                                                     context, IntegerArgumentType.getInteger(context, "rateLimitTicks")
                                                                  )
                                                               )
                                                         )
                                                   ))
                                                .then(Commands.m_82127_("off").executes(this::debugSyncLogOff))
                                             .then(Commands.m_82127_("status").executes(this::debugSyncLogStatus))
                                       ))
                                    .then(
                                       Commands.m_82127_("revive")
                                          .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::revivePlayer))
                                    ))
                                 .then(
                                    Commands.m_82127_("removePlayer")
                                       .then(Commands.m_82129_("player", StringArgumentType.string()).executes(this::debugRemoveFromVault))
                                 )
      );
      // EnumArgument accepts only LocateTarget constant names, so locateTarget's switch always
      // receives a known value.
      builder.then(
         Commands.m_82127_("locate")
            .then(Commands.m_82129_("target", EnumArgument.enumArgument(LocateTarget.class)).executes(this::locateTarget))
      );
   }

   /**
    * True when any vault's listener set holds the player's UUID; vaults without a LISTENERS entry
    * count as not holding it. This check does not tie the player to the vault of the level they
    * stand in, so callers look that vault up separately.
    */
   private boolean isPlayerInVault(ServerPlayer player) {
      return ServerVaults.getAll().stream().anyMatch(vault -> {
         Optional<Listeners> listeners = vault.getOptional(Vault.LISTENERS);
         return listeners.map(l -> l.contains(player.m_142081_())).orElse(false);
      });
   }

   /**
    * Resolves the modifier, then works on the vault of the player's current level. It adds the
    * stacks, runs the modifier's vault and listener add callbacks once per new stack, and tells
    * every Runner in the vault. If the player is registered in some vault but the current level
    * has no vault, nothing is added and no message is sent.
    */
   private int addModifier(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      ResourceLocation modifier = ResourceLocationArgument.m_107011_(context, "modifier");
      int stackSize = IntegerArgumentType.getInteger(context, "stackSize");
      ServerLevel world = player.m_183503_();
      // The registry returns null for an unknown id; that case is handled first with a red chat
      // message to the target player.
      selnenor.vault.core.vault.modifier.spi.VaultModifier<?> vaultModifier = VaultModifierRegistry.get(modifier);
      if (vaultModifier == null) {
         player.m_6352_(new TextComponent("Modifier not found").m_130940_(ChatFormatting.RED), player.m_142081_());
         return 0;
      } else if (!this.isPlayerInVault(player)) {
         player.m_6352_(new TextComponent("Player is not in a vault").m_130940_(ChatFormatting.RED), player.m_142081_());
         return 0;
      } else {
         ServerVaults.get(world).ifPresent(vault -> {
            // Listeners are captured once, before the stacks are added; a vault with no LISTENERS
            // entry yields an empty list, so only the vault-level callback runs.
            Collection<Listener> optionalListeners = vault.getOptional(Vault.LISTENERS).map(Listeners::getAll).orElse(Collections.emptyList());
            vault.getOptional(Vault.MODIFIERS)
               .ifPresent(
                  modifiers -> {
                     // The random source handed to addModifier is built from the vault's SEED
                     // value.
                     modifiers.addModifier(vaultModifier, stackSize, true, JavaRandom.ofInternal(vault.get(Vault.SEED)));

                     // Reads the last stackSize entries, newest first, as the ones just added.
                     // With 10 entries after the add and stackSize 3, it visits indices 9, 8 and
                     // 7.
                     for (int i = 0; i < stackSize; i++) {
                        Modifiers.Entry entry = modifiers.getEntries().get(modifiers.getEntries().size() - i - 1);
                        // Every callback receives the result of its own copy() call on the entry
                        // context rather than the entry's context object itself.
                        vaultModifier.onVaultAdd((VirtualWorld)world, vault, entry.getContext().copy());
                        // Each listener is notified once per stack, so 3 stacks with 2 listeners
                        // means 6 onListenerAdd calls.
                        optionalListeners.forEach(
                           listener -> vaultModifier.onListenerAdd((VirtualWorld)world, vault, entry.getContext().copy(), listener)
                        );
                     }

                     // This confirmation goes to the player named in the argument, not to the
                     // command source that ran the command.
                     player.m_6352_(
                        new TextComponent("Added " + stackSize + " stacks of " + vaultModifier.getDisplayName() + " modifier").m_130940_(ChatFormatting.GREEN),
                        player.m_142081_()
                     );

                     // Unlike the optional lookup above, this uses vault.get, and it runs after
                     // the callbacks so the announcement follows the change.
                     for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
                        listener.getPlayer().ifPresent(sPlayer -> {
                           // Only Runner listeners that are currently resolvable to an online
                           // player hear the sound and see the chat line.
                           if (listener instanceof Runner) {
                              world.m_6263_(
                                 null,
                                 sPlayer.m_20185_(),
                                 sPlayer.m_20186_(),
                                 sPlayer.m_20189_(),
                                 SoundEvents.f_12210_,
                                 SoundSource.PLAYERS,
                                 0.9F,
                                 1.2F
                              );
                              // The line reads as the target player's display name, a gray " added
                              // ", the modifier's chat name built with a count of 1 regardless of
                              // stackSize, then " with commands.".
                              MutableComponent text = new TextComponent("").m_7220_(player.m_5446_());
                              text.m_7220_(new TextComponent(" added ").m_130940_(ChatFormatting.GRAY))
                                 .m_7220_(vaultModifier.getChatDisplayNameComponent(1));
                              text.m_7220_(new TextComponent(" with commands.").m_130940_(ChatFormatting.GRAY));
                              sPlayer.m_5661_(text, false);
                           }
                        });
                     }
                  }
               );
         });
         // Returns 0 on this path too, even though the stacks were added.
         return 0;
      }
   }

   /**
    * Expires matching modifier entries instead of deleting them, walking from the end of the entry
    * list so the newest stacks go first. It stops after stackSize matches or at the start of the
    * list, and then reports how many were expired.
    */
   private int removeModifier(CommandContext<CommandSourceStack> commandContext) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(commandContext, "player");
      ResourceLocation modifier = ResourceLocationArgument.m_107011_(commandContext, "modifier");
      int stackSize = IntegerArgumentType.getInteger(commandContext, "stackSize");
      ServerLevel world = player.m_183503_();
      selnenor.vault.core.vault.modifier.spi.VaultModifier<?> vaultModifier = VaultModifierRegistry.get(modifier);
      if (vaultModifier == null) {
         player.m_6352_(new TextComponent("Modifier not found").m_130940_(ChatFormatting.RED), player.m_142081_());
         return 0;
      } else if (!this.isPlayerInVault(player)) {
         player.m_6352_(new TextComponent("Player is not in a vault").m_130940_(ChatFormatting.RED), player.m_142081_());
         return 0;
      } else {
         // As in addModifier, the vault is the one of the target player's current level; if that
         // level has no vault or no MODIFIERS, nothing is sent.
         ServerVaults.get(world).ifPresent(vault -> vault.getOptional(Vault.MODIFIERS).ifPresent(modifiers -> {
            // Counts entries actually expired, which can be fewer than stackSize when fewer
            // matching live entries exist.
            int removed = 0;
            List<Modifiers.Entry> entries = modifiers.getEntries();

            // Expire the most recently added matching entries first
            for (int i = entries.size() - 1; i >= 0 && removed < stackSize; i--) {
               Modifiers.Entry entry = entries.get(i);
               // Entries whose modifier is absent, or that have already expired, never match.
               if (!entry.hasExpired() && entry.getModifier().map(vaultModifier::equals).orElse(false)) {
                  // Expiry is set through modify on the entry's CONTEXT, and the entry stays in
                  // the list. For example, with entries [A, B, A, A] and stackSize 2, removing A
                  // expires indices 3 and 2, leaves index 0 active, and sets removed to 2.
                  entry.modify(Modifiers.Entry.CONTEXT, context -> {
                     context.setExpired();
                     return context;
                  });
                  removed++;
               }
            }

            // This line echoes the requested count before the real count is known; the following
            // message reports the number actually expired.
            player.m_6352_(
               new TextComponent("Remove " + stackSize + " stacks of " + vaultModifier.getDisplayName() + " modifier").m_130940_(ChatFormatting.RED), player.m_142081_()
            );
            // Runners are only told when at least one entry expired; with zero matches the sender
            // instead gets the "No stacks" message.
            if (removed > 0) {
               player.m_6352_(
                  new TextComponent("Removed " + removed + " stacks of " + vaultModifier.getDisplayName() + " modifier").m_130940_(ChatFormatting.RED),
                  player.m_142081_()
               );
               // Logs the resource id the command was given, not the display name.
               VaultMod.LOGGER.info("Removed {} stack(s) of {} from vault {}", removed, modifier, vault.get(Vault.ID));

               // The notification matches the one addModifier sends, with the sound and
               // volume/pitch unchanged and " removed " in place of " added ".
               for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
                  listener.getPlayer().ifPresent(sPlayer -> {
                     if (listener instanceof Runner) {
                        world.m_6263_(
                           null, sPlayer.m_20185_(), sPlayer.m_20186_(), sPlayer.m_20189_(), SoundEvents.f_12210_, SoundSource.PLAYERS, 0.9F, 1.2F
                        );
                        sPlayer.m_5661_(
                           new TextComponent("")
                              .m_7220_(player.m_5446_())
                              .m_7220_(new TextComponent(" removed ").m_130940_(ChatFormatting.GRAY))
                              .m_7220_(vaultModifier.getChatDisplayNameComponent(1))
                              .m_7220_(new TextComponent(" with commands.").m_130940_(ChatFormatting.GRAY)),
                           false
                        );
                     }
                  });
               }
            } else {
               player.m_6352_(
                  new TextComponent("No stacks of " + vaultModifier.getDisplayName() + " modifier found").m_130940_(ChatFormatting.RED), player.m_142081_()
               );
            }
         }));
         // Returns 0 on every path, including a successful removal.
         return 0;
      }
   }

   /**
    * Records a completion result for the player, then removes them as a listener from every vault
    * that lists them. It returns 1 once the isPlayerInVault check passes, even if a vault's world
    * could not be found and nothing was removed there.
    */
   private int kickFromVault(ServerPlayer player, boolean complete) {
      if (!this.isPlayerInVault(player)) {
         player.m_6352_(new TextComponent("Player is not in a vault").m_130940_(ChatFormatting.RED), player.m_142081_());
         return 0;
      } else {
         // Goes through every vault rather than stopping at the first, so a player listed in
         // several vaults leaves all of them.
         for (Vault vault : ServerVaults.getAll()) {
            vault.ifPresent(Vault.LISTENERS, listeners -> {
               if (listeners.contains(player.m_142081_())) {
                  Listener listener = listeners.get(player.m_142081_());
                  // Removal needs the vault's VirtualWorld; if ServerVaults cannot provide it,
                  // that vault keeps the listener and no stat is written.
                  ServerVaults.getWorld(vault).ifPresent(world -> {
                     // The completion stat is written before listeners.remove runs for the same
                     // listener.
                     listener.ifPresent(Listener.ID, listenerId -> vault.ifPresent(Vault.STATS, collector -> {
                        StatCollector stats = collector.get(listenerId);
                        if (stats != null) {
                           // stats is null when the collector has no entry for this listener id;
                           // then nothing is recorded. complete=true stores COMPLETED, otherwise
                           // BAILED.
                           stats.set(StatCollector.COMPLETION, complete ? Completion.COMPLETED : Completion.BAILED);
                        }
                     }));
                     listeners.remove(world, vault, listener);
                  });
               }
            });
         }

         return 1;
      }
   }

   /**
    * Reveals every room, start piece and tunnel of the source player's vault to all of its
    * listeners. The player must be a listener of the vault tied to the level they stand in.
    */
   private int discoverAll(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      ServerLevel world = player.m_183503_();
      Vault vault = ServerVaults.get(world).orElse(null);
      // The null check comes first so that vault.get is never called on a missing vault.
      if (vault != null && vault.get(Vault.LISTENERS).contains(player.m_142081_())) {
         // Passing null as the filter makes revealMapForAll record rooms of every type and tunnels
         // as well.
         this.revealMapForAll(vault, null);
         this.sendFeedback(context, "Discovered full vault map for all players.", true);
         return 1;
      } else {
         context.getSource().m_81352_(new TextComponent("You are not in a vault."));
         return 0;
      }
   }

   private int discoverType(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      ServerLevel world = player.m_183503_();
      Vault vault = ServerVaults.get(world).orElse(null);
      if (vault != null && vault.get(Vault.LISTENERS).contains(player.m_142081_())) {
         // Only the path of the parsed id is used, upper-cased for valueOf; for example
         // "vault:omega" becomes "OMEGA".
         String typeStr = ResourceLocationArgument.m_107011_(context, "type").m_135815_().toUpperCase();

         RoomCache.RoomType type;
         try {
            // valueOf throws IllegalArgumentException for a name that is not a constant, and that
            // is turned into an error message with result 0.
            type = RoomCache.RoomType.valueOf(typeStr);
         } catch (IllegalArgumentException ex) {
            context.getSource().m_81352_(new TextComponent("Invalid RoomType: " + typeStr));
            return 0;
         }

         // A type filter also stops tunnels from being revealed, since revealMapForAll only
         // records tunnels when the filter is null.
         this.revealMapForAll(vault, type);
         this.sendFeedback(context, "Discovered " + typeStr.toLowerCase() + " rooms for all players.", true);
         return 1;
      } else {
         context.getSource().m_81352_(new TextComponent("You are not in a vault."));
         return 0;
      }
   }

   /**
    * Does nothing unless the vault uses a GridGenerator whose layout is a VaultGridLayout. It
    * walks a square of region coordinates from -radius to radius on both axes, (2r+1)² regions in
    * all (radius 3 gives 49), and writes discoveries into each listener's stats.
    */
   private void revealMapForAll(Vault vault, @Nullable RoomCache.RoomType only) {
      VaultGenerator generator = vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
      if (generator instanceof GridGenerator gridGenerator && gridGenerator.get(GridGenerator.LAYOUT) instanceof VaultGridLayout layout) {
         int cellX = gridGenerator.get(GridGenerator.CELL_X);
         int cellZ = gridGenerator.get(GridGenerator.CELL_Z);
         // The radius comes from VaultUtils for this layout and vault and bounds the square in
         // region units, not blocks.
         int radius = VaultUtils.getVaultRadius(layout, vault);
         Collection<Listener> listeners = vault.get(Vault.LISTENERS).getAll();

         for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
               // Region coordinates are turned into a RegionPos using the generator's cell sizes,
               // and the layout is queried with that position.
               RegionPos regionPos = RegionPos.of(x, z, cellX, cellZ);
               // NONE regions are skipped before any room resolution is attempted.
               VaultLayout.PieceType pieceType = layout.getType(vault, regionPos);
               if (pieceType != VaultLayout.PieceType.NONE) {
                  // Regions for which resolveRoom finds nothing are skipped entirely, tunnels
                  // included.
                  Optional<DiscoveredRoomStat.RoomDiscovery> resolved = DiscoveredRoomStat.resolveRoom(vault, gridGenerator, layout, regionPos);
                  if (!resolved.isEmpty()) {
                     // Rooms and start pieces go into the room stats, filtered by resolved type
                     // when a filter is given.
                     if (pieceType == VaultLayout.PieceType.ROOM || pieceType.isStart()) {
                        if (only == null || only == resolved.get().type()) {
                           for (Listener listener : listeners) {
                              // Stats are looked up per listener by Listener.ID, so each
                              // listener's own collector receives the entry.
                              StatCollector stats = vault.get(Vault.STATS).get(listener.get(Listener.ID));
                              DiscoveredRoomStat rooms = stats.get(StatCollector.ROOMS_DISCOVERED);
                              // The discovered-room stat maps the resolved key to the room id; the
                              // detailed stat, when present, also logs the discovery with the
                              // SYSTEM context.
                              rooms.put(resolved.get().key(), resolved.get().id());
                              DetailedRoomStat detailedRoomStat = stats.getDetailedRoomsDiscovered();
                              if (detailedRoomStat != null) {
                                 detailedRoomStat.record(resolved.get().key(), resolved.get().id(), DiscoverVaultRoomEvent.Context.SYSTEM);
                              }
                           }
                        }
                     } else if ((pieceType == VaultLayout.PieceType.TUNNEL_X || pieceType == VaultLayout.PieceType.TUNNEL_Z) && only == null) {
                        ResourceLocation icon = pieceType == VaultLayout.PieceType.TUNNEL_X
                           ? VaultMod.id("gui/map/tunnel_x")
                           : VaultMod.id("gui/map/tunnel_z");

                        for (Listener listener : listeners) {
                           StatCollector stats = vault.get(Vault.STATS).get(listener.get(Listener.ID));
                           DiscoveredTunnelStat tunnels = stats.get(StatCollector.DISCOVERED_TUNNELS);
                           // The tunnel key stores the region's x and z in a BlockPos with y fixed
                           // at 0; these are region coordinates, not world block coordinates.
                           tunnels.put(new BlockPos(regionPos.m_123341_(), 0, regionPos.m_123343_()), icon);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Picks a room type from substrings of the id's path, tested in this order: challenge, omega,
    * ore, special, raw, and finally COMMON. The first match wins, so a path containing both
    * "/omega" and "/ore" is OMEGA. Because "/ore" is a plain substring test, any path segment
    * starting with "ore", such as "/ores", also counts as ORE.
    */
   public static RoomCache.RoomType inferType(ResourceLocation id) {
      String path = id.m_135815_();
      if (path.contains("/challenge")) {
         return RoomCache.RoomType.CHALLENGE;
      } else if (path.contains("/omega")) {
         return RoomCache.RoomType.OMEGA;
      } else if (path.contains("/ore")) {
         return RoomCache.RoomType.ORE;
      } else if (path.contains("/special")) {
         return RoomCache.RoomType.SPECIAL;
      } else {
         return path.contains("/raw") ? RoomCache.RoomType.RAW : RoomCache.RoomType.COMMON;
      }
   }

   /**
    * Asks the vault's companion egg hunt to make an offer to the source player. The player must be
    * a listener of the vault of their current level. A vault without COMPANION_EGG_HUNT, or a
    * level that is not a VirtualWorld, silently does nothing, and the method still returns 1.
    */
   private int executeOfferCompanionEggHunt(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      ServerLevel world = player.m_183503_();
      Vault vault = ServerVaults.get(world).orElse(null);
      if (vault == null) {
         context.getSource().m_81352_(new TextComponent("Not in a vault."));
         return 0;
      } else if (!vault.get(Vault.LISTENERS).contains(player.m_142081_())) {
         context.getSource().m_81352_(new TextComponent("You are not in this vault."));
         return 0;
      } else {
         vault.getOptional(Vault.COMPANION_EGG_HUNT).ifPresent(hunt -> {
            if (world instanceof VirtualWorld virtualWorld) {
               // offerCompanionEgg returns a pair; when its first value is true, the second, a
               // position, is stored as SPAWNED_POSITION on this player's HuntInstance in the
               // HUNTS map.
               Pair<Boolean, BlockPos> offer = hunt.offerCompanionEgg(player, vault, virtualWorld);
               if (offer.getFirst()) {
                  hunt.get(CompanionEggHunt.HUNTS).get(player.m_142081_()).set(HuntInstance.SPAWNED_POSITION, offer.getSecond());
               }

               // Feedback is sent whether or not the offer's first value was true.
               context.getSource().m_81354_(new TextComponent("Offered companion egg to ").m_7220_(player.m_5446_()), true);
            }
         });
         return 1;
      }
   }

   private int listPlayers(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      CommandSourceStack source = context.getSource();
      UUID vaultId = UuidArgument.m_113853_(context, "uuid");
      Vault vault = ServerVaults.get(vaultId).orElse(null);
      if (vault == null) {
         source.m_81352_(new TextComponent("Vault not found"));
         return 0;
      } else {
         Collection<Listener> listeners = vault.get(Vault.LISTENERS).getAll();
         if (listeners.isEmpty()) {
            source.m_81354_(new TextComponent("No players in vault " + vaultId), false);
            return 1;
         } else {
            MutableComponent message = new TextComponent("Players in vault " + vaultId + ": ").m_130940_(ChatFormatting.GREEN);
            boolean first = true;

            for (Listener listener : listeners) {
               String name = listener.getPlayer().map(p -> p.m_36316_().getName()).orElse(listener.getId().toString());
               if (!first) {
                  message.m_130946_(", ");
               }

               first = false;
               message.m_7220_(new TextComponent(name));
            }

            source.m_81354_(message, false);
            return 1;
         }
      }
   }

   /**
    * Converts game ticks, at 20 per second, into mm:ss, or hh:mm:ss once at least an hour. Seconds
    * and minutes are reduced modulo 60 after the totals are taken. For example 1,300 ticks is 65
    * s, giving "01:05", and 73,000 ticks is 3,650 s, giving h=1, min=0, sec=50 and "01:00:50".
    */
   public static String formatTimeString(long remainingTicks) {
      long sec = remainingTicks / 20L;
      long min = remainingTicks / 20L / 60L;
      long h = remainingTicks / 20L / 60L / 60L;
      sec %= 60L;
      min %= 60L;
      return h > 0L ? String.format("%02d:%02d:%02d", h, min, sec) : String.format("%02d:%02d", min, sec);
   }

   /**
    * Prints a header and then one section per present vault entry: seed, clock, modifiers and
    * players. A missing entry just leaves its section out. It returns 0 even when the vault was
    * found and printed.
    */
   private int getInfo(CommandContext<CommandSourceStack> context) {
      CommandSourceStack source = context.getSource();
      UUID vaultId = UuidArgument.m_113853_(context, "uuid");
      Vault vault = ServerVaults.get(vaultId).orElse(null);
      if (vault == null) {
         source.m_81352_(new TextComponent("Vault not found"));
         return 0;
      } else {
         context.getSource()
            .m_81354_(new TextComponent("---- Vault info for " + vaultId + " ----").m_130940_(ChatFormatting.GREEN), true);
         vault.ifPresent(Vault.SEED, seed -> context.getSource()
            .m_81354_(new TextComponent("Seed: " + seed).m_130940_(ChatFormatting.GREEN), true));
         vault.ifPresent(Vault.CLOCK, clock -> {
            // DISPLAY_TIME is in ticks and goes through formatTimeString; a TickStopwatch clock is
            // labelled as time elapsed, any other clock as time left.
            int dTime = clock.get(TickClock.DISPLAY_TIME);
            String fTime = formatTimeString(dTime);
            String type = "Time Left";
            if (clock instanceof TickStopwatch) {
               type = "Time Elapsed";
            }

            context.getSource().m_81354_(new TextComponent(type + ": " + fTime).m_130940_(ChatFormatting.GREEN), true);
         });
         vault.ifPresent(Vault.MODIFIERS, modifiers -> {
            // The display group maps each modifier to its stack count; the Modifiers header is
            // printed only when that map has entries.
            Object2IntMap<VaultModifier<?>> maps = modifiers.getDisplayGroup();
            if (!maps.isEmpty()) {
               context.getSource().m_81354_(new TextComponent("Modifiers: ").m_130940_(ChatFormatting.GREEN), true);
               maps.forEach((modifier, count) -> context.getSource().m_81354_(
                     new TextComponent("  x" + count + " - " + modifier.getDisplayName()).m_130940_(ChatFormatting.GREEN), true
                  ));
            }
         });
         vault.ifPresent(Vault.LISTENERS, listeners -> {
            // Builds a comma-separated list of online player names; a listener with no resolvable
            // player shows as its UUID string.
            StringBuilder players = new StringBuilder();
            listeners.getAll().forEach(listener -> {
               String name = listener.getPlayer().map(p -> p.m_36316_().getName()).orElse(listener.getId().toString());
               if (!players.isEmpty()) {
                  players.append(", ");
               }

               players.append(name);
            });
            // Printed even when the listener set is empty, which gives "Players: " with nothing
            // after it.
            context.getSource().m_81354_(new TextComponent("Players: " + players).m_130940_(ChatFormatting.GREEN), true);
         });
         return 0;
      }
   }

   /**
    * Adds the given number of seconds, as ticks, to the vault clock's DISPLAY_TIME and to the
    * elapsed ticks of every RebirthObjective. For example time=90 adds 1,800 ticks, reported as
    * "01:30". It reports failure only when no clock was present, and returns 0 in every case.
    */
   private int addTime(CommandContext<CommandSourceStack> context) {
      UUID vaultId = UuidArgument.m_113853_(context, "uuid");
      int timeToAdd = IntegerArgumentType.getInteger(context, "time");
      Vault vault = ServerVaults.get(vaultId).orElse(null);
      if (vault == null) {
         context.getSource().m_81352_(new TextComponent("Vault not found"));
         return 0;
      } else {
         // The lambda cannot assign a local variable, so success is carried in an AtomicBoolean
         // that the modify function sets.
         AtomicBoolean success = new AtomicBoolean(false);
         vault.ifPresent(
            Vault.CLOCK,
            clock -> clock.modify(
               TickClock.DISPLAY_TIME,
               dTime -> {
                  // The new display time is the old tick count plus timeToAdd × 20 in int
                  // arithmetic; the feedback inside the function uses this updated value.
                  dTime = dTime + timeToAdd * 20;
                  success.set(true);
                  context.getSource()
                     .m_81354_(
                        new TextComponent(
                              "Added " + formatTimeString(timeToAdd * 20L) + " to the vault timer. Total time is now: " + formatTimeString(dTime)
                           )
                           .m_130940_(ChatFormatting.GREEN),
                        true
                     );
                  return dTime;
               }
            )
         );
         // The objective update runs whether or not a clock exists, and uses vault.get, so it
         // expects OBJECTIVES to be present.
         vault.get(Vault.OBJECTIVES).getAll(RebirthObjective.class).forEach(obj -> obj.modify(RebirthObjective.ELAPSED_TICKS, t -> t + timeToAdd * 20));
         // Only a missing CLOCK entry leads here; a missing objective list does not affect
         // success.
         if (!success.get()) {
            context.getSource().m_81352_(new TextComponent("Could not add time.").m_130940_(ChatFormatting.RED));
         }

         return 0;
      }
   }

   /**
    * Brings back a player whose spirit data is stored for a vault. It finds the first vault
    * holding spirit data for the target and re-adds them as a Runner if they are no longer a
    * listener. It then teleports them to the vault start under classic portal logic, restores an
    * inventory snapshot, and deletes the spirit record.
    */
   private int revivePlayer(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer target = EntityArgument.m_91474_(context, "player");
      // The spirit recovery data comes from a level obtained through the target's server, not from
      // the vault's own level.
      PlayerSpiritRecoveryData data = PlayerSpiritRecoveryData.get(target.m_20194_().m_129783_());
      Vault foundVault = null;
      PlayerSpiritRecoveryData.SpiritData spiritData = null;

      for (Vault vault : ServerVaults.getAll()) {
         // The inner break exits the spirit-data loop; the check below then stops the vault loop,
         // so the first match in ServerVaults order is used.
         for (PlayerSpiritRecoveryData.SpiritData sd : data.getVaultSpiritData(vault.get(Vault.ID))) {
            if (sd.playerId().equals(target.m_142081_())) {
               foundVault = vault;
               spiritData = sd;
               break;
            }
         }

         if (spiritData != null) {
            break;
         }
      }

      if (foundVault == null) {
         context.getSource().m_81352_(new TextComponent("No revive data found for player."));
         return 0;
      } else {
         // Re-adding the listener needs the vault's VirtualWorld, so a vault without one is
         // refused before any state changes.
         Optional<VirtualWorld> worldOpt = ServerVaults.getWorld(foundVault);
         if (worldOpt.isEmpty()) {
            context.getSource().m_81352_(new TextComponent("Could not locate vault world."));
            return 0;
         } else {
            VirtualWorld world = worldOpt.get();
            // Copied into a new local because the lambda needs an effectively final variable and
            // foundVault is reassigned in the loop above.
            Vault finalFoundVault = foundVault;
            foundVault.ifPresent(Vault.LISTENERS, listeners -> {
               if (!listeners.contains(target.m_142081_())) {
                  // The new Runner records an EntityState of the target as it is now as its join
                  // state, and uses the target's UUID as its id.
                  Listener listener = new Runner().set(Runner.JOIN_STATE, new EntityState(target)).set(Runner.ID, target.m_142081_());
                  listeners.add(world, finalFoundVault, listener);
               }
            });
            Vault finalFoundVault1 = foundVault;
            foundVault.ifPresent(Vault.WORLD, manager -> {
               // Only ClassicPortalLogic is asked for a player start; with other portal logic, or
               // no start, the player stays where they are.
               if (manager.get(WorldManager.PORTAL_LOGIC) instanceof ClassicPortalLogic logic) {
                  logic.getPlayerStart(world, finalFoundVault1).ifPresent(state -> state.teleport(target));
               }
            });
            // When the mode rule restores the entry inventory, the join snapshot is applied
            // filtered by SpiritEntity.shouldRecoverItemFromSpirit; otherwise the stored
            // inventorySnapshot is applied in full.
            boolean restoreJoinSnapshot = VaultModeRules.restoresEntryInventory(target.m_20194_());
            InventorySnapshot recoverySnapshot = restoreJoinSnapshot ? spiritData.joinInventorySnapshot() : spiritData.inventorySnapshot();
            if (restoreJoinSnapshot) {
               recoverySnapshot.apply(target, (p, stack) -> SpiritEntity.shouldRecoverItemFromSpirit(stack));
            } else {
               recoverySnapshot.apply(target);
            }

            // Removing the spirit record means a second revive for the same player finds nothing
            // and fails with "No revive data".
            data.removeVaultSpiritData(target.m_142081_(), foundVault.get(Vault.ID));
            context.getSource().m_81354_(new TextComponent("Revived ").m_7220_(target.m_5446_()), true);
            VaultMod.LOGGER.info("Revived player {} in vault {} via command", target.m_6302_(), foundVault.get(Vault.ID));
            return 1;
         }
      }
   }

   /**
    * Works out the room under the source player by building the template the grid layout gives for
    * their region again, with a random seeded from the vault seed and the region's coordinates,
    * and reports that template's key id. Only grid-generated vaults with a VaultGridLayout are
    * supported; every other case returns 0 with a message.
    */
   private int getRoomId(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      ServerLevel world = player.m_183503_();
      Vault vault = ServerVaults.get(world).orElse(null);
      if (vault == null) {
         context.getSource().m_81352_(new TextComponent("Not in a vault."));
         return 0;
      } else {
         VaultGenerator generator = vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
         if (!(generator instanceof GridGenerator)) {
            context.getSource().m_81352_(new TextComponent("Not in a grid-based vault."));
            return 0;
         } else {
            GridGenerator grid = (GridGenerator)generator;
            if (!(grid.get(GridGenerator.LAYOUT) instanceof VaultGridLayout)) {
               context.getSource().m_81352_(new TextComponent("Not in a grid layout vault."));
               return 0;
            } else {
               // The player's block position is converted into a RegionPos using the generator's
               // cell sizes, so the lookup is per region, not per block.
               RegionPos pos = RegionPos.ofBlockPos(player.m_142538_(), grid.get(GridGenerator.CELL_X), grid.get(GridGenerator.CELL_Z));
               ChunkRandom random = ChunkRandom.any();
               // The region seed mixes the vault SEED, the region's x and z and a fixed constant,
               // so repeated calls for the same region use the same seed.
               random.setRegionSeed(vault.get(Vault.SEED), pos.m_123341_(), pos.m_123343_(), 1234567890L);
               PlacementSettings settings = new PlacementSettings(new ProcessorContext(vault, random)).setFlags(272);
               ((VaultGridLayout)grid.get(GridGenerator.LAYOUT)).getType(vault, pos);
               Template template = ((VaultGridLayout)grid.get(GridGenerator.LAYOUT)).getAt(vault, pos, random, settings);
               // For jigsaw templates the key is read from the root piece, not from the composed
               // template.
               if (template instanceof JigsawTemplate jigsawTemplate) {
                  template = jigsawTemplate.getRoot();
               }

               // Regions that hold no room (the corners between tunnels) place a template without a key.
               if (template.getKey() == null) {
                  context.getSource().m_81352_(new TextComponent("Not in a room."));
                  return 0;
               }

               // This id comes from a template built for this query, not from blocks placed in the
               // world.
               ResourceLocation roomId = template.getKey().getId();
               context.getSource()
                  .m_81354_(new TextComponent("Current room ID: " + roomId.toString()).m_130940_(ChatFormatting.GREEN), false);
               return 1;
            }
         }
      }
   }

   /**
    * Treats the trimmed target as a vault UUID when it parses as one and prints that vault's
    * participants. Otherwise it resolves the text as a player name and lists every vault where
    * that player is owner or listener, sorted by vault UUID string. Blank input and unknown names
    * return 0.
    */
   private int listVaults(CommandContext<CommandSourceStack> context) {
      CommandSourceStack source = context.getSource();
      String rawTarget = StringArgumentType.getString(context, "target").trim();
      if (rawTarget.isEmpty()) {
         source.m_81352_(new TextComponent("Target cannot be empty.").m_130940_(ChatFormatting.RED));
         return 0;
      } else {
         // UUID parsing is tried before name lookup, so any text that parses as a UUID is always
         // treated as a vault id.
         Optional<UUID> maybeVaultId = this.parseUuid(rawTarget);
         if (maybeVaultId.isPresent()) {
            return this.describeVaultParticipants(source, maybeVaultId.get());
         } else {
            MinecraftServer server = source.m_81377_();
            // Tries an online player with that name first, then a name lookup through the server.
            Optional<GameProfile> profileOpt = this.resolveProfile(server, rawTarget);
            if (profileOpt.isEmpty()) {
               source.m_81352_(new TextComponent("Unknown player or vault identifier: " + rawTarget).m_130940_(ChatFormatting.RED));
               return 0;
            } else {
               GameProfile profile = profileOpt.get();
               UUID playerId = profile.getId();
               // Sorting by the vault id's string form gives a stable order between runs of the
               // command.
               List<Vault> associatedVaults = ServerVaults.getAll()
                  .stream()
                  .filter(vault -> this.isPlayerAssociatedWithVault(vault, playerId))
                  .sorted(Comparator.comparing(v -> v.get(Vault.ID).toString()))
                  .toList();
               if (associatedVaults.isEmpty()) {
                  // Finding no vault is still a successful query and returns 1.
                  source.m_81354_(new TextComponent(profile.getName() + " is not registered with any active vaults.").m_130940_(ChatFormatting.YELLOW), false);
                  return 1;
               } else {
                  source.m_81354_(new TextComponent("Vaults for " + profile.getName() + " (" + playerId + "):").m_130940_(ChatFormatting.GOLD), false);

                  for (Vault vault : associatedVaults) {
                     this.sendAssociationLine(source, server, profile, vault);
                  }

                  // Logs the number of matching vaults along with the player's name and UUID.
                  VaultMod.LOGGER.info("Debug query for vaults associated with {} ({}): {} match(es).", profile.getName(), playerId, associatedVaults.size());
                  return 1;
               }
            }
         }
      }
   }

   /**
    * Prints the owner, if present, and every listener sorted by resolved name, marking the
    * listener whose UUID equals the owner's. A vault without LISTENERS prints "Listener data
    * unavailable". It returns 0 only when no vault has that UUID.
    */
   private int describeVaultParticipants(CommandSourceStack source, UUID vaultId) {
      Optional<Vault> vaultOpt = ServerVaults.get(vaultId);
      if (vaultOpt.isEmpty()) {
         source.m_81352_(new TextComponent("Vault " + vaultId + " not found.").m_130940_(ChatFormatting.RED));
         return 0;
      } else {
         Vault vault = vaultOpt.get();
         MinecraftServer server = source.m_81377_();
         // OWNER is optional; a null ownerId makes the owner line show "<unknown>" and stops any
         // listener from being marked as owner.
         UUID ownerId = vault.has(Vault.OWNER) ? vault.get(Vault.OWNER) : null;
         source.m_81354_(new TextComponent("Participants for vault " + vaultId + ":").m_130940_(ChatFormatting.GOLD), false);
         if (ownerId != null) {
            String ownerName = this.resolvePlayerName(server, ownerId);
            source.m_81354_(new TextComponent(" Owner: " + ownerName + " (" + ownerId + ")").m_130940_(ChatFormatting.GOLD), false);
         } else {
            source.m_81354_(new TextComponent(" Owner: <unknown>").m_130940_(ChatFormatting.YELLOW), false);
         }

         if (vault.has(Vault.LISTENERS)) {
            Listeners listeners = vault.get(Vault.LISTENERS);
            List<Listener> entries = new ArrayList<>(listeners.getAll());
            // The listeners are copied into a new list so they can be sorted; the comparator
            // resolves each name again, once per comparison.
            entries.sort(Comparator.comparing(listener -> this.resolvePlayerName(server, listener.getId())));
            if (entries.isEmpty()) {
               source.m_81354_(new TextComponent(" No registered listeners.").m_130940_(ChatFormatting.YELLOW), false);
            } else {
               for (Listener listener : entries) {
                  UUID listenerId = listener.getId();
                  String name = this.resolvePlayerName(server, listenerId);
                  // The owner's line is gold and shows ", Owner" after its listener class name;
                  // other listeners are aqua.
                  boolean isOwner = ownerId != null && ownerId.equals(listenerId);
                  String listenerType = listener.getClass().getSimpleName();
                  ChatFormatting roleColor = isOwner ? ChatFormatting.GOLD : ChatFormatting.AQUA;
                  MutableComponent line = new TextComponent(" - " + name + " (" + listenerId + ")").m_130940_(roleColor);
                  String role = listenerType + (isOwner ? ", Owner" : "");
                  line.m_7220_(new TextComponent(" [" + role + "]").m_130940_(ChatFormatting.GRAY));
                  source.m_81354_(line, false);
               }
            }
         } else {
            source.m_81354_(new TextComponent(" Listener data unavailable.").m_130940_(ChatFormatting.YELLOW), false);
         }

         VaultMod.LOGGER.info("Debug query for vault {} participants completed.", vaultId);
         return 1;
      }
   }

   /**
    * Tears a vault down in a fixed order: remove its listeners, which needs its world; remove all
    * spectators; mark the world for deletion; set FINISHED; release the server. The feedback
    * reports the listener and spectator counts removed.
    */
   private int debugDeleteVault(CommandContext<CommandSourceStack> context) {
      CommandSourceStack source = context.getSource();
      UUID vaultId = UuidArgument.m_113853_(context, "uuid");
      Optional<Vault> vaultOpt = ServerVaults.get(vaultId);
      if (vaultOpt.isEmpty()) {
         source.m_81352_(new TextComponent("Vault " + vaultId + " not found.").m_130940_(ChatFormatting.RED));
         return 0;
      } else {
         Vault vault = vaultOpt.get();
         MinecraftServer server = source.m_81377_();
         Optional<VirtualWorld> worldOpt = ServerVaults.getWorld(vault);
         int removedListeners = 0;
         // Without the VirtualWorld, listeners are not removed and the reported count stays 0, yet
         // the vault is still marked finished and released.
         if (vault.has(Vault.LISTENERS) && worldOpt.isPresent()) {
            Listeners listeners = vault.get(Vault.LISTENERS);
            // The loop walks a separate ArrayList, so removals made through listeners.remove do
            // not change the list being iterated.
            List<Listener> copy = new ArrayList<>(listeners.getAll());

            for (Listener listener : copy) {
               listeners.remove(worldOpt.get(), vault, listener);
               removedListeners++;
            }
         }

         // The spectator count is whatever removeAllSpectatorsFromVault reports for this vault id.
         int removedSpectators = VaultSpectatorData.get(server).removeAllSpectatorsFromVault(vaultId);
         // The world is only marked here, not deleted by this call.
         worldOpt.ifPresent(VirtualWorld::markForDeletion);
         vault.set(Vault.FINISHED);
         vault.releaseServer();
         MutableComponent feedback = new TextComponent(
               "Deleted vault " + vaultId + ". Removed " + removedListeners + " listener(s) and " + removedSpectators + " spectator(s)."
            )
            .m_130940_(ChatFormatting.GREEN);
         source.m_81354_(feedback, true);
         VaultMod.LOGGER.info("Deleted vault {} via debug command. Removed {} listener(s) and {} spectator(s).", vaultId, removedListeners, removedSpectators);
         return 1;
      }
   }

   /**
    * Removes a player, given as a UUID or a name, from every vault that lists them. It also stops
    * them spectating and stops anyone spectating them. A UUID input never fails lookup: its name
    * falls back to the UUID string. A name that cannot be resolved returns 0.
    */
   private int debugRemoveFromVault(CommandContext<CommandSourceStack> context) {
      CommandSourceStack source = context.getSource();
      String rawInput = StringArgumentType.getString(context, "player").trim();
      if (rawInput.isEmpty()) {
         source.m_81352_(new TextComponent("Player identifier cannot be empty.").m_130940_(ChatFormatting.RED));
         return 0;
      } else {
         MinecraftServer server = source.m_81377_();
         Optional<UUID> playerUuid = this.parseUuid(rawInput);
         UUID playerId;
         String displayName;
         if (playerUuid.isPresent()) {
            playerId = playerUuid.get();
            displayName = this.resolvePlayerName(server, playerId);
         } else {
            Optional<GameProfile> profileOpt = this.resolveProfile(server, rawInput);
            if (profileOpt.isEmpty()) {
               source.m_81352_(new TextComponent("Unknown player identifier: " + rawInput).m_130940_(ChatFormatting.RED));
               return 0;
            }

            GameProfile profile = profileOpt.get();
            playerId = profile.getId();
            displayName = profile.getName();
         }

         // clearedVaults holds vaults the player was removed from; pendingVaults holds vaults that
         // list the player but whose VirtualWorld is unavailable, so no removal was possible.
         List<UUID> clearedVaults = new ArrayList<>();
         List<UUID> pendingVaults = new ArrayList<>();

         for (Vault vault : ServerVaults.getAll()) {
            if (vault.has(Vault.LISTENERS)) {
               Listeners listeners = vault.get(Vault.LISTENERS);
               if (listeners.contains(playerId)) {
                  Optional<VirtualWorld> worldOpt = ServerVaults.getWorld(vault);
                  if (worldOpt.isPresent()) {
                     Listener listener = listeners.get(playerId);
                     // listeners.get can still return null after contains; then nothing is removed
                     // and the vault is listed in neither list.
                     if (listener != null) {
                        listeners.remove(worldOpt.get(), vault, listener);
                        clearedVaults.add(vault.get(Vault.ID));
                     }
                  } else {
                     pendingVaults.add(vault.get(Vault.ID));
                  }
               }
            }
         }

         // Spectating is only cleaned up when the player was found in at least one vault, whether
         // cleared or pending.
         if (!clearedVaults.isEmpty() || !pendingVaults.isEmpty()) {
            VaultSpectatorData.stopSpectating(playerId);
            // The watchers are copied into a HashSet before stopSpectating runs, so the loop does
            // not iterate over the data that stopSpectating changes.
            Set<UUID> watchers = new HashSet<>(VaultSpectatorData.get(server).getSpectatorsWatchingPlayer(playerId));
            watchers.forEach(VaultSpectatorData::stopSpectating);
            if (!clearedVaults.isEmpty()) {
               String joined = clearedVaults.stream().map(UUID::toString).collect(Collectors.joining(", "));
               source.m_81354_(new TextComponent("Removed " + displayName + " from vault(s): " + joined).m_130940_(ChatFormatting.GREEN), true);
            }

            if (!pendingVaults.isEmpty()) {
               String joinedPending = pendingVaults.stream().map(UUID::toString).collect(Collectors.joining(", "));
               // Vaults without a world are reported in yellow and not broadcast to other
               // operators.
               source.m_81354_(new TextComponent("Vault world unavailable for: " + joinedPending + ". They will clear on release.").m_130940_(ChatFormatting.YELLOW), false);
            }

            // The log counts only cleared vaults, not pending ones.
            VaultMod.LOGGER.info("Removed {} ({}) from {} vault(s) via debug command.", displayName, playerId, clearedVaults.size());
            return 1;
         } else {
            source.m_81354_(new TextComponent(displayName + " is not registered with any active vaults.").m_130940_(ChatFormatting.YELLOW), false);
            // A player found in no vault is reported in yellow and still returns 1.
            return 1;
         }
      }
   }

   /**
    * Prints a one-line summary of a vault's grid template cache to chat and writes a line for
    * every entry to the server log. Chat shows at most eight entries. It returns 0 when the vault
    * is missing, not grid-generated, or its cache snapshot is empty.
    */
   private int debugTemplateCache(CommandContext<CommandSourceStack> context) {
      CommandSourceStack source = context.getSource();
      UUID vaultId = UuidArgument.m_113853_(context, "uuid");
      Optional<Vault> vaultOpt = ServerVaults.get(vaultId);
      if (vaultOpt.isEmpty()) {
         source.m_81352_(new TextComponent("Vault " + vaultId + " not found.").m_130940_(ChatFormatting.RED));
         return 0;
      } else {
         Vault vault = vaultOpt.get();
         Optional<GridGenerator> generatorOpt = this.getGridGenerator(vault);
         if (generatorOpt.isEmpty()) {
            source.m_81352_(new TextComponent("Vault " + vaultId + " is not using GridGenerator.").m_130940_(ChatFormatting.RED));
            return 0;
         } else {
            Optional<ConcurrentGridCache.DebugSnapshot> snapshotOpt = generatorOpt.get().getTemplateCacheDebugSnapshot();
            if (snapshotOpt.isEmpty()) {
               source.m_81352_(new TextComponent("Vault " + vaultId + " template cache is not initialized.").m_130940_(ChatFormatting.RED));
               return 0;
            } else {
               ConcurrentGridCache.DebugSnapshot snapshot = snapshotOpt.get();
               // A single timestamp is used for every age and idle value, so all entries are
               // measured against the same moment.
               long now = System.nanoTime();
               // The idle eviction time is read from the vault world's game rule; -1 marks a
               // missing world and prints as "unknown".
               int idleSeconds = ServerVaults.getWorld(vault)
                  .map(world -> world.m_46469_().m_46215_(ModGameRules.TEMPLATE_CACHE_IDLE_SECONDS))
                  .orElse(-1);
               source.m_81354_(
                  new TextComponent(
                        "Vault template cache for "
                           + vaultId
                           + ": "
                           + snapshot.entries().size()
                           + "/"
                           + snapshot.capacity()
                           + " entries, idle eviction="
                           + (idleSeconds < 0 ? "unknown" : idleSeconds + "s")
                           + ". Full details written to server log."
                     )
                     .m_130940_(ChatFormatting.GOLD),
                  true
               );
               VaultMod.LOGGER
                  .info(
                     "Vault template cache dump for {}: entries={}/{} idleSeconds={}",
                     vaultId,
                     snapshot.entries().size(),
                     snapshot.capacity(),
                     idleSeconds < 0 ? "unknown" : idleSeconds
                  );
               if (snapshot.entries().isEmpty()) {
                  VaultMod.LOGGER.info("Vault template cache dump for {}: <empty>", vaultId);
                  return 1;
               } else {
                  // Each entry logs its region, template id (or "<unknown>"), section status,
                  // counts, age since creation, idle time since last access, and access count.
                  for (ConcurrentGridCache.EntrySnapshot entry : snapshot.entries()) {
                     String region = this.formatRegion(entry.region());
                     String templateId = entry.templateId() == null ? "<unknown>" : entry.templateId().toString();
                     String age = this.formatDurationNanos(now - entry.createdNanos());
                     String idle = this.formatDurationNanos(now - entry.lastAccessNanos());
                     VaultMod.LOGGER
                        .info(
                           "Vault template cache entry vault={} region={} template={} status={} sections={} tiles={} entities={} age={} idle={} accesses={}",
                           vaultId,
                           region,
                           templateId,
                           entry.sectionStatus(),
                           entry.sectionCount(),
                           entry.tileCount(),
                           entry.entityCount(),
                           age,
                           idle,
                           entry.accessCount()
                        );
                  }

                  // Chat gets at most the first 8 entries in snapshot order; for example 11
                  // entries print 8 lines plus "... 3 more in server log.".
                  snapshot.entries().stream().limit(8L).forEach(entry -> source.m_81354_(new TextComponent(" - " + this.formatRegion(entry.region()) + " " + (entry.templateId() == null ? "<unknown>" : entry.templateId()) + " tiles=" + entry.tileCount() + " idle=" + this.formatDurationNanos(now - entry.lastAccessNanos())).m_130940_(ChatFormatting.GRAY), false));
                  if (snapshot.entries().size() > 8) {
                     source.m_81354_(new TextComponent(" ... " + (snapshot.entries().size() - 8) + " more in server log.").m_130940_(ChatFormatting.DARK_GRAY), false);
                  }

                  return 1;
               }
            }
         }
      }
   }

   /**
    * Measures how long it takes to construct a DIFF_TREE VaultMessage.Sync for the source player's
    * vault, iterations × virtualReceivers times, and reports total, average and maximum time and
    * payload sizes. No packet is sent, which is why the report says packets sent=0.
    */
   private int debugSyncBench(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      CommandSourceStack source = context.getSource();
      ServerPlayer player = source.m_81375_();
      int iterations = IntegerArgumentType.getInteger(context, "iterations");
      int virtualReceivers = IntegerArgumentType.getInteger(context, "virtualReceivers");
      // The product is computed as a long. The argument limits allow up to 10,000 × 50 = 500,000,
      // so the 100,000 cap is checked here: 2,000 × 50 passes, 2,500 × 50 is refused.
      long serializations = (long)iterations * virtualReceivers;
      if (serializations > 100000L) {
         source.m_81352_(new TextComponent("syncBench would run " + serializations + " serializations; max is 100000.").m_130940_(ChatFormatting.RED));
         return 0;
      } else {
         // The vault is the first one listing the player, not necessarily the vault of the level
         // the player stands in.
         Optional<Vault> vaultOpt = this.getActiveVaultForPlayer(player);
         if (vaultOpt.isEmpty()) {
            source.m_81352_(new TextComponent("You must be an active listener in a vault to run syncBench.").m_130940_(ChatFormatting.RED));
            return 0;
         } else {
            Vault vault = vaultOpt.get();
            UUID vaultId = vault.get(Vault.ID);
            long totalNanos = 0L;
            long maxNanos = 0L;
            long totalPayloadBytes = 0L;
            long maxPayloadBytes = 0L;
            long lastPayloadBytes = 0L;

            for (int i = 0; i < iterations; i++) {
               for (int receiver = 0; receiver < virtualReceivers; receiver++) {
                  // Only the Sync constructor is timed; reading the payload size happens after
                  // elapsed is taken.
                  long startedAt = System.nanoTime();
                  VaultMessage.Sync message = new VaultMessage.Sync(player, vault, SyncMode.DIFF_TREE);
                  long elapsed = System.nanoTime() - startedAt;
                  long payloadBytes = message.getPayloadByteSize();
                  totalNanos += elapsed;
                  maxNanos = Math.max(maxNanos, elapsed);
                  totalPayloadBytes += payloadBytes;
                  maxPayloadBytes = Math.max(maxPayloadBytes, payloadBytes);
                  lastPayloadBytes = payloadBytes;
               }
            }

            // Both arguments are at least 1, so serializations is never zero on this path; the
            // guard only avoids a division by zero.
            double averageNanos = serializations == 0L ? 0.0 : (double)totalNanos / serializations;
            double averagePayloadBytes = serializations == 0L ? 0.0 : (double)totalPayloadBytes / serializations;
            source.m_81354_(new TextComponent("Vault syncBench for " + vaultId + " complete.").m_130940_(ChatFormatting.GOLD), false);
            source.m_81354_(
               new TextComponent(
                     " Serializations: "
                        + serializations
                        + " ("
                        + iterations
                        + " iterations x "
                        + virtualReceivers
                        + " virtual receivers), mode=DIFF_TREE, packets sent=0"
                  )
                  .m_130940_(ChatFormatting.GRAY),
               false
            );
            // Nanoseconds are divided by 1,000,000 to get milliseconds for display.
            source.m_81354_(
               new TextComponent(
                     " Time: total "
                        + this.formatMillis((double)totalNanos / 1000000.0)
                        + " | avg "
                        + this.formatMillis(averageNanos / 1000000.0)
                        + " | max "
                        + this.formatMillis((double)maxNanos / 1000000.0)
                  )
                  .m_130940_(ChatFormatting.GRAY),
               false
            );
            source.m_81354_(
               new TextComponent(
                     " Payload: avg/packet "
                        + this.formatBytes(averagePayloadBytes)
                        + " | max "
                        + this.formatBytes(maxPayloadBytes)
                        + " | last "
                        + this.formatBytes(lastPayloadBytes)
                        + " | total serialized "
                        + this.formatBytes(totalPayloadBytes)
                  )
                  .m_130940_(ChatFormatting.GRAY),
               false
            );
            VaultMod.LOGGER
               .info(
                  "Vault syncBench completed for {} by {}: serializations={}, totalMs={}, avgPayloadBytes={}",
                  vaultId,
                  player.m_36316_().getName(),
                  serializations,
                  this.formatDecimal((double)totalNanos / 1000000.0),
                  this.formatDecimal(averagePayloadBytes)
               );
            return 1;
         }
      }
   }

   /**
    * Enables sync logging with the given rate limit in ticks; the bare "on" form passes 1.
    */
   private int debugSyncLog(CommandContext<CommandSourceStack> context, int rateLimitTicks) {
      VaultSyncDebug.enable(rateLimitTicks);
      context.getSource()
         .m_81354_(new TextComponent("Vault syncLog enabled (rateLimitTicks=" + rateLimitTicks + ").").m_130940_(ChatFormatting.GREEN), true);
      VaultMod.LOGGER.info("Vault syncLog enabled with rateLimitTicks={}.", rateLimitTicks);
      return 1;
   }

   private int debugSyncLogOff(CommandContext<CommandSourceStack> context) {
      VaultSyncDebug.disable();
      context.getSource().m_81354_(new TextComponent("Vault syncLog disabled.").m_130940_(ChatFormatting.GREEN), true);
      VaultMod.LOGGER.info("Vault syncLog disabled.");
      return 1;
   }

   private int debugSyncLogStatus(CommandContext<CommandSourceStack> context) {
      // Reads the current state back from VaultSyncDebug, showing the active rate limit only when
      // logging is enabled.
      String status = VaultSyncDebug.isEnabled() ? "enabled (rateLimitTicks=" + VaultSyncDebug.getRateLimitTicks() + ")" : "disabled";
      context.getSource().m_81354_(new TextComponent("Vault syncLog is " + status + ".").m_130940_(ChatFormatting.GOLD), false);
      return 1;
   }

   /**
    * Returns the first vault, in ServerVaults order, that has an ID and lists the player, or
    * empty; vaults without ID are skipped so later code can safely read it.
    */
   private Optional<Vault> getActiveVaultForPlayer(ServerPlayer player) {
      UUID playerId = player.m_142081_();
      return ServerVaults.getAll()
         .stream()
         .filter(vault -> vault.has(Vault.ID))
         .filter(vault -> vault.has(Vault.LISTENERS) && vault.get(Vault.LISTENERS).contains(playerId))
         .findFirst();
   }

   /**
    * Empty when the vault has no WORLD entry or its generator is not a GridGenerator.
    */
   private Optional<GridGenerator> getGridGenerator(Vault vault) {
      if (!vault.has(Vault.WORLD)) {
         return Optional.empty();
      } else {
         VaultGenerator generator = vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
         return generator instanceof GridGenerator gridGenerator ? Optional.of(gridGenerator) : Optional.empty();
      }
   }

   /**
    * Renders region coordinates and size, for example "(2,-1; 3x3)".
    */
   private String formatRegion(RegionPos region) {
      return "(" + region.m_123341_() + "," + region.m_123343_() + "; " + region.getSizeX() + "x" + region.getSizeZ() + ")";
   }

   private String formatMillis(double millis) {
      return String.format(Locale.ROOT, "%.2fms", millis);
   }

   /**
    * Whole seconds, with negative input clamped to 0: 59 s gives "59s", 125 s gives "2m05s" and
    * 3,725 s gives "1h02m05s".
    */
   private String formatDurationNanos(long nanos) {
      long seconds = Math.max(0L, TimeUnit.NANOSECONDS.toSeconds(nanos));
      if (seconds >= 3600L) {
         return String.format(Locale.ROOT, "%dh%02dm%02ds", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
      } else {
         return seconds >= 60L ? String.format(Locale.ROOT, "%dm%02ds", seconds / 60L, seconds % 60L) : seconds + "s";
      }
   }

   private String formatDecimal(double value) {
      return String.format(Locale.ROOT, "%.2f", value);
   }

   /**
    * Binary units with 1024 as the step: 500 gives "500B", 1,536 gives "1.50KiB" and 3,145,728
    * gives "3.00MiB".
    */
   private String formatBytes(double bytes) {
      if (bytes >= 1048576.0) {
         return String.format(Locale.ROOT, "%.2fMiB", bytes / 1024.0 / 1024.0);
      } else {
         return bytes >= 1024.0 ? String.format(Locale.ROOT, "%.2fKiB", bytes / 1024.0) : String.format(Locale.ROOT, "%.0fB", bytes);
      }
   }

   /**
    * Prints one line of listVaults output showing how the player relates to the vault: owner and
    * listener, owner only, listener only, or not registered. The owner's name and UUID follow, or
    * "Unknown" when the vault has no OWNER.
    */
   private void sendAssociationLine(CommandSourceStack source, MinecraftServer server, GameProfile profile, Vault vault) {
      UUID ownerId = vault.has(Vault.OWNER) ? vault.get(Vault.OWNER) : null;
      UUID playerId = profile.getId();
      boolean isOwner = ownerId != null && ownerId.equals(playerId);
      Listener listener = vault.has(Vault.LISTENERS) ? vault.get(Vault.LISTENERS).get(playerId) : null;
      String ownerName = ownerId != null ? this.resolvePlayerName(server, ownerId) : "Unknown";
      String role;
      ChatFormatting roleColor;
      // Owner status gives gold whether or not the player is also a listener; a listener that is
      // not the owner is aqua.
      if (isOwner && listener != null) {
         role = "Owner & " + listener.getClass().getSimpleName();
         roleColor = ChatFormatting.GOLD;
      } else if (isOwner) {
         role = "Owner";
         roleColor = ChatFormatting.GOLD;
      } else if (listener != null) {
         role = "Listener: " + listener.getClass().getSimpleName();
         roleColor = ChatFormatting.AQUA;
      } else {
         role = "Not registered";
         roleColor = ChatFormatting.GRAY;
      }

      MutableComponent line = new TextComponent(" - " + vault.get(Vault.ID))
         .m_7220_(new TextComponent(" [" + role + "]").m_130940_(roleColor))
         .m_7220_(new TextComponent(" | Owner: " + ownerName + (ownerId != null ? " (" + ownerId + ")" : "")).m_130940_(ChatFormatting.DARK_GREEN));
      source.m_81354_(line, false);
   }

   /**
    * True when the player is the vault's OWNER or appears in its listener set; a vault missing
    * either entry simply fails that half of the test.
    */
   private boolean isPlayerAssociatedWithVault(Vault vault, UUID playerId) {
      boolean isOwner = vault.has(Vault.OWNER) && playerId.equals(vault.get(Vault.OWNER));
      boolean isListener = vault.has(Vault.LISTENERS) && vault.get(Vault.LISTENERS).contains(playerId);
      return isOwner || isListener;
   }

   /**
    * Any text UUID.fromString rejects becomes empty, so callers can fall back to a name lookup.
    */
   private Optional<UUID> parseUuid(String input) {
      try {
         return Optional.of(UUID.fromString(input));
      } catch (IllegalArgumentException ignored) {
         return Optional.empty();
      }
   }

   /**
    * An online player's profile is used first; otherwise it falls back to a name lookup through
    * the server, which yields an Optional profile.
    */
   private Optional<GameProfile> resolveProfile(MinecraftServer server, String name) {
      ServerPlayer online = server.m_6846_().m_11255_(name);
      return online != null ? Optional.of(online.m_36316_()) : server.m_129927_().m_10996_(name);
   }

   /**
    * Never returns null: online player name first, then a profile lookup by UUID, and finally the
    * UUID string itself.
    */
   private String resolvePlayerName(MinecraftServer server, UUID playerId) {
      ServerPlayer online = server.m_6846_().m_11259_(playerId);
      if (online != null) {
         return online.m_36316_().getName();
      } else {
         Optional<GameProfile> profile = server.m_129927_().m_11002_(playerId);
         return profile.map(GameProfile::getName).orElseGet(() -> playerId.toString());
      }
   }

   /**
    * Finds the closest unopened door of the chosen kind, or an unconsumed pylon, within 256 blocks
    * of the source player and teleports them beside it, keeping their yaw and pitch. The player
    * must stand in a level VaultUtils counts as a vault; each finder returns null when nothing
    * matches.
    */
   private int locateTarget(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      LocateTarget target = context.getArgument("target", LocateTarget.class);
      if (!VaultUtils.isVaultLevel(player.f_19853_)) {
         context.getSource().m_81352_(new TextComponent("You must be inside a vault to use locate."));
         return 0;
      } else {
         // The switch covers every LocateTarget constant, so it needs no default branch.
         BlockPos pos = switch(target) {
            case DUNGEON_DOOR -> this.findNearestUnopenedDungeonDoor(player);
            case VENDOR_DOOR -> this.findNearestUnopenedVendorDoor(player);
            case TREASURE_DOOR -> this.findNearestUnopenedTreasureDoor(player);
            case PYLON -> this.findNearestUnconsumedPylon(player);
         };
         if (pos == null) {
            context.getSource()
               .m_81352_(new TextComponent("No " + target.name().toLowerCase().replace("_", " ") + " found within range."));
            return 0;
         } else {
            ServerLevel level = player.m_183503_();
            Vec3 destination = this.resolveLocateTeleportPos(level, pos, target);
            // The destination comes from resolveLocateTeleportPos, not from the target block
            // position itself.
            player.m_8999_(level, destination.f_82479_, destination.f_82480_, destination.f_82481_, player.m_146908_(), player.m_146909_());
            context.getSource()
               .m_81354_(new TextComponent("Teleported to " + target.name().toLowerCase().replace("_", " ") + " at " + pos.m_123344_()), true);
            VaultMod.LOGGER.info("Teleported {} to {} at {} via locate command", player.m_6302_(), target.name(), pos);
            return 1;
         }
      }
   }

   /**
    * Gathers positions from HunterAbility.selectPositions within 256 blocks, keeping
    * DungeonDoorTileEntity tiles whose f_52727_ state property is false. It picks the one with the
    * smallest m_123331_ value to the player's block position, and returns null when none remain.
    */
   private BlockPos findNearestUnopenedDungeonDoor(ServerPlayer player) {
      BlockPos origin = player.m_142538_();
      return HunterAbility.selectPositions((ServerLevel)player.f_19853_, player, 256.0, tile -> {
            // The boolean state value is compared with false, so only tiles where that property is
            // false become highlight positions.
            if (tile instanceof DungeonDoorTileEntity door && door.m_58900_().m_61143_(DungeonDoorBlock.f_52727_) == false) {
               return Optional.of(new HunterAbility.HighlightPosition(tile.m_58899_(), null, 0));
            } else {
               return Optional.empty();
            }
         })
         .stream()
         .min(java.util.Comparator.comparingDouble(pos -> pos.blockPos().m_123331_(origin)))
         .map(HunterAbility.HighlightPosition::blockPos)
         .orElse(null);
   }

   /**
    * Same search as the dungeon door finder, but matches VendorDoorTileEntity tiles and reads the
    * property from DoorBlock.
    */
   private BlockPos findNearestUnopenedVendorDoor(ServerPlayer player) {
      BlockPos origin = player.m_142538_();
      return HunterAbility.selectPositions((ServerLevel)player.f_19853_, player, 256.0, tile -> {
            if (tile instanceof VendorDoorTileEntity && tile.m_58900_().m_61143_(DoorBlock.f_52727_) == false) {
               return Optional.of(new HunterAbility.HighlightPosition(tile.m_58899_(), null, 0));
            } else {
               return Optional.empty();
            }
         })
         .stream()
         .min(java.util.Comparator.comparingDouble(pos -> pos.blockPos().m_123331_(origin)))
         .map(HunterAbility.HighlightPosition::blockPos)
         .orElse(null);
   }

   /**
    * Matches TreasureDoorTileEntity tiles whose DoorBlock property is false. It picks the closest
    * by the same distance measure, or null.
    */
   private BlockPos findNearestUnopenedTreasureDoor(ServerPlayer player) {
      BlockPos origin = player.m_142538_();
      return HunterAbility.selectPositions((ServerLevel)player.f_19853_, player, 256.0, tile -> {
            // Tiles that are also VendorDoorTileEntity or DungeonDoorTileEntity are excluded, so
            // this target never returns a door the other two door targets handle.
            if (tile instanceof TreasureDoorTileEntity && !(tile instanceof VendorDoorTileEntity) && !(tile instanceof DungeonDoorTileEntity)) {
               return tile.m_58900_().m_61143_(DoorBlock.f_52727_)
                  ? Optional.empty()
                  : Optional.of(new HunterAbility.HighlightPosition(tile.m_58899_(), null, 0));
            } else {
               return Optional.empty();
            }
         })
         .stream()
         .min(java.util.Comparator.comparingDouble(pos -> pos.blockPos().m_123331_(origin)))
         .map(HunterAbility.HighlightPosition::blockPos)
         .orElse(null);
   }

   /**
    * Keeps PylonTileEntity tiles whose isConsumed is false, then picks the closest to the player's
    * block position, or null.
    */
   private BlockPos findNearestUnconsumedPylon(ServerPlayer player) {
      BlockPos origin = player.m_142538_();
      return HunterAbility.selectPositions((ServerLevel)player.f_19853_, player, 256.0, tile -> {
            if (tile instanceof PylonTileEntity pylon && !pylon.isConsumed()) {
               return Optional.of(new HunterAbility.HighlightPosition(tile.m_58899_(), null, 0));
            } else {
               return Optional.empty();
            }
         })
         .stream()
         .min(java.util.Comparator.comparingDouble(pos -> pos.blockPos().m_123331_(origin)))
         .map(HunterAbility.HighlightPosition::blockPos)
         .orElse(null);
   }

   /**
    * For door targets it tries the block in front along the door's facing, then the block behind.
    * For every target it then tries each horizontal neighbour, and finally falls back to a point
    * built from the target block. A spot counts only if isSafeTeleportSpot accepts it.
    */
   private Vec3 resolveLocateTeleportPos(ServerLevel level, BlockPos targetPos, LocateTarget target) {
      BlockState state = level.m_8055_(targetPos);
      if (target == LocateTarget.DUNGEON_DOOR || target == LocateTarget.VENDOR_DOOR || target == LocateTarget.TREASURE_DOOR) {
         // When the block state has no facing property, NORTH is used, so "front" and "back" still
         // have a fixed meaning.
         Direction facing = state.m_61138_(DoorBlock.f_52726_) ? state.m_61143_(DoorBlock.f_52726_) : Direction.NORTH;
         BlockPos frontPos = targetPos.m_142300_(facing);
         if (this.isSafeTeleportSpot(level, frontPos)) {
            // Candidate spots are the floor centre of the checked block.
            return Vec3.m_82539_(frontPos);
         }

         // The opposite of the facing is used, giving the block behind the door.
         BlockPos backPos = targetPos.m_142300_(facing.m_122424_());
         if (this.isSafeTeleportSpot(level, backPos)) {
            return Vec3.m_82539_(backPos);
         }
      }

      // Pylons start here directly; doors reach this point only when neither the front nor the
      // back block was accepted. The first accepted neighbour in the plane's iteration order wins.
      for (Direction dir : Direction.Plane.HORIZONTAL) {
         BlockPos adjacentPos = targetPos.m_142300_(dir);
         if (this.isSafeTeleportSpot(level, adjacentPos)) {
            return Vec3.m_82539_(adjacentPos);
         }
      }

      // Used when no neighbour was accepted, so the player may end up on the target block itself.
      return Vec3.m_82512_(targetPos);
   }

   private boolean isSafeTeleportSpot(ServerLevel level, BlockPos pos) {
      // Both the spot and the block above it must pass m_46859_, leaving room for a player two
      // blocks tall.
      return level.m_46859_(pos) && level.m_46859_(pos.m_7494_());
   }

   /**
    * Suggests the id of every vault ServerVaults knows about, sorted as strings, for the uuid
    * arguments of addTime and the debug subcommands.
    */
   public static final SuggestionProvider<CommandSourceStack> SUGGEST_VAULT_UUID = (context, builder) -> {
      ServerVaults.getAll().stream().map(v -> v.get(Vault.ID).toString()).sorted().forEach(builder::suggest);
      return builder.buildFuture();
   };

   /**
    * The values of the locate argument; each constant selects one finder in locateTarget, and the
    * three door constants also turn on the front/back check in resolveLocateTeleportPos.
    */
   public static enum LocateTarget {
      DUNGEON_DOOR,
      VENDOR_DOOR,
      TREASURE_DOOR,
      PYLON;
   }
}
