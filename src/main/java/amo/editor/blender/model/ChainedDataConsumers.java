package amo.editor.blender.model;

/**
 * A consumer that hands each message on to the following one.
 */
public interface ChainedDataConsumers extends DataConsumers {

    DataConsumers getFollowingDataConsumer();

    void setFollowingDataConsumer(DataConsumers followingDataConsumer);
}
