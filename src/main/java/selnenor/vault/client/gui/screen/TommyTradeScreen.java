/*
 * A full-window draft screen where the player picks a skill preset, then a trinket from each of
 * the container's two trinket lists, then one loot bundle. The current step is a per-player tab
 * stored in the container returned by m_6262_ and keyed by the local player's UUID.
 * recreateElements reads that tab and rebuilds every element for it. Each click sends a
 * serverbound message, writes the next tab and rebuilds. A trinket pick instead starts an
 * animation that the m_181908_ override advances; after ten of its calls, finishTrinketAnimation
 * moves the tab on. A loot pick sets the tab to -1 and calls m_7379_.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.animation.ElementAnimator;
import selnenor.vault.client.gui.animation.IAnimatedElement;
import selnenor.vault.client.gui.animation.KeyframeAnimation;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.screen.player.legacy.widget.AbilityNodeTextures;
import selnenor.vault.config.RoyalePresetConfig;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.container.RoyaleDraftContainer;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultLevel;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.objective.RoyaleObjective;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.item.gear.TrinketItem;
import selnenor.vault.item.gear.VaultUsesHelper;
import selnenor.vault.network.message.ServerboundRoyaleSelectLootMessage;
import selnenor.vault.network.message.ServerboundRoyaleSelectTrinketMessage;
import selnenor.vault.network.message.ServerboundSelectPresetMessage;
import selnenor.vault.util.Tween;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Nothing is updated in place: every tab change discards all elements and builds new ones through
 * recreateElements.
 */
public class TommyTradeScreen extends AbstractElementContainerScreen<RoyaleDraftContainer> {

    /**
     * Key for the container's per-player tab state, passed to every getTab and setTab call in this
     * screen.
     */
    private final UUID uuid;
    /**
     * Defaults to 1 and is replaced only for old royale vaults. It is copied into each
     * RewardSelect when tab 3 is built.
     */
    int lootModifier = 1;

    // Trinket animation state
    private boolean trinketAnimationActive = false;
    /**
     * Set to the picked trinket's stack by startTrinketAnimation.
     */
    private ItemStack animTrinket = ItemStack.f_41583_;
    /**
     * Built fresh for each trinket pick and advanced one step per m_181908_ call while the
     * animation is active.
     */
    private ElementAnimator xAnimator;
    /**
     * Created in startTrinketAnimation together with setting trinketAnimationActive, so the render
     * override only evaluates it after it exists.
     */
    private KeyframeAnimation textFade;
    /**
     * The picked element. m_181908_ ticks it separately and excludes it from the loop over the
     * other trinkets, so it advances exactly once per call.
     */
    private TrinketSelect animatingSelect;
    /**
     * World y of the picked element. The "Selected Trinket" caption is drawn 40 pixels below it.
     */
    private float animY;
    /**
     * Counts m_181908_ calls since the pick. It is reset to 0 on each pick, and
     * finishTrinketAnimation runs once it reaches 10.
     */
    private int animTicks = 0;
    private static final int ANIM_DURATION = 100;

    /**
     * The title argument is ignored and replaced with a fixed text. The GUI is sized to the two
     * window dimensions.
     */
    public TommyTradeScreen(RoyaleDraftContainer screenContainer, Inventory inv, Component title) {
        super(screenContainer, inv, new TextComponent("Tommy's Deals"), ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);

        Window window = Minecraft.m_91087_().m_91268_();
        this.setGuiSize(Spatials.size(window.m_85445_(), window.m_85446_()));
        // Must be assigned before recreateElements below, because that method reads the tab
        // through this UUID.
        this.uuid = Minecraft.m_91087_().f_91074_.m_142081_();
        // Runs before lootModifier is read, so if the tab is already 3 here, the RewardSelect
        // elements carry the default of 1 until the next rebuild.
        this.recreateElements();
        // The multiplier is looked up only when the inventory player's level is a vault level and
        // VaultUtils reports an old royale vault.
        if (VaultUtils.isVaultLevel(inv.f_35978_.f_19853_)) {
            Vault vault = VaultUtils.getVault(inv.f_35978_.f_19853_).orElse(null);
            if (VaultUtils.isOldRoyaleVault(vault)) {
                // Takes the first RoyaleObjective and falls back to 1 when LOOT_MULTIPLIER is
                // unset.
                lootModifier = vault.get(Vault.OBJECTIVES).getAll(RoyaleObjective.class).get(0).getOr(RoyaleObjective.LOOT_MULTIPLIER,1);
            }
        }
    }

