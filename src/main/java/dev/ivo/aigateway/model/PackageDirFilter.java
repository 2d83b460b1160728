package dev.ivo.aigateway.model;

import java.io.File;
import java.io.FileFilter;

/** Accepts directories: the package folders of a models root. */
public final class PackageDirFilter implements FileFilter {

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        return file.isDirectory();
    }
}
