/*
 * Supplies the vault map overlay with fixed pixel nudges for waypoint and tunnel icons by facing,
 * draws a player head from a skin texture, defines the map visibility setting and chooses each
 * room's icon. The methods are static and share no state. getRoomIcon reads the simple-icons
 * option and the map icon config on every call, so a change to either shows on the next lookup.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModTextureAtlases;

import java.util.Optional;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec2;

public class VaultMapOverlay {

    /** Per-facing offset of a waypoint icon, in unscaled pixels. */
    public static Vec2 getWaypointOffset(Direction facing) {
        // Only the default branch returns this zero vector, so UP, DOWN and any facing without a
        // case get no nudge.
        Vec2 baseOffset = new Vec2(0.0F, 0.0F);
        Vec2 vec;
        switch (facing) {
            case NORTH:
                vec = new Vec2(-0.5F, -1.0F);
                break;
            case EAST:
                vec = new Vec2(-5.0F, -0.5F);
                break;
            case SOUTH:
                vec = new Vec2(-7.0F, -6.0F);
                break;
            case WEST:
                vec = new Vec2(-1.5F, -6.5F);
                break;
            default:
                vec = baseOffset;
                break;
        }
        return vec;
    }

    /** Per-facing offset of a tunnel icon, in unscaled pixels. */
    public static Vec2 getTunnelOffset(ResourceLocation id, Direction facing) {
        // X tunnels are recognised by the substring "tunnel_x" in the string from m_135815_, so
        // any id containing it takes the X-tunnel offsets.
        boolean isXTunnel = id.m_135815_().contains("tunnel_x");

        // choose base
        Vec2 baseOffset;
        if (isXTunnel) {
            baseOffset = new Vec2(6.0F, -7.0F);
        } else {
            baseOffset = new Vec2(7.0F, 7.0F);
        }

        // apply per-facing adjustments
        switch (facing) {
            case NORTH:
                if (isXTunnel) {
                    return new Vec2(baseOffset.f_82470_ + 1.0F, baseOffset.f_82471_ + 13.0F);
                }
                return baseOffset;

            case EAST:
                if (isXTunnel) {
                    return new Vec2(baseOffset.f_82470_ + -12.0F, baseOffset.f_82471_ + 14.0F);
                }
                return new Vec2(baseOffset.f_82470_ - 14.0F, baseOffset.f_82471_);

            case SOUTH:
                if (isXTunnel) {
                    return new Vec2(baseOffset.f_82470_ - 13.0F, baseOffset.f_82471_ + 1.0F);
                }
                return new Vec2(baseOffset.f_82470_ - 14.0F, baseOffset.f_82471_ - 14.0F);

            case WEST:
                if (isXTunnel) {
                    return baseOffset;
                }
                return new Vec2(baseOffset.f_82470_, baseOffset.f_82471_ - 14.0F);

            default:
                return baseOffset;
        }
    }

    public static void render2DHead(PoseStack matrixStack, ResourceLocation skin, int size) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, skin);

        int u1 = 8, v1 = 8;
        int u2 = 40, v2 = 8;
        int w = 8, h = 8;

        // Two 8 by 8 regions of a 64 by 64 texture, at u 8 and u 40 on the same row, are each
        // stretched to size by size at the pose origin; the second is drawn last, so its opaque
        // pixels cover the first.
        GuiComponent.m_93160_(matrixStack, 0, 0, size, size, u1, v1, w, h, 64, 64);
        GuiComponent.m_93160_(matrixStack, 0, 0, size, size, u2, v2, w, h, 64, 64);
    }

    public enum MapVisibilityOption {
        ALWAYS, TAB, NEVER;

        public String getSerializedName() {
            return this.name().toLowerCase();
        }

        /**
         * Matching ignores case, so "Tab" and "TAB" both give TAB; an unknown or null string falls
         * back to NEVER instead of failing.
         */
        public static MapVisibilityOption fromString(String string) {
            for (MapVisibilityOption option : MapVisibilityOption.values()) {
                if (option.getSerializedName().equalsIgnoreCase(string)) {
                    return option;
                }
            }

            return NEVER;
        }

        /**
         * Steps through declaration order and wraps, so NEVER at ordinal 2 gives (2 + 1) % 3 = 0,
         * which is ALWAYS; reordering the constants changes the cycle.
         */
        public MapVisibilityOption cycle() {
            MapVisibilityOption[] values = MapVisibilityOption.values();
            int nextOrdinal = (this.ordinal() + 1) % values.length;
            return values[nextOrdinal];
        }

        /**
         * The other constants are title-cased from their names, so TAB gives "Tab" and ALWAYS
         * gives "Always".
         */
        public String getSerializedNameUpper() {
            if (this == NEVER)
                return "Hidden";
            return this.name().substring(0, 1).toUpperCase() + this.name().substring(1).toLowerCase();
        }
    }

    public static TextureAtlasRegion getRoomIcon(ResourceLocation roomId) {
        String path = roomId.m_135815_();
        TextureAtlasRegion atlasRegion;
        boolean isSimple = ModOptions.SIMPLE_MAP_ICONS.getValue();
        // The simple-icons option selects both this config lookup and the built-in fallback below,
        // so both always come in the same style.
        Optional<ResourceLocation> customIcon = isSimple
            ? ModConfigs.VAULT_MAP_ICONS.getSimpleIconForRoom(roomId)
            : ModConfigs.VAULT_MAP_ICONS.getIconForRoom(roomId);

        // A config icon always wins. Otherwise the first matching substring decides, so a path
        // with both "omega" and "challenge" gets the omega icon. "/ore" needs a slash, so "ore"
        // inside a word such as "core" falls through to the common icon.
        if (customIcon.isPresent()) {
            atlasRegion = TextureAtlasRegion.of(ModTextureAtlases.VAULT_MAP, customIcon.get());
        } else if (path.contains("omega")) {
            atlasRegion = isSimple ? ScreenTextures.SIMPLE_MAP_ROOM_OMEGA : ScreenTextures.MAP_ROOM_OMEGA;
        } else if (path.contains("challenge")) {
            atlasRegion = isSimple ? ScreenTextures.SIMPLE_MAP_ROOM_CHALLENGE : ScreenTextures.MAP_ROOM_CHALLENGE;
        } else if (path.contains("raw")) {
            atlasRegion = isSimple ? ScreenTextures.SIMPLE_MAP_ROOM_RAW : ScreenTextures.MAP_ROOM_RAW;
        } else if (path.contains("special")) {
            atlasRegion = isSimple ? ScreenTextures.SIMPLE_MAP_ROOM_BOSS : ScreenTextures.MAP_ROOM_BOSS;
        } else if (path.contains("/ore")){
            atlasRegion = isSimple ? ScreenTextures.SIMPLE_MAP_ROOM_ORE : ScreenTextures.MAP_ROOM_ORE;
        } else {
            atlasRegion = isSimple ? ScreenTextures.SIMPLE_MAP_ROOM_COMMON : ScreenTextures.MAP_ROOM_COMMON;
        }

        return atlasRegion;
    }
}
