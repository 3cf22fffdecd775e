// Stand-in for Minecraft: a pack read from a folder (or a jar's root) of assets/ and data/, written from this project's calls; not the real API.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        Path file = root;
        for (String element : elements) {
            file = file.resolve(element);
        }
        Path found = file;
        return Files.isRegularFile(found) ? () -> Files.newInputStream(found) : null;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        // The path is resolved as one string; Minecraft splits it into segments and gives null for
        // an invalid one.
        Path file = root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path folder = base.resolve(path);
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String relative = base.relativize(file).toString().replace('\\', '/');
                ResourceLocation id = ResourceLocation.tryBuild(namespace, relative);
                if (id != null) {
                    output.accept(id, () -> Files.newInputStream(file));
                }
            });
        } catch (IOException ignored) {
            // an unreadable folder lists nothing
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        Path folder = root.resolve(type.getDirectory());
        if (Files.isDirectory(folder)) {
            try (Stream<Path> entries = Files.list(folder)) {
                // Every directory counts here; Minecraft keeps only valid namespaces and logs the
                // rest.
                entries.filter(Files::isDirectory).forEach(dir -> namespaces.add(dir.getFileName().toString().replace("/", "")));
            } catch (IOException ignored) {
                // an unreadable folder has no namespaces
            }
        }
        return namespaces;
    }

    @Override
    public <T> T getMetadataSection(MetadataSectionSerializer<T> deserializer) throws IOException {
        IoSupplier<InputStream> meta = getRootResource("pack.mcmeta");
        if (meta == null) {
            return null;
        }
        try (InputStream in = meta.get()) {
            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(
                new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            String section = deserializer.getMetadataSectionName();
            return json.has(section) ? deserializer.fromJson(json.getAsJsonObject(section)) : null;
        }
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public void close() {
    }
}
