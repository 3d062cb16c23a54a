package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.ITextureAtlas;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The mod's own texture atlases, one per family of GUI pictures (textures/atlas/NAME.png). Each
 * is handed out as a supplier, so code can name it before the client has made it; its sprites are
 * looked up by their texture location (e.g. the_vault:gui/screen/info_button).
 */
@OnlyIn(Dist.CLIENT)
public class ModTextureAtlases {
    public static final Supplier<ITextureAtlas> SCREEN = atlas("screen");
    public static final Supplier<ITextureAtlas> MODIFIERS = atlas("modifiers");
    public static final Supplier<ITextureAtlas> QUESTS = atlas("quests");
    public static final Supplier<ITextureAtlas> VAULT_MAP = atlas("vault_map");
    public static final Supplier<ITextureAtlas> PRESTIGE = atlas("prestige");
    public static final Supplier<ITextureAtlas> TITLE = atlas("title");
    public static final Supplier<ITextureAtlas> SKILLS = atlas("skills");
    public static final Supplier<ITextureAtlas> MOB_HEADS = atlas("mob_heads");
    public static final Supplier<ITextureAtlas> MOB_GROUPS = atlas("mob_groups");
    public static final Supplier<ITextureAtlas> ABILITIES = atlas("abilities");
    public static final Supplier<ITextureAtlas> RESEARCHES = atlas("researches");

    private static Supplier<ITextureAtlas> atlas(String name) {
        Atlas atlas = new Atlas(VaultMod.id("textures/atlas/" + name + ".png"));
        return () -> atlas;
    }

    /** An atlas the game's texture manager holds under its location. */
    private static final class Atlas implements ITextureAtlas {
        private final ResourceLocation location;

        private Atlas(ResourceLocation location) {
            this.location = location;
        }

        @Override
        public ResourceLocation getAtlasResourceLocation() {
            return this.location;
        }

        @Override
        public TextureAtlasSprite getSprite(ResourceLocation sprite) {
            return Minecraft.m_91087_().m_91258_(this.location).apply(sprite);
        }
    }
}
