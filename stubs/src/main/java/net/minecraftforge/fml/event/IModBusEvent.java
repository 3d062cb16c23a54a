// Stand-in for Forge 1.18.2: net.minecraftforge.fml.event.IModBusEvent (marks events fired on a mod's event bus).
package net.minecraftforge.fml.event;

public interface IModBusEvent {
}
