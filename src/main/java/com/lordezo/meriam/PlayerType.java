package com.lordezo.meriam;

/**
 * How the player plays a track.
 */
public enum PlayerType {
    STREAM
}
