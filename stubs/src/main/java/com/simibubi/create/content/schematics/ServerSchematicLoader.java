// Stand-in for Create: receives schematics uploaded by players, written from this project's calls; not the real API.
package com.simibubi.create.content.schematics;

public class ServerSchematicLoader {
}
