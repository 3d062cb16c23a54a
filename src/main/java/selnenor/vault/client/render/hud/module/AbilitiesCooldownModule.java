/*
 * Draws a grid of greyed ability icons for every learned ability still on cooldown, plus the vault
 * compass switch cooldown when one is running. Each icon puts a translucent tray quad into the
 * shared AbilityHud.BUFFER batch and draws its own grayscale icon quad straight away. All tray
 * quads are drawn together when the batch is ended near the end of renderModule. Icon positions
 * are collected along the way so the countdown numbers can be drawn last, on top. Layout, size and
 * visibility all come from ModOptions values that getSettings exposes as sliders and toggles.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.ITextureAtlas;
import selnenor.vault.client.data.ClientAbilityData;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.AbilityHud;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.IntegerSetting;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModShaders;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.ability.effect.spi.core.Cooldown;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.world.data.VaultPlayerCompassData;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

public class AbilitiesCooldownModule extends AbstractHudModule<ModuleRenderContext> {

    private static final int LAYER_COOLDOWNS = 1;
    /**
     * Icons are drawn at z 2 so they sit in front of the tray quads, which are added at z 1.
     */
    private static final int LAYER_ICONS = 2;

    private static final ResourceLocation COMPASS_ICON =
            VaultMod.id("gui/researches/vault_compass");

    public AbilitiesCooldownModule() {
        super(
                "cooldowns",
                "Ability Cooldowns",
                "Displays abilities currently on cooldown.");
    }

    @Override
    protected void renderModule(ModuleRenderContext context) {
        // Everything here is drawn relative to the pose stack that AbstractHudModule has already
        // scaled and moved, so (0, 0) is the module's top-left.
        Minecraft minecraft = Minecraft.m_91087_();

        LocalPlayer player = minecraft.f_91074_;
        // Returning here happens before anything below is begun, so there is nothing to undo or
        // close.
        if (player == null) {
            return;
        }

        minecraft.m_91307_().m_6180_("abilityCooldowns");

        ITextureAtlas atlas = ModTextureAtlases.ABILITIES.get();

        TextureAtlasSprite spriteTrayCooldown =
                atlas.getSprite(AbilityHud.COOLDOWN_SPRITE);

        // all positions computed relative to pose stack set up from context
        PoseStack matrixStack = context.getPoseStack();
        // The matrix is read once and shared by the tray quads and the icon quads, so both use the
        // same transform.
        final Matrix4f matrix = matrixStack.m_85850_().m_85861_();

        // Use single buffer, single draw call for backgrounds
        if (!AbilityHud.BUFFER.getBuilder().m_85732_()) {
            // Begins a new batch only when the builder is not already building, so quads already
            // queued by another caller are added to rather than thrown away.
            AbilityHud.BUFFER.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        }

        RenderSystem.m_69482_();
        RenderSystem.m_69478_();

        List<RemainingCooldownPositions> cooldownTimesToRender = new ArrayList<>();
        final List<TieredSkill> abilities = ClientAbilityData.getLearnedAbilities();

        int columns = ModOptions.ABILITIES_COOLDOWN_COLUMNS.getValue();
        float spacing = ModOptions.ABILITIES_COOLDOWN_SPACING.getValue() ;
        float iconSize = ModOptions.ABILITIES_COOLDOWN_ICON_SIZE.getValue();
        // Tray quads are sized in whole pixels from this value. For example, an icon size of 1.5
        // gives (int)(16 * 1.5) = 24.
        int iconSizeInt = (int)(16 * iconSize);

        int x = 0;
        int y = 0;
        int count = 0;

        if (!abilities.isEmpty()) {
            for (final TieredSkill skill : abilities) {
                // Assumes each learned skill's child is an Ability; any other child type makes the
                // cast throw.
                final Ability ability = (Ability)skill.getChild();
                final TextureAtlasSprite spriteAbilityFocused = AbilityHud.abilitySprite(ability.getParent(), atlas);

                final Cooldown cooldown = ability.getCooldown().orElse(null);
                // Abilities with no cooldown, or none left, are skipped completely, so they take
                // up no slot in the grid.
                if (cooldown != null && cooldown.getRemainingTicks() > 0) {
                    int cooldownHeight = AbilityHud.cooldownHeight(cooldown.getRemainingTicks(), cooldown.getMaxTicks());
                    // For example, if cooldownHeight returns 6 at icon size 1.5, the scaled height
                    // is 9 and the tray is drawn 24 - 9 = 15 pixels tall.
                    int scaledCooldownHeight = (int)(cooldownHeight * iconSize);
                    
                    // Tray layer at Z=1 - render to buffer
                    AbilityHud.BUFFER.add(matrix, 3 + x, y,
                            1, iconSizeInt, iconSizeInt - scaledCooldownHeight, 1.0F, 1.0F, 1.0F, 0.3F, spriteTrayCooldown);

                    // Icon layer at Z=2
                    RenderSystem.m_157456_(0, atlas.getAtlasResourceLocation());
                    renderAbilityIcon(
                            matrix,
                            spriteAbilityFocused,
                            cooldown.getRemainingTicks() > 0,
                            3 + x, y, LAYER_ICONS, iconSize);

                    // Stores the unshifted icon corner; renderCooldownTimes adds its own text
                    // offsets later.
                    cooldownTimesToRender.add(new RemainingCooldownPositions(cooldown.getRemainingTicks(), 3 + x, y));

                    // Slots move right by the spacing, cut to an int at each step. With spacing
                    // 12.5 the slots fall at x 0, 12, 24 and so on, not 0, 12.5, 25.
                    x = (int)(x + spacing);
                    count++;
                    // Wraps after every `columns` icons. The next row goes up, not down: with 3
                    // columns and spacing 20, the fourth icon lands at x 0, y -20.
                    if (count % columns == 0) {
                        y = (int)(y - spacing); // move above
                        x = 0;
                    }
                }
            }
        }

        // Compass cooldown is worked out from the current world game time, so it goes down even
        // when no events arrive.
        final long compassCooldownTicksLeft = VaultPlayerCompassData.CLIENT
                .get(player.m_142081_())
                .switchCooldownTicksLeft(player.f_19853_.m_46467_());

        if (compassCooldownTicksLeft > 0)
        {
            // The compass always uses 2400 as its maximum ticks; it has no Cooldown object like
            // the abilities do.
            int cooldownHeight = AbilityHud.cooldownHeight(compassCooldownTicksLeft, 2400);
            int scaledCooldownHeight = (int)(cooldownHeight * iconSize);
            
            // Tray layer at Z=1 - render to buffer (buffer is still open from above)
            AbilityHud.BUFFER.add(matrix, 3 + x, y,
                    1, iconSizeInt, iconSizeInt - scaledCooldownHeight, 1.0F, 1.0F, 1.0F, 0.3F, spriteTrayCooldown);

            final ITextureAtlas atlasResearches = ModTextureAtlases.RESEARCHES.get();

            // Icon layer at Z=2
            RenderSystem.m_157456_(0, atlasResearches.getAtlasResourceLocation());
            renderAbilityIcon(
                    matrix,
                    atlasResearches.getSprite(COMPASS_ICON),
                    true,
                    3 + x, y, LAYER_ICONS, iconSize);

            cooldownTimesToRender.add(new RemainingCooldownPositions((int)compassCooldownTicksLeft, 3 + x, y));
        }

        // The shader, colour and abilities atlas must be set before the batch ends, because the
        // tray quads are drawn with whatever state is current at that moment.
        RenderSystem.m_157427_(GameRenderer::m_172814_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, atlas.getAtlasResourceLocation());

        // Flush all tray and compass backgrounds in single draw call
        AbilityHud.BUFFER.end();

        if (ModOptions.ABILITIES_COOLDOWN_SHOW_NUMBERS.getValue()) {
            // Numbers are drawn after the tray batch is flushed, so they always land on top of the
            // trays and icons.
            renderCooldownTimes(matrixStack, cooldownTimesToRender);
        }

        RenderSystem.m_69465_();

        minecraft.m_91307_().m_7238_();
    }

    private void renderCooldownTimes(PoseStack poseStack, List<RemainingCooldownPositions> cooldownTimesToRender) {
        // Gives the text anchor as 16 right of and 8 below the icon corner. These offsets are not
        // scaled by the icon size, so at large icon sizes the numbers sit inside the icon.
        cooldownTimesToRender.forEach(cooldown -> renderCooldownTimes(poseStack, cooldown.remainingTicks, cooldown.abilityIconX + 16, cooldown.abilityIconY + 8));
    }

    private static void renderCooldownTimes(PoseStack poseStack, int remainingTicks, int x, int y) {
        Minecraft minecraft = Minecraft.m_91087_();
        poseStack.m_85836_();
        // Moves forward in z by 100 so the text is drawn in front of the icons at z 2. The push
        // and pop around this keep the shift out of later draws.
        poseStack.m_85837_(0.0D, 0.0D, 100.0D);

        // Turns ticks into whole seconds, rounding up. For example, 25 ticks is 1.25 s and shows
        // as "2", and 1 tick still shows "1".
        String text = String.valueOf((int)Math.ceil((remainingTicks / 20.0F)));
        float width = minecraft.f_91062_.m_92895_(text);
        // Subtracting the measured width right-aligns the number, so its right edge sits at x.
        minecraft.f_91062_.m_92883_(poseStack, text, x - width, y, Color.WHITE.getRGB());
        poseStack.m_85849_();
    }

    private static void renderAbilityIcon(
            final Matrix4f matrix,
            final TextureAtlasSprite sprite,
            final boolean grayscaled,
            final int x,
            final int y,
            final int z,
            float iconSize) {
        
        // Both callers pass true, so the grayscale branch at half alpha and half brightness is the
        // path actually used.
        if (grayscaled) {
            RenderSystem.m_157429_(1F, 1F, 1F, 0.5F);
            ModShaders.getGrayscalePositionTexShader()
                    .withGrayscale(1F)
                    .withBrightness(0.5F)
                    .enable();
        } else {
            RenderSystem.m_157429_(1F, 1F, 1F, 1F);
            RenderSystem.m_157427_(GameRenderer::m_172817_);
        }

        // Calculate scaled dimensions based on scale factor
        float width = sprite.m_118405_() * iconSize;
        float height = sprite.m_118408_() * iconSize;

        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_,
                (buffer) -> {
                    // The corners go bottom-left, bottom-right, top-right, top-left, and each
                    // takes the matching sprite atlas coordinate, so the whole sprite fills the
                    // quad.
                    buffer.m_85982_(matrix, x, y + height, z).m_7421_(sprite.m_118409_(), sprite.m_118412_()).m_5752_();
                    buffer.m_85982_(matrix, x + width, y + height, z).m_7421_(sprite.m_118410_(), sprite.m_118412_()).m_5752_();
                    buffer.m_85982_(matrix, x + width, y, z).m_7421_(sprite.m_118410_(), sprite.m_118411_()).m_5752_();
                    buffer.m_85982_(matrix, x, y, z).m_7421_(sprite.m_118409_(), sprite.m_118411_()).m_5752_();
                });
    }

    // ==================== POSITIONED HUD MODULE IMPLEMENTATION ====================


    @Override
    protected int baseWidth(ModuleRenderContext context) {
        // The fixed 72 × 18 box is what the base class uses for the pivot and the edit frame. It
        // does not grow with the number of icons, rows or the icon size.
        return 72;
    }

    @Override
    protected int baseHeight(ModuleRenderContext context) {
        return 18;
    }

    @Override
    public HudPosition getPosition() {
        return ModOptions.ABILITIES_COOLDOWN_POSITION.getValue();
    }

    @Override
    public void setPosition(HudPosition pos) {
        ModOptions.ABILITIES_COOLDOWN_POSITION.setValue(pos);
    }

    @Override
    public float getScale() {
        return ModOptions.ABILITIES_COOLDOWN_SCALE.getValue();
    }

    @Override
    public void resetToDefaultPosition() {
        // Restores every option this module owns, including the on/off toggle and the number
        // display, not only position and scale.
        ModOptions.ABILITIES_COOLDOWN_POSITION.resetToDefault();
        ModOptions.ABILITIES_COOLDOWN_SCALE.resetToDefault();
        ModOptions.COOLDOWN_GUI.resetToDefault();
        ModOptions.ABILITIES_COOLDOWN_ICON_SIZE.resetToDefault();
        ModOptions.ABILITIES_COOLDOWN_COLUMNS.resetToDefault();
        ModOptions.ABILITIES_COOLDOWN_SPACING.resetToDefault();
        ModOptions.ABILITIES_COOLDOWN_SHOW_NUMBERS.resetToDefault();
    }

    @Override
    public boolean isHidden(ModuleRenderContext context) {
        // The base class still draws a hidden module while the HUD is being edited.
        return !ModOptions.COOLDOWN_GUI.getValue();
    }

    @Override
    public List<ModuleSetting> getSettings() {
        // Each setting reads and writes the ModOptions value directly, so a change takes effect on
        // the next frame.
        return List.of(
                new ToggleButtonSetting(
                        "cooldown_gui",
                        new TextComponent("Enable Cooldown GUI"),
                        new TextComponent("Toggles the ability cooldown GUI on or off."),
                        () -> ModOptions.COOLDOWN_GUI.getValue() ? "On" : "Off",
                        () -> ModOptions.COOLDOWN_GUI.setValue(!ModOptions.COOLDOWN_GUI.getValue())
                ),
                new SliderSetting(
                        "size",
                        new TextComponent("Size"),
                        new TextComponent("Controls the overall size of the cooldown display."),
                        () -> new TextComponent("Size"),
                        () -> ModOptions.ABILITIES_COOLDOWN_SCALE.getValue() - 0.5f,
                        v -> ModOptions.ABILITIES_COOLDOWN_SCALE.setValue(v + 0.5f)
                ),
                new SliderSetting(
                        "icon_size",
                        new TextComponent("Icon Size"),
                        new TextComponent("Controls the size of individual ability icons."),
                        () -> new TextComponent("Icon Size"),
                        () -> ModOptions.ABILITIES_COOLDOWN_ICON_SIZE.getValue(),
                        v -> ModOptions.ABILITIES_COOLDOWN_ICON_SIZE.setValue(v),
                        0.5f, 2.0f
                ),
                new IntegerSetting(
                        "columns",
                        new TextComponent("Columns"),
                        new TextComponent("Controls how many icons per row before wrapping."),
                        () -> ModOptions.ABILITIES_COOLDOWN_COLUMNS.getValue(),
                        v -> ModOptions.ABILITIES_COOLDOWN_COLUMNS.setValue(v),
                        1, 8
                ),
                new SliderSetting(
                        "spacing",
                        new TextComponent("Spacing"),
                        new TextComponent("Controls the spacing between icons."),
                        () -> new TextComponent("Spacing"),
                        () -> ModOptions.ABILITIES_COOLDOWN_SPACING.getValue(),
                        v -> ModOptions.ABILITIES_COOLDOWN_SPACING.setValue(v),
                        10f, 30f
                ),
                new ToggleButtonSetting(
                        "show_numbers",
                        new TextComponent("Show Cooldown Numbers"),
                        new TextComponent("Controls whether to show the cooldown countdown numbers."),
                        () -> ModOptions.ABILITIES_COOLDOWN_SHOW_NUMBERS.getValue() ? "On" : "Off",
                        () -> ModOptions.ABILITIES_COOLDOWN_SHOW_NUMBERS.setValue(!ModOptions.ABILITIES_COOLDOWN_SHOW_NUMBERS.getValue())
                )
        );
    }

    /**
     * The coordinates are the icon's top-left in module space, taken before any text offset is
     * added.
     */
    public record RemainingCooldownPositions(int remainingTicks, int abilityIconX, int abilityIconY) {}
}