    /**
     * Branches on the tab: 0 shows presets plus the bare strip, 1 and 2 show the two trinket
     * lists, 3 shows loot, and any other value shows a farewell label. Called from the
     * constructor, from click handlers and from finishTrinketAnimation.
     */
    public void recreateElements() {
        this.removeAllElements();
        if (this.m_6262_().getTab(this.uuid) == 0) {
            // Returning early here also avoids the division by the preset count further down.
            if (this.m_6262_().getSkillPreset().isEmpty()) {
                TextComponent text = new TextComponent("Something went wrong... I have nothing for you!");
                // Centred horizontally by subtracting half the text width from f_97726_/2, and
                // placed at half the window height.
                this.addElement((LabelElement)new LabelElement(
                        Spatials.positionXY(this.f_97726_ / 2 - Minecraft.m_91087_().f_91062_.m_92852_(text) / 2, Minecraft.m_91087_().m_91268_().m_85446_() / 2),
                        (Component)text,
                        LabelTextStyle.defaultStyle()
                ).layout(this.translateWorldSpatial()));
                return;
            }

            int padding = 0;
            // Integer division splits f_97726_ evenly. For example, 480 over 3 presets gives 160
            // each, and any remainder is left unused on the right.
            int componentWidth = this.f_97726_ / this.m_6262_().getSkillPreset().size();
            int x = 0;

            for (int i = 0; i < this.m_6262_().getSkillPreset().size(); ++i) {
                RoyalePresetConfig.SkillPreset preset = this.m_6262_().getSkillPreset().get(i);
                Map<String, Integer> presetData = this.m_6262_().getGeneratedPresetData(preset.name);
                // Each column is (window height − height/3) tall; for example, 360 gives 240.
                // Every preset receives 0 as its presetId.
                this.addElement(new PresetElement(
                        Spatials.positionXY(x, 0).size(componentWidth, Minecraft.m_91087_().m_91268_().m_85446_() - Minecraft.m_91087_().m_91268_().m_85446_() / 3),
                        0,
                        preset,
                        presetData
                ).layout(this.translateWorldSpatial()));
                x += componentWidth + padding;
            }
            // The "bare" strip starts where the preset columns end, at y = height − height/3, and
            // spans the full window width.
            this.addElement(new BarePresetElement(this,Spatials.positionXY(0, Minecraft.m_91087_().m_91268_().m_85446_() - Minecraft.m_91087_().m_91268_().m_85446_() / 3)
                    .size(Minecraft.m_91087_().m_91268_().m_85445_(), Minecraft.m_91087_().m_91268_().m_85446_() - Minecraft.m_91087_().m_91268_().m_85446_() / 3)
            ).layout(this.translateWorldSpatial()));
        }
        else if (this.m_6262_().getTab(this.uuid) == 1) {
            int padding = 0;
            // With padding 0 this reduces to f_97726_ / size. The blue list must be non-empty,
            // because size 0 would throw ArithmeticException here.
            int componentWidth = this.f_97726_ / this.m_6262_().getBlueTrinkets().size() - padding * (this.m_6262_().getBlueTrinkets().size() - 1);
            int x = 0;

            for (int i = 0; i < this.m_6262_().getBlueTrinkets().size(); ++i) {
                ResourceLocation trinket = this.m_6262_().getBlueTrinkets().get(i);

                // Each choice is shown as a base trinket stack with its uses set to 1. This stack
                // is what gets drawn, used for the tooltip, and later becomes animTrinket.
                ItemStack stack = TrinketItem.createBaseTrinket(TrinketEffectRegistry.getEffect(trinket));
                VaultUsesHelper.setUses(stack, 1);
                // Columns span the full window height. i becomes the element's index.
                this.addElement(new TrinketSelect(
                        Spatials.positionXY(x, 0).size(componentWidth, Minecraft.m_91087_().m_91268_().m_85446_()),
                        trinket,
                        i,
                        stack
                ).layout(this.translateWorldSpatial()));
                x += componentWidth + padding;
            }
        } else if (this.m_6262_().getTab(this.uuid) == 2) {
            int padding = 0;
            // Same layout as tab 1 but for the red list, which must also be non-empty.
            int componentWidth = this.f_97726_ / this.m_6262_().getRedTrinkets().size() - padding * (this.m_6262_().getRedTrinkets().size() - 1);
            int x = 0;

            for (int i = 0; i < this.m_6262_().getRedTrinkets().size(); ++i) {
                ResourceLocation trinket = this.m_6262_().getRedTrinkets().get(i);

                ItemStack stack = TrinketItem.createBaseTrinket(TrinketEffectRegistry.getEffect(trinket));
                VaultUsesHelper.setUses(stack, 1);
                this.addElement(new TrinketSelect(
                        Spatials.positionXY(x, 0).size(componentWidth, Minecraft.m_91087_().m_91268_().m_85446_()),
                        trinket,
                        i,
                        stack
                ).layout(this.translateWorldSpatial()));
                x += componentWidth + padding;
            }
        } else if (this.m_6262_().getTab(this.uuid) == 3) {
            // Each inner list is one selectable bundle; its position in the outer list is the
            // index sent to the server.
            List<List<ItemStack>> loot = this.m_6262_().getLoot();
            int padding = 0;
            // Requires at least one bundle, for the same division reason as the trinket tabs.
            int componentWidth = this.f_97726_ / loot.size() - padding * (loot.size() - 1);
            int x = 0;

            for (int lootOptionIndex = 0; lootOptionIndex < loot.size(); ++lootOptionIndex) {

                // The screen's lootModifier is passed at build time, so a later change only
                // reaches elements built after it.
                this.addElement(
                        new RewardSelect(
                                Spatials.positionXY(x, 0).size(componentWidth, Minecraft.m_91087_().m_91268_().m_85446_()),
                                loot.get(lootOptionIndex),
                                lootOptionIndex,
                                lootModifier
                        ).layout(this.translateWorldSpatial())
                );
                x += componentWidth + padding;
            }
            // Heading centred using the plain string width, 20 pixels from the top.
            this.addElement((LabelElement) new LabelElement(
                    Spatials.positionXY(this.f_97726_ / 2 - Minecraft.m_91087_().f_91062_.m_92895_("Select your rewards") / 2, 20),
                    new TextComponent("Select your rewards"), LabelTextStyle.defaultStyle()
            ).layout(this.translateWorldSpatial()));
        } else {
            // Also reached for the -1 that RewardSelect writes before calling m_7379_.
            TextComponent text = new TextComponent("Well off you pop then...");
            this.addElement((LabelElement)new LabelElement(
                    Spatials.positionXY(this.f_97726_ / 2 - Minecraft.m_91087_().f_91062_.m_92852_(text) / 2, Minecraft.m_91087_().m_91268_().m_85446_() / 2),
                    (Component)text,
                    LabelTextStyle.defaultStyle()
            ).layout(this.translateWorldSpatial()));
        }
    }

