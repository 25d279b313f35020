// Stand-in for Flutter's DartExecutor (the Flutter engine is a host program, not in this repo):
// it joins the platform's messenger to the Dart side's, so that a call sent at one end reaches
// the handler set for its channel at the other, and the reply comes back to the sender.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
    private final End platform = new End();
    private final End dart = new End();

    public DartExecutor() {
        platform.peer = dart;
        dart.peer = platform;
    }

    public BinaryMessenger getBinaryMessenger() {
        return platform;
    }

    /** The Dart side's end, through which tests and the example play the Dart side. */
    public BinaryMessenger getDartMessenger() {
        return dart;
    }

    private static class End implements BinaryMessenger {
        private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        private End peer;

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result reply) {
            MethodChannel.MethodCallHandler handler = peer.handlers.get(channel);
            if (handler == null) {
                return;
            }
            // Runs the handler at once on the caller's thread, while Flutter delivers messages
            // asynchronously through the engine.
            handler.onMethodCall(call, reply != null ? reply : new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                }
            });
        }

        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            handlers.put(channel, handler);
        }
    }
}
