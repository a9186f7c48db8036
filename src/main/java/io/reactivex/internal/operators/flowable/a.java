package io.reactivex.internal.operators.flowable;

abstract class a<T, R> extends io.reactivex.j<R> implements io.reactivex.internal.a.h<T> {
    /** The source consumable sequence. */
    protected final io.reactivex.j<T> b_3;

    /**
     * Wraps the given source, which must not be null.
     * @param source the source sequence
     */
    a(io.reactivex.j<T> source) {
        // Fails here at construction instead of on first subscription.
        this.b_3 = io.reactivex.internal.functions.a.a(source, "source is null");
    }

    @Override
    public final org.a.b<T> o_() {
        // Returns the wrapped source as is.
        return b_3;
    }
}
