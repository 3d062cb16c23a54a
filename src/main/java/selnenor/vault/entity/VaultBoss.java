package selnenor.vault.entity;

import net.minecraft.server.level.ServerBossEvent;

/**
 * A vault boss: shown with a boss bar, and spared by other bosses' area attacks.
 */
public interface VaultBoss {

    ServerBossEvent getServerBossInfo();
}
