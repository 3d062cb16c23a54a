/*
 * Defines a Cow subclass that adds no behaviour of its own and takes its attribute builder
 * straight from a static method on Cow.
 */
package selnenor.vault.entity.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class MooBloomEntity extends Cow {

    public MooBloomEntity(EntityType<? extends Cow> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Delegates unchanged to Cow's builder method, so it gets exactly what Cow returns.
     */
    public static AttributeSupplier.@NotNull Builder createAttributes() {
        return Cow.m_28307_();
    }
}
