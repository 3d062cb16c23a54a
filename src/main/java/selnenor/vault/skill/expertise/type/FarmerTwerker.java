/*
 * Periodically advances plants near a player and ages young mobs, as a learnable skill that the
 * skill system drives through onTick. Once the skill is unlocked and the player is outside a vault
 * level, each tick counts down a shared countdown, and when it expires and the player passes the
 * m_6144_ check, doGrow runs. doGrow scans a box around the player, using canGrowBlock to collect
 * growable positions, then picks random ones and hands them to doGrowBlock, which grows each plant
 * kind in its own way and emits particles. The configuration and the countdown itself are saved
 * and restored through matching bit, NBT and JSON read/write pairs.
 */
package selnenor.vault.skill.expertise.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TickingSkill;
import selnenor.vault.util.AABBHelper;
import selnenor.vault.util.calc.AreaOfEffectHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.TickPriority;
import net.minecraftforge.common.ForgeHooks;

public class FarmerTwerker extends LearnableSkill implements TickingSkill {
    /**
     * Full particle burst per grown block; nether wart uses half (10), and bamboo splits it across
     * the column.
     */
    private static final int PARTICLE_COUNT = 20;

    private int tickDelay;
    private int horizontalRange;
    private int verticalRange;
    /**
     * Neither constructor sets this; only the read methods assign it, and at the default 0 the
     * roll in doGrow never passes, since nextFloat is never below 0.
     */
    private float adultChance;

    /**
     * Countdown shared by all calls on this instance; it is serialized with the config, so a
     * reload resumes mid-countdown.
     */
    private int tick;

