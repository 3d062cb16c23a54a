package selnenor.vault.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * The skin shown for a player name: the default skin and arm model the name's offline id gets.
 * Empty until a name is set.
 */
public class SkinProfile {

    @Nullable
    private String name;
    @Nullable
    private UUID id;

    public SkinProfile() {
    }

    public void updateSkin(@Nullable String name) {
        if (name == null || name.isBlank()) {
            this.name = null;
            this.id = null;
            return;
        }

        if (name.equals(this.name)) {
            return;
        }

        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isEmpty() {
        return this.id == null;
    }

    @Nullable
    public String getName() {
        return this.name;
    }

    public ResourceLocation getLocationSkin() {
        return this.id == null ? DefaultPlayerSkin.m_118626_() : DefaultPlayerSkin.m_118627_(this.id);
    }

    public boolean isSlim() {
        return this.id != null && "slim".equals(DefaultPlayerSkin.m_118629_(this.id));
    }
}
