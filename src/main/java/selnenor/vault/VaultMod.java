package selnenor.vault;

import selnenor.vault.bounty.board.BountyBoardActions;
import selnenor.vault.client.hud.piece.VaultHudPieces;
import selnenor.vault.core.vault.VaultGenLoader;
import selnenor.vault.core.vault.challenge.base.ChallengeRoomEvents;
import selnenor.vault.core.vault.challenge.horderush.HorderushPlayerData;
import selnenor.vault.core.vault.challengecrystal.ChallengeVaults;
import selnenor.vault.core.vault.greed.GreedVaults;
import selnenor.vault.entity.entity.pet.PetModelRegistry;
import selnenor.vault.entity.scale.EntityScaleData;
import selnenor.vault.greed.GreedQuestVaultHandler;
import selnenor.vault.greed.challenge.TierChallenges;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntityRenderers;
import selnenor.vault.init.ModFluids;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModOverlays;
import selnenor.vault.init.ModParticles;
import selnenor.vault.init.ModScreens;
import selnenor.vault.integration.IntegrationChestmonster;
import selnenor.vault.integration.IntegrationLevelKeyedMaps;
import selnenor.vault.integration.curios.VaultCuriosSlots;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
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
        ModParticles.register(modBus);
        ModFluids.register(modBus);
        modBus.addListener(this::onRegisterCapabilities);
        modBus.addListener(this::onCommonSetup);
        modBus.addListener(this::onClientSetup);
        modBus.addListener(this::onInterModEnqueue);
        LOGGER.info("{} constructed", MOD_ID);
    }

    private void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        event.register(HorderushPlayerData.class);
        event.register(EntityScaleData.class);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        ModConfigs.register();
        VaultGenLoader.load();
        ModNetwork.initialize();
        IntegrationLevelKeyedMaps.lookUpMapsOfLoadedMods();
        PetModelRegistry.init();
        GreedVaults.init();
        ChallengeVaults.init();
        ChallengeRoomEvents.init();
        GreedQuestVaultHandler.init();
        TierChallenges.init();
        BountyBoardActions.init();
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        selnenor.vault.client.gui.screen.block.skillaltar.SkillBuildKeybinds.registerOption();
        ModOptions.init();
        VaultHudPieces.registerAll();
        ModEntityRenderers.register(event);
        ModScreens.register(event);
        ModOverlays.register(event);
    }

    private void onInterModEnqueue(InterModEnqueueEvent event) {
        VaultCuriosSlots.registerSlotTypes(event);
        IntegrationChestmonster.sendDelootMatcher(event);
    }

    public static ResourceLocation id(String name) {
        return new ResourceLocation(MOD_ID, name);
    }

    public static String sId(String name) {
        return MOD_ID + ":" + name;
    }
}
