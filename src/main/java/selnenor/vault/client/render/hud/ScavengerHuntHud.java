/*
 * Each frame turns the hunt's goals into targets and syncs one HudItemGoal per goal index. It then
 * splits the goals into two groups. Those still on the HUD slide into a centred row and draw.
 * Those that have left each start a crumble burst, unless isCrumbled says one was already started.
 * Bursts sit in a list that outlives their card and are dropped once finished. The ready indicator
 * is armed only when the hunt can finish and no card remains; it appears after a short real-time
 * delay with a single sound, then pops and pulses, while the first-frame flag skips the delay and
 * sound when the HUD opens on an already finished hunt.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.objective.scavenger.ScavengerGoal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the Scavenger Hunt's item-goal HUD — a row of item cards, one per goal still on the HUD,
 * that crumble away once they leave it — plus the "everything found" ready indicator (title, hint
 * and a one-shot sound) once the hunt is ready to finish and no card is left on the HUD.
 *
 * <p>{@link HudItemGoal} owns a single goal's motion; this class keeps each goal's state between
 * frames, places the cards in a centred row, runs the crumble bursts and the ready indicator.
 *
 * <p>The hunt is tracked by its key: when {@link #seenHuntKey} changes, every per-hunt value is
 * forgotten.
 */
@OnlyIn(Dist.CLIENT)
public final class ScavengerHuntHud {
    /**
     * Largest gap between two frames that motion is advanced by, in milliseconds of real time, so a
     * long stall is not applied as one huge jump.
     */
    private static final double MAX_FRAME_MS = 250.0D;
    /** Real time to wait after the hunt becomes ready before the ready indicator appears. */
    private static final double READY_DELAY_MS = 180.0D;
    /** Real time the ready title's pop runs for. */
    private static final double READY_POP_MS = 600.0D;
    /** Extra scale the ready title peaks at as it pops in ({@code 0.35F} = briefly 35% bigger). */
    private static final float READY_POP_SCALE = 0.35F;
    /** Period of the ready title's pulse. */
    private static final double READY_PULSE_PERIOD_MS = 1_600.0D;
    /** How far the ready pulse darkens the title at its deepest. */
    private static final float READY_PULSE_DEPTH = 0.25F;

    /** Relative size of the ready hint under the ready title. */
    private static final float READY_HINT_SCALE = 0.75F;

    private static final int WHITE_RGB = 0xFFFFFF;
    private static final int BLACK_RGB = 0x000000;

    /** Colour the ready title settles at. */
    private static final int READY_RGB = 0xA9EC15;
    /** Ready hint colour, muted so it stays secondary to the title. */
    private static final int READY_HINT_RGB = 0xDADADA;

    /** Width {@link #widthFor} reports once no goal is left open. */
    private static final int READY_WIDTH = 150;

    /** Volume and pitch of the ready-indicator sound. */
    private static final float READY_SOUND_VOLUME = 0.6F;
    private static final float READY_SOUND_PITCH = 1.2F;

    /** Game ticks each entry is shown for before the card advances to the next one. */
    private static final int TICKS_PER_ENTRY = 20;

    /** The "everything found" headline. */
    private static final Component READY_TITLE = new TextComponent("Everything found!");

    /** Shared instance drawn by {@link #render}, with its hint shown under {@link #READY_TITLE}. */
    private static final ScavengerHuntHud OBJECTIVE_HUD = new ScavengerHuntHud(new TextComponent("Use a Scavenger Altar to finish"));

    /** Each goal's HUD state for the current hunt, keyed by its position in the hunt's goal list. */
    private final Map<Integer, HudItemGoal> states = new HashMap<>();
    /**
     * Bursts from goals that left the HUD; they keep drawing after their card is gone and are
     * removed once isDone reports true, or all at once when a new hunt starts.
     */
    private final List<HudItemGoal.Crumble> crumbles = new ArrayList<>();

