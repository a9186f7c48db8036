package io.reactivex.internal.operators.flowable;

public final class ae<T, U> extends io.reactivex.j<U> {
    final org.a.b<T> b;
    final io.reactivex.c.h<? super T, ? extends org.a.b<? extends U>> c;
    final boolean d;
    final int e;
    final int f;

    public ae(org.a.b<T> source,
            io.reactivex.c.h<? super T, ? extends org.a.b<? extends U>> mapper,
            boolean delayErrors,
            int maxConcurrency, int bufferSize) {
        this.b = source;
        this.c = mapper;
        this.d = delayErrors;
        this.e = maxConcurrency;
        this.f = bufferSize;
    }

    @Override
    protected void d(org.a.c<? super U> s) {
        // The flat-map subscriber is attached only when ax.a returns false. A true result means
        // ax.a has already dealt with s.
        if (!ax.a(b, s, c)) {
            b.subscribe(FlowableFlatMap.a(s, c, d, e, f));
        }
    }
}
