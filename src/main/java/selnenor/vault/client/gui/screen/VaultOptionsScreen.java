/*
 * Builds the options menu as a column of menu items for game rules, accessibility, the pickup
 * notifier, the HUD editor and Patreon, followed by a spacer and a Done button. Each item opens a
 * child screen with this screen as its parent. Several items are disabled based on the state of
 * f_96541_.
 */
package selnenor.vault.client.gui.screen;

import selnenor.vault.client.gui.screen.accessibility.InventoryHudEditScreen;
import selnenor.vault.client.gui.screen.accessibility.VaultAccessibilityScreen;
import selnenor.vault.client.gui.screen.custom.CustomScreen;
import selnenor.vault.client.gui.screen.custom.component.UIButton;
import selnenor.vault.client.gui.screen.custom.component.UIMenuItem;
import selnenor.vault.client.gui.screen.custom.component.UISpacer;
import selnenor.vault.client.gui.screen.pickupnotifier.PickupNotifierSettingsScreen;
import selnenor.vault.client.gui.screen.rules.VaultRulesScreen;
import selnenor.vault.www.patreon.PatreonManager;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TextComponent;

public class VaultOptionsScreen extends CustomScreen {
    public VaultOptionsScreen(Screen lastScreen) {
        super(new TextComponent("Vault Hunters Options"), lastScreen, 280, 450);
    }

    @Override
    protected void buildComponents() {
        // Starts false, so when f_96541_ is null all permission checks are skipped and Game Rules
        // stays disabled.
        boolean vaultSettingsEnabled = false;
        if (this.f_96541_ != null) {
            boolean isOpped = this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.m_20310_(2);
            boolean isHost = this.f_96541_.m_91091_();
            boolean isLanHost = this.f_96541_.f_91074_ != null && this.f_96541_.m_91403_() != null && this.f_96541_.m_91403_().m_6198_().m_129531_();
            // Combined with the two host checks, this makes the result host OR LAN host OR opped.
            // A player opped on a remote server gives false, false, true and is enabled.
            boolean isDedicatedServerOp = !isHost && !isLanHost && isOpped;
            vaultSettingsEnabled = isHost || isLanHost || isDedicatedServerOp;
        }

        // Add buttons
        this.addComponent(UIMenuItem.builder("Vault Game Rules")
                .onClick(() -> this.navigateTo(new VaultRulesScreen(this)))
                .disabled(!vaultSettingsEnabled)
                .build());

        // Has no disabled condition, so it can always be clicked.
        this.addComponent(UIMenuItem.builder("Accessibility")
                .onClick(() -> this.navigateTo(new VaultAccessibilityScreen(this)))
                .build());

        // Given a lambda, unlike Game Rules, which receives a boolean computed once when the
        // components are built.
        this.addComponent(UIMenuItem.builder("Pickup Notifier")
                .onClick(() -> this.navigateTo(new PickupNotifierSettingsScreen(this)))
                .disabled(() -> this.f_96541_ == null || this.f_96541_.f_91073_ == null)
                .build());

        this.addComponent(UIMenuItem.builder("Vault HUD")
                .onClick(() -> this.navigateTo(new InventoryHudEditScreen(this)))
                .disabled(() -> this.f_96541_ == null || this.f_96541_.f_91073_ == null)
                .build());

        this.addComponent(UIMenuItem.builder("Patreon")
                .subtitle("Support the development team")
                .onClick(() -> {
                    // The null checks are repeated inside the click itself. A player for whom
                    // isUserPatreon is true gets the display settings screen; anyone else has a
                    // fixed address handed to Util.
                    if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                        if (PatreonManager.getInstance().isUserPatreon(this.f_96541_.f_91074_.m_142081_())) {
                            this.navigateTo(new PatreonDisplaySettingsScreen());
                        } else {
                            Util.m_137581_().m_137646_("https://support.example/creator");
                        }
                    }
                })
                .disabled(() -> this.f_96541_ == null || this.f_96541_.f_91074_ == null)
                .build());

        // Add spacer before Done button
        this.addComponent(UISpacer.medium());

        // Done button
        this.addComponent(UIButton.primary("Done", this::m_7379_));
    }

    @Override
    protected String getHeaderTitle() {
        return "Vault Hunters";
    }

    @Override
    protected boolean showBackButton() {
        // Hides the header back button, leaving the Done button added last as this menu's exit.
        return false;
    }
}
