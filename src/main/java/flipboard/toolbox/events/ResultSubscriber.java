package flipboard.toolbox.events;

import rx.Subscriber;

/**
 * A subscriber to a single result: subclasses take the result and the error; completion needs
 * nothing.
 */
public abstract class ResultSubscriber<T> extends Subscriber<T> {

    @Override public void onCompleted() {}

    @Override public abstract void onNext(T result);

    @Override public abstract void onError(Throwable e);
}
