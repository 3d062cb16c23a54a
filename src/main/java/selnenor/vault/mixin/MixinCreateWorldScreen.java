/*
 * Adds a vault game rules button to the world creation screen and feeds its edits back into the
 * screen's pending GameRules in f_100844_. After init, the vanilla game rules button is found by
 * its translation key and a twin is placed on the same row. The twin's visibility follows
 * setWorldGenSettingsVisible. The first press writes fixed starting values into f_100844_; each press opens
 * EditVaultGameRulesScreen on those rules. On return, the edited rules are swapped in if any were
 * confirmed.
 */
package selnenor.vault.mixin;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.screen.EditVaultGameRulesScreen;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.world.EnumGameRuleValue;
import selnenor.vault.world.VaultCrystalMode;
import selnenor.vault.world.VaultCrystalRecipeScaling;
import selnenor.vault.world.VaultDeathRestore;
import selnenor.vault.world.VaultExperience;
import selnenor.vault.world.VaultLoot;
import selnenor.vault.world.VaultMode;
import selnenor.vault.world.VaultPartyExpSharing;

import java.lang.reflect.Method;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreateWorldScreen.class)
public abstract class MixinCreateWorldScreen extends Screen {

    @Shadow
    private GameRules f_100844_;

    @Shadow
    private boolean f_170146_;

    /**
     * Null until init finds the vanilla game rules button; every later use checks for that, so
     * without the vanilla button the feature stays silently absent.
     */
    private Button vaultGameRulesButton;

    private boolean vaultGameRulesInitialized;

    protected MixinCreateWorldScreen(Component pTitle) {
        super(pTitle);
    }

    @Inject(method = "init", at = @At("RETURN"))
    private void addVaultGameRulesButton(CallbackInfo ci) {
        // Find the vanilla game rules button
        Button gameRulesButton = null;
        // Scans f_169369_ and stops at the first Button whose message is a TranslatableComponent
        // with key selectWorld.gameRules; buttons with literal text are skipped.
        for (int i = 0; i < this.f_169369_.size(); i++) {
            if (!(this.f_169369_.get(i) instanceof Button button)) continue;
            if (!(button.m_6035_() instanceof TranslatableComponent component)) continue;
            if (component.m_131328_().equals("selectWorld.gameRules")) {
                gameRulesButton = button;
                break;
            }
        }

        // If we found it, add a button on the same row
        if (gameRulesButton != null) {
            // The x position is fixed relative to half of f_96543_: with f_96543_ = 420 the button
            // starts at 55. The y position, width and height are copied from the vanilla button,
            // so both line up.
            int xPos = this.f_96543_ / 2 - 155;
            int yPos = gameRulesButton.f_93621_;
            this.vaultGameRulesButton = this.m_142416_(new Button(xPos, yPos, gameRulesButton.m_5711_(), gameRulesButton.m_93694_(), new TranslatableComponent("selectWorld.vaultGameRules"), button -> openVaultGameRulesScreen()));
            // Hidden while the world generation settings are shown
            this.vaultGameRulesButton.f_93624_ = !this.f_170146_;
        }
    }

    @Inject(method = "setWorldGenSettingsVisible", at = @At("RETURN"))
    private void updateVaultGameRulesButtonVisibility(boolean visible, CallbackInfo ci) {
        // Keep the button hidden while the world generation settings are shown
        if (this.vaultGameRulesButton != null) {
            this.vaultGameRulesButton.f_93624_ = !visible;
        }
    }

    private void openVaultGameRulesScreen() {
        if (!this.vaultGameRulesInitialized) {
            this.ensureVaultGameRulesInitialized();
            this.vaultGameRulesInitialized = true;
        }

        // The callback first switches back to this same screen instance and then applies the
        // result; an empty Optional leaves f_100844_ unchanged.
        this.f_96541_.m_91152_(new EditVaultGameRulesScreen(this.f_100844_, gameRules -> {
            this.f_96541_.m_91152_((CreateWorldScreen) (Object) this);
            gameRules.ifPresent(newRules -> this.f_100844_ = newRules);
        }));
    }

