// Stand-in for Forge 1.18.2: net.minecraftforge.client.ClientRegistry (key mappings join the game options).
package net.minecraftforge.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientRegistry {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public static synchronized void registerKeyBinding(KeyMapping key) {
        REGISTERED.add(key);
        Minecraft minecraft = Minecraft.m_91087_();
        // When there is no client or no options, the key is only recorded, while Forge's version
        // writes straight into the options.
        if (minecraft != null && minecraft.f_91066_ != null) {
            minecraft.f_91066_.f_92059_ = ArrayUtils.add(minecraft.f_91066_.f_92059_, key);
        }
    }

    public static synchronized List<KeyMapping> getRegisteredKeyBindings() {
        return Collections.unmodifiableList(new ArrayList<>(REGISTERED));
    }
}
