package amo.editor.blender.model;

import java.io.File;

/**
 * Takes each merged message: its merged data and the file it was merged into.
 */
public interface DataConsumers {

    boolean setConsumed(MergingData data, File outputFile, boolean isConsumed);
}
