/* Stand-in for the Unity engine's player: one plain focusable view where the engine would draw. */
package com.unity3d.player;

import android.content.Context;
import android.view.View;

public class UnityPlayer {

    private final View view;

    public UnityPlayer(Context context) {
        view = new View(context);
        view.setFocusable(true);
    }

    public View getView() {
        return view;
    }
}
