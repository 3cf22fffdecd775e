// Stand-in for Create: the size of a display target, written from this project's calls; not the real API.
package com.simibubi.create.content.redstone.displayLink.target;

public record DisplayTargetStats(int maxRows, int maxColumns, Object type) {
}
