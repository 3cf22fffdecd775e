/*
 * Serves shader files that are computed from other shaders when they are loaded. Callers use
 * derive to register a derived id together with a source id and a Transform. A built-in client
 * resource pack then answers lookups under shaders/core/ as follows: it reads the source's .json,
 * .vsh or .fsh file through the game's resource manager and hands the text to the transform.
 * register must be attached to the mod bus so that the pack is offered when client packs are
 * discovered. The pack lists nothing, so a derived file is found only when it is requested by its
 * exact path.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/**
 * Serves shader variants that are derived from existing shaders at load time.
 */
public final class DerivedShaderResources {
  /**
   * Derived ids are stored without this prefix and without a suffix, and open strips both to build
   * the lookup key.
   */
  private static final String PREFIX = "shaders/core/";
  private static final List<String> SUFFIXES = List.of(".json", ".vsh", ".fsh");
  /**
   * Keyed by derived id (namespace plus bare name), and shared between derive and every pack
   * instance; a second derive with the same id replaces the first entry.
   */
  private static final Map<ResourceLocation, Derivation> DERIVED = new ConcurrentHashMap<>();

  private DerivedShaderResources() {
  }

  @FunctionalInterface
  public interface Transform {
    /** @param suffix file suffix: .json, .vsh or .fsh */
    String apply(String suffix, String source);
  }

  private record Derivation(ResourceLocation source, Transform transform) {
  }

  /** Registers the built-in pack that serves derived shader resources. */
  public static void register(final IEventBus modBus) {
    modBus.addListener((final AddPackFindersEvent evt) -> {
      // Data packs and server resources never receive this pack.
      if (evt.getPackType() != PackType.CLIENT_RESOURCES) {
        return;
      }
      final PackLocationInfo info = new PackLocationInfo(
              "gadgetsngizmos_derived_shaders",
              Component.literal("Gadgets & Gizmos derived shaders"),
              PackSource.BUILT_IN,
              Optional.empty());
      final Pack pack = Pack.readMetaAndCreate(
              info,
              new Pack.ResourcesSupplier() {
                public PackResources openPrimary(final PackLocationInfo location) {
                  return new Resources(location);
                }

                public PackResources openFull(
                        final PackLocationInfo location, final Pack.Metadata metadata) {
                  return new Resources(location);
                }
              },
              PackType.CLIENT_RESOURCES,
              new PackSelectionConfig(true, Pack.Position.TOP, true));
      // readMetaAndCreate yields null when it cannot build the pack, and in that case no
      // repository source is added.
      if (pack != null) {
        evt.addRepositorySource(consumer -> consumer.accept(pack));
      }
    });
  }

  /**
   * Derives {@code id} from {@code source}; each shader file of the source is
   * passed through {@code transform}.
   */
  public static void derive(
          final ResourceLocation id,
          final ResourceLocation source,
          final Transform transform) {
    // All three values are needed later by open, so an incomplete derivation is rejected here.
    if (id == null || source == null || transform == null) {
      throw new IllegalArgumentException("Derived shader is incomplete");
    }
    DERIVED.put(id, new Derivation(source, transform));
  }

  /**
   * Maps a requested location to a lazy, transformed copy of the source file, or returns null when
   * this pack does not serve it. Example: a request for gadgetsngizmos:shaders/core/foo.fsh, where
   * foo derives from minecraft:bar, reads minecraft:shaders/core/bar.fsh and returns its text
   * after transform.apply(".fsh", text).
   */
  private static IoSupplier<InputStream> open(final ResourceLocation location) {
    if (!location.getPath().startsWith(PREFIX)) {
      return null;
    }
    final String path = location.getPath().substring(PREFIX.length());
    // The suffixes are mutually exclusive, so at most one iteration gets past the endsWith check,
    // and it always returns.
    for (final String suffix : SUFFIXES) {
      if (!path.endsWith(suffix)) {
        continue;
      }
      final Derivation derivation = DERIVED.get(
              ResourceLocation.fromNamespaceAndPath(
                      location.getNamespace(),
                      path.substring(0, path.length() - suffix.length())));
      if (derivation == null) {
        return null;
      }
      final ResourceLocation source = ResourceLocation.fromNamespaceAndPath(
              derivation.source().getNamespace(),
              PREFIX + derivation.source().getPath() + suffix);
      // Only the existence of the source is checked here. The text is read each time the returned
      // supplier is opened.
      final Optional<Resource> original = Minecraft.getInstance()
              .getResourceManager().getResource(source);
      if (original.isEmpty()) {
        return null;
      }
      // An exception thrown by the reader or by the transform surfaces when the stream is opened,
      // not when the resource is looked up.
      return () -> {
        final StringWriter writer = new StringWriter();
        try (final BufferedReader reader = original.get().openAsReader()) {
          reader.transferTo(writer);
        }
        // The transformed text is always encoded as UTF-8, whatever encoding the source used.
        return new ByteArrayInputStream(
                derivation.transform().apply(suffix, writer.toString())
                        .getBytes(StandardCharsets.UTF_8));
      };
    }
    return null;
  }

  /**
   * Pack contents that hold no files of their own: each lookup is delegated to open, and there is
   * no root file or listing.
   */
  private static final class Resources implements PackResources {
    private final PackLocationInfo info;
    /**
     * Filled on the first client-resources call and then reused by this instance.
     */
    private Set<String> namespaces;

    Resources(final PackLocationInfo info) {
      this.info = info;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(final String... elements) {
      return null;
    }

    @Override
    public IoSupplier<InputStream> getResource(
            final PackType type, final ResourceLocation location) {
      return type == PackType.CLIENT_RESOURCES ? open(location) : null;
    }

    /**
     * Left empty, so derived shaders never appear in resource scans and must be requested by name.
     */
    @Override
    public void listResources(
            final PackType type,
            final String namespace,
            final String path,
            final ResourceOutput output) {
    }

    @Override
    public Set<String> getNamespaces(final PackType type) {
      if (type != PackType.CLIENT_RESOURCES) {
        return Set.of();
      }
      if (namespaces == null) {
        // Covers every loaded mod id, so derived ids are looked up only in namespaces that belong
        // to a loaded mod.
        namespaces = ModList.get().getMods().stream()
                .map(mod -> mod.getModId())
                .collect(Collectors.toUnmodifiableSet());
      }
      return namespaces;
    }

    @Override
    public <T> T getMetadataSection(final MetadataSectionSerializer<T> deserializer) {
      // Only the pack metadata section is answered; it reports the current client pack version so
      // the pack always counts as compatible.
      if (deserializer != PackMetadataSection.TYPE) {
        return null;
      }
      // T is unknown here, so the value is cast through Object; the check above ensures the caller
      // asked for this type.
      return (T) (Object) new PackMetadataSection(
              Component.literal("Shaders derived at load time"),
              SharedConstants.getCurrentVersion()
                      .getPackVersion(PackType.CLIENT_RESOURCES),
              Optional.empty());
    }

    @Override
    public PackLocationInfo location() {
      return info;
    }

    @Override
    public void close() {
    }
  }
}
