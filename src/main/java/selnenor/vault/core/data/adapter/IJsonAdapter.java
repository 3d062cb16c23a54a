package selnenor.vault.core.data.adapter;

import com.google.gson.JsonElement;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Converts values of type T to JSON elements of type J and back. A null value writes nothing, and
 * a missing or unreadable element reads as empty.
 */
public interface IJsonAdapter<T, J extends JsonElement, C> {
    Optional<J> writeJson(@Nullable T value, C context);

    Optional<T> readJson(@Nullable J json, C context);
}
