// Stand-in for Mojang Blaze3D: a vertex layout (named elements in order), written from this project's calls; not the real API.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    private final List<String> names;
    private final List<VertexFormatElement> elements;
    private final int vertexSize;

    VertexFormat(List<String> names, List<VertexFormatElement> elements, int vertexSize) {
        this.names = List.copyOf(names);
        this.elements = List.copyOf(elements);
        this.vertexSize = vertexSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getElementAttributeNames() {
        return names;
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public boolean contains(VertexFormatElement element) {
        return elements.contains(element);
    }

    /** Byte offsets of the elements within a vertex, in element order. */
    private List<Integer> offsets = List.of();

    /** The byte offset of the element within a vertex, or -1 when the format lacks it. */
    public int getOffset(VertexFormatElement element) {
        int index = elements.indexOf(element);
        return index < 0 || index >= offsets.size() ? -1 : offsets.get(index);
    }

    public static class Builder {
        private final List<String> names = new ArrayList<>();
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private int size;

        private final List<Integer> offsets = new ArrayList<>();

        public Builder add(String name, VertexFormatElement element) {
            offsets.add(size);
            names.add(name);
            elements.add(element);
            size += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            size += bytes;
            return this;
        }

        public VertexFormat build() {
            VertexFormat format = new VertexFormat(names, elements, size);
            format.offsets = List.copyOf(offsets);
            return format;
        }
    }

    public enum Mode {
        LINES(2), LINE_STRIP(2), DEBUG_LINES(2), DEBUG_LINE_STRIP(2), TRIANGLES(3), TRIANGLE_STRIP(3), TRIANGLE_FAN(3), QUADS(4);
        public final int primitiveLength;
        Mode(int primitiveLength) { this.primitiveLength = primitiveLength; }
    }
}
