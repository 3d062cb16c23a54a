// Stand-in for Minecraft 1.18.2: net.minecraft.client.sounds.WeighedSoundEvents (only what the mod uses).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.annotation.Nullable;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
    private final List<Sound> list = new ArrayList<>();
    private final Random random = new Random();
    private final ResourceLocation location;
    @Nullable
    private final Component subtitle;

    public WeighedSoundEvents(ResourceLocation location, @Nullable String subtitle) {
        this.location = location;
        this.subtitle = subtitle == null ? null : new net.minecraft.network.chat.TranslatableComponent(subtitle);
    }

    /**
     * Picks uniformly, ignoring weights; when empty it builds a Sound where the game returns its
     * empty sound.
     */
    public Sound m_6776_() {
        if (this.list.isEmpty()) {
            return new Sound(this.location.toString(), 1.0F, 1.0F, 1, Sound.Type.FILE, false);
        }
        return this.list.get(this.random.nextInt(this.list.size()));
    }

}
