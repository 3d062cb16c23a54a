/*
 * A learnable skill that, on a countdown, advances the growth of supported plants in a box around
 * a server player. Each onTick lowers the shared tick counter. When it reaches zero, the counter
 * is reset to the cooldown-adjusted delay, and only if the player's m_6144_ check holds does
 * doGrow run. doGrow collects every position that canGrowBlock accepts, then passes randomly
 * picked ones to doGrowBlock, which dispatches on the block's class. The delay, both ranges and
 * the running countdown are written and read by the bit, NBT and JSON methods, so the countdown is
 * kept along with the settings.
 */
package selnenor.vault.skill.expertise.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TickingSkill;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.calc.CooldownHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BambooBlock;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.ticks.TickPriority;
import net.minecraftforge.common.ForgeHooks;

public class FarmerExpertise extends LearnableSkill implements TickingSkill {
    /**
     * Base number of onTick calls between passes, before CooldownHelper adjusts it.
     */
    private int tickDelay;
    /**
     * Distance from the player in x and z, so the box is 2h+1 blocks wide on each side; for
     * example, 3 gives 7 by 7.
     */
    private int horizontalRange;
    /**
     * Distance above and below the player, giving 2v+1 layers.
     */
    private int verticalRange;
    /**
     * Remaining countdown. It is stored on this skill instance and is serialized, unlike a
     * per-call local.
     */
    private int tick;

