/*
 * Chest trap that spawns a mob gateway at the chest, with mobs drawn from a predicate-filtered
 * theme pool and a wave size scaled by vault level. apply parses the predicate, clamps the level,
 * builds the pool, creates the gateway, configures it and only then adds it to the world. Any
 * failed step returns early without spawning anything.
 */
package selnenor.vault.world.vault.chest;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.MobGatewayEntity;
import selnenor.vault.init.ModEntities;
import selnenor.vault.world.theme.ThemeMobGroups;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public class GatewayTrapEffect extends VaultChestEffect {
    private GatewayTrapEffect() {
        this("Gateway");
    }

    /**
     * Parsed by EntityPredicate.of on every apply; if it cannot be parsed, the trap does nothing.
     */
    @Expose
    private String mobPredicate;

    // The density ramp: 100-level Vaults get the maximum count.
    @Expose
    private int minimumCount;

    @Expose
    private int maximumCount;

    public GatewayTrapEffect(String name) {
        super(name);

        this.mobPredicate = "@the_vault:horde";
        this.minimumCount = 3;
        this.maximumCount = 20;
    }

    @Override
    public void apply(VirtualWorld world, Vault vault, ServerPlayer player, BlockPos pos) {
        EntityPredicate predicate = EntityPredicate.of(this.mobPredicate, false).orElse(null);
        if (predicate == null) {
            return;
        }

        // Keeping the level within 0..100 holds the count between minimumCount and maximumCount.
        int level = Mth.m_14045_(vault.get(Vault.LEVEL).get(), 0, 100);
        WeightedList<PartialEntity> pool = ThemeMobGroups.spawnPool(vault, pos, level, predicate);
        if (pool.isEmpty()) {
            return;
        }

        MobGatewayEntity gateway = ModEntities.MOB_GATEWAY.m_20615_(world);
        if (gateway == null) {
            return;
        }

        // Integer division truncates, so with the defaults at level 50 the count is 3 + 17 * 50 /
        // 100 = 3 + 8 = 11.
        int count = this.minimumCount + (this.maximumCount - this.minimumCount) * level / 100;
        gateway.configure(pos, count, pool);
        world.m_7967_(gateway);
    }
}
