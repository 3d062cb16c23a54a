package selnenor.vault.skill.tree;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.KnownPrestigePowersMessage;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TieredSkill;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * A player's prestige powers: tiered powers learned with prestige points and knowledge.
 */
public class PrestigeTree extends SkillTree {

    public PrestigeTree() {
    }

    @Override
    public void sync(SkillContext context) {
        this.sync(context, false);
    }

    /**
     * Sends the whole tree; answersRequest marks it as the answer to a change the client asked for.
     */
    public void sync(SkillContext context, boolean answersRequest) {
        context.getSource().as(ServerPlayer.class).ifPresent(player ->
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new KnownPrestigePowersMessage(this, answersRequest)));
    }

    /**
     * Carries this (saved) tree's learned tiers over to a fresh copy of the configured tree and
     * returns that copy. Powers the config no longer has are dropped; tiers past a power's new
     * last tier are capped.
     */
    public Skill mergeFrom(Skill config, SkillContext context) {
        Map<String, TieredSkill> learned = new HashMap<>();
        this.iterate(TieredSkill.class, tiered -> {
            if (tiered.getId() != null && tiered.isUnlocked()) {
                learned.put(tiered.getId(), tiered);
            }
        });

        config.iterate(TieredSkill.class, tiered -> {
            TieredSkill saved = tiered.getId() == null ? null : learned.get(tiered.getId());

            if (saved != null) {
                tiered.copyProgressFrom(saved);
            }
        });

        return config;
    }
}
