// Stand-in for Minecraft 1.18.2: net.minecraft.server.packs.resources: a resource manager over one pack folder (for hosts; holds
// <root>/<assets|data>/<namespace>/<path>) and the class path.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class FolderResourceManager implements ResourceManager {
    private final Path root;
    private final String type;

    /** type is "assets" (client) or "data" (server) */
    public FolderResourceManager(Path root, String type) {
        this.root = root;
        this.type = type;
    }

    private Path file(ResourceLocation location) {
        return this.root.resolve(this.type).resolve(location.m_135827_()).resolve(location.m_135815_());
    }

    @Override
    public Set<String> m_7187_() {
        Set<String> result = new LinkedHashSet<>();
        // Namespaces come only from the folder, even though m_142591_ and m_6540_ also find
        // resources on the class path.
        Path dir = this.root.resolve(this.type);
        if (Files.isDirectory(dir)) {
            try (Stream<Path> stream = Files.list(dir)) {
                stream.filter(Files::isDirectory).forEach(p -> result.add(p.getFileName().toString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return result;
    }

    @Override
    public Resource m_142591_(ResourceLocation location) throws IOException {
        Path path = this.file(location);
        if (Files.isRegularFile(path)) {
            return new SimpleResource(location, Files.newInputStream(path));
        }
        InputStream in = FolderResourceManager.class.getResourceAsStream("/" + this.type + "/" + location.m_135827_() + "/" + location.m_135815_());
        if (in == null) {
            throw new FileNotFoundException(location.toString());
        }
        return new SimpleResource(location, in);
    }

    @Override
    public boolean m_7165_(ResourceLocation location) {
        return Files.isRegularFile(this.file(location))
                || FolderResourceManager.class.getResource("/" + this.type + "/" + location.m_135827_() + "/" + location.m_135815_()) != null;
    }

    @Override
    public List<Resource> m_7396_(ResourceLocation location) throws IOException {
        List<Resource> list = new ArrayList<>();
        // Returns at most one resource, the folder's copy ahead of the class path's, where the
        // game's manager returns one for each pack that holds the location.
        list.add(this.m_142591_(location));
        return list;
    }

    @Override
    public Collection<ResourceLocation> m_6540_(String path, Predicate<String> filter) {
        Set<ResourceLocation> result = new TreeSet<>();
        this.list(this.root.resolve(this.type), path, filter, result);
        try {
            // The class path's own data (the mods' resources, as a mod jar's pack) beside the folder's.
            for (URL url : Collections.list(FolderResourceManager.class.getClassLoader().getResources(this.type))) {
                // Only class path directories are walked, so resources inside a jar are not listed
                // here, though m_142591_ can still open them by name.
                if ("file".equals(url.getProtocol())) {
                    this.list(Path.of(url.toURI()), path, filter, result);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private void list(Path typeDir, String path, Predicate<String> filter, Set<ResourceLocation> result) {
        if (!Files.isDirectory(typeDir)) {
            return;
        }
        try (Stream<Path> namespaces = Files.list(typeDir)) {
            for (Path base : namespaces.filter(Files::isDirectory).toList()) {
                Path dir = base.resolve(path);
                if (!Files.isDirectory(dir)) {
                    continue;
                }
                String namespace = base.getFileName().toString();
                try (Stream<Path> stream = Files.walk(dir)) {
                    stream.filter(Files::isRegularFile).filter(p -> filter.test(p.getFileName().toString())).forEach(p -> {
                        String rel = base.relativize(p).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + rel);
                        if (id != null) {
                            result.add(id);
                        }
                    });
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private record SimpleResource(ResourceLocation location, InputStream stream) implements Resource {
        @Override
        public ResourceLocation m_7843_() {
            return this.location;
        }

        @Override
        public InputStream m_6679_() {
            return this.stream;
        }

        @Override
        public String m_7816_() {
            return "folder";
        }

        @Override
        public void close() throws IOException {
            this.stream.close();
        }
    }
}
