// Stand-in for Flutter's BinaryMessenger (the Flutter engine is a host program, not in this repo):
// one end of the route between Java and the Dart side. Calls pass as objects, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Hands the call to the handler set for the channel at the other end. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
