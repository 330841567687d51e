package amo.editor.blender.model;

import java.util.ArrayList;

/**
 * The merged data of a whole run, one entry a message.
 */
public class MergingList extends ArrayList<MergingData> {
}
