/*
 * Runs a matrix block whose ACTIVE block state follows whether the current vault's greed-rush
 * objective has any claimable bars. It also shows per-player effects on the client. tick sends one
 * side to updateActiveState, which polls the server vault every 20 ticks. The other side goes to
 * tickClient, which recomputes the local player's claimable bars, updates the hover text and
 * spawns drip and sparkle particles while bars remain. getBobOffset is a time-based wave that the
 * particles use for their height.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.GreedMatrixBlock;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.AnimationTicks;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class GreedMatrixTileEntity extends BlockEntity {
    private static final float BOB_AMPLITUDE = 0.15F;
    private static final int ACTIVE_STATE_CHECK_INTERVAL_TICKS = 20;
    private static final int DRIP_INTERVAL_TICKS = 5;
    private static final int DECREASED_DRIP_INTERVAL_TICKS = 12;
    private static final double DRIP_SIDE_OFFSET = 0.46;
    private static final double DRIP_SIDE_SPREAD = 0.38;
    private static final double DRIP_MIN_HEIGHT = 0.3;
    private static final double DRIP_HEIGHT_SPREAD = 0.5;
    private static final int SPARKLE_INTERVAL_TICKS = 30;
    private static final int SPARKLE_PIXEL_COUNT = 6;

    /**
     * Client copy of the local player's claimable bar count, recomputed every client tick. It is 0
     * when there is no player or no active client vault.
     */
    private int localClaimableBars;
    private final HoverTextFade hoverText = new HoverTextFade();

    public GreedMatrixTileEntity(BlockPos pos, BlockState blockState) {
        super(ModBlocks.GREED_MATRIX_TILE_ENTITY, pos, blockState);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, GreedMatrixTileEntity tile) {
        if (level.m_5776_()) {
            tile.tickClient();

            return;
        }

        tile.updateActiveState(level, pos, state);
    }

    public static float getBobOffset(long time, float partialTicks) {
        // Time and partial ticks are combined by AnimationTicks, divided by 10 to slow the wave,
        // then scaled by BOB_AMPLITUDE.
        return Mth.m_14031_(AnimationTicks.of(time, partialTicks) / 10.0F) * BOB_AMPLITUDE;
    }

    private void updateActiveState(Level level, BlockPos pos, BlockState state) {
        // The vault lookup only runs on every 20th tick of game time; in between, the block keeps
        // its current ACTIVE value.
        if (level.m_46467_() % ACTIVE_STATE_CHECK_INTERVAL_TICKS != 0L) {
            return;
        }

        // Yields false when the level has no vault, the vault has no objectives, or none of them
        // is a GreedRushObjective.
        boolean active = ServerVaults.get(level)
                .filter(vault -> vault.has(Vault.OBJECTIVES))
                .flatMap(vault -> vault.get(Vault.OBJECTIVES).findFirst(GreedRushObjective.class))
                .map(GreedRushObjective::hasAnyClaimableBars)
                .orElse(false);
        // The block is rewritten only when the value changes, so unchanged checks cause no block
        // update.
        if (state.m_61143_(GreedMatrixBlock.ACTIVE) != active) {
            level.m_7731_(pos, state.m_61124_(GreedMatrixBlock.ACTIVE, active), 3);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public int getLocalClaimableBars() {
        return localClaimableBars;
    }

    @OnlyIn(Dist.CLIENT)
    public float getHoverTextAlpha(float partialTicks) {
        return hoverText.get(partialTicks);
    }

    @OnlyIn(Dist.CLIENT)
    private void tickClient() {
        if (!(this.f_58857_ instanceof ClientLevel level)) {
            return;
        }

        Player player = Minecraft.m_91087_().f_91074_;
        this.localClaimableBars = player == null ? 0 : ClientVaults.getActive()
                .map(vault -> GreedRushObjective.getClaimableBars(vault, player.m_142081_()))
                .orElse(0);

        // Show the hover label only while bars are claimable and the local player looks at this block.
        boolean showHint = this.localClaimableBars > 0 && isLookedAtByLocalPlayer(this.f_58858_);
        // Called every client tick, with false whenever the hint should not show, so hoverText
        // always receives the current visibility.
        this.hoverText.tick(showHint);

        if (this.localClaimableBars > 0) {
            spawnActiveParticles(level);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static boolean isLookedAtByLocalPlayer(BlockPos pos) {
        HitResult hitResult = Minecraft.m_91087_().f_91077_;
        // The type check is needed besides the instanceof, because a block hit result can also
        // stand for a miss. The hit position must then match this block exactly.
        return hitResult instanceof BlockHitResult blockHit
                && hitResult.m_6662_() == HitResult.Type.BLOCK
                && blockHit.m_82425_().equals(pos);
    }

    @OnlyIn(Dist.CLIENT)
    private void spawnActiveParticles(ClientLevel level) {
        ParticleStatus mode = Minecraft.m_91087_().f_91066_.f_92073_;
        // The minimal particle setting suppresses both drips and sparkles.
        if (mode == ParticleStatus.MINIMAL) {
            return;
        }
        long t = level.m_46467_();
        // Partial ticks are 0 because particles spawn on whole ticks.
        float bob = getBobOffset(t, 0.0F);

        double cx = this.f_58858_.m_123341_() + 0.5;
        double cz = this.f_58858_.m_123343_() + 0.5;

        // Drips fall every 5 ticks with all particles on, and every 12 ticks with decreased
        // particles.
        int interval = (mode == ParticleStatus.ALL) ? DRIP_INTERVAL_TICKS : DECREASED_DRIP_INTERVAL_TICKS;
        if (t % interval == 0L) {
            // A drip lands near one of four faces: out puts it 0.46 from the centre on the chosen
            // axis, and side slides it up to 0.38 along that face. For example, xFace true, out
            // -0.46 and side 0.2 give the offset (-0.46, 0.2). Height is 0.3 to 0.8 above the
            // block base, plus bob.
            double side = (level.f_46441_.nextDouble() * 2.0 - 1.0) * DRIP_SIDE_SPREAD;
            double out = level.f_46441_.nextBoolean() ? DRIP_SIDE_OFFSET : -DRIP_SIDE_OFFSET;
            boolean xFace = level.f_46441_.nextBoolean();
            double offX = xFace ? out : side;
            double offZ = xFace ? side : out;
            double y = this.f_58858_.m_123342_() + DRIP_MIN_HEIGHT + level.f_46441_.nextDouble() * DRIP_HEIGHT_SPREAD + bob;
            GreedDripParticle.spawnDrip(level, cx + offX, y, cz + offZ);
        }

        // Sparkles need the all-particles setting and fall every 30 ticks, placed at the block
        // centre raised by the bob.
        if (mode == ParticleStatus.ALL && t % SPARKLE_INTERVAL_TICKS == 0L) {
            GreedDripParticle.spawnSparkle(
                    level,
                    cx,
                    this.f_58858_.m_123342_() + 0.5 + bob,
                    cz,
                    SPARKLE_PIXEL_COUNT
            );
        }
    }

    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(this.f_58858_).m_82400_(0.5).m_82363_(0.0, 0.75, 0.0);
    }
}
