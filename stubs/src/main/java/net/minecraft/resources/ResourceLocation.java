// Stand-in for Minecraft's ResourceLocation (host not served): a namespaced id, only what the mod calls.
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!isValid(namespace, "[a-z0-9_.-]*") || !isValid(path, "[a-z0-9_./-]*")) {
            // An invalid part throws IllegalArgumentException in this stub, where Minecraft throws
            // ResourceLocationException.
            throw new IllegalArgumentException("Invalid resource location: " + namespace + ":" + path);
        }
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    public static ResourceLocation parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text) : fromNamespaceAndPath(colon == 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1));
    }

    /** Null for a string that is not a valid id. */
    public static ResourceLocation tryParse(String text) {
        try {
            return text == null ? null : parse(text);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static boolean isValid(String part, String pattern) {
        return part != null && part.matches(pattern);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }
}
