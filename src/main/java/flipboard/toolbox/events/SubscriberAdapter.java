package flipboard.toolbox.events;

import rx.Subscriber;

/**
 * A subscriber that ignores what it is told; subclasses override what they need.
 */
public class SubscriberAdapter<T> extends Subscriber<T> {

    @Override public void onCompleted() {}

    @Override public void onError(Throwable e) {}

    @Override public void onNext(T t) {}
}
