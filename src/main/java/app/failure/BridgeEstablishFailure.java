package app.failure;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Takes no arguments, so one shared INSTANCE serves every caller. getConstraints always returns an
 * empty list.
 */
public final class BridgeEstablishFailure extends AppCommMethod {

    public static final BridgeEstablishFailure INSTANCE = new BridgeEstablishFailure();

    public BridgeEstablishFailure() {
        super("establishBridge");
    }

    @Override
    public final List getConstraints() {
        return CollectionsKt.emptyList();
    }
}
