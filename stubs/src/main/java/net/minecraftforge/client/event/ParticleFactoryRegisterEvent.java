// Stand-in for Forge 1.18.2: net.minecraftforge.client.event.ParticleFactoryRegisterEvent (mod bus, client; handlers
// register providers on Minecraft's particle engine).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class ParticleFactoryRegisterEvent extends Event implements IModBusEvent {
}
