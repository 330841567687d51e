package amo.editor.blender.model;

import java.io.File;

/**
 * The end of a chain: answers the flag it is given.
 */
public class EmptyDataConsumers implements DataConsumers {

    @Override
    public boolean setConsumed(MergingData data, File outputFile, boolean isConsumed) {
        return isConsumed;
    }
}
