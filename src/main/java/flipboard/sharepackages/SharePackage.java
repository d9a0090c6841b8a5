/*
 * An abstract base for share cards: a frame layout that keeps a fixed aspect ratio and exposes a
 * one-shot ready stream. Every constructor creates a fresh ReplaySubject. Subclasses push
 * themselves into it once their content is rendered, and callers observe it through
 * getReadyEvents. bind only chooses the aspect ratio, and subclasses extend it.
 */
package flipboard.sharepackages;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import flipboard.gui.FixedAspectRatioFrameLayout;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;

import rx.Observable;
import rx.subjects.ReplaySubject;

public abstract class SharePackage extends FixedAspectRatioFrameLayout {
    /**
     * This subject is written only by subclasses. Because it replays, late subscribers still see
     * the ready event.
     */
    protected ReplaySubject<SharePackage> readySubject;

    public SharePackage(Context context) {
        super(context);
        this.readySubject = ReplaySubject.create();
    }

    public SharePackage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readySubject = ReplaySubject.create();
    }

    public SharePackage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.readySubject = ReplaySubject.create();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SharePackage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.readySubject = ReplaySubject.create();
    }

    public Observable<SharePackage> getReadyEvents() {
        // asObservable hides the subject, so callers can observe the stream but cannot emit into
        // it.
        return this.readySubject.asObservable();
    }

    public void bind(Section section, FeedItem feedItem, boolean showLogo) {
        Image image = feedItem.getAvailableImage();
        // The default ratio is 1.66 wide to 1 high. Only a Flipmag item whose image is not
        // landscape becomes square (1.0); a non-Flipmag item keeps 1.66 whatever its image.
        float leadItemAspectRatio = 1.66f;
        if (feedItem.isFlipmagItem() && image != null && !image.isLandscape()) {
            leadItemAspectRatio = 1.0f;
        }
        this.setAspectRatio(leadItemAspectRatio);
    }
}
