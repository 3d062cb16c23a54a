// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.geom.EntityModelSet (only what the mod uses).
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.BatModel;
import net.minecraft.client.model.BookModel;
import net.minecraft.client.model.CowModel;
import net.minecraft.client.model.CreeperModel;
import net.minecraft.client.model.GoatModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraftforge.client.ForgeHooksClient;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /**
     * Minecraft fills this map with every vanilla layer; this stub holds only the layers listed
     * here, and silverfish, blaze, horse and iron_golem get an empty mesh in place of their
     * geometry.
     */
    public EntityModelSet() {
        LayerDefinition innerArmor = LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(0.5F), 0.0F), 64, 32);
        LayerDefinition outerArmor = LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(1.0F), 0.0F), 64, 32);
        LayerDefinition humanoid = LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F), 64, 64);
        this.roots.put(ModelLayers.f_171271_, BookModel.m_170753_());
        this.roots.put(ModelLayers.f_171284_, CowModel.m_170517_());
        this.roots.put(ModelLayers.f_171285_, CreeperModel.m_170525_(CubeDeformation.f_171458_));
        this.roots.put(ModelLayers.f_171265_, BatModel.m_170427_());
        this.roots.put(ModelLayers.f_171183_, GoatModel.m_170570_());
        this.roots.put(ModelLayers.f_171206_, humanoid);
        this.roots.put(ModelLayers.f_171207_, humanoid);
        this.roots.put(ModelLayers.f_171156_, innerArmor);
        this.roots.put(ModelLayers.f_171157_, outerArmor);
        this.roots.put(ModelLayers.f_171158_, innerArmor);
        this.roots.put(ModelLayers.f_171159_, outerArmor);
        this.roots.put(ModelLayers.f_171162_, LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, false), 64, 64));
        this.roots.put(ModelLayers.f_171164_, innerArmor);
        this.roots.put(ModelLayers.f_171165_, outerArmor);
        this.roots.put(ModelLayers.f_171166_, LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, true), 64, 64));
        this.roots.put(ModelLayers.f_171236_, SkeletonModel.m_170942_());
        this.roots.put(ModelLayers.f_171238_, innerArmor);
        this.roots.put(ModelLayers.f_171239_, outerArmor);
        this.roots.put(ModelLayers.f_171245_, SpiderModel.m_170985_());
        this.roots.put(ModelLayers.f_171223_, humanoid);
        LayerDefinition plain = LayerDefinition.m_171565_(new MeshDefinition(), 64, 32);
        this.roots.put(ModelLayers.f_171241_, plain);
        this.roots.put(ModelLayers.f_171270_, plain);
        this.roots.put(ModelLayers.f_171186_, plain);
        this.roots.put(ModelLayers.f_171192_, plain);
    }

    public ModelPart m_171103_(ModelLayerLocation layer) {
        LayerDefinition definition = this.roots.get(layer);
        // Minecraft's set receives Forge's layer definitions when it loads all of its roots; this
        // stub looks one up only when a layer is missing from the map, then caches it.
        if (definition == null && ForgeHooksClient.getLayerDefinitions().containsKey(layer)) {
            definition = ForgeHooksClient.getLayerDefinitions().get(layer).get();
            this.roots.put(layer, definition);
        }
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        return definition.m_171564_();
    }
}
