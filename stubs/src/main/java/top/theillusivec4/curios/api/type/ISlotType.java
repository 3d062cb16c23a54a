// Stand-in for the Curios API: top.theillusivec4.curios.api.type.ISlotType (only what the mod uses).
package top.theillusivec4.curios.api.type;

public interface ISlotType {
    boolean isVisible();
}
