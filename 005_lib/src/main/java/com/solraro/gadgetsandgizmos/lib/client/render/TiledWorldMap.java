/*
 * Draws a pannable, zoomable top-down map inside a screen rectangle, built from 32×32-pixel tiles
 * fetched one request at a time, and owns the GPU textures made from them. The caller sets the
 * layout and the center, then each frame calls render and asks nextRequest for at most one tile.
 * It hands the matching reply to accept, which stores the pixels in the coverage store and
 * schedules the tile's next refresh. Rendering turns stored pixels into textures lazily and draws
 * the coarser parent level before the detail level. Textures and refresh times live in
 * access-ordered maps that evict the least recently used entry, and close releases every
 * registered texture.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.solraro.gadgetsandgizmos.lib.navigation.NavigationMapProjection;
import com.solraro.gadgetsandgizmos.lib.navigation.WorldMapTile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TiledWorldMap implements AutoCloseable {
    /**
     * Shared by all instances, so every texture made by any map gets a distinct resource path.
     */
    private static final AtomicInteger IDS = new AtomicInteger();
    /**
     * The id lets accept drop any reply that doesn't answer the current pending request.
     */
    private static final AtomicInteger REQUEST_IDS = new AtomicInteger();
    private static final int CACHE_SIZE = 96;
    private static final int MAX_UPLOADS_PER_FRAME = 8;

    public record Request(WorldMapTile tile, int id) {}

    private final String namespace;
    /**
     * Access order (the third argument, true) makes the first key the least recently used tile,
     * which upload evicts once the size passes CACHE_SIZE or the visible tile count, if larger.
     */
    private final Map<WorldMapTile, Texture> terrain = new LinkedHashMap<>(32, .75F, true);
    private final WorldMapCoverage coverage = new WorldMapCoverage();
    /**
     * Per-tile refresh schedule, also access-ordered, capped at four times CACHE_SIZE by accept.
     */
    private final Map<WorldMapTile, Refresh> refresh = new LinkedHashMap<>(64, .75F, true);
    /**
     * Maps recently requested tiles to the time until which they are not asked for again.
     */
    private final Map<WorldMapTile, Long> retry = new LinkedHashMap<>();
    private ResourceLocation dimension;
    private Vec3 center = Vec3.ZERO;
    /**
     * World blocks covered by the view; zoom keeps this between 16 and 6E07.
     */
    private double span = 448.0;
    private int left, top, width = 1, height = 1;
    /**
     * Starts in the past so the first nextRequest call passes the throttle.
     */
    private long lastRequest = -1000;
    private Request pending;
    /**
     * Cached tile lists for the last dimension and frame, rebuilt only when either changes.
     */
    private ViewTiles view;

    public TiledWorldMap(String namespace) {
        this.namespace = namespace;
    }

    public void layout(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        // Width and height stay at least one pixel even for an empty or negative layout.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    @Nullable
    public ResourceLocation dimension() {
        return dimension;
    }

    public void center(ResourceLocation dimension, Vec3 position) {
        this.dimension = dimension;
        moveCenter(position);
    }

    public boolean contains(double x, double y) {
        return x >= left && y >= top && x < left + width && y < top + height;
    }

    public NavigationMapProjection.Point project(Vec3 world) {
        var point = frame().project(world);
        // The projection works relative to the map's own top-left corner, so the layout offset is
        // added back.
        return new NavigationMapProjection.Point(left + point.x(), top + point.y());
    }

    public void pan(double dx, double dy) {
        double scale = frame().scale();
        // Dragging by dx pixels moves the center by dx/scale blocks the opposite way, so the
        // terrain follows the cursor. Screen y maps to world z.
        moveCenter(center.add(-dx / scale, 0, -dy / scale));
    }

    public void zoom(double x, double y, double steps) {
        // The world point under the cursor is captured before the span changes. The center is then
        // shifted by how far that point moved, so it stays under the cursor. Each positive step
        // divides the span by 1.35; for example, 448 becomes about 331.9.
        Vec3 fixed = frame().unproject(x - left, y - top);
        span = Math.clamp(span * Math.pow(1.35, -steps), 16.0, 6E07);
        moveCenter(center.add(fixed.subtract(frame().unproject(x - left, y - top))));
    }

    public int scaleBarBlocks(int pixels) {
        // Returns the largest power of two not above the blocks covered by the given pixels, and
        // never less than 1. For example, 100 pixels at 0.3 pixels per block is 333 blocks, which
        // gives 256.
        return Math.max(1, Integer.highestOneBit((int) (pixels / frame().scale())));
    }

    private void moveCenter(Vec3 pos) {
        double limit = 3E07;
        // The height is dropped, and both horizontal axes are kept within ±3E07.
        center = new Vec3(Math.clamp(pos.x, -limit, limit), 0, Math.clamp(pos.z, -limit, limit));
    }

    private NavigationMapProjection frame() {
        // A new projection is built from the current state on every call. The viewTiles cache
        // compares these by equality.
        return new NavigationMapProjection(center, 0, width, height, span);
    }

    public GuiPoseScissor clip(GuiGraphics graphics) {
        return GuiPoseScissor.push(graphics, left, top, left + width, top + height);
    }

    public void render(GuiGraphics graphics) {
        // The background is filled even when no dimension is set.
        graphics.fill(left, top, left + width, top + height, 0xFF223032);
        if (dimension == null) return;
        var frame = frame();
        var layout = viewTiles(frame);
        int uploads = MAX_UPLOADS_PER_FRAME;
        // Parent tiles spend the shared upload budget first, and the detail tiles get what is
        // left.
        if (!layout.parent.isEmpty()) uploads = drawTiles(graphics, frame, layout.parent, uploads);
        drawTiles(graphics, frame, layout.detail, uploads);
    }

    private int drawTiles(GuiGraphics graphics, NavigationMapProjection frame, List<WorldMapTile> tiles, int uploads) {
        for (WorldMapTile tile : tiles) {
            var pixels = coverage.get(tile);
            if (pixels == null) continue;
            Texture texture = terrain.get(tile);
            // A tile is re-uploaded when it has no texture, when its coverage tile was replaced,
            // or when that tile's revision changed. Once the budget runs out, an outdated texture
            // is still drawn as it is.
            if (uploads > 0 && (texture == null || texture.source != pixels || texture.revision != pixels.revision)) {
                texture = upload(tile, pixels, texture);
                uploads--;
            }
            if (texture == null) continue;
            var start = frame.project(new Vec3(tile.minX(), 0, tile.minZ()));
            var end = frame.project(new Vec3(tile.minX() + tile.span(), 0, tile.minZ() + tile.span()));
            // Tiles entirely outside the map rectangle are skipped.
            if (end.x() < 0 || end.y() < 0 || start.x() >= width || start.y() >= height) continue;
            int x = left + (int) Math.round(start.x()), y = top + (int) Math.round(start.y());
            // Width and height come from the rounded far edges, so neighbouring tiles meet without
            // gaps or overlaps.
            int w = left + (int) Math.round(end.x()) - x, h = top + (int) Math.round(end.y()) - y;
            // The whole 32×32 texture is stretched over the tile's screen rectangle.
            if (w > 0 && h > 0) graphics.blit(texture.id, x, y, w, h, 0, 0, 32, 32, 32, 32);
        }
        return uploads;
    }

    @Nullable
    public Request nextRequest(Predicate<WorldMapTile> canRequest) {
        long now = Util.getMillis();
        // At most one request is issued per 180 ms. While a request is unanswered, a new one waits
        // 4 s and then replaces it.
        if (dimension == null || now - lastRequest < 180
                || pending != null && now - lastRequest < 4000) return null;
        lastRequest = now;
        retry.values().removeIf(until -> now >= until);
        WorldMapTile next = null;
        boolean refining = false;
        for (WorldMapTile tile : visibleTiles()) {
            Refresh known = refresh.get(tile);
            // A tile is skipped if it isn't due yet, is cooling down after a recent request, or is
            // rejected by the caller.
            if (known != null && now < known.due || retry.containsKey(tile) || !canRequest.test(tile)) continue;
            // Tiles are sorted nearest-center first, so the closest never-fetched tile wins at
            // once.
            if (known == null) {
                next = tile;
                break;
            }
            // Otherwise the first due tile is taken, but one later tile whose last reply said more
            // data was waiting can replace it. For example, a plain refresh A followed by a "more"
            // tile B picks B.
            if (next == null || known.more && !refining) {
                next = tile;
                refining = known.more;
            }
        }
        pending = next == null ? null : new Request(next, REQUEST_IDS.incrementAndGet());
        // The chosen tile cools down for 700 ms so it isn't asked for again straight away.
        if (pending != null) retry.put(next, now + 700);
        return pending;
    }

    private List<WorldMapTile> visibleTiles() {
        return viewTiles(frame()).detail;
    }

    private ViewTiles viewTiles(NavigationMapProjection frame) {
        // The cached lists are reused only when the dimension and the projection both compare
        // equal.
        if (view != null && view.dimension.equals(dimension) && view.frame.equals(frame)) return view;
        int step = tileStep(frame);
        view = new ViewTiles(
                dimension, frame, visibleTiles(frame, step),
                step < 1048576 ? visibleTiles(frame, step << 1) : List.of());
        return view;
    }

    private static int tileStep(NavigationMapProjection frame) {
        // Each tile pixel covers this many blocks, a power of two from 1 to 1048576. For example,
        // 0.3 pixels per block gives ceil(6.67)=7, so the step is 4 and a 128-block tile is about
        // 38 pixels wide.
        return Integer.highestOneBit(Math.clamp(
                (int) Math.ceil(2.0 / frame.scale()),
                1, 1048576));
    }

    private List<WorldMapTile> visibleTiles(NavigationMapProjection frame, int step) {
        int tileSpan = 32 * step;
        Vec3 min = frame.unproject(0, 0);
        Vec3 max = frame.unproject(width, height);
        // The tile range runs from the world points under the top-left and bottom-right screen
        // corners.
        int minX = tileIndex(min.x, tileSpan), maxX = tileIndex(max.x, tileSpan);
        int minZ = tileIndex(min.z, tileSpan), maxZ = tileIndex(max.z, tileSpan);
        List<WorldMapTile> tiles = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) tiles.add(new WorldMapTile(dimension, step, x, z));
        }
        // Sorting by distance from the center makes nextRequest favour tiles in the middle of the
        // view.
        tiles.sort(Comparator.comparingDouble(tile -> {
            double dx = tile.minX() + tileSpan * .5 - center.x;
            double dz = tile.minZ() + tileSpan * .5 - center.z;
            return dx * dx + dz * dz;
        }));
        return tiles;
    }

    private static int tileIndex(double world, int tileSpan) {
        double limit = 3E07;
        // Clamping keeps the int cast in range. Flooring sends negative positions to the lower
        // tile, so -1 with a span of 32 gives index -1.
        return (int) Math.floor(Math.clamp(world, -limit, limit) / tileSpan);
    }

    public void accept(CompoundTag response) {
        if (pending == null || response.getInt("Request") != pending.id
                || !pending.tile.equals(WorldMapTile.fromTag(response))) return;
        WorldMapTile tile = pending.tile;
        pending = null;
        int[] pixels = response.getIntArray("Pixels");
        // 1024 is 32×32, one value per tile pixel.
        if (pixels.length != 1024) return;
        boolean complete = true, drawsTerrain = false;
        for (int pixel : pixels) {
            // A tile is complete when no pixel is zero and draws terrain when any pixel is
            // nonzero. An all-zero reply stores nothing but still schedules a refresh.
            complete &= pixel != 0;
            drawsTerrain |= pixel != 0;
        }
        if (drawsTerrain) coverage.retain(tile, pixels);
        boolean more = response.getBoolean("More");
        // The next refresh comes after 350 ms if the server has more, after 12 s for a partly
        // filled tile, and after 30 s otherwise.
        refresh.put(tile, new Refresh(Util.getMillis() + (more ? 350
                : !complete && drawsTerrain ? 12_000 : 30_000), more));
        // Past 384 entries, the least recently accessed refresh entry is dropped.
        if (refresh.size() > CACHE_SIZE * 4) refresh.remove(refresh.keySet().iterator().next());
    }

    private Texture upload(WorldMapTile tile, WorldMapCoverage.Tile pixels, @Nullable Texture previous) {
        // An update reuses the previous id and DynamicTexture. Only a first upload creates and
        // registers new ones.
        ResourceLocation id = previous == null ? ResourceLocation.fromNamespaceAndPath(namespace,
                "dynamic/world_map/" + IDS.incrementAndGet()) : previous.id;
        DynamicTexture texture = previous == null ? new DynamicTexture(32, 32, true) : previous.image;
        NativeImage image = texture.getPixels();
        for (int z = 0; z < 32; z++) {
            // The pixels are stored row-major, so index z*32+x is row z, column x.
            for (int x = 0; x < 32; x++) image.setPixelRGBA(x, z, pixels.pixels[z * 32 + x]);
        }
        texture.upload();
        if (previous == null) Minecraft.getInstance().getTextureManager().register(id, texture);
        Texture updated = new Texture(id, texture, pixels, pixels.revision);
        terrain.put(tile, updated);
        // The just-inserted tile is the most recent entry, so eviction takes the oldest tile and
        // releases its texture.
        int limit = view == null ? CACHE_SIZE : Math.max(CACHE_SIZE, view.detail.size() + view.parent.size());
        if (terrain.size() > limit) release(terrain.remove(terrain.keySet().iterator().next()));
        return updated;
    }

    private static void release(@Nullable Texture texture) {
        if (texture != null) Minecraft.getInstance().getTextureManager().release(texture.id);
    }

    @Override
    public void close() {
        // Every cached texture is released. The dimension, center and layout are kept.
        terrain.values().forEach(TiledWorldMap::release);
        terrain.clear();
        coverage.clear();
        refresh.clear();
        retry.clear();
        pending = null;
        view = null;
    }

    private record Texture(
            ResourceLocation id,
            DynamicTexture image,
            WorldMapCoverage.Tile source,
            int revision) {}

    private record Refresh(long due, boolean more) {}

    private record ViewTiles(
            ResourceLocation dimension,
            NavigationMapProjection frame,
            List<WorldMapTile> detail,
            List<WorldMapTile> parent) {}
}
