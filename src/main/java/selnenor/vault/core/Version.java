package selnenor.vault.core;

/**
 * Data versions of the mod, oldest first. Data written by one version is read back through the
 * field layout that version registered; a key registered from vX applies to vX and every later
 * version until it is registered again.
 */
public enum Version implements IVersion<Version> {
    v1_0,
    v1_1,
    v1_2,
    v1_3,
    v1_4,
    v1_5,
    v1_6,
    v1_7,
    v1_8,
    v1_9,
    v1_10,
    v1_11,
    v1_12,
    v1_13,
    v1_14,
    v1_15,
    v1_16,
    v1_17,
    v1_18,
    v1_19,
    v1_20,
    v1_21,
    v1_22,
    v1_23,
    v1_24,
    v1_25,
    v1_26,
    v1_27,
    v1_28,
    v1_29,
    v1_30,
    v1_31,
    v1_32,
    v1_33,
    v1_34,
    v1_35,
    v1_36,
    v1_37,
    v1_38,
    v1_39,
    v1_40,
    v1_41,
    v1_42,
    v1_43,
    v1_44,
    v1_45,
    v1_46,
    v1_47,
    v1_48,
    v1_49,
    v1_50,
    v1_51,
    v1_52,
    v1_53,
    v1_54,
    v1_55,
    v1_56,
    v1_57,
    v1_58,
    v1_59,
    v1_60,
    v1_61,
    v1_62,
    v1_63,
    v1_64,
    v1_65,
    v1_66,
    v1_67,
    v1_68,
    v1_69,
    v1_70,
    v1_71,
    v1_72,
    v1_73,
    v1_74,
    v1_75,
    v1_76,
    v1_77,
    v1_78,
    v1_79,
    v1_80,
    v1_81,
    v1_82,
    v1_83,
    v1_84,
    v1_85,
    v1_86,
    v1_87;

    private static final Version[] VALUES = values();

    /**
     * The newest version, used for everything written now.
     */
    public static Version latest() {
        return VALUES[VALUES.length - 1];
    }

    /**
     * Same as latest(): the version this build writes.
     */
    public static Version current() {
        return latest();
    }
}
