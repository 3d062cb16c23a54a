package selnenor.vault.core.vault.objective;

import selnenor.vault.VaultMod;
import selnenor.vault.client.render.hud.CakeHud;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;

import java.util.OptionalInt;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A cake hunt: the party eats TARGET cakes, one at a time. CAKE_POS is where the current cake
 * stands (PENDING_CAKE_REGION_X/Z name the room it waits for while that room is not built yet),
 * so the map can point at it. Each cake eaten rings a bell for the eater; once enough are eaten
 * the children (crate, victory) take over.
 */
public class CakeObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("cake", Objective.class).with(Version.v1_0, CakeObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    public static final FieldKey<Integer> COUNT = FieldKey.of("count", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> TARGET = FieldKey.of("target", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<BlockPos> CAKE_POS = FieldKey.of("cake_pos", BlockPos.class)
            .with(Version.v1_0, Adapters.BLOCK_POS, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> PENDING_CAKE_REGION_X = FieldKey.of("pending_cake_region_x", Integer.class)
            .with(Version.v1_0, Adapters.INT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> PENDING_CAKE_REGION_Z = FieldKey.of("pending_cake_region_z", Integer.class)
            .with(Version.v1_0, Adapters.INT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * How far from the start, in regions, the room of the next cake may be.
     */
    private static final int CAKE_ROOM_RANGE = 4;

    public static final ResourceLocation CAKE_HUD = VaultMod.id("textures/gui/cake/hud.png");

    protected CakeObjective() {
        this.set(COUNT, 0);
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public boolean isCompleted() {
        return this.getOr(COUNT, 0) >= this.getOr(TARGET, 0);
    }

    /**
     * Crumbs of cake and the eating sound where a cake was eaten.
     */
    public static void doEatingEffects(ServerLevel world, BlockPos pos) {
        world.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ModBlocks.CAKE.m_49966_()),
                pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, 24, 0.3D, 0.2D, 0.3D, 0.05D);
        world.m_5594_(null, pos, SoundEvents.f_11912_, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    /**
     * The bell a runner hears when a cake of the hunt is eaten.
     */
    public static void ringCakeBell(ServerLevel world, ServerPlayer player) {
        world.m_5594_(null, player.m_142538_(), SoundEvents.f_11699_, SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.CAKE).register(this, data -> {
            if (data.getHand() != InteractionHand.MAIN_HAND || !(data.getPlayer() instanceof ServerPlayer player) || this.isCompleted()) {
                return;
            }

            if (!(vault.get(Vault.LISTENERS).get(player.m_142081_()) instanceof Runner)) {
                return;
            }

            if (this.has(CAKE_POS) && !this.get(CAKE_POS).equals(data.getPos())) {
                return;
            }

            data.setResult(InteractionResult.SUCCESS);
            world.m_7731_(data.getPos(), Blocks.f_50016_.m_49966_(), 3);
            doEatingEffects(world, data.getPos());
            this.remove(CAKE_POS);
            this.set(COUNT, this.getOr(COUNT, 0) + 1);

            for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
                runner.getPlayer().filter(other -> other.f_19853_ == world).ifPresent(other -> ringCakeBell(world, other));
            }
        });

        super.initServer(world, vault);
    }

    @Override
    public void tickServer(VirtualWorld world, Vault vault) {
        if (this.isCompleted()) {
            super.tickServer(world, vault);
        } else if (!this.has(CAKE_POS) && vault.get(Vault.WORLD).get(WorldManager.GENERATOR) instanceof GridGenerator grid
                && grid.has(GridGenerator.LAYOUT)) {
            this.placeCake(world, vault, grid);
        }
    }

    /**
     * Picks a room near the start (not the start) for the next cake, builds it unless its build
     * was started already, and once its floor stands sets the cake in its middle.
     */
    private void placeCake(VirtualWorld world, Vault vault, GridGenerator grid) {
        int cellX = grid.get(GridGenerator.CELL_X);
        int cellZ = grid.get(GridGenerator.CELL_Z);

        if (!this.has(PENDING_CAKE_REGION_X) || !this.has(PENDING_CAKE_REGION_Z)) {
            RegionPos pick = RegionPos.of(world.f_46441_.nextInt(2 * CAKE_ROOM_RANGE + 1) - CAKE_ROOM_RANGE,
                    world.f_46441_.nextInt(2 * CAKE_ROOM_RANGE + 1) - CAKE_ROOM_RANGE, cellX, cellZ);

            // A region without a room (or the start) is passed over; another is drawn next tick.
            if (grid.getLayout().getType(vault, pick) != VaultLayout.PieceType.ROOM) {
                return;
            }

            this.set(PENDING_CAKE_REGION_X, pick.m_123341_());
            this.set(PENDING_CAKE_REGION_Z, pick.m_123343_());
        }

        RegionPos region = RegionPos.of(this.get(PENDING_CAKE_REGION_X), this.get(PENDING_CAKE_REGION_Z), cellX, cellZ);
        grid.generateNow(vault, world, region);

        // As for a runner sent to a room: step down from y 33 in the middle of the room to its floor.
        BlockPos pos = region.toBlockPos().m_142082_(cellX / 2, 33, cellZ / 2);

        while (pos.m_123342_() > world.m_141937_() && !world.m_8055_(pos.m_7495_()).m_60767_().m_76333_()) {
            pos = pos.m_7495_();
        }

        // No floor yet: the room is still being built over time.
        if (pos.m_123342_() <= world.m_141937_()) {
            return;
        }

        world.m_7731_(pos, ModBlocks.CAKE.m_49966_(), 3);
        this.set(CAKE_POS, pos);
        this.remove(PENDING_CAKE_REGION_X);
        this.remove(PENDING_CAKE_REGION_Z);
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        if (listener instanceof Runner && listener.getPriority(this) < 0) {
            listener.addObjective(vault, this);
        }

        if (listener instanceof Runner && this.isCompleted()) {
            super.tickListener(world, vault, listener);
        }
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        if (!this.isCompleted()) {
            return objective == this;
        }

        return objective == this || super.isActive(world, vault, objective);
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        return !this.isCompleted() || super.shouldRender(vault, player);
    }

    /**
     * The cakes eaten of the target, until the children take over.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
        if (this.isCompleted()) {
            return super.render(vault, matrixStack, window, partialTicks, player);
        }

        CakeHud.drawCounter(matrixStack, this.get(COUNT), OptionalInt.of(this.get(TARGET)));
        return true;
    }
}
