/*
 * Holds a fixed name-to-UUID table and answers whether a given UUID or name appears in it. The
 * table is built once when the class loads, and both lookups read it without changing it.
 */
package selnenor.vault.util;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SelnenorDevs {

    public static final Map<String, UUID> SELNENOR_DEVELOPERS;

    static {
        // ImmutableMap's builder throws at build() on a duplicate key, so adding an entry with an
        // existing name makes class initialization fail. The built map rejects later modification.
        SELNENOR_DEVELOPERS = ImmutableMap.<String, UUID>builder()
            .put("developer_01", UUID.fromString("00000000-0000-0000-0000-000000000001"))
            .put("developer_02", UUID.fromString("00000000-0000-0000-0000-000000000002"))
            .put("developer_03", UUID.fromString("00000000-0000-0000-0000-000000000003"))
            .put("developer_04", UUID.fromString("00000000-0000-0000-0000-000000000004"))
            .put("developer_05", UUID.fromString("00000000-0000-0000-0000-000000000005"))
            .put("developer_06", UUID.fromString("00000000-0000-0000-0000-000000000006"))
            .put("developer_07", UUID.fromString("00000000-0000-0000-0000-000000000007"))
            .put("developer_08", UUID.fromString("00000000-0000-0000-0000-000000000008"))
            .put("developer_09", UUID.fromString("00000000-0000-0000-0000-000000000009"))
            .put("developer_10", UUID.fromString("00000000-0000-0000-0000-000000000010"))
            .put("developer_11", UUID.fromString("00000000-0000-0000-0000-000000000011"))
            .put("developer_12", UUID.fromString("00000000-0000-0000-0000-000000000012"))
            .put("developer_13", UUID.fromString("00000000-0000-0000-0000-000000000013"))
            .put("developer_14", UUID.fromString("00000000-0000-0000-0000-000000000014"))
            .put("developer_15", UUID.fromString("00000000-0000-0000-0000-000000000015"))
            .build();
    }

    public static boolean isDeveloper(UUID uuid) {
        // Checks only the UUID values, using UUID equality, so names play no part in this
        // overload.
        return SELNENOR_DEVELOPERS.containsValue(uuid);
    }

    public static boolean isDeveloper(String name) {
        // Matching ignores case. Every key is lowercased with String::toLowerCase and the argument
        // with Locale.ROOT, so "DEVELOPER_01" matches "developer_01". A new list is built on each
        // call, and a null name throws NullPointerException.
        return SELNENOR_DEVELOPERS.keySet().stream().map(String::toLowerCase).toList().contains(name.toLowerCase(Locale.ROOT));
    }
}
