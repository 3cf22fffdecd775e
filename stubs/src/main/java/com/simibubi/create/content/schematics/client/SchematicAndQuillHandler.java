// Stand-in for Create: the client's schematic and quill selection, written from this project's calls; not the real API.
package com.simibubi.create.content.schematics.client;

public class SchematicAndQuillHandler {
}
