// Stand-in for Flutter's BinaryMessenger: it carries method calls, already decoded, between the
// native channels and the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
