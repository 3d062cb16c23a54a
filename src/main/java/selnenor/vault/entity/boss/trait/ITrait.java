/*
 * A boss trait can be saved to and loaded from NBT and has a type string. It can be applied to a
 * boss and can add stacks by modifier type. The default overload turns a number into repeated
 * single stacks.
 */
package selnenor.vault.entity.boss.trait;

import selnenor.vault.entity.boss.VaultBossBaseEntity;
import selnenor.vault.entity.boss.VaultBossEntity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public interface ITrait {

    CompoundTag serializeNBT();

    void deserializeNBT(CompoundTag nbt, VaultBossBaseEntity entity);

    String getType();

    void apply(VaultBossEntity entity);

    void addStack(@Nullable ITrait trait, ModifierType modifierType, VaultBossEntity entity);

    default void addStack(@Nullable ITrait trait, ModifierType modifierType, VaultBossEntity entity, double value) {
        if (value <= 0.0D) {
            return;
        }

        // Rounds half-up to a stack count, so 2.6 gives 3 calls. A positive value under 0.5 rounds
        // to 0 and is raised to 1, so 0.2 still adds one stack.
        int loops = (int) Math.round(value);
        if (loops == 0) {
            loops = 1;
        }

        for (int i = 0; i < loops; i++) {
            this.addStack(trait, modifierType, entity);
        }
    }

}
