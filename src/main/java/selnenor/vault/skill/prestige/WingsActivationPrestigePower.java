/*
 * Runs the item flight-tick hook each tick for a gliding server player while this power is
 * unlocked and active.
 */
package selnenor.vault.skill.prestige;

import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TickingSkill;
import selnenor.vault.skill.prestige.core.ActivatePrestigePower;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class WingsActivationPrestigePower extends ActivatePrestigePower implements TickingSkill {
    public WingsActivationPrestigePower(int unlockLevel, int learnCost, int regretCost) {
        super(unlockLevel, learnCost, regretCost);
    }

    public WingsActivationPrestigePower() {
    }

    @Override
    public void onTick(SkillContext context) {
        if(!isUnlocked()) {
            return;
        }
        if (!isActive()) {
            return;
        }
        context.getSource().as(ServerPlayer.class).ifPresent((player) -> {
            int glidingTicks = player.m_21256_();
            if(glidingTicks > 0 && player.m_21255_()) {
                // A fresh stack is built each tick to supply the hook, so no item from the
                // player's inventory is used or changed.
                ItemStack wingsItem = new ItemStack(Items.f_42741_);
                wingsItem.elytraFlightTick(player, glidingTicks);
            }
        });
    }
}
