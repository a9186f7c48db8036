/*
 * Emits the source element at a zero-based index through onSuccess. The inner subscriber requests
 * every element and counts them in e. When the count equals b, it cancels the upstream and
 * succeeds with that element. If the source completes first, the default c is emitted instead, or
 * NoSuchElementException when c is null. The flag f keeps later signals from reaching the
 * downstream after a result.
 */
package io.reactivex.internal.operators.flowable;

import io.reactivex.internal.subscriptions.SubscriptionHelper;

import java.util.NoSuchElementException;

public final class aa<T> extends io.reactivex.ai<T> implements io.reactivex.internal.a.b<T> {

    final io.reactivex.j<T> a_4;

    final long b;

    final T c;

    public aa(io.reactivex.j<T> source, long index, T defaultValue) {
        this.a_4 = source;
        this.b = index;
        this.c = defaultValue;
    }

    @Override
    protected void b(io.reactivex.al<? super T> s) {
        a_4.a(new a<T>(s, b, c));
    }

    /**
     * Builds a FlowableElementAt over the same source, index and default, with true as its last
     * argument, passed through io.reactivex.e.a.a.
     */
    @Override
    public io.reactivex.j<T> q_() {
        return io.reactivex.e.a.a(new FlowableElementAt<T>(a_4, b, c, true));
    }

    static final class a<T> implements io.reactivex.disposables.b, io.reactivex.o<T> {

        final io.reactivex.al<? super T> a_4;

        final long b;

        final T c;

        org.a.d d;

        long e;

        boolean f;

        a(io.reactivex.al<? super T> actual, long index, T defaultValue) {
            this.a_4 = actual;
            this.b = index;
            this.c = defaultValue;
        }

        @Override
        public void onSubscribe(org.a.d s) {
            if (SubscriptionHelper.validate(this.d, s)) {
                this.d = s;
                a_4.onSubscribe(this);
                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void onNext(T t) {
            if (f) {
                return;
            }
            // Example with index 2 over x0, x1, x2: e goes 0, 1, 2, so x2 matches, the upstream is
            // cancelled and x2 becomes the result. Earlier elements only advance the count.
            long c = e;
            if (c == b) {
                f = true;
                d.cancel();
                d = SubscriptionHelper.CANCELLED;
                a_4.onSuccess(t);
            } else {
                e = c + 1;
            }
        }

        @Override
        public void onError(Throwable t) {
            // An error arriving after the result was sent goes to io.reactivex.e.a.a instead of
            // the downstream.
            if (f) {
                io.reactivex.e.a.a(t);
                return;
            }
            f = true;
            d = SubscriptionHelper.CANCELLED;
            a_4.onError(t);
        }

        @Override
        public void onComplete() {
            // d is marked cancelled before the f check, so isDisposed reports true after any
            // completion.
            d = SubscriptionHelper.CANCELLED;
            if (f) {
                return;
            }
            f = true;

            T v = c;
            if (v != null) {
                a_4.onSuccess(v);
            } else {
                a_4.onError(new NoSuchElementException());
            }
        }

        @Override
        public void dispose() {
            d.cancel();
            d = SubscriptionHelper.CANCELLED;
        }

        @Override
        public boolean isDisposed() {
            return d == SubscriptionHelper.CANCELLED;
        }
    }
}
