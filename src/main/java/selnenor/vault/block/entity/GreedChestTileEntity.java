/*
 * A chest block entity that remembers which players have opened it, plus a crate tier rolled once
 * from the vault the chest sits in. Both are saved with the chest and added to the data sent to
 * clients. On the client, each tick runs the vanilla chest tick and then checks whether the chest
 * is locked for the local player. The moment the lock ends, the open time is recorded and a beam
 * is popped. Hover text fades in only while the chest stays locked and is looked at.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.render.GreedChestClientEffects;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.ServerVaults;

import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class GreedChestTileEntity extends ChestBlockEntity {
    private static final String OPENED_BY_TAG = "GreedChestOpenedBy";
    private static final String CRATE_TIER_TAG = "GreedChestCrateTier";

    // Marks a chest that was never opened on this client.
    private static final long NEVER_OPENED_HERE = Long.MIN_VALUE;

    /**
     * Ids of players who have opened the chest. It is a set, so each player counts once.
     */
    private final Set<UUID> openedBy = new HashSet<>();
    private final HoverTextFade hoverText = new HoverTextFade();
    // Empty until a tier has been rolled for this chest.
    private OptionalInt crateTier = OptionalInt.empty();

    // Client state: whether the chest was locked for the local player on the last tick.
    private boolean lockedForLocalPlayer;
    /**
     * Game time at which the lock ended for the local player, or NEVER_OPENED_HERE.
     */
    private long openedHereAtGameTime = NEVER_OPENED_HERE;

    public GreedChestTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.GREED_CHEST_TILE_ENTITY, pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Rolls a tier as soon as the chest loads, if none was saved.
        this.stampCrateTierIfMissing();
    }

    public OptionalInt getCrateTier() {
        return this.crateTier;
    }

    /**
     * Server side, rolls and stores a crate tier from the world's vault if
     * none is set yet. Returns the current tier, empty if none was rolled.
     */
    public OptionalInt stampCrateTierIfMissing() {
        // Nothing is rolled when a tier already exists, when no level is attached, or when m_5776_
        // holds on the level, so a tier once set is never rerolled.
        if (this.crateTier.isPresent() || this.f_58857_ == null || this.f_58857_.m_5776_()) {
            return this.crateTier;
        }

        // If this level has no vault, or the objective yields no tier, the tier stays empty and
        // the next call tries again. A rolled tier is marked changed and synced right away.
        ServerVaults.get(this.f_58857_)
                .flatMap(vault -> GreedRushObjective
                        .rollGreedChestCrateTier(vault, this.f_58858_))
                .ifPresent(rolledTier -> {
                    this.crateTier = OptionalInt.of(rolledTier);
                    this.setChangedAndSync();
                });

        return this.crateTier;
    }

    public static void tickClient(Level level, BlockPos pos, BlockState state, GreedChestTileEntity tile) {
        // Order matters: tickLocalLock refreshes lockedForLocalPlayer, which tickHoverText reads
        // on the same tick.
        ChestBlockEntity.m_155343_(level, pos, state, tile);
        tile.tickLocalLock();
        tile.tickHoverText();
    }

    @OnlyIn(Dist.CLIENT)
    public float getHoverTextAlpha(float partialTick) {
        return this.hoverText.get(partialTick);
    }

    @OnlyIn(Dist.CLIENT)
    public boolean showsLockedBeam() {
        return this.lockedForLocalPlayer;
    }

    /** Ticks since this client opened the chest; positive infinity if it never did. */
    @OnlyIn(Dist.CLIENT)
    public float ticksSinceOpenedHere(long gameTime, float partialTick) {
        // Example: opened at game time 100, now at 103 with a partial tick of 0.5, gives 3.5.
        return this.openedHereAtGameTime == NEVER_OPENED_HERE
                ? Float.POSITIVE_INFINITY
                : (float) (gameTime - this.openedHereAtGameTime) + partialTick;
    }

    @OnlyIn(Dist.CLIENT)
    private void tickLocalLock() {
        boolean lockedNow = GreedChestClientEffects.isLockedForLocalPlayer(this);
        // Acts only on the tick when the lock goes from on to off, so the open time and the beam
        // happen once per unlock rather than on every tick.
        if (this.lockedForLocalPlayer && !lockedNow && this.f_58857_ != null) {
            this.openedHereAtGameTime = this.f_58857_.m_46467_();
            GreedChestClientEffects.popBeam(this);
        }
        this.lockedForLocalPlayer = lockedNow;

        // The locked effects run on every tick for as long as the lock holds.
        if (lockedNow) {
            GreedChestClientEffects.tickLocked(this);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private void tickHoverText() {
        // Hover text only shows while the chest is locked for the local player.
        boolean looked = this.lockedForLocalPlayer && GreedMatrixTileEntity.isLookedAtByLocalPlayer(this.f_58858_);
        this.hoverText.tick(looked);
    }

    // Extends the box two blocks above the chest so what renders there is not culled.
    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(this.f_58858_).m_82400_(0.5).m_82363_(0.0, 2.0, 0.0);
    }

    public boolean isOpenedBy(UUID playerId) {
        return this.openedBy.contains(playerId);
    }

    public void markOpenedBy(UUID playerId) {
        // A player already in the set changes nothing, so repeat openings trigger no save or sync.
        if (!this.openedBy.add(playerId)) {
            return;
        }
        this.setChangedAndSync();
    }

    private void setChangedAndSync() {
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(@Nonnull CompoundTag tag) {
        super.m_183515_(tag);
        this.writeGreedState(tag);
    }

    @Override
    public void m_142466_(@Nonnull CompoundTag tag) {
        super.m_142466_(tag);

        // Cleared before reading, so ids missing from the tag do not linger from earlier state.
        this.openedBy.clear();
        for (Tag playerIdTag : tag.m_128437_(OPENED_BY_TAG, 11)) {
            this.openedBy.add(NbtUtils.m_129233_(playerIdTag));
        }
        // A tag without the tier key reads back as empty. This matches writeGreedState, which
        // leaves the key out when no tier is set.
        this.crateTier = tag.m_128425_(CRATE_TIER_TAG, 3)
                ? OptionalInt.of(tag.m_128451_(CRATE_TIER_TAG))
                : OptionalInt.empty();
    }

    private void writeGreedState(CompoundTag tag) {
        tag.m_128365_(OPENED_BY_TAG, this.writeOpenedBy());
        this.crateTier.ifPresent(tier -> tag.m_128405_(CRATE_TIER_TAG, tier));
    }

    private ListTag writeOpenedBy() {
        ListTag openedByTag = new ListTag();
        this.openedBy.forEach(playerId -> openedByTag.add(NbtUtils.m_129226_(playerId)));
        return openedByTag;
    }

    @Override
    @Nonnull
    public CompoundTag m_5995_() {
        // The greed state is added on top of the chest data, so clients learn who opened the chest
        // and its tier.
        CompoundTag tag = super.m_5995_();
        this.writeGreedState(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
