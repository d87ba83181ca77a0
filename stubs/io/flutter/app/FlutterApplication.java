// Stand-in for Flutter's Android embedding (not served by any registry here): the application class that
// App extends. App starts the Flutter loader itself, so this adds nothing to Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
