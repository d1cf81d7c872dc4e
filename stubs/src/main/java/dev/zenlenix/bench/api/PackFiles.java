// Stand-in for HyperBench's API (dev.zenlenix.bench.api), the model and resource-pack plug-in, for
// running HyperBlocks here: only what HyperBlocks calls, served by the HyperBench stand-in plug-in.
package dev.zenlenix.bench.api;

import java.util.Map;
import java.util.TreeMap;

/** The files of a pack being built, by path. */
public final class PackFiles {
    private final Map<String, byte[]> files = new TreeMap<>();

    public void add(String path, byte[] data) { files.put(path, data); }

    public void addAll(Map<String, byte[]> more) { files.putAll(more); }

    public Map<String, byte[]> all() { return files; }
}
