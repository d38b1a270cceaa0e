package com.dalbelio.doodleeverything;

import android.content.Context;

/**
 * The game's process-wide state on the Java side.
 */
public class Game {

    static GameResource s_gameResource;

    /**
     * Made ready by GameActivity; kept for the whole process, so a recreated activity reuses it.
     */
    public static void init(Context context) {
        if (s_gameResource == null) {
            s_gameResource = new GameResource(context.getApplicationContext());
        }
    }

    public static GameResource getGameResource() {
        return s_gameResource;
    }
}
