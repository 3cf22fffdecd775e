// Stand-in for Create: a blaze burner fuel entry (its burn time), written from this project's calls; not the real API.
package com.simibubi.create.api.data.datamaps;

public record BlazeBurnerFuel(int burnTime) {
}
