/*
 * STREAM is the only value and the fallback when no type is stored.
 */
package com.mivorio.mgynapp.lagureligi;

/**
 * How remote audio is played.
 */
public enum StreamType {
    STREAM
}
