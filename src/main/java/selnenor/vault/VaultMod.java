/*
 * Wires the mod into Forge at load time. The constructor fetches the mod event bus, hands it to
 * ModParticles and ModFluids, and adds four private handlers that Forge later fires in its own
 * lifecycle order. Capability registration declares two capability classes. Common setup runs
 * config, world-gen, network and game-system init calls in a fixed sequence. Client setup
 * registers options, renderers, screens, overlays, tooltip factories and boss-floor extensions,
 * then adds game-bus listeners that stay active for the whole session. The enqueue handler sends
 * messages to other mods, and id and sId build namespaced names from MOD_ID.
 */
package selnenor.vault;

import selnenor.vault.block.RoyaleCrateBlock;
import selnenor.vault.bounty.board.BountyBoardActions;
import selnenor.vault.client.PetModelFetcher;
import selnenor.vault.client.PlayerPreferenceSync;
import selnenor.vault.client.VaultSoundOptions;
import selnenor.vault.client.gui.component.OpenSupportersButton;
import selnenor.vault.client.gui.screen.player.greed.GreedRingPipsTooltip;
import selnenor.vault.client.gui.tooltip.CoinPouchTooltipComponent;
import selnenor.vault.client.gui.tooltip.MagnetTooltipComponent;
import selnenor.vault.client.gui.tooltip.RoyaleCrateTooltipComponent;
import selnenor.vault.client.gui.tooltip.StatSectionsTooltip;
import selnenor.vault.client.gui.tooltip.TooltipFillBar;
import selnenor.vault.client.gui.tooltip.TooltipHearts;
import selnenor.vault.client.gui.tooltip.TooltipRevealLine;
import selnenor.vault.client.gui.tooltip.TooltipRevealLineComponent;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.client.gui.tooltip.TooltipSeparatorComponent;
import selnenor.vault.client.gui.tooltip.TransmogFigureTooltip;
import selnenor.vault.client.gui.tooltip.TransmogFigureTooltipComponent;
import selnenor.vault.client.hud.piece.VaultHudPieces;
import selnenor.vault.client.render.boss.floor.BossFloorClient;
import selnenor.vault.client.render.boss.floor.BossFloorExtension;
import selnenor.vault.client.render.boss.royale.RoyaleKingFloorExtension;
import selnenor.vault.client.render.boss.rune.RuneBossCurtainExtension;
import selnenor.vault.client.render.brazier.JackpotBeamFloorExtension;
import selnenor.vault.client.render.challenge.CrystalCaveInFloorExtension;
import selnenor.vault.client.render.challenge.LabFloorExtension;
import selnenor.vault.client.render.challenge.TempleFloorExtension;
import selnenor.vault.client.render.challenge.WildWestFloorExtension;
import selnenor.vault.client.render.hazard.RainingFireFloorExtension;
import selnenor.vault.client.render.healthbar.HealthbarRenderer;
import selnenor.vault.client.render.raid.RaidVaultFloorExtension;
import selnenor.vault.client.render.vessel.VesselFloorExtension;
import selnenor.vault.core.vault.TeamTaskManager;
import selnenor.vault.core.vault.VaultGenLoader;
import selnenor.vault.core.vault.challenge.base.ChallengeRoomEvents;
import selnenor.vault.core.vault.challenge.horderush.HorderushPlayerData;
import selnenor.vault.core.vault.challengecrystal.ChallengeVaults;
import selnenor.vault.core.vault.greed.GreedVaults;
import selnenor.vault.entity.entity.pet.PetModelRegistry;
import selnenor.vault.entity.scale.EntityScaleData;
import selnenor.vault.greed.GreedQuestVaultHandler;
import selnenor.vault.greed.challenge.TierChallenges;
import selnenor.vault.greed.tree.CasterGreedPowers;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModBlockEntityRenderers;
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
import selnenor.vault.integration.IntegrationXaero;
import selnenor.vault.integration.curios.VaultCuriosSlots;
import selnenor.vault.item.CoinPouchItem;
import selnenor.vault.item.LegacyMagnetItem;
import selnenor.vault.quest.type.TaskQuest;
import selnenor.vault.task.board.VaultTaskAttachments;

