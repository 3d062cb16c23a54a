/*
 * Holds named enchantment pools, each mapping an enchantment id to an IntRoll for its level. A
 * level map is generated from a pool name by rolling every entry once. The ItemStack variant reads
 * pool names from the stack's VaultEnchantmentPools list and rolls each named pool. It then
 * applies every enchantment that has a positive level and is found in the Forge registry, and
 * finally removes that list so the same pools are not applied again.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.IntRoll;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.ForgeRegistries;

public class EnchantmentPoolsConfig extends Config {

    @Expose
    private Map<String, Map<ResourceLocation, IntRoll>> enchantmentPools;

    @Override
    public String getName() {
        return "enchantment_pools";
    }

    @Override
    protected void reset() {
        // Map.of gives immutable defaults: efficiency rolled uniformly between 3 and 5, and
        // feather_falling between 1 and 4.
        this.enchantmentPools = Map.of(
                "random_efficiency", Map.of(ResourceLocation.parse("efficiency"), IntRoll.ofUniform(3, 5)),
                "feather_falling_ranged", Map.of(ResourceLocation.parse("feather_falling"), IntRoll.ofUniform(1, 4))
        );
    }

    public Map<String, Map<ResourceLocation, IntRoll>> getEnchantmentPools() {
        return this.enchantmentPools;
    }

    /**
     * An unknown pool name yields an empty map, so generating from it produces no enchantments
     * rather than a NullPointerException.
     */
    public Map<ResourceLocation, IntRoll> getEnchantmentPool(String name) {
        return this.enchantmentPools.getOrDefault(name, Map.of());
    }

    /**
     * Builds a fresh JavaRandom from nano time on every call; pass a RandomSource to the other
     * overload for repeatable rolls.
     */
    public Map<ResourceLocation, Integer> generatePool(String name) {
        return this.generatePool(name, JavaRandom.ofNanoTime());
    }

    /**
     * Every enchantment in the pool gets its own roll from the shared random source; keys cannot
     * clash because they come straight from a map.
     */
    public Map<ResourceLocation, Integer> generatePool(String name, RandomSource random) {
        return this.getEnchantmentPool(name).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(random)));
    }

    public void generatePool(ItemStack stack, RandomSource random) {
        if (!stack.m_41782_()) {
            return;
        }

        // Both early returns leave the stack untouched, so stacks that fail m_41782_ or m_128441_
        // for the key are skipped.
        if (!stack.m_41783_().m_128441_("VaultEnchantmentPools")) {
            return;
        }

        // 8 is the string tag type
        ListTag stringList = stack.m_41783_().m_128437_("VaultEnchantmentPools", 8);

        if (stringList.isEmpty()) {
            return;
        }

        // Each list element is turned into a string through m_7916_, and those strings are used as
        // pool names.
        List<String> poolNames = stringList.stream().map(Tag::m_7916_).toList();

        // Collectors.toMap throws IllegalStateException if the list names the same pool twice;
        // each level is rolled with its own nano-time JavaRandom.
        Map<String, Map<ResourceLocation, Integer>> pools = poolNames.stream().collect(Collectors.toMap(
                key -> key,
                key -> this.getEnchantmentPool(key).entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey,  entry1 -> entry1.getValue().get(JavaRandom.ofNanoTime())))
        ));

        for (var entry : pools.entrySet()) {
            String poolName = entry.getKey();
            Map<ResourceLocation, Integer> enchantments = entry.getValue();

            // Levels of zero or below and ids absent from the Forge enchantment registry are
            // skipped silently; the rest go to m_41663_ on the stack.
            enchantments.forEach((enchantment, level) -> {
                Enchantment mcEnchantment = ForgeRegistries.ENCHANTMENTS.getValue(enchantment);
                if (level > 0 && mcEnchantment != null) {
                    stack.m_41663_(mcEnchantment, level);
                }
            });
        }

        // The key is removed only after every pool has been applied, and only when the list was
        // non-empty; an empty list stays on the tag through the earlier return.
        stack.m_41783_().m_128473_("VaultEnchantmentPools");
    }

}
