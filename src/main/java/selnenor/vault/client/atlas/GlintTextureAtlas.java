/*
 * Collects glint texture locations in a static set and adds each one as a sprite when the client
 * stitches the atlas that passes the check in onTextureStitch. The static block seeds the set with
 * the built-in overlays and deck core rims when the class initializes. The set is read at every
 * stitch, so later registerGlintTexture calls only reach the atlas once a stitch runs after them.
 * getGlintSprite builds the same location as the String overload of registerGlintTexture, so the
 * two agree only for textures registered by name.
 */
package selnenor.vault.client.atlas;

import selnenor.vault.VaultMod;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers extra glint textures for TheVault items and stitches them into the block atlas.
 * 
 * To add a custom glint effect for your item:
 * 1. Create a texture in resources/assets/the_vault/textures/misc/glint/ with your custom glint pattern
 * 2. Register it using registerGlintTexture()
 * 3. Access it in your item model using the registered sprite location
 * 
 * Example usage:
 *   GlintTextureAtlas.registerGlintTexture("my_custom_glint");
 *   sprite: GlintTextureAtlas.getGlintSprite("my_custom_glint")
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class GlintTextureAtlas {

    // Store all registered external glint texture locations
    private static final Set<ResourceLocation> REGISTERED_GLINT_TEXTURES = new HashSet<>();

    // These textures will be automatically stitched into the block atlas

    static {
        // Runs once at class initialization, so these six entries are in the set before any stitch
        // event this class handles.
        registerGlintTexture("etching_overlay");
        registerGlintTexture("catalyst_overlay");
        // Deck core rim glints
        registerGlintTexture("deck_core_greater_rim");
        registerGlintTexture("deck_core_legendary_rim");
        registerGlintTexture("deck_core_harvest_rim");
        registerGlintTexture("deck_core_bounty_rim");
    }

    /**
     * Registers a custom glint texture to the block atlas.
     *
     * @param textureName The name of the texture file (without path prefix and .png extension)
     *                    The texture should be located at: assets/the_vault/textures/misc/glint/{textureName}.png
     */
    public static void registerGlintTexture(String textureName) {
        // Prefixes misc/glint/ inside the mod namespace. Because the set is a HashSet, registering
        // the same name twice leaves one entry and the sprite is added once.
        ResourceLocation texture = VaultMod.id("misc/glint/" + textureName);
        REGISTERED_GLINT_TEXTURES.add(texture);
    }

    /**
     * Registers a custom glint texture to the block atlas.
     *
     * @param textureLocation The full ResourceLocation of the texture
     */
    public static void registerGlintTexture(ResourceLocation textureLocation) {
        // Stored exactly as given, with no misc/glint/ prefix, so getGlintSprite will not produce
        // a matching location unless the caller already included it.
        REGISTERED_GLINT_TEXTURES.add(textureLocation);
    }

    /**
     * Creates a ResourceLocation for a glint sprite within the block atlas.
     * Use this to reference glint textures in your item models.
     * 
     * @param spriteName The name of the sprite (matches the texture filename without .png)
     * @return A ResourceLocation pointing to the sprite in the atlas
     */
    public static ResourceLocation getGlintSprite(String spriteName) {
        // Does not check registration; an unregistered name still yields a location, which will
        // not have been added to the atlas by this class.
        return VaultMod.id("misc/glint/" + spriteName);
    }

    @SubscribeEvent
    public static void onTextureStitch(TextureStitchEvent.Pre event) {
        TextureAtlas atlas = event.getAtlas();
        
        // Only process the block atlas
        if (!atlas.m_118330_().equals(InventoryMenu.f_39692_)) {
            // Every other atlas being stitched is left untouched.
            return;
        }

        // Register all custom glint textures
        for (ResourceLocation glintTexture : REGISTERED_GLINT_TEXTURES) {
            // HashSet iteration order is not fixed, so the order of sprite additions and log lines
            // can differ between runs.
            event.addSprite(glintTexture);
            VaultMod.LOGGER.info("Registered glint texture: {}", glintTexture);
        }
    }

    /**
     * Returns a copy of all currently registered glint textures.
     */
    public static Set<ResourceLocation> getRegisteredTextures() {
        // A fresh set each call, so callers may change it without touching the registered
        // textures.
        return new HashSet<>(REGISTERED_GLINT_TEXTURES);
    }
}
