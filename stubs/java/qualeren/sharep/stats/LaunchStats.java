/* Stand-in for the maker's launch statistics service: it logs the launch instead of sending it. */
package qualeren.sharep.stats;

import android.content.Context;
import android.util.Log;

public class LaunchStats {

    public void record(Context context, String gameid, String channel) {
        Log.i("LaunchStats", "launch recorded: gameid=" + gameid + " channel=" + channel);
    }
}
