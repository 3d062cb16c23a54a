// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.schedule.Activity (only what the mod uses).
package net.minecraft.world.entity.schedule;

public class Activity {
    /**
     * Unlike Minecraft, these constants are never entered in the activity registry.
     */
    public static final Activity f_37978_ = new Activity("core");
    public static final Activity f_37979_ = new Activity("idle");
    public static final Activity f_37988_ = new Activity("fight");
    public static final Activity f_37989_ = new Activity("celebrate");
    public static final Activity f_37990_ = new Activity("admire_item");
    public static final Activity f_37991_ = new Activity("avoid");
    public static final Activity f_37992_ = new Activity("ride");
    public static final Activity f_150239_ = new Activity("long_jump");
    public static final Activity f_150240_ = new Activity("ram");

    private final String name;

    public Activity(String name) {
        this.name = name;
    }

    public String m_37996_() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
