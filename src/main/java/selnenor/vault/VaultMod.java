package selnenor.vault;

import selnenor.vault.integration.IntegrationLevelKeyedMaps;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The mod's entry point. Forge builds it once while loading mods; it hooks the mod's parts onto
 * the mod event bus, whose registry and setup events then start them.
 */
@Mod(VaultMod.MOD_ID)
public class VaultMod {

    public static final String MOD_ID = "the_vault";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    /** Kills a player whose vault time ran out; DownedPlayerManager tells it apart from other deaths. */
    public static final DamageSource DMG_VAULT_TIMER = new DamageSource("the_vault.timer");

    public VaultMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::onCommonSetup);
        LOGGER.info("{} constructed", MOD_ID);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        IntegrationLevelKeyedMaps.lookUpMapsOfLoadedMods();
    }

    public static ResourceLocation id(String name) {
        return new ResourceLocation(MOD_ID, name);
    }

    public static String sId(String name) {
        return MOD_ID + ":" + name;
    }
}
