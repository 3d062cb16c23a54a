/*
 * Lets the create-world flow choose and edit a world preset on a screen of its own. The static
 * helpers reach the preset and settings stored inside a WorldGenSettingsComponent through a mixin
 * accessor. The nested screen builds its buttons from those helpers. Cycling the type button
 * writes the chosen preset and rebuilt settings back into that same component, the customize
 * button hands the component's settings to a preset editor, and Done returns to the parent screen,
 * which then sees whatever was changed here.
 */
package selnenor.vault.world;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.mixin.AccessorWorldGenSettingsComponent;
import selnenor.vault.mixin.AccessorWorldPreset;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldGenSettingsComponent;
import net.minecraft.client.gui.screens.worldselection.WorldPreset;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraftforge.client.ForgeHooksClient;

public class WorldTypeHandler {
    
    public static Optional<WorldPreset> getCurrentPreset(WorldGenSettingsComponent gui) {
        // The cast succeeds only because the accessor mixin is applied to
        // WorldGenSettingsComponent; an empty Optional means no preset is selected yet.
        return ((AccessorWorldGenSettingsComponent) gui).getPreset();
    }
    
    public static void setCurrentPreset(WorldGenSettingsComponent gui, WorldPreset preset) {
        AccessorWorldGenSettingsComponent accessor = (AccessorWorldGenSettingsComponent) gui;
        accessor.setPreset(Optional.of(preset));
        // The preset is stored first. The new settings are then built from that preset,
        // gui.m_205473_() and three values read from the current settings, so those three carry
        // over unchanged. All arguments are evaluated before setSettings replaces the old
        // settings.
        accessor.setSettings(preset.m_205485_(
                gui.m_205473_(),
                accessor.getSettings().m_64619_(),
                accessor.getSettings().m_64657_(),
                accessor.getSettings().m_64660_()));
    }
    
    public static List<WorldPreset> getAvailablePresets() {
        // Builds a new list of only the presets that pass WorldPreset::m_170301_, in the
        // accessor's order, while getAllPresets hands back the accessor's list itself.
        return AccessorWorldPreset.getPresets().stream()
                .filter(WorldPreset::m_170301_)
                .collect(Collectors.toList());
    }
    
    public static List<WorldPreset> getAllPresets() {
        return AccessorWorldPreset.getPresets();
    }
    
    public static Screen createWorldTypeScreen(CreateWorldScreen parentScreen, WorldGenSettingsComponent gui) {
        return new WorldTypeScreen(parentScreen, gui);
    }
    
    private static class WorldTypeScreen extends Screen {
        private final CreateWorldScreen parent;
        private final WorldGenSettingsComponent component;
        
        public WorldTypeScreen(CreateWorldScreen parent, WorldGenSettingsComponent component) {
            super(new TranslatableComponent("selectWorld.mapType"));
            this.parent = parent;
            this.component = component;
        }
        
        @Override
        protected void m_7856_() {
            int centerX = this.f_96543_ / 2;
            // Every button is 310 wide and starts at centerX - buttonWidth / 2, so it is centred.
            // With a screen width of 854, centerX is 427 and the left edge is 427 - 155 = 272. The
            // Done button sits 28 above the bottom, so on a height of 240 its top is at 212.
            int buttonWidth = 310;
            
            // This preset only sets the type button's start value, which falls back to
            // WorldPreset.f_101506_ when none is selected. The button uses the filtered presets as
            // its main values and the full list as its alternate set, and each change calls
            // setCurrentPreset at once.
            Optional<WorldPreset> currentPreset = getCurrentPreset(component);
            
            // World type button
            this.m_142416_(CycleButton.m_168894_(WorldPreset::m_101523_)
                    .m_168952_(getAvailablePresets(), getAllPresets())
                    .m_168948_(currentPreset.orElse(WorldPreset.f_101506_))
                    .m_168936_(
                            centerX - buttonWidth / 2,
                            100,
                            buttonWidth,
                            20,
                            new TranslatableComponent("selectWorld.mapType"),
                            (button, value) -> setCurrentPreset(component, value)));
            
            // Customize button
            this.m_142416_(new Button(centerX - buttonWidth / 2, 130, buttonWidth, 20,
                    new TranslatableComponent("selectWorld.customizeType"),
                    button -> {
                        // The preset is read again at click time, so the lookup follows whatever
                        // the type button last set.
                        WorldPreset.PresetEditor editor = AccessorWorldPreset.getEditor()
                                .get(getCurrentPreset(component).orElse(WorldPreset.f_101506_));
                        // Forge may replace or supply the editor. A null result means this preset
                        // has no editor, and the click then does nothing. The editor is given
                        // parent, not this screen, together with the component's live settings.
                        editor = ForgeHooksClient.getPresetEditor(getCurrentPreset(component), editor);
                        if (editor != null) {
                            Minecraft.m_91087_().m_91152_(
                                    editor.m_101642_(parent, ((AccessorWorldGenSettingsComponent) component).getSettings()));
                        }
                    }));
            
            // Done button
            this.m_142416_(new Button(centerX - buttonWidth / 2, this.f_96544_ - 28, buttonWidth, 20,
                    new TranslatableComponent("gui.done"),
                    button -> Minecraft.m_91087_().m_91152_(parent)));
        }
        
        @Override
        public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            // The background is drawn first so that the centred title at y 20 and the widgets
            // drawn by super appear over it.
            this.m_7333_(poseStack);
            this.m_93215_(poseStack, this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, -1);
            super.m_6305_(poseStack, mouseX, mouseY, partialTick);
        }
    }
}
