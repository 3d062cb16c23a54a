/*
 * Lets each mob rise only once, by checking for and adding RISEN_TAG. SplitMobTags passes this tag
 * to split pieces, so a piece of a risen mob cannot rise either.
 */
package selnenor.vault.entity;

import net.minecraft.world.entity.Entity;

/**
 * A mob can rise only once; risen mobs are tagged.
 *
 */
public final class RisenMobs {

    public static final String RISEN_TAG = "the_vault_risen";

    private RisenMobs() {}

    public static boolean canRise(Entity mob) {
        return !mob.m_19880_().contains(RISEN_TAG);
    }

    public static void markRisen(Entity mob) {
        mob.m_20049_(RISEN_TAG);
    }
}
