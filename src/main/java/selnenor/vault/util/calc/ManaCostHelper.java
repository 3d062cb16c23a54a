package selnenor.vault.util.calc;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.skill.base.Skill;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The mana an ability really costs a player: the base cost after the mana cost listeners.
 */
public class ManaCostHelper {

    public static float adjustManaCost(@Nullable LivingEntity entity, @Nullable Skill skill, float cost) {
        if (entity == null) {
            return cost;
        }

        return Math.max(0.0F, CommonEvents.PLAYER_STAT.invoke(PlayerStat.MANA_COST, entity, cost).getValue());
    }

    public static float adjustManaCostForPayment(ServerPlayer player, @Nullable Skill skill, float cost) {
        return adjustManaCost(player, skill, cost);
    }

    /**
     * The cost shown to the client player.
     */
    public static float adjustManaCostForDisplay(@Nullable Skill skill, float cost) {
        return adjustManaCost(Minecraft.m_91087_().f_91074_, skill, cost);
    }
}
