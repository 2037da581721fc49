/*
 * Process-wide static registry that maps string keys to Cordova callback contexts. A concurrent
 * map backs it, so different threads can read and write it. Storing an existing key replaces the
 * earlier context.
 */
package jp.co.quarenia.musenavi.cordova;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.cordova.CallbackContext;

public class CallbackContextLocator {

    private static ConcurrentMap<String, CallbackContext> callbackContextMap
            = new ConcurrentHashMap<>();

    public static CallbackContext getCallbackContext(String key) {
        // Returns null for an unknown key.
        return callbackContextMap.get(key);
    }

    public static void setCallbackContext(
            String key,
            CallbackContext callbackContext
    ) {
        callbackContextMap.put(key, callbackContext);
    }

}
