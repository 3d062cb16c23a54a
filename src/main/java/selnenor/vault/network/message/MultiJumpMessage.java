/*
 * Client request for an extra jump, checked and carried out on the server. The message has no
 * fields, so one shared instance stands for every request. handle requires the sender to have a
 * usable multi-jump or aether trinket or an active multi-jump prestige power. It then makes the
 * jump with extra lift, resets fall distance and adds exhaustion.
 */
package selnenor.vault.network.message;

import selnenor.vault.gear.trinket.TrinketHelper;
import selnenor.vault.gear.trinket.effects.AetherTrinket;
import selnenor.vault.gear.trinket.effects.MultiJumpTrinket;
import selnenor.vault.skill.prestige.MultiJumpPrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class MultiJumpMessage {
    /**
     * A single instance works because the message carries no state, and decode returns it instead
     * of allocating a new one.
     */
    public static final MultiJumpMessage INSTANCE = new MultiJumpMessage();

    private MultiJumpMessage() {
    }

    public static MultiJumpMessage getInstance() {
        return INSTANCE;
    }

    /**
     * Writes nothing, since the message has no fields, and decode reads nothing back.
     */
    public static void encode(MultiJumpMessage pkt, FriendlyByteBuf buffer) {
    }

    public static MultiJumpMessage decode(FriendlyByteBuf buffer) {
        return getInstance();
    }

    public static void handle(MultiJumpMessage pkt, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }

            // Check trinket and prestige power requirements
            boolean hasMultiJumpTrinket = TrinketHelper.getTrinkets(sender, MultiJumpTrinket.class)
                    .stream()
                    .anyMatch(trinket -> trinket.isUsable(sender));

            // Each trinket stream is true as soon as one trinket of that class is usable by the
            // sender. An empty list gives false.
            boolean hasAetherTrinket = TrinketHelper.getTrinkets(sender, AetherTrinket.class)
                    .stream()
                    .anyMatch(trinket -> trinket.isUsable(sender));

            boolean hasPrestigeMultiJump = PrestigeHelper.getPrestige(sender).hasActive(MultiJumpPrestigePower.class);

            // Require at least one source
            if (!hasMultiJumpTrinket && !hasAetherTrinket && !hasPrestigeMultiJump) {
                // Requests from a player with none of the three sources are dropped with no reply
                // and no movement change.
                return;
            }

            // Jump with a small extra upward boost and clear fall distance
            sender.m_6135_();
            // The upward boost is applied on top of the velocity left by the regular jump. Only
            // the vertical part changes, for example 0.5 becomes 0.7.
            Vec3 movement = sender.m_20184_();
            sender.m_20334_(movement.f_82479_, movement.m_7098_() + 0.2D, movement.f_82481_);
            sender.f_19812_ = true;
            sender.f_19789_ = 0.0F;

            // Jumping costs some exhaustion
            sender.m_36399_(0.2F);
        });
        context.setPacketHandled(true);
    }
}
