package dark.chen.com.imagestitcher;

import android.app.Application;
import android.content.Context;

public class App extends Application {

    /**
     * Application context for code that has no context of its own (ImageMaker, BroadcastHelper).
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
