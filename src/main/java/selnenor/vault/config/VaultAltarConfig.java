package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.objective.GreedRushCrystalObjective;
import selnenor.vault.item.crystal.properties.CapacityCrystalProperties;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The vault altar: how fast it pulls items in and from how far, how long infusing takes, what each
 * accepted input turns into, which inputs make a Greed Crystal, and what Exotic pillars add to a
 * crystal.
 */
public class VaultAltarConfig extends Config {

    @Expose
    public float PULL_SPEED;
    @Expose
    public double PLAYER_RANGE_CHECK;
    @Expose
    public double ITEM_RANGE_CHECK;
    @Expose
    public int INFUSION_TIME;
    @Expose
    public int GROUP_DISPLAY_TICKS;
    @Expose
    public int EXOTIC_PILLAR_CAPACITY;
    @Expose
    public int EXOTIC_PILLAR_TIME_GAIN_SECONDS;
    @Expose
    public int EXOTIC_CHOICE_MIN_LEVEL;
    @Expose
    public List<ResourceLocation> GREED_CRYSTAL_INPUTS;
    @Expose
    public List<Interface> INTERFACES;

    @Override
    public String getName() {
        return "vault_altar";
    }

    @Override
    protected void reset() {
        this.PULL_SPEED = 1.0F;
        this.PLAYER_RANGE_CHECK = 32.0;
        this.ITEM_RANGE_CHECK = 8.0;
        this.INFUSION_TIME = 5;
        this.GROUP_DISPLAY_TICKS = 20;
        this.EXOTIC_PILLAR_CAPACITY = 2;
        this.EXOTIC_PILLAR_TIME_GAIN_SECONDS = 60;
        this.EXOTIC_CHOICE_MIN_LEVEL = 50;
        this.GREED_CRYSTAL_INPUTS = new ArrayList<>();
        this.GREED_CRYSTAL_INPUTS.add(ModItems.GREED_KEY.getRegistryName());
        this.INTERFACES = new ArrayList<>();
        // A plain crystal: the endless grid of rooms in the theme the default theme pool holds, with
        // room for two catalysts on the crystal workbench.
        ItemStack crystal = VaultCrystalItem.create(data -> data.setLayout(new ClassicInfiniteCrystalLayout(1))
                .setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain"))).setProperties(new CapacityCrystalProperties().setVolume(20)));
        this.INTERFACES.add(new Interface(ModItems.VAULT_ROCK, crystal));
        // A Greed Crystal: the same crystal running a greed rush.
        this.INTERFACES.add(new Interface(ModItems.GREED_KEY, VaultCrystalItem.create(data -> data.setLayout(new ClassicInfiniteCrystalLayout(1))
                .setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain"))).setObjective(new GreedRushCrystalObjective()).setProperties(new CapacityCrystalProperties().setVolume(20)))));
    }

    /** What the input turns into on the altar; empty when no interface takes it. */
    public Optional<ItemStack> getOutput(ItemStack in, UUID uuid) {
        for (Interface element : this.INTERFACES) {
            if (element.matchesInput(in)) {
                return Optional.of(element.getOutput());
            }
        }
        return Optional.empty();
    }

    public static boolean isVaultRock(ItemStack input) {
        return input.m_41720_() == ModItems.VAULT_ROCK;
    }

    /** Whether the input makes a Greed Crystal, as the loaded altar config lists. */
    public static boolean isGreedCrystalInput(ItemStack input) {
        VaultAltarConfig config = ModConfigs.VAULT_ALTAR;
        return config != null && config.GREED_CRYSTAL_INPUTS != null
            && config.GREED_CRYSTAL_INPUTS.contains(input.m_41720_().getRegistryName());
    }

    /** One accepted input item and the item it is infused into. */
    public static class Interface {
        @Expose
        public ResourceLocation input;
        @Expose
        public ItemEntry output;

        public Interface(Item input, ItemStack output) {
            this.input = input.getRegistryName();
            this.output = new ItemEntry(output);
        }

        public boolean matchesInput(ItemStack stack) {
            return !stack.m_41619_() && this.input != null && this.input.equals(stack.m_41720_().getRegistryName());
        }

        public ItemStack getOutput() {
            return this.output.createItemStack();
        }
    }
}
