/*
 * Adds progress from GREED_RUSH_PROGRESS events to an integer counter for the players this task
 * tracks. An event counts only if it passes all of these checks: the parent gate; belonging to the
 * context's vault, when the context has one; coming from a player the EntityTaskSource matches;
 * having an activity that matchesActivity accepts for the configured activity; and reporting at
 * least minimumBars bars. An event that passes adds its own amount to the counter. Config stores
 * the required activity through an enum adapter, together with the bar threshold.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.GreedRushProgressEvent;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.source.TaskSource;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class GreedRushTask extends ProgressConfiguredTask<Integer, GreedRushTask.Config> {
   /**
    * Config starts with a null activity and minimumBars 0, so it matches no event that reports a
    * non-null activity.
    */
   public GreedRushTask() {
      super(new GreedRushTask.Config(), TaskCounter.Adapter.INT);
   }

   @Override
   public void onAttach(TaskContext context) {
      CommonEvents.GREED_RUSH_PROGRESS.register(this, event -> {
         if (this.parent == null || this.parent.hasActiveChildren()) {
            // A context with no vault accepts events from every vault; otherwise the event's vault
            // must be the same object as the context's vault.
            if (context.getVault() == null || context.getVault() == event.vault()) {
               TaskSource taskSource = context.getSource();
               if (taskSource instanceof EntityTaskSource source) {
                  if (source.matches(event.playerId())) {
                     GreedRushProgressEvent.Activity required = this.getConfig().activity;
                     if (!matchesActivity(required, event.activity())) {
                        return;
                     }

                     // The threshold is inclusive: with minimumBars 2, an event reporting 2 or
                     // more bars counts, and one reporting 1 does not.
                     if (event.bars() < this.getConfig().minimumBars) {
                        return;
                     }

                     // Adds the event's own amount rather than 1, so one event can advance
                     // progress by several units.
                     this.counter.onAdd(event.amount(), context);
                     return;
                  }
               }
            }
         }
      });
      super.onAttach(context);
   }

   // KEEPER_TRIAL matches either keeper trial; TRIAL matches keeper, raid and boss trials.
   public static boolean matchesActivity(GreedRushProgressEvent.Activity required, GreedRushProgressEvent.Activity actual) {
      // An exact match always succeeds, including when both values are null.
      if (required == actual) {
         return true;
      } else {
         boolean keeper = actual == GreedRushProgressEvent.Activity.TIMEKEEPER_TRIAL || actual == GreedRushProgressEvent.Activity.HOARDKEEPER_TRIAL;
         // Apart from an exact match, only the two group values widen the check. For example,
         // required TRIAL with actual RAID_TRIAL returns true, required KEEPER_TRIAL with actual
         // RAID_TRIAL returns false, and required RAID_TRIAL never matches BOSS_TRIAL.
         return required == GreedRushProgressEvent.Activity.KEEPER_TRIAL && keeper
            ? true
            : required == GreedRushProgressEvent.Activity.TRIAL
               && (
                  keeper
                     || actual == GreedRushProgressEvent.Activity.RAID_TRIAL
                     || actual == GreedRushProgressEvent.Activity.BOSS_TRIAL
               );
      }
   }

   public static class Config extends ConfiguredTask.Config {
      /**
       * One shared adapter encodes the activity in all three formats.
       */
      private static final EnumAdapter<GreedRushProgressEvent.Activity> ACTIVITY = Adapters.ofEnum(
         GreedRushProgressEvent.Activity.class, EnumAdapter.Mode.NAME
      );
      private GreedRushProgressEvent.Activity activity;
      private int minimumBars;

      @Override
      public void writeBits(BitBuffer buffer) {
         super.writeBits(buffer);
         ACTIVITY.writeBits(this.activity, buffer);
         Adapters.INT.writeBits(this.minimumBars, buffer);
      }

      @Override
      public void readBits(BitBuffer buffer) {
         super.readBits(buffer);
         // The activity is required in every format, because each reader uses orElseThrow;
         // minimumBars falls back to 0 in the bit and JSON reads.
         this.activity = ACTIVITY.readBits(buffer).orElseThrow();
         this.minimumBars = Adapters.INT.readBits(buffer).orElse(0);
      }

      @Override
      public Optional<CompoundTag> writeNbt() {
         return super.writeNbt().map(nbt -> {
            ACTIVITY.writeNbt(this.activity).ifPresent(tag -> nbt.m_128365_("activity", tag));
            // minimumBars is written directly as an int under its key here, not through
            // Adapters.INT as in the bit and JSON paths.
            nbt.m_128405_("minimumBars", this.minimumBars);
            return nbt;
         });
      }

      @Override
      public void readNbt(CompoundTag nbt) {
         super.readNbt(nbt);
         this.activity = ACTIVITY.readNbt(nbt.m_128423_("activity")).orElseThrow();
         this.minimumBars = nbt.m_128451_("minimumBars");
      }

      @Override
      public Optional<JsonObject> writeJson() {
         return super.writeJson().map(json -> {
            ACTIVITY.writeJson(this.activity).ifPresent(value -> json.add("activity", value));
            json.addProperty("minimumBars", this.minimumBars);
            return json;
         });
      }

      @Override
      public void readJson(JsonObject json) {
         super.readJson(json);
         this.activity = ACTIVITY.readJson(json.get("activity")).orElseThrow();
         this.minimumBars = Adapters.INT.readJson(json.get("minimumBars")).orElse(0);
      }
   }
}
