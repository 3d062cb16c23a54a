/*
 * Gives entities two Forge capabilities and keeps horde-rush player data across death. When an
 * entity is created, the attach handler gives players horde-rush data and every living entity
 * scale data. When a player respawns after dying, the clone handler revives the old entity's
 * capabilities, copies its horde-rush data into the new player, and then invalidates them again.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.challenge.horderush.HorderushCapabilityProvider;
import selnenor.vault.core.vault.challenge.horderush.HorderushPlayerData;
import selnenor.vault.entity.scale.EntityScaleData;
import selnenor.vault.entity.scale.EntityScaleProvider;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ModCapabilities {

    public static final Capability<HorderushPlayerData> HORDERUSH_DATA = CapabilityManager.get(new CapabilityToken<HorderushPlayerData>() {});
    public static final Capability<EntityScaleData> ENTITY_SCALE = CapabilityManager.get(new CapabilityToken<EntityScaleData>() {});

    @SubscribeEvent
    public static void onAttachCapabilities(final AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player) {
            event.addCapability(VaultMod.id("horderush_data"), new HorderushCapabilityProvider());
        }

        // Not an else-if: a Player is also a LivingEntity, so players receive both capabilities.
        if (event.getObject() instanceof LivingEntity) {
            event.addCapability(VaultMod.id("entity_scale"), new EntityScaleProvider());
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(final PlayerEvent.Clone event) {
        // Only death clones copy data here; other clones, such as returning from the End, are
        // skipped.
        if (event.isWasDeath()) {
            // The dead player's capabilities are already invalidated, so they must be revived or
            // getCapability finds nothing.
            event.getOriginal().reviveCaps();
            event.getOriginal().getCapability(HORDERUSH_DATA).ifPresent(oldData -> {
                event.getPlayer().getCapability(HORDERUSH_DATA).ifPresent(newData -> {
                    // Copies by serializing the old data and loading it into the new instance
                    // instead of sharing the object.
                    newData.load(oldData.save());
                });
            });
            event.getOriginal().invalidateCaps();
        }
    }

}
