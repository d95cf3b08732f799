package dralaza.vlc;

import android.app.Activity;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The on-screen log: each line goes to Android's log and to the text in scrLogger of the activity
 * last given to getInstance.
 */
public class Logger {

    private static final String TAG = "VLC";

    private static Logger instance = null;

    private final TextView text;

    /**
     * Needs scrLogger to be a ScrollView whose first child is a TextView, or the casts throw.
     */
    private Logger(Activity activity) {
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.scrLogger);
        text = (TextView) scroll.getChildAt(0);
    }

    public static Logger getInstance(Activity activity) {
        // Each call replaces the shared instance, so later lines go only to the newest activity's
        // view.
        instance = new Logger(activity);
        return instance;
    }

    public static void Log(String line) {
        Log.i(TAG, line);
        // Log and LogError must come after a first getInstance call; until then instance is null.
        instance.text.append(line + "\n");
    }

    public static void LogError(String line) {
        Log.e(TAG, line);
        instance.text.append(line + "\n");
    }
}
