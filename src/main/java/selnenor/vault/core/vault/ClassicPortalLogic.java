package selnenor.vault.core.vault;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The portals of an ordinary vault: the start portal players arrive through and the exit portals
 * they leave by. Players arrive just in front of the start portal, facing the vault's facing.
 */
public class ClassicPortalLogic extends PortalLogic {
    public static final SupplierKey<PortalLogic> KEY = SupplierKey.of("classic", PortalLogic.class)
            .with(Version.v1_0, (Supplier<PortalLogic>) ClassicPortalLogic::new);

    public static final FieldRegistry FIELDS = PortalLogic.FIELDS.merge(new FieldRegistry());

    public static final ResourceLocation START = VaultMod.id("start");
    public static final ResourceLocation EXIT = VaultMod.id("exit");

    @Override
    public SupplierKey<PortalLogic> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    private static Direction facing(Vault vault) {
        return vault.getOptional(Vault.WORLD).map(world -> world.getOr(WorldManager.FACING, Direction.NORTH)).orElse(Direction.NORTH);
    }

    /**
     * The middle of the start portal's bottom layer.
     */
    public Optional<BlockPos> getStart() {
        return this.getPortals(START).findFirst().map(PortalData::getBottomCenter);
    }

    /**
     * Where a player arrives: two blocks in front of the start portal, in the vault's facing.
     */
    public Optional<BlockPos> getPlayerStartPos(Vault vault) {
        Direction facing = facing(vault);
        return this.getStart().map(pos -> pos.m_5484_(facing, 2));
    }

    public Optional<EntityState> getPlayerStart(VirtualWorld world, Vault vault) {
        Direction facing = facing(vault);
        return this.getPlayerStartPos(vault).map(pos -> new EntityState(world, pos, facing.m_122435_(), 0.0F));
    }

    /**
     * Closes the way back to the start portal with a row of trapdoors on the floor in front of
     * it, as wide as the portal, facing back to it.
     */
    public void placeStartTrapdoors(VirtualWorld world, Vault vault) {
        Direction facing = facing(vault);
        Direction side = facing.m_122427_();
        BlockState trapdoor = Blocks.f_50216_.m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, facing.m_122424_());

        this.getPortals(START).forEach(portal -> {
            BlockPos min = portal.get(PortalData.MIN);
            BlockPos max = portal.get(PortalData.MAX);
            int width = Math.abs(side.m_122429_() * (max.m_123341_() - min.m_123341_()) + side.m_122431_() * (max.m_123343_() - min.m_123343_()));
            BlockPos center = portal.getBottomCenter().m_5484_(facing, 1);

            for (int i = -width / 2 - 1; i <= width / 2 + 1; i++) {
                BlockPos pos = center.m_5484_(side, i);

                if (world.m_46859_(pos)) {
                    world.m_7731_(pos, trapdoor, 3);
                }
            }
        });
    }
}
