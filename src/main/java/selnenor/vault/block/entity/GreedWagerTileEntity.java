package selnenor.vault.block.entity;

import selnenor.vault.block.GreedWagerBlock;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.init.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class GreedWagerTileEntity extends BlockEntity {
    // Height of the floating item above the block's base.
    public static final double FLOATING_ITEM_HEIGHT = 1.425;

    // Ambient sparkle over the floating item.
    private static final int SPARKLE_INTERVAL_TICKS = 40;
    private static final int SPARKLE_PIXEL_COUNT = 4;

    // Client-side hover-text opacity.
    private final HoverTextFade hoverText = new HoverTextFade();

    public GreedWagerTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.GREED_WAGER_TILE_ENTITY, pos, state);
    }

    /**
     * Called on every client tick. The helper returns unless the level is a ClientLevel.
     */
    public static void tickClient(Level level, BlockPos pos, BlockState state, GreedWagerTileEntity be) {
        be.tickHoverAndParticles();
    }

    @OnlyIn(Dist.CLIENT)
    public float getHoverTextAlpha(float partialTick) {
        return hoverText.get(partialTick);
    }

    @OnlyIn(Dist.CLIENT)
    private void tickHoverAndParticles() {
        if (!(this.f_58857_ instanceof ClientLevel level)) {
            return;
        }

        // Hover label only while the block is open and looked at.
        boolean active = this.m_58900_().m_61143_(GreedWagerBlock.OPEN);
        // Ticked every tick even when hidden, so the label fades out instead of vanishing.
        boolean show = active && GreedMatrixTileEntity.isLookedAtByLocalPlayer(this.f_58858_);
        this.hoverText.tick(show);

        // Sparkle only while open and particles are set to ALL; staggered by position.
        if (active && Minecraft.m_91087_().f_91066_.f_92073_ == ParticleStatus.ALL
                && Math.floorMod(level.m_46467_() + this.f_58858_.m_121878_(), SPARKLE_INTERVAL_TICKS) == 0) {
            // Partial tick 0 because particles spawn on whole ticks. This keeps the sparkle at the
            // floating item's current bob height.
            float bob = GreedMatrixTileEntity.getBobOffset(level.m_46467_(), 0.0F);
            GreedDripParticle.spawnSparkle(level,
                    this.f_58858_.m_123341_() + 0.5,
                    this.f_58858_.m_123342_() + FLOATING_ITEM_HEIGHT + bob,
                    this.f_58858_.m_123343_() + 0.5,
                    SPARKLE_PIXEL_COUNT);
        }
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Cover the floating item column below and the raised hover label above.
        return new AABB(this.f_58858_).m_82400_(0.5).m_82363_(0.0, 2.0, 0.0);
    }
}
