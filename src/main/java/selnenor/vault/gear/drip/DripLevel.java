package selnenor.vault.gear.drip;

import selnenor.vault.client.render.drip.DripNameText;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * "Drip" level stored on an item as an NBT int. Raw storage plus rendered-name formatting.
 */
public final class DripLevel {

	private static final String LEVEL_KEY = "DripLevel";
	private static final int SERVER_NAME_LEVEL_RGB = 16562691; // amber

	private DripLevel() {
	}

	public static int get(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		// A stack without a tag reads as level 0; a tag without the key also yields 0 from the int
		// lookup.
		return tag == null ? 0 : tag.m_128451_(LEVEL_KEY);
	}

	/** Sets the level, dropping the key entirely when zero or below. */
	public static void set(ItemStack stack, int level) {
		// Only positive levels are stored, so level 0 and "never leveled" leave the tag in the
		// same state.
		if (level > 0) {
			stack.m_41784_().m_128405_(LEVEL_KEY, level);
		} else {
			stack.m_41749_(LEVEL_KEY);
		}
	}

	/**
	 * Returns {@code name} with a {@code +N} suffix when this stack is leveled, otherwise unchanged.
	 * Client builds the styled suffix; the server uses a flat-colored approximation.
	 */
	public static Component withLevel(Component name, ItemStack stack) {
		int level = get(stack);
		if (level <= 0) {
			return name;
		}
		// The styled suffix class is only called on the client; servers get a plain " +N" in a
		// flat color instead.
		MutableComponent suffix = FMLEnvironment.dist.isClient()
				? DripNameText.levelSuffix(level)
				: new TextComponent(" +" + level).m_6270_(Style.f_131099_.m_178520_(SERVER_NAME_LEVEL_RGB));
		return name.m_6881_().m_7220_(suffix);
	}
}