    /**
     * Takes the screen as an explicit argument but reads uuid from the enclosing instance.
     */
    public class BarePresetElement extends AbstractSpatialElement<TommyTradeScreen.BarePresetElement> implements IGuiEventElement, IRenderedElement  {
        private boolean visible = true;
        private final TommyTradeScreen screen;

        public BarePresetElement(final TommyTradeScreen tommyTradeScreen, ISpatial spatial) {
            super(spatial);
            this.screen = tommyTradeScreen;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return this.visible;
        }

        /**
         * Draws a translucent highlight over the whole strip while hovered and visible, then
         * centres the two text lines at one eighth of the strip's height.
         */
        public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            if (this.m_5953_((double)mouseX, (double)mouseY) && this.isVisible()) {
                RenderSystem.m_69478_();
                ScreenDrawHelper.draw(
                        VertexFormat.Mode.QUADS,
                        DefaultVertexFormat.f_85815_,
                        buf -> {
                            ScreenDrawHelper.rect(buf, poseStack)
                                    .at(this.getWorldSpatial().x(), this.getWorldSpatial().y())
                                    .dim(this.getWorldSpatial().width(), this.getWorldSpatial().height())
                                    .color(583847116)
                                    .drawColored();
                        }
                );
            }
            // Two pushes here are matched by the two pops at the end, so the caller's pose is
            // restored.
            poseStack.m_85836_();
            poseStack.m_85837_(
                    (double)(this.getWorldSpatial().x() + this.getWorldSpatial().width() / 2.0F),
                    (double)(this.getWorldSpatial().y() + this.getWorldSpatial().height() / 8.0F),
                    0.0
            );
            RenderSystem.m_157182_();
            String title = "I don't want a loadout, I am going in bare!";
            TextComponent titleComponent = new TextComponent(title);
            int width = Minecraft.m_91087_().f_91062_.m_92852_(titleComponent);
            // Text x is −width/2, so each line is centred on the translated origin.
            Minecraft.m_91087_().f_91062_.m_92889_(poseStack, (Component)titleComponent, (float)(-(width / 2)), 0.0F, -1);

            poseStack.m_85836_();
            // The second line sits 12 pixels below the title inside its own push.
            poseStack.m_85837_(0, 12, 0.0F);
            String difficulty = "(Very Difficult!)";
            TextComponent difficultyComponent = new TextComponent(difficulty);
            width = Minecraft.m_91087_().f_91062_.m_92852_(difficultyComponent);
            Minecraft.m_91087_().f_91062_.m_92889_(poseStack, (Component)difficultyComponent, (float)(-(width / 2)), 0.0F, -3421237);
            poseStack.m_85849_();
            poseStack.m_85849_();
        }

