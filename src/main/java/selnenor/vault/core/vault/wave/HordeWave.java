/*
 * Runs one horde wave. A queue of Spawn entries is released through open gates at a rate set by
 * Settings. Every spawned mob rises out of the ground before it is let go, and live mobs are
 * tracked by UUID until they die or stay missing too long. A Host creates the mobs, receives
 * callbacks and lists the players to target. Callers call start with a roster, then tick once per
 * server tick, and report deaths through onDeath. write and read persist the queue, counters,
 * tracked mobs and pending spawns as NBT.
 */
package selnenor.vault.core.vault.wave;

import selnenor.vault.core.random.RandomSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class HordeWave {
   /**
    * Bit flags combined in Spawn.flags and tested with Spawn.is; in this class WARLORD mobs never
    * enrage and ANCHORED mobs skip the stuck check.
    */
   public static final int WARLORD = 1;
   public static final int CHAMPION = 2;
   public static final int SMALL = 4;
   public static final int ANCHORED = 8;
   public static final int RISEN = 16;
   /**
    * The methods below use these values as inline literals: a check every 20 ticks, and 40 missing
    * ticks before a mob counts as killed.
    */
   private static final int CHECK_INTERVAL_TICKS = 20;
   private static final int MISSING_TICKS_COUNTED_AS_KILLED = 40;
   private static final double STILL_BLOCKS_PER_SECOND = 0.5;
   private static final double TARGET_TOO_FAR = 24.0;
   private static final double SPAWN_SPREAD = 1.8;
   private static final double BELOW_FLOOR_LIMIT = 4.0;
   private static final String QUEUE = "queue";
   private static final String NEXT = "next";
   private static final String ROSTER = "roster";
   private static final String KILLED = "killed";
   private static final String CREDIT = "credit";
   private static final String CURSOR = "cursor";
   private static final String TRACKED = "tracked";
   private static final String PENDING = "pending";
   /**
    * Entries stay in the list after spawning; next marks the first unspawned entry, so the whole
    * roster is still saved by write.
    */
   private final List<HordeWave.Spawn> queue = new ArrayList();
   /**
    * Insertion order means tickRisers, checkTracked and write visit mobs in the order they were
    * added.
    */
   private final Map<UUID, HordeWave.Tracked> tracked = new LinkedHashMap();
   /**
    * Delayed spawns added by addToRoster; tickPending counts them down.
    */
   private final List<HordeWave.Pending> pending = new ArrayList();
   private int next;
   /**
    * Total mobs expected this wave: addToRoster and addRisingMob raise it, and a queued spawn that
    * fails to create a mob lowers it.
    */
   private int roster;
   private int killed;
   /**
    * Fractional spawn allowance that builds up each tick in tickSpawning.
    */
   private float credit;
   private int gateCursor;
   /**
    * Not written by write, so after read the 20-tick check cycle restarts from zero.
    */
   private int tickCounter;

   /**
    * Resets the wave state but keeps gateCursor and tickCounter, so gate rotation carries over
    * between waves.
    */
   public void start(List<HordeWave.Spawn> roster) {
      this.queue.clear();
      this.queue.addAll(roster);
      this.tracked.clear();
      this.pending.clear();
      this.next = 0;
      this.roster = roster.size();
      this.killed = 0;
      this.credit = 0.0F;
   }

   public int roster() {
      return this.roster;
   }

   public int killed() {
      return this.killed;
   }

   public int alive() {
      return this.tracked.size();
   }

   public int coming() {
      // Example: queue of 10, next at 4 and 2 pending gives 8.
      return this.queue.size() - this.next + this.pending.size();
   }

   public boolean isQueueExhausted() {
      return this.next >= this.queue.size();
   }

   public boolean isCleared() {
      // A mob that vanished without a death event still blocks clearing until checkTracked's
      // missing timer drops it.
      return this.isQueueExhausted() && this.tracked.isEmpty() && this.pending.isEmpty();
   }

   public boolean isTracked(Entity entity) {
      return this.tracked.containsKey(entity.m_142081_());
   }

   /**
    * Counts toward the roster at once. The mob is only created later by tickPending at position
    * at; a delay of 1 or less spawns on the next tick.
    */
   public void addToRoster(HordeWave.Spawn spawn, Vec3 at, int delayTicks) {
      this.roster++;
      this.pending.add(new HordeWave.Pending(spawn, at, delayTicks));
   }

   /**
    * The caller has already created the mob, so it is tracked immediately and rises to standAt
    * over riseTicks.
    */
   public void addRisingMob(
      ServerLevel level, HordeWave.Host host, HordeWave.Spawn spawn, Mob mob, Vec3 standAt, int riseTicks
   ) {
      this.roster++;
      this.addRiser(level, host, spawn, mob, standAt.f_82479_, standAt.f_82480_, standAt.f_82481_, riseTicks);
   }

   /**
    * Only tracked mobs count as kills, so the caller can pass any entity. Removing the entry here
    * also stops checkTracked from counting the same mob again as missing.
    */
   public Optional<HordeWave.Spawn> onDeath(LivingEntity entity) {
      HordeWave.Tracked removed = this.tracked.remove(entity.m_142081_());
      if (removed == null) {
         return Optional.empty();
      } else {
         this.killed++;
         return Optional.of(removed.spawn);
      }
   }

   /**
    * Pending spawns go first, then queued spawns, then risers, so a mob added this tick already
    * takes one rise step. Every 20th call also checks tracked mobs and sends relocations to the
    * open gates, or to all gates when none are open.
    */
   public void tick(
      ServerLevel level,
      HordeWave.Host host,
      HordeWave.Settings settings,
      List<BlockPos> openGates,
      List<BlockPos> allGates,
      RandomSource random
   ) {
      this.tickPending(level, host, settings);
      this.tickSpawning(level, host, settings, openGates, random);
      this.tickRisers(level);
      if (++this.tickCounter % 20 == 0) {
         this.checkTracked(level, host, settings, openGates.isEmpty() ? allGates : openGates, random);
      }
   }

   /**
    * Records cannot change, so each countdown replaces its entry. Example: ticksLeft 3 becomes 2,
    * then 1, and spawns on the third call. Due entries are gathered first and spawned after the
    * loop.
    */
   private void tickPending(ServerLevel level, HordeWave.Host host, HordeWave.Settings settings) {
      if (!this.pending.isEmpty()) {
         List<HordeWave.Pending> due = new ArrayList();

         for (int index = 0; index < this.pending.size(); index++) {
            HordeWave.Pending entry = this.pending.get(index);
            if (entry.ticksLeft() <= 1) {
               due.add(entry);
               // Stepping index back after the removal keeps the loop from skipping the entry that
               // moved into this slot.
               this.pending.remove(index--);
            } else {
               this.pending.set(index, new HordeWave.Pending(entry.spawn(), entry.at(), entry.ticksLeft() - 1));
            }
         }

         for (HordeWave.Pending entry : due) {
            if (!this.spawnRising(level, host, entry.spawn(), entry.at().f_82479_, entry.at().f_82480_, entry.at().f_82481_, settings.riseTicks())) {
               this.roster--;
            }
         }
      }
   }

   /**
    * Credit grows by spawnsPerSecond / 20 per tick. Example: 2 per second with burst 3 adds 0.1
    * per tick, so after about 30 ticks one group of 3 leaves a gate and credit drops back near 0.
    * Nothing accrues while the queue is exhausted or no gate is open.
    */
   private void tickSpawning(
      ServerLevel level, HordeWave.Host host, HordeWave.Settings settings, List<BlockPos> openGates, RandomSource random
   ) {
      if (!this.isQueueExhausted() && !openGates.isEmpty()) {
         int burst = Math.max(1, settings.burst());
         this.credit = this.credit + settings.spawnsPerSecond() / 20.0F;

         // Each full burst of credit spawns a group at the next gate in rotation.
         while (this.credit >= burst && this.tracked.size() < settings.aliveCap() && !this.isQueueExhausted()) {
            // floorMod keeps the index in range even if the cursor overflows. The cursor advances
            // once per group, so consecutive groups rotate across gates.
            BlockPos gate = openGates.get(Math.floorMod(this.gateCursor++, openGates.size()));

            // The group can be cut short by the alive cap or an empty queue, but a full burst of
            // credit is still spent.
            for (int index = 0; index < burst && !this.isQueueExhausted() && this.tracked.size() < settings.aliveCap(); index++) {
               HordeWave.Spawn spawn = this.queue.get(this.next++);
               if (!this.spawnOnGate(level, host, spawn, gate, settings, random)) {
                  // The queue entry is used up either way; lowering roster keeps the expected
                  // total in line with mobs that actually exist.
                  this.roster--;
               }
            }

            this.credit = this.credit - burst;
         }

         // While at the cap, credit is held to one burst so a large backlog cannot pour out at
         // once when slots free up.
         if (this.tracked.size() >= settings.aliveCap()) {
            this.credit = Math.min(this.credit, (float)burst);
         }
      }
   }

   /**
    * Mobs are placed above the gate block's centre, spread no further than keeps their width
    * inside the gate. Example: half-width 1.5 and mob width 0.6 give 1.5 - 0.3 = 1.2, and 1.8 is
    * the upper limit. A mob wider than the gate gets no spread.
    */
   private boolean spawnOnGate(
      ServerLevel level, HordeWave.Host host, HordeWave.Spawn spawn, BlockPos gate, HordeWave.Settings settings, RandomSource random
   ) {
      Optional<Mob> created = host.createMob(level, spawn);
      if (created.isEmpty()) {
         return false;
      } else {
         Mob mob = created.get();
         double maxSpread = Math.max(0.0, Math.min(1.8, settings.gateHalfWidth() - mob.m_20205_() / 2.0));
         Vec3 at = SpawnPlacement.spreadAround(
            level, mob, new Vec3(gate.m_123341_() + 0.5, gate.m_123342_() + 1.0, gate.m_123343_() + 0.5), maxSpread, random
         );
         this.addRiser(level, host, spawn, mob, at.f_82479_, at.f_82480_, at.f_82481_, settings.riseTicks());
         return true;
      }
   }

   /**
    * Unlike spawnOnGate, the mob is placed exactly at the given position with no spread.
    */
   private boolean spawnRising(ServerLevel level, HordeWave.Host host, HordeWave.Spawn spawn, double x, double standY, double z, int riseTicks) {
      Optional<Mob> created = host.createMob(level, spawn);
      if (created.isEmpty()) {
         return false;
      } else {
         this.addRiser(level, host, spawn, created.get(), x, standY, z, riseTicks);
         return true;
      }
   }

   /**
    * riseTotal is at least 1, so every entry rises for at least one tick and tickRisers always
    * releases it. onMobAdded runs before the entry is stored, so isTracked is still false for the
    * mob during that callback.
    */
   private void addRiser(
      ServerLevel level, HordeWave.Host host, HordeWave.Spawn spawn, Mob mob, double x, double standY, double z, int riseTicks
   ) {
      HordeWave.Tracked entry = new HordeWave.Tracked(spawn);
      entry.riseTotal = Math.max(1, riseTicks);
      entry.riseTicksLeft = entry.riseTotal;
      entry.riseToY = standY;
      // The mob starts one body height below its standing spot and rises into place.
      entry.riseFromY = standY - mob.m_20206_();
      mob.m_7678_(x, entry.riseFromY, z, level.f_46441_.nextFloat() * 360.0F, 0.0F);
      MobRise.hold(mob, true);
      mob.m_21530_();
      level.m_7967_(mob);
      host.onMobAdded(level, mob, spawn);
      this.tracked.put(mob.m_142081_(), entry);
   }

   /**
    * Every tracked entry ages each tick, even when its mob is not loaded, and only loaded mobs
    * advance their rise. The final step snaps the mob exactly to riseToY and releases the hold;
    * earlier steps renew the hold each tick.
    */
   private void tickRisers(ServerLevel level) {
      for (Map.Entry<UUID, HordeWave.Tracked> each : this.tracked.entrySet()) {
         HordeWave.Tracked entry = each.getValue();
         entry.aliveTicks++;
         if (entry.riseTicksLeft > 0 && level.m_8791_(each.getKey()) instanceof Mob mob) {
            entry.riseTicksLeft--;
            mob.m_6034_(
               mob.m_20185_(),
               MobRise.heightAt(entry.riseFromY, entry.riseToY, entry.riseTicksLeft, entry.riseTotal),
               mob.m_20189_()
            );
            if (entry.riseTicksLeft == 0) {
               MobRise.hold(mob, false);
               mob.m_6034_(mob.m_20185_(), entry.riseToY, mob.m_20189_());
            } else {
               MobRise.hold(mob, true);
            }
         }
      }
   }

   public boolean isRising(Entity entity) {
      HordeWave.Tracked entry = this.tracked.get(entity.m_142081_());
      return entry != null && entry.riseTicksLeft > 0;
   }

   /**
    * Runs every 20 ticks. Any mob that is found and alive resets its missing count; rising mobs
    * are left alone. A mob outside the arena, or stuck unless ANCHORED, is relocated. Otherwise it
    * gets the nearest player if it has no live target, and enrages once when aliveTicks reaches
    * enrageAfterTicks, where 0 disables this and WARLORD mobs never enrage.
    */
   private void checkTracked(
      ServerLevel level, HordeWave.Host host, HordeWave.Settings settings, List<BlockPos> relocateTo, RandomSource random
   ) {
      List<ServerPlayer> targets = host.targets();
      Iterator<Map.Entry<UUID, HordeWave.Tracked>> iterator = this.tracked.entrySet().iterator();

      while (iterator.hasNext()) {
         Map.Entry<UUID, HordeWave.Tracked> each = iterator.next();
         HordeWave.Tracked entry = each.getValue();
         Entity found = level.m_8791_(each.getKey());
         if (found instanceof Mob mob && mob.m_6084_()) {
            entry.missingTicks = 0;
            if (entry.riseTicksLeft <= 0) {
               if (!this.isOutside(mob, settings) && (entry.spawn.is(8) || !this.isStuck(mob, entry, settings))) {
                  if (mob.m_5448_() == null || !mob.m_5448_().m_6084_()) {
                     nearest(mob, targets).ifPresent(mob::m_6710_);
                  }

                  if (!entry.enraged
                     && settings.enrageAfterTicks() > 0
                     && entry.aliveTicks >= settings.enrageAfterTicks()
                     && !entry.spawn.is(1)) {
                     entry.enraged = true;
                     host.onMobEnraged(level, mob);
                  }
               } else {
                  this.relocate(mob, entry, relocateTo, settings, random);
               }
            }
         } else {
            // Mobs missing from the level for long enough count as killed.
            entry.missingTicks += 20;
            if (entry.missingTicks >= 40) {
               iterator.remove();
               this.killed++;
            }
         }
      }
   }

   /**
    * Example: leash radius 20 flags mobs more than 21 blocks from the centre horizontally, or more
    * than 4 blocks below floorY.
    */
   private boolean isOutside(Mob mob, HordeWave.Settings settings) {
      double dx = mob.m_20185_() - settings.centreX();
      double dz = mob.m_20189_() - settings.centreZ();
      return Math.sqrt(dx * dx + dz * dz) > settings.leashRadius() + 1.0 || mob.m_20186_() < settings.floorY() - 4.0;
   }

   /**
    * Runs once per check, so stillSeconds counts 20-tick checks in which the mob moved less than
    * 0.5 blocks. A still mob counts as stuck only when it has no target or its target is more than
    * 24 blocks away. It is not called for mobs already outside or ANCHORED, so their counters do
    * not advance.
    */
   private boolean isStuck(Mob mob, HordeWave.Tracked entry, HordeWave.Settings settings) {
      Vec3 now = mob.m_20182_();
      if (entry.lastCheckPos != null && entry.lastCheckPos.m_82554_(now) < 0.5) {
         entry.stillSeconds++;
      } else {
         entry.stillSeconds = 0;
      }

      entry.lastCheckPos = now;
      if (entry.stillSeconds < settings.stuckSeconds()) {
         return false;
      } else {
         LivingEntity target = mob.m_5448_();
         return target == null || target.m_20270_(mob) > 24.0;
      }
   }

   /**
    * Does nothing when no gate is given. Otherwise it drops the mob below a random gate and
    * restarts a full rise, with stuck tracking reset so the new spot gets a fresh count.
    */
   private void relocate(
      Mob mob, HordeWave.Tracked entry, List<BlockPos> relocateTo, HordeWave.Settings settings, RandomSource random
   ) {
      if (!relocateTo.isEmpty()) {
         BlockPos gate = relocateTo.get(random.nextInt(relocateTo.size()));
         entry.stillSeconds = 0;
         entry.lastCheckPos = null;
         entry.riseTotal = Math.max(1, settings.riseTicks());
         entry.riseTicksLeft = entry.riseTotal;
         entry.riseToY = gate.m_123342_() + 1.0;
         entry.riseFromY = entry.riseToY - mob.m_20206_();
         mob.m_6021_(gate.m_123341_() + 0.5, entry.riseFromY, gate.m_123343_() + 0.5);
         mob.f_19789_ = 0.0F;
         MobRise.hold(mob, true);
      }
   }

   /**
    * Returns empty for an empty list, leaving the mob's current target unchanged.
    */
   private static Optional<ServerPlayer> nearest(Mob mob, List<ServerPlayer> targets) {
      ServerPlayer best = null;
      double bestDistance = Double.MAX_VALUE;

      for (ServerPlayer player : targets) {
         double distance = player.m_20280_(mob);
         if (distance < bestDistance) {
            bestDistance = distance;
            best = player;
         }
      }

      return Optional.ofNullable(best);
   }

   /**
    * Tracked mobs that are unloaded or dead are skipped.
    */
   public void forEachAlive(ServerLevel level, BiConsumer<Mob, HordeWave.Spawn> action) {
      for (Map.Entry<UUID, HordeWave.Tracked> each : this.tracked.entrySet()) {
         if (level.m_8791_(each.getKey()) instanceof Mob mob && mob.m_6084_()) {
            action.accept(mob, each.getValue().spawn);
         }
      }
   }

   /**
    * Setting next to the queue end marks the queue exhausted, so isCleared becomes true; roster
    * and killed are left as they were.
    */
   public void discardAll(ServerLevel level) {
      for (UUID id : this.tracked.keySet()) {
         Entity entity = level.m_8791_(id);
         if (entity != null) {
            entity.m_146870_();
         }
      }

      this.tracked.clear();
      this.pending.clear();
      this.next = this.queue.size();
   }

   /**
    * Tracked entries save rise state, age and enraged, but not missingTicks, stillSeconds or
    * lastCheckPos, so those restart after read.
    */
   public CompoundTag write() {
      CompoundTag nbt = new CompoundTag();
      ListTag queueTag = new ListTag();
      this.queue.forEach(spawn -> queueTag.add(spawn.write()));
      nbt.m_128365_("queue", queueTag);
      nbt.m_128405_("next", this.next);
      nbt.m_128405_("roster", this.roster);
      nbt.m_128405_("killed", this.killed);
      nbt.m_128350_("credit", this.credit);
      nbt.m_128405_("cursor", this.gateCursor);
      ListTag trackedTag = new ListTag();
      this.tracked.forEach((id, trackedEntry) -> {
         CompoundTag entryTag = trackedEntry.spawn.write();
         entryTag.m_128362_("id", id);
         entryTag.m_128405_("rise_left", trackedEntry.riseTicksLeft);
         entryTag.m_128405_("rise_total", trackedEntry.riseTotal);
         entryTag.m_128347_("rise_from", trackedEntry.riseFromY);
         entryTag.m_128347_("rise_to", trackedEntry.riseToY);
         entryTag.m_128405_("alive", trackedEntry.aliveTicks);
         entryTag.m_128379_("enraged", trackedEntry.enraged);
         trackedTag.add(entryTag);
      });
      nbt.m_128365_("tracked", trackedTag);
      ListTag pendingTag = new ListTag();

      for (HordeWave.Pending entry : this.pending) {
         CompoundTag each = entry.spawn().write();
         each.m_128347_("x", entry.at().f_82479_);
         each.m_128347_("y", entry.at().f_82480_);
         each.m_128347_("z", entry.at().f_82481_);
         each.m_128405_("ticks", entry.ticksLeft());
         pendingTag.add(each);
      }

      nbt.m_128365_("pending", pendingTag);
      return nbt;
   }

   /**
    * Keys that are absent read as zero, false or empty. riseTotal is clamped to at least 1, the
    * same as in addRiser.
    */
   public static HordeWave read(CompoundTag nbt) {
      HordeWave wave = new HordeWave();
      ListTag queueTag = nbt.m_128437_("queue", 10);

      for (int index = 0; index < queueTag.size(); index++) {
         wave.queue.add(HordeWave.Spawn.read(queueTag.m_128728_(index)));
      }

      wave.next = nbt.m_128451_("next");
      wave.roster = nbt.m_128451_("roster");
      wave.killed = nbt.m_128451_("killed");
      wave.credit = nbt.m_128457_("credit");
      wave.gateCursor = nbt.m_128451_("cursor");
      ListTag trackedTag = nbt.m_128437_("tracked", 10);

      for (int index = 0; index < trackedTag.size(); index++) {
         CompoundTag each = trackedTag.m_128728_(index);
         HordeWave.Tracked entry = new HordeWave.Tracked(HordeWave.Spawn.read(each));
         entry.riseTicksLeft = each.m_128451_("rise_left");
         entry.riseTotal = Math.max(1, each.m_128451_("rise_total"));
         entry.riseFromY = each.m_128459_("rise_from");
         entry.riseToY = each.m_128459_("rise_to");
         entry.aliveTicks = each.m_128451_("alive");
         entry.enraged = each.m_128471_("enraged");
         wave.tracked.put(each.m_128342_("id"), entry);
      }

      ListTag pendingTag = nbt.m_128437_("pending", 10);

      for (int index = 0; index < pendingTag.size(); index++) {
         CompoundTag each = pendingTag.m_128728_(index);
         wave.pending
            .add(new HordeWave.Pending(HordeWave.Spawn.read(each), new Vec3(each.m_128459_("x"), each.m_128459_("y"), each.m_128459_("z")), each.m_128451_("ticks")));
      }

      return wave;
   }

   /**
    * Per-mob state, changed in place by tickRisers, checkTracked and relocate.
    */
   public static final class Tracked {
      private final HordeWave.Spawn spawn;
      private int riseTicksLeft;
      private int riseTotal;
      private double riseFromY;
      private double riseToY;
      private int aliveTicks;
      private int missingTicks;
      private int stillSeconds;
      private boolean enraged;
      @Nullable
      private Vec3 lastCheckPos;

      private Tracked(HordeWave.Spawn spawn) {
         this.spawn = spawn;
      }
   }

   private record Pending(HordeWave.Spawn spawn, Vec3 at, int ticksLeft) {
   }

   /**
    * Passed in on every tick, so limits and rates can change while the wave runs.
    */
   public record Settings(
      float spawnsPerSecond,
      int burst,
      int aliveCap,
      int riseTicks,
      double centreX,
      double centreZ,
      double floorY,
      double leashRadius,
      int stuckSeconds,
      int enrageAfterTicks,
      double gateHalfWidth
   ) {
   }

   /**
    * createMob returning empty means that spawn is skipped.
    */
   public interface Host {
      Optional<Mob> createMob(ServerLevel level, HordeWave.Spawn spawn);

      void onMobAdded(ServerLevel level, Mob mob, HordeWave.Spawn spawn);

      void onMobEnraged(ServerLevel level, Mob mob);

      List<ServerPlayer> targets();
   }

   /**
    * write puts action and flags into the same tag that tracked and pending entries add their own
    * keys to.
    */
   public record Spawn(String action, int flags) {
      public boolean is(int flag) {
         return (this.flags & flag) != 0;
      }

      private CompoundTag write() {
         CompoundTag nbt = new CompoundTag();
         nbt.m_128359_("action", this.action);
         nbt.m_128405_("flags", this.flags);
         return nbt;
      }

      private static HordeWave.Spawn read(CompoundTag nbt) {
         return new HordeWave.Spawn(nbt.m_128461_("action"), nbt.m_128451_("flags"));
      }
   }
}
