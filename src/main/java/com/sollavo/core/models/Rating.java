package com.sollavo.core.models;

/**
 * What the user says of a show or a song in the favourites.
 */
public enum Rating {
    LIKE,
    UNLIKE
}
