package app.network;

import java.util.Map;

import kotlin.coroutines.Continuation;

public abstract class Requests {

    /**
     * Ignores the continuation and casts transport, which throws ClassCastException unless it is
     * an ApiManager.
     */
    public static HttpResponse request(Transport transport, String path, String host, Map headers, Continuation continuation) {
        HttpResponse it = ((ApiManager) transport).post(path, host, headers, false);
        return it;
    }

}
