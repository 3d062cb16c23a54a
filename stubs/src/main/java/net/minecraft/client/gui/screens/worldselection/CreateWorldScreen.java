// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.worldselection.CreateWorldScreen (only what the mod uses).
// init builds the rows the mod's mixins move and join; the host has no world generation panel or pack selection, so
// the data packs and more options buttons only hold their place.
package net.minecraft.client.gui.screens.worldselection;

import javax.annotation.Nullable;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.level.GameRules;

public class CreateWorldScreen extends Screen {
    @Nullable
    private final Screen lastScreen;
    private GameRules f_100844_ = new GameRules();
    public final WorldGenSettingsComponent f_100847_;
    private EditBox f_100856_;
    private Button f_100834_;
    private Button f_100837_;
    private Button f_100838_;
    private Button f_100839_;
    private CycleButton<?> f_100835_;
    private CycleButton<?> f_100836_;
    private CycleButton<Boolean> f_100840_;
    private Component f_100841_;
    private Component f_100842_;
    private boolean f_170146_;

    public CreateWorldScreen(@Nullable Screen lastScreen, WorldGenSettingsComponent worldGenSettingsComponent) {
        super(new TranslatableComponent("selectWorld.create"));
        this.lastScreen = lastScreen;
        this.f_100847_ = worldGenSettingsComponent;
    }

    @Override
    protected void m_7856_() {
        // Unlike the game, init makes no world name box, game mode, difficulty or create buttons,
        // so those fields stay null.
        int left = this.f_96543_ / 2 - 155;
        int right = this.f_96543_ / 2 + 5;
        // The game stores the toggled value as the commands choice; this callback ignores it.
        this.f_100840_ = this.m_142416_(CycleButton.m_168916_(false).m_168936_(left, 151, 150, 20, new TranslatableComponent("selectWorld.allowCommands"), (button, value) -> {
        }));
        this.f_100839_ = this.m_142416_(new Button(right, 151, 150, 20, new TranslatableComponent("selectWorld.dataPacks"), button -> {
        }));
        this.f_100838_ = this.m_142416_(new Button(left, 185, 150, 20, new TranslatableComponent("selectWorld.gameRules"), button -> this.f_96541_.m_91152_(new EditGameRulesScreen(this.f_100844_, rules -> {
            this.f_96541_.m_91152_(this);
            rules.ifPresent(edited -> this.f_100844_ = edited);
        }))));
        this.f_100837_ = this.m_142416_(new Button(right, 185, 150, 20, new TranslatableComponent("selectWorld.moreWorldOptions"), button -> {
        }));
        this.m_142416_(new Button(right, this.f_96544_ - 28, 150, 20, new TranslatableComponent("gui.cancel"), button -> this.m_7379_()));
        this.m_100970_();
    }

    private void m_100970_() {
        // Always the survival lines here; the game picks them by the selected game mode.
        this.f_100841_ = new TranslatableComponent("selectWorld.gameMode.survival.line1");
        this.f_100842_ = new TranslatableComponent("selectWorld.gameMode.survival.line2");
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(this.lastScreen);
    }
}
