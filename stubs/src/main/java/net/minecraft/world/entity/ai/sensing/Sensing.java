// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.sensing.Sensing (only what the mod uses).
package net.minecraft.world.entity.ai.sensing;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;
    private final Set<Integer> seen = new HashSet<>();
    private final Set<Integer> unseen = new HashSet<>();

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public void m_26789_() {
        this.seen.clear();
        this.unseen.clear();
    }

    public boolean m_148306_(Entity entity) {
        int id = entity.m_142049_();
        if (this.seen.contains(id)) {
            return true;
        }
        if (this.unseen.contains(id)) {
            return false;
        }
        boolean canSee = this.mob.m_142582_(entity);
        if (canSee) {
            this.seen.add(id);
        } else {
            this.unseen.add(id);
        }
        return canSee;
    }
}
