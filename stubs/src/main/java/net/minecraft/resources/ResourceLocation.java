// Stand-in for Minecraft 1.18.2: net.minecraft.resources.ResourceLocation (only what the mod uses).
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

import javax.annotation.Nullable;

public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final String DEFAULT_NAMESPACE = "minecraft";

    protected final String namespace;
    protected final String path;

    protected ResourceLocation(String[] parts) {
        this.namespace = parts[0] == null || parts[0].isEmpty() ? DEFAULT_NAMESPACE : parts[0];
        this.path = parts[1];
        if (!isValidNamespace(this.namespace)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + this.namespace + ":" + this.path);
        }
        if (!isValidPath(this.path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + this.namespace + ":" + this.path);
        }
    }

    public ResourceLocation(String location) {
        this(decompose(location, NAMESPACE_SEPARATOR));
    }

    public ResourceLocation(String namespace, String path) {
        this(new String[]{namespace, path});
    }

    @Nullable
    public static ResourceLocation m_135820_(String location) {
        try {
            return new ResourceLocation(location);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    @Nullable
    public static ResourceLocation tryParse(String location) {
        return m_135820_(location);
    }

    /**
     * Minecraft 1.18.2's ResourceLocation has no parse, fromNamespaceAndPath or
     * withDefaultNamespace; in this stub these three only call the public constructors, so they
     * throw ResourceLocationException on bad characters as the constructors do.
     */
    public static ResourceLocation parse(String location) {
        return new ResourceLocation(location);
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation(DEFAULT_NAMESPACE, path);
    }

    protected static String[] decompose(String location, char separator) {
        String[] parts = new String[]{DEFAULT_NAMESPACE, location};
        int i = location.indexOf(separator);
        if (i >= 0) {
            parts[1] = location.substring(i + 1);
            if (i >= 1) {
                parts[0] = location.substring(0, i);
            }
        }
        return parts;
    }

    public String m_135815_() {
        return this.path;
    }

    public String m_135827_() {
        return this.namespace;
    }

    public String getPath() {
        return this.path;
    }

    public String getNamespace() {
        return this.namespace;
    }

    @Override
    public String toString() {
        return this.namespace + NAMESPACE_SEPARATOR + this.path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResourceLocation other)) {
            return false;
        }
        return this.namespace.equals(other.namespace) && this.path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int i = this.path.compareTo(other.path);
        if (i == 0) {
            i = this.namespace.compareTo(other.namespace);
        }
        return i;
    }

    public static boolean m_135841_(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    public static boolean isValidPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            if (!validPathChar(path.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidNamespace(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            if (!validNamespaceChar(namespace.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean validPathChar(char c) {
        return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.';
    }

    private static boolean validNamespaceChar(char c) {
        return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.';
    }

    public static boolean m_135830_(String location) {
        String[] parts = decompose(location, NAMESPACE_SEPARATOR);
        return isValidNamespace(parts[0] == null || parts[0].isEmpty() ? DEFAULT_NAMESPACE : parts[0]) && isValidPath(parts[1]);
    }
}
