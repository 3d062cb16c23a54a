package selnenor.vault.item.bottle;

import selnenor.vault.client.data.ClientDiscoveredEntriesData;
import selnenor.vault.config.AlchemyTableConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.world.data.DiscoveredAlchemyEffectsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * A player's potion unlock and roll state.
 */
public final class PotionRolls {

    private PotionRolls() {
    }

    /** The player's best recorded roll of {@code effect}. */
    public static int bestRollOf(Player player, PotionEffect effect) {
        if (player instanceof ServerPlayer serverPlayer) {
            return DiscoveredAlchemyEffectsData.get(serverPlayer.f_8924_)
                .getBestRoll(serverPlayer.m_142081_(), effect);
        }
        return player.f_19853_.m_5776_()
            ? ClientDiscoveredEntriesData.AlchemyEffects.getBestRoll(effect)
            : 0;
    }

    /** Whether the player has earned {@code effect}: draughts by a recorded roll, the rest by level. */
    public static boolean isUnlocked(Player player, PotionEffect effect) {
        AlchemyTableConfig.EffectEntry entry = ModConfigs.VAULT_ALCHEMY_TABLE.getEffect(effect).orElse(null);
        if (entry == null) {
            return false;
        }
        if (effect.isDraught()) {
            return bestRollOf(player, effect) > 0;
        }
        return SidedHelper.getVaultLevel(player) >= entry.getUnlockLevel();
    }

    /**
     * The effect's magnitude: the best roll for draughts, the config value at
     * the player's tier for the rest.
     */
    public static int valueOf(Player player, PotionEffect effect) {
        AlchemyTableConfig.EffectEntry entry = ModConfigs.VAULT_ALCHEMY_TABLE.getEffect(effect).orElse(null);
        if (entry == null) {
            return 0;
        }
        if (effect.isDraught()) {
            return bestRollOf(player, effect);
        }
        return entry.getValueAtTier(PotionTiers.tierIndexOf(player));
    }

    /** The effect's magnitude at {@code roll}, from the alchemy table config; 0 when it is not configured. */
    public static int valueOfRoll(PotionEffect effect, int roll) {
        if (ModConfigs.VAULT_ALCHEMY_TABLE == null) {
            return 0;
        }
        return ModConfigs.VAULT_ALCHEMY_TABLE.getEffect(effect).map(entry -> entry.getValueOfRoll(roll)).orElse(0);
    }
}
