/*
 * Block entity for a proxy of an elite challenge. It stores its controller's position, a list of
 * challenge actions, a pod card and a reward card made of text lines, a picked flag and an
 * identity colour. Setters change a field and then call sendUpdates, which sends the full saved
 * tag to clients; m_142466_ reads that tag both when loading from disk and when syncing to a
 * client. On the client, tick drives the hover text for both cards and the picked effects. Load
 * stamps the game time at which the client first saw the proxy become picked.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.block.challenge.EliteControllerProxyBlock;
import selnenor.vault.block.entity.HoverTextFocus;
import selnenor.vault.block.render.BlockHoverText;
import selnenor.vault.block.render.HoverTextProfiles;
import selnenor.vault.block.render.RaidControllerProxyRenderer;
import selnenor.vault.client.particles.LabPodEffects;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.objective.raid.RaidCardLine;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class EliteControllerProxyBlockEntity extends BlockEntity {

    private static final String POD_CARD = "pod_card";
    private static final String REWARD_CARD = "reward_card";
    /**
     * Used whenever no identity colour is stored.
     */
    public static final int DEFAULT_IDENTITY_RGB = 0x87EB71;
    private static final String PICKED = "picked";
    private static final String IDENTITY_RGB = "identity_rgb";
    /**
     * Height in blocks above the proxy's own y at which the pod card is placed.
     */
    private static final double POD_CARD_HEIGHT_ABOVE_PROXY = 1.6;
    /**
     * Sentinel meaning this client never saw picked turn on; ticksSincePicked reports it as
     * infinitely long ago.
     */
    private static final long PICKED_BEFORE_THIS_CLIENT_SAW_IT = Long.MIN_VALUE;

    private BlockPos controller;
    /**
     * setActions keeps the given list by reference, so a later load clears and refills that same
     * list.
     */
    private List<ChallengeAction<?>> actions;
    private final List<RaidCardLine> podCard = new ArrayList<>();
    private final List<RaidCardLine> rewardCard = new ArrayList<>();
    private boolean picked;
    private int identityRgb = DEFAULT_IDENTITY_RGB;
    private long pickedAtGameTime = PICKED_BEFORE_THIS_CLIENT_SAW_IT;
    private final HoverTextFocus podHoverText = new HoverTextFocus();
    private final HoverTextFocus rewardHoverText = new HoverTextFocus();

    public EliteControllerProxyBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ELITE_CONTROLLER_PROXY_TILE_ENTITY, pos, state);
        this.actions = new ArrayList<>();
    }

    public BlockPos getController() {
        return this.controller;
    }

    public void setController(BlockPos controller) {
        this.controller = controller;
        this.sendUpdates();
    }

    public List<ChallengeAction<?>> getActions() {
        return this.actions;
    }

    public void setActions(List<ChallengeAction<?>> actions) {
        this.actions = actions;
        this.sendUpdates();
    }

    public List<RaidCardLine> getRewardCard() {
        return this.rewardCard;
    }

    public int getIdentityRgb() {
        return this.identityRgb;
    }

    public void setCards(List<RaidCardLine> podLines, List<RaidCardLine> rewardLines, int identityRgb) {
        // Lists compare element by element, so identical lines and colour skip the sync; otherwise
        // the lines are copied into the owned lists and the caller's lists are left as they are.
        if (this.podCard.equals(podLines) && this.rewardCard.equals(rewardLines) && this.identityRgb == identityRgb) return;
        this.identityRgb = identityRgb;
        this.podCard.clear();
        this.podCard.addAll(podLines);
        this.rewardCard.clear();
        this.rewardCard.addAll(rewardLines);
        this.sendUpdates();
    }

    public boolean isPicked() { return this.picked; }

    /**
     * Example: picked seen at game time 100 and asked at 140 gives 40.0; a pick that the client
     * never saw gives positive infinity.
     */
    public double ticksSincePicked(long gameTime) {
        return this.pickedAtGameTime == PICKED_BEFORE_THIS_CLIENT_SAW_IT
            ? Double.POSITIVE_INFINITY
            : (double) (gameTime - this.pickedAtGameTime);
    }

    public void setPicked(boolean picked) {
        // An unchanged flag returns early, so repeated calls send no sync.
        if (this.picked == picked) return;
        this.picked = picked;
        this.sendUpdates();
    }

    public HoverTextFocus getRewardHoverText() {
        return this.rewardHoverText;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The box starts around the block and its card, grows to cover the pod area when the state
        // has FACING, and then grows to include the controller block.
        var base = HoverTextFocus.renderBoxWithCard(this.f_58858_);
        var state = this.m_58900_();
        if (state.m_61138_(EliteControllerProxyBlock.FACING)) {
            base = base.m_82367_(AABB.m_82321_(EliteControllerProxyBlock.podArea(this.f_58858_, state)));
        }
        // Before a controller is set, only the proxy, its card and the pod area count.
        if (this.controller == null) return base;
        return base.m_82367_(new AABB(this.controller));
    }

    public static void tick(Level world, BlockPos pos, BlockState state, EliteControllerProxyBlockEntity entity) {
        // Server ticks do nothing; all per-tick work here is visual.
        if (world.f_46443_) {
            entity.tickClient();
        }
    }

    @OnlyIn(Dist.CLIENT)
    private void tickClient() {
        // The reward hover box only shows while the card has lines.
        BlockHoverText.tick(
                this.rewardHoverText,
                HoverTextProfiles.ELITE_REWARD,
                this.f_58858_,
                1.0d,
                !this.rewardCard.isEmpty()
        );
        // The pod card hovers above the centre of the pod area.
        var state = this.m_58900_();
        if (state.m_61138_(EliteControllerProxyBlock.FACING)) {
            var pod = EliteControllerProxyBlock.podArea(this.f_58858_, state);
            // Adding 0.5 to x and z puts the card in the middle of the centre block; its height
            // follows the proxy, not the pod.
            var cardPoint = new Vec3(
                    pod.m_162394_().m_123341_() + 0.5d,
                    this.f_58858_.m_123342_() + POD_CARD_HEIGHT_ABOVE_PROXY,
                    pod.m_162394_().m_123343_() + 0.5d
            );
            BlockHoverText.tickWithScreenCard(
                    this.podHoverText,
                    HoverTextProfiles.ELITE_POD,
                    pod,
                    cardPoint,
                    !this.podCard.isEmpty(),
                    () -> RaidControllerProxyRenderer.cardLines(this.podCard)
            );
        }
        // The picked effects also need a level; the picked flag alone is not enough.
        if (this.picked && this.f_58857_ != null) {
            LabPodEffects.tickPicked(this);
        }
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        // A null controller writes no tag, which load reads back as null.
        Adapters.BLOCK_POS.writeNbt(this.controller).ifPresent(tag -> nbt.m_128365_("controller", tag));

        var actions = new ListTag();
        for (var action : this.actions) {
            Adapters.CHALLENGE_ACTION.writeNbt(action).ifPresent(actions::add);
        }
        nbt.m_128365_("actions", actions);

        nbt.m_128365_(POD_CARD, writeCard(this.podCard));
        nbt.m_128365_(REWARD_CARD, writeCard(this.rewardCard));
        nbt.m_128379_(PICKED, this.picked);
        nbt.m_128405_(IDENTITY_RGB, this.identityRgb);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        this.controller = Adapters.BLOCK_POS.readNbt(nbt.m_128423_("controller")).orElse(null);

        // Actions are read from compound elements only, and any action that fails to read is
        // skipped.
        var actions = nbt.m_128437_("actions", 10);
        this.actions.clear();
        for (Tag tag : actions) {
            Adapters.CHALLENGE_ACTION.readNbt(tag).ifPresent(action -> this.actions.add((ChallengeAction<?>) action));
        }

        // Each card is cleared before it is refilled, so a sync with fewer lines drops the old
        // ones.
        readCard(nbt.m_128437_(POD_CARD, 10), this.podCard);
        readCard(nbt.m_128437_(REWARD_CARD, 10), this.rewardCard);
        var pickedNow = nbt.m_128471_(PICKED);
        // The time is stamped only when the client sees picked go from false to true while the
        // entity has a level; otherwise pickedAtGameTime is kept.
        if (pickedNow && !this.picked && this.f_58857_ != null && this.f_58857_.f_46443_) {
            this.pickedAtGameTime = this.f_58857_.m_46467_();
        }
        this.picked = pickedNow;
        // A missing colour falls back to the default identity colour.
        var identityNow = nbt.m_128441_(IDENTITY_RGB) ? nbt.m_128451_(IDENTITY_RGB) : DEFAULT_IDENTITY_RGB;
        var recoloured = identityNow != this.identityRgb;
        this.identityRgb = identityNow;
        // A colour change on the client triggers a block update so the new identity colour is
        // redrawn.
        if (recoloured && this.f_58857_ != null && this.f_58857_.f_46443_) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    private static ListTag writeCard(List<RaidCardLine> card) {
        var cardTag = new ListTag();
        card.forEach(line -> cardTag.add(line.write()));
        return cardTag;
    }

    private static void readCard(ListTag cardTag, List<RaidCardLine> card) {
        // The target list is cleared first and then filled in tag order, reading each element as a
        // compound.
        card.clear();
        for (int index = 0; index < cardTag.size(); index++) {
            card.add(RaidCardLine.read(cardTag.m_128728_(index)));
        }
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the full saved data, so every field reaches the client through
        // m_142466_.
        return this.m_187482_();
    }

    public Packet<ClientGamePacketListener> m_183216_() {
        // The packet carries the update tag above.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public void sendUpdates() {
        var level = this.f_58857_;
        // Without a level, the fields still change but nothing is synced or marked for saving.
        if (level == null) return;
        // Flag 3 both notifies neighbours and sends the change to clients; the neighbour update
        // and the dirty mark that follow make sure the block is also saved.
        level.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        level.m_46672_(this.f_58858_, this.m_58900_().m_60734_());
        this.m_6596_();
    }
}
