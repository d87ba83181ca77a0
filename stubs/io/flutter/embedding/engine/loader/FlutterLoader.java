// Stand-in for Flutter's Android embedding (not served by any registry here). The real loader unpacks
// and loads the Dart code; there is none here, so this only records that the app started it.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {
    private boolean initialized;

    public void startInitialization(Context applicationContext) {
        initialized = true;
    }

    public boolean initialized() {
        return initialized;
    }
}
