/*
 * Places a vault portal block that, on the server, either sends a player into the vault tied to
 * its crystal or, inside a vault, fires VAULT_PORTAL_COLLIDE. Entries are rate-limited per player
 * UUID in lastEntry. Because that map lives on the block, one cooldown covers every portal of this
 * block. On a first entry, enterVault creates and registers a vault, stamps its id into the
 * crystal, and copies that crystal into every other tile of the framed portal. It then adds the
 * player as a Runner listener and moves them to the start position that ClassicPortalLogic gives.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.EntityState;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.util.BlockHelper;
import selnenor.vault.world.data.ServerVaults;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A lit vault portal. Its tile holds the crystal the portal was lit with. A player stepping in from
 * outside a vault joins the crystal's vault (which is made on the first entry); inside a vault,
 * stepping into a portal fires the portal collide event that exit objectives listen to.
 * HORIZONTAL marks a flat floor portal; STYLE picks the surface look.
 */
public class VaultPortalBlock extends NetherPortalBlock implements EntityBlock {
    /**
     * Read by m_5940_ to choose the flat 2-unit shape; false by default.
     */
    public static final BooleanProperty HORIZONTAL = BooleanProperty.m_61465_("horizontal");
    /**
     * Serialized through Style.m_7912_, so the stored values are "classic" and "rainbow"; RAINBOW
     * is the default.
     */
    public static final EnumProperty<Style> STYLE = EnumProperty.m_61587_("style", Style.class);

