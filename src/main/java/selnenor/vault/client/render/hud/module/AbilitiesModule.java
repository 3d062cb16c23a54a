/*
 * The classic ability bar: the selected ability's icon with its two neighbours in the learned list
 * drawn smaller and dimmed on either side. An ability on cooldown is drawn grayscale with the
 * cooldown tray over it, and one the player can't afford is drawn burnt out. The modern HUD draws
 * its own ability slot, so this module steps aside while that style is chosen.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.atlas.ITextureAtlas;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.AbilityHud;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.ability.effect.spi.core.Cooldown;
import selnenor.vault.util.Alignment;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Lays out three fixed slots side by side from its own origin: previous ability at x 0, selected
 * at x 20 and next at x 40. The box is always 56 by 16 and always at POSITION, whatever is
 * selected.
 */
public class AbilitiesModule extends AbstractHudModule<ModuleRenderContext> {

    private static final int ICON_SIZE = 16;
    private static final int GAP = 4;
    /**
     * Three 16-pixel icons plus two 4-pixel gaps: 48 + 8 = 56.
     */
    private static final int WIDTH = ICON_SIZE * 3 + GAP * 2;
    private static final float NEIGHBOUR_ALPHA = 0.5F;
    private static final float NEIGHBOUR_BRIGHTNESS = 0.7F;
    /**
     * Bottom-left screen corner, moved 10 pixels right and 26 up. getPosition returns this same
     * constant on every call.
     */
    private static final HudPosition POSITION = HudPosition.of(Alignment.Horizontal.LEFT, Alignment.Vertical.BOTTOM, 10.0F, -26.0F);

    public AbilitiesModule() {
        super("abilities", "Abilities", "Displays the selected ability and its neighbours.");
    }

    @Override
    protected void renderModule(ModuleRenderContext context) {
        AbilityHud.Selection selection = AbilityHud.SELECTION;
        // Refreshed before isShown and getSelected are read, so both checks see the state refresh
        // leaves. With no selected ability nothing is drawn, not even the neighbours.
        selection.refresh();
        if (!selection.isShown() || selection.getSelected() == null) {
            return;
        }
        ITextureAtlas atlas = ModTextureAtlases.ABILITIES.get();
        Matrix4f matrix = context.getPoseStack().m_85850_().m_85861_();

        RenderSystem.m_69478_();
        RenderSystem.m_157456_(0, atlas.getAtlasResourceLocation());
        // The neighbours go first, at half alpha and 0.7 brightness. The selected icon is drawn
        // after them at full alpha and brightness.
        drawIcon(matrix, atlas, selection.getPrevious(), 0, NEIGHBOUR_ALPHA, NEIGHBOUR_BRIGHTNESS);
        drawIcon(matrix, atlas, selection.getNext(), (ICON_SIZE + GAP) * 2, NEIGHBOUR_ALPHA, NEIGHBOUR_BRIGHTNESS);
        drawIcon(matrix, atlas, selection.getSelected(), ICON_SIZE + GAP, 1.0F, 1.0F);
        // Comes after the selected icon so the translucent tray lies over it. It uses the same x
        // of 20.
        drawCooldownTray(matrix, atlas, selection.getSelected(), ICON_SIZE + GAP);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * A null ability means there is no neighbour on that side, and the slot is left empty. An
     * unaffordable ability is drawn burnt out and never as cooling down, and the brightness
     * argument is not used in that case.
     */
    private static void drawIcon(Matrix4f matrix, ITextureAtlas atlas, Ability ability, int x, float alpha, float brightness) {
        if (ability == null) {
            return;
        }
        TextureAtlasSprite sprite = AbilityHud.abilitySprite(ability.getParent(), atlas);
        RenderSystem.m_157456_(0, atlas.getAtlasResourceLocation());
        if (!AbilityHud.canAffordCast(ability)) {
            AbilityHud.renderBurntOutAbilityIcon(matrix, sprite, x, 0, 1, alpha);
            return;
        }
        // An absent cooldown counts as not on cooldown, and so does one with 0 ticks left.
        boolean onCooldown = ability.getCooldown().map(cooldown -> cooldown.getRemainingTicks() > 0).orElse(false);
        AbilityHud.renderAbilityIcon(matrix, sprite, onCooldown, x, 0, 1, alpha, brightness);
    }

    /**
     * Covers the part of the selected icon that is still cooling down, shrinking as it runs out.
     */
    private static void drawCooldownTray(Matrix4f matrix, ITextureAtlas atlas, Ability ability, int x) {
        Cooldown cooldown = ability.getCooldown().orElse(null);
        if (cooldown == null || cooldown.getRemainingTicks() <= 0) {
            return;
        }
        // The tray is drawn from the icon's top with height 16 minus readyHeight. For example, a
        // readyHeight of 6 leaves the top 10 pixels covered at 0.3 alpha, and the bottom 6 show
        // clear.
        int readyHeight = AbilityHud.cooldownHeight(cooldown.getRemainingTicks(), cooldown.getMaxTicks());
        TextureAtlasSprite tray = atlas.getSprite(AbilityHud.COOLDOWN_SPRITE);
        AbilityHud.BUFFER.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        AbilityHud.BUFFER.add(matrix, x, 0, 2, ICON_SIZE, ICON_SIZE - readyHeight, 1.0F, 1.0F, 1.0F, 0.3F, tray);
        // Shader, colour and texture are set between add and end, so end runs with them in place.
        RenderSystem.m_157427_(GameRenderer::m_172814_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, atlas.getAtlasResourceLocation());
        AbilityHud.BUFFER.end();
    }

    @Override
    protected int baseWidth(ModuleRenderContext context) {
        return WIDTH;
    }

    @Override
    protected int baseHeight(ModuleRenderContext context) {
        return ICON_SIZE;
    }

    @Override
    protected Alignment getAnchorPoint() {
        return new Alignment(Alignment.Horizontal.LEFT, Alignment.Vertical.BOTTOM);
    }

    @Override
    public HudPosition getPosition() {
        return POSITION;
    }

    @Override
    public boolean replacedByModernHud() {
        return true;
    }
}
