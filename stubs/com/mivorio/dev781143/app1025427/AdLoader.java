/*
 * Loads no ad: the screens call it where an ad would be loaded into their ad container and refreshed.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Context;
import android.widget.LinearLayout;

final class AdLoader {
    /**
     * Would load an ad into the container; leaves it empty.
     */
    static void load(Context context, LinearLayout container) {
    }

    /**
     * Would start the ads over on the screen's return; does nothing.
     */
    static void reset() {
    }
}
