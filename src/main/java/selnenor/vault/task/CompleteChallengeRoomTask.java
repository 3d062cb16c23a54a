/*
 * Counts the challenge rooms completed by the players this task tracks, and can be limited to one
 * challenge type. onAttach registers a CHALLENGE_ROOM_COMPLETE listener and then delegates to the
 * superclass. Each event that includes a UUID held by the context's EntityTaskSource, and that
 * passes matchesChallenge, adds one to the integer counter. Config holds the challenge id and
 * writes it to bit buffers, NBT and JSON after the superclass fields, then reads it back in the
 * same order.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.source.TaskSource;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class CompleteChallengeRoomTask extends ProgressConfiguredTask<Integer, CompleteChallengeRoomTask.Config> {
   /**
    * Starts from an empty Config, whose challenge id is null, so every challenge room is accepted.
    */
   public CompleteChallengeRoomTask() {
      super(new CompleteChallengeRoomTask.Config(), TaskCounter.Adapter.INT);
   }

   public CompleteChallengeRoomTask(CompleteChallengeRoomTask.Config config, TaskCounter<Integer, ?> counter) {
      super(config, counter, TaskCounter.Adapter.INT);
   }

   @Override
   public void onAttach(TaskContext context) {
      CommonEvents.CHALLENGE_ROOM_COMPLETE.register(this, event -> {
         // Events are ignored while a parent exists that has no active children; a task with no
         // parent always listens.
         if (this.parent == null || this.parent.hasActiveChildren()) {
            TaskSource taskSource = context.getSource();
            // Any source other than an EntityTaskSource never counts. The source is read when each
            // event fires, not when the listener is registered.
            if (taskSource instanceof EntityTaskSource source) {
               // One event adds at most 1, however many tracked players took part, because
               // anyMatch stops at the first player whose UUID the source holds.
               if (event.getPlayers().stream().anyMatch(p -> source.getUuids().contains(p))) {
                  if (this.matchesChallenge(event.getManager())) {
                     this.counter.onAdd(1, context);
                  }
                  return;
               }
            }
         }
      });
      super.onAttach(context);
   }

   // An empty or missing challenge id accepts any challenge room.
   private boolean matchesChallenge(ChallengeManager manager) {
      String targetId = this.getConfig().challengeId;
      if (targetId != null && !targetId.isEmpty()) {
         // A null manager becomes "", which never equals a non-empty target id. For example,
         // target "x" with a manager of type "x" matches, but target "x" with a null manager does
         // not.
         String managerId = Optional.ofNullable(manager).map(Adapters.CHALLENGE_MANAGER::getType).orElse("");
         return targetId.equals(managerId);
      } else {
         return true;
      }
   }

   public static class Config extends ConfiguredTask.Config {
      private String challengeId;

      public Config() {
      }

      public Config(String challengeId) {
         this.challengeId = challengeId;
      }

      @Override
      public void writeBits(BitBuffer buffer) {
         super.writeBits(buffer);
         // The write order, superclass fields first and then the id, must mirror readBits.
         Adapters.UTF_8.writeBits(this.challengeId, buffer);
      }

      @Override
      public void readBits(BitBuffer buffer) {
         super.readBits(buffer);
         // A missing id is read as "", which matchesChallenge treats the same as null, so any room
         // is accepted.
         this.challengeId = Adapters.UTF_8.readBits(buffer).orElse("");
      }

      @Override
      public Optional<CompoundTag> writeNbt() {
         return super.writeNbt().map(nbt -> {
            // The key is added only when the adapter yields a tag, and only if the superclass
            // produced a compound at all.
            Adapters.UTF_8.writeNbt(this.challengeId).ifPresent(tag -> nbt.m_128365_("challengeId", tag));
            return nbt;
         });
      }

      @Override
      public void readNbt(CompoundTag nbt) {
         super.readNbt(nbt);
         this.challengeId = Adapters.UTF_8.readNbt(nbt.m_128423_("challengeId")).orElse("");
      }

      @Override
      public Optional<JsonObject> writeJson() {
         return super.writeJson().map(json -> {
            Adapters.UTF_8.writeJson(this.challengeId).ifPresent(challengeId -> json.add("challengeId", challengeId));
            return json;
         });
      }

      @Override
      public void readJson(JsonObject json) {
         super.readJson(json);
         this.challengeId = Adapters.UTF_8.readJson(json.get("challengeId")).orElse("");
      }
   }
}
