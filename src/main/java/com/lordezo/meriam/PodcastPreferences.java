package com.lordezo.meriam;

import android.content.Context;

/**
 * The player settings that the user's choices leave behind.
 */
public class PodcastPreferences {

    private static final String PREFERENCES_NAME = "com.lordezo.meriam.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
