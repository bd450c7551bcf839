/*
 * Initialization strategy that is always enabled; its initialize does nothing, and its only work
 * happens in the constructor.
 */
package app.device;

import app.factory.ConfigMap;
import app.factory.ObjectFactory;

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

 public final class SdkExecutorInitializer implements ObjectFactoryInitializationStrategy {
    /**
     * The pool is sized from the processor count: with 4 processors it keeps 4 core threads and
     * grows to 8 once the 100-slot queue fills, and the extra threads idle out after 100 seconds.
     */
    public SdkExecutorInitializer() {
        // the executor is created but not kept
        new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors()*2, 100, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100));
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final void initialize(ObjectFactory sdkConfig, ConfigMap stateTracker) {
        // do nothing
    }

}
