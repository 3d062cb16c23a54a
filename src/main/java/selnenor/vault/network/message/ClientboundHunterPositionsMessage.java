/*
 * Carries a batch of highlighted block positions from server to client and shows them either as
 * outlines or as coloured particles, depending on the client's display option. encode and decode
 * must keep the same field order: the count, then for each position a packed block position, a
 * target code and a colour, and finally the duration. handle defers showPositions to the client
 * main thread, and showPositions picks the display path there.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.HunterOutlineRenderer;
import selnenor.vault.client.render.hunter.HunterDisplayMode;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModParticles;
import selnenor.vault.skill.ability.effect.spi.HunterAbility;
import selnenor.vault.util.MiscUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundHunterPositionsMessage(List<HunterAbility.HighlightPosition> positions, int duration) {
    /**
     * Shared generator for both the default duration and the per-particle offsets.
     */
    private static final Random RANDOM = new Random();

    private static final int NO_TARGET = 0; // index 0 is reserved for "no target" (null)

    public ClientboundHunterPositionsMessage(List<HunterAbility.HighlightPosition> positions) {
        // Picks a duration from 48 to 59 inclusive, since nextInt(12) yields 0 to 11.
        this(positions, 48 + RANDOM.nextInt(12));
    }

    public static void encode(ClientboundHunterPositionsMessage msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.positions.size());

        for (HunterAbility.HighlightPosition pos : msg.positions) {
            buf.writeLong(pos.blockPos().m_121878_());
            // The target is stored as its ordinal plus one so that 0 can stand for null; a target
            // with ordinal 2 goes out as 3. Sender and receiver must declare the Target constants
            // in the same order.
            buf.m_130130_(pos.target() == null ? NO_TARGET : pos.target().ordinal() + 1);
            buf.writeInt(pos.color());
        }

        buf.m_130130_(msg.duration);
    }

    public static ClientboundHunterPositionsMessage decode(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        List<HunterAbility.HighlightPosition> positions = new ArrayList<>(size);
        HunterAbility.Target[] targets = HunterAbility.Target.values();

        for (int i = 0; i < size; ++i) {
            BlockPos blockPos = BlockPos.m_122022_(buf.readLong());
            int targetOrdinal = buf.m_130242_();

            // Reverses the shift, so code 3 maps back to targets[2] and code 0 to null.
            HunterAbility.Target target = targetOrdinal == NO_TARGET ? null : targets[targetOrdinal - 1];
            // The colour is read after the target code, matching the write order.
            positions.add(new HunterAbility.HighlightPosition(blockPos, target, buf.readInt()));
        }

        // Duration comes last on the wire, after every position.
        return new ClientboundHunterPositionsMessage(positions, buf.m_130242_());
    }

    public static void handle(ClientboundHunterPositionsMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> showPositions(msg));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void showPositions(ClientboundHunterPositionsMessage msg) {
        // Every mode other than particles hands the positions to the outline renderer.
        if (ModOptions.HUNTER_DISPLAY_MODE.getValue() != HunterDisplayMode.PARTICLES) {
            HunterOutlineRenderer.addHighlightPositions(msg.positions, msg.duration);
            return;
        }

        for(HunterAbility.HighlightPosition pos : msg.positions) {
            // The client option decides the final colour from the target and the colour the server
            // sent.
            int rgb = ModOptions.getHunterColor(pos.target(), pos.color());
            // Scales a base of eight particles by the density setting and rounds down, so a
            // density of 0.5 gives 4 particles and any density below 0.125 gives none.
            int particleCount = (int)Math.floor((double)8.0F * ModOptions.HUNTER_PARTICLE_DENSITY.getValue().getDensity());

            for(int i = 0; i < particleCount; ++i) {
                // Each particle gets its own random offset around the block position.
                Vec3 offset = MiscUtils.getRandomOffset(pos.blockPos(), RANDOM);
                creatParticle(offset.f_82479_, offset.f_82480_, offset.f_82481_, rgb, msg.duration);
            }
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static void creatParticle(double x, double y, double z, int intColor, int duration) {
        // Only the low 24 bits feed the red, green and blue channels, and each channel is then
        // divided by 255 to fall between 0 and 1.
        Color color = new Color(intColor);

        ParticleEngine manager = Minecraft.m_91087_().f_91061_;
        Particle particle = manager.m_107370_((ParticleOptions) ModParticles.DEPTH_FIREWORK.get(), x, y, z,
                color.getRed() / 255F, color.getGreen() / 255F, color.getBlue() / 255F);

        // The engine can return no particle, so the duration is passed on only when one was
        // created.
        if (particle != null) {
            particle.m_107257_(duration);
        }
    }
}
