package selnenor.vault.greed.tree;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.mana.ManaPlayer;
import selnenor.vault.network.message.ClientboundCasterGreedPowersMessage;
import selnenor.vault.skill.ability.AbilityType;
import selnenor.vault.skill.base.Skill;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The server side of the three caster greed powers:
 *
 * <ul>
 *   <li><b>Untouchable</b> — time untouched. Taking a hit costs a slice of the ramp proportional
 *       to the hit's size; the bonus scales with the ramp's current length.</li>
 *   <li><b>Flashpoint</b> — mana spent charges it; on a full meter the next spell is ignited for a
 *       few seconds of amplified damage.</li>
 *   <li><b>Crescendo</b> — each cast of a different spell sounds another note for a while; repeats
 *       refresh their own note rather than piling up.</li>
 * </ul>
 *
 * Charge and sounding notes are runtime state, not NBT.
 *
 * <p>Client feedback is a hidden status effect whose amplifier carries the amount, refreshed every
 * few ticks while the power is held.</p>
 *
 * <p>Facts not carried by a status effect (crescendo note count, flashpoint ignition) are sent to
 * every player tracking the caster, self included, via {@link ClientboundCasterGreedPowersMessage}
 * whenever they change.</p>
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CasterGreedPowers {

    /** Runtime power state per player, dropped on logout or once no power is held. */
    private static final Map<UUID, PowerState> STATES = new HashMap<>();

    private CasterGreedPowers() {
    }

    /** Untouchable: seconds untouched until the full bonus. */
    public static final int UNTOUCHABLE_RAMP_SECONDS = 20;
    /** Untouchable: ramp seconds lost per percent of max health taken. */
    public static final float UNTOUCHABLE_SECONDS_LOST_PER_HEALTH_PERCENT = 1.0F;
    /** Flashpoint: how long an ignition lasts. */
    public static final int FLASHPOINT_SECONDS = 6;
    /** Crescendo: how long a cast's note sounds, refreshed every time its spell is cast. */
    public static final int CRESCENDO_NOTE_SECONDS = 6;

    /** Crescendo: most notes sounding at once. */
    public static final int CRESCENDO_MAX_NOTES = 4;

    private static final int TICKS_PER_SECOND = 20;
    /**
     * This literal must equal UNTOUCHABLE_RAMP_SECONDS * TICKS_PER_SECOND (20 * 20 = 400). Change
     * it together with either of those.
     */
    private static final int UNTOUCHABLE_RAMP_TICKS = 400;
    /**
     * Must equal FLASHPOINT_SECONDS * TICKS_PER_SECOND (6 * 20 = 120).
     */
    private static final int FLASHPOINT_TICKS = 120;
    /**
     * Must equal CRESCENDO_NOTE_SECONDS * TICKS_PER_SECOND (6 * 20 = 120).
     */
    private static final int CRESCENDO_NOTE_TICKS = 120;
    /** Meter percent at which Flashpoint ignites. */
    private static final int FLASHPOINT_FULL_PERCENT = 100;

    /** Ticks between syncs of the status icons and the look sent to trackers. */
    private static final int SYNC_INTERVAL_TICKS = 5;
    /** Duration of a shown status effect. */
    private static final int STATUS_EFFECT_TICKS = 40;
    /** Refresh a shown status effect once its remaining time falls to this. */
    private static final int STATUS_EFFECT_REFRESH_BELOW_TICKS = 20;

    /** Ignition end when no ignition is running. */
    public static final long NOT_RUNNING = -1L;

    /** Charges Flashpoint from the mana that player actions spend. */
    public static void registerListeners() {
        CommonEvents.MANA_MODIFY.register(CasterGreedPowers.class, event -> {
            // Only falls in mana caused by player actions count; gains, regeneration and other
            // actions are ignored.
            if (event.getAction() != ManaAction.PLAYER_ACTION || event.getNewAmount() >= event.getOldAmount()) {
                return;
            }
            // The Implode's self-drain is not the caster paying for a spell: it must not fill the
            // Flashpoint meter.
            if (ActiveFlags.IS_IMPLODE_DRAINING_MANA.isSet()) {
                return;
            }
            ManaPlayer manaPlayer = event.getPlayer();
            if (manaPlayer instanceof ServerPlayer player) {
                // The charge is the amount spent; for example, mana going from 100 to 70 adds 30.
                chargeFlashpoint(player, event.getOldAmount() - event.getNewAmount());
            }
        });
    }

    // === the abilities reading the power ===

    /** Summed damage bonus from the player's current Untouchable, Flashpoint and Crescendo state. */
    public static float abilityDamageIncrease(ServerPlayer player) {
        // State is created only by syncPowers on a fifth tick, so a newly gained power gives no
        // bonus until that sync runs.
        PowerState state = STATES.get(player.m_142081_());
        if (state == null) {
            return 0.0F;
        }
        long now = player.f_19853_.m_46467_();
        return untouchableBonus(player, state, now)
            + flashpointBonus(player, state, now)
            + crescendoBonus(player, state, now);
    }

    /**
     * Called when an ability is about to be cast. Spells sound their Crescendo note and ignite a
     * fully charged Flashpoint; the previous state is kept so a failed cast can be undone.
     */
    public static void onSpellCastStarting(ServerPlayer caster, Skill ability) {
        PowerState state = STATES.get(caster.m_142081_());
        // A non-spell clears pendingCast, so a later failure cannot roll back an earlier spell's
        // start.
        if (state == null || !isSpell(ability)) {
            if (state != null) {
                state.pendingCast = null;
            }
            return;
        }
        long now = caster.f_19853_.m_46467_();
        String spellId = AbilityEtchings.specIdOf(ability);
        // previousNoteUntil is null when the spell had no note. onSpellCastFailed reads that null
        // as "remove" rather than "restore".
        PendingCast pending = new PendingCast(spellId, state.crescendoNoteUntil.get(spellId),
            state.flashpointCharge, state.flashpointIgnitedUntil);
        state.pendingCast = pending;
        // The note is set before the ignition check, so the cast that ignites also sounds its
        // note.
        state.crescendoNoteUntil.put(spellId, now + CRESCENDO_NOTE_TICKS);
        igniteFlashpointIfCharged(caster, state, now);
    }

    /** Undoes the pending start of a failed cast: a refused cast must not consume either power. */
    public static void onSpellCastFailed(ServerPlayer caster) {
        PowerState state = STATES.get(caster.m_142081_());
        if (state == null || state.pendingCast == null) {
            return;
        }
        PendingCast pending = state.pendingCast;
        state.pendingCast = null;
        if (pending.previousNoteUntil() == null) {
            state.crescendoNoteUntil.remove(pending.spellId());
        } else {
            state.crescendoNoteUntil.put(pending.spellId(), pending.previousNoteUntil());
        }
        // The charge status removed at ignition is not restored here; the next periodic sync shows
        // it again.
        state.flashpointCharge = pending.previousCharge();
        state.flashpointIgnitedUntil = pending.previousIgnitedUntil();
        if (caster.f_19853_.m_46467_() > pending.previousIgnitedUntil()) {
            caster.m_21195_(ModEffects.FLASHPOINT);
        }
    }

    /** Each channel tick refreshes the spell's note and may ignite Flashpoint. */
    public static void onSpellChannelTick(ServerPlayer caster, Skill ability) {
        // Channel ticks skip isSpell and record no pendingCast, so what they change is never
        // undone.
        PowerState state = STATES.get(caster.m_142081_());
        if (state == null) {
            return;
        }
        long now = caster.f_19853_.m_46467_();
        state.crescendoNoteUntil.put(AbilityEtchings.specIdOf(ability),
            now + CRESCENDO_NOTE_TICKS);
        igniteFlashpointIfCharged(caster, state, now);
    }

    /** Only offensive and ultimate abilities count as spells. */
    private static boolean isSpell(Skill ability) {
        // Before the ability groups config is loaded, nothing counts as a spell.
        if (ModConfigs.ABILITIES_GROUPS == null) {
            return false;
        }
        Optional<AbilityType> type = ModConfigs.ABILITIES_GROUPS.getType(AbilityEtchings.specIdOf(ability));
        return type.isPresent()
            && (type.get() == AbilityType.OFFENSIVE || type.get() == AbilityType.ULTIMATE);
    }

    /** Untouchable: grows to the full bonus over a whole untouched ramp. */
    private static float untouchableBonus(ServerPlayer player, PowerState state, long now) {
        float fullBonus = GreedTreeMechanics.floatValue(player, ModGearAttributes.GREED_UNTOUCHABLE);
        if (fullBonus <= 0.0F) {
            return 0.0F;
        }
        // For example, a full bonus of 0.5 with 10 stacks gives 0.5 * 10 / 20 = 0.25.
        return fullBonus * untouchableStacks(state, now)
            / (float) UNTOUCHABLE_RAMP_SECONDS;
    }

    private static int untouchableStacks(PowerState state, long now) {
        // Counts whole seconds only, so 39 ticks is 1 stack. Clamped to 0..20, so the ramp tops
        // out at the full bonus.
        return (int) Mth.m_14053_(
            (now - state.untouchableSince) / TICKS_PER_SECOND,
            0L,
            UNTOUCHABLE_RAMP_SECONDS
        );
    }

    /** Flashpoint: the full bonus while ignited. */
    private static float flashpointBonus(ServerPlayer player, PowerState state, long now) {
        // The bonus applies on the end tick itself. NOT_RUNNING (-1) is below any world time, so
        // no bonus applies then.
        if (now > state.flashpointIgnitedUntil) {
            return 0.0F;
        }
        return Math.max(0.0F, GreedTreeMechanics.floatValue(player, ModGearAttributes.GREED_FLASHPOINT));
    }

    /**
     * Crescendo: the first sounding note is the baseline; each further note adds the per-note
     * bonus.
     */
    private static float crescendoBonus(ServerPlayer player, PowerState state, long now) {
        float perNote = GreedTreeMechanics.floatValue(player, ModGearAttributes.GREED_CRESCENDO);
        if (perNote <= 0.0F) {
            return 0.0F;
        }
        // With one note there is no bonus. Three notes give 2 * perNote, and the four-note cap
        // gives at most 3 * perNote.
        return perNote * Math.max(0, crescendoNotes(state, now) - 1);
    }

    private static int crescendoNotes(PowerState state, long now) {
        int notes = 0;
        for (long until : state.crescendoNoteUntil.values()) {
            // A note counts through its end tick, matching syncPowers, which drops only notes with
            // until < now.
            if (until >= now) {
                notes++;
            }
        }
        return Math.min(CRESCENDO_MAX_NOTES, notes);
    }

    /** Mana spending charges the meter, but never while ignited. */
    private static void chargeFlashpoint(ServerPlayer player, float manaSpent) {
        PowerState state = STATES.get(player.m_142081_());
        if (state == null || player.f_19853_.m_46467_() <= state.flashpointIgnitedUntil) {
            return;
        }
        if (GreedTreeMechanics.floatValue(player, ModGearAttributes.GREED_FLASHPOINT) <= 0.0F) {
            return;
        }
        // Capped at max mana, which is 100% on the meter; any spending beyond that is lost.
        state.flashpointCharge = Math.min(Mana.getMax(player), state.flashpointCharge + manaSpent);
    }

    /** Ignites when the meter is full and no ignition is running. */
    private static void igniteFlashpointIfCharged(ServerPlayer caster, PowerState state, long now) {
        if (GreedTreeMechanics.floatValue(caster, ModGearAttributes.GREED_FLASHPOINT) <= 0.0F) {
            return;
        }
        // A running ignition cannot be extended or restarted by casting.
        if (now <= state.flashpointIgnitedUntil
            || flashpointPercent(caster, state) < FLASHPOINT_FULL_PERCENT) {
            return;
        }
        // The meter empties on ignition and chargeFlashpoint refuses while ignited, so charging
        // resumes only after the ignition ends.
        state.flashpointCharge = 0.0F;
        state.flashpointIgnitedUntil = now + FLASHPOINT_TICKS;
        caster.m_21195_(ModEffects.FLASHPOINT_CHARGE);
        caster.m_7292_(new MobEffectInstance(ModEffects.FLASHPOINT, FLASHPOINT_TICKS, 0, false, false, true));
        sendLookIfChanged(caster, state, now);
    }

    private static int flashpointPercent(ServerPlayer player, PowerState state) {
        float maxMana = Mana.getMax(player);
        if (maxMana <= 0.0F) {
            return 0;
        }
        // For example, a charge of 75 with max mana 150 gives 50. The value is truncated, so 99.9%
        // stays 99 and does not ignite.
        return Mth.m_14045_((int) (state.flashpointCharge / maxMana * 100.0F), 0, 100);
    }

    /**
     * Untouchable's cost: a positive hit not dealt by the player themselves pushes the ramp back
     * in proportion to the share of max health taken, never further than a fresh start.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void setUntouchableBackOnDamage(LivingDamageEvent event) {
        // Self-inflicted hits are ignored, and a max health of zero or less is skipped to avoid
        // dividing by it. At LOWEST priority the amount read is the one left after other listeners
        // changed it.
        if (!(event.getEntityLiving() instanceof ServerPlayer player)
            || event.getSource().m_7639_() == player
            || event.getAmount() <= 0.0F || player.m_21233_() <= 0.0F) {
            return;
        }
        PowerState state = STATES.get(player.m_142081_());
        if (state == null || GreedTreeMechanics.floatValue(player, ModGearAttributes.GREED_UNTOUCHABLE) <= 0.0F) {
            return;
        }
        long now = player.f_19853_.m_46467_();
        float healthPercentTaken = event.getAmount() / player.m_21233_() * 100.0F;
        // For example, losing 10% of max health costs 10 seconds, which is 200 ticks.
        long ticksLost = Math.round(healthPercentTaken
            * UNTOUCHABLE_SECONDS_LOST_PER_HEALTH_PERCENT * TICKS_PER_SECOND);
        long fullSince = now - UNTOUCHABLE_RAMP_TICKS;
        // A ramp that was full long ago is first pulled to exactly full (now - 400). A 200-tick
        // hit then leaves 10 stacks. The result never passes now, which is a fresh start.
        state.untouchableSince = Math.min(now,
            Math.max(state.untouchableSince, fullSince) + ticksLost);
        syncUntouchable(player, state, now);
    }

    private static void restartUntouchable(ServerPlayer player, PowerState state) {
        long now = player.f_19853_.m_46467_();
        state.untouchableSince = now;
        player.m_21195_(ModEffects.UNTOUCHABLE);
        sendLookIfChanged(player, state, now);
    }

    /**
     * Every few ticks refreshes the status icons and the look sent to trackers, and drops the
     * state once no power is held.
     */
    @SubscribeEvent
    public static void syncPowers(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // This runs only on every fifth tick of the player's age.
        if (player.f_19797_ % SYNC_INTERVAL_TICKS != 0) {
            return;
        }
        boolean holdsAnyPower = holdsUntouchable(player) || holdsFlashpoint(player) || holdsCrescendo(player);
        PowerState state = STATES.get(player.m_142081_());
        if (!holdsAnyPower) {
            if (state != null) {
                forgetPowers(player); // no power held any more: the state goes with it
            }
            return;
        }
        long now = player.f_19853_.m_46467_();
        if (state == null) {
            // A new state starts the Untouchable ramp at zero.
            state = new PowerState(now);
            STATES.put(player.m_142081_(), state);
        }
        // Lapsed notes are dropped so the map does not keep every spell ever cast.
        state.crescendoNoteUntil.values().removeIf(until -> until < now); // drop lapsed notes
        syncUntouchable(player, state, now);
        syncFlashpoint(player, state, now);
        syncCrescendo(player, state, now);
        sendLookIfChanged(player, state, now);
    }

    /** Shows the ramp's seconds as the Untouchable status level. */
    private static void syncUntouchable(ServerPlayer player, PowerState state, long now) {
        if (!holdsUntouchable(player)) {
            player.m_21195_(ModEffects.UNTOUCHABLE);
            return;
        }
        showStatus(player, ModEffects.UNTOUCHABLE, untouchableStacks(state, now));
    }

    private static void syncFlashpoint(ServerPlayer player, PowerState state, long now) {
        // While ignited, the charge icon is hidden. The FLASHPOINT effect was applied at ignition
        // with the ignition's own duration.
        if (holdsFlashpoint(player) && now > state.flashpointIgnitedUntil) {
            showStatus(player, ModEffects.FLASHPOINT_CHARGE, flashpointPercent(player, state));
            return;
        }
        player.m_21195_(ModEffects.FLASHPOINT_CHARGE);
    }

    private static void syncCrescendo(ServerPlayer player, PowerState state, long now) {
        showStatus(player, ModEffects.CRESCENDO, holdsCrescendo(player) ? crescendoNotes(state, now) : 0);
    }

    /**
     * Shows a level as a hidden status effect's amplifier (level - 1), re-applying it only when the
     * level changed or the shown effect is about to run out. A level of zero or less removes it.
     */
    private static void showStatus(ServerPlayer player, MobEffect effect, int level) {
        if (level <= 0) {
            player.m_21195_(effect);
            return;
        }
        MobEffectInstance shown = player.m_21124_(effect);
        // An unchanged level is left alone until 20 of its 40 ticks remain, so it is reapplied
        // about every 20 ticks rather than every sync.
        if (shown != null && shown.m_19564_() == level - 1
            && shown.m_19557_() > STATUS_EFFECT_REFRESH_BELOW_TICKS) {
            return;
        }
        // The effect is removed first, so the new instance replaces the shown one even when its
        // level is lower.
        player.m_21195_(effect);
        player.m_7292_(new MobEffectInstance(
            effect, STATUS_EFFECT_TICKS, level - 1, false, false, true));
    }

    private static boolean holdsUntouchable(ServerPlayer player) {
        return GreedTreeMechanics.floatValue(player, ModGearAttributes.GREED_UNTOUCHABLE) > 0.0F;
    }

    private static boolean holdsFlashpoint(ServerPlayer player) {
        return GreedTreeMechanics.floatValue(player, ModGearAttributes.GREED_FLASHPOINT) > 0.0F;
    }

    private static boolean holdsCrescendo(ServerPlayer player) {
        return GreedTreeMechanics.floatValue(player, ModGearAttributes.GREED_CRESCENDO) > 0.0F;
    }

    /**
     * Tells every player tracking the caster, self included, the caster's look, but only when it
     * changed since it was last sent.
     */
    private static void sendLookIfChanged(ServerPlayer player, PowerState state, long now) {
        ClientboundCasterGreedPowersMessage look = lookOf(player, state, now);
        // An unchanged look is not resent on every sync.
        if (look.equals(state.lastSentLook)) {
            return;
        }
        state.lastSentLook = look;
        ModNetwork.sendTrackingAndSelf(look, player);
    }

    /** The facts clients can't derive themselves: the sounding note count and the ignition end. */
    private static ClientboundCasterGreedPowersMessage lookOf(ServerPlayer player, PowerState state, long now) {
        int notes = holdsCrescendo(player) ? crescendoNotes(state, now) : 0;
        // The end tick is sent only while the ignition runs. Once it lapses, NOT_RUNNING is sent
        // instead, so the look changes and trackers learn the ignition ended.
        long ignitedUntil = now <= state.flashpointIgnitedUntil ? state.flashpointIgnitedUntil : NOT_RUNNING;
        return new ClientboundCasterGreedPowersMessage(player.m_142049_(), notes, ignitedUntil);
    }

    /** Drops the player's state and clears every power effect. */
    private static void forgetPowers(ServerPlayer player) {
        STATES.remove(player.m_142081_());
        player.m_21195_(ModEffects.UNTOUCHABLE);
        player.m_21195_(ModEffects.FLASHPOINT_CHARGE);
        player.m_21195_(ModEffects.FLASHPOINT);
        player.m_21195_(ModEffects.CRESCENDO);
        // Tell the trackers too, the player included.
        ModNetwork.sendTrackingAndSelf(
            ClientboundCasterGreedPowersMessage.none(player.m_142049_()), player);
    }

    /** A player starting to track a caster is shown the caster's last sent look. */
    @SubscribeEvent
    public static void showPowersToNewWatcher(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer watched)
            || !(event.getPlayer() instanceof ServerPlayer watcher)) {
            return;
        }
        PowerState state = STATES.get(watched.m_142081_());
        // Nothing has been sent yet, so there is nothing to show the new watcher.
        if (state == null || state.lastSentLook == null) {
            return;
        }
        ModNetwork.sendTo(state.lastSentLook, watcher);
    }

    /** Untouchable restarts on respawn and on dimension change. */
    @SubscribeEvent
    public static void restartOnRespawn(PlayerEvent.PlayerRespawnEvent event) {
        restartAfterMove(event.getPlayer());
    }

    @SubscribeEvent
    public static void restartOnDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        restartAfterMove(event.getPlayer());
    }

    private static void restartAfterMove(Player eventPlayer) {
        if (!(eventPlayer instanceof ServerPlayer player)) {
            return;
        }
        PowerState state = STATES.get(player.m_142081_());
        if (state == null) {
            return;
        }
        // Clearing the last sent look forces the next send even if the look is unchanged.
        state.lastSentLook = null;
        restartUntouchable(player, state);
    }

    @SubscribeEvent
    public static void forgetOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the runtime state is dropped. On return, the next sync creates a fresh state with
        // the ramp at zero.
        STATES.remove(event.getPlayer().m_142081_());
    }

    /** Runtime power state of one player. */
    private static final class PowerState {
        /** The tick Untouchable's ramp counts up from. */
        private long untouchableSince;
        private float flashpointCharge;
        /** The tick the current ignition runs to — past it the meter is chargeable again. */
        private long flashpointIgnitedUntil = NOT_RUNNING;
        /** Per-spell end tick of its sounding note (absent = silent). */
        private final Map<String, Long> crescendoNoteUntil = new HashMap<>();
        /** State before the pending cast, restored if the cast fails. */
        private PendingCast pendingCast;
        /** The look last sent to trackers. */
        private ClientboundCasterGreedPowersMessage lastSentLook;

        private PowerState(long untouchableSince) {
            this.untouchableSince = untouchableSince;
        }
    }

    /** The note and meter state a pending cast changed, as it was before the cast. */
    private record PendingCast(String spellId, Long previousNoteUntil,
                               float previousCharge, long previousIgnitedUntil) {
    }
}
