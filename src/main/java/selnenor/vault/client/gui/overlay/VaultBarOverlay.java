package selnenor.vault.client.gui.overlay;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.util.function.ObservableSupplier;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

/**
 * The client's copy of the player's vault level, experience and unspent points, as the server
 * last sent them, and the state the vault bar HUD module draws from.
 */
public class VaultBarOverlay {

    public static final ResourceLocation VAULT_HUD_SPRITE = VaultMod.id("textures/gui/vault_hud.png");

    public static int vaultLevel;
    public static int vaultExp;
    /** Experience needed to reach the next level. */
    public static int tnl;
    public static int maxLevel;
    public static int unspentSkillPoints;
    public static int unspentKnowledgePoints;
    public static int unspentArchetypePoints;
    public static int unspentExpertisePoints;
    public static int unspentPrestigePoints;

    /** The level as text; rebuilt when the level changes. */
    public static Component vaultLevelComponent = new TextComponent("0");
    public static final ObservableSupplier<Integer> VAULT_LEVEL_SUPPLIER = ObservableSupplier.of(() -> vaultLevel, Objects::equals);

    /** Wall-clock time of the last bar frame, in milliseconds. */
    public static long previousTick = System.currentTimeMillis();
    public static final ExpGainedAnimation expGainedAnimation = new ExpGainedAnimation();

    public static void onVaultLevelChanged(Integer level) {
        vaultLevelComponent = new TextComponent(String.valueOf(level));
    }

    /**
     * Share of the way to the next level, 0 when nothing is needed.
     */
    public static float levelProgress() {
        return tnl <= 0 ? 0.0F : (float) vaultExp / (float) tnl;
    }

    /**
     * How far the game's own effect icons (top right) reach down: one row for beneficial effects,
     * a second for harmful ones. HUD pieces at the top right move down by this much.
     */
    public static int potionOffsetY(Player player) {
        boolean beneficial = false;
        boolean harmful = false;
        for (MobEffectInstance effect : player.m_21220_()) {
            if (!effect.m_19572_()) {
                continue;
            }
            if (effect.m_19544_().m_19486_()) {
                beneficial = true;
            } else {
                harmful = true;
            }
        }
        if (harmful) {
            return 51;
        }
        return beneficial ? 26 : 0;
    }

    /**
     * A glow over the bar after experience is gained: it rises and falls over
     * {@link #DURATION_MS}, restarting whenever the experience or level goes up.
     */
    public static class ExpGainedAnimation {
        public static final int DURATION_MS = 1000;

        private int lastLevel = Integer.MIN_VALUE;
        private int lastExp;
        private int elapsedMs = DURATION_MS;

        public void tick(int deltaMs) {
            if (this.lastLevel != Integer.MIN_VALUE && (vaultLevel > this.lastLevel || vaultLevel == this.lastLevel && vaultExp > this.lastExp)) {
                this.elapsedMs = 0;
            } else {
                this.elapsedMs = Math.min(DURATION_MS, this.elapsedMs + Math.max(0, deltaMs));
            }
            this.lastLevel = vaultLevel;
            this.lastExp = vaultExp;
        }

        public float getValue() {
            return this.elapsedMs >= DURATION_MS ? 0.0F : Easing.BUMP.calc((float) this.elapsedMs / DURATION_MS);
        }
    }

}
