/*
 * Carries camera settings as a modifier: whether the camera sits behind the player, plus two
 * rotation values. A shared DEFAULT instance uses behind-player true, zero rotations, a black
 * display color and an empty description.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

public class CameraModifier extends VaultModifier<CameraModifier.Properties> {

    /**
     * Built once at class load and shared by all users of DEFAULT.
     */
    public static final CameraModifier DEFAULT = new CameraModifier(VaultMod.id("default_camera"), new Properties(true, 0f, 0f), new Display("Default Camera", TextColor.m_131268_("#000000"), "", null, null));

    public CameraModifier(ResourceLocation name, Properties properties, Display display) {
        super(name, properties, display);
    }

    public static class Properties {
        @Expose
        private boolean behindPlayer;
        @Expose
        private float xRot;
        @Expose
        private float yRot;

        public Properties(boolean behindPlayer, float xRot, float yRot) {
            this.behindPlayer = behindPlayer;
            this.xRot = xRot;
            this.yRot = yRot;
        }

        public boolean isBehindPlayer() {
            return this.behindPlayer;
        }

        public float getXRot() {
            return this.xRot;
        }

        public float getYRot() {
            return this.yRot;
        }
    }
}
