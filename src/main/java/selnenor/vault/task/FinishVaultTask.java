/*
 * Counts finished vaults toward a task: each time a listener leaves a vault, a chain of filters is
 * checked and the counter gains one when every filter passes. The filters live in Config and cover
 * completion kind, objective key, modifier counts, minimum sigil difficulty, a timed rebirth
 * trial, and bingo board shape or progress. Config writes and reads the same fields in the same
 * order through bit buffers, NBT and JSON. ModifierRequirement pairs a modifier id with a target
 * count and a predicate, and its nested Adapter serializes it for Config's modifier array.
 */
package selnenor.vault.task;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.BingoObjective;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.objective.RebirthObjective;
import selnenor.vault.core.vault.objective.ScavengerBingoObjective;
import selnenor.vault.core.vault.objective.VesselReport;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.counter.TaskCounterPredicate;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.source.TaskSource;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Progress is an Integer count, so both constructors pass the INT counter adapter to the
 * superclass.
 */
public class FinishVaultTask extends ProgressConfiguredTask<Integer, FinishVaultTask.Config> {
   /**
    * Starts from a default Config, where the sets and the sigil are null, the numbers are zero and
    * blackout is false, so every filter is switched off.
    */
   public FinishVaultTask() {
      super(new FinishVaultTask.Config(), TaskCounter.Adapter.INT);
   }

   public FinishVaultTask(FinishVaultTask.Config config, TaskCounter<Integer, ?> counter) {
      super(config, counter, TaskCounter.Adapter.INT);
   }

   @Override
   public void onAttach(TaskContext context) {
      // The filters run in a fixed order: parent state, source entity, completion, objective,
      // modifiers, then sigil, trial and board. Any failing step ends the handler without
      // counting.
      CommonEvents.LISTENER_LEAVE.register(this, event -> {
         // Counting happens only for a task with no parent, or when the parent still has active
         // children.
         if (this.parent == null || this.parent.hasActiveChildren()) {
            TaskSource taskSource = context.getSource();
            if (taskSource instanceof EntityTaskSource source) {
               // Only the leave of the entity named by the task source counts; other listeners
               // leaving the same vault are ignored.
               if (source.matches(event.getListener().getId())) {
                  // The completion comes from the vault's stat collector for the leaving listener.
                  Completion completion = event.getVault().get(Vault.STATS).get(event.getListener()).get(StatCollector.COMPLETION);
                  // A null set accepts every completion. An empty set, which the readers produce
                  // when the completion array is absent, rejects every completion.
                  if (this.getConfig().completion == null || this.getConfig().completion.contains(completion)) {
                     // A vault passes if it matches any one of the listed objective strings.
                     if (this.getConfig().objective == null
                        || this.getConfig().objective.stream().anyMatch(objective -> matchesObjective(event.getVault(), objective))) {
                        if (this.matchesModifiers(event.getVault())) {
                           if (this.matchesObjectiveRequirements(event.getVault(), event.getListener().getId())) {
                              // Each qualifying leave adds exactly one to the counter.
                              this.counter.onAdd(1, context);
                           }
                        }
                     }
                  }
               }
            }
         }
      });
      // The listener is registered before the superclass attach runs.
      super.onAttach(context);
   }

   /**
    * Two special strings test objective classes rather than the key. For example, a vault holding
    * a BingoObjective and a ScavengerBingoObjective matches "collector" but not "bingo_only". Any
    * other string must equal the vault's Objectives.KEY value.
    */
   public static boolean matchesObjective(Vault vault, String required) {
      if (required.equals("collector")) {
         return !vault.get(Vault.OBJECTIVES).getAll(ScavengerBingoObjective.class).isEmpty();
      } else if (required.equals("bingo_only")) {
         return !vault.get(Vault.OBJECTIVES).getAll(BingoObjective.class).isEmpty()
            && vault.get(Vault.OBJECTIVES).getAll(ScavengerBingoObjective.class).isEmpty();
      } else {
         return required.equals(vault.get(Vault.OBJECTIVES).get(Objectives.KEY));
      }
   }

