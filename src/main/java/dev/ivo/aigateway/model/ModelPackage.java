package dev.ivo.aigateway.model;

import java.io.File;
import java.util.List;

/** A loaded package directory: its manifest, model file, labels (output kind 2 only) and tweaks. */
public final class ModelPackage {
    public final ModelManifest manifest;
    public final File dir;
    public final File modelFile;
    /** Class names by index, or null when the output is not labels. */
    public final List<String> labels;
    public final ModelTweaks tweaks;

    public ModelPackage(ModelManifest manifest, File dir, List<String> labels, ModelTweaks tweaks) {
        this.manifest = manifest;
        this.dir = dir;
        this.modelFile = new File(dir, manifest.file);
        this.labels = labels;
        this.tweaks = tweaks;
    }
}
