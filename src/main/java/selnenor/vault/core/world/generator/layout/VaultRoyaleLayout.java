/*
 * Adds a boss room to the circular layout. getBossRegion places it from the world manager's FACING
 * and the tunnel span. getType makes that region a ROOM and turns tunnel pieces in the eight
 * regions around it into NONE. getTemplate fills it from the boss pool, or from the ordinary room
 * pool when that gives nothing.
 */
package selnenor.vault.core.world.generator.layout;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.vault.RegistryKeyAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.core.world.template.data.TemplatePool;

import java.util.function.Supplier;

import net.minecraft.core.Direction;

public class VaultRoyaleLayout extends ClassicCircleLayout {

    public static final SupplierKey<GridLayout> KEY = SupplierKey.of("royale_vault", GridLayout.class)
        .with(Version.v1_54, (Supplier<GridLayout>) VaultRoyaleLayout::new);

    /**
     * Holds the parent's fields plus BOSS_ROOM_POOL, which registers into it below; getFields
     * returns it.
     */
    public static final FieldRegistry FIELDS = ClassicCircleLayout.FIELDS.merge(new FieldRegistry());

    /**
     * Optional key into the template pool registry; getTemplate falls back to the normal room pool
     * when it is unset.
     */
    public static final FieldKey<TemplatePoolKey> BOSS_ROOM_POOL = FieldKey.of("boss_room_pool", TemplatePoolKey.class)
        .with(Version.v1_54, RegistryKeyAdapter.of(() -> VaultRegistry.TEMPLATE_POOL), DISK.all())
        .register(FIELDS);

    public VaultRoyaleLayout() {
    }

    public VaultRoyaleLayout(int tunnelSpan, int radius) {
        super(tunnelSpan, radius);
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public SupplierKey<GridLayout> getKey() {
        return KEY;
    }

    @Override
    public PieceType getType(Vault vault, RegionPos region) {
        // Recomputed on each call from the vault's world state rather than cached.
        RegionPos bossRegion = this.getBossRegion(vault, region);

        // Boss room
        if (bossRegion != null && bossRegion.m_123341_() == region.m_123341_() && bossRegion.m_123343_() == region.m_123343_()) {
            return PieceType.ROOM;
        }

        // Only tunnel pieces near the boss are suppressed; rooms and other types there keep the
        // parent's choice.
        PieceType baseType = super.getType(vault, region);

        // No tunnels immediately adjacent to the boss room
        if (baseType.isTunnel() && this.isBlockingBossTunnel(bossRegion, region)) {
            return PieceType.NONE;
        }

        return baseType;
    }

    @Override
    public Template getTemplate(PieceType type, Vault vault, RegionPos region, RandomSource random, PlacementSettings settings) {
        RegionPos bossRegion = this.getBossRegion(vault, region);

        if (bossRegion != null && bossRegion.m_123341_() == region.m_123341_() && bossRegion.m_123343_() == region.m_123343_()) {
            // The pool is picked for the vault's own version; an unset key or a null result for
            // that version both lead to the fallback below.
            TemplatePool pool = this.get(BOSS_ROOM_POOL) != null
                ? this.get(BOSS_ROOM_POOL).get(vault.get(Vault.VERSION))
                : null;

            if (pool == null)
                pool = this.getTemplatePool(PieceType.ROOM, vault, region, random);

            return this.getRoom(pool, vault, vault.get(Vault.VERSION), region, random, settings);
        }

        // Every region other than the boss region is built exactly as in the parent.
        return super.getTemplate(type, vault, region, random, settings);
    }

    private boolean isBlockingBossTunnel(RegionPos bossRegion, RegionPos region) {
        if (bossRegion == null) {
            return false;
        }

        int dx = region.m_123341_() - bossRegion.m_123341_();
        int dz = region.m_123343_() - bossRegion.m_123343_();

        // Covers the eight regions whose offsets on both axes are at most 1, and leaves out the
        // boss region itself, which getType has already made a ROOM.
        return Math.abs(dx) <= 1 && Math.abs(dz) <= 1 && !(dx == 0 && dz == 0);
    }

    public RegionPos getBossRegion(Vault vault, RegionPos reference) {
        WorldManager manager = vault.get(Vault.WORLD);
        Direction facing = manager.get(WorldManager.FACING);
        // With TUNNEL_SPAN 3, unit is 4, so m_122429_ 1 and m_122431_ 0 give bossX -4 and bossZ 0.
        int unit = this.get(TUNNEL_SPAN) + 1;
        int bossX = -facing.m_122429_() * unit;
        int bossZ = -facing.m_122431_() * unit;

        // Only the reference's sizes are used, so every region of the same vault and size gets the
        // same boss position.
        return RegionPos.of(bossX, bossZ, reference.getSizeX(), reference.getSizeZ());
    }

}
