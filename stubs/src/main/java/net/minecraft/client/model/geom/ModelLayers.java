// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.geom.ModelLayers (only what the mod uses).
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation f_171271_ = register("book");
    public static final ModelLayerLocation f_171284_ = register("cow");
    public static final ModelLayerLocation f_171285_ = register("creeper");
    public static final ModelLayerLocation f_171265_ = register("bat");
    public static final ModelLayerLocation f_171183_ = register("goat");
    public static final ModelLayerLocation f_171206_ = register("piglin");
    public static final ModelLayerLocation f_171207_ = register("piglin_brute");
    public static final ModelLayerLocation f_171156_ = registerInnerArmor("piglin_brute");
    public static final ModelLayerLocation f_171157_ = registerOuterArmor("piglin_brute");
    public static final ModelLayerLocation f_171158_ = registerInnerArmor("piglin");
    public static final ModelLayerLocation f_171159_ = registerOuterArmor("piglin");
    public static final ModelLayerLocation f_171162_ = register("player");
    public static final ModelLayerLocation f_171164_ = registerInnerArmor("player");
    public static final ModelLayerLocation f_171165_ = registerOuterArmor("player");
    public static final ModelLayerLocation f_171166_ = register("player_slim");
    public static final ModelLayerLocation f_171236_ = register("skeleton");
    public static final ModelLayerLocation f_171238_ = registerInnerArmor("skeleton");
    public static final ModelLayerLocation f_171239_ = registerOuterArmor("skeleton");
    public static final ModelLayerLocation f_171245_ = register("spider");
    public static final ModelLayerLocation f_171223_ = register("zombie");
    public static final ModelLayerLocation f_171241_ = register("silverfish");
    public static final ModelLayerLocation f_171270_ = register("blaze");
    public static final ModelLayerLocation f_171186_ = register("horse");
    public static final ModelLayerLocation f_171192_ = register("iron_golem");

    /**
     * Minecraft's registration also adds each location to a set of all model layers and throws on
     * a duplicate; these helpers only build the location, so a repeat passes silently.
     */
    private static ModelLayerLocation register(String path) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", path), "main");
    }

    private static ModelLayerLocation registerInnerArmor(String path) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", path), "inner_armor");
    }

    private static ModelLayerLocation registerOuterArmor(String path) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", path), "outer_armor");
    }
}
