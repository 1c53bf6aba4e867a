// Stand-in for Flutter's DartExecutor, which plays the Dart side: invokeMethod calls a method on a
// native channel as Dart's MethodChannel does, and received lists what the native side sent to Dart.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sentToDart = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        // Only recorded here, per channel; Flutter's executor hands calls on to running Dart code.
        sentToDart.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }

    // The Dart side's way in: a channel with no handler answers notImplemented, as in Flutter.
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    public List<MethodCall> received(String channel) {
        return sentToDart.getOrDefault(channel, new ArrayList<>());
    }
}
