/*
 * An item that stores a particle trail colour and a trail type in its stack tag. The factory
 * methods build stacks, the getters decode them with fallbacks, and the display name shows the
 * type in the stored colour.
 */
package selnenor.vault.item;

import selnenor.vault.init.ModItems;

import java.awt.Color;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CompanionParticleTrailItem extends Item {
  private static final String COLOR_TAG = "color";
  private static final String TYPE_TAG = "type";
  private static final Random RANDOM = new Random();

  /**
   * Stacks store the constant's ordinal, so reordering or inserting constants changes which type
   * existing stacks decode to. Display names can differ from constant names; SCRAPE, for example,
   * shows as "Star".
   */
  public static enum TrailType {
    DUST("Dust"),
    SCRAPE("Star"),
    GRID_GATEWAY("Vault"),
    HEART("Heart");

    private final String displayName;

    private TrailType(String displayName) {
      this.displayName = displayName;
    }

    public String getDisplayName() {
      return displayName;
    }

    public static TrailType random(Random rand) {
      TrailType[] values = TrailType.values();
      return values[rand.nextInt(values.length)];
    }
  }

  public CompanionParticleTrailItem(ResourceLocation name) {
    super(new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
    setRegistryName(name);
  }

  public static ItemStack create(int rgb) {
    return create(rgb, TrailType.DUST);
  }

  public static ItemStack create(int rgb, TrailType type) {
    ItemStack stack = new ItemStack(ModItems.COMPANION_PARTICLE_TRAIL);
    setColour(stack, rgb);
    setType(stack, type);
    return stack;
  }

  public static ItemStack createRandom() {
    // Generate a random (high brightness) RGB colour
    float hue = RANDOM.nextFloat();
    // Saturation and brightness fall in [0.85, 1.0) to keep the colours vivid, while the hue is
    // unrestricted.
    float saturation = 0.85f + RANDOM.nextFloat() * 0.15f;
    float brightness = 0.85f + RANDOM.nextFloat() * 0.15f;
    // The mask drops the alpha byte that HSBtoRGB sets, leaving a plain 24-bit RGB value.
    int rgb = Color.HSBtoRGB(hue, saturation, brightness) & 0xFFFFFF;

    TrailType type = TrailType.random(RANDOM);

    return create(rgb, type);
  }

  public static int getColour(ItemStack stack) {
    // A stack with no tag, or with no colour key, reads as white, 0xFFFFFF.
    return stack.m_41782_() && stack.m_41784_().m_128441_(COLOR_TAG)
        ? stack.m_41784_().m_128451_(COLOR_TAG) : 0xFFFFFF;
  }

  public static void setColour(ItemStack stack, int rgb) {
    stack.m_41784_().m_128405_(COLOR_TAG, rgb);
  }

  public static TrailType getType(ItemStack stack) {
    if (!stack.m_41782_())
      return TrailType.DUST;
    int ord = stack.m_41784_().m_128451_(TYPE_TAG);
    // Only ordinals 0 to 3 are valid. Anything else, such as 7, decodes as DUST, and so does a
    // stack with no tag.
    if (ord < 0 || ord >= TrailType.values().length)
      return TrailType.DUST; // fallback for out-of-range ordinals
    return TrailType.values()[ord];
  }

  public static void setType(ItemStack stack, TrailType type) {
    stack.m_41784_().m_128405_(TYPE_TAG, type.ordinal());
  }

  public static Vec3 rgbVec(int hex) {
    // Splits 24-bit RGB into channels from 0 to 1; 0xFF8000 gives (1.0, about 0.502, 0.0).
    return new Vec3(((hex >> 16) & 0xFF) / 255D, ((hex >> 8) & 0xFF) / 255D, (hex & 0xFF) / 255D);
  }

  @Override
  public Component m_7626_(ItemStack stack) {
    int rgb = getColour(stack);
    TrailType type = getType(stack);
    // A HEART stack, for example, reads "Heart Particle Trail" in its stored colour.
    return new TextComponent(type.getDisplayName() + " Particle Trail")
        .m_130938_(style -> style.m_178520_(rgb));
  }

  @Override
  public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip,
      TooltipFlag flag) {}
}
