// Stand-in for Forge 1.18.2: net.minecraftforge.client.settings.KeyConflictContext (only what the mod uses).
package net.minecraftforge.client.settings;

public enum KeyConflictContext {
    UNIVERSAL
}