    /**
     * The unlock and point costs, the delay between growth passes and the ranges of the box around
     * the player.
     */
    public FarmerExpertise(int unlockLevel, int learnPointCost, int regretPointCost, int tickDelay, int horizontalRange, int verticalRange) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.tickDelay = tickDelay;
        this.horizontalRange = horizontalRange;
        this.verticalRange = verticalRange;
        // Starting at 0 makes the first onTick run a pass at once.
        this.tick = 0;
    }

    /**
     * Leaves every field at 0, so values come only from one of the read methods.
     */
    @SuppressWarnings("unused")
    public FarmerExpertise() {
    }

    public int getTickDelay() {
        return this.tickDelay;
    }

    public int getHorizontalRange() {
        return this.horizontalRange;
    }

    public int getVerticalRange() {
        return this.verticalRange;
    }

    @Override
    public void onTick(SkillContext context) {
        context.getSource()
                .as(ServerPlayer.class)
                .ifPresent(
                        player -> {
                            // With a delay of 20 and no adjustment, a pass sets tick to 20, the
                            // next 20 calls only count it down to 0, and the 21st call runs again.
                            if (this.tick > 0) {
                                --this.tick;
                                return;
                            }

                            // The reset happens before the m_6144_ check, so the countdown
                            // restarts even when this call grows nothing.
                            this.tick = CooldownHelper.adjustCooldown(player, this, this.getTickDelay());

                            if (!player.m_6144_()) {
                                return;
                            }

                            this.doGrow(player, (ServerLevel) player.f_19853_);
                        }
                );
    }

    protected void doGrow(ServerPlayer player, ServerLevel world) {
        BlockPos playerPos = player.m_142538_();

        int originalHorizontalRange = this.getHorizontalRange();
        int originalVerticalRange = this.getVerticalRange();
        int horizontalRange = originalHorizontalRange;
        int verticalRange = originalVerticalRange;

        // Both ranges go through the area-of-effect adjustment; the unadjusted values are kept for
        // the attempt count below.
        horizontalRange = AreaOfEffectHelper.adjustAreaOfEffectRound(player, this, horizontalRange);
        verticalRange = AreaOfEffectHelper.adjustAreaOfEffectRound(player, this, verticalRange);

        // One mutable position is reused for the whole scan, so each match must be copied before
        // it is stored.
        BlockPos.MutableBlockPos mutableBlockPos = new BlockPos.MutableBlockPos();
        List<BlockPos> candidateList = new ArrayList<>();

        for (int x = -horizontalRange; x <= horizontalRange; x++) {
            for (int z = -horizontalRange; z <= horizontalRange; z++) {
                for (int y = -verticalRange; y <= verticalRange; y++) {
                    mutableBlockPos.m_122178_(
                            playerPos.m_123341_() + x,
                            playerPos.m_123342_() + y,
                            playerPos.m_123343_() + z
                    );

                    BlockState blockState = world.m_8055_(mutableBlockPos);
                    Block block = blockState.m_60734_();

                    if (this.canGrowBlock(world, mutableBlockPos, block, blockState)) {
                        candidateList.add(new BlockPos(mutableBlockPos));
                    }
                }
            }
        }

        if (!candidateList.isEmpty()) {
            // Integer division makes a smaller box give more picks: originals 4 and 2 (product 8)
            // with adjusted 2 and 1 (product 2) give 4 attempts, while adjusted 8 and 4 (product
            // 32) give 0, raised to 1. The inner max avoids dividing by zero when an adjusted
            // range is 0.
            int executionAttempts = Math.max(1, originalHorizontalRange * originalVerticalRange / Math.max(1, horizontalRange * verticalRange));

            for (int i = 0; i < executionAttempts; i++) {
                // Picks are made with replacement, so one position can be chosen more than once in
                // a pass. Its state is therefore read again here rather than taken from the scan.
                BlockPos pos = candidateList.get(world.m_5822_().nextInt(candidateList.size()));
                BlockState state = world.m_8055_(pos);
                Block block = world.m_8055_(pos).m_60734_();

                this.doGrowBlock(player, world, pos, block, state);
            }
        }
    }

    /**
     * Decides which scanned blocks become candidates. Several plant types defer to their own
     * m_7370_ check, called with false, while the others use height or age rules.
     */
    protected boolean canGrowBlock(ServerLevel world, BlockPos pos, Block block, BlockState blockState) {
        if (block instanceof CropBlock cropBlock) {
            return cropBlock.m_7370_(world, pos, blockState, false);
        }

        if (block instanceof SaplingBlock saplingBlock) {
            return saplingBlock.m_7370_(world, pos, blockState, false);
        }

        if (block instanceof SugarCaneBlock || block instanceof CactusBlock) {
            // Only grow when the block above is air
            if (!world.m_46859_(pos.m_7494_())) {
                return false;
            }

            // Check the height of this stack
            int height = 1;

            // The count includes the block itself plus matching blocks directly below. A column
            // two high passes with height 2, while a third block makes height 3 and fails.
            while (world.m_8055_(pos.m_6625_(height)).m_60713_(block)) {
                ++height;
            }

            return height < 3;
        }

        if (block instanceof BambooBlock bambooBlock) {
            // Rejecting a block that has the same block below leaves only the bottom segment of
            // each stalk, so a stalk is counted once, not once per segment.
            if (world.m_8055_(pos.m_7495_()).m_60713_(block)) {
                return false;
            }

            return bambooBlock.m_7370_(world, pos, blockState, false);
        }

        if (block instanceof BambooSaplingBlock bambooSaplingBlock) {
            // Only grow when the block above is air
            if (!world.m_46859_(pos.m_7494_())) {
                return false;
            }

            return bambooSaplingBlock.m_7370_(world, pos, blockState, false);
        }

        if (block instanceof NetherWartBlock) {
            // Wart is a candidate only while its age property is below 3, so the +1 in doGrowBlock
            // stays within that range.
            return blockState.m_61143_(NetherWartBlock.f_54967_) < 3;
        }

        if (block instanceof SweetBerryBushBlock sweetBerryBushBlock) {
            return sweetBerryBushBlock.m_7370_(world, pos, blockState, false);
        }

        // Stems are accepted with no further check; doGrowBlock handles both outcomes of their
        // m_7370_ test.
        return block instanceof StemBlock;
    }

    protected void doGrowBlock(ServerPlayer player, ServerLevel world, BlockPos pos, Block block, BlockState blockState) {
        // Each branch matches the same class groups as canGrowBlock. A block that matches none of
        // them is left untouched.
        if (block instanceof CropBlock || block instanceof SaplingBlock) {
            // A new stack is created on every call, so nothing is taken from the player's own
            // items.
            BoneMealItem.applyBonemeal(new ItemStack(Items.f_42499_), world, pos, player);
            world.m_8767_(ParticleTypes.f_123748_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 20, 0.5, 0.5, 0.5, 0);
        } else if (block instanceof SugarCaneBlock || block instanceof CactusBlock) {
            BlockPos above = pos.m_7494_();

            // Growth only happens if the Forge pre-hook returns true. The post hook is then given
            // the old blockState, not newState.
            if (ForgeHooks.onCropsGrowPre(world, pos, blockState, true)) {
                world.m_46597_(above, block.m_49966_());
                // The f_61410_ property on the base block is set back to 0 after the new block is
                // placed above it.
                BlockState newState = blockState.m_61124_(BlockStateProperties.f_61410_, 0);
                world.m_7731_(pos, newState, 4);
                newState.m_60690_(world, above, block, pos, false);
                // The block placed above gets a tick scheduled one tick ahead at the highest
                // priority.
                world.m_186464_(above, block, 1, TickPriority.EXTREMELY_HIGH);
                ForgeHooks.onCropsGrowPost(world, above, blockState);
                world.m_8767_(ParticleTypes.f_123748_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 20, 0.5, 0.5, 0.5, 0);
            }
        } else if (block instanceof BambooBlock || block instanceof BambooSaplingBlock) {
            // Both bamboo classes reach this call, with the level's own random source.
            if (blockState.m_60734_() instanceof BonemealableBlock bonemealableBlock) {
                bonemealableBlock.m_7719_(world, world.f_46441_, pos, blockState);
            }

            // Walks up from the block above, collecting matching blocks. If the block above is a
            // different block, the list stays empty and no particles are sent.
            BlockPos bambooBlockPos = pos.m_7494_();

            List<BlockPos> particlePosList = new ArrayList<>();

            while (world.m_8055_(bambooBlockPos).m_60713_(block)) {
                particlePosList.add(bambooBlockPos);
                bambooBlockPos = bambooBlockPos.m_7494_();
            }

            for (BlockPos blockPos : particlePosList) {
                // Twenty particles are split across the segments: 4 segments get 5 each, and 30
                // segments get 20/30 = 0, raised to 1.
                world.m_8767_(ParticleTypes.f_123748_, blockPos.m_123341_() + 0.5, blockPos.m_123342_() + 0.5, blockPos.m_123343_() + 0.5, Math.max(1, 20 / particlePosList.size()), 0.5, 0.5, 0.5, 0);
            }
        } else if (block instanceof NetherWartBlock) {
            BlockState state = world.m_8055_(pos);

            // The age is raised by one only when the Forge pre-hook allows it. The particles below
            // are sent either way.
            if (ForgeHooks.onCropsGrowPre(world, pos, state, true)) {
                state = state.m_61124_(NetherWartBlock.f_54967_, state.m_61143_(NetherWartBlock.f_54967_) + 1);
                world.m_7731_(pos, state, 2);
                ForgeHooks.onCropsGrowPost(world, pos, state);
            }

            world.m_8767_(ParticleTypes.f_123746_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 10, 0.5, 0.5, 0.5, 0.0D);
        } else if (block instanceof StemBlock stemBlock) {
            // If the stem's m_7370_ check holds it is bone-mealed; otherwise m_60735_ is called 40
            // times with the level's random source.
            if (stemBlock.m_7370_(world, pos, blockState, false)) {
                BoneMealItem.applyBonemeal(new ItemStack(Items.f_42499_), world, pos, player);
            } else {
                for (int i = 0; i < 40; i++) {
                    blockState.m_60735_(world, pos, world.f_46441_);
                }
            }

            world.m_8767_(ParticleTypes.f_123748_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 20, 0.5, 0.5, 0.5, 0);
        } else if (block instanceof SweetBerryBushBlock) {
            BoneMealItem.applyBonemeal(new ItemStack(Items.f_42499_), world, pos, player);
            world.m_8767_(ParticleTypes.f_123748_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 20, 0.5, 0.5, 0.5, 0);
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The parent's bits come first, then the delay, both ranges and tick. readBits must read
        // in this same order and with the same adapter for each field, since tick uses INT and the
        // others use INT_SEGMENTED_3.
        super.writeBits(buffer);

        Adapters.INT_SEGMENTED_3.writeBits(this.tickDelay, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.horizontalRange, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.verticalRange, buffer);
        Adapters.INT.writeBits(this.tick, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

        // Each value must be present in the buffer; a missing one throws from orElseThrow.
        this.tickDelay = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        this.horizontalRange = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        this.verticalRange = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        this.tick = Adapters.INT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // The fields are added only when the parent returns a tag; an empty result from the parent
        // stays empty.
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.tickDelay).ifPresent(tag -> nbt.m_128365_("tickDelay", tag));
            Adapters.INT.writeNbt(this.horizontalRange).ifPresent(tag -> nbt.m_128365_("horizontalRange", tag));
            Adapters.INT.writeNbt(this.verticalRange).ifPresent(tag -> nbt.m_128365_("verticalRange", tag));
            Adapters.INT.writeNbt(this.tick).ifPresent(tag -> nbt.m_128365_("tick", tag));

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        // A missing key becomes 0. A missing tick therefore makes the next onTick run a pass
        // immediately.
        this.tickDelay = Adapters.INT.readNbt(nbt.m_128423_("tickDelay")).orElse(0);
        this.horizontalRange = Adapters.INT.readNbt(nbt.m_128423_("horizontalRange")).orElse(0);
        this.verticalRange = Adapters.INT.readNbt(nbt.m_128423_("verticalRange")).orElse(0);
        this.tick = Adapters.INT.readNbt(nbt.m_128423_("tick")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // Uses the same keys as the NBT form and is likewise empty when the parent returns
        // nothing.
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.tickDelay).ifPresent(element -> json.add("tickDelay", element));
            Adapters.INT.writeJson(this.horizontalRange).ifPresent(element -> json.add("horizontalRange", element));
            Adapters.INT.writeJson(this.verticalRange).ifPresent(element -> json.add("verticalRange", element));
            Adapters.INT.writeJson(this.tick).ifPresent(element -> json.add("tick", element));

            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        // As with NBT, any absent field falls back to 0 rather than throwing.
        this.tickDelay = Adapters.INT.readJson(json.get("tickDelay")).orElse(0);
        this.horizontalRange = Adapters.INT.readJson(json.get("horizontalRange")).orElse(0);
        this.verticalRange = Adapters.INT.readJson(json.get("verticalRange")).orElse(0);
        this.tick = Adapters.INT.readJson(json.get("tick")).orElse(0);
    }
}
