/*
 * Wraps a shaped crafting recipe with an optional time window; outside that window it neither
 * matches nor yields a result. The serializer lets ShapedRecipe.Serializer handle the shaped part
 * and adds start_time and end_time. These are read from JSON through Instant.parse and sent over
 * the network as a presence flag plus epoch milliseconds. The window is compared with
 * Instant.now() on every check, so it follows the clock of whichever side runs it.
 */
package selnenor.vault.recipe;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistryEntry;

import org.jetbrains.annotations.NotNull;

public class TimedCraftingRecipe extends ShapedRecipe {
    /**
     * A null start means no lower bound; a null end means no upper bound.
     */
    @Nullable
    private final Instant startTime;
    @Nullable
    private final Instant endTime;

    private TimedCraftingRecipe(ShapedRecipe baseRecipe, @Nullable Instant startTime, @Nullable Instant endTime) {
        super(
                baseRecipe.m_6423_(),
                baseRecipe.m_6076_(),
                baseRecipe.getRecipeWidth(),
                baseRecipe.getRecipeHeight(),
                copyIngredients(baseRecipe.m_7527_()),
                baseRecipe.m_8043_().m_41777_()
        );
        this.startTime = startTime;
        this.endTime = endTime;

        // When the start is after the end, no instant passes isActive, but the recipe still loads
        // and only this warning is logged.
        if (this.startTime != null && this.endTime != null && this.startTime.isAfter(this.endTime)) {
            VaultMod.LOGGER.warn("Timed recipe {} will never be craftable because start_time is after end_time.", baseRecipe.m_6423_());
        }
    }

    private static NonNullList<Ingredient> copyIngredients(NonNullList<Ingredient> original) {
        // Pre-filled with Ingredient.f_43901_ at the original size and then fully overwritten, so
        // the list is new while the Ingredient objects are shared.
        NonNullList<Ingredient> copy = NonNullList.m_122780_(original.size(), Ingredient.f_43901_);
        for (int i = 0; i < original.size(); i++) {
            copy.set(i, original.get(i));
        }
        return copy;
    }

    @Override
    public boolean m_5818_(@NotNull CraftingContainer container, @NotNull Level level) {
        // The window is checked here and again in m_5874_. If it closes between matching and
        // assembling, m_5874_ returns ItemStack.f_41583_.
        if (!this.isActive()) {
            return false;
        }
        return super.m_5818_(container, level);
    }

    @Override
    @NotNull
    public ItemStack m_5874_(@NotNull CraftingContainer container) {
        if (!this.isActive()) {
            return ItemStack.f_41583_;
        }
        return super.m_5874_(container);
    }

    private boolean isActive() {
        Instant now = Instant.now();
        if (this.startTime != null && now.isBefore(this.startTime)) {
            return false;
        }
        // Both ends are inclusive: a now equal to the start or to the end counts as active.
        return this.endTime == null || !now.isAfter(this.endTime);
    }

    public static class Serializer extends ForgeRegistryEntry<RecipeSerializer<?>> implements RecipeSerializer<TimedCraftingRecipe> {
        private final ShapedRecipe.Serializer shapedSerializer = new ShapedRecipe.Serializer();

        @Override
        public TimedCraftingRecipe m_6729_(ResourceLocation recipeId, JsonObject json) {
            ShapedRecipe base = this.shapedSerializer.m_6729_(recipeId, json);
            // A missing, blank or unparseable value leaves that bound null, meaning unbounded.
            Instant start = parseInstant(json, recipeId, "start_time");
            Instant end = parseInstant(json, recipeId, "end_time");
            return new TimedCraftingRecipe(base, start, end);
        }

        @Nullable
        @Override
        public TimedCraftingRecipe m_8005_(ResourceLocation recipeId, FriendlyByteBuf buffer) {
            ShapedRecipe base = this.shapedSerializer.m_8005_(recipeId, buffer);
            Instant start = readInstant(buffer);
            // Reads follow the write order below: shaped data, then start, then end.
            Instant end = readInstant(buffer);
            return new TimedCraftingRecipe(base, start, end);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, TimedCraftingRecipe recipe) {
            this.shapedSerializer.m_6178_(buffer, recipe);
            writeInstant(buffer, recipe.startTime);
            writeInstant(buffer, recipe.endTime);
        }

        @Nullable
        private static Instant parseInstant(JsonObject json, ResourceLocation recipeId, String key) {
            if (!json.has(key)) {
                return null;
            }
            String value = GsonHelper.m_13851_(json, key, "");
            if (value.isBlank()) {
                return null;
            }
            try {
                return Instant.parse(value);
            } catch (DateTimeParseException e) {
                VaultMod.LOGGER.warn("Failed to parse {} '{}' for timed recipe {}.", key, value, recipeId);
                return null;
            }
        }

        private static void writeInstant(FriendlyByteBuf buffer, @Nullable Instant instant) {
            buffer.writeBoolean(instant != null);
            if (instant != null) {
                // Only milliseconds are sent, so a finer bound from JSON reaches the other side
                // truncated to the millisecond.
                buffer.writeLong(instant.toEpochMilli());
            }
        }

        @Nullable
        private static Instant readInstant(FriendlyByteBuf buffer) {
            if (buffer.readBoolean()) {
                return Instant.ofEpochMilli(buffer.readLong());
            }
            return null;
        }
    }
}
