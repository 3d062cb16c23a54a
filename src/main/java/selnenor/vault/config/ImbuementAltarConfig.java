/*
 * Sets the imbuement altar's success chance range, rolled uniformly from 0.2 to 0.5 by default,
 * and its screen text; Lombok @Getter generates both getters.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.world.roll.FloatRoll;

import lombok.Getter;

@Getter
public class ImbuementAltarConfig extends Config {

    @Expose
    private FloatRoll successChanceRange;
    /**
     * Kept by its field default, since reset does not set it.
     */
    @Expose
    private String screenDescription = "You may imbue a vault gear item. If it succeeds it will upgrade the selected modifier, but if it fails, it will corrupt your gear piece!\nBeware, once you have confirmed a gear piece, you can not undo it.";

    @Override
    public String getName() {
        return "imbuement_altar";
    }

    @Override
    protected void reset() {
        this.successChanceRange = FloatRoll.ofUniform(0.2F, 0.5F);
    }

}
