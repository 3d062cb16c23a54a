// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.material.MaterialColor (only what the mod uses).
package net.minecraft.world.level.material;

public class MaterialColor {
    private static final MaterialColor[] MATERIAL_COLORS = new MaterialColor[64];
    public static final MaterialColor f_76398_ = new MaterialColor(0, 0);
    static final MaterialColor STONE = new MaterialColor(11, 7368816);
    static final MaterialColor WOOD = new MaterialColor(13, 9402184);
    static final MaterialColor METAL = new MaterialColor(6, 10987431);
    public static final MaterialColor f_76363_ = new MaterialColor(20, 16776437);
    public static final MaterialColor f_76366_ = new MaterialColor(29, 1644825);
    public static final MaterialColor f_76367_ = new MaterialColor(30, 16445005);
    public static final MaterialColor f_76409_ = new MaterialColor(40, 5001770);
    public static final MaterialColor f_76413_ = new MaterialColor(44, 8991416);
    public static final MaterialColor f_76422_ = new MaterialColor(52, 6637376);

    public final int f_76396_;
    public final int f_76397_;

    private MaterialColor(int id, int color) {
        this.f_76397_ = id;
        this.f_76396_ = color;
        // The game throws for an id outside 0 to 63 and stores every colour; this stub keeps only
        // the first colour per id.
        if (MATERIAL_COLORS[id] == null) {
            MATERIAL_COLORS[id] = this;
        }
    }

    public static MaterialColor m_76419_(int id) {
        MaterialColor color = id >= 0 && id < MATERIAL_COLORS.length ? MATERIAL_COLORS[id] : null;
        return color == null ? f_76398_ : color;
    }
}
