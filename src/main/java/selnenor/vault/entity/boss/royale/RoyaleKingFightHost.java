/*
 * Runs the royale king boss fight on top of the shared fight director. Each tick advances the
 * director, then the stagger meter, then the one-time enrage roar and the curtain damage, and
 * finally sends the stagger bar share and flags to the king for display. Once the king is enraged,
 * the helpers for windup, size, speed, calm and gap scale their config values by the enrage
 * shares. The attack rotation, filler and gap closer are looked up by id through
 * RoyaleKingAttacks. The host reports itself held while staggered or while the roar winds up, and
 * the roar's floor telegraph stays in a field until its impact tick resolves it.
 */
package selnenor.vault.entity.boss.royale;

import selnenor.vault.config.VaultRoyaleBossConfig;
import selnenor.vault.entity.boss.SkeletonGladiatorEntity;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.entity.boss.fight.BossAttackParams;
import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.boss.fight.BossFightDirector;
import selnenor.vault.entity.boss.fight.BossStagger;
import selnenor.vault.entity.boss.fight.BossStaggerRules;
import selnenor.vault.entity.boss.floor.BossFloor;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorSoundCue;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.vessel.VesselSoundCue;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Also acts as the stagger host, so the BossStagger built below calls back into this object for
 * its rules and events.
 */
public class RoyaleKingFightHost extends BossFightDirector<RoyaleKingFightHost> implements BossStagger.Host {
    private static final double SOUND_HEIGHT = 2.0;
    private static final double PLAYER_SEARCH_MARGIN = 6.0;
    private static final double PLAYER_SEARCH_HEIGHT = 24.0;
    private static final int STAGGER_CALM_TICKS = 10;
    private static final float ROAR_RADIUS = 5.0F;
    private static final int ROAR_LINGER = 16;
    private static final float ROAR_STRENGTH = 2.0F;
    private static final double ROAR_KNOCK_HORIZONTAL = 1.2;
    private static final double ROAR_KNOCK_VERTICAL = 0.5;
    private static final double ROAR_DAMAGE = 0.6;
    private static final double STAGGER_GAIN_HEIGHT = 0.0;
    private static final double STAGGER_SOUND_HEIGHT = 2.0;
    private static final double STAGGER_GAIN_SOUND_HEIGHT = 1.0;

    private final SkeletonGladiatorEntity king;
    private final VaultRoyaleBossConfig config;

    private final BossStagger stagger = new BossStagger(this);
    /**
     * Damage multiplier that grows with the reward multiplier; it is fixed for the whole fight
     * because it is computed once in the constructor.
     */
    private final double damageShare;

    /**
     * Starts at 0, so the gap closer is available from the first tick if the target is far enough
     * away.
     */
    private int gapCloserReadyTick;

    /**
     * The -1 start keeps isRoaring false before any roar is scheduled, as long as the director's
     * tick never drops below it.
     */
    private int roarUntilTick = -1;
    @Nullable
    private FloorTelegraph roarBlast;

    public RoyaleKingFightHost(ServerLevel level, SkeletonGladiatorEntity king, BossArena arena, int rewardMultiplier) {
        super(level, king, arena, rotationOf(ModConfigs.ROYALE_BOSS), ModConfigs.ROYALE_BOSS.getFirstAttackTicks());
        this.king = king;
        this.config = ModConfigs.ROYALE_BOSS;
        // A reward multiplier of 1 or less gives exactly 1.0 because of the max with 0. For
        // example, 10 percent with a multiplier of 3 gives 1 + 0.1 * 2 = 1.2.
        this.damageShare = 1.0 + this.config.getDamagePercentPerRewardMultiplier() / 100.0
                * Math.max(0, rewardMultiplier - 1);
    }

    /**
     * Must be static because it runs in the super constructor's argument list, before this.config
     * is assigned. That is why it takes the config as a parameter.
     */
    private static List<BossFightAttack<RoyaleKingFightHost, ?>> rotationOf(VaultRoyaleBossConfig config) {
        List<BossFightAttack<RoyaleKingFightHost, ?>> rotation = new ArrayList<>();
        for (String attackId : config.getRotation()) {
            rotation.add(RoyaleKingAttacks.require(attackId));
        }
        return rotation;
    }

    @Override
    public void tick() {
        // The director ticks first, so the stagger, enrage and display steps all see this tick's
        // attack state. The king is updated last so it shows the bar after the stagger has ticked.
        super.tick();
        this.stagger.tick();
        tickEnrage();
        tickCurtainDamage(this.config.getCurtainDamagePercentPerSecond(), "Royale Curtain");
        this.king.showFightState(this.stagger.barShare(), this.stagger.isStaggered(), this.stagger.isLocked());
    }

