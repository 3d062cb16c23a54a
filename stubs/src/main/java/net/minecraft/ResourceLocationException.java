// Stand-in for Minecraft 1.18.2: net.minecraft.ResourceLocationException (only what the mod uses).
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }

    public ResourceLocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