        /**
         * No message is sent for this choice. The click simply jumps to tab 1, skipping preset
         * selection.
         */
        public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
            if (this.m_5953_(mouseX, mouseY) && this.isVisible()) {
                screen.m_6262_()
                        .setTab(1, uuid);
                this.screen.recreateElements();
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * One column per skill preset, showing its name, cost, description and an icon grid of
     * abilities followed by talents.
     */
    public class PresetElement extends AbstractSpatialElement<PresetElement> implements IGuiEventElement, IRenderedElement, IAnimatedElement {

        private final int index;
        private final RoyalePresetConfig.SkillPreset preset;
        private boolean visible = true;
        private final int cost;
        private final Map<String, Integer> presetData;

        /**
         * The cost is computed once from the preset name, the vault level and presetData, so it
         * does not follow later level changes.
         */
        public PresetElement(ISpatial spatial, int presetId, RoyalePresetConfig.SkillPreset preset, Map<String, Integer> presetData) {
            super(spatial);
            this.index = presetId;
            this.preset = preset;
            this.presetData = presetData;

            Vault vault = ClientVaults.getActive().orElse(null);


            int vaultLevel;
            if (vault == null) {
                vaultLevel = VaultBarOverlay.vaultLevel;
            } else {
                // VaultBarOverlay.vaultLevel is the fallback both when no vault is active and as
                // the default argument to map.
                vaultLevel = vault.map(Vault.LEVEL, VaultLevel::get, VaultBarOverlay.vaultLevel);
            }

            this.cost = RoyalePresetConfig.getLearnCost(preset.getName(), vaultLevel, presetData);
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return this.visible;
        }

        /**
         * The opacity read from the animator tints everything drawn after it. The shader colour is
         * reset to opaque at the end.
         */
        public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            if (this.m_5953_((double)mouseX, (double)mouseY) && this.isVisible()) {
                RenderSystem.m_69478_();
                ScreenDrawHelper.draw(
                        VertexFormat.Mode.QUADS,
                        DefaultVertexFormat.f_85815_,
                        buf -> {
                            ScreenDrawHelper.rect(buf, poseStack)
                                    .at(this.getWorldSpatial().x(), this.getWorldSpatial().y())
                                    .dim(this.getWorldSpatial().width(), this.getWorldSpatial().height())
                                    .color(583847116)
                                    .drawColored();
                        }
                );
            }
            float opacity = this.getAnimation().get(ElementAnimator.Property.OPACITY);
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, opacity);
            // This outer push stays open until the final pop. The translations at 344 and 351 and
            // the 0.8 scale accumulate on it, while the two inner push/pop pairs are local.
            poseStack.m_85836_();
            poseStack.m_85837_(
                    (double)(this.getWorldSpatial().x() + this.getWorldSpatial().width() / 2.0F),
                    (double)(this.getWorldSpatial().y() + this.getWorldSpatial().height() / 8.0F),
                    0.0
            );
            RenderSystem.m_157182_();
            String title = this.preset.name;
            TextComponent titleComponent = new TextComponent(title);
            int width = Minecraft.m_91087_().f_91062_.m_92852_(titleComponent);
            Minecraft.m_91087_().f_91062_.m_92889_(poseStack, (Component)titleComponent, (float)(-(width / 2)), 0.0F, -1);

            poseStack.m_85836_();
            poseStack.m_85841_(0.5F, 0.5F, 1.0F);
            String skillPointsText = String.format("%02d Skill Points Used", this.cost);
            Font font = Minecraft.m_91087_().f_91062_;
            int textWidth = font.m_92895_(skillPointsText);
            font.m_92883_(poseStack, skillPointsText, (float)(-textWidth / 2), 24.0F, -8355712);
            poseStack.m_85849_();

            poseStack.m_85836_();
            poseStack.m_85837_(0, 20, 0.0F);
            poseStack.m_85841_(0.5F, 0.5F, 1.0F);
            // The wrap width of width + 80 is measured in the half-scaled space.
            UIHelper.renderCenteredWrappedCenterAlignText(
                    poseStack,
                    this.preset.description.getComponent(),
                    this.getWorldSpatial().width() + 80,
                    0
            );
            poseStack.m_85849_();

            // Moves from the column centre to 41 pixels right of its left edge.
            poseStack.m_85837_(-(this.getWorldSpatial().width() / 2.0F) + 41.0F, 0.0F, 0.0F);
            int startY = 60;
            int itemsPerRow = 4;
            int itemSpacing = 34;

            int currentIndex = 0;
            int itemsWidth = itemsPerRow * itemSpacing;
            // itemsWidth is 136, so this adds width/2 − 67.625 and moves 20 down. For an even
            // width, the net x is 26.625 left of the column centre before the 0.8 scale.
            poseStack.m_85837_((float)(this.getWorldSpatial().width() / 2) - ((float)itemsWidth / 1 - 0.75F) / 2, 20, 0.0F);
            poseStack.m_85841_(0.8F, 0.8F, 1.0F);

            for(RoyalePresetConfig.SkillEntry ability : this.preset.abilities) {
                // Four per row, spaced 34 apart and centred on x = 0. For example, index 5 is row
                // 1, column 1, giving x = −17 and y = 84.
                int row = currentIndex / itemsPerRow;
                int col = currentIndex % itemsPerRow;

                int x = col * itemSpacing - ((itemsPerRow - 1) * itemSpacing / 2);
                int y = startY + row * 24;

                // Entries missing from presetData read as tier 0, which hides the level badge.
                int tier = this.presetData.getOrDefault(ability.id, 0);
                this.renderAbility(poseStack, ability.id, tier, x, y);

                currentIndex++;
            }

            // Talents start on a fresh row after the abilities
            currentIndex = ((currentIndex + itemsPerRow - 1) / itemsPerRow) * itemsPerRow;

            for(RoyalePresetConfig.SkillEntry talent : this.preset.talents) {
                int row = currentIndex / itemsPerRow;
                int col = currentIndex % itemsPerRow;

                int x = col * itemSpacing - ((itemsPerRow - 1) * itemSpacing / 2);
                int y = startY + row * 24;

                int tier = this.presetData.getOrDefault(talent.id, 0);
                this.renderTalent(poseStack,talent.id, tier, x, y);

                currentIndex++;
            }

            poseStack.m_85849_();
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        }
        /**
         * Abilities with no icon are skipped silently. The level badge at (x+10, y+3) and its
         * number appear only for tier > 0. The background is always drawn 4 pixels into the
         * badge's width, with the icon inset 3 pixels inside it.
         */
        private void renderAbility(PoseStack matrixStack, String abilityId, int tier, int x, int y) {
            ResourceLocation icon = ModConfigs.ABILITIES_GUI.getIcon(abilityId);
            if (icon == null) {
                return;
            }

            TextureAtlasRegion abilityIcon = TextureAtlasRegion.of(ModTextureAtlases.ABILITIES, icon);
            TextureAtlasRegion background = ScreenTextures.ABILITY_BACKGROUND;
            TextureAtlasRegion levelBackground = AbilityNodeTextures.NODE_BACKGROUND_LEVEL;

            if (tier > 0) {
                levelBackground.blit(matrixStack, x + 10, y + 3);
                Font font = Minecraft.m_91087_().f_91062_;
                String text = String.valueOf(tier);
                // The tier text is centred horizontally on the badge by subtracting half its
                // string width.
                float textX = (float)(x + 10) + (float)levelBackground.width() / 2.0F - (float)font.m_92895_(text) / 2.0F;
                float textY = (float)(y + 3) + (float)levelBackground.height() / 2.0F;
                font.m_92883_(matrixStack, text, textX, textY - (float)9 / 2.0F + 1.0F, -1);
                RenderSystem.m_69482_();
            }

            background.blit(matrixStack, x + 10 + levelBackground.width() - 4, y);
            abilityIcon.blit(matrixStack, x + 10 + levelBackground.width() - 4 + 3, y + 3);
        }