    private void tickEnrage() {
        // Checked before the enrage test so a scheduled roar still goes off on later ticks. After
        // the king is enraged, the method returns early below.
        if (this.roarBlast != null && getTick() >= this.roarUntilTick) {
            resolveRoar();
        }

        // Returns early unless the king is not yet enraged and m_21223_ has fallen to or below
        // m_21233_ times the enrage share. The enraged flag set below makes everything after this
        // point run only once.
        if (this.king.isEnraged()
                || this.king.m_21223_() > this.king.m_21233_() * this.config.getEnrage().getAtHealthShare()) {
            return;
        }
        int roarTicks = this.config.getEnrage().getRoarTicks();
        // Passes 0, where onStaggered passes STAGGER_CALM_TICKS.
        interrupt(0);
        this.king.m_20242_(false);
        this.king.setEnraged(true);
        // Opens the roar window, so isRoaring and isHeld stay true and staggering is blocked until
        // the blast resolves.
        this.roarUntilTick = getTick() + roarTicks;

        // Builds a 5-block circle that follows the boss and impacts after roarTicks, so the shape
        // tracks the king while the players see the warning.
        this.roarBlast = getFloor().telegraph(FloorShape.circle(bossX(), bossZ(), ROAR_RADIUS)).followBoss()
                .impactIn(roarTicks).linger(ROAR_LINGER).fill(FloorTelegraph.Fill.OUT)
                .damage(FloorDamage.mech(ROAR_DAMAGE)).add();
        sound(RoyaleKingSoundCue.ROAR);
    }

    private void resolveRoar() {
        // The field is cleared before anything else, so each roar resolves at most once. A
        // telegraph that is no longer live is dropped with no impact or knockback.
        FloorTelegraph blast = this.roarBlast;
        this.roarBlast = null;
        if (blast == null || !blast.isLive()) {
            return;
        }

        // Pins the shape at its current spot before the impact and the knockback test both read
        // it.
        blast.stopFollowing();
        getFloor().impact(blast, "Royal Roar", RoyaleKingSoundCue.ROAR_BLAST, ROAR_STRENGTH);
        for (ServerPlayer player : getHittablePlayers()) {
            // Only players whose x and z fall inside the blast shape are knocked back, and they
            // are pushed away from the boss's current position.
            if (blast.getShape().contains(player.m_20185_(), player.m_20189_())) {
                BossFloor.knockAwayFrom(player, bossX(), bossZ(), ROAR_KNOCK_HORIZONTAL, ROAR_KNOCK_VERTICAL);
            }
        }
    }

    /** True until the enrage roar has gone off. */
    public boolean isRoaring() {
        return getTick() < this.roarUntilTick;
    }

    @Override
    protected boolean isHeld() {
        // Either condition holds the fight, so a stagger during the roar is not needed to stop
        // attacks.
        return this.stagger.isStaggered() || isRoaring();
    }

    @Override
    @Nullable
    protected BossFightAttack<RoyaleKingFightHost, ?> gapCloser() {
        // Returns null while on cooldown or when the target is nearer than the configured
        // distance. A non-null result always restarts the cooldown, so the air strike can't be
        // chosen again before then.
        if (getTick() < this.gapCloserReadyTick
                || distanceToTarget() < this.config.getGapCloserFromBlocks()) {
            return null;
        }

        this.gapCloserReadyTick = getTick() + this.config.getGapCloserCooldownTicks();
        return RoyaleKingAttacks.require("royale_air_strike");
    }

    public BossStagger getStagger() {
        return this.stagger;
    }

    public BossAttackParams params(String attackId) {
        return new BossAttackParams(attackId, this.config.getAttackParams(attackId));
    }

    public boolean isEnraged() {
        return this.king.isEnraged();
    }

    public int windupTicks(BossAttackParams params, String key) {
        double ticks = params.get(key);
        // Rounds and clamps to at least one tick. For example, 25 ticks with a windup share of 0.6
        // gives 15 ticks once enraged, and 0.4 rounds to 0 and becomes 1.
        return (int) Math.max(1, Math.round(isEnraged() ? ticks * this.config.getEnrage().getWindupShare() : ticks));
    }

    public float sized(BossAttackParams params, String key) {
        double size = params.get(key);
        // For example, a size of 4 with a size share of 1.5 becomes 6 once enraged, and it is
        // returned unchanged before that.
        return (float) (isEnraged() ? size * this.config.getEnrage().getSizeShare() : size);
    }

    /** Ticks a player needs to walk {@code escapeBlocks} away, reaction included. */
    public int dodgeTicks(double escapeBlocks) {
        // The walk speed is floored at 0.1, so a config value of zero or below can't divide by
        // zero. For example, 4 blocks at 4 blocks per second plus 0.5 s of reaction gives 1.5 s,
        // which is ceil(30.0) = 30 ticks.
        double seconds = escapeBlocks / Math.max(0.1, this.config.getDodgeWalkBlocksPerSecond())
                + this.config.getDodgeReactionSeconds();
        return (int) Math.ceil(seconds * 20.0);
    }

    public double sped(double blocksPerSecond) {
        return isEnraged() ? blocksPerSecond * this.config.getEnrage().getSpeedShare() : blocksPerSecond;
    }

    public SkeletonGladiatorEntity getKing() {
        return this.king;
    }

    public void sound(RoyaleKingSoundCue cue) {
        playSound(cue, bossX(), SOUND_HEIGHT, bossZ());
    }