import java.util.List;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ScreenOpenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;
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
    /**
     * Named after MOD_ID, so every log line from the mod carries that name.
     */
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    /** Kills a player whose vault time ran out; DownedPlayerManager tells it apart from other deaths. */
    public static final DamageSource DMG_VAULT_TIMER = new DamageSource("the_vault.timer");

    /**
     * Runs while Forge constructs the mod, before any handler below fires. Only wiring happens
     * here; the real setup waits for the events.
     */
    public VaultMod() {
        // FMLJavaModLoadingContext.get() refers to the mod currently being constructed, so it is
        // only meaningful inside this constructor.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // ModParticles and ModFluids are handed the bus itself rather than an event, so they have
        // to be called here, before the bus starts dispatching.
        ModParticles.register(modBus);
        ModFluids.register(modBus);
        // These method references bind to this instance. The four handlers are private and are
        // reached only through these registrations.
        modBus.addListener(this::onRegisterCapabilities);
        modBus.addListener(this::onCommonSetup);
        modBus.addListener(this::onClientSetup);
        modBus.addListener(this::onInterModEnqueue);
        LOGGER.info("{} constructed", MOD_ID);
    }

    /**
     * Each class declared here becomes a capability type that Forge knows about; a class left out
     * of this list cannot be registered later through this handler.
     */
    private void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        event.register(HorderushPlayerData.class);
        event.register(EntityScaleData.class);
    }

    /**
     * Forge may run this handler alongside other mods' common setup, but the calls inside run one
     * after another in the written order. ModConfigs.register comes first, ahead of every other
     * init.
     */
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
        TeamTaskManager.init();
        // Reading the static TaskQuest.BOARD here triggers TaskQuest's class initialisation at
        // this point at the latest, if nothing earlier has done so.
        VaultTaskAttachments.register(TaskQuest.BOARD);
        // The stat and power listeners are registered last, after every system init above has run.
        GreedTreeMechanics.registerStatListeners();
        CasterGreedPowers.registerListeners();
    }

    /**
     * Fires only on a physical client, so the client-only classes named in this method are never
     * resolved on a dedicated server.
     */
    private void onClientSetup(FMLClientSetupEvent event) {
        // The skill-build keybind option is registered before ModOptions.init runs, and the sound
        // volumes are loaded after both.
        selnenor.vault.client.gui.screen.block.skillaltar.SkillBuildKeybinds.registerOption();
        ModOptions.init();
        // The per-sound volumes saved from the options' Sounds page.
        VaultSoundOptions.getInstance().load();
        // HUD pieces are registered before the renderers, screens and the overlays that
        // ModOverlays adds below.
        VaultHudPieces.registerAll();
        // The four registrars each receive the setup event itself rather than a bus.
        ModEntityRenderers.register(event);
        ModBlockEntityRenderers.register(event);
        ModScreens.register(event);
        ModOverlays.register(event);
        // What each tooltip component of the mod is drawn as.
        MinecraftForgeClient.registerTooltipComponentFactory(TooltipSeparator.class, TooltipSeparatorComponent::new);
        MinecraftForgeClient.registerTooltipComponentFactory(TooltipFillBar.class, TooltipFillBar.ClientComponent::new);
        MinecraftForgeClient.registerTooltipComponentFactory(TooltipRevealLine.class, TooltipRevealLineComponent::new);
        MinecraftForgeClient.registerTooltipComponentFactory(StatSectionsTooltip.class, StatSectionsTooltip.ClientComponent::new);
        MinecraftForgeClient.registerTooltipComponentFactory(TransmogFigureTooltip.class, TransmogFigureTooltipComponent::new);
        MinecraftForgeClient.registerTooltipComponentFactory(TooltipHearts.class, TooltipHearts.ClientComponent::new);
        MinecraftForgeClient.registerTooltipComponentFactory(GreedRingPipsTooltip.class, GreedRingPipsTooltip.ClientComponent::new);
        // Only the pouch's containedStacks field reaches the client component; the rest of the
        // CoinPouchTooltip object is not passed on.
        MinecraftForgeClient.registerTooltipComponentFactory(CoinPouchItem.CoinPouchTooltip.class, tooltip -> new CoinPouchTooltipComponent(tooltip.containedStacks));
        MinecraftForgeClient.registerTooltipComponentFactory(LegacyMagnetItem.MagnetTooltip.class, MagnetTooltipComponent::new);
        // containedStacks() is an accessor call here, unlike the field read for the coin pouch
        // above; either way only the stacks are handed over.
        MinecraftForgeClient.registerTooltipComponentFactory(RoyaleCrateBlock.CrateItem.Tooltip.class, tooltip -> new RoyaleCrateTooltipComponent(tooltip.containedStacks()));
        // The boss-floor extensions: each ticks with the floor clock and adds its boss's floor detail.
        for (BossFloorExtension extension : List.of(new RoyaleKingFloorExtension(), new RuneBossCurtainExtension(),
                new VesselFloorExtension(), new RaidVaultFloorExtension(), new LabFloorExtension(), new WildWestFloorExtension(),
                new CrystalCaveInFloorExtension(), new TempleFloorExtension(), new RainingFireFloorExtension(),
                new JackpotBeamFloorExtension())) {
            // Extensions are registered in the list's order. List.of fixes that order and would
            // throw on a null element.
            BossFloorClient.registerExtension(extension);
        }
        // The floating health bars over damaged mobs, drawn after the level.
        HealthbarRenderer.registerEvents();
        // Pets' animations read their geo model through this fetcher.
        PetModelFetcher.register();
        // Xaero's map and waypoint screens stay shut in vault dimensions unless a world rule allows them; the screen
        // check names Xaero's classes, so it runs only where both Xaero mods are installed.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ScreenOpenEvent.class, screenOpen -> {
            // Both mod ids are checked on every screen open. With only one of the two mods
            // installed, nothing is forwarded, although the listener itself is always registered.
            if (ModList.get().isLoaded("xaerominimap") && ModList.get().isLoaded("xaeroworldmap")) {
                IntegrationXaero.onScreenOpen(screenOpen);
            }
        });
        // Registered without any mod check, unlike the screen hook above, so onLoggedOut runs
        // whether or not either Xaero mod is installed.
        MinecraftForge.EVENT_BUS.addListener(IntegrationXaero::onLoggedOut);
        // The rewards button sits on the title screen (its art is the title screen's), right of the first row of buttons.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ScreenEvent.InitScreenEvent.Post.class, init -> {
            // The pattern match lets every other screen's init pass through untouched.
            if (init.getScreen() instanceof TitleScreen title) {
                // The position is computed from the title screen's f_96543_ and f_96544_ at each
                // init, using integer division. Example: with 480 and 270 the button lands at x =
                // 240 + 104 = 344 and y = 67 + 48 = 115.
                init.addListener(new OpenSupportersButton(title.f_96543_ / 2 + 104, title.f_96544_ / 4 + 48));
            }
        });
        // Once joined, the client announces the magnet and altar choices it stored (also those made while offline).
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggedInEvent.class,
                loggedIn -> PlayerPreferenceSync.sendAtLogin());
    }

    /**
     * Runs in the inter-mod enqueue phase, after common setup. Each helper receives the event and
     * sends its own message from it.
     */
    private void onInterModEnqueue(InterModEnqueueEvent event) {
        VaultCuriosSlots.registerSlotTypes(event);
        IntegrationChestmonster.sendDelootMatcher(event);
    }

    /**
     * Example: id("altar") gives the location the_vault:altar. ResourceLocation's constructor
     * throws on characters outside its allowed set, so name must consist only of valid path
     * characters.
     */
    public static ResourceLocation id(String name) {
        return new ResourceLocation(MOD_ID, name);
    }

    /**
     * String form of id with no character check: sId("altar") returns "the_vault:altar".
     */
    public static String sId(String name) {
        return MOD_ID + ":" + name;
    }
}