        /**
         * Same layout as renderAbility, except talents are looked up through their SkillStyle and
         * skipped when none is configured.
         */
        private void renderTalent(PoseStack matrixStack,String talentId, int tier, int x, int y) {
            SkillStyle skillStyle = ModConfigs.TALENTS_GUI.getStyles().get(talentId);
            if (skillStyle == null) {
                return;
            }

            TextureAtlasRegion talentIcon = TextureAtlasRegion.of(ModTextureAtlases.SKILLS, skillStyle.icon);
            TextureAtlasRegion background = ScreenTextures.TALENT_BACKGROUND;
            TextureAtlasRegion levelBackground = AbilityNodeTextures.NODE_BACKGROUND_LEVEL;

            if (tier > 0) {
                levelBackground.blit(matrixStack, x + 10, y + 3);

                Font font = Minecraft.m_91087_().f_91062_;
                String text = String.valueOf(tier);
                float textX = (float)(x + 10) + (float)levelBackground.width() / 2.0F - (float)font.m_92895_(text) / 2.0F;
                float textY = (float)(y + 3) + (float)levelBackground.height() / 2.0F;
                font.m_92883_(matrixStack, text, textX, textY - (float)9 / 2.0F + 1.0F, -1);
                RenderSystem.m_69482_();
            }

            background.blit(matrixStack, x + 10 + levelBackground.width() - 4, y);

            talentIcon.blit(matrixStack, x + 10 + levelBackground.width() - 4 + 3, y + 3);
        }

        public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
            if (this.m_5953_(mouseX, mouseY) && this.isVisible()) {
                this.onPress(this.presetData);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Unlike the constructor, this falls back to nothing: with no active vault it returns
         * without sending or moving on.
         */
        public void onPress(Map<String, Integer> presetData) {
            Vault vault = ClientVaults.getActive().orElse(null);
            if (vault == null) {
                return;
            }
            // Reads the level directly, so the level sent may differ from the fallback level the
            // cost was computed with.
            int vaultLevel = vault.get(Vault.LEVEL).get();

            ModNetwork.CHANNEL.sendToServer(new ServerboundSelectPresetMessage(this.preset.getName(), presetData, vaultLevel));
            // Tab 1 is written and the elements rebuilt before the loop below. That loop therefore
            // walks the freshly built element list.
            TommyTradeScreen.this.m_6262_().setTab(1, TommyTradeScreen.this.uuid);
            TommyTradeScreen.this.recreateElements();


            Minecraft.m_91087_().f_91074_.m_6330_(ModSounds.BOOSTER_PACK_SUCCESS_SFX, Minecraft.m_91087_().f_91074_.m_5720_(), 0.7F, 1.0F);
            for (IElement element : TommyTradeScreen.this.elementStore.getRenderedElementList()) {
                if (element instanceof PresetElement el) {
                    el.getAnimation().start();
                }
            }
        }

        /**
         * Opacity runs from 1 at frame 0 to 0 at frame 100 once started. It is started only by
         * onPress.
         */
        private final ElementAnimator animator = new ElementAnimator(false)
                .addFrame(ElementAnimator.Property.OPACITY, 0.0F, 1.0F, Tween.LINEAR)
                .addFrame(ElementAnimator.Property.OPACITY, 100.0F, 0.0F, Tween.EASE_INOUT_QUADRATIC);

        @Override
        public ElementAnimator getAnimation() {
            return this.animator;
        }
    }

