/*
 * At the end phase of each player tick, server players are checked every interval ticks. A player
 * must be in the vault's world, be a listener, and be the target when the context has one.
 * findHighlights turns nearby block entities whose block is configured into highlights in the
 * configured colour, and sendHighlights sends them to that player in one network message.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundHunterPositionsMessage;
import selnenor.vault.skill.ability.effect.spi.HunterAbility;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Now and then shows the players of the vault where the configured blocks with block entities
 * (chests and the like) are around them, as a hunter would see them.
 */
public class HunterModifier extends VaultModifier<HunterModifier.Properties> {
    public HunterModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.PLAYER_TICK.at(TickEvent.Phase.END).register(context.getUUID(), event -> {
            // The pattern also requires a ServerPlayer, because only those can be sent the
            // message.
            if (!(event.player instanceof ServerPlayer player) || player.f_19853_ != world) return;
            // An interval below 1 is raised to 1, so the modulo never divides by zero. Interval 0
            // scans every tick; interval 40 scans when f_19797_ is 0, 40, 80 and so on.
            if (player.f_19797_ % Math.max(this.properties.interval, 1) != 0) return;
            if (!vault.get(Vault.LISTENERS).contains(player.m_142081_())) return;
            if (context.hasTarget() && !context.getTarget().equals(player.m_142081_())) return;

            // This filter accepts every position; findHighlights is public, so other callers can
            // pass a narrower one.
            List<HunterAbility.HighlightPosition> positions = this.findHighlights(world, player, pos -> true);

            // No message is sent when nothing was found.
            if (!positions.isEmpty()) {
                sendHighlights(player, positions);
            }
        });
    }

    /**
     * The configured blocks within the radius of the player whose position passes the filter.
     */
    public List<HunterAbility.HighlightPosition> findHighlights(VirtualWorld world, ServerPlayer player, Predicate<BlockPos> filter) {
        // selectPositions is given the radius and a function from each block entity it offers to
        // an optional highlight. Its result is copied into a new ArrayList.
        return new ArrayList<>(HunterAbility.selectPositions(world, player, this.properties.radius, tile -> {
            ResourceLocation block = ForgeRegistries.BLOCKS.getKey(tile.m_58900_().m_60734_());
            // A null or empty block list matches every block entity; otherwise the block's
            // registry key must be in the list.
            boolean listed = this.properties.blocks == null || this.properties.blocks.isEmpty() || this.properties.blocks.contains(block);

            if (listed && filter.test(tile.m_58899_())) {
                // Highlight at the block entity's m_58899_ position in the configured colour, with
                // the middle argument left null.
                return Optional.of(new HunterAbility.HighlightPosition(tile.m_58899_(), null, this.properties.color));
            }

            return Optional.empty();
        }));
    }

    public static void sendHighlights(ServerPlayer player, List<HunterAbility.HighlightPosition> positions) {
        ModNetwork.sendTo(new ClientboundHunterPositionsMessage(positions), player);
    }

    public static class Properties {
        @Expose
        private final double radius;
        @Expose
        private final int color;
        @Expose
        private final int interval;
        @Expose
        private final List<ResourceLocation> blocks;

        public Properties(double radius, int color, int interval, List<ResourceLocation> blocks) {
            this.radius = radius;
            this.color = color;
            this.interval = interval;
            this.blocks = blocks;
        }
    }
}
