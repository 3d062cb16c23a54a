/*
 * Runs every client-side scenario in one child JVM started as a client with the mixin agent, in a
 * freshly emptied working directory, and checks the line each scenario printed. Client.main starts
 * a HostExample, then runs named jobs in a fixed order against one server level and one client.
 * Each job prints JOB, its name and its result, or failed with the error. startTheClient collects
 * those lines into SEEN once, and each test compares one entry with the exact string its job
 * builds. A failed job therefore fails only its own tests. Jobs share world state, so later jobs
 * see the blocks, game modes and vaults that earlier ones left.
 */
package selnenor.vault.client;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.PylonTileEntity;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.block.entity.VaultStashTileEntity;
import selnenor.vault.client.gui.component.OpenSupportersButton;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.VaultOptionsMenuScreen;
import selnenor.vault.client.gui.screen.options.WorldRules;
import selnenor.vault.client.particles.GreedPixelParticle;
import selnenor.vault.client.particles.TrailPixelParticle;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.client.render.portal.VaultPortalSurfaceLayer;
import selnenor.vault.container.slot.VaultEquipmentSlot;
import selnenor.vault.core.vault.pylon.AttributePylonBuff;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.gear.model.armor.layers.RoyaleCrownArmorLayers;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.integration.curios.VaultCuriosSlots;
import selnenor.vault.item.CompanionParticleTrailItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.gear.TrinketItem;
import selnenor.vault.mixin.AccessorParticleEngine;
import selnenor.vault.mixin.AccessorSoundEngine;
import selnenor.vault.mixin.AccessorSoundManager;
import selnenor.vault.network.message.ServerboundOpenAbilitiesMessage;
import selnenor.vault.stash.StashLooks;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.IItemRenderProperties;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.host.HostExample;
import top.theillusivec4.curios.api.CuriosApi;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * With the client side from the start (the host started with -Dforge.dist=CLIENT, in a JVM of its own,
 * where the client mixins apply; a registered renderer that can't be built stops that start), what the player sees
 * and hears: an entity through its model layer, a boss protection catalyst's crystal, vault armour, pixel particles and a lit portal, a
 * sound at its set volume (and previewed at it on the Sounds page), the credits from the title screen, the terrarium
 * and glacial shatter, an operator's world rules, a broken pylon's shatter, a stash crate's trail, the inventory screen
 * following the server's, a worn trinket's air jump, the abilities tab, a crystal shift-clicked into an augment
 * station, a bingo run's board, a cake hunt's count, a scavenger hunt's goals and a spectator back home when the
 * run he watched ends.
 */
class ClientStartTest {

    /**
     * Filled once by startTheClient before any test runs. A job that never printed leaves its key
     * absent, so its test compares against null.
     */
    private static final Map<String, String> SEEN = new HashMap<>();

    @BeforeAll
    static void startTheClient() throws Exception {
        Path dir = Path.of("target/client-start-test").toAbsolutePath();
        // Output of an earlier run is deleted deepest path first, so each directory is already
        // empty when its turn comes.
        try (var old = Files.exists(dir) ? Files.walk(dir) : java.util.stream.Stream.<Path>empty()) {
            old.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        Files.createDirectories(dir);
        // Class path entries are made absolute because the child runs in the new directory, where
        // relative entries would point elsewhere.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        // -Dforge.gameDir=. makes the fresh directory the game directory, so the files the client
        // writes land there and are cleared by the next run.
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dforge.dist=CLIENT", "-Dforge.gameDir=.", "-javaagent:" + Path.of("target/the_vault-1.0-mixin-agent.jar").toAbsolutePath(),
                "-cp", classPath, Client.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full output pipe.
        String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, client.waitFor(), out);
        for (String line : out.split("\n")) {
            if (line.startsWith("JOB ")) {
                // The trimmed line is split into at most three parts. For example, a login line
                // gives key login and the value client max level 100, server 100. A line with
                // nothing after the name stores an empty string.
                String[] parts = line.trim().split(" ", 3);
                SEEN.put(parts[1], parts.length > 2 ? parts[2] : "");
            }
        }
    }

    @Test
    void aStartedClientDrawsAnEntityThroughItsModelLayer() {
        assertEquals("YetiRenderer drawn", SEEN.get("entity"));
    }

    // A boss protection catalyst shows as its spinning crystal.
    @Test
    void aBossProtectionCatalystDrawsItsCrystal() {
        assertEquals("BossProtectionCatalystRenderer drawn", SEEN.get("catalyst"));
    }

    @Test
    void vaultArmourRendersThroughItsModel() {
        assertEquals("RoyaleCrownArmorLayers.MainLayer drawn", SEEN.get("armour"));
    }

    @Test
    void pixelParticlesAndALitPortalEmitQuads() {
        assertEquals("pixels drawn, portal drawn", SEEN.get("quads"));
    }

    @Test
    void aSoundPlaysAtTheVolumeSetForIt() {
        // The parts are, in order: the calculated volume of the instance played at 0.4, whether it
        // plays, whether the muted one plays, and the volume of the Sounds page preview.
        assertEquals("0.1 at 0.4, plays true; at 0, plays false; previewed at 0.75: 0.75", SEEN.get("sound"));
    }

    @Test
    void theTitleScreensRewardsButtonOpensTheCredits() {
        assertEquals("SupportersCreditsScreen", SEEN.get("credits"));
    }

    @Test
    void terrariumAndGlacialShatterRender() {
        assertEquals("terrarium rendered, glacial shatter drawn", SEEN.get("render"));
    }

    @Test
    void anOperatorChangesAWorldRule() {
        assertEquals("editable, waypoints true -> false", SEEN.get("rules"));
    }

    @Test
    void aBrokenPylonShatters() {
        assertEquals("gone, shatter drawn", SEEN.get("pylon"));
    }

    // The client ticks with the server, and a stash crate wearing the aurora drop look emits its trail.
    @Test
    void aStashCrateWithTheAuroraLookEmitsItsTrail() {
        assertEquals("trail drawn", SEEN.get("trail"));
    }

    // The client's own inventory menu (window 0) follows the server's: the 2x2 grid's result and the curios.
    @Test
    void theInventoryScreenShowsTheGridsResultAndTheWornCurios() {
        assertEquals("dyed companion_particle_trail, blue_trinket trinket", SEEN.get("inventory"));
    }

    // The client ticks its player, and a worn Cloudy trinket lifts him when jump is pressed mid-air.
    @Test
    void aCloudyTrinketLiftsAJumpPressedMidAir() {
        assertEquals("lifted 0.4074", SEEN.get("airjump"));
    }

    // The abilities tab, opened from the tab strip, shows each ability's name as the mouse goes over the tree.
    @Test
    void theAbilitiesTabShowsTheNodesThePointerPassesOver() {
        assertEquals("AbilitiesElementContainerScreen drawn", SEEN.get("abilities"));
    }

    // A crystal shift-clicked into an augment station opened on the Modify tab lands in its bench on the server too.
    @Test
    void anAugmentStationOnTheModifyTabTakesAShiftClickedCrystal() {
        assertEquals("server vault_crystal, client vault_crystal", SEEN.get("workbench"));
    }

    // The HUD picks a bingo run's objective and draws its board, and draws a cake hunt's count and a scavenger hunt's goals.
    @Test
    void objectiveRunsHudsDrawTheirObjectives() {
        // written appends every text the bingo HUD sent through the font, space-separated, after
        // the HUD's own result.
        assertEquals("drawn: 0/40 0/40 0/40 0/40 0/40", SEEN.get("bingohud"));
        assertEquals("drawn", SEEN.get("cakehud"));
        assertEquals("drawn", SEEN.get("scavengerhud"));
    }

    // A second player's vault reaches his own client only; the host's player spectating it is back home when it ends.
    @Test
    void aSpectatorOfAnotherPlayersRunIsBackHomeWhenItEnds() {
        assertEquals("no vault shown, watching, then in minecraft:overworld playing", SEEN.get("spectate"));
    }

    // What the server sends at login (the level cap) reaches the client that joined.
    @Test
    void theClientHearsWhatTheServerSendsAtLogin() {
        assertEquals("client max level 100, server 100", SEEN.get("login"));
    }

    /** The client side from the start: each job as the player meets it, one line each. */
    public static final class Client {

        private static Minecraft mc;

        public static void main(String[] args) throws Exception {
            // The host is created inside this client-distribution JVM, and level is its player's
            // server level, where every job places its blocks.
            HostExample host = new HostExample();
            mc = Minecraft.m_91087_();
            ServerLevel level = host.getPlayer().m_183503_();
            // Runs first, so the client's value reflects only what arrived when the host's player
            // joined.
            job("login", () -> "client max level " + selnenor.vault.client.gui.overlay.VaultBarOverlay.maxLevel
                    + ", server " + level.m_46469_().m_46215_(ModGameRules.LEVEL_LOCK));
            job("entity", () -> {
                Entity yeti = ModEntities.YETI.m_20615_(mc.f_91073_);
                // The renderer's simple class name comes first; drawn then reports whether
                // rendering the entity at the origin gave any vertices.
                return mc.m_91290_().m_114382_(yeti).getClass().getSimpleName() + drawn(buffer -> mc.m_91290_().m_114384_(yeti,
                        0.0D, 0.0D, 0.0D, 0.0F, 1.0F, new PoseStack(), MultiBufferSource.m_109898_(buffer), 15728880));
            });
            job("catalyst", () -> {
                Entity catalyst = ModEntities.BOSS_PROTECTION_CATALYST.m_20615_(mc.f_91073_);
                return mc.m_91290_().m_114382_(catalyst).getClass().getSimpleName() + drawn(buffer -> mc.m_91290_().m_114384_(catalyst,
                        0.0D, 0.0D, 0.0D, 0.0F, 1.0F, new PoseStack(), MultiBufferSource.m_109898_(buffer), 15728880));
            });
            job("armour", () -> {
                ItemStack helmet = new ItemStack(ModItems.HELMET);
                VaultGearData data = VaultGearData.read(helmet);
                data.setState(VaultGearState.IDENTIFIED);
                data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL,
                        ModDynamicModels.Armor.ROYALE_CROWN.getPiece(EquipmentSlot.HEAD).orElseThrow().getId());
                data.write(helmet);
                List<IItemRenderProperties> properties = new ArrayList<>();
                helmet.m_41720_().initializeClient(properties::add);
                HumanoidModel<?> model = properties.get(0).getArmorModel(mc.f_91074_, helmet, EquipmentSlot.HEAD, null);
                // The model's class name is cut after the layers package, and dollar signs become
                // dots, so RoyaleCrownArmorLayers$MainLayer reads
                // RoyaleCrownArmorLayers.MainLayer.
                return model.getClass().getName().replace(RoyaleCrownArmorLayers.class.getPackageName() + ".", "").replace('$', '.')
                        + drawn(buffer -> model.m_7695_(new PoseStack(), buffer, 15728880, 0, 1F, 1F, 1F, 1F));
            });
            job("quads", () -> {
                GreedPixelParticle.spawnBurst(mc.f_91073_, 0, 80, 0, mc.f_91074_, 3, 0, 1L);
                // The burst is counted right away, before the portal adds particles of its own.
                String pixels = "pixels" + particlesDrawn(particle -> particle instanceof GreedPixelParticle);
                // A lit portal: filled with a crystal's data, seen over the frames its surface takes to fill.
                BlockPos pos = new BlockPos(10, 81, 10);
                level.m_7731_(pos, ModBlocks.VAULT_PORTAL.m_49966_(), 3);
                ((VaultPortalTileEntity) level.m_7702_(pos)).setCrystalData(CrystalData.empty());
                BlockEntity portal = mc.f_91073_.m_7702_(pos);
                BlockEntityRenderer<BlockEntity> renderer = mc.m_167982_().m_112265_(portal);
                // The surface is rendered 41 times, frames 0 to 40, each followed by mc.m_91398_,
                // then once more. particlesDrawn therefore sees a surface that has had all those
                // frames to fill.
                for (int frame = 0; frame <= 40; frame++) {
                    renderer.m_6922_(portal, 0F, new PoseStack(), mc.m_91269_().m_110104_(), 15728880, 0);
                    mc.m_91398_();
                }
                renderer.m_6922_(portal, 0F, new PoseStack(), mc.m_91269_().m_110104_(), 15728880, 0);
                return pixels + ", portal" + particlesDrawn(particle -> particle instanceof VaultPortalSurfaceLayer);
            });
            job("sound", () -> {
                AccessorSoundEngine engine = (AccessorSoundEngine) ((AccessorSoundManager) mc.m_91106_()).getSoundEngine();
                // The options' Sounds page slider stores the sound's volume.
                VaultSoundOptions.getInstance().setVolume(ModSounds.COIN_POUCH_SHAKE, 0.4F);
                SimpleSoundInstance heard = SimpleSoundInstance.m_119752_(ModSounds.COIN_POUCH_SHAKE, 1.0F);
                mc.m_91106_().m_120367_(heard);
                // The muted instance is played with the volume at 0. The setting then goes back to
                // 0.4, so the figure reported for the heard instance is taken with 0.4 in place.
                VaultSoundOptions.getInstance().setVolume(ModSounds.COIN_POUCH_SHAKE, 0.0F);
                SimpleSoundInstance muted = SimpleSoundInstance.m_119752_(ModSounds.COIN_POUCH_SHAKE, 1.0F);
                mc.m_91106_().m_120367_(muted);
                VaultSoundOptions.getInstance().setVolume(ModSounds.COIN_POUCH_SHAKE, 0.4F);
                String played = engine.invokeCalculateVolume(heard) + " at 0.4, plays " + mc.m_91106_().m_120403_(heard)
                        + "; at 0, plays " + mc.m_91106_().m_120403_(muted);
                // Found by search on the Sounds page, its row pressed, it is previewed at its set volume.
                VaultSoundOptions.getInstance().setVolume(ModSounds.COIN_POUCH_SHAKE, 0.75F);
                VaultOptionsMenuScreen menu = new VaultOptionsMenuScreen(null, OptionsMenuTab.SOUNDS);
                mc.m_91152_(menu);
                // Positions are worked from the screen size. For a 480 by 270 screen, width is
                // min(360, 410) = 360, x is round(60) + 12 = 72, and y is round((270 - 260) / 2) =
                // 5. The first press lands 100 in from the right of that width and 10 down; the
                // row press lands 30 in and 51 down.
                int width = Math.min(360, menu.f_96543_ - 70), x = Math.round((menu.f_96543_ - width) / 2F) + 12;
                int y = Math.round((menu.f_96544_ - Math.min(262, menu.f_96544_ - 10)) / 2F);
                press(menu, x + width - 100, y + 10);
                "coin pouch shake".chars().forEach(c -> menu.m_5534_((char) c, 0));
                press(menu, x + 30, y + 51);
                // Both earlier instances are SimpleSoundInstances, so the first playing instance
                // of another class is taken as the preview; if there is none, orElseThrow fails
                // the job.
                SoundInstance preview = engine.getInstanceToChannel().keySet().stream()
                        .filter(sound -> !(sound instanceof SimpleSoundInstance)).findFirst().orElseThrow();
                played += "; previewed at 0.75: " + engine.invokeCalculateVolume(preview);
                // The screen is closed so later jobs do not start with the options menu open.
                mc.m_91152_(null);
                return played;
            });
            job("credits", () -> {
                mc.m_91152_(new TitleScreen());
                // The first OpenSupportersButton among the title screen's children is pressed,
                // without a release, at 10 past its position fields on each axis. The result is
                // the class of whatever screen is current afterwards.
                OpenSupportersButton rewards = mc.f_91080_.m_6702_().stream().filter(OpenSupportersButton.class::isInstance)
                        .map(OpenSupportersButton.class::cast).findFirst().orElseThrow();
                mc.f_91080_.m_6375_(rewards.f_93620_ + 10, rewards.f_93621_ + 10, 0);
                return mc.f_91080_.getClass().getSimpleName();
            });
            job("render", () -> {
                BlockPos pos = new BlockPos(12, 81, 10);
                // The terrarium is placed through the server level and fetched from the client
                // level at the same position, so the renderer works on the client's copy.
                level.m_7731_(pos, ModBlocks.COMPANION_TERRARIUM.m_49966_(), 3);
                BlockEntity terrarium = mc.f_91073_.m_7702_(pos);
                BlockEntityRenderer<BlockEntity> renderer = mc.m_167982_().m_112265_(terrarium);
                renderer.m_6922_(terrarium, 0F, new PoseStack(), mc.m_91269_().m_110104_(), 15728880, 0);
                mc.f_91074_.m_7292_(new MobEffectInstance(ModEffects.GLACIAL_SHATTER, 100));
                // The living-render event is posted for the client player while the effect is
                // active. Every render type is sent to the same buffer, so any vertex a handler
                // writes counts.
                return "terrarium rendered, glacial shatter" + drawn(buffer -> MinecraftForge.EVENT_BUS.post(
                        new RenderLivingEvent.Post<>(mc.f_91074_, null, 0F, new PoseStack(), type -> buffer, 15728880)));
            });
            job("rules", () -> {
                boolean before = level.m_46469_().m_46207_(ModGameRules.ALLOW_WAYPOINTS);
                // The waypoints entry is activated with 1 and false. The result shows whether the
                // world rules are editable, plus the game rule's value on the server level before
                // and after.
                WorldRules.load().entries().stream().filter(entry -> entry.id().equals("vaultAllowWaypoints"))
                        .findFirst().orElseThrow().activate(1, false);
                return (WorldRules.canEdit() ? "editable" : "read-only") + ", waypoints " + before + " -> "
                        + level.m_46469_().m_46207_(ModGameRules.ALLOW_WAYPOINTS);
            });
            job("pylon", () -> {
                BlockPos pos = new BlockPos(14, 81, 10);
                level.m_7731_(pos, ModBlocks.PYLON.m_49966_(), 3);
                ((PylonTileEntity) level.m_7702_(pos)).config = AttributePylonBuff.Config.of(Attributes.f_22279_, 0.5,
                        AttributeModifier.Operation.MULTIPLY_BASE, 200, 0x33CC33, "Speed");
                // In creative, starting to destroy a block is enough to break it, so one
                // START_DESTROY_BLOCK action decides between gone and standing.
                host.getPlayer().m_143403_(GameType.CREATIVE);
                host.getPlayer().f_8941_.handleBlockBreakAction(pos, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP);
                return (level.m_8055_(pos).m_60795_() ? "gone" : "standing") + ", shatter" + particlesDrawn(particle -> true);
            });
            job("trail", () -> {
                // Near the camera, which no frame has moved from the origin.
                BlockPos pos = new BlockPos(2, 10, 2);
                level.m_7731_(pos, ModBlocks.VAULT_STASH.m_49966_(), 3);
                VaultStashTileEntity crate = (VaultStashTileEntity) level.m_7702_(pos);
                // The crate gets its model look applied under the aurora name, and twenty host
                // ticks give the client time to spawn trail particles for it.
                crate.applyLooks(crate.getLook(StashLooks.Kind.MODEL), "aurora");
                for (int tick = 0; tick < 20; tick++) {
                    host.tick();
                }
                return "trail" + particlesDrawn(particle -> particle instanceof TrailPixelParticle);
            });
            job("inventory", () -> {
                ServerPlayer player = host.getPlayer();
                // Slots 1 and 2 of the server player's inventory menu get the trail item and a
                // second ingredient. The check is whether the grid's result in slot 0 comes back
                // with a colour other than the one the trail item was made with.
                player.f_36095_.m_38853_(1).m_5852_(CompanionParticleTrailItem.create(0xFF0000));
                player.f_36095_.m_38853_(2).m_5852_(new ItemStack(Items.f_42492_));
                VaultCuriosSlots.tryPlaceInVaultSlot(CuriosApi.getCuriosHelper().getCuriosHandler(player).resolve().orElseThrow(),
                        TrinketItem.createRandomTrinket(TrinketEffectRegistry.getEffect(VaultMod.id("bounce"))));
                // One host tick carries the server's menu and curios over before the client's
                // InventoryScreen reads its own menu.
                host.tick();
                InventoryMenu menu = new InventoryScreen(mc.f_91074_).m_6262_();
                ItemStack result = menu.m_38853_(0).m_7993_();
                // Only filled VaultEquipmentSlots are listed, each as its curios identifier and
                // item, comma-separated.
                String curios = menu.f_38839_.stream().filter(slot -> slot instanceof VaultEquipmentSlot && slot.m_6657_())
                        .map(slot -> ((VaultEquipmentSlot) slot).getCuriosIdentifier() + " " + slot.m_7993_().m_41720_()).collect(Collectors.joining(", "));
                return (CompanionParticleTrailItem.getColour(result) != 0xFF0000 ? "dyed " : "undyed ") + result.m_41720_() + ", " + curios;
            });
            job("airjump", () -> {
                // Worn on the client's player, as the server's curios sync gives it to him.
                VaultCuriosSlots.tryPlaceInVaultSlot(CuriosApi.getCuriosHelper().getCuriosHandler(mc.f_91074_).resolve().orElseThrow(),
                        TrinketItem.createRandomTrinket(TrinketEffectRegistry.getEffect(VaultMod.id("cloudy"))));
                // Placed at height 150, the player stays in the air for the ticks that follow.
                mc.f_91074_.m_6034_(0.5, 150, 0.5);
                for (int tick = 0; tick < 4; tick++) {
                    // Jump is pressed only on the fourth of the four ticks, after three ticks
                    // without it. The printed figure comes from the client player's movement after
                    // that tick, to four decimals.
                    mc.f_91074_.f_108618_.f_108572_ = tick == 3;
                    host.tick();
                }
                return String.format("lifted %.4f", mc.f_91074_.m_20184_().f_82480_);
            });
            job("abilities", () -> {
                // The open-abilities message goes to the server, and one host tick brings the
                // resulting screen back as the client's current screen.
                ModNetwork.sendToServer(ServerboundOpenAbilitiesMessage.INSTANCE);
                host.tick();
                Screen screen = mc.f_91080_;
                // The screen is drawn with the mouse at every point of an 8-pixel grid, 2040 draws
                // for a 480 by 270 screen, so the pointer passes over each part of the tree.
                for (int y = 0; y < screen.f_96544_; y += 8) {
                    for (int x = 0; x < screen.f_96543_; x += 8) {
                        screen.m_6305_(new PoseStack(), x, y, 0F);
                    }
                }
                return screen.getClass().getSimpleName() + " drawn";
            });
            job("workbench", () -> {
                // Without the augment research, an augment station's screen opens on the Modify tab and tells the server.
                host.getPlayer().m_143403_(GameType.SURVIVAL);
                host.getPlayer().m_6027_(16.5, 82, 12.5);
                BlockPos pos = new BlockPos(16, 81, 10);
                level.m_7731_(pos, ModBlocks.AUGMENT_STATION.m_49966_(), 3);
                // The crystal goes into slot 9 of the server player's inventory. Using the block
                // opens the station, and the client then quick-moves slot 0 of its own open
                // container, a move the server must mirror.
                host.getPlayer().m_150109_().m_6836_(9, new ItemStack(ModItems.VAULT_CRYSTAL));
                level.m_8055_(pos).m_60664_(level, host.getPlayer(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
                mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, 0, 0, ClickType.QUICK_MOVE, mc.f_91074_);
                // Both sides are read: the server container's crystal and the client container's
                // crystal slot.
                return "server " + ((CrystalWorkbenchContainer) host.getPlayer().f_36096_).getCrystal().m_41720_()
                        + ", client " + ((CrystalWorkbenchContainer) mc.f_91074_.f_36096_).getCrystalSlot().m_7993_().m_41720_();
            });
            // Only the bingo HUD is wrapped in written, so only its result carries the texts drawn
            // through the font.
            job("bingohud", () -> written(() -> hudOf(host, new selnenor.vault.item.crystal.objective.BingoCrystalObjective())));
            job("cakehud", () -> hudOf(host, new selnenor.vault.item.crystal.objective.CakeCrystalObjective()));
            job("scavengerhud", () -> hudOf(host, new selnenor.vault.item.crystal.objective.ScavengerCrystalObjective()));
            job("spectate", () -> {
                // Another player runs a vault; the host's player, back home, watches him until he leaves it.
                ServerPlayer runner = host.getServer().m_6846_().placeNewPlayer(new com.mojang.authlib.GameProfile(
                        java.util.UUID.nameUUIDFromBytes("Watched".getBytes(StandardCharsets.UTF_8)), "Watched"), level);
                host.getPlayer().m_8999_(level, 0.5, 80, 0.5, 0, 0);
                var vault = selnenor.vault.core.vault.VaultFactory.create(selnenor.vault.core.Version.latest(), CrystalData.empty(), runner);
                selnenor.vault.world.data.ServerVaults.add(vault);
                var world = selnenor.vault.world.data.ServerVaults.getWorld(vault).orElseThrow();
                vault.get(selnenor.vault.core.vault.Vault.LISTENERS).add(world, vault, new selnenor.vault.core.vault.player.Runner()
                        .set(selnenor.vault.core.vault.player.Runner.ID, runner.m_142081_()));
                runner.m_8999_(world, 0.5, 80, 0.5, 0, 0);
                host.tick();
                // After one tick, the host's client must not show the runner's vault, since only
                // the runner is registered as its listener.
                String shown = selnenor.vault.core.vault.ClientVaults.getActive().isPresent() ? "his vault shown" : "no vault shown";
                // Both spectator game rules are set, mode PLAYER and party-only false, before the
                // spectate command runs.
                level.m_46469_().m_46170_(ModGameRules.SPECTATOR_MODE).setMode(selnenor.vault.world.SpectatorMode.PLAYER, host.getServer());
                level.m_46469_().m_46170_(ModGameRules.SPECTATOR_PARTY_ONLY).m_46246_(false, host.getServer());
                host.run("/the_vault spectate Watched");
                // Watching means the client's level is the vault's world and the client player's
                // m_5833_ check is true.
                String watching = mc.f_91073_.m_46472_().equals(world.m_46472_()) && mc.f_91074_.m_5833_() ? "watching" : "not watching";
                // Kicking the runner ends the run; the result then names the client's dimension
                // and whether the player still spectates.
                host.run("/the_vault vault kick Watched true");
                return shown + ", " + watching + ", then in " + mc.f_91073_.m_46472_().m_135782_() + (mc.f_91074_.m_5833_() ? " spectating" : " playing");
            });
            // The host stops only after every job, so each job runs against the server state that
            // earlier jobs left.
            host.stop();
        }

        /**
         * run may throw checked exceptions, so a job such as written can be passed straight in.
         */
        private interface Job {
            String run() throws Exception;
        }

        private static void job(String name, Job job) {
            // Throwable is caught, so an error in one job prints its failure line and stack trace
            // and the following jobs still run.
            try {
                System.out.println("JOB " + name + " " + job.run());
            } catch (Throwable t) {
                System.out.println("JOB " + name + " failed: " + t);
                t.printStackTrace(System.out);
            }
            // Runs after every job, whether it returned or threw, on the particle engine that
            // particlesDrawn reads, with the client level as it stands then.
            mc.f_91061_.m_107342_(mc.f_91073_);
        }

        /** A click on a freshly drawn screen, where the game's mouse would be. */
        private static void press(Screen screen, double x, double y) {
            // The screen is drawn first so its layout is in place before the mouse moves, presses
            // and releases at the point.
            screen.m_6305_(new PoseStack(), -1, -1, 0F);
            screen.m_94757_(x, y);
            screen.m_6375_(x, y, 0);
            screen.m_6348_(x, y, 0);
        }

        /** " drawn" when what it draws into a buffer gives vertices, " not drawn" otherwise. */
        private static String drawn(Consumer<BufferBuilder> draw) {
            BufferBuilder buffer = new BufferBuilder(256);
            // The buffer is begun in quads mode with a fixed vertex format before the draw, so
            // drawers can add vertices; only a zero versus non-zero vertex count matters.
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            draw.accept(buffer);
            return buffer.m_85729_() > 0 ? " drawn" : " not drawn";
        }

        /** The particles of the engine that the filter takes, drawn once (after the tick that adds new ones). */
        private static String particlesDrawn(Predicate<Particle> filter) {
            // The engine ticks first, so particles spawned since the last tick are in its lists.
            // Those lists, grouped per render type, are flattened and filtered.
            mc.f_91061_.m_107388_();
            List<Particle> particles = ((AccessorParticleEngine) mc.f_91061_).getParticles().values().stream()
                    .flatMap(java.util.Collection::stream).filter(filter).toList();
            // An empty selection gives none rather than not drawn, so the expected strings tell no
            // particles apart from particles that wrote no vertices. All selected particles draw
            // into one buffer with a fresh camera.
            return particles.isEmpty() ? " none" : drawn(buffer -> particles.forEach(particle -> particle.m_5744_(buffer, new Camera(), 0F)));
        }

        /** A run of the objective as its crystal opens it, the player in it as its runner: what its client's HUD draws. */
        private static String hudOf(HostExample host, selnenor.vault.item.crystal.objective.CrystalObjective objective) {
            CrystalData crystal = CrystalData.empty();
            // The crystal carries only the objective; the vault is created for the host's player
            // and added, and its world is looked up.
            crystal.setObjective(objective);
            var vault = selnenor.vault.core.vault.VaultFactory.create(selnenor.vault.core.Version.latest(), crystal, host.getPlayer());
            selnenor.vault.world.data.ServerVaults.add(vault);
            var world = selnenor.vault.world.data.ServerVaults.getWorld(vault).orElseThrow();
            var runner = new selnenor.vault.core.vault.player.Runner();
            runner.set(selnenor.vault.core.vault.player.Runner.ID, host.getPlayer().m_142081_());
            // The host's player becomes the vault's Runner listener, by UUID, before he is sent
            // into its world.
            vault.get(selnenor.vault.core.vault.Vault.LISTENERS).add(world, vault, runner);
            host.getPlayer().m_8999_(world, 0.5, 80, 0.5, 0, 0);
            // One tick syncs the vault to the client; if none is active there, orElseThrow fails
            // the job.
            host.tick();
            var seen = selnenor.vault.core.vault.ClientVaults.getActive().orElseThrow();
            // The listener is looked up by the client player's UUID, the same profile as the
            // host's player, and renderObjectives reports whether anything was drawn.
            return seen.get(selnenor.vault.core.vault.Vault.LISTENERS).get(mc.f_91074_.m_142081_())
                    .renderObjectives(seen, new PoseStack(), mc.m_91268_(), 0F, mc.f_91074_) ? "drawn" : "nothing drawn";
        }

        /** What the draw gives, with the texts it writes through the client's font. */
        private static String written(Job draw) throws Exception {
            java.lang.reflect.Field field = Minecraft.class.getDeclaredField("f_91062_");
            field.setAccessible(true);
            Object font = mc.f_91062_;
            List<String> texts = new ArrayList<>();
            // The client's font field is swapped through reflection for a font that records each
            // component passed to this draw overload and draws nothing; its other methods are
            // Font's own.
            field.set(mc, new net.minecraft.client.gui.Font() {
                @Override
                public int m_92889_(PoseStack pose, net.minecraft.network.chat.Component text, float x, float y, int color) {
                    texts.add(text.getString());
                    return 0;
                }
            });
            try {
                return draw.run() + ": " + String.join(" ", texts);
            } finally {
                field.set(mc, font);
            }
        }
    }
}