    /**
     * The countdown starts at 0, so the first eligible tick acts at once and then reloads
     * tickDelay.
     */
    public FarmerTwerker(int unlockLevel, int learnPointCost, int regretPointCost, int tickDelay, int horizontalRange, int verticalRange) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.tickDelay = tickDelay;
        this.horizontalRange = horizontalRange;
        this.verticalRange = verticalRange;
        this.tick = 0;
    }

    /**
     * Leaves every field at the Java default until a read method fills it.
     */
    public FarmerTwerker() {}

    public int getTickDelay() {
        return tickDelay;
    }

    public int getHorizontalRange() {
        return horizontalRange;
    }

    public int getVerticalRange() {
        return verticalRange;
    }

    public float getAdultChance() {
        return adultChance;
    }

    @Override
    public void onTick(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(player -> {
            if (!this.isUnlocked())
                return;

            if (VaultUtils.isVaultLevel(player.f_19853_)) {
                return;
            }

            // Example with tickDelay 20: one call reloads tick to 20, the next 20 calls only
            // decrement it, and the 21st reloads and acts, so work happens once every tickDelay +
            // 1 eligible calls.
            if (this.tick > 0) {
                this.tick--;
                return;
            }

            // The countdown is reloaded before the m_6144_ check, so a failed check still costs a
            // full delay.
            this.tick = this.getTickDelay();

            if (!player.m_6144_())
                return;

            this.doGrow(player, (ServerLevel)player.f_19853_);
        });
    }

    protected void doGrow(ServerPlayer player, ServerLevel world) {
        BlockPos playerPos = player.m_142538_();

        // The unadjusted ranges are kept because the attempt count below compares them with the
        // adjusted ones.
        final int originalHorizontalRange = this.getHorizontalRange();
        final int originalverticalRange = this.getVerticalRange();

        int horizontalRange = originalHorizontalRange;
        int verticalRange = originalverticalRange;

        horizontalRange = AreaOfEffectHelper.adjustAreaOfEffectRound(player, this, horizontalRange);
        verticalRange = AreaOfEffectHelper.adjustAreaOfEffectRound(player, this, verticalRange);

        // One mutable position is reused for every lookup; a candidate must be copied into a new
        // BlockPos, or every stored entry would alias the last scanned spot.
        BlockPos.MutableBlockPos mutableBlockPos = new BlockPos.MutableBlockPos();

        List<BlockPos> candidateList = new ArrayList<>();

        // Scans (2h+1)·(2h+1)·(2v+1) positions; with h 4 and v 2 that is 9·9·5 = 405 block lookups
        // per run.
        for (int x = -horizontalRange; x <= horizontalRange; x++) {
            for (int z = -horizontalRange; z <= horizontalRange; z++) {
                for (int y = -verticalRange; y <= verticalRange; y++) {
                    mutableBlockPos.m_122178_(playerPos.m_123341_() + x, playerPos.m_123342_() + y, playerPos.m_123343_() + z);

                    BlockState blockState = world.m_8055_(mutableBlockPos);
                    Block block = blockState.m_60734_();

                    if (this.canGrowBlock(world, mutableBlockPos, block, blockState)) {
                        candidateList.add(new BlockPos(mutableBlockPos));
                    }
                }
            }
        }

        if (!candidateList.isEmpty()) {
            // Integer division of original area by adjusted area, floored at 1 and guarded against
            // zero. Example: originals 4 and 2 give 8; adjusted 2 and 1 give 2, so 4 attempts;
            // adjusted 6 and 3 give 18, so 8/18 = 0 and the floor yields 1.
            int executionAttempts = Math.max(1, originalHorizontalRange * originalverticalRange / Math.max(1, horizontalRange * verticalRange));

            for (int i = 0; i < executionAttempts; i++) {
                // Picks with replacement, so one position may be grown several times in a single
                // run.
                BlockPos pos = candidateList.get(world.m_5822_().nextInt(candidateList.size()));

                // The state is re-read rather than cached from the scan, because an earlier
                // attempt in this loop may already have changed the block.
                BlockState state = world.m_8055_(pos);
                Block block = world.m_8055_(pos).m_60734_();

                this.doGrowBlock(player, world, pos, block, state);
            }
        }

        // The mob search uses the adjusted ranges, matching the block scan.
        AABB searchBox = AABBHelper.create(player.m_20182_(), horizontalRange, verticalRange, horizontalRange);

        List<AgeableMob> entities = world.m_6443_(AgeableMob.class, searchBox, AGEABLE_MOB_PREDICATE);

        for (AgeableMob entity : entities) {
            // The particle roll and the growth roll are independent, so particles can appear on a
            // mob that stays young, and the reverse.
            if (world.m_5822_().nextFloat() < 0.4f) {
                world.m_8767_(
                        ParticleTypes.f_123748_,
                        entity.m_20185_(),
                        entity.m_20186_(),
                        entity.m_20189_(),
                        PARTICLE_COUNT,
                        0.5, 0.5, 0.5,
                        0.0
                );
            }

            if (world.m_5822_().nextFloat() < this.getAdultChance()) {
                entity.m_6863_(false);
            }
        }
    }

    /**
     * Decides per block kind whether doGrowBlock may act on it; unlisted blocks return false, so
     * they are never candidates.
     */
    protected boolean canGrowBlock(ServerLevel world, BlockPos pos, Block block, BlockState blockState) {
        if (block instanceof CropBlock cropBlock) {
            return cropBlock.m_7370_(world, pos, blockState, false);
        } else if (block instanceof SaplingBlock saplingBlock) {
            return saplingBlock.m_7370_(world, pos, blockState, false);
        } else if (block instanceof SugarCaneBlock || block instanceof CactusBlock) {
            // For sugar cane and cactus the m_7494_ neighbour must pass m_46859_ before the column
            // height is checked.
            if (!world.m_46859_(pos.m_7494_()))
                return false;

            // Counts matching blocks along m_6625_(i) for i = 1, 2, ...; i ends one past the run.
            // With two matches i reaches 3 and the method returns false, so only runs of fewer
            // than two qualify.
            int i = 1;
            while (world.m_8055_(pos.m_6625_(i)).m_60713_(block))
                ++i;

            return i < 3;
        } else if (block instanceof BambooBlock bambooBlock) {
            // A bamboo block whose m_7495_ neighbour is also bamboo is skipped, so each column is
            // considered once, at the position where that neighbour differs.
            BlockState blockstate = world.m_8055_(pos.m_7495_());

            if (blockstate.m_60713_(block))
                return false;

            return bambooBlock.m_7370_(world, pos, blockState, false);
        } else if (block instanceof BambooSaplingBlock bambooSaplingBlock) {
            if (!world.m_46859_(pos.m_7494_()))
                return false;

            return bambooSaplingBlock.m_7370_(world, pos, blockState, false);
        } else if (block instanceof NetherWartBlock) {
            // Reads the f_54967_ property; values 0 to 2 qualify, and doGrowBlock adds 1, so a
            // wart at 2 is grown to 3 and then stops qualifying.
            int i = blockState.m_61143_(NetherWartBlock.f_54967_);

            return i < 3;
        } else if (block instanceof SweetBerryBushBlock sweetBerryBushBlock) {
            return sweetBerryBushBlock.m_7370_(world, pos, blockState, false);
        } else if (block instanceof StemBlock) {
            return true;
        }

        return false;
    }

    /**
     * Does not re-run canGrowBlock, so it trusts the caller's block and state; only the sugar
     * cane/cactus and nether wart branches consult the Forge crop hooks directly.
     */
    protected void doGrowBlock(ServerPlayer player, ServerLevel world, BlockPos pos, Block block, BlockState blockState) {
        if (block instanceof CropBlock || block instanceof SaplingBlock) {
            // The item stack is created for this call only, so no player inventory is consumed.
            BoneMealItem.applyBonemeal(new ItemStack(Items.f_42499_), world, pos, player);

            world.m_8767_(
                    ParticleTypes.f_123748_,
                    pos.m_123341_() + 0.5,
                    pos.m_123342_() + 0.5,
                    pos.m_123343_() + 0.5,
                    PARTICLE_COUNT,
                    0.5, 0.5, 0.5,
                    0.0
            );
        } else if (block instanceof SugarCaneBlock || block instanceof CactusBlock) {
            BlockPos above = pos.m_7494_();

            // If the Forge pre-growth hook refuses, the method returns before placing anything or
            // emitting particles.
            if (!ForgeHooks.onCropsGrowPre(world, pos, blockState, true))
                return;

            // Places the block's default state at the m_7494_ neighbour, then resets the
            // BlockStateProperties.f_61410_ value on the original block to 0.
            world.m_46597_(above, block.m_49966_());

            BlockState newState = blockState.m_61124_(BlockStateProperties.f_61410_, 0);

            world.m_7731_(pos, newState, 4);
            newState.m_60690_(world, above, block, pos, false);

            // Schedules a tick for the new block one tick ahead at the highest priority, after the
            // neighbour update on the line above.
            world.m_186464_(above, block, 1, TickPriority.EXTREMELY_HIGH);

            ForgeHooks.onCropsGrowPost(world, above, blockState);

            world.m_8767_(
                    ParticleTypes.f_123748_,
                    pos.m_123341_() + 0.5,
                    pos.m_123342_() + 0.5,
                    pos.m_123343_() + 0.5,
                    PARTICLE_COUNT,
                    0.5, 0.5, 0.5,
                    0.0
            );
        } else if (block instanceof BambooBlock || block instanceof BambooSaplingBlock) {
            // Grows through the BonemealableBlock method m_7719_ using the world's random source,
            // with no item stack involved.
            if (blockState.m_60734_() instanceof BonemealableBlock bonemealableBlock) {
                bonemealableBlock.m_7719_(world, world.f_46441_, pos, blockState);
            }

            // Collects the run of matching blocks along m_7494_ after growth so the particles
            // cover the column.
            BlockPos bambooBlockPos = pos.m_7494_();

            List<BlockPos> particlePosList = new ArrayList<>();

            while (world.m_8055_(bambooBlockPos).m_60713_(block)) {
                particlePosList.add(bambooBlockPos);

                bambooBlockPos = bambooBlockPos.m_7494_();
            }

            for (BlockPos blockPos : particlePosList) {
                // Splits the burst across the column, floored at 1: 3 blocks get 20/3 = 6 each,
                // while 30 blocks give 0 and so get 1 each.
                world.m_8767_(
                        ParticleTypes.f_123748_,
                        blockPos.m_123341_() + 0.5,
                        blockPos.m_123342_() + 0.5,
                        blockPos.m_123343_() + 0.5,
                        Math.max(1, PARTICLE_COUNT / particlePosList.size()),
                        0.5, 0.5, 0.5,
                        0.0
                );
            }
        } else if (block instanceof NetherWartBlock) {
            // Reads the current state from the world instead of using the passed blockState before
            // incrementing f_54967_ by 1.
            BlockState state = world.m_8055_(pos);

            if (ForgeHooks.onCropsGrowPre(world, pos, state, true)) {
                state = state.m_61124_(NetherWartBlock.f_54967_, state.m_61143_(NetherWartBlock.f_54967_) + 1);
                world.m_7731_(pos, state, 2);
                ForgeHooks.onCropsGrowPost(world, pos, state);
            }

            // Unlike the sugar cane branch, these particles are emitted even when the pre-growth
            // hook refuses.
            world.m_8767_(
                    ParticleTypes.f_123746_,
                    pos.m_123341_() + 0.5,
                    pos.m_123342_() + 0.5,
                    pos.m_123343_() + 0.5,
                    PARTICLE_COUNT / 2,
                    0.5, 0.5, 0.5,
                    0.0
            );
        } else if (block instanceof StemBlock stemBlock) {
            // While m_7370_ still reports growth possible, the stem is grown through
            // BoneMealItem.applyBonemeal like a crop; otherwise the loop below runs 40 m_60735_
            // calls per chosen attempt.
            if (stemBlock.m_7370_(world, pos, blockState, false)) {
                BoneMealItem.applyBonemeal(new ItemStack(Items.f_42499_), world, pos, player);
            } else {
                // Fully grown stem: simulate random ticks so it can produce its fruit
                for (int i = 0; i < 40; i++) {
                    blockState.m_60735_(world, pos, world.f_46441_);
                }
            }

            world.m_8767_(
                    ParticleTypes.f_123748_,
                    pos.m_123341_() + 0.5,
                    pos.m_123342_() + 0.5,
                    pos.m_123343_() + 0.5,
                    PARTICLE_COUNT,
                    0.5, 0.5, 0.5,
                    0.0
            );
        } else if (block instanceof SweetBerryBushBlock) {
            BoneMealItem.applyBonemeal(new ItemStack(Items.f_42499_), world, pos, player);

            world.m_8767_(
                    ParticleTypes.f_123748_,
                    pos.m_123341_() + 0.5,
                    pos.m_123342_() + 0.5,
                    pos.m_123343_() + 0.5,
                    PARTICLE_COUNT,
                    0.5, 0.5, 0.5,
                    0.0
            );
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.tickDelay, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.horizontalRange, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.verticalRange, buffer);
        Adapters.INT.writeBits(this.tick, buffer);
        Adapters.FLOAT.writeBits(this.adultChance, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Config and countdown values must be present or orElseThrow fails the read; only
        // adultChance, read last, falls back to 0.
        this.tickDelay = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        this.horizontalRange = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        this.verticalRange = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        this.tick = Adapters.INT.readBits(buffer).orElseThrow();
        this.adultChance = Adapters.FLOAT.readBits(buffer).orElse(0f);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Adds the fields only when the parent produced a tag; an empty parent result means
        // nothing from this class is written.
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.tickDelay).ifPresent(tag -> nbt.m_128365_("tickDelay", tag));
            Adapters.INT.writeNbt(this.horizontalRange).ifPresent(tag -> nbt.m_128365_("horizontalRange", tag));
            Adapters.INT.writeNbt(this.verticalRange).ifPresent(tag -> nbt.m_128365_("verticalRange", tag));
            Adapters.INT.writeNbt(this.tick).ifPresent(tag -> nbt.m_128365_("tick", tag));
            Adapters.FLOAT.writeNbt(this.adultChance).ifPresent(tag -> nbt.m_128365_("adultChance", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Any missing key falls back to 0, so a tag without tickDelay makes the skill act on every
        // eligible tick.
        this.tickDelay = Adapters.INT.readNbt(nbt.m_128423_("tickDelay")).orElse(0);
        this.horizontalRange = Adapters.INT.readNbt(nbt.m_128423_("horizontalRange")).orElse(0);
        this.verticalRange = Adapters.INT.readNbt(nbt.m_128423_("verticalRange")).orElse(0);
        this.tick = Adapters.INT.readNbt(nbt.m_128423_("tick")).orElse(0);
        this.adultChance = Adapters.FLOAT.readNbt(nbt.m_128423_("adultChance")).orElse(0f);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.tickDelay).ifPresent(element -> json.add("tickDelay", element));
            Adapters.INT.writeJson(this.horizontalRange).ifPresent(element -> json.add("horizontalRange", element));
            Adapters.INT.writeJson(this.verticalRange).ifPresent(element -> json.add("verticalRange", element));
            Adapters.INT.writeJson(this.tick).ifPresent(element -> json.add("tick", element));
            Adapters.FLOAT.writeJson(this.adultChance).ifPresent(element -> json.add("adultChance", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Same keys and zero defaults as the NBT form, with the plain int adapter rather than the
        // segmented one used for bits.
        this.tickDelay = Adapters.INT.readJson(json.get("tickDelay")).orElse(0);
        this.horizontalRange = Adapters.INT.readJson(json.get("horizontalRange")).orElse(0);
        this.verticalRange = Adapters.INT.readJson(json.get("verticalRange")).orElse(0);
        this.tick = Adapters.INT.readJson(json.get("tick")).orElse(0);
        this.adultChance = Adapters.FLOAT.readJson(json.get("adultChance")).orElse(0f);
    }

    /**
     * Keeps only mobs for which m_6084_ and m_6162_ return true and m_5833_ returns false.
     */
    private static final Predicate<AgeableMob> AGEABLE_MOB_PREDICATE = entity -> entity.m_6084_() && !entity.m_5833_() && entity.m_6162_();
}
