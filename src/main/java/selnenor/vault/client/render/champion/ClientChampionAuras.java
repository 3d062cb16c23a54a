/*
 * Keeps client-side champion state from server sync messages and drives each champion's aura
 * visuals, blast-wave timing and warning hiss once per client tick. receive creates or reuses one
 * ChampionState per entity id in CHAMPIONS and rebuilds the reverse map from buffed mob id to that
 * state. onClientTick eases every state's share toward shown or collapsed and prunes states whose
 * entity was removed or left the level. Render code reads blink, charge, flash, share and textures
 * through the static lookups and the state's getters. Losing the level or logging out empties both
 * maps.
 */
package selnenor.vault.client.render.champion;

import selnenor.vault.client.particles.ChampionAuraFloorVisual;
import selnenor.vault.client.particles.ChampionAuraLook;
import selnenor.vault.client.particles.ChampionAuraParticles;
import selnenor.vault.client.particles.ClassicAbilityParticles;
import selnenor.vault.client.particles.EffectCloudFloorLayerParticle;
import selnenor.vault.entity.champion.ChampionAura;
import selnenor.vault.network.message.ClientboundChampionMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side state for champions.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class ClientChampionAuras {
    /** An aura that started less than this many ticks ago when first ticked plays the appear ring. */
    private static final int APPEAR_RING_MAX_AURA_AGE_TICKS = 20;

    /** Ticks a blast's flash burns after the pulse lands. */
    private static final int BLAST_FLASH_TICKS = 5;

    /** Volume of the blast hiss. */
    private static final float BLAST_HISS_VOLUME = 1.0f;

    /** Pitch of the blast hiss. */
    private static final float BLAST_HISS_PITCH = 0.75F;

    /** How far into the charge window, in ticks, the blast hiss still plays. */
    private static final int BLAST_HISS_LATEST_TICK_INTO_CHARGE = 5;

    /** Rate, in on/off flips per unit of squared charge, of the blink as the warning comes up. */
    private static final int BLAST_BLINK_FLIPS_PER_CHARGE = 12;

    /** The brightness the blink never drops below while lit. */
    private static final float BLAST_BLINK_MIN_STRENGTH = 0.5f;

    /** How far past an aura's radius the player may stand and still see its particles. */
    private static final double PARTICLE_VIEW_DISTANCE_PAST_RADIUS = 24;

    /** The champions we have state for, by entity id. */
    private static final Map<Integer, ChampionState> CHAMPIONS = new HashMap<>();

    /**
     * The champion currently buffing a mob, by that mob's entity id. Refilled from each sync message.
     */
    private static final Map<Integer, ChampionState> BUFFING_CHAMPION_BY_MOB = new HashMap<>();

    private ClientChampionAuras() {
    }

    /** Seeds or updates champion state from a sync message. */
    public static void receive(ClientboundChampionMessage message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A message that arrives with no level is dropped, not queued.
        if (level == null) {
            return;
        }

        Entity entity = level.m_6815_(message.entityId());
        // An entity the client has not loaded yet is also ignored, so state only exists once its
        // entity is known.
        if (entity == null) {
            return;
        }

        // A champion flag adds the tag and falls through to state creation, even with a null aura;
        // only a non-champion without an aura is torn down.
        if (message.champion()) {
            entity.m_19880_().add("vault_champion");
        } else if (message.aura() == null) {
            // No longer a champion: tear down its state and aura.
            ChampionState worn = CHAMPIONS.remove(message.entityId());
            if (worn != null) {
                forgetBuffedMobsOf(worn);
                EffectCloudFloorLayerParticle.dropAura(worn.entity);
            }
            return;
        }

        // Reuse the existing ChampionState unless the aura changed.
        ChampionState state = CHAMPIONS.get(message.entityId());
        // Auras are compared by identity. A changed aura gets a fresh state, so share,
        // lastBlastIndex and the appear-ring check start over, after the old state's buff entries
        // and floor aura are released.
        if (state == null || state.aura != message.aura()) {
            if (state != null) {
                forgetBuffedMobsOf(state);
                EffectCloudFloorLayerParticle.dropAura(state.entity);
            }
            state = new ChampionState(entity, message.aura());
            CHAMPIONS.put(message.entityId(), state);
        }
        // Runs for both new and reused states, so every sync refreshes the tuning.
        state.update(message);

        // Each message fully replaces this champion's buffed set. Stale entries go first, then the
        // listed ids point here. A mob listed by two champions keeps whichever message came last.
        forgetBuffedMobsOf(state);
        for (int mobId : message.buffedEntityIds()) {
            BUFFING_CHAMPION_BY_MOB.put(mobId, state);
        }
    }

    /**
     * Plays a reflect rebound: shards of the champion's aura fly toward the player. Classic mode shows nothing.
     */
    public static void receiveReflect(int championEntityId, int playerEntityId) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || ClassicAbilityParticles.isClassic()) return;

        Entity champion = level.m_6815_(championEntityId);
        Entity player = level.m_6815_(playerEntityId);
        // Both entities must be loaded; otherwise no shards are spawned.
        if (champion == null || player == null) return;

        ChampionAuraParticles.spawnReflectShards(level, champion, player);
    }

    /** The tracked champion for an entity, whether or not its aura is currently shown. */
    @Nullable
    public static ChampionState stateOf(Entity champion) {
        // Returns states with a null or collapsed aura too; isShown tells whether anything is
        // visible.
        return CHAMPIONS.get(champion.m_142049_());
    }

    /**
     * The blast-wave warning blink for an entity, in {@code [0.0 - 1.0]}; {@code 0.0} when the entity is not a tracked
     * champion or is not charging.
     */
    public static float blastBlinkOf(Entity entity, float partialTicks) {
        // Cheap early out when no champion is tracked
        if (CHAMPIONS.isEmpty()) return 0.0f;

        ChampionState state = CHAMPIONS.get(entity.m_142049_());
        return state == null ? 0.0f : state.blastBlink(partialTicks);
    }

    /** The <em>shown</em> champion currently buffing {@code mob}, or {@code null} when no shown champion is buffing it. */
    @Nullable
    public static ChampionState buffingChampionOf(Entity mob) {
        ChampionState state = BUFFING_CHAMPION_BY_MOB.get(mob.m_142049_());
        // An entry whose champion has collapsed, died or been pacified reads as null but stays in
        // the map until the next sync or prune.
        return state != null && state.isShown() ? state : null;
    }

    private static void forgetBuffedMobsOf(ChampionState state) {
        // Matches by identity, so it clears every mob pointing at this exact state object.
        BUFFING_CHAMPION_BY_MOB.values().removeIf(buffing -> buffing == state);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the END phase is handled, and the whole tick is skipped under the second condition,
        // freezing shares and blast indices until ticking resumes.
        if (event.phase != TickEvent.Phase.END || mc.m_91104_()) {
            return;
        }

        ClientLevel level = mc.f_91073_;
        if (level == null) {
            // With no level, every state is stale, so all of it is dropped.
            clear();
            return;
        }

        // An explicit iterator is used so entries can be removed during the loop.
        Iterator<ChampionState> states = CHAMPIONS.values().iterator();
        while (states.hasNext()) {
            ChampionState state = states.next();

            // keep the aura for as long as the entity is in the current level - including a dying one (so the
            // collapse can play) - and release it once the entity is removed or in another level.
            if (state.entity.m_146910_() || state.entity.f_19853_ != level) {
                // The buff entries and floor aura are released before the entry is removed, so
                // nothing keeps pointing at a dropped state.
                forgetBuffedMobsOf(state);
                EffectCloudFloorLayerParticle.dropAura(state.entity);
                states.remove();
                continue;
            }

            state.tick(level, mc.f_91074_);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        clear();
    }

    /** Drops all champion state. */
    private static void clear() {
        CHAMPIONS.clear();

        // drop the buff map with them, otherwise it outlives the champions that filled it.
        BUFFING_CHAMPION_BY_MOB.clear();
    }

    /**
     * Live state for one known champion: its current tuning (pushed from the server) and whether its aura is
     * still shown. Reused across sync refreshes.
     */
    public static final class ChampionState implements ChampionAuraFloorVisual {
        private final Entity entity;
        @Nullable
        private final ChampionAura aura;

        /** The champion's tinted color. */
        private int color;

        /** The aura radius sent by the server. */
        private float radius;

        /** The aura height sent by the server. */
        private float heightLimit;

        /**
         * The game time the aura started. Blast timing is measured from here. {@code -1} until told otherwise.
         */
        private long auraStartGameTime = -1;

        /**
         * The ticks between consecutive blasts. Updated by {@link #update} from every sync.
         */
        private int blastPeriodTicks;

        /** How much of the period, in ticks, ends charging. */
        private int blastChargeTicks;

        /** Whether it is pacified, collapsing the aura. */
        private boolean pacified;

        /** How much of the tuned radius is out right now, {@code [0.0, 1.0]}, rising as it fades in and falling as it collapses. */
        private float share;

        /** The share of the previous completed tick, so that the drawn size interpolates smoothly between ticks. */
        private float previousShare;

        /**
         * Starts true, so a champion first seen already dead counts as dying on its first tick and
         * may spawn the collapse.
         */
        private boolean wasAlive = true;
        /** Whether the one-time appear ring check for this aura has been done. */
        private boolean appearRingChecked;

        /** The blast index seen last tick, so the pulse is played once per blast. {@code -1} until first ticked. */
        private long lastBlastIndex = -1;

        /** The blast whose hiss was last played, so the warning is heard once per charge. */
        private long lastHissedBlastIndex = -1;

        /** When the current blast's flash started, or {@code Long.MIN_VALUE}. */
        private long blastFlashStartGameTime = Long.MIN_VALUE;

        /**
         * The {@link ChampionBadgeTextures#generation()} the textures were last resolved for; {@code -1} forces a re-resolve.
         */
        private int texturesGeneration = -1;
        /**
         * Filled lazily by refreshTextures; empty until the first badgeTexture or markerTexture
         * call resolves them.
         */
        private Optional<ChampionBadgeTextures.ChampionTexture> badgeTexture = Optional.empty();
        private Optional<ChampionBadgeTextures.ChampionTexture> markerTexture = Optional.empty();

        private ChampionState(Entity entity, @Nullable ChampionAura aura) {
            this.entity = entity;
            this.aura = aura;
        }

        /** Refreshes the tuning from a message. No ramping here: the eased share is ramped in {@link #tick}. */
        private void update(ClientboundChampionMessage message) {
            // The textures are tinted with the color, so a new color needs them resolved again.
            if (this.color != message.color()) {
                // Resetting to -1 means the next texture read no longer matches generation() and
                // resolves again with the new tint.
                this.texturesGeneration = -1;
            }
            this.color = message.color();
            this.radius = message.radius();
            this.heightLimit = message.heightBlocks();
            // Overwritten on every sync; a negative start keeps all blast timing and charge at
            // zero.
            this.auraStartGameTime = message.auraStartGameTime();
            this.blastPeriodTicks = message.blastPeriodTicks();
            this.blastChargeTicks = message.blastChargeTicks();
            this.pacified = message.pacified();
        }

        @Nullable
        public ChampionAura getAura() {
            return this.aura;
        }

        /**
         * The champion's badge: a plain badge without an aura, otherwise one for the aura in the champion's color.
         */
        public Optional<ChampionBadgeTextures.ChampionTexture> badgeTexture() {
            this.refreshTextures();

            return this.badgeTexture;
        }

        /**
         * The champion's marker, empty without an aura.
         */
        public Optional<ChampionBadgeTextures.ChampionTexture> markerTexture() {
            this.refreshTextures();

            return this.markerTexture;
        }

        /**
         * Re-resolves the textures only when the texture generation changed or the color was updated.
         */
        private void refreshTextures() {
            // Resolves only when the cached generation differs, so repeated calls per frame cost
            // one comparison.
            if (this.texturesGeneration == ChampionBadgeTextures.generation()) return;
            this.texturesGeneration = ChampionBadgeTextures.generation();

            this.badgeTexture = this.aura == null ? ChampionBadgeTextures.plainBadge() : ChampionBadgeTextures.badge(this.aura, this.color);
            this.markerTexture = this.aura == null ? Optional.empty() : ChampionBadgeTextures.marker(this.aura, this.color);
        }

        /**
         * Whether the aura should currently be shown at all: the champion carries one, it has not fully collapsed, and the
         * champion is active.
         */
        public boolean isShown() {
            // A null aura or a share of 0 hides the aura even if the champion is active; a
            // collapsing aura with share above 0 is still hidden because it is no longer active.
            return this.aura != null && this.share > 0.0f && this.isActive();
        }

        /**
         * Whether the aura is active: the champion is alive and not pacified. Otherwise the aura collapses.
         */
        private boolean isActive() {
            return this.isAlive() && !this.pacified;
        }

        private boolean isAlive() {
            return this.entity.m_6084_() && (!(this.entity instanceof LivingEntity living) || !living.m_21224_());
        }

        /** Eases {@link #share} one step toward the current target. Ticked once per client tick. */
        private void tick(ClientLevel level, @Nullable LocalPlayer viewer) {
            // Null-aura states never tick, so their share stays 0 and isShown stays false.
            if (this.aura == null) {
                return;
            }

            ChampionAuraLook look = this.auraLook();

            boolean active = this.isActive();
            // The old share is saved before stepping so auraShare can interpolate between the two
            // ticks.
            this.previousShare = this.share;
            // The share steps linearly. With fadeInTicks of 10 it gains 0.1 per tick and is full
            // after 10 ticks. When inactive it loses 1/collapseTicks per tick and is clamped at 0.
            this.share = active
                    ? Math.min(1.0f, this.share + 1.0f / look.fadeInTicks())
                    : Math.max(0.0f, this.share - 1.0f / look.collapseTicks());

            boolean modern = !ClassicAbilityParticles.isClassic();
            boolean alive = this.isAlive();
            // True only on the tick the champion stops being alive, so the collapse spawns once.
            boolean diedNow = this.wasAlive && !alive;
            this.wasAlive = alive;

            // A null viewer is never close. The reach grows with the aura radius plus
            // PARTICLE_VIEW_DISTANCE_PAST_RADIUS.
            boolean viewerClose = viewer != null && viewer.m_20280_(this.entity) <= Mth.m_144952_(this.radius + PARTICLE_VIEW_DISTANCE_PAST_RADIUS);

            if (diedNow && modern && viewerClose) {
                ChampionAuraParticles.spawnCollapse(level, this.entity.m_20182_(), this.radius, this.color);
            }

            // Blast timing runs every tick so the blast index stays current even while nothing is shown
            this.tickBlastTiming(level, modern && viewerClose && active, viewerClose && active);

            // Classic keeps the old spawn-side tint and just ticks the classic ring effect
            if (modern == false) {
                if (active == true && viewerClose == true) {
                    // Classic mode tints with the charge and flash sampled at partial tick 0, then
                    // returns before any modern floor or particle work.
                    int classicRgb = ChampionAuraLook.blastTint(this.color, this.blastCharge(0.0f), this.blastFlash(0.0f), this.blastIsHostile());
                    ClassicAbilityParticles.tickChampionAura(this.entity.m_20182_(), this.radius, classicRgb, this.entity.f_19797_);
                }
                return;
            }

            // Refreshed every modern tick, including while collapsing, so the floor layer lasts
            // until dropAura releases it.
            EffectCloudFloorLayerParticle.keepForAura(level, this.entity, this);

            // The ring check waits until a start time is known, then runs once whether or not the
            // ring plays.
            if (!this.appearRingChecked && this.auraStartGameTime >= 0) {
                this.appearRingChecked = true;

                // A fresh aura pops out as a ring
                if ((level.m_46467_() - this.auraStartGameTime) < APPEAR_RING_MAX_AURA_AGE_TICKS && viewerClose) {
                    ChampionAuraParticles.spawnAppearRing(level, this.entity.m_20182_(), this.radius, this.color, look);
                }
            }

            if (active && viewerClose) {
                // Particle radius is scaled by the current share, so particles grow in as the aura
                // fades in.
                ChampionAuraParticles.tick(level, this.entity, this.aura, this, this.radius * this.share, this.blastCharge(0.0f));
            }
        }

        /**
         * The blast-wave timing: the blast index advancing between ticks plays a blast, while entering the charge window
         * plays the hiss, each at most once per blast.
         */
        private void tickBlastTiming(ClientLevel level, boolean showBlast, boolean hearBlast) {
            // Only a blast-wave aura with a known start and a positive period has blast timing.
            if (this.aura != ChampionAura.BLAST_WAVE || this.auraStartGameTime < 0 || this.blastPeriodTicks <= 0) {
                return;
            }

            long auraAge = level.m_46467_() - this.auraStartGameTime;
            // With a period of 100 and an age of 250, the index is 2. A zero or negative age maps
            // to index 0.
            long blastIndex = auraAge <= 0 ? 0 : auraAge / this.blastPeriodTicks;
            // The first tick only records the index, so joining mid-cycle plays no blast. Because
            // the index is recorded even when not shown, a blast missed while far away is not
            // replayed later.
            if (this.lastBlastIndex >= 0 && blastIndex > this.lastBlastIndex && showBlast) {
                this.blastFlashStartGameTime = level.m_46467_();
                ChampionAuraParticles.spawnBlast(level, this.entity.m_20182_(), this.radius, this.blastIsHostile());
            }
            this.lastBlastIndex = blastIndex;

            // The hiss is played at the champion's position
            if (hearBlast && this.isChargeJustStarting(auraAge) && this.lastHissedBlastIndex != blastIndex) {
                this.lastHissedBlastIndex = blastIndex;
                level.m_7785_(this.entity.m_20185_(), this.entity.m_20186_(), this.entity.m_20189_(),
                        SoundEvents.f_11837_, SoundSource.HOSTILE, BLAST_HISS_VOLUME, BLAST_HISS_PITCH, false);
            }
        }

        /** Whether the current blast has just begun charging — the window where the hiss plays. */
        private boolean isChargeJustStarting(long auraAge) {
            if (this.blastChargeTicks <= 0 || auraAge < 0) {
                return false;
            }

            // With a period of 100 and a charge of 30, charging starts at tick 70 of the cycle. An
            // age of 273 gives 73 - 70 = 3, which falls in 0..5, so the hiss plays.
            long ticksIntoCharge = (auraAge % this.blastPeriodTicks) - (this.blastPeriodTicks - this.blastChargeTicks);
            return ticksIntoCharge >= 0 && ticksIntoCharge <= BLAST_HISS_LATEST_TICK_INTO_CHARGE;
        }

        /**
         * The blast-wave warning blink, flipping faster as the charge grows.
         *
         * @param  partialTicks via render tick
         * @return the blink strength this beat, {@code [0.0 - 1.0]}, or 0 when unlit
         */
        public float blastBlink(float partialTicks) {
            float charge = this.blastCharge(partialTicks);
            if (charge <= 0.0f) {
                return 0.0f;
            }

            // Squaring the charge makes flips speed up as it rises. A charge of 0.5 gives 3, which
            // is odd, so the blink is lit at 0.5. A charge of 0.6 gives 4, which is even, so it is
            // unlit. A charge of 0.9 gives 9, lit at 0.9.
            boolean lit = ((int) (charge * charge * BLAST_BLINK_FLIPS_PER_CHARGE)) % 2 == 1;
            return lit ? Math.max(BLAST_BLINK_MIN_STRENGTH, charge) : 0.0f;
        }

        @Override
        public Vec3 auraCenter() {
            return this.entity.m_20182_();
        }

        @Override
        public float auraRadius() {
            return this.radius;
        }

        @Override
        public float auraHeightLimit() {
            return this.heightLimit;
        }

        @Override
        public int auraColor() {
            return this.color;
        }

        @Override
        public ChampionAuraLook auraLook() {
            // A null aura selects the same look as a buff aura, the false case.
            return ChampionAuraLook.of(this.aura != null && !this.aura.isBuff());
        }

        /**
         * The aura's size this frame, {@code [0.0 - 1.0]}, interpolated between the last two ticks.
         */
        @Override
        public float auraShare(float partialTicks) {
            return Mth.m_14179_(partialTicks, this.previousShare, this.share);
        }

        /**
         * How far the blast-wave charge is, in {@code [0.0 - 1.0]}, during the last part of every period, or 0 otherwise.
         *
         * @param partialTicks into the tick
         * @return the current charge, or 0 outside the window
         */
        @Override
        public float blastCharge(float partialTicks) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (this.aura != ChampionAura.BLAST_WAVE || level == null || this.auraStartGameTime < 0
                    || this.blastPeriodTicks <= 0 || this.blastChargeTicks <= 0 || !this.isActive()) {
                return 0.0f;
            }

            // partialTicks is added so the charge rises smoothly between ticks rather than once
            // per tick.
            float auraAge = (level.m_46467_() - this.auraStartGameTime) + partialTicks;
            float cycle = auraAge % this.blastPeriodTicks;
            float chargeStart = this.blastPeriodTicks - this.blastChargeTicks;
            // With a period of 100, a charge of 30 and an age of 85.5, the cycle is 85.5 and the
            // start is 70. That gives 15.5 / 30, about 0.52. Before tick 70 of each cycle the
            // charge is 0.
            return cycle < chargeStart ? 0.0f : Mth.m_14036_((cycle - chargeStart) / (float) this.blastChargeTicks, 0.0f, 1.0f);
        }

        /** Whether a blast from this champion is hostile, i.e. the champion is not a player. */
        @Override
        public boolean blastIsHostile() {
            return !(this.entity instanceof Player);
        }

        /**
         * The flash off a landed blast, falling from 1.0 to 0.0 over {@link #BLAST_FLASH_TICKS}, or 0 once spent.
         */
        @Override
        public float blastFlash(float partialTicks) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Long.MIN_VALUE marks that no blast has landed yet, so there is no flash.
            if (level == null || this.blastFlashStartGameTime == Long.MIN_VALUE) {
                return 0.0f;
            }

            float ticksSinceBlast = (level.m_46467_() - this.blastFlashStartGameTime) + partialTicks;
            // If the flash started at 500 and the time is now 502 with a partial of 0.5, then 1 -
            // 2.5 / 5 = 0.5. It reaches 0 five ticks after the blast and stays there.
            return Mth.m_14036_(1.0f - ticksSinceBlast / (float) BLAST_FLASH_TICKS, 0.0f, 1.0f);
        }
    }
}