    /**
     * Called on the first press only, so the edit screen first opens with exactly these values,
     * whatever was set there before.
     */
    private void ensureVaultGameRulesInitialized() {
        this.initBooleanRule(ModGameRules.FINAL_VAULT_ALLOW_PARTY, true);
        this.initBooleanRule(ModGameRules.JOIN_REQUIRE_PARTY, true);
        this.initBooleanRule(ModGameRules.ALLOW_XAERO, false);
        this.initBooleanRule(ModGameRules.NO_OP_DIFFICULTY, true);
        this.initBooleanRule(ModGameRules.PRINT_SAVE_DATA_TIMING, false);
        this.initBooleanRule(ModGameRules.BOOST_PENALTY, false);
        this.initBooleanRule(ModGameRules.QUEST_EXPERT_MODE, false);
        this.initBooleanRule(ModGameRules.ALLOW_MENTOR_BREW, true);
        this.initBooleanRule(ModGameRules.ALLOW_KNOWLEDGE_BREW, true);
        this.initBooleanRule(ModGameRules.WEIGHTED_ARTIFACTS, true);
        this.initBooleanRule(ModGameRules.VAULT_DOLL_AI, true);
        this.initBooleanRule(ModGameRules.PRELOAD_TEMPLATES, false);

        this.initIntegerRule(ModGameRules.HERALD_MIN_LEVEL, 100);
        this.initIntegerRule(ModGameRules.TEMPLATE_CACHE_SIZE, 32);
        this.initIntegerRule(ModGameRules.VAULT_TIMER, 25);
        this.initIntegerRule(ModGameRules.LEVEL_LOCK, 100);
        this.initIntegerRule(ModGameRules.TEAM_MAX_SIZE, 8);

        // Enum rules go through reflection. DEATH_RESTORE, after them, is set by a direct cast to
        // EnumGameRuleValue instead, so an error there is not caught by initEnumRule's handler.
        this.initEnumRule(ModGameRules.MODE, VaultMode.NORMAL);
        this.initEnumRule(ModGameRules.LOOT, VaultLoot.NORMAL);
        this.initEnumRule(ModGameRules.EXPERIENCE, VaultExperience.NORMAL);
        this.initEnumRule(ModGameRules.CRYSTAL_MODE, VaultCrystalMode.NORMAL);
        this.initEnumRule(ModGameRules.CRYSTAL_RECIPE_SCALING, VaultCrystalRecipeScaling.NORMAL);
        this.initEnumRule(ModGameRules.PARTY_EXP_SHARING, VaultPartyExpSharing.DISABLED);
        ((EnumGameRuleValue) this.f_100844_.m_46170_(ModGameRules.DEATH_RESTORE)).set(VaultDeathRestore.DEATH, null);
    }

    /**
     * Writes only when the current value differs from the default; the server argument to m_46246_
     * is passed as null.
     */
    private void initBooleanRule(GameRules.Key<GameRules.BooleanValue> key, boolean defaultValue) {
        GameRules.BooleanValue value = this.f_100844_.m_46170_(key);

        if (value.m_46223_() != defaultValue) {
            value.m_46246_(defaultValue, null);
        }
    }

    /**
     * Same pattern for integers: the value is read with m_46288_ and written with m_151489_ only
     * on a mismatch, so a TEAM_MAX_SIZE of 4 becomes 8.
     */
    private void initIntegerRule(GameRules.Key<GameRules.IntegerValue> key, int defaultValue) {
        GameRules.IntegerValue value = this.f_100844_.m_46170_(key);

        if (value.m_46288_() != defaultValue) {
            value.m_151489_(defaultValue, null);
        }
    }

    private <T, V extends GameRules.Value<V>> void initEnumRule(GameRules.Key<V> key, T defaultValue) {
        try {
            V value = this.f_100844_.m_46170_(key);
            // getMethod looks for a public setMode whose first parameter is exactly the default's
            // runtime class and whose second is MinecraftServer; the server is passed as null.
            Method setMode = value.getClass().getMethod("setMode", defaultValue.getClass(), MinecraftServer.class);
            setMode.invoke(value, defaultValue, null);
        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to initialize gamerule: " + key.m_46328_());
        }
    }
}
