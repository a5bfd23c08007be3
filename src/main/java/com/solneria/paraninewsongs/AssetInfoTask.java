package com.solneria.paraninewsongs;

/**
 * Reads the tags of a bundled asset, given as the AssetFileDescriptor passed to execute().
 */
public class AssetInfoTask extends StreamInfoTask {

    public AssetInfoTask(StreamInfoTask.Listener listener) {
        super(listener);
    }
}
