/*
 * Keeps, as world saved data, each player's progress toward discovering deck crafting recipes: a
 * set of discovered recipe ids plus one live discovery task per undiscovered configured recipe,
 * with that task's id and a serialized definition. ensureTracking reconciles an entry with the
 * config and the deck research whenever the player logs in, gains research, changes a recipe or
 * the server ticks. Each tick, completed tasks move their recipe into the discovered set, with an
 * announcement and a client sync. A config reload replaces stored tasks whose id or definition no
 * longer matches the config.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.recipe.ConfigDeckRecipe;
import selnenor.vault.config.entry.recipe.ConfigForgeRecipe;
import selnenor.vault.config.recipe.DeckCraftingRecipesConfig;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.DeckRecipeTaskProgressMessage;
import selnenor.vault.network.message.transmog.DiscoveredEntriesMessage;
import selnenor.vault.task.ProgressConfiguredTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.TaskContext;
import selnenor.vault.task.renderer.NamedTaskRenderer;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.util.TaskProgress;
import selnenor.vault.unlock.UnlockAnnouncer;
import selnenor.vault.unlock.UnlockKind;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.server.ServerLifecycleHooks;

@SuppressWarnings({"unchecked", "rawtypes"})
@Mod.EventBusSubscriber
public class DeckRecipeTaskData extends SavedData {

   // get passes the same string literally instead of this constant, so both must change together
   // or saved progress will no longer be found.
   private static final String DATA_NAME = "the_vault_DeckRecipeTasks";
   // Keyed by player UUID. Entries outlive logouts, which only detach tasks, so offline players
   // keep their discovered recipes and task progress.
   private final Map<UUID, PlayerEntry> playerEntries = new HashMap<>();

   // Fetches the single shared instance for the server, handing over load to rebuild it from saved
   // NBT and the constructor for when nothing is saved yet.
   public static DeckRecipeTaskData get(MinecraftServer server) {
      return server.m_129783_().m_8895_()
         .m_164861_(DeckRecipeTaskData::load, DeckRecipeTaskData::new, "the_vault_DeckRecipeTasks");
   }

   public static DeckRecipeTaskData get(ServerLevel world) {
      return get(world.m_142572_());
   }

   private static DeckRecipeTaskData load(CompoundTag nbt) {
      DeckRecipeTaskData data = new DeckRecipeTaskData();
      data.read(nbt);
      return data;
   }

   // Rebuilds all entries from NBT after clearing the map; list type 10 holds compound tags and
   // type 8 holds strings. Contexts are not restored, so loaded tasks stay unattached until
   // ensureTracking attaches them.
   private void read(CompoundTag nbt) {
      this.playerEntries.clear();
      ListTag entries = nbt.m_128437_("players", 10);

      for (int i = 0; i < entries.size(); i++) {
         CompoundTag entryTag = entries.m_128728_(i);
         UUID playerId = entryTag.m_128342_("id");
         DeckRecipeTaskData.PlayerEntry entry = new DeckRecipeTaskData.PlayerEntry();
         entry.discovered.addAll(readResourceLocationSet(entryTag.m_128437_("discovered", 8)));

         ListTag tasks = entryTag.m_128437_("tasks", 10);

         for (int t = 0; t < tasks.size(); t++) {
            CompoundTag taskTag = tasks.m_128728_(t);
            // A task is kept only if both its recipe id and its task NBT yield non-null values;
            // otherwise it is skipped and ensureTracking later creates a fresh one.
            ResourceLocation recipeId = ResourceLocation.m_135820_(taskTag.m_128461_("recipe"));
            // The stored task id is not saved separately; it is taken back from the loaded task
            // itself.
            Task task = Adapters.TASK_NBT.readNbt(taskTag.m_128423_("task")).orElse(null);
            if (recipeId != null && task != null) {
               entry.activeTasks.put(recipeId, task);
               entry.taskIds.put(recipeId, task.getId());
               if (taskTag.m_128425_("definition", 10)) {
                  entry.taskDefinitions.put(recipeId, taskTag.m_128469_("definition"));
               }
            }
         }

         this.playerEntries.put(playerId, entry);
      }
   }

   // Writes one compound per player holding the id, the discovered ids and a task list; a task the
   // adapter cannot serialize is left out and is recreated from config after the next load.
   @Override
   @Nonnull
   public CompoundTag m_7176_(@Nonnull CompoundTag nbt) {
      ListTag entries = new ListTag();
      this.playerEntries.forEach((playerId, entry) -> {
         CompoundTag entryTag = new CompoundTag();
         entryTag.m_128362_("id", playerId);
         entryTag.m_128365_("discovered", writeResourceLocationSet(entry.discovered));
         ListTag tasks = new ListTag();
         entry.activeTasks
            .forEach(
               (recipeId, task) -> Adapters.TASK_NBT
                  .writeNbt(task)
                  .ifPresent(
                     taskNbt -> {
                        CompoundTag taskTag = new CompoundTag();
                        taskTag.m_128359_("recipe", recipeId.toString());
                        taskTag.m_128365_("task", taskNbt);
                        CompoundTag definition = entry.taskDefinitions.get(recipeId);
                        if (definition != null) {
                           taskTag.m_128365_("definition", definition.m_6426_());
                        }

                        tasks.add(taskTag);
                     }
                  )
            );
         entryTag.m_128365_("tasks", tasks);
         entries.add(entryTag);
      });
      nbt.m_128365_("players", entries);
      return nbt;
   }

   // Marking the entry dirty makes the next syncProgress send the full payloads even if they match
   // what this entry last sent.
   public void onPlayerLogin(ServerPlayer player) {
      this.ensureTracking(player);
      DeckRecipeTaskData.PlayerEntry entry = this.playerEntries.get(player.m_142081_());
      if (entry != null) {
         entry.markProgressDirty();
      }

      this.syncTo(player);
   }

   // Only detaches tasks and clears their contexts; the entry, its tasks and discovered set stay,
   // so the next ensureTracking attaches the same tasks again.
   public void onPlayerLogout(ServerPlayer player) {
      DeckRecipeTaskData.PlayerEntry entry = this.playerEntries.get(player.m_142081_());
      if (entry != null) {
         entry.detachAll();
      }
   }

   // Drops the player's whole entry, including discovered recipes, then rebuilds it from the
   // config so every undiscovered recipe gets a new task.
   public void resetPlayer(ServerPlayer player) {
      DeckRecipeTaskData.PlayerEntry removed = this.playerEntries.remove(player.m_142081_());
      if (removed != null) {
         removed.detachAll();
      }

      this.m_77762_();
      this.ensureTracking(player);
      DeckRecipeTaskData.PlayerEntry entry = this.playerEntries.get(player.m_142081_());
      if (entry != null) {
         entry.markProgressDirty();
      }

      this.syncTo(player);
   }

   // Reacts only to the research named by the deck config; any other research id is ignored.
   public void onResearchUnlocked(ServerPlayer player, String researchId) {
      DeckCraftingRecipesConfig config = ModConfigs.DECK_CRAFTING_RECIPES;
      if (config != null && Objects.equals(config.getDeckResearchName(), researchId)) {
         this.ensureTracking(player);
         this.m_77762_();
      }
   }

   public boolean hasDiscovered(ServerPlayer player, ResourceLocation recipeId) {
      DeckRecipeTaskData.PlayerEntry entry = this.playerEntries.get(player.m_142081_());
      return entry != null && entry.discovered.contains(recipeId);
   }

   // Returns false when the player has no entry after tracking (no deck research) or already knew
   // the recipe; otherwise the pending task is dropped and the client receives the new set.
   public boolean discoverRecipe(ServerPlayer player, ResourceLocation recipeId) {
      this.ensureTracking(player);
      DeckRecipeTaskData.PlayerEntry entry = this.playerEntries.get(player.m_142081_());
      if (entry == null) {
         return false;
      } else if (!entry.discovered.add(recipeId)) {
         return false;
      } else {
         entry.removeTask(recipeId);
         entry.markProgressDirty();
         this.m_77762_();
         this.syncTo(player);
         return true;
      }
   }

   // After the id leaves the discovered set, ensureTracking sees the recipe as undiscovered and
   // gives it a fresh discovery task from the config. Returns false when the recipe was not
   // discovered.
   public boolean lockRecipe(ServerPlayer player, ResourceLocation recipeId) {
      DeckRecipeTaskData.PlayerEntry entry = this.playerEntries.get(player.m_142081_());
      if (entry != null && entry.discovered.remove(recipeId)) {
         this.m_77762_();
         this.ensureTracking(player);
         DeckRecipeTaskData.PlayerEntry updatedEntry = this.playerEntries.get(player.m_142081_());
         if (updatedEntry != null) {
            updatedEntry.markProgressDirty();
         }

         this.syncTo(player);
         return true;
      } else {
         return false;
      }
   }

   // Brings one player's entry in line with the config and research state; the tick handler calls
   // it for every online player on every tick. createDiscoveryTask runs for each undiscovered
   // recipe on each call, even when the stored task is kept. Only task ids are compared here;
   // definition changes are handled by onConfigReload.
   public void ensureTracking(ServerPlayer player) {
      DeckCraftingRecipesConfig config = ModConfigs.DECK_CRAFTING_RECIPES;
      if (config != null) {
         PlayerResearchesData researchData = PlayerResearchesData.get(player.m_183503_());
         if (!researchData.getResearches(player).isResearched(config.getDeckResearchName())) {
            // Without the research the entry is detached but not removed, so discovered recipes
            // survive losing the research.
            this.onPlayerLogout(player);
         } else {
            PlayerEntry entry = this.playerEntries.computeIfAbsent(player.m_142081_(), id -> new DeckRecipeTaskData.PlayerEntry());
            // Attaches tasks that are already stored; attachTask skips any recipe that already has
            // a context, so repeated calls do not attach twice.
            entry.attachTo(player);

            for (ConfigDeckRecipe recipe : config.getConfigRecipes()) {
               ResourceLocation recipeId = recipe.getId();
               if (entry.discovered.contains(recipeId)) {
                  entry.removeTask(recipeId);
               } else {
                  Task configuredTask = recipe.createDiscoveryTask();
                  // A recipe whose config yields no task has a null id, which Objects.equals below
                  // compares safely.
                  String configuredId = configuredTask == null ? null : configuredTask.getId();
                  CompoundTag configuredDefinition = getTaskDefinition(configuredTask);
                  Task task = entry.activeTasks.get(recipeId);
                  if (task != null) {
                     String stored = entry.taskIds.get(recipeId);
                     // Example: stored id "a" and configured id "b" differ, so the old task is
                     // detached and replaced, losing its progress; equal ids keep the stored task
                     // and its progress.
                     if (!Objects.equals(stored, configuredId)) {
                        entry.removeTask(recipeId);
                        task = null;
                     }
                  }

                  if (task == null) {
                     task = configuredTask;
                     if (task != null) {
                        entry.activeTasks.put(recipeId, task);
                        entry.taskIds.put(recipeId, configuredId);
                        if (configuredDefinition != null) {
                           entry.taskDefinitions.put(recipeId, configuredDefinition.m_6426_());
                        }
                     }
                  } else if (!entry.taskDefinitions.containsKey(recipeId) && configuredDefinition != null) {
                     entry.taskDefinitions.put(recipeId, configuredDefinition.m_6426_());
                  }

                  // A recipe that has neither a stored nor a configured task counts as discovered
                  // at once.
                  if (task == null) {
                     entry.discovered.add(recipeId);
                  } else {
                     entry.attachTask(recipeId, task, player);
                  }
               }
            }

            // Reached on every call for a researched player, so the data is flagged changed every
            // tick while such a player is online.
            this.m_77762_();
         }
      }
   }

   // The discovered check keeps a task reported complete twice from announcing or syncing twice.
   // The title comes from the recipe config's discovery task, not from the player's task instance.
   private void handleCompletion(ServerPlayer player, ResourceLocation recipeId, ConfigDeckRecipe config) {
      DeckRecipeTaskData.PlayerEntry entry = this.playerEntries.get(player.m_142081_());
      if (entry != null && !entry.discovered.contains(recipeId)) {
         entry.discovered.add(recipeId);
         entry.removeTask(recipeId);
         this.m_77762_();
         if (config.getDiscoveryTask().getRenderer() instanceof NamedTaskRenderer namedRenderer && namedRenderer.getTitle() != null) {
            UnlockAnnouncer.discovered(player, UnlockKind.DECK_RECIPE, namedRenderer.getTitle());
         }

         this.syncTo(player);
      }
   }

   // Always sends the discovered set, empty when the player has no entry; progress is sent only
   // when an entry exists and shouldSyncProgress allows it.
   private void syncTo(ServerPlayer player) {
      DeckRecipeTaskData.PlayerEntry entry = this.playerEntries.get(player.m_142081_());
      Set<ResourceLocation> discovered = entry == null ? Set.of() : entry.discovered;
      ModNetwork.CHANNEL
         .sendTo(
            new DiscoveredEntriesMessage(DiscoveredEntriesMessage.Type.DECK_RECIPES, discovered), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT
         );
      if (entry != null) {
         this.syncProgress(player, entry);
      }
   }

   private void syncProgress(ServerPlayer player, DeckRecipeTaskData.PlayerEntry entry) {
      Map<ResourceLocation, DeckRecipeTaskProgressMessage.TaskPayload> payloads = entry.getProgressPayloads();
      if (entry.shouldSyncProgress(payloads)) {
         ModNetwork.CHANNEL
            .sendTo(new DeckRecipeTaskProgressMessage(payloads), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
      }
   }

   // Picks the renderer title, then the task id, then a label built from the class name. Example:
   // a class named KillEntityTask becomes "Kill Entity Task" after the regex, "Kill Entity " after
   // removing "Task", and "Kill Entity" after trimming.
   private static String getTaskName(Task task) {
      if (task.getRenderer() instanceof NamedTaskRenderer named && named.getTitle() != null) {
         return named.getTitle().getString();
      }

      if (task.getId() != null) {
         return task.getId();
      }

      String simpleName = task.getClass().getSimpleName();
      return simpleName.replaceAll("(?<=.)([A-Z])", " $1").replace("Task", "").trim();
   }

   // Searches depth-first and stops at the first ProgressConfiguredTask with a counter. If that
   // task's progress is null, the result is empty and the remaining children are not searched.
   private static Optional<TaskProgress> getProgress(Task task) {
      if (task instanceof ProgressConfiguredTask<?, ?> progressTask && progressTask.getCounter() != null) {
         TaskProgress progress = progressTask.getProgress();
         return Optional.ofNullable(progress);
      }

      // A task without a usable counter of its own takes the progress of its first descendant that
      // has one.
      for (Task child : task.getChildren()) {
         Optional<TaskProgress> childProgress = getProgress(child);
         if (childProgress.isPresent()) {
            return childProgress;
         }
      }

      return Optional.empty();
   }

   // Serializes a freshly configured task so that onConfigReload can notice config changes that
   // keep the same task id.
   private static CompoundTag getTaskDefinition(Task task) {
      if (task == null) {
         return null;
      }

      Tag serialized = Adapters.TASK_NBT.writeNbt(task).orElse(null);
      return serialized instanceof CompoundTag tag ? tag : null;
   }

   // When a progress value exists, completion depends only on the numbers and task.isCompleted is
   // not consulted.
   private static boolean isTaskCompleted(Task task) {
      Optional<TaskProgress> progress = getProgress(task);
      if (progress.isPresent()) {
         Number target = progress.get().getTarget();
         Number current = progress.get().getCurrent();
         // Example: current 3 and target 5 give false, while 5 of 5 gives true; a null or
         // non-positive target never completes through this path.
         if (target != null && current != null && target.doubleValue() > 0.0) {
            return current.doubleValue() >= target.doubleValue();
         }
         return false;
      }

      return task.isCompleted();
   }

   // Entries whose id parses to null are dropped; duplicates collapse in the set.
   private static Set<ResourceLocation> readResourceLocationSet(ListTag list) {
      Set<ResourceLocation> out = new HashSet<>();

      for (int i = 0; i < list.size(); i++) {
         ResourceLocation rl = ResourceLocation.m_135820_(list.m_128778_(i));
         if (rl != null) {
            out.add(rl);
         }
      }

      return out;
   }

   private static ListTag writeResourceLocationSet(Set<ResourceLocation> set) {
      ListTag tag = new ListTag();
      set.stream().map(ResourceLocation::toString).map(StringTag::m_129297_).forEach(tag::add);
      return tag;
   }

   // Ignores non-server players and players without a server reference before touching the saved
   // data.
   @SubscribeEvent
   public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getPlayer() instanceof ServerPlayer player) {
         if (player.m_20194_() == null) {
            return;
         }

         DeckRecipeTaskData data = get(player.m_20194_());
         data.onPlayerLogin(player);
      }
   }

   @SubscribeEvent
   public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getPlayer() instanceof ServerPlayer player) {
         if (player.m_20194_() == null) {
            return;
         }

         DeckRecipeTaskData data = get(player.m_20194_());
         data.onPlayerLogout(player);
      }
   }

   // Runs once per tick, at the END phase; the current server is looked up from
   // ServerLifecycleHooks.
   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
         DeckRecipeTaskData data = get(server);
         DeckCraftingRecipesConfig config = ModConfigs.DECK_CRAFTING_RECIPES;
         if (config != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
               data.ensureTracking(player);
               DeckRecipeTaskData.PlayerEntry entry = data.playerEntries.get(player.m_142081_());
               if (entry != null) {
                  data.syncProgress(player, entry);

                  // Iterates over a copy because handleCompletion removes finished tasks from
                  // activeTasks during the loop.
                  for (Map.Entry<ResourceLocation, Task> taskEntry : new HashMap<>(entry.activeTasks).entrySet()) {
                     ResourceLocation recipeId = taskEntry.getKey();
                     Task task = taskEntry.getValue();
                     if (isTaskCompleted(task)) {
                        // A completed task is handled only if its recipe is still in the config;
                        // otherwise it stays active until a reload prunes it.
                        config.getConfigRecipes()
                           .stream()
                           .filter(r -> r.getId().equals(recipeId))
                           .findFirst()
                           .ifPresent(r -> data.handleCompletion(player, recipeId, r));
                     }
                  }
               }
            }
         }
      }
   }

   // Reconciles every stored entry, offline players included, with a reloaded config. Unlike
   // ensureTracking, a task is also replaced when its serialized definition differs. Does nothing
   // without a running server or a config.
   public static void onConfigReload(DeckCraftingRecipesConfig config) {
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      if (server != null && config != null) {
         DeckRecipeTaskData data = get(server);
         Set<ResourceLocation> configuredRecipes = config.getConfigRecipes()
            .stream()
            .map(ConfigForgeRecipe::getId)
            .collect(Collectors.toSet());
         // Maps online players by UUID so that entries for players who are online can be
         // re-attached after their tasks change.
         Map<UUID, ServerPlayer> onlinePlayers = server.m_6846_()
            .m_11314_()
            .stream()
            .collect(Collectors.toMap(Entity::m_142081_, Function.identity()));
         data.playerEntries.forEach((playerId, entry) -> {
            // Drops tasks for recipes the new config no longer has, before the per-recipe pass.
            entry.pruneInvalidTasks(configuredRecipes);

            for (ConfigDeckRecipe recipe : config.getConfigRecipes()) {
               ResourceLocation recipeId = recipe.getId();
               if (!entry.discovered.contains(recipeId)) {
                  Task configuredTask = recipe.createDiscoveryTask();
                  Task existingTask = entry.activeTasks.get(recipeId);
                  String configuredId = configuredTask == null ? null : configuredTask.getId();
                  String existingId = entry.taskIds.get(recipeId);
                  CompoundTag configuredDefinition = getTaskDefinition(configuredTask);
                  CompoundTag existingDefinition = entry.taskDefinitions.get(recipeId);
                  boolean changed;
                  if (existingTask == null) {
                     if (configuredTask != null) {
                        entry.activeTasks.put(recipeId, configuredTask);
                        entry.taskIds.put(recipeId, configuredId);
                        if (configuredDefinition != null) {
                           entry.taskDefinitions.put(recipeId, configuredDefinition.m_6426_());
                        }

                        entry.markProgressDirty();
                     } else {
                        entry.discovered.add(recipeId);
                     }
                  } else {
                     changed = !Objects.equals(existingId, configuredId);
                     // Same id and no stored definition: the configured definition is adopted and
                     // the existing task keeps its progress.
                     if (!changed && existingDefinition == null && configuredDefinition != null) {
                        entry.taskDefinitions.put(recipeId, configuredDefinition.m_6426_());
                     } else {
                        // Example: same id "x" but the definitions differ, such as a changed
                        // target, so the task is replaced and its progress is lost. If the config
                        // now yields no task, the recipe becomes discovered.
                        changed |= !Objects.equals(existingDefinition, configuredDefinition);
                        if (changed) {
                           entry.removeTask(recipeId);
                           if (configuredTask != null) {
                              entry.activeTasks.put(recipeId, configuredTask);
                              entry.taskIds.put(recipeId, configuredId);
                              if (configuredDefinition != null) {
                                 entry.taskDefinitions.put(recipeId, configuredDefinition.m_6426_());
                              }
                           } else {
                              entry.discovered.add(recipeId);
                           }

                           entry.markProgressDirty();
                        }
                     }
                  }
               }
            }

            // Newly placed tasks are attached only for online players; offline players get theirs
            // attached by ensureTracking on their next login.
            ServerPlayer player = onlinePlayers.get(playerId);
            if (player != null) {
               entry.attachTo(player);
            }
         });
         // Also creates entries for researched online players who had none, and detaches entries
         // for players without the research.
         server.m_6846_().m_11314_().forEach(data::ensureTracking);
         data.m_77762_();
         VaultMod.LOGGER.info("Refreshed deck recipe tasks after config reload; tracking {} players", data.playerEntries.size());
      }
   }

   // Returns null for a player never tracked; unlike getOrCreateEntry it never creates anything.
   public DeckRecipeTaskData.PlayerEntry getEntry(ServerPlayer player) {
      return this.playerEntries.get(player.m_142081_());
   }

   // Can still return null when the player lacks the deck research and has no stored entry.
   public DeckRecipeTaskData.PlayerEntry getOrCreateEntry(ServerPlayer player) {
      this.ensureTracking(player);
      return this.playerEntries.get(player.m_142081_());
   }

   // Per-player state. activeTasks, taskIds and taskDefinitions share recipe keys and are removed
   // together through removeTask; ensureTracking keeps discovered recipes out of activeTasks.
   public static class PlayerEntry {
      private final Map<ResourceLocation, Task> activeTasks = new HashMap<>();
      /**
       * A recipe present here has its task attached; removing the key lets attachTask attach it
       * again.
       */
      private final Map<ResourceLocation, TaskContext> contexts = new HashMap<>();
      private final Set<ResourceLocation> discovered = new HashSet<>();
      /**
       * Snapshot of the payloads most recently sent, used by shouldSyncProgress to skip unchanged
       * updates.
       */
      private final Map<ResourceLocation, DeckRecipeTaskProgressMessage.TaskPayload> lastPayloads = new HashMap<>();
      private final Map<ResourceLocation, String> taskIds = new HashMap<>();
      private final Map<ResourceLocation, CompoundTag> taskDefinitions = new HashMap<>();
      /**
       * When set, the next shouldSyncProgress sends regardless of whether the payloads changed.
       */
      private boolean progressDirty;

      void markProgressDirty() {
         this.progressDirty = true;
      }

      void attachTo(ServerPlayer player) {
         this.activeTasks.forEach((recipeId, task) -> this.attachTask(recipeId, task, player));
      }

      /**
       * Builds a context whose source is the player's UUID with a random seeded from nano time,
       * and attaches the task once per recipe until its context is removed.
       */
      void attachTask(ResourceLocation recipeId, Task task, ServerPlayer player) {
         if (!this.contexts.containsKey(recipeId)) {
            TaskContext context = TaskContext.of(EntityTaskSource.ofUuids(JavaRandom.ofNanoTime(), player.m_142081_()), player.m_20194_());
            this.contexts.put(recipeId, context);
            task.onAttach(context);
         }
      }

      /**
       * Tasks stay in activeTasks so they can be attached again later; only their contexts are
       * dropped.
       */
      void detachAll() {
         this.activeTasks.values().forEach(Task::onDetach);
         this.contexts.clear();
      }

      /**
       * Collects the ids into a list first, because removeTask mutates activeTasks while the key
       * set is being read.
       */
      void pruneInvalidTasks(Set<ResourceLocation> validRecipes) {
         List<ResourceLocation> toRemove = this.activeTasks.keySet().stream().filter(id -> !validRecipes.contains(id)).toList();
         toRemove.forEach(this::removeTask);
         if (!toRemove.isEmpty()) {
            this.progressDirty = true;
         }
      }

      /**
       * Marks progress dirty only if the recipe had something in at least one of the maps. The
       * discovered set and lastPayloads are left alone.
       */
      void removeTask(ResourceLocation recipeId) {
         boolean removed = this.contexts.remove(recipeId) != null;
         Task task = this.activeTasks.remove(recipeId);
         if (task != null) {
            task.onDetach();
            removed = true;
         }

         removed |= this.taskIds.remove(recipeId) != null;
         removed |= this.taskDefinitions.remove(recipeId) != null;
         if (removed) {
            this.progressDirty = true;
         }
      }

      /**
       * Each payload carries the task's display name and a new TaskProgress made from current and
       * target, so the payload does not share the task's own progress object.
       */
      Map<ResourceLocation, DeckRecipeTaskProgressMessage.TaskPayload> getProgressPayloads() {
         return this.activeTasks
            .entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
               TaskProgress raw = DeckRecipeTaskData.getProgress(entry.getValue()).orElse(null);
               TaskProgress progress = raw == null ? null : new TaskProgress(raw.getCurrent(), raw.getTarget());
               return new DeckRecipeTaskProgressMessage.TaskPayload(DeckRecipeTaskData.getTaskName(entry.getValue()), progress);
            }));
      }

      /**
       * Sends whenever the entry is dirty or the number of tasks changed; otherwise sends only if
       * some payload's name, current or target differs. Each sending path records the payloads and
       * clears the dirty flag.
       */
      boolean shouldSyncProgress(Map<ResourceLocation, DeckRecipeTaskProgressMessage.TaskPayload> payloads) {
         if (!this.progressDirty && this.lastPayloads.size() == payloads.size()) {
            boolean changed = payloads.entrySet().stream().anyMatch(entry -> {
               DeckRecipeTaskProgressMessage.TaskPayload previous = this.lastPayloads.get(entry.getKey());
               DeckRecipeTaskProgressMessage.TaskPayload current = entry.getValue();
               // Same count but a new recipe key, for example one task replaced by another, counts
               // as a change.
               if (previous == null) {
                  return true;
               } else {
                  // A renamed task always counts as changed; otherwise two null progresses are
                  // equal and a null against a non-null progress differs.
                  if (Objects.equals(previous.name(), current.name())) {
                     TaskProgress previousProgress = previous.progress();
                     TaskProgress currentProgress = current.progress();
                     return previousProgress != null && currentProgress != null
                        ? !Objects.equals(previousProgress.getCurrent(), currentProgress.getCurrent())
                           || !Objects.equals(previousProgress.getTarget(), currentProgress.getTarget())
                        : !Objects.equals(previousProgress, currentProgress);
                  }
                  return true;
               }
            });
            if (changed) {
               this.recordPayloads(payloads);
               this.progressDirty = false;
            }

            return changed;
         } else {
            this.recordPayloads(payloads);
            this.progressDirty = false;
            return true;
         }
      }

      /**
       * These getters expose the live collections, so changes made by callers alter the entry
       * directly.
       */
      public Set<ResourceLocation> getDiscovered() {
         return this.discovered;
      }

      public Map<ResourceLocation, Task> getActiveTasks() {
         return this.activeTasks;
      }

      public Map<ResourceLocation, String> getTaskIds() {
         return this.taskIds;
      }

      /**
       * Stores new TaskProgress objects, so later changes to a sent payload's progress cannot
       * affect the comparison.
       */
      private void recordPayloads(Map<ResourceLocation, DeckRecipeTaskProgressMessage.TaskPayload> payloads) {
         this.lastPayloads.clear();
         payloads.forEach((id, payload) -> {
            TaskProgress progress = payload.progress();
            TaskProgress cloned = progress == null ? null : new TaskProgress(progress.getCurrent(), progress.getTarget());
            this.lastPayloads.put(id, new DeckRecipeTaskProgressMessage.TaskPayload(payload.name(), cloned));
         });
      }

      /**
       * Clears every task and its bookkeeping but keeps the discovered set; the next
       * ensureTracking creates tasks again for undiscovered recipes.
       */
      void resetTasks() {
         this.detachAll();
         this.activeTasks.clear();
         this.taskIds.clear();
         this.taskDefinitions.clear();
         this.lastPayloads.clear();
         this.progressDirty = true;
      }
   }
}
