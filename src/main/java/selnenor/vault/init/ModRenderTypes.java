package selnenor.vault.init;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.VaultMod;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The mod's own render types: glowing and additive effects drawn as coloured quads or lines, and
 * the textured ones made per texture (grayscale entities, glow masks, champion badges), which are
 * made once per texture and then reused.
 */
@OnlyIn(Dist.CLIENT)
public class ModRenderTypes {
    /** The particle atlas, whose sprites some effects draw as ordinary textured quads. */
    public static final ResourceLocation PARTICLE_ATLAS = TextureAtlas.f_118260_;

    public static final RenderType TOTEM_LASER_EFFECT = quads("totem_laser_effect", DefaultVertexFormat.f_85815_);
    public static final RenderType HUNTER_MARKER = quads("hunter_marker", DefaultVertexFormat.f_85815_);
    public static final RenderType OUTLINE_THIN = lines("outline_thin");
    public static final RenderType OUTLINE_NORMAL = lines("outline_normal");
    public static final RenderType OUTLINE_THICK = lines("outline_thick");
    public static final RenderType GLOW_RIBBON = quads("glow_ribbon", DefaultVertexFormat.f_85815_);
    public static final RenderType LOOT_BEAM = quads("loot_beam", DefaultVertexFormat.f_85815_);
    public static final RenderType LOOT_BEAM_GROUND_GLOW = quads("loot_beam_ground_glow", DefaultVertexFormat.f_85815_);
    public static final RenderType DRAGON_BREATH = quads("dragon_breath", DefaultVertexFormat.f_85815_);
    public static final RenderType DRAGON_PORTAL = quads("dragon_portal", DefaultVertexFormat.f_85814_);
    public static final RenderType GLACIAL_SHATTER_INDICATOR = quads("glacial_shatter_indicator", DefaultVertexFormat.f_85815_);
    public static final RenderType STATIC_BALL_GLOW = quads("static_ball_glow", DefaultVertexFormat.f_85815_);
    public static final RenderType DRIP_GLOW = quads("drip_glow", DefaultVertexFormat.f_85815_);
    public static final RenderType DRIP_GLOW_PIXELS = quads("drip_glow_pixels", DefaultVertexFormat.f_85815_);
    public static final RenderType GUI_ITEM_GRAYSCALE = quads("gui_item_grayscale", DefaultVertexFormat.f_85819_);

    private static final Map<ResourceLocation, RenderType> ENTITY_GRAYSCALE = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> DRIP_GLOW_ON = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> CHAMPION_BADGE = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> GUI_ITEM_GRAYSCALE_ON = new HashMap<>();

    private static RenderType quads(String name, VertexFormat format) {
        return RenderType.m_173215_(VaultMod.sId(name), format, VertexFormat.Mode.QUADS, 256, false, true,
                RenderType.CompositeState.m_110628_().m_110691_(false));
    }

    private static RenderType lines(String name) {
        return RenderType.m_173215_(VaultMod.sId(name), DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES, 256, false, false,
                RenderType.CompositeState.m_110628_().m_110691_(false));
    }

    private static RenderType textured(Map<ResourceLocation, RenderType> cache, String name, VertexFormat format, ResourceLocation texture) {
        Function<ResourceLocation, RenderType> factory = location -> RenderType.m_173215_(VaultMod.sId(name) + "/" + location, format,
                VertexFormat.Mode.QUADS, 256, true, true,
                RenderType.CompositeState.m_110628_().m_173290_(new RenderStateShard.TextureStateShard(location, false, false)).m_110691_(false));
        return cache.computeIfAbsent(texture, factory);
    }

    /** An entity drawn from the given texture in shades of gray. */
    public static RenderType entityGrayscale(ResourceLocation texture) {
        return textured(ENTITY_GRAYSCALE, "entity_grayscale", DefaultVertexFormat.f_85812_, texture);
    }

    /** The drip glow drawn through the given mask texture. */
    public static RenderType dripGlowOn(ResourceLocation mask) {
        return textured(DRIP_GLOW_ON, "drip_glow_on", DefaultVertexFormat.f_85819_, mask);
    }

    /** A GUI item drawn in shades of gray from the given texture (its atlas, for most items). */
    public static RenderType guiItemGrayscale(ResourceLocation texture) {
        return textured(GUI_ITEM_GRAYSCALE_ON, "gui_item_grayscale", DefaultVertexFormat.f_85812_, texture);
    }

    /** A champion's badge, drawn from its texture. */
    public static RenderType championBadge(ResourceLocation texture) {
        return textured(CHAMPION_BADGE, "champion_badge", DefaultVertexFormat.f_85819_, texture);
    }
}
