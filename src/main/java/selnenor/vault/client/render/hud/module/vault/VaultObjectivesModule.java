/*
 * Draws the objective panel for the vault the HUD player is in and keeps separate layout settings
 * for each kind of objective. Each render pass finds the first objective the listener should see,
 * turns it into a type key and stores that key in currentObjectiveType. Later calls to
 * getPosition, setPosition, getScale and resetToDefaultPosition read that key, so they act on the
 * settings of the last rendered kind. They fall back to the shared base position and scale while
 * the key is null. getSize gives a fixed or board-derived footprint for each kind, and
 * getSettingsPages builds one page of controls for each type key.
 */
package selnenor.vault.client.render.hud.module.vault;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;

import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.BingoBoardHud;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.client.render.hud.ScavengerHuntHud;
import selnenor.vault.client.render.hud.VaultCompletedHud;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.render.hud.VaultIntroHud;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ButtonSetting;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.ModuleSettingsPage;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.objective.BingoObjective;
import selnenor.vault.core.vault.objective.CakeObjective;
import selnenor.vault.core.vault.objective.ElixirObjective;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.MaterialShrineObjective;
import selnenor.vault.core.vault.objective.MonolithObjective;
import selnenor.vault.core.vault.objective.Objective;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.vault.objective.ScavengerBingoObjective;
import selnenor.vault.core.vault.objective.ScavengerObjective;
import selnenor.vault.core.vault.objective.VaultRoyaleObjective;
import selnenor.vault.core.vault.objective.scavenger.ScavengerGoal;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModOptions;
import selnenor.vault.options.VaultOptionsRegistry;
import selnenor.vault.options.types.ObjectiveHudSettings;
import selnenor.vault.task.BingoTask;
import selnenor.vault.task.Task;
import selnenor.vault.util.Alignment;
import selnenor.vault.world.data.ChallengeData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class VaultObjectivesModule extends InVaultModule<ModuleRenderContext> {

    /**
     * Null before the first render and whenever the first rendered objective has no type key. Null
     * also makes the position, scale and reset methods act on the shared base settings instead of
     * a per-type entry.
     */
    private String currentObjectiveType = null; // Track the type of objective currently being rendered

    public VaultObjectivesModule() {
        super("vault_objectives", "Vault Objectives", "Displays the current vault objective.");
    }

    /**
     * Adds an "expanded" flag to the context. It is true only when the Minecraft field read here
     * is null and the openBingo keybind reports true. bingoBoardSize reads this flag to choose
     * between the expanded and compact board dimensions.
     */
    @Override
    public ModuleRenderContext createRenderContext(float renderScale, int screenWidth, int screenHeight, double mouseX, double mouseY, boolean editing, boolean selected, PoseStack poseStack, float partialTicks) {
        ModuleRenderContext context = super.createRenderContext(renderScale, screenWidth, screenHeight, mouseX, mouseY, editing, selected, poseStack, partialTicks);
        context.setCustomData("expanded", Minecraft.m_91087_().f_91080_ == null && ModKeybinds.openBingo.m_90857_());
        return context;
    }

    @Override
    protected void renderVault(ModuleRenderContext context, Vault vault, Listener listener) {
        // Nothing is drawn without a HUD player, and in that case currentObjectiveType keeps the
        // value from the previous pass.
        Minecraft mc = Minecraft.m_91087_();
        Player hudPlayer = VaultHudPlayer.get();
        if (hudPlayer == null) {
            return;
        }

        // Update the current objective type being rendered
        Objective obj = this.getFirstRenderedObjective(vault, listener).orElse(null);
        // Runs on every render, so the type key follows the objective as it changes. It can become
        // null again for kinds that getObjectiveTypeKey does not map.
        this.currentObjectiveType = getObjectiveTypeKey(obj);

        context.getPoseStack().m_85836_();
        int bw = this.baseWidth(context);
        // Half the base width is passed on the x axis. This matches the centre-top anchor returned
        // by getAnchorPoint.
        context.getPoseStack().m_85837_((float)bw / 2.0F, 0.0, 0.0);
        int tabOffset = InventoryHudHelper.getTabListYOffset();
        // The tab list offset is applied only when it is positive, so a zero or negative value
        // leaves the panel where it is.
        if (tabOffset > 0) {
            context.getPoseStack().m_85837_(0.0, tabOffset, 0.0);
        }

        RenderSystem.m_69478_();
        // The vault's intro card, and once the vault is won its completed card, stand in place of the objectives;
        // the objectives settle in as the intro ends.
        if (!VaultIntroHud.render(context.getPoseStack())
                && !VaultCompletedHud.render(vault, hudPlayer.m_142081_(), context.getPoseStack())) {
            float landing = VaultIntroHud.objectivesLandingScale();
            // The landing scale is applied to the same pose stack before the listener draws, so
            // the objectives are scaled as the intro ends.
            context.getPoseStack().m_85841_(landing, landing, 1.0F);
            listener.renderObjectives(vault, context.getPoseStack(), mc.m_91268_(), context.getPartialTicks(), hudPlayer);
        }
        // Closes the pose-stack call made at the start of the method. That call is reached on
        // every path after the player check, including when the intro or completed card was drawn.
        context.getPoseStack().m_85849_();
    }

    @Override
    @Nullable
    public HudPosition getPosition() {
        // If an objective type is being rendered, return the base position with its offset applied
        HudPosition basePosition = ModOptions.OBJECTIVES_POSITION.getValue();
        // When the base position is null, this returns null even if a type is set, because there
        // is nothing to offset.
        if (basePosition != null && currentObjectiveType != null) {
            ObjectiveHudSettings.ObjectiveSettings settings = getObjectiveSettings(currentObjectiveType);
            // The per-type entry stores only an offset and scale. The result always depends on the
            // current base position.
            return settings.applyOffset(basePosition);
        }
        
        // Fallback to base position
        return basePosition;
    }
    
    /**
     * Works like getPosition but takes an explicit type and ignores currentObjectiveType. The
     * settings screens can use it to show any type, not only the one being rendered.
     */
    @Nullable
    public HudPosition getPositionForObjective(String objectiveType) {
        // Get position for specific objective type
        HudPosition basePosition = ModOptions.OBJECTIVES_POSITION.getValue();
        if (basePosition != null && objectiveType != null) {
            ObjectiveHudSettings.ObjectiveSettings settings = getObjectiveSettings(objectiveType);
            return settings.applyOffset(basePosition);
        }
        return basePosition;
    }

    @Override
    public void setPosition(HudPosition pos) {
        // If no type is set, or the base position is null, the whole position falls through to
        // become the new base position.
        if (currentObjectiveType != null) {
            // Set offset for current objective type
            HudPosition basePosition = ModOptions.OBJECTIVES_POSITION.getValue();
            if (basePosition != null) {
                // Screen dimensions
                int screenWidth = Minecraft.m_91087_().m_91268_().m_85445_();
                int screenHeight = Minecraft.m_91087_().m_91268_().m_85446_();
                
                // Rebase the new position onto the base position's anchor
                HudPosition rebased = HudPosition.fromPixels(
                    pos.getScaledX(screenWidth),
                    pos.getScaledY(screenHeight),
                    screenWidth, screenHeight,
                    basePosition.getScreenAnchor()
                );
                
                // Calculate offset delta required
                float offsetX = rebased.getOffsetX() - basePosition.getOffsetX();
                float offsetY = rebased.getOffsetY() - basePosition.getOffsetY();
                
                // Update settings
                ObjectiveHudSettings settings = ModOptions.OBJECTIVES_HUD_SETTINGS.getValue();
                ObjectiveHudSettings.ObjectiveSettings objSettings = settings.getSettings(currentObjectiveType);
                objSettings.setOffsetX(offsetX);
                objSettings.setOffsetY(offsetY);
                
                // This path saves the whole options registry. setPositionForObjective writes the
                // settings back through setValue instead.
                VaultOptionsRegistry.saveOptions();
                return;
            }
        }
        // Otherwise set the base position
        ModOptions.OBJECTIVES_POSITION.setValue(pos);
    }
    
    public void setPositionForObjective(String objectiveType, HudPosition pos) {
        // Set position offset for specific objective type
        HudPosition basePosition = ModOptions.OBJECTIVES_POSITION.getValue();
        // Unlike setPosition, a null base or null type does nothing here. The base position is
        // never replaced.
        if (basePosition != null && objectiveType != null) {
            // Screen dimensions
            int screenWidth = Minecraft.m_91087_().m_91268_().m_85445_();
            int screenHeight = Minecraft.m_91087_().m_91268_().m_85446_();
            
            // Rebase the new position onto the base position's anchor
            HudPosition rebased = HudPosition.fromPixels(
                pos.getScaledX(screenWidth),
                pos.getScaledY(screenHeight),
                screenWidth, screenHeight,
                basePosition.getScreenAnchor()
            );
            
            // Calculate offset delta required
            float offsetX = rebased.getOffsetX() - basePosition.getOffsetX();
            float offsetY = rebased.getOffsetY() - basePosition.getOffsetY();
            
            // Update settings
            ObjectiveHudSettings settings = ModOptions.OBJECTIVES_HUD_SETTINGS.getValue();
            ObjectiveHudSettings.ObjectiveSettings objSettings = settings.getSettings(objectiveType);
            objSettings.setOffsetX(offsetX);
            objSettings.setOffsetY(offsetY);
            
            // The settings object from getValue is changed in place and then passed back to
            // setValue.
            ModOptions.OBJECTIVES_HUD_SETTINGS.setValue(settings);
        }
    }

    @Override
    public void resetToDefaultPosition() {
        // A reset affects only the current type's entry. The shared base is reset only when no
        // type is being rendered.
        if (currentObjectiveType != null) {
            // Reset offset for current objective type
            ObjectiveHudSettings settings = ModOptions.OBJECTIVES_HUD_SETTINGS.getValue();
            settings.setSettings(currentObjectiveType, ObjectiveHudSettings.ObjectiveSettings.createDefault());
            ModOptions.OBJECTIVES_HUD_SETTINGS.setValue(settings);
        } else {
            // Reset base position if no specific objective
            ModOptions.OBJECTIVES_POSITION.resetToDefault();
        }
        // Runs on both branches, so the elixir orb option is reset whatever objective is current.
        // resetToDefaultPositionForObjective does this only for "elixir".
        ModOptions.ELIXIR_ORB_NUMBERS.resetToDefault();
    }
    
    /**
     * Replaces the type's offset and scale with a fresh default entry. A null type does nothing.
     */
    public void resetToDefaultPositionForObjective(String objectiveType) {
        // Reset offset for specific objective type
        if (objectiveType != null) {
            ObjectiveHudSettings settings = ModOptions.OBJECTIVES_HUD_SETTINGS.getValue();
            settings.setSettings(objectiveType, ObjectiveHudSettings.ObjectiveSettings.createDefault());
            ModOptions.OBJECTIVES_HUD_SETTINGS.setValue(settings);
            
            // Also reset elixir orb numbers if this is elixir
            if (objectiveType.equals("elixir")) {
                ModOptions.ELIXIR_ORB_NUMBERS.resetToDefault();
            }
        }
    }

    @Override
    public float getScale() {
        // The per-type scale replaces the module's own scale entirely rather than multiplying it.
        if (currentObjectiveType != null) {
            return getObjectiveSettings(currentObjectiveType).getScale();
        }
        return super.getScale();
    }
    
    public float getScaleForObjective(String objectiveType) {
        if (objectiveType != null) {
            return getObjectiveSettings(objectiveType).getScale();
        }
        // With no type this returns 1.0, not the module scale that getScale falls back to.
        return 1.0f;
    }
    
    public void setScaleForObjective(String objectiveType, float scale) {
        if (objectiveType != null) {
            ObjectiveHudSettings settings = ModOptions.OBJECTIVES_HUD_SETTINGS.getValue();
            ObjectiveHudSettings.ObjectiveSettings objSettings = settings.getSettings(objectiveType);
            objSettings.setScale(scale);
            ModOptions.OBJECTIVES_HUD_SETTINGS.setValue(settings);
        }
    }
    
    public boolean isSimplifiedForObjective(String objectiveType) {
        if (objectiveType != null) {
            return getObjectiveSettings(objectiveType).isSimplified();
        }
        return false;
    }
    
    public void setSimplifiedForObjective(String objectiveType, boolean simplified) {
        if (objectiveType != null) {
            ObjectiveHudSettings settings = ModOptions.OBJECTIVES_HUD_SETTINGS.getValue();
            ObjectiveHudSettings.ObjectiveSettings objSettings = settings.getSettings(objectiveType);
            objSettings.setSimplified(simplified);
            ModOptions.OBJECTIVES_HUD_SETTINGS.setValue(settings);
        }
    }
    
    /**
     * Reads the stored flag and writes its opposite back through setSimplifiedForObjective, which
     * stores the settings again.
     */
    public void toggleSimplifiedForObjective(String objectiveType) {
        if (objectiveType != null) {
            boolean current = isSimplifiedForObjective(objectiveType);
            setSimplifiedForObjective(objectiveType, !current);
        }
    }
    
    /**
     * Static and always reads the "scavenger" entry, no matter which objective is currently
     * rendered.
     */
    public static boolean isScavengerSimplified() {
        ObjectiveHudSettings settings = ModOptions.OBJECTIVES_HUD_SETTINGS.getValue();
        return settings.getSettings("scavenger").isSimplified();
    }
    
    private ObjectiveHudSettings.ObjectiveSettings getObjectiveSettings(String objectiveType) {
        ObjectiveHudSettings settings = ModOptions.OBJECTIVES_HUD_SETTINGS.getValue();
        return settings.getSettings(objectiveType);
    }
    
    /**
     * Gets the type of the objective currently being rendered
     */
    public String getCurrentObjectiveType() {
        return currentObjectiveType;
    }
    
    /**
     * Sets the type of the objective currently being rendered
     */
    public void setCurrentObjectiveType(String objectiveType) {
        this.currentObjectiveType = objectiveType;
    }
    
    /**
     * Gets the objective type key for a given objective
     */
    public static String getObjectiveTypeKey(Objective objective) {
        if (objective == null) return null;
        
        if (objective.getKey().equals(ElixirObjective.KEY)) {
            return "elixir";
        } else if (objective.getKey().equals(BingoObjective.KEY) || objective instanceof ScavengerBingoObjective) {
            return "bingo";
        } else if (objective.getKey().equals(ScavengerObjective.KEY)) {
            return "scavenger";
        } else if (objective instanceof CakeObjective) {
            return "cake";
        } else if (objective instanceof RuneBossObjective) {
            return "rune_boss";
        } else if (objective.getKey().equals(MonolithObjective.KEY)) {
            return "monolith";
        } else if (objective.getKey().equals(VaultRoyaleObjective.KEY)) {
            return "royale";
        }
        
        return null;
    }

    @Override
    protected Alignment getAnchorPoint() {
        return new Alignment(Alignment.Horizontal.CENTER, Alignment.Vertical.TOP);
    }

    /**
     * baseWidth and baseHeight each call getSize on their own, so the objective lookup runs once
     * for each dimension.
     */
    @Override
    protected int baseWidth(ModuleRenderContext context) {
        return getSize(context).getFirst();
    }

    protected Pair<Integer, Integer> getSize(ModuleRenderContext context) {
        // Vault and listener come from the context's custom data. When either is missing, or no
        // objective renders, the module's default size is used.
        Vault vault = context.getCustomData("vault", null);
        if (vault != null) {
            Listener listener = context.getCustomData("listener", null);
            if (listener != null) {
                Objective obj = this.getFirstRenderedObjective(vault, listener).orElse(null);
                if (obj != null) {
                    // Monolith, elixir and royale share one fixed footprint of 155 by 25.
                    if (obj.getKey().equals(MonolithObjective.KEY) || obj.getKey().equals(ElixirObjective.KEY) || obj.getKey().equals(VaultRoyaleObjective.KEY)) {
                        return Pair.of(155, 25);
                    }
                    if (obj.getKey().equals(GreedRushObjective.KEY)) {
                        return Pair.of(160, 37);
                    }
                    if (obj.getKey().equals(MaterialShrineObjective.KEY)) {
                        return Pair.of(160, 46);
                    }
                    if (obj.getKey().equals(BingoObjective.KEY)) {
                        BingoObjective bingo = (BingoObjective)obj;
                        // In a PvP vault each listener has its own task, looked up by listener id.
                        // Otherwise one shared task is used. A task that is not a BingoTask falls
                        // through to the default size.
                        Task task = VaultUtils.isPvPVault(vault)
                            ? bingo.get(BingoObjective.TASKS).get(listener.getId())
                            : bingo.get(BingoObjective.TASK);
                        if (task instanceof BingoTask bingoTask) {
                            return this.bingoBoardSize(context, bingoTask.getWidth(), bingoTask.getHeight());
                        }
                    } else {
                        // Reached only when the key is not the bingo key, so a collector-style
                        // objective is sized from its own grid width and height.
                        if (obj instanceof ScavengerBingoObjective collector) {
                            return this.bingoBoardSize(context, collector.getWidth(), collector.getHeight());
                        }

                        if (obj.getKey().equals(ScavengerObjective.KEY)) {
                            ScavengerObjective scavenger = (ScavengerObjective)obj;
                            ScavengerGoal.ObjList goals = scavenger.getHudGoals(listener.getId());
                            // With no goals for this listener, a 32 by 32 placeholder is used.
                            // Otherwise the width depends on the goals and the scavenger
                            // simplified flag, and the height stays 32.
                            if (goals == null) {
                                return Pair.of(32, 32);
                            }

                            return Pair.of(ScavengerHuntHud.widthFor(goals, this.isSimplifiedForObjective("scavenger")), 32);
                        }

                        if (obj instanceof CakeObjective) {
                            return Pair.of(42, 42);
                        }

                        if (obj instanceof RuneBossObjective rune) {
                            // The height is at least 52. For example, a panel bottom of 70 gives a
                            // height of 70, and a bottom of 40 still gives 52. With the panel
                            // hidden the height is always 52.
                            int height = RuneBossObjective.isTabPanelShown()
                                ? Math.max(52, rune.tabPanelBottom())
                                : 52;
                            return Pair.of(160, height);
                        }
                    }
                }
            }
        }

        return Pair.of(super.baseWidth(context), super.baseHeight(context));
    }

    /**
     * Walks the listener's objective ids in their stored order and returns the first one that
     * exists in the vault and says it should render for the HUD player. getSize and renderVault
     * both use it, so size and type key come from the same objective.
     */
    protected Optional<Objective> getFirstRenderedObjective(Vault vault, Listener listener) {
        Player player = VaultHudPlayer.get();
        if (player == null) {
            return Optional.empty();
        }
        
        for (int objectiveId : listener.get(Listener.OBJECTIVES)) {
            Optional<Objective> objective = vault.get(Vault.OBJECTIVES).get(objectiveId);
            if (objective.isPresent() && objective.get().shouldRender(vault, player)) {
                return objective;
            }
        }

        return Optional.empty();
    }

    /**
     * "expanded" defaults to false when the context lacks it. Note that the compact height depends
     * only on the row count.
     */
    private static Pair<Integer, Integer> bingoBoardSize(ModuleRenderContext context, int width, int height) {
        return context.getCustomData("expanded", false)
            ? Pair.of(BingoBoardHud.expandedWidth(width, height), BingoBoardHud.expandedHeight(width, height))
            : Pair.of(BingoBoardHud.compactWidth(width, height), BingoBoardHud.compactHeight(height));
    }

    @Override
    protected int baseHeight(ModuleRenderContext context) {
        return getSize(context).getSecond();
    }

    @Override
    public boolean isHidden(ModuleRenderContext context) {
        // Visibility depends only on the challenge data check, not on whether an objective exists.
        // When nothing renders, the panel still takes the default size.
        return !ChallengeData.shouldRenderObjectives();
    }

    @Override
    public List<ModuleSettingsPage> getSettingsPages() {
        // There is one page for each type key that getObjectiveTypeKey can return. Each page id
        // equals its key, which is also the key for that page's entry in ObjectiveHudSettings.
        return List.of(
            createObjectiveSettingsPage("elixir", "Elixir"),
            createObjectiveSettingsPage("bingo", "Bingo and Collector"),
            createObjectiveSettingsPage("scavenger", "Scavenger"),
            createObjectiveSettingsPage("cake", "Cake"),
            createObjectiveSettingsPage("rune_boss", "Rune Boss"),
            createObjectiveSettingsPage("monolith", "Monolith"),
            createObjectiveSettingsPage("royale", "Royale")
        );
    }
    
    private ModuleSettingsPage createObjectiveSettingsPage(String objectiveType, String displayName) {
        List<ModuleSetting> settings = new ArrayList<>();
        // The slider works on the scale shifted by 0.5. A stored scale of 1.0 shows as 0.5, and a
        // slider value of 0.75 stores 1.25.
        settings.add(new SliderSetting(objectiveType + "_scale", new TextComponent("Size"), new TextComponent("Adjust the scale of the " + displayName + " objective HUD"), () -> new TextComponent("Size"), () -> this.getScaleForObjective(objectiveType) - 0.5F, (value) -> this.setScaleForObjective(objectiveType, value + 0.5F)));
        
        // Add simplified toggle for Scavenger objective
        if (objectiveType.equals("scavenger")) {
            // Only the scavenger page gets this toggle. Its label shows the current mode, and
            // pressing it flips the stored flag.
            settings.add(new ToggleButtonSetting(objectiveType + "_simplified", new TextComponent("Simplified View"), new TextComponent("Toggle between detailed and simplified display for Scavenger objectives"), () -> isSimplifiedForObjective(objectiveType) ? "Simplified" : "Detailed", () -> toggleSimplifiedForObjective(objectiveType)));
        }

        if (objectiveType.equals("bingo")) {
            // Adds one toggle for each entry in BingoBoardHud.SETTINGS, each keyed by its option's
            // key. The label and action come from that entry.
            for (BingoBoardHud.Setting setting : BingoBoardHud.SETTINGS) {
                settings.add(new ToggleButtonSetting(
                    setting.option().getKey().m_135815_(),
                    new TextComponent(setting.name()),
                    new TextComponent(setting.description()),
                    setting::valueText,
                    setting::toggle
                ));
            }
        }
        
        // Every page ends with a reset button. It resets only that type's offset and scale, plus
        // the elixir orb option on the elixir page.
        settings.add(new ButtonSetting(objectiveType + "_reset", new TextComponent("Reset Position"), new TextComponent("Reset the position offset for " + displayName + " to default"), () -> new TextComponent("Reset"), () -> this.resetToDefaultPositionForObjective(objectiveType)));
        return new ModuleSettingsPage(objectiveType, new TextComponent(displayName), settings);
    }
}
