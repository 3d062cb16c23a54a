/*
 * An end-portal block entity that gives each position a fixed color tint, computed once in the
 * constructor and returned by getTint.
 */
package selnenor.vault.block.entity;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DragonPortalBlockEntity extends TheEndPortalBlockEntity {
    private final float[] tint;
    public DragonPortalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.DRAGON_GOBLIN_PORTAL_TILE_ENTITY, pos, state);

        // Tint is seeded by the block position, so each portal keeps a stable color.
        RandomSource random = JavaRandom.ofInternal(pos.m_121878_());
        // With nextFloat in 0 to 1, the three components fall in 0.85–0.95, 0.7–0.85 and 0.3–0.4,
        // all inside the clamp range.
        this.tint = new float[] {
            clamp(random.nextFloat() * 0.1F + 0.85F),
            clamp(random.nextFloat() * 0.15F + 0.7F),
            clamp(random.nextFloat() * 0.1F + 0.3F)
        };
    }

    private static float clamp(float value) {
        return Mth.m_14036_(value, 0F, 1F);
    }

    /**
     * Returns the field array itself, so a caller that writes into it changes this portal's tint.
     */
    public float[] getTint() {
        return this.tint;
    }
}