    /** Instruction shown under {@link #READY_TITLE}. */
    private final Component readyHint;

    /** Identifies the hunt currently being drawn. */
    private Object seenHuntKey;

    /** True only for the first frame drawn for a hunt. */
    private boolean firstFrameOfHunt;
    /** When the previous frame was drawn, in real milliseconds; motion advances by the real gap. */
    private double lastFrameMs = -1_000_000_000.0D;

    /** Whether the ready indicator is currently armed for display. */
    private boolean readyShown;
    /**
     * Real time at which the armed indicator starts drawing; set far in the past on a hunt's first
     * frame so it shows at once.
     */
    private double readyAppearsAtMs;
    /**
     * Set true once the ready sound has played, or preset true on a hunt's first frame so opening
     * onto a finished hunt stays silent.
     */
    private boolean readySoundPlayed;

    public ScavengerHuntHud(Component readyHint) {
        this.readyHint = readyHint;
    }

    /**
     * Width of the HUD for the given goals: one look pitch per goal not yet completed, or
     * {@link #READY_WIDTH} when every goal is completed.
     */
    public static int widthFor(List<ScavengerGoal> goals, boolean simplified) {
        // The count goes by isCompleted, not by whether a card is still on the HUD, so a completed
        // goal whose card is still crumbling takes no width.
        long open = goals.stream().filter(goal -> !goal.isCompleted()).count();
        if (open == 0L) {
            return READY_WIDTH;
        }
        // Example: three open goals at a pitch of 40 give 120; the pitch is a float, so the
        // product is rounded to the nearest int.
        return Math.round((simplified ? HudItemGoal.SIMPLIFIED : HudItemGoal.DETAILED).pitch() * open);
    }

    /** Draws the hunt's HUD with the shared instance, in the simplified or detailed look. */
    public static void render(PoseStack poseStack, UUID vaultId, List<ScavengerGoal> goals, boolean readyToFinish, boolean simplified, float partialTicks) {
        OBJECTIVE_HUD.draw(poseStack, vaultId, goals, readyToFinish, simplified
            ? HudItemGoal.SIMPLIFIED
            : HudItemGoal.DETAILED, partialTicks);
    }

