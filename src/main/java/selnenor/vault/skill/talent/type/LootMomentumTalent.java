/*
 * Adds no fields to StackingGearAttributeTalent; its own logic is a damage listener registered
 * when the class is initialized. When a server-side player whose object matches the server's own
 * lookup takes a positive amount of damage, each unlocked LootMomentumTalent in that player's tree
 * has removeStack called. The constructor only forwards the attribute, per-stack addition, effect,
 * time and stack limit to the superclass.
 */
package selnenor.vault.skill.talent.type;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerTalentsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.EventPriority;

public class LootMomentumTalent extends StackingGearAttributeTalent {

    static {
        // At LOWEST priority the listener sees the amount left by earlier listeners; amounts of
        // zero or below cost no stacks.
        CommonEvents.ENTITY_DAMAGE.register(LootMomentumTalent.class, EventPriority.LOWEST, event -> {
            if (event.getAmount() <= 0) return;

            Entity entity = event.getEntity();

            if (!(entity instanceof ServerPlayer player)) return;

            if (player.m_183503_().m_5776_()) return;

            if (player.m_20194_() == null) return;

            // The player is looked up again through the server by m_142081_, and the handler goes
            // on only if that lookup returns this very object.
            ServerPlayer realPlayer = player.m_20194_().m_6846_().m_11259_(player.m_142081_());

            // in case the player object is fake
            if (realPlayer != player) return;

            TalentTree talents = PlayerTalentsData.get(player.m_20194_()).getTalents(player);

            talents.getAll(LootMomentumTalent.class, Skill::isUnlocked)
                    .forEach(talent -> talent.removeStack(player));
        });
    }

    public LootMomentumTalent(int unlockLevel, int learnPointCost, int regretPointCost,
                              VaultGearAttribute<?> attribute, double additionPerStack,
                              MobEffect mobEffect, int time, int maxStacks) {
        super(unlockLevel, learnPointCost, regretPointCost, attribute, additionPerStack, mobEffect, time, maxStacks);
    }

    public LootMomentumTalent() {
    }

}
