package selnenor.vault.client.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Caches server-authored per-entity Caster Greed display state on the client.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class ClientCasterGreedPowers {
    /**
     * Keyed by the number from m_142049_(), so a look stays attached to that id until it is
     * cleared or the player logs out.
     */
    private static final Map<Integer, Look> LOOKS_BY_ENTITY_ID = new HashMap<>();
    private static boolean mastermindCastReady;

    private ClientCasterGreedPowers() {
    }

    public static void setMastermindCastReady(boolean mastermindCastReady) {
        ClientCasterGreedPowers.mastermindCastReady = mastermindCastReady;
    }

    public static boolean isMastermindCastReady() {
        return mastermindCastReady;
    }

    /**
     * Updates or clears the display state for a single entity.
     *
     * @param entityId the targeted entity id
     * @param look the server-authored display state to store, or an empty look to clear it
     */
    public static void update(int entityId, Look look) {
        // An empty look means clear, so the map never holds a look that renders nothing.
        if (look.isEmpty()) {
            LOOKS_BY_ENTITY_ID.remove(entityId);
            return;
        }

        LOOKS_BY_ENTITY_ID.put(entityId, look);
    }

    /**
     * Returns the cached display state for an entity.
     *
     * @param entity the entity being inspected
     * @return the cached look, or an empty optional when no display state is active
     */
    public static Optional<Look> lookOf(Entity entity) {
        return Optional.ofNullable(LOOKS_BY_ENTITY_ID.get(entity.m_142049_()));
    }

    public static Map<Integer, Look> looksByEntityId() {
        // A read-only view, not a copy. Later updates and the logout clear show through it.
        return Collections.unmodifiableMap(LOOKS_BY_ENTITY_ID);
    }

    /**
     * Clears all cached entity state after disconnect.
     *
     * @param event the disconnect event
     */
    @SubscribeEvent
    public static void forgetOnLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        LOOKS_BY_ENTITY_ID.clear();
        // Resets the Mastermind flag too, so a stale ready state does not carry over to the next
        // server.
        mastermindCastReady = false;
    }

    /**
     * @param crescendoNotes accumulated Crescendo notes
     * @param flashpointIgnitedUntilGameTime absolute game time until which the Flashpoint visual is shown
     */
    public record Look(int crescendoNotes, long flashpointIgnitedUntilGameTime) {
        public boolean isFlashpointIgnited(long gameTime) {
            // Inclusive: with until = 100, game time 100 is still ignited. The -1 sentinel is
            // never ignited at non-negative game times.
            return gameTime <= flashpointIgnitedUntilGameTime;
        }

        /**
         * Returns true when this state renders no client effect.
         *
         * @return {@code true} when there are no notes and no Flashpoint time, otherwise {@code false}
         */
        private boolean isEmpty() {
            // Both conditions are needed. Notes of 0 with until = 0 are not empty and are still
            // stored.
            return this.crescendoNotes <= 0 && this.flashpointIgnitedUntilGameTime == -1L;
        }
    }
}
