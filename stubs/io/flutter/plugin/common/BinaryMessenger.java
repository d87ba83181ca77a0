// Stand-in for Flutter's Android embedding (not served by any registry here): a channel's messenger,
// carrying method calls as they are instead of encoded messages.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
