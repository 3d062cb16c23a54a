/*
 * Carries the per-frame rendering parameters for one inventory HUD module: scale, screen size,
 * mouse position, edit and selection flags, pose stack and partial ticks. The module is fixed at
 * construction, while update overwrites every other field in place, so one instance can be reused
 * from frame to frame. A string-keyed custom data map is created on first write and dropped again
 * when its last entry is removed.
 */
package selnenor.vault.client.render.hud.module.context;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.hud.module.InventoryHudModule;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

public class ModuleRenderContext implements IModuleRenderContext {

    /**
     * The only field update never changes.
     */
    private final InventoryHudModule<?> module;
    private float renderScale;
    private int screenWidth;
    private int screenHeight;
    private double mouseX;
    private double mouseY;
    private boolean editing;
    private boolean selected;
    private PoseStack poseStack;
    /**
     * Lombok generates getPartialTicks for this field.
     */
    @Getter
    private float partialTicks;
    private Map<String, Object> customData;

    public ModuleRenderContext(
            InventoryHudModule<?> module,
            float renderScale,
            int screenWidth,
            int screenHeight,
            double mouseX,
            double mouseY,
            boolean editing,
            boolean selected,
            PoseStack poseStack,
            float partialTicks) {

        this.module = module;
        this.renderScale = renderScale;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.editing = editing;
        this.selected = selected;
        this.poseStack = poseStack;
        this.partialTicks = partialTicks;
    }

    /**
     * Overwrites all frame parameters except the module; custom data is left as it was, so entries
     * outlive the frame that set them.
     */
    public void update(
            float renderScale,
            int screenWidth,
            int screenHeight,
            double mouseX,
            double mouseY,
            boolean editing,
            boolean selected,
            PoseStack poseStack,
            float partialTicks) {

        this.renderScale = renderScale;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.editing = editing;
        this.selected = selected;
        this.poseStack = poseStack;
        this.partialTicks = partialTicks;
    }

    @Override
    public InventoryHudModule<?> getModule() {
        return this.module;
    }

    @Override
    public float getRenderScale() {
        return this.renderScale;
    }

    @Override
    public int getScreenWidth() {
        return this.screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return this.screenHeight;
    }

    @Override
    public double getMouseX() {
        return this.mouseX;
    }

    @Override
    public double getMouseY() {
        return this.mouseY;
    }

    @Override
    public boolean isEditing() {
        return this.editing;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public PoseStack getPoseStack() {
        return this.poseStack;
    }

    /**
     * Returns null both when no map exists and when the key is absent.
     */
    public Object getCustomData(String key) {
        if (this.customData == null) {
            return null;
        }

        return this.customData.get(key);
    }

    /**
     * The cast is unchecked, so a stored value of another type fails only where the caller uses
     * the result. A key explicitly mapped to null returns null, not the default.
     */
    public <V> V getCustomData(String key, V defaultValue) {
        if (this.customData == null) {
            return defaultValue;
        }

        return (V) this.customData.getOrDefault(key, defaultValue);
    }

    /**
     * Returns this so calls can be chained.
     */
    public ModuleRenderContext setCustomData(String key, Object value) {
        this.ensureCustomData().put(key, value);

        return this;
    }

    public void removeCustomData(String key) {
        if (this.customData == null) {
            return;
        }

        this.customData.remove(key);

        // An emptied map is released, so a context without custom data holds no map at all.
        if (this.customData.isEmpty()) {
            this.customData = null;
        }
    }

    /**
     * Creates the map lazily on first write; the read methods never create it.
     */
    private Map<String, Object> ensureCustomData() {
        if (this.customData == null) {
            this.customData = new HashMap<>();
        }

        return this.customData;
    }
}
