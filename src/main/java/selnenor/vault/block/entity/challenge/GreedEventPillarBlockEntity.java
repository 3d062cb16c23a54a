/*
 * Block entity for a greed event pillar, a challenge controller that never runs a challenge and
 * instead shows one placed GreedTrial. The event is written as a few flat NBT keys and read back
 * on load, and the colour of its kind becomes the renderer; with no event, a fixed colour is used.
 * Static helpers find a pillar at a position and move it through IDLE, GENERATING and DESTROYED.
 * The card text shows the event's name and description and, when the event has a reward, a reward
 * line worked out from the active vault's greed progress.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.greed.GreedEventReward;
import selnenor.vault.core.vault.objective.greed.GreedTrial;
import selnenor.vault.core.vault.objective.greed.GreedTrialKind;
import selnenor.vault.init.ModBlocks;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class GreedEventPillarBlockEntity extends ChallengeControllerBlockEntity<ChallengeManager> {

    private static final String EVENT_KIND = "event_kind";
    private static final String EVENT_MEGA = "event_mega";
    private static final String REWARD_TYPE = "reward_type";
    private static final String REWARD_AMOUNT = "reward_amount";
    private static final String DESCRIPTION_KEY_PREFIX =
            "challenge_pillar.the_vault.greed_event_pillar.";
    /**
     * Renderer for a pillar with no event; load switches back to it whenever the event is cleared.
     */
    private static final Renderer NO_EVENT_RENDERER = new Renderer(0xFFD86B, 0xFFD86B, 0xFFD86B);

    @Nullable
    private GreedTrial event;
    /**
     * Worked out again from event on every load and never saved itself.
     */
    private Renderer eventRenderer = NO_EVENT_RENDERER;

    public GreedEventPillarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.GREED_EVENT_PILLAR_TILE_ENTITY, pos, state);
    }

    /**
     * Builds a tag holding only the given event, for placing a pillar.
     */
    public static CompoundTag createPlacementTag(GreedTrial event) {
        // Uses the same keys that load reads, so loading this tag restores the event.
        var tag = new CompoundTag();
        writeEvent(tag, event);
        return tag;
    }

    /** Moves an idle pillar at the position into the generating state. */
    public static void markStarted(Level level, BlockPos pos) {
        // Only an IDLE pillar moves on; a pillar that is already generating or destroyed is left
        // alone.
        find(level, pos)
                .filter(pillar -> pillar.getState() == State.IDLE)
                .ifPresent(pillar -> pillar.setState(State.GENERATING));
    }

    /** Records the outcome and marks the pillar destroyed. */
    public static void markFinished(Level level, BlockPos pos, Outcome outcome) {
        // Unlike markStarted, this works in any state, and the outcome is set before the state
        // changes.
        find(level, pos).ifPresent(pillar -> {
            pillar.setOutcome(outcome);
            pillar.setState(State.DESTROYED);
        });
    }

    private static Optional<GreedEventPillarBlockEntity> find(Level level, BlockPos pos) {
        // The loaded check comes first, so an unloaded position returns empty without fetching the
        // block entity; a block entity of any other type also gives empty.
        return level.m_46749_(pos) && level.m_7702_(pos) instanceof GreedEventPillarBlockEntity pillar
                ? Optional.of(pillar)
                : Optional.empty();
    }

    @Override
    public ChallengeManager createManager() {
        // Pillars never run a challenge manager.
        throw new IllegalStateException("Greed event pillar at " + this.m_58899_() + " has no challenge manager");
    }

    @Override
    protected boolean hasChallengeManager() {
        // Pairs with createManager, which always throws for this block entity.
        return false;
    }

    @Override
    public Renderer getRenderer() {
        return this.eventRenderer;
    }

    /**
     * Returns true only while an event is placed.
     */
    @Override
    public boolean hasCardText() {
        return this.event != null;
    }

    /**
     * Card with the placed event's name, description and reward line.
     */
    @Override
    public Optional<CardText> getCardText() {
        if (this.event == null) {
            return Optional.empty();
        }
        var shown = this.event;
        // The reward text uses the active vault's greed tier and completed bars,
        // falling back to tier 1 and no bars without an active vault.
        var vaultOpt = ClientVaults.getActive();
        int greedTier = vaultOpt
                .flatMap(GreedRushObjective::getActiveTier)
                .orElse(1);
        int completedBars = vaultOpt
                .map(GreedRushObjective::getCompletedBars)
                .orElse(0);
        // An event without a reward gets an empty details list rather than a blank line.
        var rewardDetails = shown.getReward()
                .map(reward -> List.<Component>of(
                        new TextComponent(reward.describe(shown.rewardFactor(), greedTier, completedBars))
                                .m_130938_(style -> style.m_178520_(0xFFD86B))))
                .orElse(List.of());
        return Optional.of(new CardText(
                new TextComponent(shown.getDisplayName()),
                new TranslatableComponent(DESCRIPTION_KEY_PREFIX + shown.kind().getId() + ".description"),
                rewardDetails
        ));
    }


    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        // A pillar with no event writes none of the event keys, so a later load clears the event.
        if (this.event != null) {
            writeEvent(nbt, this.event);
        }
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        this.event = readEvent(nbt);
        // The renderer is rebuilt from the loaded event each time, so clearing the event restores
        // the default colour.
        this.eventRenderer = this.event == null ? NO_EVENT_RENDERER : rendererOf(this.event.kind());
    }

    private static Renderer rendererOf(GreedTrialKind kind) {
        // All three renderer colours are the kind's colour.
        return new Renderer(kind.getRgb(), kind.getRgb(), kind.getRgb());
    }

    private static void writeEvent(CompoundTag nbt, GreedTrial event) {
        nbt.m_128359_(EVENT_KIND, event.kind().getId());
        nbt.m_128379_(EVENT_MEGA, event.mega());
        // The reward keys are written only when a reward exists.
        event.getReward().ifPresent(reward -> {
            nbt.m_128359_(REWARD_TYPE, reward.getType().getId());
            nbt.m_128405_(REWARD_AMOUNT, reward.getAmount());
        });
    }

    @Nullable
    private static GreedTrial readEvent(CompoundTag nbt) {
        // 8 is the string tag type
        if (!nbt.m_128425_(EVENT_KIND, 8)) {
            return null;
        }
        // A reward is rebuilt only when the stored type id resolves, and a missing amount reads as
        // 0.
        var reward = GreedEventReward.Type.fromId(nbt.m_128461_(REWARD_TYPE))
                .map(type -> GreedEventReward.of(type, nbt.m_128451_(REWARD_AMOUNT)))
                .orElse(null);
        // A kind id that GreedTrial.of cannot resolve gives no event, the same as a missing kind.
        return GreedTrial.of(nbt.m_128461_(EVENT_KIND), nbt.m_128471_(EVENT_MEGA), null, reward).orElse(null);
    }
}
