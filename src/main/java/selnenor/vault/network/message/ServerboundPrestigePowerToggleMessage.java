/*
 * Turns a learned prestige power on or off for the sending player. The client sends a power id and
 * the wanted state. On the server, handle finds the skill in the player's PrestigeTree and
 * requires it to be an unlocked TieredSkill whose child is an ActivatePrestigePower. It calls
 * onEnable or onDisable only when the state would actually change, and keeps the new state only if
 * that call returns true. For any matching power the tree is then synced.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.prestige.core.ActivatePrestigePower;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.world.data.PlayerPrestigePowersData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundPrestigePowerToggleMessage {
    private final String prestigePowerId;
    private final boolean active;

    private ServerboundPrestigePowerToggleMessage(String prestigePowerId, boolean active) {
        this.prestigePowerId = prestigePowerId;
        this.active = active;
    }

    public static void send(String prestigePowerId, boolean active) {
        ModNetwork.CHANNEL.sendToServer(new ServerboundPrestigePowerToggleMessage(prestigePowerId, active));
    }

    public static void encode(ServerboundPrestigePowerToggleMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.prestigePowerId);
        // The id is written before the flag, the order decode reads them back as constructor
        // arguments.
        buffer.writeBoolean(message.active);
    }

    public static ServerboundPrestigePowerToggleMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundPrestigePowerToggleMessage(buffer.m_130277_(), buffer.readBoolean());
    }

    public static void handle(ServerboundPrestigePowerToggleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();

            if (sender == null) {
                return;
            }

            PlayerPrestigePowersData prestigePowersData = PlayerPrestigePowersData.get((ServerLevel) sender.f_19853_);
            PrestigeTree prestigeTree = prestigePowersData.getPowers(sender);

            // An unknown id makes the Optional empty, so nothing runs, not even the sync.
            prestigeTree.getForId(message.prestigePowerId).ifPresent(skill -> {
                // Only a TieredSkill whose child is an ActivatePrestigePower can be toggled; any
                // other skill with this id is ignored.
                if (!(skill instanceof TieredSkill tieredSkill)) return;

                LearnableSkill child = tieredSkill.getChild();

                if (!(child instanceof ActivatePrestigePower activatePrestigePower)) return;
                // The unlocked check is made on the tiered skill, not on its child.
                if (!skill.isUnlocked()) return;

                SkillContext skillContext = SkillContext.of(sender);

                // A request that matches the current state calls neither hook; for example,
                // active=true on an already active power skips onEnable and only syncs.
                if (message.active && !activatePrestigePower.isActive()) {
                    // setActive follows only a true result from onEnable, so a refusal leaves the
                    // power inactive; onDisable works the same way below.
                    if (activatePrestigePower.onEnable(skillContext)) {
                        activatePrestigePower.setActive(true);
                    }
                } else if (!message.active && activatePrestigePower.isActive()) {
                    if (activatePrestigePower.onDisable(skillContext)) {
                        activatePrestigePower.setActive(false);
                    }
                }

                // These two calls run even when the state was unchanged or the hook refused, so
                // the tree is synced after every toggle request for a matching power.
                prestigeTree.sync(skillContext);
                prestigePowersData.m_77762_();
            });
        });
        context.setPacketHandled(true);
    }
}
