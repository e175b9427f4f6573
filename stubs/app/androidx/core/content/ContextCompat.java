// Stand-in for androidx.core's ContextCompat (served only from Google's repository): just the
// member ServicioMusica calls, handing on to Context.startForegroundService.
package androidx.core.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static ComponentName startForegroundService(Context ctx, Intent intent) {
        return ctx.startForegroundService(intent);
    }
}
