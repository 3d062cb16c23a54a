package selnenor.vault.skill.ability.effect;

import selnenor.vault.block.entity.TotemPlayerDamageTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.skill.ability.effect.spi.AbstractTotemAbility;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The war totem: the players around it hit harder while it stands.
 */
public class TotemPlayerDamageAbility extends AbstractTotemAbility {

    public TotemPlayerDamageAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost,
                                    int durationTicks, float radius, float effectValue) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, durationTicks, radius, effectValue);
    }

    public TotemPlayerDamageAbility() {
    }

    @Override
    protected Block getTotemBlock() {
        return ModBlocks.TOTEM_PLAYER_DAMAGE;
    }

    /**
     * What standing at one's own war totem does beyond its pulses.
     */
    public static final class TotemPlayerDamageEffect {

        /**
         * The share of the pool that damage over time gains per level of the totem's effect.
         */
        public static final float SHARE_PER_LEVEL = 0.05F;

        private TotemPlayerDamageEffect() {
        }

        /**
         * Shrine of the Arcane: a player within range of their own war totem gets a share added to
         * their damage-over-time pools, growing with the totem's level (the best totem counts).
         */
        public static float shrineOfTheArcaneShare(ServerPlayer player) {
            float best = 0.0F;
            BlockPos center = player.m_142538_();
            int chunkX = center.m_123341_() >> 4;
            int chunkZ = center.m_123343_() >> 4;

            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (!player.f_19853_.m_7232_(chunkX + dx, chunkZ + dz)) {
                        continue;
                    }

                    for (BlockEntity tile : player.f_19853_.m_6325_(chunkX + dx, chunkZ + dz).m_62954_().values()) {
                        if (tile instanceof TotemPlayerDamageTileEntity totem
                                && player.m_142081_().equals(totem.getPlayerUUID())
                                && totem.getEffectOrigin().m_82557_(player.m_20182_()) <= (double) totem.getRadius() * totem.getRadius()) {
                            best = Math.max(best, totem.getEffectValue() * SHARE_PER_LEVEL);
                        }
                    }
                }
            }

            return best;
        }
    }
}
