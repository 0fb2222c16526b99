/*
 * Three tag strings for a track, each empty rather than null until a metadata reader fills it.
 */
package com.mivorio.dev781143.app1025427;

/**
 * The tags of a track: artist, album and year ("" when a tag is absent).
 */
final class AlbumInfo {
    String artist = "";
    String album = "";
    String year = "";
}
