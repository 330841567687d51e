package amo.editor.blender.model;

import amo.common.config.AbstractConfig;

/**
 * A consumer that reads its settings from the config handed in by the loading program.
 */
public interface MergingConfigurable {

    AbstractConfig getConfig();

    void setConfig(AbstractConfig config);
}
