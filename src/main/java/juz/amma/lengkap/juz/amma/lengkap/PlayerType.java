/*
 * One constant, STREAM; no other case exists to handle.
 */
package juz.amma.lengkap.juz.amma.lengkap;

/**
 * The kind of player the audio screens drive; this app has the stream player only.
 */
public enum PlayerType {
    STREAM
}
