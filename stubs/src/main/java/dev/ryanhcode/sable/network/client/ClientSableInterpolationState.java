// Stand-in for Sable: the client's interpolation state of a sub-level, written from this project's calls; not the real API.
package dev.ryanhcode.sable.network.client;

public class ClientSableInterpolationState {
}
