package base;

import android.app.Application;

/**
 * The application base of the game: GameApplication extends it and overrides attachBaseContext,
 * onCreate and getApplicationContext.
 */
public class BaseApplication extends Application {
}
