package selnenor.vault.aura;

import com.google.gson.annotations.Expose;

/**
 * What an aura does and how far it reaches; the subclasses carry the effect.
 */
public abstract class AuraConfig {

    @Expose
    private String id;
    @Expose
    private float radius;

    protected AuraConfig(String id, float radius) {
        this.id = id;
        this.radius = radius;
    }

    public String getId() {
        return this.id;
    }

    public float getRadius() {
        return this.radius;
    }
}
