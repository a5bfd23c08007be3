package com.solneria.paraninewsongs;

/**
 * How remote episodes are played: streamed from their URL, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