    /** Ticks a player must wait after an entry before a portal takes them again. */
    private static final int ENTRY_COOLDOWN_TICKS = 100;
    /**
     * Covers the full 16 by 16 footprint but only the bottom 2 of 16 units in height, used for
     * HORIZONTAL portals.
     */
    private static final VoxelShape FLAT_SHAPE = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 2.0D, 16.0D);

    /**
     * Keyed by player UUID, with the value being m_46467_ at their last accepted entry. Entries
     * are written but never removed here.
     */
    private final Map<UUID, Long> lastEntry = new HashMap<>();

    public VaultPortalBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60910_().m_60913_(-1.0F, 3600000.0F).m_60918_(SoundType.f_56744_).m_60953_(state -> 11));
        // A fresh portal starts as a non-horizontal RAINBOW portal until something sets these
        // properties.
        this.m_49959_(this.m_49966_().m_61124_(HORIZONTAL, false).m_61124_(STYLE, Style.RAINBOW));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // super runs first so the inherited portal properties stay in the definition; the default
        // state set in the constructor builds on them.
        super.m_7926_(builder);
        builder.m_61104_(HORIZONTAL, STYLE);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A HORIZONTAL portal uses FLAT_SHAPE. Otherwise the inherited shape applies, which still
        // depends on the inherited properties.
        return state.m_61143_(HORIZONTAL) ? FLAT_SHAPE : super.m_5940_(state, level, pos, context);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Returns Shapes.m_83040_ for every state, with no HORIZONTAL or STYLE check.
        return Shapes.m_83040_();
    }

    /** The frame is vault stone, not obsidian, so the inherited frame check does not apply. */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only a ServerPlayer on a level whose m_5776_ is false, and for whom m_20159_ is false,
        // goes on. Every other entity is ignored.
        if (level.m_5776_() || !(entity instanceof ServerPlayer player) || entity.m_20159_()) {
            return;
        }
        long now = level.m_46467_();
        Long last = this.lastEntry.get(player.m_142081_());
        // Suppose the last entry was at 1000. At now 1050 the gap of 50 is below 100, so the
        // player is skipped. At now 1100 the gap of 100 is no longer below the limit, so they
        // enter. If now is less than last, the now >= last test lets them through instead of
        // blocking.
        if (last != null && now - last < ENTRY_COOLDOWN_TICKS && now >= last) {
            return;
        }
        // The time is recorded before the vault checks, so even a collision that only fires the
        // event, or a join the vault refuses, restarts the 100-tick wait.
        this.lastEntry.put(player.m_142081_(), now);

        // Inside a vault, the portal never starts a vault of its own; it only reports the
        // collision.
        if (ServerVaults.isInVault(level)) {
            CommonEvents.VAULT_PORTAL_COLLIDE.invoke(level, pos, player);
            return;
        }
        if (level.m_7702_(pos) instanceof VaultPortalTileEntity portal) {
            // A tile with no crystal data does nothing.
            portal.getData().ifPresent(crystal -> enterVault(portal, crystal, player));
        }
    }

    /** Joins the player to the crystal's vault, making the vault on the first entry. */
    private static void enterVault(VaultPortalTileEntity portal, CrystalData crystal, ServerPlayer player) {
        UUID vaultId = portal.getVaultId();
        // A null id, or an id that ServerVaults no longer knows, both lead to a new vault being
        // created below.
        Optional<Vault> existing = vaultId == null ? Optional.empty() : ServerVaults.get(vaultId);
        Vault vault;
        if (existing.isPresent()) {
            vault = existing.get();
        } else {
            vault = VaultFactory.create(Version.latest(), crystal, player);
            ServerVaults.add(vault);
            // The id goes into the crystal before setCrystalData, and before the copies for other
            // tiles are made. Because of this order, every stored crystal points at the new vault.
            crystal.getProperties().setVaultId(vault.get(Vault.ID));
            portal.setCrystalData(crystal);
            // Every tile of the lit portal leads to the one vault.
            VaultPortalFloorSize.getPortalSize(portal.m_58904_(), portal.m_58899_(), VaultPortalFloorSize::validatePortal,
                    (state, level, pos) -> state.m_60713_(ModBlocks.POLISHED_VAULT_STONE)).ifPresent(size -> size.placePortalBlocks(pos -> {
                // Each other tile gets its own copy, while this tile keeps the original object. If
                // getPortalSize finds no frame of POLISHED_VAULT_STONE, only this tile is updated.
                if (portal.m_58904_().m_7702_(pos) instanceof VaultPortalTileEntity tile && tile != portal) {
                    tile.setCrystalData(crystal.copy());
                }
            }));
        }
        Optional<VirtualWorld> world = ServerVaults.getWorld(vault);
        // Without a world for the vault, the player is neither added nor moved.
        if (world.isEmpty()) {
            return;
        }
        vault.ifPresent(Vault.LISTENERS, listeners -> {
            if (!listeners.contains(player.m_142081_())) {
                listeners.add(world.get(), vault, new Runner()
                        .set(Runner.JOIN_STATE, new EntityState(player))
                        .set(Runner.ID, player.m_142081_()));
            }
        });
        // A runner the vault refused (full, or under its level) stays where they are.
        if (!vault.map(Vault.LISTENERS, listeners -> listeners.contains(player.m_142081_()), true)) {
            // A vault that has no LISTENERS makes the map fall back to true, so the player is
            // still sent to the start position.
            return;
        }
        vault.ifPresent(Vault.WORLD, manager -> {
            if (manager.get(WorldManager.PORTAL_LOGIC) instanceof ClassicPortalLogic logic) {
                // The teleport happens only when the vault's WORLD manager holds a
                // ClassicPortalLogic and that logic yields a start position; in any other case the
                // player stays put.
                logic.getPlayerStart(world.get(), vault).ifPresent(start -> start.teleport(player));
            }
        });
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.VAULT_PORTAL_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Unlike the enchanter and stash, the portal's ticker is requested on both sides, with no
        // m_5776_ check.
        return BlockHelper.getTicker(type, ModBlocks.VAULT_PORTAL_TILE_ENTITY, VaultPortalTileEntity::tick);
    }

    /** The look of the portal's surface. */
    public enum Style implements StringRepresentable {
        CLASSIC,
        RAINBOW;

        @Override
        public String m_7912_() {
            // Locale.ROOT keeps the lower-cased name the same under every default locale, so
            // CLASSIC always serializes as "classic".
            return this.name().toLowerCase(Locale.ROOT);
        }
    }
}
