package selnenor.vault.item.tool;

/**
 * The metals a vault tool can be forged from: the vault level that unlocks each, and the
 * capacity (for jewels), durability, mining speed and repairs a tool of it gets.
 */
public enum ToolMaterial {
    CHROMATIC_IRON_INGOT("chromatic_iron_ingot", "Chromatic Iron", 0, 20, 1000, 8.0F, 2),
    CHROMATIC_STEEL_INGOT("chromatic_steel_ingot", "Chromatic Steel", 20, 35, 2000, 12.0F, 3),
    VAULTERITE_INGOT("vaulterite_ingot", "Vaulterite", 40, 50, 3500, 16.0F, 4),
    VAULT_ALLOY("vault_alloy", "Vault Alloy", 60, 70, 5000, 20.0F, 5);

    private final String id;
    private final String description;
    private final int level;
    private final int capacity;
    private final int durability;
    private final float miningSpeed;
    private final int repairs;

    ToolMaterial(String id, String description, int level, int capacity, int durability, float miningSpeed, int repairs) {
        this.id = id;
        this.description = description;
        this.level = level;
        this.capacity = capacity;
        this.durability = durability;
        this.miningSpeed = miningSpeed;
        this.repairs = repairs;
    }

    public String getId() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    public int getLevel() {
        return this.level;
    }

    public int getCapacity() {
        return this.capacity;
    }

    public int getDurability() {
        return this.durability;
    }

    public float getMiningSpeed() {
        return this.miningSpeed;
    }

    public int getRepairs() {
        return this.repairs;
    }
}
