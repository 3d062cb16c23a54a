package selnenor.vault.item;

import selnenor.vault.entity.boss.BossProtectionCatalystEntity;

import net.minecraft.resources.ResourceLocation;

/**
 * Breaks the boss protection catalyst of its own type (a wooden inhibitor for wooden catalysts).
 */
public class CatalystInhibitorItem extends BasicItem {
    private final BossProtectionCatalystEntity.CatalystType catalystType;

    public CatalystInhibitorItem(ResourceLocation id) {
        this(id, BossProtectionCatalystEntity.CatalystType.WOODEN);
    }

    public CatalystInhibitorItem(ResourceLocation id, BossProtectionCatalystEntity.CatalystType catalystType) {
        super(id);
        this.catalystType = catalystType;
    }

    public BossProtectionCatalystEntity.CatalystType getCatalystType() {
        return this.catalystType;
    }
}
