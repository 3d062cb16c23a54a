// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.material.Material (only what the mod uses).
package net.minecraft.world.level.material;

public final class Material {
    public static final Material f_76296_ = new Material(MaterialColor.f_76398_, false, false, false, false, true, PushReaction.NORMAL);
    public static final Material f_76275_ = new Material(MaterialColor.WOOD, false, true, true, true, false, PushReaction.NORMAL);
    public static final Material f_76278_ = new Material(MaterialColor.STONE, false, true, true, true, false, PushReaction.NORMAL);
    public static final Material f_76279_ = new Material(MaterialColor.METAL, false, true, true, true, false, PushReaction.NORMAL);
    public static final Material f_76282_ = new Material(MaterialColor.f_76398_, false, true, true, false, false, PushReaction.NORMAL);
    public static final Material f_76320_ = new Material(MaterialColor.WOOD, false, true, true, true, false, PushReaction.NORMAL);

    private final MaterialColor color;
    private final PushReaction pushReaction;
    private final boolean blocksMotion;
    private final boolean liquid;
    private final boolean solidBlocking;
    private final boolean replaceable;
    private final boolean solid;

    /**
     * Takes no flammable flag, unlike the game's constructor, which has one between solidBlocking
     * and replaceable, so nothing here can report flammability.
     */
    public Material(MaterialColor color, boolean liquid, boolean solid, boolean blocksMotion, boolean solidBlocking, boolean replaceable, PushReaction pushReaction) {
        this.color = color;
        this.liquid = liquid;
        this.solid = solid;
        this.blocksMotion = blocksMotion;
        this.solidBlocking = solidBlocking;
        this.replaceable = replaceable;
        this.pushReaction = pushReaction;
    }

    public boolean m_76332_() {
        return this.liquid;
    }

    public boolean m_76333_() {
        return this.solid;
    }

    public boolean m_76334_() {
        return this.blocksMotion;
    }

    public boolean m_76336_() {
        return this.replaceable;
    }

    public boolean m_76337_() {
        return this.solidBlocking;
    }

    public PushReaction m_76339_() {
        return this.pushReaction;
    }

    public MaterialColor m_76346_() {
        return this.color;
    }
}