    /**
     * Draws the hunt's HUD — a row of item cards, plus the ready indicator once {@code readyToFinish}
     * is true and no card is left on the HUD.
     *
     * @param huntKey       identifies the hunt being drawn; a new key resets all per-hunt state
     * @param goals         the hunt's goals, one card each
     * @param readyToFinish whether the hunt can be finished; feeds the ready indicator
     * @param look          which HUD layout to use (see {@link HudItemGoal.Look})
     */
    public void draw(PoseStack poseStack, Object huntKey, List<ScavengerGoal> goals, boolean readyToFinish, HudItemGoal.Look look, float partialTicks) {
        // Motion advances on real time, with the gap since the last frame capped.
        double nowMs = Util.m_137550_();
        // Bounded by 0 and MAX_FRAME_MS: the first frame, whose gap is huge because lastFrameMs
        // starts far in the past, and any long stall advance motion by at most 250 ms.
        double frameMs = Mth.m_14008_(nowMs - this.lastFrameMs, 0.0D, MAX_FRAME_MS);
        this.lastFrameMs = nowMs;
        // Must run before syncStates so a new hunt's states are cleared and firstFrameOfHunt is
        // set before any goal state is created or synced.
        this.trackHunt(huntKey);

        // Describe every goal for this frame once, then sync everything before placing any.
        List<HudItemGoal.Target> targets = new ArrayList<>(goals.size());
        for (ScavengerGoal goal : goals) {
            targets.add(targetOf(goal, partialTicks));
        }
        // Afterwards every index below targets.size() has a state, so the states.get calls below
        // always find one.
        this.syncStates(targets, nowMs);

        List<Integer> onHud = new ArrayList<>();
        for (int index = 0; index < targets.size(); index++) {
            HudItemGoal state = this.states.get(index);
            // A goal off the HUD starts its crumble only once; isCrumbled keeps later frames from
            // adding the same bursts again.
            if (state.isOnHud(nowMs)) {
                onHud.add(index);
            } else if (!state.isCrumbled()) {
                this.crumbles.addAll(state.crumble(targets.get(index), look, nowMs));
            }
        }

        // Centres the row on x = 0: with three cards and a pitch of 40 the slots sit at -40, 0 and
        // 40, and a single card sits at 0.
        float startX = -(onHud.size() - 1) * look.pitch() / 2.0F;
        for (int slot = 0; slot < onHud.size(); slot++) {
            int index = onHud.get(slot);
            HudItemGoal.Target target = targets.get(index);
            HudItemGoal state = this.states.get(index);
            // The card eases toward its slot over the capped frame gap, so when a neighbour
            // leaves, the remaining cards glide into their new centred slots instead of jumping.
            state.slideTowards(startX + slot * look.pitch(), frameMs);
            float x = state.slideX();
            // Stepping and drawing both use the slid x, not the slot x, so the card is drawn where
            // it actually is mid-glide.
            state.step(target, x, look, nowMs);
            state.draw(poseStack, target, x, look, nowMs);
        }

        for (HudItemGoal.Crumble crumble : this.crumbles) {
            crumble.burst().draw(poseStack, crumble.x(), crumble.y(), nowMs);
        }
        // Removal comes after drawing, so a burst is still drawn on the frame it finishes.
        this.crumbles.removeIf(crumble -> crumble.burst().isDone(nowMs));

        // Needs both the hunt's readiness and an empty row, so the indicator waits until every
        // card has left the HUD.
        this.trackReady(readyToFinish && onHud.isEmpty(), nowMs);
        if (this.readyShown) {
            this.drawReady(poseStack, look, nowMs);
        }

        // Cleared only at the end, so every step of the frame, including syncStates and
        // trackReady, sees the first-frame flag.
        this.firstFrameOfHunt = false;
    }

    /**
     * Describes {@code goal} for drawing: the stack, icon and colour of the currently cycling entry,
     * the stack and colour of the goal's shown entry, and the goal's current and total progress.
     */
    public static HudItemGoal.Target targetOf(ScavengerGoal goal, float partialTicks) {
        ScavengerGoal.Entry shown = cyclingEntry(goal, partialTicks);
        ScavengerGoal.Entry flying = goal.getShownEntry();
        return HudItemGoal.Target.item(
            shown.getStack(), shown.getIcon(), shown.getColor(),
            flying.getStack(), flying.getColor(),
            goal.get(ScavengerGoal.CURRENT), goal.get(ScavengerGoal.TOTAL)
        );
    }

    /** Notices a new hunt: when the key changes, forgets all per-hunt values. */
    private void trackHunt(Object huntKey) {
        // huntKey must be non-null, since equals is called on it; the first call always resets
        // because seenHuntKey starts null.
        if (huntKey.equals(this.seenHuntKey)) {
            return;
        }
        this.states.clear();
        this.crumbles.clear();
        this.seenHuntKey = huntKey;
        this.firstFrameOfHunt = true;
        // readyAppearsAtMs and readySoundPlayed need no reset here, because trackReady rewrites
        // both when it next arms.
        this.readyShown = false;
    }

    /**
     * Arms the ready indicator when {@code ready} turns true, scheduling it {@code READY_DELAY_MS}
     * later; on the hunt's first frame it shows at once and without the sound. Disarms when
     * {@code ready} turns false.
     */
    private void trackReady(boolean ready, double nowMs) {
        if (!ready) {
            this.readyShown = false;
            return;
        }
        // Already armed: the original appear time is kept, so the delay is not restarted every
        // frame.
        if (this.readyShown) {
            return;
        }
        this.readyShown = true;
        // Example: armed at nowMs 10 000, it appears at 10 180; on a first frame the far-past time
        // makes drawReady show it at once.
        this.readyAppearsAtMs = this.firstFrameOfHunt ? -1_000_000_000.0D : nowMs + READY_DELAY_MS;
        this.readySoundPlayed = this.firstFrameOfHunt;
    }

