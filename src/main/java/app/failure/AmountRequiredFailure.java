/*
 * Records a required amount in paise as a failure detail under the key "requiredAmountInPaise";
 * getValue returns that amount boxed as a Long.
 */
package app.failure;

public final class AmountRequiredFailure extends FailureDetail {

    public final long requiredAmountInPaise;

    public AmountRequiredFailure(long requiredAmountInPaise) {
        super("requiredAmountInPaise", requiredAmountInPaise, 0);
        this.requiredAmountInPaise = requiredAmountInPaise;
    }


    @Override
    public final Object getValue() {
        return requiredAmountInPaise;
    }
}
