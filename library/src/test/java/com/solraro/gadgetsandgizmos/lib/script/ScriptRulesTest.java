package com.solraro.gadgetsandgizmos.lib.script;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules script sessions rest on: paths, storages, inputs, value conversion and terminal colours. */
class ScriptRulesTest {
    @Test
    void pathsAreNormalisedAndStayInsideTheStorage() {
        assertEquals("a/b/d", ScriptFiles.path("/a//b/./c/../d/"));
        assertEquals("", ScriptFiles.path("\\"));
        assertEquals("a/b", ScriptFiles.child("a", "b"));
        assertEquals("a", ScriptFiles.parent("a/b"));
        assertEquals("", ScriptFiles.parent("a"));
        assertEquals("b", ScriptFiles.name("a/b"));
        assertThrows(IllegalArgumentException.class, () -> ScriptFiles.path("a/../../etc"));
        assertThrows(IllegalArgumentException.class, () -> ScriptFiles.path("a\u0000b"));
        assertTrue(ScriptWorkspaceState.storageId("disk\nnotes/a.lua", true));
        assertFalse(ScriptWorkspaceState.storageId("disk\n", true));
        assertFalse(ScriptWorkspaceState.storageId("disk\n../x", false));
    }

    @Test
    void mountedVolumesRouteByTheirFirstSegment() throws IOException {
        ScriptMemoryStorage root = new ScriptMemoryStorage(1024);
        ScriptMemoryStorage disk = new ScriptMemoryStorage(8);
        ScriptMountedStorage files = new ScriptMountedStorage(root).mount("disk", disk).mount("rom", new ScriptEmptyStorage());
        files.write("disk/a.txt", "abc".getBytes(StandardCharsets.UTF_8));
        files.mkdir("docs");
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), disk.read("a.txt"));
        assertEquals(List.of("disk", "docs", "rom"), files.list("").stream().map(ScriptFileStorage.Entry::name).toList());
        assertTrue(files.list("").stream().filter(entry -> entry.name().equals("rom")).findFirst().orElseThrow().readOnly());
        assertThrows(IOException.class, () -> files.write("rom/x", new byte[1]));
        assertThrows(IOException.class, () -> files.move("disk/a.txt", "docs/a.txt"));
        ScriptStorageFullException full = assertThrows(ScriptStorageFullException.class, () -> files.write("disk/b.txt", new byte[6]));
        assertEquals("Not enough free space: need 6 bytes, 5 bytes available", full.getMessage());
        ScriptFiles.copy(files, "disk", files, "docs/copy", false);
        assertTrue(files.exists("docs/copy/a.txt"));
        assertThrows(IOException.class, () -> ScriptFiles.copy(files, "docs", files, "docs/inner", false));
        assertThrows(IOException.class, () -> ScriptFiles.copy(files, "disk", files, "docs/copy", false));
    }

    @Test
    void copyingOntoItsOwnParentKeepsTheSource() throws IOException {
        ScriptMemoryStorage files = new ScriptMemoryStorage(64);
        files.mkdir("a");
        files.mkdir("a/b");
        files.write("a/b/c.txt", new byte[] {1});
        assertThrows(IOException.class, () -> ScriptFiles.copy(files, "a/b", files, "a", true));
        assertArrayEquals(new byte[] {1}, files.read("a/b/c.txt"));
    }

    @Test
    void mediaDirectoriesKeepEachMediumInItsOwnFolder(@TempDir Path world) throws IOException {
        ScriptMediaDirectories media = ScriptMediaDirectories.forWorld(world);
        UUID id = UUID.randomUUID();
        ScriptDirectoryStorage disk = media.open(id, ScriptMediaDirectories.Kind.MINIDISK, 10);
        disk.mkdir("a");
        disk.write("a/b.txt", "1234".getBytes(StandardCharsets.UTF_8));
        assertEquals(world.resolve("gadgetsngizmos/media/minidisk/" + id + "/a/b.txt"), disk.localPath("a/b.txt").orElseThrow());
        assertEquals(6, disk.freeSpace());
        assertThrows(ScriptStorageFullException.class, () -> disk.write("c.txt", new byte[7]));
        assertEquals(disk, ScriptStorageCapacity.of(new ScriptLabelledStorage(disk, () -> "x", label -> { }), ""));
        assertEquals("1234", Files.readString(world.resolve("gadgetsngizmos/media/minidisk/" + id + "/a/b.txt")));
        ScriptLabelledStorage labelled = new ScriptLabelledStorage(disk, () -> "fixed", label -> {
            throw new IllegalStateException("Disk label is read only");
        });
        assertEquals("Disk label is read only", assertThrows(IOException.class, () -> labelled.label("new")).getMessage());
    }

    @Test
    void inputsBecomeTerminalEvents() {
        double[] point = ScriptInput.point(150, 45, 300, 90, 51, 19);
        assertArrayEquals(new double[] {25.5, 9.5}, point);
        assertNull(ScriptInput.point(300, 45, 300, 90, 51, 19));
        ScriptInput click = new ScriptInput("click", point[0], point[1], 1);
        assertEquals("mouse_click", click.event());
        assertArrayEquals(new Object[] {1, 26, 10}, click.arguments(51, 19));
        assertArrayEquals(new Object[] {0, 51, 1}, new ScriptInput("drag", 99, -3, 0).arguments(51, 19));
        assertArrayEquals(new Object[] {"a"}, new ScriptInput("char", 0, 0, 'a').arguments(51, 19));
        assertArrayEquals(new Object[] {"text"}, new ScriptInput("paste", 0, 0, 0, "text").arguments(51, 19));
        assertThrows(IllegalArgumentException.class, () -> new ScriptInput("wave", 0, 0, 0).event());
    }

    @Test
    void scriptValuesConvertByTheDeclaredPortType() {
        Map<String, GraphValue> out = ScriptValues.outputs(
                Map.of("list", Map.of(1.0, "a", 2.0, "b"), "map", Map.of("k", 1.0), "n", 3.0, "skipped", 1.0),
                Map.of("list", "any", "map", "any", "n", "number", "absent", "string"));
        assertEquals(GraphValue.list(List.of(GraphValue.string("a"), GraphValue.string("b"))), out.get("list"));
        assertEquals(GraphValue.map(Map.of("k", GraphValue.number(1))), out.get("map"));
        assertEquals(3, out.size());
        assertThrows(IllegalArgumentException.class, () -> ScriptValues.outputs(Map.of("n", "x"), Map.of("n", "number")));
        assertEquals(List.of(1.0, "x"), ScriptValues.encode(GraphValue.list(List.of(GraphValue.number(1), GraphValue.string("x")))));
        assertEquals(0.0, ScriptValues.defaultValue("number"));
        assertNull(ScriptValues.defaultValue("any"));
        assertEquals("\"a\\009b\"", LuaScripts.value(GraphValue.string("a\tb")));
    }

    @Test
    void referenceComplexityCountsCompiledInstructionsAndCalls() {
        var compiler = new LuaComplexityCompiler();
        var simple = compiler.apply("print(1)");
        var nested = compiler.apply("local function f() return g(h(1)) end\nprint(f())");
        assertTrue(simple.instructions() > 0);
        assertEquals(1, simple.calls());
        assertEquals(4, nested.calls());
        assertEquals(0, compiler.apply("this is not lua (").instructions());
        assertEquals(0, compiler.apply("  ").loadNanos());
    }

    @Test
    void terminalColoursFollowEditsAndSurviveEncoding() {
        TerminalColors colors = new TerminalColors(4, 2);
        colors.foreground(ScriptHexColors.parse("#FF8000") & 0xFFFFFFFFL);
        colors.write(1, 0, 2);
        assertEquals(List.of("--------ffff8000ffff8000--------", "--------------------------------"), colors.rows(true));
        colors.scroll(-1);
        assertEquals(0xFFFF8000L, colors.cell(2, 1, true));
        TerminalColors copy = new TerminalColors(1, 1);
        copy.decode(colors.encode());
        assertEquals(colors.rows(true), copy.rows(true));
        assertEquals(colors.foreground(), copy.foreground());
        copy.reset();
        assertFalse(copy.hasColors());
        assertEquals("#FF8000", ScriptHexColors.format(ScriptHexColors.parse("#ff8000")));
        assertEquals("#80FF8000", ScriptHexColors.format(ScriptHexColors.parse("#80FF8000")));
        assertThrows(IllegalArgumentException.class, () -> ScriptHexColors.parse("orange"));
    }
}
