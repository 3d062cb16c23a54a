/*
 * Drives the ascension forge's Transmogs tab through a full run: it identifies a held sword, fills
 * all 36 inventory slots with embers, opens paired server and client forge menus at the player's
 * position, forges each configured listing in turn and finally buys the next ascension rank. The
 * expected ember total drops by each listing's configured cost and then the rank price, and is
 * compared with the kit's count after each step. Client helpers are reached by name through
 * reflection in call, and the finally block closes menus and screens, clears the kit and resets
 * the player's discovered models.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.gui.screen.block.ascensionforge.AscensionForgeScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.container.AscensionForgeContainer;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.DiscoveredModelsData;
import selnenor.vault.world.data.PlayerAscensionForgeData;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The ascension forge's Transmogs tab lists the six looks its config names; each is forged with two clicks
 * for its embers, and once all are forged the Ascension rank is bought.
 */
class TransmogsTabTest {

    @Test
    void everyConfiguredTransmogIsListedAndForgedForItsEmbersThenTheRankIsReached() throws InterruptedException {
        call("ClientSide", "clientSetup", new Class<?>[0]);
        BlockTestKit kit = new BlockTestKit();
        ServerPlayer player = kit.player();
        PlayerAscensionForgeData forgeData = PlayerAscensionForgeData.get(player.f_8924_);
        // The starting rank is read first so the end can expect exactly one more.
        int rank = forgeData.getAscensionRank(player.m_142081_());
        // Only listings that name a model count as transmogs; the test expects six.
        List<ResourceLocation> models = ModConfigs.ASCENSION_FORGE.getListings().stream().map(l -> l.modelId()).filter(Objects::nonNull).toList();
        try {
            kit.hold(new ItemStack(ModItems.SWORD));
            kit.held().m_41682_(kit.level(), player, InteractionHand.MAIN_HAND); // identifies it
            assertTrue(VaultGearData.read(kit.held()).getFirstValue(ModGearAttributes.GEAR_MODEL).filter(models::contains).isEmpty(),
                    "a sword identified wears no look of the forge's");
            // 36 slots of 64 give 36 × 64 = 2304 embers to spend.
            for (int i = 0; i < 36; i++) {
                player.m_150109_().m_6836_(i, new ItemStack(ModItems.EMBER, 64));
            }
            BlockPos pos = player.m_142538_();
            AscensionForgeContainer served = new AscensionForgeContainer(41, kit.level(), pos, player.m_150109_());
            player.f_36096_ = served;
            LocalPlayer local = (LocalPlayer) call("ClientSide", "joinLocalPlayer", new Class<?>[0]);
            AscensionForgeContainer menu = new AscensionForgeContainer(served.f_38840_, kit.level(), pos, local.m_150109_());
            // The client menu is set as the local player's open menu by hand, paired with the
            // served menu through its f_38840_.
            local.f_36096_ = menu;
            served.m_38946_();
            AscensionForgeScreen screen = new AscensionForgeScreen(menu, local.m_150109_(), new TextComponent("Ascension Forge"));
            call("ClientSide", "open", new Class<?>[]{Screen.class}, screen);
            click(screen, "tab:TRANSMOGS");

            assertEquals(6, models.size());
            // Counted after setup, so the running total starts from what the kit really holds.
            int embers = kit.count(ModItems.EMBER);
            for (int i = 0; i < models.size(); i++) {
                // Each of up to 100 frames scrolls one step at a point inside the list, waits 10
                // ms and redraws, stopping as soon as the id forge:tm:i is present; otherwise the
                // loop just ends after 100 frames.
                for (int frame = 0; frame < 100 && !ids(screen).contains("forge:tm:" + i); frame++) { // the list scrolls down to the row
                    screen.m_6050_(screen.getGuiLeft() + 80, screen.getGuiTop() + 60, -1);
                    Thread.sleep(10);
                    screen.m_6305_(new PoseStack(), screen.getGuiLeft() + 80, screen.getGuiTop() + 60, 0F);
                }
                click(screen, "forge:tm:" + i);
                click(screen, "forge:tm:" + i);
                // Index i serves both as the row's hit id and as the listing whose cost is
                // charged.
                embers -= ModConfigs.ASCENSION_FORGE.getListings().get(i).cost();
                assertEquals(embers, kit.count(ModItems.EMBER), "listing " + i + " charged its embers");
                // Each forged look must also be recorded as discovered for the server player.
                assertTrue(DiscoveredModelsData.get(player.f_8924_).getDiscoveredModels(player.m_142081_()).contains(models.get(i)));
            }
            served.m_38946_();
            // Ascending comes last: the rank rises by one and the rank price leaves the inventory
            // on top of every transmog cost.
            click(screen, "forge:ascend");
            assertEquals(rank + 1, forgeData.getAscensionRank(player.m_142081_()));
            assertEquals(embers - ModConfigs.ASCENSION_FORGE.getAscensionRankPrice(), kit.count(ModItems.EMBER));
        } finally {
            player.m_6915_();
            call("ClientSide", "closeScreen", new Class<?>[0]);
            call("ClientSide", "leaveLocalPlayer", new Class<?>[0]);
            kit.clear();
            // Drops every discovered model of the player, including the looks forged in this run.
            DiscoveredModelsData.get(player.f_8924_).reset(player.m_142081_());
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> ids(CanvasContainerScreen<?> screen) {
        return (List<String>) call("CanvasHits", "ids", new Class<?>[]{CanvasContainerScreen.class}, screen);
    }

    private static void click(CanvasContainerScreen<?> screen, String id) {
        // Pattern.quote makes clickMatching, which takes a regular expression, match this id
        // literally.
        call("CanvasHits", "clickMatching", new Class<?>[]{CanvasContainerScreen.class, String.class}, screen, java.util.regex.Pattern.quote(id));
    }

    /**
     * Finds a declared static method by class name in selnenor.vault.client, name and parameter
     * types, makes it accessible and invokes it with no target. A reflective failure becomes an
     * AssertionError carrying its cause when there is one, so an exception thrown inside the
     * helper is reported instead of the wrapper.
     */
    private static Object call(String helper, String name, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName("selnenor.vault.client." + helper).getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e.getCause() == null ? e : e.getCause());
        }
    }
}
