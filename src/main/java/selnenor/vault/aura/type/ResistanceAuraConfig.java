/*
 * An aura config whose only added value is a resistance amount, exposed to Gson. The id and radius
 * that every aura has are held by AuraConfig.
 */
package selnenor.vault.aura.type;

import com.google.gson.annotations.Expose;

import selnenor.vault.aura.AuraConfig;

/**
 * An aura that gives the entities in it extra resistance.
 */
public class ResistanceAuraConfig extends AuraConfig {

    @Expose
    private float additionalResistance;

    public ResistanceAuraConfig(String id, float radius, float additionalResistance) {
        super(id, radius);
        this.additionalResistance = additionalResistance;
    }

    public float getAdditionalResistance() {
        return this.additionalResistance;
    }
}
