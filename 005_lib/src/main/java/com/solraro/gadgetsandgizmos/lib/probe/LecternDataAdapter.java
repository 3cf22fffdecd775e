/*
 * Exposes a lectern's open book page as three read-only graph ports: the 1-based page number, the
 * page's plain text, and a map of its lines. Every read looks up the current page afresh through
 * page(). That lookup prefers signed-book content over writable-book content. It falls back to an
 * empty page numbered 0 when there is no book, the index is negative, or the index is past the
 * last page. The port list never changes, so the schema revision stays fixed at 1.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphStringOperations;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

public final class LecternDataAdapter implements BlockEntityDataAdapter<LecternBlockEntity> {
    private static final List<BlockEntityDataPort> PORTS = List.of(
        BlockEntityDataPort.readable("page", "number"),
        BlockEntityDataPort.readable("lines", "map"),
        BlockEntityDataPort.readable("page_text", "string")
    );

    /**
     * Shared result for every "nothing to show" case; its number 0 is what makes the lines port
     * return an empty map.
     */
    private static final Page EMPTY = new Page(0, "");

    @Override
    public Class<LecternBlockEntity> targetType() {
        return LecternBlockEntity.class;
    }

    @Override
    public boolean isSupplemental() {
        return true;
    }

    @Override
    public List<BlockEntityDataPort> ports(LecternBlockEntity target) {
        return PORTS;
    }

    @Override
    public long schemaRevision(LecternBlockEntity target) {
        return 1L;
    }

    @Override
    public GraphValue read(LecternBlockEntity target, String port) {
        // A missing or removed target, or a null port, gives null, the same result as an unknown
        // port name.
        if (target == null || target.isRemoved() || port == null) {
            return null;
        }
        Page page = page(target);
        return switch (port) {
            case "page" -> GraphValue.number(page.number());
            case "page_text" -> GraphValue.string(page.text());
            case "lines" -> {
                Map<String, GraphValue> lines = new LinkedHashMap<>();
                // Only EMPTY has number 0, since real pages are numbered index + 1. Line keys
                // likewise start at "1": two lines give keys "1" and "2".
                if (page.number() > 0) {
                    List<String> values = GraphStringOperations.splitLines(page.text());
                    for (int idx = 0; idx < values.size(); idx++) {
                        lines.put(Integer.toString(idx + 1), GraphValue.string(values.get(idx)));
                    }
                }
                yield GraphValue.map(lines);
            }
            default -> null;
        };
    }

    private static Page page(LecternBlockEntity target) {
        if (!target.hasBook()) {
            return EMPTY;
        }
        // The lectern index is 0-based; opening to index 2 reports page 3.
        int idx = target.getPage();
        if (idx < 0) {
            return EMPTY;
        }

        // Signed content is checked first. get(false) takes each Filterable page's unfiltered
        // value, and getString flattens the Component to plain text.
        WrittenBookContent written = target.getBook().get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (written != null) {
            return idx < written.pages().size()
                ? new Page(idx + 1, written.pages().get(idx).get(false).getString())
                : EMPTY;
        }

        WritableBookContent writable = target.getBook().get(DataComponents.WRITABLE_BOOK_CONTENT);
        return writable != null && idx < writable.pages().size()
            ? new Page(idx + 1, writable.pages().get(idx).get(false))
            : EMPTY;
    }

    private record Page(int number, String text) {
    }
}
