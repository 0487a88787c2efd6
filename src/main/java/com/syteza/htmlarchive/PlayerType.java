package com.syteza.htmlarchive;

/**
 * The player a screen asks for. Only streaming exists; the int sent as extra.PLAYER_TYPE is the
 * ordinal.
 */
public enum PlayerType {
    STREAM
}
