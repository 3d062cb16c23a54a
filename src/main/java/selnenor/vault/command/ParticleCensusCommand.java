/*
 * Counts client particles near the local player's stored eye position, grouped by each particle's
 * runtime class name, then prints the total and the most common classes to chat. The particle
 * engine's queues are read through the AccessorParticleEngine mixin, so the census can only run on
 * the client, as the annotation marks it.
 */
package selnenor.vault.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import selnenor.vault.mixin.AccessorParticleEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ParticleCensusCommand extends Command {

    /**
     * How close (in blocks) a particle has to be to your eyes before it counts
     * towards the census
     */
    private static final double NEARBY_DISTANCE = 32;
    /** How many of the most common particle classes to list */
    private static final int LISTED_KINDS = 10;

    @Override
    public String getName() {
        return "particles";
    }

    @Override
    public int getRequiredPermissionLevel() {
        return 0;
    }

    @Override
    public void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
        builder.executes(this::census);
    }

    private int census(CommandContext<CommandSourceStack> context) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player camera = minecraft.f_91074_;
        // Without a player there is no reference point, so nothing is printed and the command
        // returns 0.
        if (camera == null) {
            return 0;
        }
        Vec3 eyes = camera.m_146892_();

        Map<String, Integer> countsByKind = new HashMap<>();
        // Every queue in the engine's map is scanned, whatever its key, so all particle groups add
        // to one shared tally.
        for (Queue<Particle> particles : ((AccessorParticleEngine) minecraft.f_91061_).getParticles().values()) {
            for (Particle particle : particles) {
                // A particle at exactly 32 blocks counts, and one at 32.01 does not.
                if (particle.m_107277_().m_82399_().m_82554_(eyes) <= NEARBY_DISTANCE) {
                    // The first particle of a class stores 1 and later ones add 1. Keys are fully
                    // qualified class names, so each subclass gets its own row.
                    countsByKind.merge(particle.getClass().getName(), 1, Integer::sum);
                }
            }
        }

        // The total is the sum of the per-class counts, and it is still printed when it is 0.
        int nearby = countsByKind.values().stream().mapToInt(Integer::intValue).sum();
        minecraft.f_91065_.m_93076_().m_93785_(new TextComponent(
                "Particles within " + (int) NEARBY_DISTANCE + " blocks: " + nearby)
                .m_130940_(ChatFormatting.GOLD));

        // Sorted by descending count and cut to 10, so with 15 classes only the top 10 are listed.
        // Ties keep HashMap iteration order because the sort is stable.
        countsByKind.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(LISTED_KINDS)
                .forEach(entry -> minecraft.f_91065_.m_93076_().m_93785_(new TextComponent(
                        entry.getValue() + " x " + entry.getKey())
                        .m_130940_(ChatFormatting.GRAY)));
        // The command returns 0 even after a successful census.
        return 0;
    }

    @Override
    public boolean isDedicatedServerOnly() {
        return false;
    }
}
