// Stand-in for Minecraft 1.18.2: net.minecraft.client.User (only what the mod uses).
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public class User {
    private final String name;
    private final String uuid;
    private final String accessToken;

    public User(String name, String uuid, String accessToken) {
        this.name = name;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    public String m_92545_() {
        return this.uuid;
    }

    public String m_92546_() {
        return this.name;
    }

    public GameProfile m_92548_() {
        UUID id;
        try {
            id = UUID.fromString(this.uuid);
        } catch (IllegalArgumentException e) {
            // An unparsable uuid gets a name-based id here; Minecraft's profile gets a null id.
            id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + this.name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return new GameProfile(id, this.name);
    }
}
