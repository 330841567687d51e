package amo.editor.blender.model;

import java.io.File;

/**
 * Takes the merged data of a whole run, at its end.
 */
public interface ListConsumers {

    boolean setConsumed(MergingList list, File outputFolder, boolean isConsumed);
}
