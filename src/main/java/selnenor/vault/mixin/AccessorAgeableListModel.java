/*
 * Mixin accessor with setters for three final head-scaling fields of an ageable model. @Mutable
 * lets these setters write fields that are declared final.
 */
package selnenor.vault.mixin;

import net.minecraft.client.model.AgeableListModel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AgeableListModel.class)
public interface AccessorAgeableListModel {
    @Accessor(value = "scaleHead")
    @Mutable
    @Final
    void setHeadScale(boolean headScale);

    @Accessor(value = "babyHeadScale")
    @Mutable
    @Final
    void setBabyHeadScale(float headScale);

    @Accessor(value = "babyYHeadOffset")
    @Mutable
    @Final
    void setBabyYHeadOffset(float headOffset);
}
