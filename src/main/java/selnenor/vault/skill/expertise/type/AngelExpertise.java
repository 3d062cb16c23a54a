package selnenor.vault.skill.expertise.type;

import selnenor.vault.skill.base.LearnableSkill;

import net.minecraft.world.entity.player.Player;

/**
 * Lets the player fly near an angel block (and with a ghast in a bottle). The player can switch it off
 * for themselves; the choice is kept on the player.
 */
public class AngelExpertise extends LearnableSkill {

    public AngelExpertise(int unlockLevel, int learnPointCost, int regretPointCost) {
        super(unlockLevel, learnPointCost, regretPointCost);
    }

    public AngelExpertise() {
    }

    private static final String SWITCHED_OFF_TAG = "the_vault_angel_switched_off";

    public static boolean isSwitchedOff(Player player) {
        return player.getPersistentData().m_128471_(SWITCHED_OFF_TAG);
    }

    public static void setSwitchedOff(Player player, boolean switchedOff) {
        player.getPersistentData().m_128379_(SWITCHED_OFF_TAG, switchedOff);
    }
}
