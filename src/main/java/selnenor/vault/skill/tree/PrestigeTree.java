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

    /** Whether the player has already seen the prestige ladder unlock. */
    private boolean unlockSeen;

    public PrestigeTree() {
    }

    public boolean isUnlockSeen() {
        return this.unlockSeen;
    }

    public void setUnlockSeen(boolean unlockSeen) {
        this.unlockSeen = unlockSeen;
    }

    /** Whether a learned power of the type is currently switched on. */
    public boolean hasActive(Class<? extends selnenor.vault.skill.prestige.core.ActivatePrestigePower> type) {
        return !this.getAll(type, power -> power.isUnlocked() && power.isActive()).isEmpty();
    }

    @Override
    public void writeBits(selnenor.vault.core.net.BitBuffer buffer) {
        super.writeBits(buffer);
        selnenor.vault.core.data.adapter.Adapters.BOOLEAN.writeBits(this.unlockSeen, buffer);
    }

    @Override
    public void readBits(selnenor.vault.core.net.BitBuffer buffer) {
        super.readBits(buffer);
        this.unlockSeen = selnenor.vault.core.data.adapter.Adapters.BOOLEAN.readBits(buffer).orElse(false);
    }

    @Override
    public java.util.Optional<net.minecraft.nbt.CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            nbt.m_128379_("unlockSeen", this.unlockSeen);
            return nbt;
        });
    }

    @Override
    public void readNbt(net.minecraft.nbt.CompoundTag nbt) {
        super.readNbt(nbt);
        this.unlockSeen = nbt.m_128471_("unlockSeen");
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
