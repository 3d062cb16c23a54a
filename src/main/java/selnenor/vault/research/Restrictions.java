package selnenor.vault.research;

import com.google.gson.annotations.Expose;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The item ids a research keeps locked, by the kind of use they are locked for, until it is done.
 */
public class Restrictions {
    @Expose
    private final Map<Type, Set<ResourceLocation>> items = new EnumMap<>(Type.class);

    public Restrictions add(Type type, ResourceLocation itemId) {
        this.items.computeIfAbsent(type, key -> new LinkedHashSet<>()).add(itemId);
        return this;
    }

    /** Whether the stack's item is locked for this kind of use. */
    public boolean restricts(ItemStack stack, Type type) {
        if (stack.m_41619_()) {
            return false;
        }
        Set<ResourceLocation> ids = this.items.get(type);
        return ids != null && ids.contains(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    public enum Type {
        USABILITY, CRAFTABILITY, HITTABILITY, COLLISION
    }
}
