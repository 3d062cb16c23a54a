package selnenor.vault.skill.ability.effect.spi.core;

import selnenor.vault.mana.ManaAction;
import selnenor.vault.mana.ManaPlayer;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.ManaCostHelper;

import net.minecraft.server.level.ServerPlayer;

/**
 * Mana checks and payments shared by the mana abilities. Creative and spectator players cast for
 * free; a server player's cost goes through {@link ManaCostHelper}.
 */
final class ManaPayment {

    private ManaPayment() {
    }

    static boolean isFree(SkillContext context) {
        return context.getSource().as(ServerPlayer.class).map(player -> player.m_7500_() || player.m_5833_()).orElse(false);
    }

    static float cost(SkillContext context, Skill skill, float cost) {
        return context.getSource().as(ServerPlayer.class)
                .map(player -> ManaCostHelper.adjustManaCostForPayment(player, skill, cost))
                .orElse(cost);
    }

    static boolean canPay(SkillContext context, Skill skill, float cost) {
        if (isFree(context)) {
            return true;
        }

        return context.getSource().getMana().map(mana -> mana.getMana() >= cost(context, skill, cost)).orElse(false);
    }

    /**
     * Pays the cost; returns the mana left (or the max float value when nothing was paid).
     */
    static float pay(SkillContext context, Skill skill, float cost) {
        if (isFree(context)) {
            return Float.MAX_VALUE;
        }

        float adjusted = cost(context, skill, cost);
        return context.getSource().getMana().map(mana -> mana.decreaseMana(ManaAction.PLAYER_ACTION, adjusted)).orElse(0.0F);
    }

    static boolean hasMana(SkillContext context) {
        return context.getSource().getMana().map(ManaPlayer::getMana).orElse(0.0F) > 0.0F || isFree(context);
    }
}
