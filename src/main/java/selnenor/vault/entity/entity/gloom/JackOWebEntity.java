/*
 * Subclasses Spider and changes one thing: m_6121_ returns a fixed 0.2F, the same value JackEntity
 * returns from its own m_6121_.
 */
package selnenor.vault.entity.entity.gloom;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.level.Level;

public class JackOWebEntity extends Spider {
    public JackOWebEntity(EntityType<? extends Spider> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    protected float m_6121_() {
        return 0.2F;
    }
}
