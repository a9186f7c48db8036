/*
 * Converts a source into a completion-only signal for a d_2 observer. The inner subscriber
 * requests everything and discards each element. It treats its subscription field b, once set to
 * SubscriptionHelper.CANCELLED, as the disposed marker.
 */
package io.reactivex.internal.operators.flowable;

import io.reactivex.a_2;
import io.reactivex.d_2;
import io.reactivex.internal.subscriptions.SubscriptionHelper;

/**
 * Ignores the upstream's onNext event and forwards the terminal events
 * to the observer.
 *
 * @param <T> the value type of the upstream source
 */
public final class al<T> extends a_2 implements io.reactivex.internal.a.b<T> {

    final io.reactivex.j<T> a_4;

    public al(io.reactivex.j<T> source) {
        this.a_4 = source;
    }

    @Override
    protected void b(d_2 s) {
        a_4.a(new a<T>(s));
    }

    /**
     * Builds an ak over the same source and passes it through io.reactivex.e.a.a.
     */
    @Override
    public io.reactivex.j<T> q_() {
        return io.reactivex.e.a.a(new ak<T>(a_4));
    }

    static final class a<T> implements io.reactivex.disposables.b, io.reactivex.o<T> {

        final d_2 a;

        org.a.d b;

        a(d_2 observer) {
            this.a = observer;
        }

        @Override
        public void onSubscribe(org.a.d s) {
            if (SubscriptionHelper.validate(this.b, s)) {
                this.b = s;
                a.onSubscribe(this);
                // An unbounded request fits because every element is discarded and only the
                // terminal event matters.
                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void onNext(T t) {

        }

        @Override
        public void onError(Throwable t) {
            // Marking b cancelled on either terminal event makes isDisposed return true
            // afterwards.
            b = SubscriptionHelper.CANCELLED;
            a.onError(t);
        }

        @Override
        public void onComplete() {
            b = SubscriptionHelper.CANCELLED;
            a.onComplete();
        }

        @Override
        public void dispose() {
            b.cancel();
            b = SubscriptionHelper.CANCELLED;
        }

        @Override
        public boolean isDisposed() {
            return b == SubscriptionHelper.CANCELLED;
        }
    }

}
