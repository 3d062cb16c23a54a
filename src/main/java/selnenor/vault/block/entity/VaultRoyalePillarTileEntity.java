/*
 * Holds one item on a pillar and, on the server, counts ticksToConsume down from MAX_CONSUME_TICKS
 * before firing CommonEvents.VAULT_ROYALE_PILLAR_CONSUME. After the event it plays sounds, passes
 * the stack to Block.m_49840_ and empties the pillar. tickServer and tickClient share heldItem,
 * ticksToConsume and consuming. These are written in m_183515_ and read back in m_142466_, and
 * playEffects uses them to choose its particle rate. onLoad registers the saved zone cuboid with
 * WorldZonesData at most once per held id. sendConsumeParticleMessage tells clients tracking the
 * chunk when the event changed the stack.
 */
package selnenor.vault.block.entity;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.WorldZone;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModParticles;
import selnenor.vault.network.message.ScavengerAltarConsumeMessage;
import selnenor.vault.world.data.WorldZonesData;

import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.PacketDistributor;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public class VaultRoyalePillarTileEntity extends BlockEntity implements IAnimatable {

    private final AnimationFactory factory = GeckoLibUtil.createFactory(this);
    /**
     * Static, so one generator is shared by every pillar for its client particle rolls.
     */
    protected static final Random rand = new Random();

    @Getter
    @Setter
    private ItemStack heldItem;
    @Getter
    @Setter
    private UUID itemPlacedBy;

    /**
     * Length of one consume cycle in ticks. The server decrements 40 times and handles the item on
     * the next tick, so the 41st tick with an item ends the cycle.
     */
    public static final int MAX_CONSUME_TICKS = 40;
    public int ticksToConsume = VaultRoyalePillarTileEntity.MAX_CONSUME_TICKS;
    public int ticksToConsumeOld;
    /**
     * Set on the first server tick of a cycle and cleared when the cycle ends. It is saved to NBT,
     * which lets the client-side playEffects read it.
     */
    public boolean consuming = false;

    private BlockCuboid zone;
    /**
     * Id returned by WorldZonesData in onLoad. It reads back as -1 when the tag lacks it, and
     * onLoad registers again whenever it is 0 or below.
     */
    private int zoneId;

    // Horizontal offsets around the pillar used as particle targets
    protected static final BlockPos[] list = {
        BlockPos.f_121853_.m_142127_(),
        BlockPos.f_121853_.m_142127_().m_142127_(),
        BlockPos.f_121853_.m_142127_().m_142126_(),
        BlockPos.f_121853_.m_142127_().m_142125_(),
        BlockPos.f_121853_.m_142128_(),
        BlockPos.f_121853_.m_142128_().m_142128_(),
        BlockPos.f_121853_.m_142128_().m_142126_(),
        BlockPos.f_121853_.m_142128_().m_142125_(),
        BlockPos.f_121853_.m_142125_(),
        BlockPos.f_121853_.m_142125_().m_142125_(),
        BlockPos.f_121853_.m_142126_(),
        BlockPos.f_121853_.m_142126_().m_142126_()
    };

    /**
     * Starts with ItemStack.f_41583_ rather than null, because both tick methods call m_41619_ on
     * heldItem with no null check.
     */
    protected VaultRoyalePillarTileEntity(BlockEntityType<?> typeIn, BlockPos pos, BlockState state) {
        super(typeIn, pos, state);

        heldItem = ItemStack.f_41583_;
    }

    public VaultRoyalePillarTileEntity(BlockPos pos, BlockState state) {
        this(ModBlocks.VAULT_ROYALE_PILLAR_TILE_ENTITY, pos, state);
    }

    public ItemStack getHeldItem() {
        return this.heldItem;
    }

    public void setHeldItem(ItemStack heldItem) {
        this.heldItem = heldItem;
    }

    public UUID getItemPlacedBy() {
        return this.itemPlacedBy;
    }

    public void setItemPlacedBy(UUID itemPlacedBy) {
        this.itemPlacedBy = itemPlacedBy;
    }

    /**
     * Particles play on every client tick, even with no item, before the early return.
     * ticksToConsumeOld keeps the value from before this tick's decrement, and the count stops at
     * 0 rather than going negative.
     */
    public static void tickClient(Level world, BlockPos pos, BlockState state, VaultRoyalePillarTileEntity tile) {
        tile.playEffects(world);

        if (tile.heldItem.m_41619_())
            return;

        tile.ticksToConsumeOld = tile.ticksToConsume;

        if (tile.ticksToConsume > 0)
            tile.ticksToConsume--;
    }

    /**
     * Sends a ScavengerAltarConsumeMessage holding this pillar's position to clients that track
     * the chunk containing it.
     */
    public void sendConsumeParticleMessage() {
        ModNetwork.CHANNEL.send(
            PacketDistributor.TRACKING_CHUNK.with(
                () -> this.f_58857_.m_46745_(this.f_58858_)
            ),
            new ScavengerAltarConsumeMessage(this.m_58899_())
        );
    }

    /**
     * Each tick with an item either continues the countdown or ends the cycle. Both paths then
     * call m_6596_ and m_7260_, so saved and client-side state follow every change.
     */
    public static void tickServer(Level world, BlockPos pos, BlockState state, VaultRoyalePillarTileEntity tile) {
        if (tile.heldItem.m_41619_())
            return;

        if (tile.ticksToConsume > 0) {
            // Runs once per cycle. The first tick plays the start sound and pushes the new
            // consuming flag before the countdown moves.
            if (!tile.consuming) {
                tile.consuming = true;
                world.m_5594_(null, pos, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.0F, 1.0F);
                tile.m_6596_();
                world.m_7260_(pos, state, state, 3);
            }

            tile.ticksToConsume--;
        } else {
            // The counter and flag are reset before the event fires, so a handler sees a pillar
            // already set up for the next cycle.
            tile.ticksToConsume = VaultRoyalePillarTileEntity.MAX_CONSUME_TICKS;
            tile.consuming = false;

            // Takes a copy so the count before the event can be compared with the count after it.
            ItemStack original = tile.heldItem.m_41777_();
            CommonEvents.VAULT_ROYALE_PILLAR_CONSUME.invoke(world, tile);

            // A handler that changes m_41613_ of the held stack gets two sounds and the particle
            // message. Otherwise one sound plays at pitch 2.0.
            if (tile.heldItem.m_41613_() != original.m_41613_()) {
                world.m_5594_(null, pos, SoundEvents.f_11871_, SoundSource.BLOCKS, 1.0F, 1.0F);
                world.m_5594_(null, pos, SoundEvents.f_12321_, SoundSource.BLOCKS, 1.0F, 1.0F);
                tile.sendConsumeParticleMessage();
            } else {
                world.m_5594_(null, pos, SoundEvents.f_12019_, SoundSource.BLOCKS, 1.0F, 2.0F);
            }

            // The stack is handed on whether or not the event changed it, and then the pillar is
            // emptied.
            Block.m_49840_(world, pos.m_7494_(), tile.heldItem);

            tile.setHeldItem(ItemStack.f_41583_);
            tile.setItemPlacedBy(null);
        }

        tile.m_6596_();
        world.m_7260_(pos, state, state, 3);
    }

    @OnlyIn(Dist.CLIENT)
    protected void playEffects(Level level) {
        // The client-only annotation limits where this compiles to, and this check also stops it
        // running on a server-side level.
        if (!level.f_46443_)
            return;

        BlockPos pos = this.m_58899_().m_7494_();
        Vec3 vec3 = new Vec3((double) pos.m_123341_() + 0.5, (double) pos.m_123342_() + 0.5, (double) pos.m_123343_() + 0.5);

        // Example: during a consume with the count above 32, each roll succeeds 1 time in 5. For
        // 12 offsets with 3 rolls each, that is about 7.2 particles per tick, against about 0.9 at
        // the idle rate of 1 in 40.
        int particleSpeed = consuming && ticksToConsume > 32F ? 5 : 40;

        for (BlockPos blockpos : list) {
            if (rand.nextInt(particleSpeed) == 0) {
                // The particle starts at vec3 and gets a velocity argument equal to the offset
                // plus random jitter. The jitter is in [-0.5, 0.5) for x and z and in [-2, -1) for
                // y.
                float xD = -0.5F + rand.nextFloat() + (float) blockpos.m_123341_();
                float yD = -2.0F + rand.nextFloat() + (float) blockpos.m_123342_();
                float zD = -0.5F + rand.nextFloat() + (float) blockpos.m_123343_();

                level.m_7106_(ModParticles.ROYALE_PILLAR.get(), vec3.f_82479_, vec3.f_82480_, vec3.f_82481_, (double) xD, (double) yD, (double) zD);
            }

            if (rand.nextInt(particleSpeed) == 0) {
                // The same roll, aimed at the offset after one m_7494_ step.
                float xD = -0.5F + rand.nextFloat() + (float) blockpos.m_7494_().m_123341_();
                float yD = -2.0F + rand.nextFloat() + (float) blockpos.m_7494_().m_123342_();
                float zD = -0.5F + rand.nextFloat() + (float) blockpos.m_7494_().m_123343_();

                level.m_7106_(ModParticles.ROYALE_PILLAR.get(), vec3.f_82479_, vec3.f_82480_, vec3.f_82481_, (double) xD, (double) yD, (double) zD);
            }

            if (rand.nextInt(particleSpeed) == 0) {
                // The same roll, aimed at the offset after two m_7494_ steps.
                float xD = -0.5F + rand.nextFloat() + (float) blockpos.m_7494_().m_7494_().m_123341_();
                float yD = -2.0F + rand.nextFloat() + (float) blockpos.m_7494_().m_7494_().m_123342_();
                float zD = -0.5F + rand.nextFloat() + (float) blockpos.m_7494_().m_7494_().m_123343_();

                level.m_7106_(ModParticles.ROYALE_PILLAR.get(), vec3.f_82479_, vec3.f_82480_, vec3.f_82481_, (double) xD, (double) yD, (double) zD);
            }
        }

        // One tick in ten adds a still particle. Each axis moves from the centre by (a − b) · c ·
        // 3 / 10, which is always less than 0.3 blocks, and y starts 0.25 below the centre.
        if (rand.nextInt(10) == 0) {
            Vec3 rPos = new Vec3((double) pos.m_123341_() + 0.5 + (rand.nextFloat() - rand.nextFloat()) * (rand.nextFloat() * 3.0F) / 10.0F, (double) pos.m_123342_() - 0.25 + (rand.nextFloat() - rand.nextFloat()) * (rand.nextFloat() * 3.0F) / 10.0F, (double) pos.m_123343_() + 0.5 + (rand.nextFloat() - rand.nextFloat()) * (rand.nextFloat() * 3.0F) / 10.0F);
            level.m_7106_(ModParticles.ROYALE_PILLAR.get(), rPos.f_82479_, rPos.f_82480_, rPos.f_82481_, 0D, 0D, 0D);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();

        // This only runs on a ServerLevel, and only when a zone was loaded from NBT and no
        // positive id is held yet. The cuboid is offset by this block's position, and the stored
        // id stops a repeat registration on later loads.
        if (this.f_58857_ instanceof ServerLevel world) {
            if (zoneId <= 0 && zone != null) {
                zoneId = WorldZonesData.get(world.m_142572_())
                        .getOrCreate(world.m_46472_())
                        .add(new WorldZone().add(zone.offset(m_58899_())).setModify(false));
            }
        }
    }

    /**
     * Uses the client's current level and does nothing if that level is null.
     */
    @OnlyIn(Dist.CLIENT)
    public static void spawnConsumeParticles(BlockPos pos) {
        Level level = Minecraft.m_91087_().f_91073_;

        if (level == null)
            return;

        for (int i = 0; i < 40; i++) {
            // Each particle gets a horizontal offset below 1/3 block on each axis, with a random
            // sign.
            Random random = level.m_5822_();
            Vec3 offset = new Vec3(
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1),
                0,
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1));

            // First burst: 40 particles starting 0.25 to 0.4 above pos. Their sideways velocity is
            // half the offset and their upward velocity is 0.1 to 0.2.
            level.m_6493_(
                ModParticles.ROYALE_PILLAR_CONSUME.get(),
                true,
                (double) pos.m_123341_() + 0.5 + offset.f_82479_,
                (double) pos.m_123342_() + random.nextDouble() * 0.15F + 0.25,
                (double) pos.m_123343_() + 0.5 + offset.f_82481_,
                offset.f_82479_ / 2D,
                random.nextDouble() * 0.1 + 0.1,
                offset.f_82481_ / 2D
            );
        }

        for (int i = 0; i < 30; i++) {
            Random random = level.m_5822_();
            Vec3 offset = new Vec3(
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1),
                0,
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1));

            // Second burst: 30 particles starting at the y of pos.m_7494_() plus up to 0.15. Their
            // sideways velocity is one twentieth of the offset and their upward velocity is 0.2 to
            // 0.4.
            level.m_6493_(
                ModParticles.ROYALE_PILLAR_CONSUME.get(),
                true,
                (double) pos.m_123341_() + 0.5 + offset.f_82479_,
                (double) pos.m_7494_().m_123342_() + random.nextDouble() * 0.15F,
                (double) pos.m_123343_() + 0.5 + offset.f_82481_,
                offset.f_82479_ / 20D,
                random.nextDouble() * 0.2 + 0.2,
                offset.f_82481_ / 20D
            );
        }
    }

    /**
     * The controller's predicate always returns PlayState.STOP.
     */
    public void registerControllers(AnimationData data) {
        data.addAnimationController(
            new AnimationController<VaultRoyalePillarTileEntity>(this, "controller", 0, this::animationPredicate)
        );
    }

    private <E extends VaultRoyalePillarTileEntity> PlayState animationPredicate(AnimationEvent<E> event) {
        return PlayState.STOP;
    }

    public AnimationFactory getFactory() {
        return this.factory;
    }

    /**
     * Calls m_7260_ and m_46672_ at this position with the current state and block, then marks the
     * entity changed.
     */
    public void sendUpdates() {
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);

        // Always writes the held item, even when it is empty. ItemPlacedBy is left out when null,
        // which m_142466_ handles by testing for the key.
        nbt.m_128365_("HeldItem", getHeldItem().m_41739_(new CompoundTag()));

        if (getItemPlacedBy() != null)
            nbt.m_128362_("ItemPlacedBy", getItemPlacedBy());

        nbt.m_128405_("TicksToConsume", ticksToConsume);
        nbt.m_128379_("Consuming", consuming);

        // The adapters return an Optional, and a tag is written only when one is present.
        Adapters.BLOCK_CUBOID.writeNbt(zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
        Adapters.INT.writeNbt(zoneId).ifPresent(tag -> nbt.m_128365_("zoneId", tag));
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);

        // If the tag lacks HeldItem, the result comes from whatever m_128469_ returns for the
        // missing key.
        heldItem = ItemStack.m_41712_(nbt.m_128469_("HeldItem"));

        if (nbt.m_128441_("ItemPlacedBy")) {
            itemPlacedBy = nbt.m_128342_("ItemPlacedBy");
        }

        // A missing TicksToConsume reads as whatever m_128451_ gives for an absent key, which can
        // differ from MAX_CONSUME_TICKS.
        ticksToConsume = nbt.m_128451_("TicksToConsume");
        consuming = nbt.m_128471_("Consuming");

        // The -1 fallback keeps zoneId at or below 0, so onLoad will register a loaded zone.
        zoneId = Adapters.INT.readNbt(nbt.m_128423_("zoneId")).orElse(-1);
        zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    @Nullable
    public Packet m_183216_() {
        return this.getUpdatePacket();
    }
}
