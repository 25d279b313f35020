// Stand-in for Flutter's MethodChannel (the Flutter engine is a host program, not in this repo).
// The same class serves both ends: built on the Dart side's messenger, it plays the Dart side.
package io.flutter.plugin.common;

public class MethodChannel {
    /**
     * Has no notImplemented, unlike Flutter's Result, so handlers here can only succeed or fail.
     */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback);
    }
}
