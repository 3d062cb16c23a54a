// Stand-in for Minecraft 1.18.2: net.minecraft.client.Options (only what the mod uses).
package net.minecraft.client;

import com.google.common.collect.Lists;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Options {
    private static final Logger LOGGER = LogManager.getLogger();
    public double f_92068_ = 70.0D;
    public float f_92070_ = 1.0F;
    public int f_92072_;
    public ParticleStatus f_92073_ = ParticleStatus.ALL;
    public boolean f_92062_;
    public boolean f_92063_;
    public boolean f_92064_;
    public boolean f_92082_;
    public boolean f_92125_;
    public double f_92124_ = 0.5D;
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping f_92097_ = new KeyMapping("key.pickItem", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping f_92098_ = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping f_92099_ = new KeyMapping("key.playerlist", 258, "key.categories.multiplayer");
    public final KeyMapping f_92100_ = new KeyMapping("key.command", 47, "key.categories.multiplayer");
    public KeyMapping[] f_92059_ = new KeyMapping[]{this.f_92096_, this.f_92095_, this.f_92085_, this.f_92086_,
            this.f_92087_, this.f_92088_, this.f_92089_, this.f_92090_, this.f_92091_, this.f_92094_, this.f_92092_,
            this.f_92098_, this.f_92099_, this.f_92097_, this.f_92100_, this.f_92093_};
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final File optionsFile;

    /**
     * The game loads options.txt here; this stub only records its path, so every option keeps the
     * default its field declares.
     */
    public Options(Minecraft minecraft, File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
    }

    public float m_92141_(float defaultOpacity) {
        return (float) this.f_92124_ * defaultOpacity;
    }

    public CameraType m_92176_() {
        return this.cameraType;
    }

    public void m_92157_(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /**
     * Writes only these four settings and the key bindings, far fewer than the game's save, so a
     * file written here drops every other option.
     */
    public void m_92169_() {
        List<String> lines = Lists.newArrayList();
        lines.add("fov:" + (this.f_92068_ - 70.0D) / 40.0D);
        lines.add("guiScale:" + this.f_92072_);
        lines.add("particles:" + this.f_92073_.m_35965_());
        lines.add("advancedItemTooltips:" + this.f_92125_);
        for (KeyMapping mapping : this.f_92059_) {
            lines.add("key_" + mapping.m_90860_() + ":" + mapping.m_90865_()
                    + (mapping.getKeyModifier() == net.minecraftforge.client.settings.KeyModifier.NONE ? "" : ":" + mapping.getKeyModifier()));
        }
        try {
            Files.createDirectories(this.optionsFile.toPath().getParent());
            Files.write(this.optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to save options", e);
        }
    }
}
