package selnenor.vault.host;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.screen.EditVaultGameRulesScreen;
import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.TitleScrollItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldGenSettingsComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** What the game does and the host left out: the anvil's update step, the create world screen's init, chat in words. */
class HostStandInsTest {

    private static ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    // Command feedback is translated, with its arguments.
    @Test
    void vaultModeAnswersInWords() {
        try {
            String out = TestHost.run("/the_vault vault_mode HostPlayer casual");
            assertTrue(out.contains("Set the vault mode pick of HostPlayer to Casual"), out);
        } finally {
            TestHost.run("/the_vault vault_mode HostPlayer unpicked");
        }
    }

    // An anvil menu posts AnvilUpdateEvent when its inputs change (a title scroll and a dye), and its result
    // is taken for the levels the mod's recipe asks, using up the inputs.
    @Test
    void anvilDyesATitleScroll() {
        ServerPlayer player = player();
        ItemStack scroll = new ItemStack(ModItems.TITLE_SCROLL);
        TitleScrollItem.setTitle(scroll, "omega", PlayerTitlesConfig.Affix.PREFIX);
        int levels = player.f_36078_;
        try {
            player.m_5893_(new SimpleMenuProvider((containerId, inventory, p) -> new AnvilMenu(containerId, inventory, ContainerLevelAccess.f_39287_), new TextComponent("Anvil")));
            AnvilMenu anvil = assertInstanceOf(AnvilMenu.class, player.f_36096_);
            anvil.m_38853_(0).m_5852_(scroll);
            anvil.m_38853_(1).m_5852_(new ItemStack(Items.f_42497_, 16));
            assertEquals(1, anvil.m_39028_());
            player.f_36078_ = 0;
            anvil.m_150399_(2, 0, ClickType.PICKUP, player);
            assertTrue(anvil.m_142621_().m_41619_(), "no levels to pay");

            player.f_36078_ = 1;
            anvil.m_150399_(2, 0, ClickType.PICKUP, player);
            assertEquals("#B02E26", anvil.m_142621_().m_41783_().m_128461_("color"));
            // The recipe takes one dye of the stack.
            assertTrue(anvil.m_38853_(0).m_7993_().m_41619_());
            assertEquals(15, anvil.m_38853_(1).m_7993_().m_41613_());
            assertEquals(0, player.f_36078_);
            anvil.m_142503_(ItemStack.f_41583_);
        } finally {
            player.m_6915_();
            player.f_36078_ = levels;
        }
    }

    // The create world screen's init lets the mod's client mixin add its vault game rules button, which opens
    // its screen. Client mixins apply only on a client, so the screen is opened in a JVM started as one.
    @Test
    void createWorldScreenOffersVaultGameRules() throws Exception {
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dforge.dist=CLIENT",
                "-javaagent:target/the_vault-1.0-mixin-agent.jar", "-cp", System.getProperty("java.class.path"), CreateWorld.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, client.waitFor(), out);
        assertTrue(out.contains("screen " + EditVaultGameRulesScreen.class.getName()), out);
    }

    public static final class CreateWorld {
        public static void main(String[] args) {
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.m_91152_(new CreateWorldScreen(null, new WorldGenSettingsComponent(null, null, Optional.empty())));
            minecraft.f_91080_.f_169369_.stream()
                    .filter(widget -> widget instanceof Button button && button.m_6035_() instanceof TranslatableComponent text
                            && text.m_131328_().equals("selectWorld.vaultGameRules"))
                    .map(Button.class::cast).findFirst().ifPresent(Button::m_5691_);
            System.out.println("screen " + minecraft.f_91080_.getClass().getName());
        }
    }
}
