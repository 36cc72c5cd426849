/*
 * A method name and its arguments, read by key through argument.
 */
package calls;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's method call, which no registry here serves: the method name
 * and its arguments as the app's UI side sends them over a platform channel.
 */
public final class BridgeCall {
    public final String method;
    public final Map<String, Object> arguments;

    public BridgeCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
