// Stand-in for the JEI API: mezz.jei.api.gui.drawable.IDrawable (only the type is named by the mod).
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
