package com.oracle.determinations.engine;

import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Represents a virtual file system consisting of byte arrays.
 * </p>
 *
 */
public final class VirtualFilesContainer implements FilesContainer {

    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Names map to content arrays held without copying. Adding an existing name replaces its
     * content.
     */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    @Override
    public String[] getFiles() {
        // Names come in HashMap order, which is unspecified and may change after files are added.
        String[] fileNames = new String[files.size()];
        int i = 0;
        for (String s : files.keySet()) {
            fileNames[i++] = s;
        }
        return fileNames;
    }

    @Override
    public String[] getFiles(FileFilter filter) {
        // A null filter returns every name.
        if (filter == null)
            return files.keySet().toArray(EMPTY_STRINGS);

        ArrayList<String> files = new ArrayList<String>();
        for (String f : this.files.keySet()) {
            if (filter.accept(f))
                files.add(f);
        }
        return files.toArray(EMPTY_STRINGS);
    }

    @Override
    public boolean hasFile(String name) {
        return files.containsKey(name);
    }

    @Override
    public boolean hasFiles(FileFilter filter) {
        // A null filter matches any file, so the result is true whenever the container is not
        // empty.
        if (filter == null)
            return !files.isEmpty();
        else {
            for (String f : files.keySet()) {
                if (filter.accept(f))
                    return true;
            }
            return false;
        }
    }

    @Override
    public byte[] getFile(String name, boolean cache) {
        byte[] contents = files.get(name);
        return contents;
    }

    @Override
    public InputStream getFileStream(String name) {
        byte[] contents = files.get(name);
        return new ByteArrayInputStream(contents);
    }

    /**
     * <p>
     * Adds an entry to the in-memory file system.
     * </p>
     *
     * @param fileName The name of the file.
     * @param content  The contents of the file.
     */
    public void addFile(String fileName, InputStream content) {
        byte[] contents = StreamUtils.readAll(content);
        files.put(fileName, contents);
    }

    /**
     * <p>
     * Adds an entry to the in-memory file system.
     * </p>
     *
     * @param fileName The name of the file.
     * @param content  The contents of the file.
     */
    public void addFile(String fileName, byte[] content) {
        // The caller's array is stored as given, so later changes to it alter the stored file.
        files.put(fileName, content);
    }
}
