package app.failure;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Takes no arguments, so one shared INSTANCE serves every caller. getArguments always returns an
 * empty list.
 */
public final class BridgeEstablishFailure extends BridgeMethod {

    public static final BridgeEstablishFailure INSTANCE = new BridgeEstablishFailure();

    public BridgeEstablishFailure() {
        super("establishBridge", 0);
    }

    @Override
    public final List getArguments() {
        return CollectionsKt.emptyList();
    }
}
