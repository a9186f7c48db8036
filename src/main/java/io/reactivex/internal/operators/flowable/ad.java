/*
 * Filters a source so that an element reaches the subscriber only when the predicate c returns
 * true. On subscription, inner class a is chosen when the subscriber implements
 * io.reactivex.internal.a.a, and a passes back that subscriber's tryOnNext result. Otherwise class
 * b is used, which calls onNext. Both classes answer requestFusion through a(mode). Both also
 * drain queued input in poll, skipping elements that fail the test.
 */
package io.reactivex.internal.operators.flowable;

import java.util.concurrent.ExecutionException;

/**
 * Relays only the elements for which the predicate returns true.
 *
 * @param <T> the input and output value type
 */
public final class ad<T> extends io.reactivex.internal.operators.flowable.a<T, T> {

    final io.reactivex.c.r<? super T> c;

    public ad(io.reactivex.j<T> source, io.reactivex.c.r<? super T> predicate) {
        super(source);
        this.c = predicate;
    }

    @Override
    protected void d(org.a.c<? super T> s) {
        if (s instanceof io.reactivex.internal.a.a) {
            b_3.a(new a<T>((io.reactivex.internal.a.a<? super T>) s, c));
        } else {
            b_3.a(new b<T>(s, c));
        }
    }

    static final class b<T> extends io.reactivex.internal.subscribers.b<T, T> implements io.reactivex.internal.a.a<T> {

        final io.reactivex.c.r<? super T> d;

        b(org.a.c<? super T> actual, io.reactivex.c.r<? super T> predicate) {
            super(actual);
            this.d = predicate;
        }

        /**
         * A rejected element leads to k.request(1), so each dropped value is replaced and filtered
         * items do not use up the downstream's demand.
         */
        @Override
        public void onNext(T t) {
            if (!tryOnNext(t)) {
                k.request(1);
            }
        }

        @Override
        public boolean tryOnNext(T t) {
            boolean b = false;
            if (m) {
                return b;
            }

            // When n is nonzero, null is forwarded without testing; poll applies the predicate to
            // the queued elements instead.
            if (n != 0) {
                j.onNext(null);
                return true;
            }

            boolean v;

            // A throwing predicate is passed to a(e) and true is returned, so onNext does not
            // request a replacement.
            try {
                v = d.test(t);
            } catch (Throwable e) {
                a(e);
                return true;
            }

            if (v) {
                j.onNext(t);
                return true;
            }
            return false;
        }

        @Override
        public int requestFusion(int mode) {
            return a(mode);
        }

        @Override
        @io.reactivex.annotations.f
        public T poll() throws InterruptedException, ExecutionException {
            // Loops over the queue l until an element passes the predicate or poll returns null,
            // which is handed back unchanged.
            io.reactivex.internal.a.l<T> qs = this.l;
            io.reactivex.c.r<? super T> f = this.d;
            for (;;) {
                T t = qs.poll();
                if (t == null) {
                    return null;
                }
                if (f.test(t)) {
                    return t;
                }

                // in async mode each dropped element is requested again
                if (n == 2) {
                    qs.request(1);
                }
            }
        }
    }

    static final class a<T> extends io.reactivex.internal.subscribers.a<T, T> {

        final io.reactivex.c.r<? super T> d;

        a(io.reactivex.internal.a.a<? super T> actual, io.reactivex.c.r<? super T> predicate) {
            super(actual);
            this.d = predicate;
        }

        @Override
        public void onNext(T t) {
            // Here a request is made when either the predicate or the downstream's own tryOnNext
            // rejects the element, because tryOnNext returns the downstream's answer.
            if (!tryOnNext(t)) {
                k.request(1);
            }
        }

        @Override
        public boolean tryOnNext(T t) {
            boolean b = false;
            if (m) {
                return b;
            }

            if (n != 0) {
                return j.tryOnNext(null);
            }

            boolean v;

            try {
                v = d.test(t);
            } catch (Throwable e) {
                a(e);
                return true;
            }

            if (v) {
                return j.tryOnNext(t);
            }
            return false;
        }

        @Override
        public int requestFusion(int mode) {
            return a(mode);
        }

        @Override
        @io.reactivex.annotations.f
        public T poll() throws InterruptedException, ExecutionException {
            io.reactivex.internal.a.l<T> qs = this.l;
            io.reactivex.c.r<? super T> f = this.d;
            for (;;) {
                T t = qs.poll();
                if (t == null) {
                    return null;
                }
                if (f.test(t)) {
                    return t;
                }

                // in async mode each dropped element is requested again
                if (n == 2) {
                    qs.request(1);
                }
            }
        }
    }
}