    public class TrinketSelect extends AbstractSpatialElement<TommyTradeScreen.TrinketSelect> implements IGuiEventElement, IRenderedElement, IAnimatedElement {

        private final int index;
        private final ItemStack stack;
        private final ResourceLocation trinket;
        private boolean visible = true;
        // Opaque until a pick adds a fade; a missing opacity track would read as -1, clamped to 0.
        private final ElementAnimator animator = new ElementAnimator()
                .addFrame(ElementAnimator.Property.OPACITY, 0.0F, 1.0F, Tween.LINEAR);

        public TrinketSelect(ISpatial spatial, ResourceLocation trinket, int index, ItemStack stack) {
            super(spatial);
            this.trinket = trinket;
            this.index = index;
            this.stack = stack;
        }

        public boolean isVisible() {
            return this.visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        /**
         * Hover highlighting ignores visibility, unlike clicks.
         */
        public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {

            if (this.m_5953_((double)mouseX, (double)mouseY)) {
                RenderSystem.m_69478_();
                ScreenDrawHelper.draw(
                        VertexFormat.Mode.QUADS,
                        DefaultVertexFormat.f_85815_,
                        buf -> {
                            ScreenDrawHelper.rect(buf, poseStack)
                                    .at(this.getWorldSpatial().x(), this.getWorldSpatial().y())
                                    .dim(this.getWorldSpatial().width(), this.getWorldSpatial().height())
                                    .color(583847116)
                                    .drawColored();
                        }
                );
            }

            // Get animation properties
            float xOff = this.animator.get(ElementAnimator.Property.X);
            float yOff = this.animator.get(ElementAnimator.Property.Y);
            // Opacity is clamped to [0, 1]. Scale values below 1 are raised to 1, so the icon is
            // never drawn smaller than the base scale of 2.
            float opacity = Mth.m_14036_(this.animator.get(ElementAnimator.Property.OPACITY), 0.0F, 1.0F);
            float scaleX = Math.max(1.0F, this.animator.get(ElementAnimator.Property.SCALE_X));
            float scaleY = Math.max(1.0F, this.animator.get(ElementAnimator.Property.SCALE_Y));


            RenderSystem.m_69465_();
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, opacity);

            float scale = 2.0F;
            poseStack.m_85836_();

            // The pivot is the element's centre plus the animated X and Y offsets.
            poseStack.m_85837_((double)(this.getWorldSpatial().x() + xOff + this.getWorldSpatial().width() / 2.0F), (double)(this.getWorldSpatial().y() + yOff + this.getWorldSpatial().height() / 2.0F), 0.0F);

            // Animated scale on top of the base scale
            poseStack.m_85841_(scale * scaleX, scale * scaleY, 1.0F);
            // Shifting back by half of a 16-pixel item keeps the scaled icon centred on the pivot.
            // At scale 2, this gives a 32-pixel icon centred on the pivot.
            poseStack.m_85837_(-8.0F, -8.0F, 0.0F);
            PoseStack modelViewStack = RenderSystem.m_157191_();
            modelViewStack.m_85836_();
            // The pose matrix is multiplied into the model-view stack so the item drawn at 0,0 by
            // m_115123_ picks up the translation and scale. The pop and second m_157182_ stop
            // later draws from keeping it.
            modelViewStack.m_166854_(poseStack.m_85850_().m_85861_());
            RenderSystem.m_157182_();
            Minecraft.m_91087_().m_91291_().m_115123_(stack, 0,0);
            modelViewStack.m_85849_();
            RenderSystem.m_157182_();
            poseStack.m_85849_();
            RenderSystem.m_69482_();
            RenderSystem.m_69461_();
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
            // Explicit bounds test against the world spatial. When the mouse is inside, the
            // stack's tooltip is drawn through m_6057_.
            if (mouseX >= this.getWorldSpatial().x() && mouseX < this.getWorldSpatial().x() + this.getWorldSpatial().width() && mouseY >= this.getWorldSpatial().y() && mouseY < this.getWorldSpatial().y() + this.getWorldSpatial().height()) {
                TommyTradeScreen.this.m_6057_(poseStack, this.stack, mouseX, mouseY);
            }

        }

        /**
         * Clicks are ignored once the "interactable" track reaches 1. startTrinketAnimation adds
         * that track to every TrinketSelect, as 0 at frame 0 and 1 at frame 1, so only the first
         * click of a round gets through.
         */
        public void onPress() {
            float interactable = this.animator.get("interactable");
            if (interactable >= 1.0F) {
                return;
            }
            // Sends the trinket id together with the container's entity id.
            ModNetwork.CHANNEL.sendToServer(new ServerboundRoyaleSelectTrinketMessage(this.trinket, TommyTradeScreen.this.m_6262_().getEntityId()));

            Minecraft.m_91087_().f_91074_.m_6330_(ModSounds.BOOSTER_PACK_SUCCESS_SFX, Minecraft.m_91087_().f_91074_.m_5720_(), 0.7F, 1.0F);
            TommyTradeScreen.this.startTrinketAnimation(this);
        }

