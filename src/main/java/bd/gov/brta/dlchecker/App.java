package bd.gov.brta.dlchecker;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context for code that has none at hand, such as ApiClient.
 */
public class App extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
