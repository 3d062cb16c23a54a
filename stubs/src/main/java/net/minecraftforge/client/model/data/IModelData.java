// Stand-in for Forge 1.18.2: net.minecraftforge.client.model.data.IModelData (only what the mod uses).
package net.minecraftforge.client.model.data;

public interface IModelData {
}
