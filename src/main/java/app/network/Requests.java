package app.network;

import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

public abstract class Requests {

    /**
     * Casts transport, which throws ClassCastException unless it is an ApiManager. With a
     * continuation the post runs on the IO dispatcher and the caller suspends until it answers, so
     * that a timeout around the call ends the wait; without one it runs on the calling thread and
     * returns the HttpResponse.
     */
    public static Object request(Transport transport, String path, String host, Map headers, Continuation continuation) {
        ApiManager apiManager = (ApiManager) transport;
        if (continuation == null) {
            return apiManager.post(path, host, headers, false);
        }
        Deferred<HttpResponse> answer = BuildersKt.async(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                (scope, cont) -> apiManager.post(path, host, headers, false));
        return answer.await(continuation);
    }

}
