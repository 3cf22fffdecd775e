// Stand-in for Create: draws sliding doors (plain: nothing), written from this project's calls; not the real API.
package com.simibubi.create.content.decoration.slidingDoor;

public class SlidingDoorRenderer {
}
