package selnenor.vault.entity;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.resources.ResourceLocation;

/**
 * An entity drawn with a player's skin (companions, decoys). The profile is synched to clients
 * through OPTIONAL_GAME_PROFILE_SERIALIZER: id (when known) and name. Clients fetch the skin of the
 * profile and keep it here.
 */
public interface IPlayerSkinHolder {

    EntityDataSerializer<Optional<GameProfile>> OPTIONAL_GAME_PROFILE_SERIALIZER = new EntityDataSerializer<>() {
        @Override
        public void m_6856_(FriendlyByteBuf buf, Optional<GameProfile> value) {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(profile -> {
                buf.writeBoolean(profile.getId() != null);
                if (profile.getId() != null) {
                    buf.m_130077_(profile.getId());
                }
                buf.m_130070_(profile.getName() == null ? "" : profile.getName());
            });
        }

        @Override
        public Optional<GameProfile> m_6709_(FriendlyByteBuf buf) {
            if (!buf.readBoolean()) {
                return Optional.empty();
            }
            UUID id = buf.readBoolean() ? buf.m_130259_() : null;
            return Optional.of(new GameProfile(id, buf.m_130277_()));
        }

        @Override
        public Optional<GameProfile> m_7020_(Optional<GameProfile> value) {
            return value;
        }
    };

    Optional<GameProfile> getGameProfile();

    void setGameProfile(@Nullable GameProfile profile);

    /** The skin texture fetched for the profile, once known. */
    Optional<ResourceLocation> getSkinLocation();

    void setSkinLocation(ResourceLocation location);

    /** True while the skin is being fetched, so it is asked for only once. */
    boolean isUpdatingSkin();

    void startUpdatingSkin();

    void stopUpdatingSkin();

    /** Whether the skin uses the slim (3 pixel) arms. */
    boolean hasSlimSkin();

    void setSlimSkin(boolean slim);
}
