/*
 * Holds three hunter display modes, each with a label. A JSON adapter writes the constant name and
 * reads it back. next() cycles through the modes in declaration order.
 */
package selnenor.vault.client.render.hunter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import selnenor.vault.core.data.adapter.IJsonAdapter;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

public enum HunterDisplayMode {

	OUTLINES("Outlines"),
	PARTICLES("Particles"),
	GROUPED("Grouped");

	public static final IJsonAdapter<HunterDisplayMode, JsonElement, Object> ADAPTER = new IJsonAdapter<>() {
		@Override
		public Optional<JsonElement> writeJson(@Nullable HunterDisplayMode mode, Object context) {
			return mode == null ? Optional.empty() : Optional.of(new JsonPrimitive(mode.name()));
		}

		@Override
		public Optional<HunterDisplayMode> readJson(@Nullable JsonElement element, Object context) {
			if (element == null || !element.isJsonPrimitive()) return Optional.empty();

			JsonPrimitive primitive = element.getAsJsonPrimitive();
			// A boolean is accepted too: true reads as PARTICLES and false as OUTLINES, while
			// numbers and other non-string primitives read as empty.
			if (primitive.isBoolean()) return Optional.of(primitive.getAsBoolean() ? PARTICLES : OUTLINES);
			if (!primitive.isString()) return Optional.empty();

			try {
				// Upper-casing with Locale.ROOT makes the match case-insensitive, so "grouped"
				// reads as GROUPED; an unknown name throws and becomes empty.
				return Optional.of(HunterDisplayMode.valueOf(primitive.getAsString().toUpperCase(Locale.ROOT)));
			} catch (IllegalArgumentException ignored) {
				return Optional.empty();
			}
		}
	};

	private final String displayName;

	HunterDisplayMode(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public HunterDisplayMode next() {
		HunterDisplayMode[] options = values();

		return options[(ordinal() + 1) % options.length];
	}

}
