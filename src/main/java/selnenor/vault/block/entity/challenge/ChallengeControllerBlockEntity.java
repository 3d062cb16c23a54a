/*
 * Base block entity for a challenge controller pillar. On the server, each tick fills the block's
 * upper half once and registers a subclass-built challenge manager in ChallengeData under this
 * uuid, applying any stored curses. It also advances a state ticker that turns GENERATING into
 * ACTIVE and plays a sound while active. Setters for colours, state, outcome and a timed cue call
 * sendUpdates, which pushes the full saved tag to the client. On the client, loading that tag
 * records when the state changed and replays the card entrance when card inputs differ, while each
 * client tick drives the hover text. Subclasses supply createManager and may add saved fields.
 */
package selnenor.vault.block.entity.challenge;

import com.google.gson.JsonObject;

import selnenor.vault.block.ChallengeControllerBlock;
import selnenor.vault.block.entity.HoverTextFocus;
import selnenor.vault.block.render.BlockHoverText;
import selnenor.vault.block.render.ChallengePillarCard;
import selnenor.vault.block.render.HoverTextProfiles;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.ChallengeData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public abstract class ChallengeControllerBlockEntity<T extends ChallengeManager> extends BlockEntity {
    /**
     * Ticks spent in GENERATING before the server tick switches to ACTIVE; setState resets the
     * ticker to 0, so the count starts at the GENERATING transition.
     */
    public static final int GENERATING_TICKS = 50;

    /**
     * Sentinel meaning this client has recorded no state change yet. ticksSinceStateSeen returns
     * positive infinity for it instead of subtracting, since game time minus Long.MIN_VALUE would
     * overflow a long.
     */
    private static final long STATE_BEFORE_THIS_CLIENT_SAW_IT = Long.MIN_VALUE;
    private static final String OUTCOME = "outcome";
    private static final String CUE = "cue";
    private static final String CUE_UNTIL = "cueUntil";
    /**
     * Key of this controller's manager in ChallengeData. The load method falls back to the value
     * supplied by Mth::m_14002_ when the tag has none.
     */
    protected UUID uuid;
    private Renderer renderer;
    private State state;
    /**
     * Counts server ticks since the last setState. It is saved, so the GENERATING countdown and
     * the sound cycle survive a reload.
     */
    private int ticker;
    /**
     * Client-side counter, advanced every client tick while the state is not IDLE. It is never
     * saved or reset here.
     */
    public int animationTick;
    /**
     * Curse ids restored from the tag. The list is null until the first load, and the load method
     * always replaces it with a non-null list.
     */
    private List<String> curses;

    private Outcome outcome = Outcome.NONE;
    /**
     * Line shown on the card only while game time is below cueUntilGameTime. Both fields are saved
     * only while cue is non-null.
     */
    @Nullable private Component cue;
    private long cueUntilGameTime;
    /**
     * Not saved, so after a reload the upper half is filled again on the first server tick.
     */
    private boolean upperHalfFilled;
    private final HoverTextFocus hoverText = new HoverTextFocus();
    /**
     * Client game time at which the last loaded tag carried a different state than the one held.
     * This lets the card animate from that moment.
     */
    private long stateSeenAtGameTime = STATE_BEFORE_THIS_CLIENT_SAW_IT;

    public ChallengeControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // All three colours start as 0xFFFFFF, the same default that Renderer.readNbt uses for
        // missing keys.
        this.renderer = new Renderer(0xFF_FF_FF, 0xFF_FF_FF, 0xFF_FF_FF);
        this.state = State.IDLE;
        this.ticker = 0;
    }

    public Renderer getRenderer() {
        return this.renderer;
    }

    public void setRenderer(int coreColor, int glyphColor, int particleColor) {
        this.setRenderer(new Renderer(coreColor, glyphColor, particleColor));
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        this.sendUpdates();
    }

    public State getState() {
        return this.state;
    }

    /**
     * Resetting the ticker makes both the GENERATING_TICKS countdown and the 160-tick sound cycle
     * count from this change.
     */
    public void setState(State state) {
        this.state = state;
        this.ticker = 0;
        this.sendUpdates();
    }

    public int getTicker() {
        return this.ticker;
    }

    public HoverTextFocus getHoverText() {
        return this.hoverText;
    }

    public Outcome getOutcome() {
        return this.outcome;
    }

    /**
     * Returns early on an unchanged outcome so no redundant block update is sent.
     */
    public void setOutcome(Outcome outcome) {
        if (this.outcome == outcome) {
            return;
        }
        this.outcome = outcome;
        this.sendUpdates();
    }

    /**
     * The expiry is absolute game time, so the call is skipped while there is no level. For
     * example, a call at time 1000 with 60 ticks makes cueAt return the line through time 1059 and
     * empty from 1060.
     */
    public void showCue(Component line, int ticks) {
        if (this.f_58857_ == null) {
            return;
        }
        this.cue = line;
        this.cueUntilGameTime = this.f_58857_.m_46467_() + ticks;
        this.sendUpdates();
    }

    /**
     * Sends an update only when a cue was actually set.
     */
    public void clearCue() {
        if (this.cue == null) {
            return;
        }
        this.cue = null;
        this.cueUntilGameTime = 0L;
        this.sendUpdates();
    }

    public Optional<Component> cueAt(long gameTime) {
        return this.cue != null && gameTime < this.cueUntilGameTime ? Optional.of(this.cue) : Optional.empty();
    }

    /**
     * Example: a state change seen at game time 500, asked at 520 with partial tick 0.25, gives
     * 20.25.
     */
    public float ticksSinceStateSeen(long gameTime, float partialTick) {
        return this.stateSeenAtGameTime == STATE_BEFORE_THIS_CLIENT_SAW_IT
                ? Float.POSITIVE_INFINITY
                : gameTime - this.stateSeenAtGameTime + partialTick;
    }

    /**
     * Unlike advanceTicker, this pushes a block update, so the client receives the new value.
     */
    public void setTicker(int ticker) {
        this.ticker = ticker;
        this.sendUpdates();
    }

    public abstract T createManager();

    /**
     * When a subclass returns false, the server tick skips ChallengeData entirely but still runs
     * state timing and sound.
     */
    protected boolean hasChallengeManager() {
        return true;
    }

    public boolean hasCardText() {
        return false;
    }

    public Optional<CardText> getCardText() {
        return Optional.empty();
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public void onTick(Level world, BlockPos pos, BlockState state) {
        if (world.m_5776_()) {
            if (this.state != ChallengeControllerBlockEntity.State.IDLE) {
                this.animationTick++;
            }

            tickClient();
        } else if (world instanceof ServerLevel serverWorld) {
            if (!this.upperHalfFilled) {
                this.upperHalfFilled = true;
                ChallengeControllerBlock.fillUpperHalf(serverWorld, pos, state);
            }

            // Registration runs only while the data has no entry for this uuid and the state is
            // not DESTROYED. Creation therefore happens once per uuid unless that entry is
            // removed.
            if (this.hasChallengeManager()) {
                ChallengeData data = ChallengeData.get(serverWorld.m_142572_());

                if (this.state != ChallengeControllerBlockEntity.State.DESTROYED
                        && !data.contains(this.uuid)) {
                    T manager = this.createManager();

                    if (this.curses != null && !this.curses.isEmpty()) {
                        for (String c : this.curses) {
                            // Each curse found gets its own JavaRandom seeded from the world
                            // random, plus the vault's level, or 0 when the world is not part of a
                            // vault. Ids the lookup returns nothing for are skipped.
                            ModConfigs.CHALLENGE_CURSES
                                    .getCurse(c, world.f_46441_)
                                    .ifPresent(
                                            curse -> manager.addCurse(
                                                    curse,
                                                    JavaRandom.ofInternal(world.f_46441_.nextLong()),
                                                    VaultUtils
                                                            .getVault(world)
                                                            .map(v -> v.get(Vault.LEVEL).get())
                                                            .orElse(0)
                                            )
                                    );
                        }
                    }

                    data.add(serverWorld, manager);
                }
            }

            // This check runs before advanceTicker. After setState(GENERATING) sets the ticker to
            // 0, the switch happens on the tick that starts with ticker 50.
            if (this.getState() == ChallengeControllerBlockEntity.State.GENERATING
                    && this.getTicker() >= GENERATING_TICKS) {
                this.setState(ChallengeControllerBlockEntity.State.ACTIVE);
            }

            // The switch above leaves the ticker at 0, so the sound plays on the same tick ACTIVE
            // begins, then at ticker 160, 320 and so on.
            if (this.getState() == ChallengeControllerBlockEntity.State.ACTIVE && this.getTicker() % 160 == 0) {
                world.m_6263_(
                        null,
                        pos.m_123341_(),
                        pos.m_123342_(),
                        pos.m_123343_(),
                        SoundEvents.f_11737_,
                        SoundSource.PLAYERS,
                        1.0F,
                        0.5F
                );
            }

            // Advances by marking the entity changed without a block update, so the client does
            // not get a packet every tick.
            this.advanceTicker();
        }
    }

    @OnlyIn(Dist.CLIENT)
    private void tickClient() {
        BlockPos pos = this.f_58858_;
        // The box spans this block and the one above it, so hovering either half of the pillar
        // counts.
        BoundingBox bothHalves = new BoundingBox(
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                pos.m_123341_(), pos.m_123342_() + 1, pos.m_123343_()
        );
        // Whether a card exists is checked every tick, but its lines come from a supplier, so they
        // are built only when the hover text asks for them.
        BlockHoverText.tickWithScreenCard(this.hoverText,
                HoverTextProfiles.CHALLENGE_PILLAR,
                bothHalves,
                pos,
                1.58125,
                ChallengePillarCard.has(this),
                () -> ChallengePillarCard.lines(this)
        );
    }

    private void advanceTicker() {
        this.ticker++;
        this.m_6596_();
    }

    @Override
    public AABB getRenderBoundingBox() {
        return HoverTextFocus.renderBoxWithCard(this.f_58858_);
    }

    /**
     * Static entry point that forwards to onTick, which subclasses may override to gate ticking.
     */
    public static void tick(Level world, BlockPos pos, BlockState state, ChallengeControllerBlockEntity<?> entity) {
        entity.onTick(world, pos, state);
    }

    protected Rotation getRotation() {
        // Rotation is measured from EAST, which maps to NONE. Any facing outside the four
        // horizontal ones throws.
        return switch (this.m_58900_().m_61143_(ChallengeControllerBlock.FACING)) {
            case NORTH -> Rotation.COUNTERCLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_90;
            case WEST -> Rotation.CLOCKWISE_180;
            case EAST -> Rotation.NONE;
            default -> throw new UnsupportedOperationException();
        };
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        Adapters.UUID.writeNbt(this.uuid).ifPresent(tag -> nbt.m_128365_("uuid", tag));
        this.renderer.writeNbt().ifPresent(tag -> nbt.m_128365_("renderer", tag));
        Adapters.ofEnum(State.class, EnumAdapter.Mode.NAME)
                .writeNbt(this.state)
                .ifPresent(tag -> nbt.m_128365_("state", tag));
        Adapters.INT.writeNbt(this.ticker).ifPresent(tag -> nbt.m_128365_("ticker", tag));
        // The curses list is always written, empty when the field is null, so a later load always
        // finds a list.
        ListTag curses = new ListTag();

        if (this.curses != null) {
            for (String c : this.curses) {
                Adapters.UTF_8.writeNbt(c).ifPresent(curses::add);
            }
        }

        nbt.m_128365_("curses", curses);
        Adapters.ofEnum(Outcome.class, EnumAdapter.Mode.NAME)
                .writeNbt(this.outcome)
                .ifPresent(tag -> nbt.m_128365_(OUTCOME, tag));
        if (this.cue != null) {
            // The cue is stored as a JSON string together with its absolute expiry time.
            nbt.m_128359_(CUE, Component.Serializer.m_130703_(this.cue));
            nbt.m_128356_(CUE_UNTIL, this.cueUntilGameTime);
        }
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // Captured before any field is overwritten, so the comparison below sees the old card
        // inputs against the new ones.
        CardMoment cardBefore = this.cardMoment();
        this.uuid = Adapters.UUID
                .readNbt(nbt.m_128423_("uuid"))
                .orElseGet(Mth::m_14002_);
        this.renderer.readNbt(nbt.m_128469_("renderer"));
        State stateNow = Adapters.ofEnum(State.class, EnumAdapter.Mode.NAME)
                .readNbt(nbt.m_128423_("state"))
                .orElse(State.IDLE);
        // Only a client level records the time, and only when the state actually differs from the
        // one held.
        if (stateNow != this.state && this.f_58857_ != null && this.f_58857_.f_46443_) {
            this.stateSeenAtGameTime = this.f_58857_.m_46467_();
        }
        this.state = stateNow;
        this.outcome = Adapters.ofEnum(Outcome.class, EnumAdapter.Mode.NAME)
                .readNbt(nbt.m_128423_(OUTCOME))
                .orElse(Outcome.NONE);
        // Type 8 is the NBT string tag; any other type, or a missing key, clears the cue.
        this.cue = nbt.m_128425_(CUE, 8) ? Component.Serializer.m_130701_(nbt.m_128461_(CUE)) : null;
        this.cueUntilGameTime = nbt.m_128454_(CUE_UNTIL);
        // Ticker and curses are read after this check because they are not card inputs and cannot
        // trigger a replay.
        if (this.f_58857_ != null && this.f_58857_.f_46443_ && !cardBefore.equals(this.cardMoment())) {
            this.hoverText.replayEntrance();
        }
        this.ticker = Adapters.INT
                .readNbt(nbt.m_128423_("ticker"))
                .orElse(0);
        ListTag cursesTag = nbt.m_128437_("curses", 8);
        this.curses = new ArrayList<>();

        for (Tag tag : cursesTag) {
            // An entry the adapter cannot read becomes an empty string rather than being dropped,
            // so list positions are kept.
            this.curses.add(Adapters.UTF_8.readNbt(tag).orElse(""));
        }
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the full saved tag, so the client's load path sees the same fields as
        // a load from disk.
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * Without a level nothing happens. Otherwise it issues a block update with the unchanged
     * state, notifies neighbours of this block and marks the entity changed, so the data is both
     * sent and saved.
     */
    public void sendUpdates() {
        if (this.f_58857_ == null) {
            return;
        }
        this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        this.f_58857_.m_46672_(this.f_58858_, this.m_58900_().m_60734_());
        this.m_6596_();
    }

    /**
     * Three packed colours for the pillar's core, glyphs and particles. readNbt mutates this
     * instance in place, and the entity's load method keeps the same Renderer object.
     */
    public static class Renderer implements ISerializable<CompoundTag, JsonObject> {
        private int coreColor;
        private int glyphColor;
        private int particleColor;

        public Renderer(int coreColor, int glyphColor, int particleColor) {
            this.coreColor = coreColor;
            this.glyphColor = glyphColor;
            this.particleColor = particleColor;
        }

        public int getCoreColor() {
            return this.coreColor;
        }

        public int getGlyphColor() {
            return this.glyphColor;
        }

        public int getParticleColor() {
            return this.particleColor;
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return Optional.of(new CompoundTag()).map(nbt -> {
                Adapters.INT.writeNbt(this.coreColor).ifPresent(tag -> nbt.m_128365_("coreColor", tag));
                Adapters.INT.writeNbt(this.glyphColor).ifPresent(tag -> nbt.m_128365_("glyphColor", tag));
                Adapters.INT.writeNbt(this.particleColor).ifPresent(tag -> nbt.m_128365_("particleColor", tag));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            this.coreColor = Adapters.INT.readNbt(nbt.m_128423_("coreColor")).orElse(0xFF_FF_FF);
            this.glyphColor = Adapters.INT.readNbt(nbt.m_128423_("glyphColor")).orElse(0xFF_FF_FF);
            this.particleColor = Adapters.INT.readNbt(nbt.m_128423_("particleColor")).orElse(0xFF_FF_FF);
        }
    }

    private CardMoment cardMoment() {
        // Bundles exactly the fields whose change should replay the card entrance: coarse phase,
        // outcome and cue with its expiry.
        return new CardMoment(CardPhase.of(this.state), this.outcome, this.cue, this.cueUntilGameTime);
    }

    public static enum State {
        IDLE,
        GENERATING,
        ACTIVE,
        DESTROYED;
    }

    public static enum Outcome {
        NONE,
        COMPLETED,
        FAILED;
    }

    /**
     * Card-derived inputs of a BlockEntity sync. Equal moments mean the card won't change; unequal
     * ones mean it has, which is what triggers the client-side entrance replay.
     */
    public record CardMoment(
            CardPhase phase, Outcome outcome, @Nullable Component cue, long cueUntilGameTime
    ) {}

    /** The coarse phase of a challenge as shown on its card: waiting, running, done. */
    public enum CardPhase {
        READY,
        RUNNING,
        DONE;

        public static CardPhase of(State state) {
            // GENERATING and ACTIVE share RUNNING, so moving from one to the other leaves the card
            // phase unchanged and does not by itself replay the entrance.
            return switch (state) {
                case IDLE -> READY;
                case GENERATING, ACTIVE -> RUNNING;
                case DESTROYED -> DONE;
            };
        }
    }

    public record CardText(Component title, Component description, List<Component> details) {}
}