   /**
    * Three gates run in turn, and a disabled gate passes: minimum sigil difficulty, a timed
    * rebirth trial, and bingo board shape or progress.
    */
   private boolean matchesObjectiveRequirements(Vault vault, UUID playerId) {
      FinishVaultTask.Config config = this.getConfig();
      if (config.minimumSigil != null) {
         // A minimumSigil that has no definition gives a requirement of positive infinity, which
         // no finite difficulty reaches.
         float required = ModConfigs.SIGIL_DEFINITIONS
            .get(config.minimumSigil)
            .<Float>map(sigil -> sigil.getDifficulty())
            .orElse(Float.POSITIVE_INFINITY);
         // A vault with no sigil, or one with no definition, gets negative infinity and fails any
         // finite requirement. For example, a required difficulty of 3.0 against an actual 2.5
         // returns false.
         float actual = vault.getOptional(Vault.SIGIL)
            .flatMap(ModConfigs.SIGIL_DEFINITIONS::get)
            .<Float>map(sigil -> sigil.getDifficulty())
            .orElse(Float.NEGATIVE_INFINITY);
         if (actual < required) {
            return false;
         }
      }

      // With a positive tick limit, at least one RebirthObjective must hold a report that is
      // killed, has ticks within the limit and has a row for this player. A vault with no
      // RebirthObjective therefore fails. For example, a limit of 1200 against a report with 1300
      // ticks fails.
      if (config.maximumTrialTicks > 0
         && vault.get(Vault.OBJECTIVES)
            .getAll(RebirthObjective.class)
            .stream()
            .anyMatch(
               trial -> {
                  if (!trial.has(RebirthObjective.VESSEL_REPORT)) {
                     return false;
                  } else {
                     VesselReport report = VesselReport.read(trial.get(RebirthObjective.VESSEL_REPORT));
                     return report.killed() && report.ticks() <= config.maximumTrialTicks && report.rowOf(playerId).isPresent();
                  }
               }
            )
            == false) {
         return false;
      }
      // When every board filter is at its default, no bingo objective is needed at all.
      if (config.minimumBingos <= 0
         && config.boardWidth <= 0
         && config.boardHeight <= 0
         && !config.blackout) {
         return true;
      } else {
         // Scavenger boards are checked first, and the first board that fits returns true.
         for (ScavengerBingoObjective collector : vault.get(Vault.OBJECTIVES).getAll(ScavengerBingoObjective.class)) {
            if (config.matchesBoard(collector.getWidth(), collector.getHeight(), collector.getCompletedBingos(), collector.isCompleted())) {
               return true;
            }
         }

         for (BingoObjective objective : vault.get(Vault.OBJECTIVES).getAll(BingoObjective.class)) {
            // When the per-player task map is non-empty, the player's own task is used; otherwise
            // the shared task is used. A selected value that is not a BingoTask, null included,
            // never matches.
            Task selected = objective.get(BingoObjective.TASKS).isEmpty() ? objective.get(BingoObjective.TASK) : objective.get(BingoObjective.TASKS).get(playerId);
            if (selected instanceof BingoTask board
               && config.matchesBoard(board.getWidth(), board.getHeight(), board.getCompletedBingos(), board.areAllCompleted())) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Counts how many entries carry each modifier id, skipping entries with no modifier, then
    * requires every configured requirement to hold. For example, two entries with the same id give
    * a count of 2, which is tested against the requirement's count through its predicate. An id
    * that is absent counts as 0.
    */
   private boolean matchesModifiers(Vault vault) {
      if (this.getConfig().modifiers != null && !this.getConfig().modifiers.isEmpty()) {
         Object2IntMap<ResourceLocation> counts = new Object2IntOpenHashMap<>();
         vault.get(Vault.MODIFIERS).getEntries().forEach(entry -> entry.getModifier().ifPresent(modifier -> {
         ResourceLocation id = modifier.getId();
         counts.put(id, counts.getOrDefault(id, 0) + 1);
      }));
         for (ModifierRequirement requirement : this.getConfig().modifiers) {
            int current = counts.getOrDefault(requirement.id, 0);
            if (!requirement.matches(current)) {
               return false;
            }
         }

         return true;
      } else {
         // A null or empty requirement set passes every vault.
         return true;
      }
   }

   /**
    * Holds the filters for FinishVaultTask. Every writer emits the superclass data first, then the
    * fields in one order, and each reader consumes them in that same order.
    */
   public static class Config extends ConfiguredTask.Config {
      /**
       * Completion values are serialized by enum name.
       */
      protected static final ArrayAdapter<Completion> COMPLETION = Adapters.ofArray(Completion[]::new, Adapters.ofEnum(Completion.class, EnumAdapter.Mode.NAME));
      protected static final ArrayAdapter<String> OBJECTIVE = Adapters.ofArray(String[]::new, Adapters.UTF_8);
      protected static final ArrayAdapter<ModifierRequirement> MODIFIER = Adapters.ofArray(
         ModifierRequirement[]::new, new FinishVaultTask.ModifierRequirement.Adapter()
      );
      /**
       * A null completion set means any completion is accepted.
       */
      private Set<Completion> completion;
      /**
       * A null objective set means any objective is accepted.
       */
      @Nullable
      private Set<String> objective;
      @Nullable
      private Set<ModifierRequirement> modifiers;
      /**
       * Key into ModConfigs.SIGIL_DEFINITIONS; null turns the sigil gate off.
       */
      private String minimumSigil;
      /**
       * The four board fields and blackout together form the board gate. A width or height of zero
       * or less means any size; minimumBingos is compared with >=, so a value of zero or less
       * always passes.
       */
      private int minimumBingos;
      private int boardWidth;
      private int boardHeight;
      private boolean blackout;
      /**
       * Only a positive value turns the rebirth trial gate on.
       */
      private int maximumTrialTicks;

      /**
       * Example: with boardWidth 5, boardHeight 0, minimumBingos 2 and blackout off, a 5x5 board
       * with 3 bingos matches, but a 4x4 board does not.
       */
      private boolean matchesBoard(int width, int height, int bingos, boolean full) {
         return (this.boardWidth <= 0 || this.boardWidth == width)
            && (this.boardHeight <= 0 || this.boardHeight == height)
            && bingos >= this.minimumBingos
            && (!this.blackout || full);
      }

      public Config() {
      }

      /**
       * Leaves the sigil, board and trial fields at their defaults and sets modifiers to null.
       */
      public Config(Set<Completion> completion, @Nullable Set<String> objective) {
         this.completion = completion;
         this.objective = objective;
         this.modifiers = null;
      }

      /**
       * Returns a copy, so callers can't change the config through it. A null objective set comes
       * back empty.
       */
      public Set<String> getObjectiveKeys() {
         return this.objective == null ? Set.of() : Set.copyOf(this.objective);
      }

      public Config(Set<Completion> completion, @Nullable Set<String> objective, @Nullable Set<FinishVaultTask.ModifierRequirement> modifiers) {
         this.completion = completion;
         this.objective = objective;
         this.modifiers = modifiers;
      }

      @Override
      public void writeBits(BitBuffer buffer) {
         super.writeBits(buffer);
         // completion is written without a null check, unlike objective and modifiers.
         COMPLETION.writeBits(this.completion.toArray(Completion[]::new), buffer);
         OBJECTIVE.asNullable().writeBits(this.objective == null ? null : this.objective.toArray(String[]::new), buffer);
         MODIFIER.asNullable().writeBits(this.modifiers == null ? null : this.modifiers.toArray(FinishVaultTask.ModifierRequirement[]::new), buffer);
         Adapters.UTF_8.asNullable().writeBits(this.minimumSigil, buffer);
         Adapters.INT.writeBits(this.minimumBingos, buffer);
         Adapters.INT.writeBits(this.boardWidth, buffer);
         Adapters.INT.writeBits(this.boardHeight, buffer);
         Adapters.BOOLEAN.writeBits(this.blackout, buffer);
         Adapters.INT.writeBits(this.maximumTrialTicks, buffer);
      }

      @Override
      public void readBits(BitBuffer buffer) {
         super.readBits(buffer);
         // An absent completion array becomes an empty set, not null.
         this.completion = Arrays.stream(COMPLETION.readBits(buffer).orElse(new Completion[0])).collect(Collectors.toSet());
         this.objective = OBJECTIVE.asNullable().readBits(buffer).map(arr -> Arrays.stream(arr).collect(Collectors.toSet())).orElse(null);
         this.modifiers = MODIFIER.asNullable().readBits(buffer).map(arr -> Arrays.stream(arr).collect(Collectors.toSet())).orElse(null);
         // When a nullable or numeric read comes back absent, the field falls back to the same
         // default as the no-argument constructor.
         this.minimumSigil = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
         this.minimumBingos = Adapters.INT.readBits(buffer).orElse(0);
         this.boardWidth = Adapters.INT.readBits(buffer).orElse(0);
         this.boardHeight = Adapters.INT.readBits(buffer).orElse(0);
         this.blackout = Adapters.BOOLEAN.readBits(buffer).orElse(false);
         this.maximumTrialTicks = Adapters.INT.readBits(buffer).orElse(0);
      }

      @Override
      public Optional<CompoundTag> writeNbt() {
         // The fields are added to the superclass compound. If the superclass gives no compound,
         // none of these fields are written.
         return super.writeNbt().map(nbt -> {
            COMPLETION.writeNbt(this.completion.toArray(Completion[]::new)).ifPresent(tag -> nbt.m_128365_("completion", tag));
            // A null set is passed through the nullable adapter, so a tag is stored under the key
            // only if that adapter produces one.
            OBJECTIVE.asNullable().writeNbt(this.objective == null ? null : this.objective.toArray(String[]::new)).ifPresent(tag -> nbt.m_128365_("objective", tag));
            MODIFIER.asNullable().writeNbt(this.modifiers == null ? null : this.modifiers.toArray(FinishVaultTask.ModifierRequirement[]::new))
               .ifPresent(tag -> nbt.m_128365_("modifiers", tag));
            Adapters.UTF_8.asNullable().writeNbt(this.minimumSigil).ifPresent(tag -> nbt.m_128365_("minimumSigil", tag));
            Adapters.INT.writeNbt(this.minimumBingos).ifPresent(tag -> nbt.m_128365_("minimumBingos", tag));
            Adapters.INT.writeNbt(this.boardWidth).ifPresent(tag -> nbt.m_128365_("boardWidth", tag));
            Adapters.INT.writeNbt(this.boardHeight).ifPresent(tag -> nbt.m_128365_("boardHeight", tag));
            Adapters.BOOLEAN.writeNbt(this.blackout).ifPresent(tag -> nbt.m_128365_("blackout", tag));
            Adapters.INT.writeNbt(this.maximumTrialTicks).ifPresent(tag -> nbt.m_128365_("maximumTrialTicks", tag));
            return nbt;
         });
      }

      @Override
      public void readNbt(CompoundTag nbt) {
         super.readNbt(nbt);
         this.completion = Arrays.stream(COMPLETION.readNbt(nbt.m_128423_("completion")).orElse(new Completion[0]))
            .collect(Collectors.toSet());
         this.objective = OBJECTIVE.asNullable().readNbt(nbt.m_128423_("objective")).map(arr -> Arrays.stream(arr).collect(Collectors.toSet())).orElse(null);
         this.modifiers = MODIFIER.asNullable().readNbt(nbt.m_128423_("modifiers")).map(arr -> Arrays.stream(arr).collect(Collectors.toSet())).orElse(null);
         this.minimumSigil = Adapters.UTF_8.asNullable().readNbt(nbt.m_128423_("minimumSigil")).orElse(null);
         this.minimumBingos = Adapters.INT.readNbt(nbt.m_128423_("minimumBingos")).orElse(0);
         this.boardWidth = Adapters.INT.readNbt(nbt.m_128423_("boardWidth")).orElse(0);
         this.boardHeight = Adapters.INT.readNbt(nbt.m_128423_("boardHeight")).orElse(0);
         this.blackout = Adapters.BOOLEAN.readNbt(nbt.m_128423_("blackout")).orElse(false);
         this.maximumTrialTicks = Adapters.INT.readNbt(nbt.m_128423_("maximumTrialTicks")).orElse(0);
      }

      @Override
      public Optional<JsonObject> writeJson() {
         // Uses the same keys as the NBT form, added onto the superclass JSON object.
         return super.writeJson().map(json -> {
            COMPLETION.writeJson(this.completion.toArray(Completion[]::new)).ifPresent(tag -> json.add("completion", tag));
            OBJECTIVE.asNullable().writeJson(this.objective == null ? null : this.objective.toArray(String[]::new)).ifPresent(tag -> json.add("objective", tag));
            MODIFIER.asNullable().writeJson(this.modifiers == null ? null : this.modifiers.toArray(FinishVaultTask.ModifierRequirement[]::new))
               .ifPresent(tag -> json.add("modifiers", tag));
            Adapters.UTF_8.asNullable().writeJson(this.minimumSigil).ifPresent(tag -> json.add("minimumSigil", tag));
            Adapters.INT.writeJson(this.minimumBingos).ifPresent(tag -> json.add("minimumBingos", tag));
            Adapters.INT.writeJson(this.boardWidth).ifPresent(tag -> json.add("boardWidth", tag));
            Adapters.INT.writeJson(this.boardHeight).ifPresent(tag -> json.add("boardHeight", tag));
            Adapters.BOOLEAN.writeJson(this.blackout).ifPresent(tag -> json.add("blackout", tag));
            Adapters.INT.writeJson(this.maximumTrialTicks).ifPresent(tag -> json.add("maximumTrialTicks", tag));
            return json;
         });
      }

      @Override
      public void readJson(JsonObject json) {
         // A missing key gives the same defaults as readNbt and readBits.
         super.readJson(json);
         this.completion = Arrays.stream(COMPLETION.readJson(json.get("completion")).orElse(new Completion[0])).collect(Collectors.toSet());
         this.objective = OBJECTIVE.asNullable()
            .readJson(json.get("objective"))
            .map(arr -> Arrays.stream(arr).collect(Collectors.toSet()))
            .orElse(null);
         this.modifiers = MODIFIER.asNullable().readJson(json.get("modifiers")).map(arr -> Arrays.stream(arr).collect(Collectors.toSet())).orElse(null);
         this.minimumSigil = Adapters.UTF_8.asNullable().readJson(json.get("minimumSigil")).orElse(null);
         this.minimumBingos = Adapters.INT.readJson(json.get("minimumBingos")).orElse(0);
         this.boardWidth = Adapters.INT.readJson(json.get("boardWidth")).orElse(0);
         this.boardHeight = Adapters.INT.readJson(json.get("boardHeight")).orElse(0);
         this.blackout = Adapters.BOOLEAN.readJson(json.get("blackout")).orElse(false);
         this.maximumTrialTicks = Adapters.INT.readJson(json.get("maximumTrialTicks")).orElse(0);
      }
   }

   /**
    * A single modifier condition: the number of vault entries with this id must satisfy the
    * predicate against count.
    */
   public static class ModifierRequirement {
      private static final EnumAdapter<TaskCounterPredicate> PREDICATE = Adapters.ofEnum(TaskCounterPredicate.class, EnumAdapter.Mode.NAME);
      private final ResourceLocation id;
      private final int count;
      private final TaskCounterPredicate predicate;

      public ModifierRequirement(ResourceLocation id, int count, TaskCounterPredicate predicate) {
         this.id = id;
         this.count = count;
         this.predicate = predicate;
      }

      /**
       * The predicate receives the current count first, the target second, and the INT counter
       * group.
       */
      public boolean matches(int currentCount) {
         return this.predicate.test(currentCount, this.count, TaskCounter.Group.INT);
      }

      /**
       * Serializes a ModifierRequirement for Config's MODIFIER array.
       */
      private static class Adapter implements ISimpleAdapter<ModifierRequirement, Tag, JsonElement> {
         public void writeBits(FinishVaultTask.ModifierRequirement value, BitBuffer buffer) {
            Adapters.IDENTIFIER.writeBits(value.id, buffer);
            // Bits use a segmented 7-bit integer, while NBT and JSON use the plain INT adapter.
            Adapters.INT_SEGMENTED_7.writeBits(value.count, buffer);
            FinishVaultTask.ModifierRequirement.PREDICATE.writeBits(value.predicate, buffer);
         }

         public Optional<FinishVaultTask.ModifierRequirement> readBits(BitBuffer buffer) {
            Optional<ResourceLocation> id = Adapters.IDENTIFIER.readBits(buffer);
            Optional<Integer> count = Adapters.INT_SEGMENTED_7.readBits(buffer);
            // All three parts are read even when an earlier one is empty, which keeps the buffer
            // position consistent.
            Optional<TaskCounterPredicate> predicate = FinishVaultTask.ModifierRequirement.PREDICATE.readBits(buffer);
            // If any part is missing, the whole requirement reads as empty.
            return id.isEmpty() || count.isEmpty() || predicate.isEmpty()
               ? Optional.empty()
               : Optional.of(new FinishVaultTask.ModifierRequirement(id.get(), count.get(), predicate.get()));
         }

         public Optional<Tag> writeNbt(FinishVaultTask.ModifierRequirement value) {
            CompoundTag nbt = new CompoundTag();
            Adapters.IDENTIFIER.writeNbt(value.id).ifPresent(tag -> nbt.m_128365_("id", tag));
            Adapters.INT.writeNbt(value.count).ifPresent(tag -> nbt.m_128365_("count", tag));
            FinishVaultTask.ModifierRequirement.PREDICATE.writeNbt(value.predicate).ifPresent(tag -> nbt.m_128365_("predicate", tag));
            return Optional.of(nbt);
         }

         public Optional<FinishVaultTask.ModifierRequirement> readNbt(Tag nbt) {
            if (nbt instanceof CompoundTag compound) {
               Optional<ResourceLocation> id = Adapters.IDENTIFIER.readNbt(compound.m_128423_("id"));
               Optional<Integer> count = Adapters.INT.readNbt(compound.m_128423_("count"));
               // In NBT and JSON a missing predicate defaults to EQUAL, but the bit form has no
               // default.
               TaskCounterPredicate predicate = FinishVaultTask.ModifierRequirement.PREDICATE
                  .readNbt(compound.m_128423_("predicate"))
                  .orElse(TaskCounterPredicate.EQUAL);
               // A missing id or count drops the requirement.
               return id.isEmpty() || count.isEmpty()
                  ? Optional.empty()
                  : Optional.of(new FinishVaultTask.ModifierRequirement(id.get(), count.get(), predicate));
            } else {
               // Any tag that is not a compound reads as empty.
               return Optional.empty();
            }
         }

         public Optional<JsonElement> writeJson(FinishVaultTask.ModifierRequirement value) {
            JsonObject json = new JsonObject();
            Adapters.IDENTIFIER.writeJson(value.id).ifPresent(element -> json.add("id", element));
            Adapters.INT.writeJson(value.count).ifPresent(element -> json.add("count", element));
            FinishVaultTask.ModifierRequirement.PREDICATE.writeJson(value.predicate).ifPresent(element -> json.add("predicate", element));
            return Optional.of(json);
         }

         /**
          * Mirrors readNbt: needs an object with an id and a count, and the predicate defaults to
          * EQUAL.
          */
         public Optional<FinishVaultTask.ModifierRequirement> readJson(JsonElement json) {
            if (json instanceof JsonObject object) {
               Optional<ResourceLocation> id = Adapters.IDENTIFIER.readJson(object.get("id"));
               Optional<Integer> count = Adapters.INT.readJson(object.get("count"));
               TaskCounterPredicate predicate = FinishVaultTask.ModifierRequirement.PREDICATE
                  .readJson(object.get("predicate"))
                  .orElse(TaskCounterPredicate.EQUAL);
               return id.isEmpty() || count.isEmpty()
                  ? Optional.empty()
                  : Optional.of(new FinishVaultTask.ModifierRequirement(id.get(), count.get(), predicate));
            } else {
               return Optional.empty();
            }
         }
      }
   }
}
