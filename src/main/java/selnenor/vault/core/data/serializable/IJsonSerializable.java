/*
 * Contract for Gson JSON state; writeJson returns an Optional, so it can produce nothing.
 */
package selnenor.vault.core.data.serializable;

import com.google.gson.JsonElement;

import java.util.Optional;

public interface IJsonSerializable<J extends JsonElement> {
    Optional<J> writeJson();
    void readJson(J json);
}
