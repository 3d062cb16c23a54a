/*
 * Raises the floor friction a player feels while a vault with live modifiers of this type is
 * active. Vault lookup comes from client or server state depending on the player's world. Every
 * modifier of this type that still has live entries contributes its configured value, and the
 * highest value wins.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.world.data.ServerVaults;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class PlayerFrictionModifier extends VaultModifier<PlayerFrictionModifier.Properties> {
    public PlayerFrictionModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    public static float adjustFloorFriction(LivingEntity entity, float floorFriction) {
        // Non-player entities always keep the friction they came in with.
        if (!(entity instanceof Player player)) return floorFriction;

        Optional<Vault> optionalVault = player.f_19853_.m_5776_()
                ? ClientVaults.getActive()
                : ServerVaults.get(player.f_19853_);

        // Without an active vault or a modifiers component, friction is left untouched.
        if (optionalVault.isEmpty() || !optionalVault.get().has(Vault.MODIFIERS)) return floorFriction;

        Modifiers modifiers = optionalVault.get().get(Vault.MODIFIERS);
        for (PlayerFrictionModifier modifier : modifiers.getModifiersOfType(PlayerFrictionModifier.class)) {
            // Modifiers whose entries have all expired are skipped even though they are still
            // listed.
            if (modifiers.countLiveEntries(modifier) <= 0) continue;

            // Only ever raises friction. For example, a floor of 0.6 and a configured 0.98 give
            // 0.98, while a configured 0.5 leaves 0.6 in place.
            floorFriction = Math.max(floorFriction, modifier.properties().getFloorFriction());
        }

        return floorFriction;
    }

    public static class Properties {
        @Expose private final float floorFriction;

        public Properties(float floorFriction) {
            this.floorFriction = floorFriction;
        }

        public float getFloorFriction() {
            return this.floorFriction;
        }
    }
}