    /** Creates state for any new goal and drops states beyond the end of the goal list. */
    private void syncStates(List<HudItemGoal.Target> targets, double nowMs) {
        // When the goal list shrinks, the states for the indices past its end are dropped.
        this.states.keySet().removeIf(index -> index >= targets.size());
        for (int index = 0; index < targets.size(); index++) {
            // New and existing states alike receive this frame's target and the first-frame flag
            // on every frame.
            this.states.computeIfAbsent(index, key -> new HudItemGoal())
                .sync(targets.get(index), this.firstFrameOfHunt, false, nowMs);
        }
    }

    /**
     * Draws the ready indicator's two lines: {@link #READY_TITLE}, popping in and pulsing, and the
     * hint in quieter text beneath. Plays the one-shot sound when it first appears.
     */
    private void drawReady(PoseStack poseStack, HudItemGoal.Look look, double nowMs) {
        // Armed but still inside READY_DELAY_MS, so nothing is drawn yet and the sound is held
        // back.
        if (nowMs < this.readyAppearsAtMs) {
            return;
        }

        // The sound plays on the first frame the indicator actually draws, not when it was armed.
        if (!this.readySoundPlayed) {
            this.readySoundPlayed = true;
            HudItemGoal.playSound(SoundEvents.f_12275_, READY_SOUND_PITCH, READY_SOUND_VOLUME);
        }

        // t drives both the title's extra scale, up to 1 + READY_POP_SCALE, and how far its colour
        // is mixed toward white; fade brings both lines in over a fixed 200 ms.
        float t = Easing.BUMP.calc(GuiMotion.progress(nowMs - this.readyAppearsAtMs, READY_POP_MS));
        float fade = GuiMotion.progress(nowMs - this.readyAppearsAtMs, 200.0D);
        // The pulse darkens the title toward black by up to READY_PULSE_DEPTH and back.
        float pulse = 1.0F - READY_PULSE_DEPTH * (0.5F + 0.5F * GuiMotion.wave(nowMs / READY_PULSE_PERIOD_MS * Math.PI * 2.0D));
        // Mixed in two steps, first toward white by t and then toward black by 1 - pulse, so the
        // pop's brightening and the pulse's darkening combine.
        int primaryRgb = ColorUtil.mixRgb(ColorUtil.mixRgb(READY_RGB, WHITE_RGB, t), BLACK_RGB, 1.0F - pulse);

        HudItemGoal.drawCentered(poseStack, READY_TITLE, 0.0F, look.readyTitleY(), 1.0F + READY_POP_SCALE * t, primaryRgb, fade, true);
        HudItemGoal.drawCentered(poseStack, this.readyHint, 0.0F, look.readyHintY(), READY_HINT_SCALE, READY_HINT_RGB, fade, true);
    }

    /**
     * Returns the entry to show right now: advances every {@code TICKS_PER_ENTRY} client ticks,
     * counting {@code partialTicks} into the current tick.
     */
    private static ScavengerGoal.Entry cyclingEntry(ScavengerGoal goal, float partialTicks) {
        // Copies the entry iterator into a list so it can be indexed; the goal must have at least
        // one entry for the modulo below.
        List<ScavengerGoal.Entry> entries = new ArrayList<>();
        goal.getEntries().forEachRemaining(entries::add);
        float ticks = ClientScheduler.INSTANCE.getTick() + partialTicks;
        // Example: tick 45 with partialTicks 0.5 gives 45.5 / 20 = 2.275, so entry 2; at tick 60
        // with three entries it wraps to entry 0.
        return entries.get((int) (ticks / TICKS_PER_ENTRY) % entries.size());
    }
}
