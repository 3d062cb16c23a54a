// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.memory.MemoryModuleType (only what the mod uses).
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<UUID> f_26326_ = new MemoryModuleType<>("angry_at");
    /**
     * Several of these constants use Object where the game gives a specific type, such as a player
     * for the player memories or a walk target for walk_target.
     */
    public static final MemoryModuleType<Object> f_26334_ = new MemoryModuleType<>("nearest_visible_targetable_player");
    public static final MemoryModuleType<Object> f_26335_ = new MemoryModuleType<>("nearest_visible_wanted_item");
    public static final MemoryModuleType<BlockPos> f_26341_ = new MemoryModuleType<>("celebrate_location");
    public static final MemoryModuleType<Boolean> f_26342_ = new MemoryModuleType<>("dancing");
    public static final MemoryModuleType<Object> f_26370_ = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<LivingEntity> f_26372_ = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<Object> f_26375_ = new MemoryModuleType<>("breed_target");
    public static final MemoryModuleType<Integer> f_148196_ = new MemoryModuleType<>("long_jump_cooling_down");
    public static final MemoryModuleType<Integer> f_148199_ = new MemoryModuleType<>("ram_cooldown_ticks");
    public static final MemoryModuleType<Object> f_148200_ = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<Boolean> f_148202_ = new MemoryModuleType<>("long_jump_mid_jump");
    public static final MemoryModuleType<Vec3> f_148203_ = new MemoryModuleType<>("ram_target");
    public static final MemoryModuleType<Object> f_148206_ = new MemoryModuleType<>("nearest_visible_attackable_player");

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Gives the bare name passed in; the game prints the registry key, which includes the
        // minecraft namespace.
        return this.name;
    }
}
