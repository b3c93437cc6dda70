package com.mivorio.dev137436.app234805;

import android.content.Context;

/** The player settings kept in the audio screens' preferences file. */
public class PodcastPreferences {

    /** The player type stored under PLAYER_TYPE, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.mivorio.dev137436.app234805.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
