// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.worldselection.CreateWorldScreen (only what the mod uses).
package net.minecraft.client.gui.screens.worldselection;

import javax.annotation.Nullable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.level.GameRules;

public class CreateWorldScreen extends Screen {
    @Nullable
    private final Screen lastScreen;
    private GameRules f_100844_ = new GameRules();
    public final WorldGenSettingsComponent f_100847_;

    public CreateWorldScreen(@Nullable Screen lastScreen, WorldGenSettingsComponent worldGenSettingsComponent) {
        super(new TranslatableComponent("selectWorld.create"));
        this.lastScreen = lastScreen;
        this.f_100847_ = worldGenSettingsComponent;
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(this.lastScreen);
    }
}
