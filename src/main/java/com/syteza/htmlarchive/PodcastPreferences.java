package com.syteza.htmlarchive;

import android.content.Context;

/** The user's player preference: always the streaming player. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
