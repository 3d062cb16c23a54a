// Stand-in for Forge 1.18.2: net.minecraftforge.client.event.ModelRegistryEvent (mod bus, client; handlers add
// models with ForgeModelBakery.addSpecialModel).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class ModelRegistryEvent extends Event implements IModBusEvent {
}
