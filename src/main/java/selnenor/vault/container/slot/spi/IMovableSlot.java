/*
 * Declares two ways to reposition a slot by integer x and y.
 */
package selnenor.vault.container.slot.spi;

public interface IMovableSlot {
	void setPositionOffset(int x, int y);

	void moveOrigin(int x, int y);
}
