/*
 * Runs one rune boss fight on top of BossFightDirector and supplies the boss-specific rotation,
 * filler, timing, animations, sounds and damage from config. Attack ids are resolved through
 * RuneBossAttacks at construction, so an unknown id in the boss config fails there. Attacks call
 * back into the host for params and per-fight cached scaling. fury is fixed for the host's
 * lifetime, which keeps the cached scales consistent.
 */
package selnenor.vault.entity.boss.rune;

import selnenor.vault.config.VaultRuneBossConfig;
import selnenor.vault.entity.boss.GolemBossEntity;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.entity.boss.fight.BossAttackParams;
import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.boss.fight.BossFightDirector;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorSoundCue;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class RuneBossFightHost extends BossFightDirector<RuneBossFightHost> {
   private static final double REACH = 3.2;
   private static final double SOUND_HEIGHT = 2.0;
   private final RuneFightBossEntity runeBoss;
   private final VaultRuneBossConfig.Boss bossConfig;
   private final double fury;
   private final double damageScale;
   private final Supplier<List<ServerPlayer>> fightPlayers;
   private final BossFightAttack<RuneBossFightHost, ?> filler;
   private final Map<String, Object> scaledByAttack = new HashMap<>();
   private int meleeCount;

   public RuneBossFightHost(
      ServerLevel level,
      RuneFightBossEntity runeBoss,
      BossArena arena,
      VaultRuneBossConfig.Boss bossConfig,
      double fury,
      Supplier<List<ServerPlayer>> fightPlayers
   ) {
      // The rotation is resolved from config ids inside the super() call, before any field is set,
      // which is why rotationOf is static.
      super(level, runeBoss, arena, rotationOf(bossConfig), ModConfigs.RUNE_BOSS.getFirstAttackTicks());
      this.runeBoss = runeBoss;
      this.bossConfig = bossConfig;
      this.fury = fury;
      this.fightPlayers = fightPlayers;
      this.filler = RuneBossAttacks.require(bossConfig.getFiller());
      // With attack damage 12, reference 8, 5 percent per fury and fury 4, furyDamage is 1.2 and
      // damageScale is 1.5 × 1.2 = 1.8.
      double furyDamage = 1.0 + ModConfigs.RUNE_BOSS.getDamagePercentPerFury() / 100.0 * fury;
      double attackDamage = runeBoss.m_21133_(Attributes.f_22281_);
      this.damageScale = attackDamage / ModConfigs.RUNE_BOSS.getReferenceAttackDamage() * furyDamage;
      // Both golem hands are set visible at the start of the fight; BoulderThrow hides one on each
      // release.
      if (runeBoss instanceof GolemBossEntity golem) {
         golem.showHand(true, true);
         golem.showHand(false, true);
      }
   }

   private static List<BossFightAttack<RuneBossFightHost, ?>> rotationOf(VaultRuneBossConfig.Boss bossConfig) {
      List<BossFightAttack<RuneBossFightHost, ?>> rotation = new ArrayList<>();

      for (String attackId : bossConfig.getRotation()) {
         rotation.add(RuneBossAttacks.require(attackId));
      }

      return rotation;
   }

   @Override
   public void tick() {
      super.tick();
      // Curtain damage is applied after the director's own tick, on every tick.
      this.tickCurtainDamage(ModConfigs.RUNE_BOSS.getCurtainDamagePercentPerSecond(), "Rune Curtain");
   }

   /**
    * Each call builds a new params object; scaled() builds one only the first time an id is seen.
    */
   public BossAttackParams params(String attackId) {
      return new BossAttackParams(attackId, ModConfigs.RUNE_BOSS.getAttackParams(attackId));
   }

   public <V> V scaled(String attackId, Function<BossAttackParams, V> computer) {
      // Results are cached by attack id for this host's lifetime. The computer runs once, and
      // later calls return the stored value cast to V, so a given id must always be used with the
      // same result type.
      return (V)this.scaledByAttack.computeIfAbsent(attackId, id -> computer.apply(this.params(id)));
   }

   public <V> V scaledByModel(
      String attackId,
      List<String> knobs,
      List<String> yieldingKnobs,
      Function<BossAttackParams, RuneFuryScaling.Model<V>> model
   ) {
      // Passes the host's fixed fury plus the config's full-scaling fury, dodge rule and arena
      // radius, along with the knob lists. The model is built from the same params the scaler
      // receives.
      return this.scaled(
         attackId,
         params -> RuneFuryScaling.scale(
            params,
            this.fury,
            ModConfigs.RUNE_BOSS.getFullScalingFury(),
            ModConfigs.RUNE_BOSS.getDodgeRule(),
            ModConfigs.RUNE_BOSS.getArenaRadius(),
            knobs,
            yieldingKnobs,
            model.apply(params)
         )
      );
   }

   public double getFury() {
      return this.fury;
   }

   public double meleeSpot() {
      return ModConfigs.RUNE_BOSS.getDodgeRule().getMeleeSpotBlocks();
   }

   public RuneFightBossEntity getRuneBoss() {
      return this.runeBoss;
   }

   public int nextMeleeCount() {
      // The counter is pre-incremented, so the first call returns 1.
      return ++this.meleeCount;
   }

   public void sound(RuneBossSoundCue cue) {
      // Boss-centred cues play at the boss position with y argument 2.0.
      this.playSound(cue, this.bossX(), 2.0, this.bossZ());
   }

   public void sound(RuneBossSoundCue cue, double x, double z) {
      this.playSound(cue, x, 2.0, z);
   }

   @Override
   protected RuneBossFightHost self() {
      return this;
   }

   @Override
   protected BossFightAttack<RuneBossFightHost, ?> filler() {
      return this.filler;
   }

   @Override
   protected double reach() {
      return 3.2;
   }

   @Override
   protected double chaseBlocksPerSecond() {
      return this.bossConfig.getBossSpeedBlocksPerSecond();
   }

   @Override
   protected int calmTicks() {
      return this.bossConfig.getCalmTicksBetweenAttacks();
   }

   @Override
   protected int rotationGapTicks() {
      return this.bossConfig.getRotationGapTicks();
   }

   @Override
   protected String walkAnimation() {
      return "Walk";
   }

   @Override
   protected String idleAnimation() {
      return "idle";
   }

   @Override
   protected void applyAnimation(String name, double speed) {
      this.runeBoss.playFightAnimation(name, speed);
   }

   @Override
   public List<ServerPlayer> getHittablePlayers() {
      List<ServerPlayer> players = new ArrayList<>();

      for (ServerPlayer player : this.fightPlayers.get()) {
         // Keeps only players for which m_6084_ holds and m_5833_ does not, and whose f_19853_ is
         // this host's level. A new list is built on each call.
         if (player.m_6084_() && !player.m_5833_() && player.f_19853_ == this.getLevel()) {
            players.add(player);
         }
      }

      return players;
   }

   @Override
   public void damagePlayer(ServerPlayer player, FloorDamage damage, String source) {
      // source is not used. Every hit is scaled by damageScale and uses the configured mechanic
      // armour share.
      this.hurtPlayer(player, damage, this.damageScale, ModConfigs.RUNE_BOSS.getMechanicArmourShare());
   }

   @Override
   public FloorSoundCue getLockSound() {
      return RuneBossSoundCue.LOCK;
   }

   @Override
   public FloorSoundCue getImpactSound() {
      return RuneBossSoundCue.IMPACT;
   }

   @Override
   protected float pitchOf(FloorSoundCue cue) {
      // Rune cues use their own pitch; any other cue plays at 1.0.
      return cue instanceof RuneBossSoundCue runeCue ? runeCue.getPitch() : 1.0F;
   }
}