        @Override
        public ElementAnimator getAnimation() {
            return this.animator;
        }

        public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
            if (this.m_5953_(mouseX, mouseY) && this.isVisible()) {
                this.onPress();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * targetX centres the element on f_96543_. For example, f_96543_ 480 and width 160 give 160.
     */
    private void startTrinketAnimation(TrinketSelect select) {
        this.trinketAnimationActive = true;
        this.animatingSelect = select;
        this.animTrinket = select.stack;
        float startX = select.getWorldSpatial().x();
        float targetX = (float) this.f_96543_ / 2.0F - select.getWorldSpatial().width() / 2.0F;
        this.animY = select.getWorldSpatial().y();
        this.animTicks = 0;

        // Tracks the absolute x from startX at frame 5 to targetX at frame 20.
        xAnimator = new ElementAnimator()
                .addFrame(ElementAnimator.Property.X, 5f, startX, Tween.LINEAR)
                .addFrame(ElementAnimator.Property.X, 20f, targetX, Tween.EASE_OUT_CUBIC);
        xAnimator.start();

        // The caption fades from 0 to 1 over 20 frames, but it is shown only until tick 10, when
        // finishTrinketAnimation clears the active flag.
        textFade = new KeyframeAnimation()
                .addFrame(0f, 0f, Tween.LINEAR)
                .addFrame(20f, 1f, Tween.EASE_INOUT_QUADRATIC);

    // Frames are appended to each element's existing animator, so the picked one keeps its base
    // opacity frame.
    this.elementStore.getRenderedElementList().forEach(el -> {
        if (el instanceof TrinketSelect ts) {
            if (ts == select) {
                // The picked trinket scales from 1 to 2 between frames 5 and 10 and slides as an
                // offset from 0 to targetX − startX, because render adds X to the world x. For
                // example, startX 320 with targetX 160 gives −160.
                ts.getAnimation()
                        .addUniformScaleKeyframe(5f, 1f, Tween.EASE_INOUT_QUADRATIC)
                        .addUniformScaleKeyframe(10f, 2f, Tween.EASE_INOUT_QUADRATIC)
                        .addFrame(ElementAnimator.Property.X, 5f, 0f, Tween.LINEAR)
                        .addFrame(ElementAnimator.Property.X, 20f, targetX - startX, Tween.EASE_OUT_CUBIC)
                        .addFrame("interactable", 0f, 0f, Tween.LINEAR)
                        .addFrame("interactable", 1f, 1f, Tween.LINEAR);
            } else {
                // Every other trinket fades out and gets scale keyframes down to 0.5 over 10
                // frames.
                ts.getAnimation()
                        .addFrame(ElementAnimator.Property.OPACITY, 0f, 1f, Tween.LINEAR)
                        .addFrame(ElementAnimator.Property.OPACITY, 10f, 0f, Tween.EASE_INOUT_QUADRATIC)
                        .addUniformScaleKeyframe(0f, 1f, Tween.LINEAR)
                        .addUniformScaleKeyframe(10f, 0.5f, Tween.EASE_INOUT_QUADRATIC)
                        .addFrame("interactable", 0f, 0f, Tween.LINEAR)
                        .addFrame("interactable", 1f, 1f, Tween.LINEAR);
            }
            ts.startAnimation();
        }
    });
    }

    /**
     * Tab 1 goes to 2, and any other tab goes to 3. The rebuild discards the animated elements.
     */
    private void finishTrinketAnimation() {
        this.trinketAnimationActive = false;
        // proceed to next tab
        if (this.m_6262_().getTab(this.uuid) == 1) {
            this.m_6262_().setTab(2, this.uuid);
        } else {
            this.m_6262_().setTab(3, this.uuid);
        }
        this.recreateElements();
    }

    /**
     * Each call advances animTicks, xAnimator and every TrinketSelect animator by one step while a
     * trinket animation is active.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (this.trinketAnimationActive) {
            ++this.animTicks;
            if (this.xAnimator != null) {
                this.xAnimator.tick(1.0F);
            }
            if (this.animatingSelect != null) {
                this.animatingSelect.getAnimation().tick(1.0F);
            }

            this.elementStore.getRenderedElementList().forEach(el -> {
                if (el instanceof TrinketSelect ts && ts != this.animatingSelect) {
                    ts.getAnimation().tick(1.0F);
                }
            });

            // On the tenth call animTicks becomes 10 and the screen moves to the next tab.
            if (this.animTicks >= 10) {
                this.finishTrinketAnimation();
            }
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_6305_(@NotNull PoseStack matrixStack, int mouseX, int mouseY, float partialTick) {
        super.m_6305_(matrixStack, mouseX, mouseY, partialTick);
        if (this.trinketAnimationActive) {
            // Adding partialTick smooths the fade between ticks.
            float t = (float)this.animTicks + partialTick;
            float alphaProgress = Mth.m_14036_(this.textFade.evaluate(t), 0.0F, 1.0F);
            // The progress becomes the top byte of the colour, ORed over the low 24 bits 16777215.
            // For example, 0.5 gives alpha 127.
            int alpha = (int)(alphaProgress * 255.0F);
            Component text = new TextComponent("Selected Trinket");
            int width = Minecraft.m_91087_().f_91062_.m_92852_(text);
            Minecraft.m_91087_().f_91062_.m_92889_(matrixStack, text, (float)this.f_96543_ / 2.0F - (float)width / 2.0F, this.animY + 40.0F, alpha << 24 | 16777215);
        }
    }

    /**
     * One selectable loot bundle, drawn as a centred grid of item stacks.
     */
    public class RewardSelect extends AbstractSpatialElement<TommyTradeScreen.RewardSelect> implements IGuiEventElement, IRenderedElement {

        protected final List<ItemStack> loot;
        private final int lootOptionIndex;
        private boolean visible = true;
        private int lootModifier = 1;
        public RewardSelect(ISpatial spatial, List<ItemStack> loot, int lootOptionIndex, int lootModifier) {
            super(spatial);
            this.loot = loot;
            this.lootOptionIndex = lootOptionIndex;
            this.lootModifier = lootModifier;
        }

        public boolean isVisible() {
            return this.visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        /**
         * Five items per row, 20 pixels apart, starting 50 pixels below the top. With width 160,
         * the first column is at x + 32 and the fifth at x + 112.
         */
        public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            if (this.m_5953_((double)mouseX, (double)mouseY)) {
                RenderSystem.m_69478_();
                ScreenDrawHelper.draw(
                        VertexFormat.Mode.QUADS,
                        DefaultVertexFormat.f_85815_,
                        buf -> {
                            ScreenDrawHelper.rect(buf, poseStack)
                                    .at(this.getWorldSpatial().x(), this.getWorldSpatial().y())
                                    .dim(this.getWorldSpatial().width(), this.getWorldSpatial().height())
                                    .color(583847116)
                                    .drawColored();
                        }
                );
            }

            poseStack.m_85836_();
            RenderSystem.m_157182_();

            int itemSpacing = 20;
            int itemsPerRow = 5;
            int itemsWidth = (itemsPerRow -1) * itemSpacing;

            for(int i = 0; i < this.loot.size(); ++i) {
                ItemStack stack = this.loot.get(i);
                int row = i / itemsPerRow;
                int col = i % itemsPerRow;

                int x = col * itemSpacing;
                int y = row * itemSpacing;

                Minecraft.m_91087_().m_91291_().m_115123_(stack, this.getWorldSpatial().x() + (this.getWorldSpatial().width() / 2 - 8 + x - itemsWidth / 2), this.getWorldSpatial().y() + 50+ y);
                // m_115169_ is called with the font at the same position as the item, so it lines
                // up with the item drawn above.
                Minecraft.m_91087_().m_91291_().m_115169_(Minecraft.m_91087_().f_91062_, stack, this.getWorldSpatial().x() + (this.getWorldSpatial().width() / 2 - 8 + x - itemsWidth / 2), this.getWorldSpatial().y() + 50+ y);
                // The tooltip appears only when the mouse is inside both the element and that
                // item's 16×16 cell.
                if (this.m_5953_((double)mouseX, (double)mouseY) && mouseX >= this.getWorldSpatial().x() + (this.getWorldSpatial().width() / 2 - 8 + x -  itemsWidth / 2) && mouseX < this.getWorldSpatial().x() + (this.getWorldSpatial().width() / 2 - 8 + x -  itemsWidth / 2 + 16) && mouseY >= this.getWorldSpatial().y() + 50 + y && mouseY < this.getWorldSpatial().y() + 50 + y + 16) {
                    TommyTradeScreen.this.m_6057_(poseStack, stack, mouseX, mouseY);
                }
            }
            poseStack.m_85849_();
        }


        /**
         * Sends the bundle's index, writes tab -1, calls m_7379_ and then plays the sound. There
         * is no animation step for this pick.
         */
        public void onPress() {
            ModNetwork.CHANNEL.sendToServer(new ServerboundRoyaleSelectLootMessage(this.lootOptionIndex));
            TommyTradeScreen.this.m_6262_().setTab(-1, TommyTradeScreen.this.uuid);
            TommyTradeScreen.this.m_7379_();
            Minecraft.m_91087_().f_91074_.m_6330_(ModSounds.BOOSTER_PACK_SUCCESS_SFX, Minecraft.m_91087_().f_91074_.m_5720_(), 0.7F, 1.0F);
        }

        public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
            if (this.m_5953_(mouseX, mouseY) && this.isVisible()) {
                this.onPress();
                return true;
            } else {
                return false;
            }
        }
    }
}
