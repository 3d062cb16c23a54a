package selnenor.vault.entity.renderer;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Resolves the skin texture of a player profile for an entity that is drawn with a player's skin.
 * Each renderer keeps its own updater. The resolved skin is remembered per profile name, so the
 * skin service is asked once for each profile the renderer sees, not on every frame; when the
 * profile changes, the skin is looked up again.
 */
public class PlayerSkinUpdater {
    private String profileName;
    private ResourceLocation skin;

    public ResourceLocation updatePlayerSkin(Entity entity, GameProfile profile) {
        String name = profile.getName();
        if (this.skin != null && name != null && name.equals(this.profileName)) {
            return this.skin;
        }
        SkinManager skinManager = Minecraft.m_91087_().m_91109_();
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures = skinManager.m_118815_(profile);
        ResourceLocation location;
        if (textures.containsKey(MinecraftProfileTexture.Type.SKIN)) {
            location = skinManager.m_118825_(textures.get(MinecraftProfileTexture.Type.SKIN), MinecraftProfileTexture.Type.SKIN);
        } else if (profile.getId() != null) {
            // No skin from the service: the default skin that belongs to this player's id.
            location = DefaultPlayerSkin.m_118627_(profile.getId());
        } else {
            location = DefaultPlayerSkin.m_118626_();
        }
        this.profileName = name;
        this.skin = location;
        return location;
    }
}
