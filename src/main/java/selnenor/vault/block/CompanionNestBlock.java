/*
 * Defines a nest block with a fixed custom outline, a reward on breaking and a particle effect.
 * The outline is built once into a static shape, and that one instance is returned for every
 * query. Breaking the nest on the side where the level flag is false, by a player who fails the
 * `m_7500_` check, spawns a floating item entity holding an initialized egg and plays two sounds;
 * the parent break logic runs in all cases. Each animation tick on the client draws a colored
 * particle spiral whose phase follows the level's time.
 */
package selnenor.vault.block;

import selnenor.vault.entity.entity.FloatingItemEntity;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.core.DataInitializationItem;
import selnenor.vault.util.AnimationTicks;

import java.util.Random;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CompanionNestBlock extends Block {

    /**
     * Built once when the class loads, so `makeShape` runs only once however many nests exist.
     */
    private static final VoxelShape SHAPE = makeShape();

    // Union of 13 boxes making up the nest
    public static VoxelShape makeShape() {
        // Each step combines the shape so far with one more box and reassigns it, so every later
        // box is merged into the running result. Several boxes repeat a value in the same slot of
        // both corners (0.015625 twice in the first box), giving them zero thickness on that axis.
        // Some values lie below 0 or above 1, so the union extends past the block's own cell.
        VoxelShape shape = Shapes.m_83040_();
        shape = Shapes.m_83113_(shape,
                Shapes.m_83048_(0, -0.012499999999999956, 0.015625, 1, 0.23750000000000004, 0.015625), BooleanOp.f_82695_);
        shape = Shapes.m_83113_(shape,
                Shapes.m_83048_(0, -0.012499999999999956, 0.984375, 1, 0.23750000000000004, 0.984375), BooleanOp.f_82695_);
        shape = Shapes.m_83113_(shape,
                Shapes.m_83048_(0.015625, -0.012499999999999956, 0, 0.015625, 0.23750000000000004, 1), BooleanOp.f_82695_);
        shape = Shapes.m_83113_(shape,
                Shapes.m_83048_(0.984375, -0.012499999999999956, 0, 0.984375, 0.23750000000000004, 1), BooleanOp.f_82695_);
        shape = Shapes.m_83113_(shape,
                Shapes.m_83048_(0.0625, 0, 0.0625, 0.9375, 0.125, 0.9375), BooleanOp.f_82695_);
        shape = Shapes.m_83113_(shape,
                Shapes.m_83048_(0.0625, 0.125625, -0.1875, 0.9375, 0.125625, 1.0625), BooleanOp.f_82695_);
        shape = Shapes.m_83113_(shape,
                Shapes.m_83048_(-0.1875, 0.12625, 0.125, 1.0625, 0.12625, 1), BooleanOp.f_82695_);
        shape = Shapes.m_83113_(shape,
                Shapes.m_83048_(0.03125, 0.126875, 0, 0.90625, 0.126875, 1.25), BooleanOp.f_82695_);
        shape = Shapes.m_83113_(shape,
                Shapes.m_83048_(-0.28125, 0.017499999999999988, 0.0625, 0.96875, 0.017499999999999988, 0.9375), BooleanOp.f_82695_);
        shape = Shapes.m_83113_(shape,
                Shapes.m_83048_(0.03125, 0.017499999999999988, -0.25, 0.90625, 0.017499999999999988, 1), BooleanOp.f_82695_);
        shape = Shapes.m_83113_(shape,
                Shapes.m_83048_(-0.03125, 0.017499999999999988, 0.0625, 1.21875, 0.017499999999999988, 0.9375), BooleanOp.f_82695_);
        shape = Shapes.m_83113_(shape,
                Shapes.m_83048_(0.03125, 0.017499999999999988, 0, 0.90625, 0.017499999999999988, 1.25), BooleanOp.f_82695_);
        // The only box with real height, reaching from 0.125 up to 1.
        shape = Shapes.m_83113_(shape,
                Shapes.m_83048_(0.1875, 0.125, 0.21875, 0.8125, 1, 0.78125), BooleanOp.f_82695_);
        return shape;
    }

    /**
     * Ignores state, world, position and context and returns the shared static shape, so every
     * nest answers with the same outline.
     */
    @Override
    @Nonnull
    public VoxelShape m_5940_(@Nonnull BlockState state, @Nonnull BlockGetter world,
                               @Nonnull BlockPos pos, @Nonnull CollisionContext context) {
        return SHAPE;
    }

    public CompanionNestBlock() {
        // Takes no arguments, so every instance gets the same material and the same 0.5F property
        // value.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76320_).m_60978_(0.5F));
    }

    /** When broken outside creative, spawns a floating companion egg */
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Both conditions must hold; otherwise nothing is spawned and only the parent break logic
        // runs.
        if (!level.f_46443_ && !player.m_7500_()) {
            ItemStack egg = new ItemStack(ModItems.COMPANION_EGG);
            DataInitializationItem.doInitialize(egg); // ensure item is initialized
            FloatingItemEntity floating = FloatingItemEntity.create(level, pos.m_7494_(), egg);
            // A packed hex color handed to the entity; the same value is the last entry in the
            // particle palette below.
            floating.setColor(0x88AED0);
            level.m_7967_(floating);
            // Two sounds at the nest position, both at volume 1; the second plays at pitch 2f.
            level.m_5594_(null, pos, SoundEvents.f_11767_, SoundSource.BLOCKS, 1f, 1f);
            level.m_5594_(null, pos, SoundEvents.f_12019_, SoundSource.BLOCKS, 1f, 2f);
        }
        // Called unconditionally after the reward, so normal break handling is never skipped.
        super.m_5707_(level, pos, state, player);
    }

    /** Client-side spiral of colored particles rising above the nest */
    @Override
    public void m_7100_(BlockState state, Level level, BlockPos pos, Random random) {
        // Returns at once unless the level flag is set, so no particle code runs on the other
        // side.
        if (!level.f_46443_) return;

        ParticleEngine mgr = Minecraft.m_91087_().f_91061_;
        // Level time is turned into an animation time. Because `time * 2` is added to each index,
        // the whole spiral shifts phase as time advances.
        float time      = AnimationTicks.of(level.m_46467_(), 0f);
        int   spiral    = 64;
        float height    = 18f;
        float radius    = 0.75f;

        // Places 64 points on a helix. With time 0, i = 32 gives progress 0.5, yaw 0.5·2π·8 = 8π,
        // and yOffset 9, so the spiral makes 8 full turns over 18 blocks of height.
        for (int i = 0; i < spiral; i++) {
            float progress = ((i + time * 2) % spiral) / (float) spiral;
            float yaw      = (float)(progress * Math.PI * 2 * 8);
            float yOffset  = progress * height;
            // Rounds the point's height down to a whole block above the nest. The point is skipped
            // when the state there returns true from `m_60804_`, so the spiral has gaps where the
            // column is filled.
            BlockPos offsetPos = pos.m_6630_((int) Math.floor(yOffset));
            if (level.m_8055_(offsetPos).m_60804_(level, offsetPos)) continue;

            // Centres the circle on the block (+0.5), with a radius of 0.75 around the middle.
            double x = pos.m_123341_() + 0.5 + radius * Math.cos(yaw);
            double y = pos.m_123342_() + yOffset;
            double z = pos.m_123343_() + 0.5 + radius * Math.sin(yaw);
            // The index cycles through five colors, so neighbouring points differ.
            int col  = switch(i % 5) { case 0->0xC8F1EE; case 1->0xFFB58A; case 2->0xDAC4EC; case 3->0x91E99B; default->0x88AED0; };
            // Splits the packed color into channels from 0 to 1; for example, 0xFF0000 would give
            // 1, 0, 0.
            float cr = ((col>>16)&0xFF)/255f, cg = ((col>>8)&0xFF)/255f, cb = (col&0xFF)/255f;
            Particle p = mgr.m_107370_(ParticleTypes.f_123815_, x, y, z, 0, 0.05, 0);
            // The engine may return null, so tint and lifetime (20) are set only on a particle
            // that was created.
            if (p != null) { p.m_107253_(cr, cg, cb); p.m_107257_(20); }
        }
    }
}
