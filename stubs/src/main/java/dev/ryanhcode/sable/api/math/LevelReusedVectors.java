// Stand-in for Sable: scratch vectors reused by the math of one thread, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.math;

public class LevelReusedVectors {
}