    public void sound(RoyaleKingSoundCue cue, double x, double z) {
        playSound(cue, x, SOUND_HEIGHT, z);
    }

    public double standingYOrFloor(double x, double z) {
        // A NaN from findStandingY means no standing spot was found, so the arena floor height is
        // used instead.
        double standing = findStandingY(x, z);
        return Double.isNaN(standing) ? getFloorY() : standing;
    }

    @Override
    protected RoyaleKingFightHost self() {
        return this;
    }

    @Override
    protected BossFightAttack<RoyaleKingFightHost, ?> filler() {
        return RoyaleKingAttacks.require(this.config.getFiller());
    }

    @Override
    protected double reach() {
        return this.config.getReachBlocks();
    }

    @Override
    protected double chaseBlocksPerSecond() {
        return sped(this.config.getChaseBlocksPerSecond());
    }

    @Override
    protected int calmTicks() {
        int calm = this.config.getCalmTicksBetweenAttacks();
        // For example, 30 calm ticks with a calm share of 0.5 gives 15 once enraged.
        return isEnraged() ? (int) Math.round(calm * this.config.getEnrage().getCalmShare()) : calm;
    }

    @Override
    protected int rotationGapTicks() {
        int gap = this.config.getRotationGapTicks();
        // Reuses the calm share, so the gaps between rotations shrink by the same factor as the
        // calm time between attacks.
        return isEnraged() ? (int) Math.round(gap * this.config.getEnrage().getCalmShare()) : gap;
    }

    @Override
    protected String walkAnimation() {
        return "walk";
    }

    @Override
    protected String idleAnimation() {
        return "idle";
    }

    @Override
    protected void applyAnimation(String name, double speed) {
        this.king.playFightAnimation(name, speed);
    }

    @Override
    public List<ServerPlayer> getHittablePlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        BossArena arena = getArena();
        // Searches a cylinder around the arena centre: the arena radius plus 6 blocks
        // horizontally, and 24 blocks above or below the floor.
        double searchRadius = arena.radius() + PLAYER_SEARCH_MARGIN;
        for (ServerPlayer player : getLevel().m_6907_()) {
            // Players that fail m_6084_ or pass m_5833_ are skipped before the distance checks.
            if (!player.m_6084_() || player.m_5833_()) {
                continue;
            }
            if (Math.abs(player.m_20186_() - arena.floorY()) <= PLAYER_SEARCH_HEIGHT
                    && arena.distanceFromCentre(player.m_20185_(), player.m_20189_()) <= searchRadius) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public void damagePlayer(ServerPlayer player, FloorDamage damage, String source) {
        // Damage is the king's attribute value times damageShare times the config multiplier. For
        // example, 10 * 1.2 * 1.5 gives 18 points before hurtPlayer applies the armour share.
        double pointsToDamage = this.king.m_21133_(Attributes.f_22281_) * this.damageShare
                * this.config.getDamageMultiplier();
        hurtPlayer(player, damage, pointsToDamage, this.config.getMechanicArmourShare());
    }

    @Override
    public FloorSoundCue getLockSound() {
        return RoyaleKingSoundCue.LOCK;
    }

    @Override
    public FloorSoundCue getImpactSound() {
        return RoyaleKingSoundCue.IMPACT;
    }

    @Override
    protected float pitchOf(FloorSoundCue cue) {
        // Cues of other types, such as VesselSoundCue, play at pitch 1.0 because only the king's
        // cues carry a pitch here.
        return cue instanceof RoyaleKingSoundCue kingCue ? kingCue.getPitch() : 1.0F;
    }

    // Stagger, driven by the king's own config section

    @Override
    public BossStaggerRules getStaggerRules() {
        return this.config.getStagger();
    }

    @Override
    public boolean canBeStaggered() {
        // Blocks stagger gain during the roar, so the stagger's interrupt can't cut the enrage
        // short.
        return this.king.m_6084_() && !isRoaring();
    }

    @Override
    public void onStaggerGained() {
        // The gain effect is drawn at floor height, while its sound plays 1 block up.
        send(new ClientboundVesselEffectMessage(ClientboundVesselEffectMessage.Kind.STAGGER_GAIN,
                bossX(), getFloorY() + STAGGER_GAIN_HEIGHT, bossZ(), 0, 0, 0, 0, 0));
        playSound(VesselSoundCue.STAGGER_GAIN, bossX(), STAGGER_GAIN_SOUND_HEIGHT, bossZ());
    }

    @Override
    public void onStaggered(int durationTicks) {
        // Unlike the enrage, the interrupt here passes 10 calm ticks, and the king is set to idle
        // for the stagger.
        interrupt(STAGGER_CALM_TICKS);
        this.king.m_20242_(false);
        playAnimation("idle", 1.0);
        playSound(VesselSoundCue.STAGGER, bossX(), STAGGER_SOUND_HEIGHT, bossZ());
        send(new ClientboundVesselEffectMessage(ClientboundVesselEffectMessage.Kind.STAGGERED,
                bossX(), getFloorY(), bossZ(), 0, 0, 0, 0, 0));
    }

    @Override
    public void onStaggerEnding() {
    }
}
