// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.ConfirmScreen (only what the mod uses).
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Draws neither title nor message in this stub; the game renders both as text above the buttons.
 */
public class ConfirmScreen extends Screen {
    private final Component message;
    protected Component f_95649_;
    protected Component f_95650_;
    protected final BooleanConsumer f_95652_;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        this(callback, title, message, CommonComponents.f_130657_, CommonComponents.f_130658_);
    }

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.f_95652_ = callback;
        this.message = message;
        this.f_95649_ = yesButton;
        this.f_95650_ = noButton;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.m_142416_(new Button(this.f_96543_ / 2 - 155, this.f_96544_ / 6 + 96, 150, 20, this.f_95649_, button -> this.f_95652_.accept(true)));
        this.m_142416_(new Button(this.f_96543_ / 2 - 155 + 160, this.f_96544_ / 6 + 96, 150, 20, this.f_95650_, button -> this.f_95652_.accept(false)));
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            this.f_95652_.accept(false);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
