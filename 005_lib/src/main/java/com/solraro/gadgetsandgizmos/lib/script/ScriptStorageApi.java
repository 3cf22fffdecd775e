/*
 * Gives scripts a filesystem through one callable whose first argument names the operation and
 * whose second is a path. The storage is looked up from a supplier on each call, and every result
 * or exception is wrapped in a CompletableFuture. "open" returns a table of callables backed by a
 * Handle, which holds the whole file in memory, moves a read cursor, and writes the buffer back
 * only on flush or close.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public final class ScriptStorageApi {
    private ScriptStorageApi() {}

    /**
     * Because the supplier is asked again on each call, media connected or removed between calls
     * takes effect, and a null result is reported by "available".
     */
    public static ScriptCallable bind(Supplier<ScriptFileStorage> source) {
        return args -> {
            try { return CompletableFuture.completedFuture(call(source.get(), args)); }
            catch (Exception ex) { return CompletableFuture.failedFuture(ex); }
        };
    }

    private static Object[] call(ScriptFileStorage storage, List<Object> args) throws IOException {
        String method = text(args, 0);
        // Answered before the null check, so scripts can probe for storage without getting an
        // error.
        if (method.equals("available")) return new Object[] {storage != null};
        if (storage == null) throw new IOException("No storage media is connected");
        // Every other operation needs a string path at index 1, normalised by ScriptFiles.path.
        String path = ScriptFiles.path(text(args, 1));
        return switch (method) {
            case "exists" -> new Object[] {storage.exists(path)};
            case "isDir" -> new Object[] {storage.directory(path)};
            case "isReadOnly" -> new Object[] {storage.readOnly(path)};
            case "list" -> new Object[] {storage.list(path).stream().map(ScriptFileStorage.Entry::name).toList()};
            // The size is found by reading the whole file, and directories report 0.
            case "getSize" -> new Object[] {storage.directory(path) ? 0 : storage.read(path).length};
            case "getCapacity" -> new Object[] {directory(storage, path).capacity()};
            case "getFreeSpace" -> new Object[] {directory(storage, path).freeSpace()};
            // A path starting with "disk" reports its first segment, so "disk2/a/b" gives "disk2".
            // Any other path reports "acc".
            case "getDrive" -> new Object[] {path.startsWith("disk") ? path.split("/")[0] : "acc"};
            case "makeDir" -> { storage.mkdir(path); yield new Object[0]; }
            case "delete" -> { storage.delete(path); yield new Object[0]; }
            case "move" -> { storage.move(path, ScriptFiles.path(text(args, 2))); yield new Object[0]; }
            case "copy" -> { ScriptFiles.copy(storage, path, storage, ScriptFiles.path(text(args, 2)), false); yield new Object[0]; }
            // Failures to open come back as {nil, message} instead of a failed future, unlike the
            // other operations.
            case "open" -> {
                String mode = args.size() > 2 ? text(args, 2) : "r";
                try {
                    yield new Object[] {new Handle(storage, path, mode).methods()};
                } catch (IOException ex) { yield new Object[] {null, ex.getMessage()}; }
            }
            default -> throw new IOException("Unknown filesystem operation");
        };
    }

    private static ScriptStorageCapacity directory(ScriptFileStorage storage, String path) throws IOException {
        return ScriptStorageCapacity.of(storage, path);
    }

    private static String text(List<Object> args, int idx) {
        // A missing or non-string argument throws IllegalArgumentException, which bind turns into
        // a failed future.
        if (idx >= args.size() || !(args.get(idx) instanceof String text)) throw new IllegalArgumentException("Expected a string");
        return text;
    }

    /**
     * Holds one open file. data is the whole content, offset is the read cursor, and writes only
     * grow data until flush or close store it.
     */
    private static final class Handle {
        private final ScriptFileStorage storage;
        private final String path;
        private final boolean reading;
        private final boolean binary;
        private byte[] data;
        private int offset;
        private boolean closed;

        private Handle(ScriptFileStorage storage, String path, String mode) throws IOException {
            // Only these six modes are allowed: r, w or a, each optionally followed by b for
            // binary.
            if (!List.of("r", "rb", "w", "wb", "a", "ab").contains(mode)) throw new IOException("Unsupported file mode");
            this.storage = storage;
            this.path = path;
            this.reading = mode.startsWith("r");
            this.binary = mode.endsWith("b");
            if (storage.directory(path)) throw new IOException("Cannot open a directory");
            if (reading) data = storage.read(path);
            else {
                // "w" writes an empty file at once, truncating it. "a" on an existing file loads
                // its bytes without writing, and "a" on a missing file creates it empty.
                ScriptFiles.writable(storage, path);
                if (!storage.directory(ScriptFiles.parent(path))) throw new IOException("The parent directory is unavailable");
                data = mode.startsWith("a") && storage.exists(path) ? storage.read(path) : new byte[0];
                if (!mode.startsWith("a") || !storage.exists(path)) storage.write(path, data);
            }
        }

        private Map<String, Object> methods() {
            Map<String, Object> methods = new LinkedHashMap<>();
            for (String name : List.of("readAll", "readLine", "read", "write", "writeLine", "flush", "close")) {
                // All seven callables share this handle's buffer, cursor and closed flag.
                methods.put(name, (ScriptCallable) args -> {
                    try { return CompletableFuture.completedFuture(invoke(name, args)); }
                    catch (Exception ex) { return CompletableFuture.failedFuture(ex); }
                });
            }
            return methods;
        }

        private Object[] invoke(String name, List<Object> args) throws IOException {
            if (closed) throw new IOException("File is closed");
            storage.exists(path);
            switch (name) {
                case "flush", "close" -> {
                    // Writes the whole buffer each time. Read handles store nothing, and after
                    // close every call fails.
                    if (!reading) storage.write(path, data);
                    if (name.equals("close")) closed = true;
                    return new Object[] {};
                }
                case "write", "writeLine" -> {
                    if (reading) throw new IOException("File is read only");
                    Object value = args.isEmpty() ? "" : args.getFirst();
                    // In binary mode a number keeps only its low 8 bits, so 300 becomes 44. Binary
                    // strings are encoded as ISO-8859-1, one byte per character, and text mode
                    // uses UTF-8.
                    byte[] next = binary && value instanceof Number number ? new byte[] {(byte) number.intValue()}
                        : String.valueOf(value).getBytes(binary ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
                    int length = next.length + (name.equals("writeLine") ? 1 : 0);
                    // The 1 MiB cap is checked against the buffer plus the new bytes, including
                    // the newline writeLine adds.
                    if (data.length + length > 1048576) throw new IOException("The file exceeds 1 MiB");
                    int previous = data.length;
                    data = Arrays.copyOf(data, previous + length);
                    System.arraycopy(next, 0, data, previous, next.length);
                    if (name.equals("writeLine")) data[data.length - 1] = '\n';
                    return new Object[] {};
                }
                default -> {
                    if (!reading) throw new IOException("File is write only");
                    // At end of file readAll returns an empty string and the other reads return
                    // nil.
                    if (offset >= data.length) return new Object[] {name.equals("readAll") ? "" : null};
                    int end = data.length;
                    if (name.equals("readLine")) {
                        // Stops at the next '\n' or at the end, leaving the newline out of the
                        // result; the cursor then moves past it.
                        for (end = offset; end < data.length && data[end] != '\n'; end++);
                    } else if (name.equals("read")) {
                        // Defaults to 1 byte. For example, with offset 5, length 8 and count 10,
                        // end is clamped to 8.
                        int count = args.isEmpty() ? 1 : ((Number) args.getFirst()).intValue();
                        if (count < 0 || count > 32768) throw new IOException("Invalid read length");
                        end = Math.min(end, offset + count);
                    }
                    // Applies mainly to readAll and readLine, and is thrown before the cursor
                    // moves.
                    if (end - offset > 32768) throw new IOException("The read exceeds the script text limit");
                    byte[] result = Arrays.copyOfRange(data, offset, end);
                    offset = name.equals("readLine") && end < data.length ? end + 1 : end;
                    // A binary read with no count returns one byte as an int from 0 to 255; with a
                    // count it returns the byte array.
                    if (binary && name.equals("read") && args.isEmpty()) return new Object[] {result[0] & 0xFF};
                    return new Object[] {binary ? result : new String(result, StandardCharsets.UTF_8)};
                }
            }
        }
    }
}
