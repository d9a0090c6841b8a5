/*
 * A shareable card view for one article: it shows the title, the publisher and an optional logo
 * over the article's image, or over a grey placeholder. onFinishInflate looks up the child views.
 * bind fills them and, for a Flipmag item that has an image, loads a bitmap asynchronously.
 * Whether the bitmap loads, fails or is never requested, the card ends in notifyReady, which
 * pushes the view to readySubject. Callers wait on getReadyEvents before using the rendered card.
 */
package flipboard.sharepackages;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.LeadItemPicker;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.toolbox.events.SubscriberAdapter;
import flipboard.util.ImageManager;

public final class ArticlePackage extends SharePackage {
    /**
     * These view fields are null until onFinishInflate runs, so bind must only be called on an
     * inflated layout.
     */
    protected FLMediaView backgroundImage;
    private FLTextView attributionView;
    private LinearLayout textContainer;
    private FLTextView titleView;
    private FLTextView publisherView;
    private ImageView logoImage;

    public ArticlePackage(Context context) {
        super(context);
    }

    public ArticlePackage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticlePackage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ArticlePackage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
        backgroundImage = (FLMediaView) findViewById(R.id.share_package_article_background_image);
        logoImage = (ImageView) findViewById(R.id.share_package_article_flipboard_logo);
        textContainer = (LinearLayout) findViewById(R.id.share_package_article_text_container);
        titleView = (FLTextView) findViewById(R.id.share_package_article_title);
        publisherView = (FLTextView) findViewById(R.id.share_package_article_publisher);
        attributionView = (FLTextView) findViewById(R.id.share_package_article_image_attribution);
    }

    /**
     * Emits this view once and then completes the stream. Because readySubject is a ReplaySubject,
     * a subscriber that arrives after this call still receives the view and the completion.
     */
    final void notifyReady() {
        this.readySubject.onNext(this);
        this.readySubject.onCompleted();
    }

    @Override
    public final void bind(Section section, FeedItem feedItem, boolean showLogo) {
        // The superclass bind runs first because it calls setAspectRatio, and aspectRatio is read
        // below to size the requested bitmap.
        super.bind(section, feedItem, showLogo);
        titleView.setText(feedItem.title);
        String publisherName = LeadItemPicker.getPublisherName(feedItem);
        // When no publisher name can be derived, the publisher line is removed from the layout
        // instead of being left empty.
        if (publisherName != null) {
            publisherView.setText(publisherName);
        } else {
            publisherView.setVisibility(View.GONE);
        }

        final Image image = feedItem.getAvailableImage();
        if (!showLogo) {
            logoImage.setVisibility(View.GONE);
        }

        // Only Flipmag items with an image get the photo treatment. Every other item, including a
        // Flipmag item without an image, falls through to showPlaceholder.
        if (image != null && feedItem.isFlipmagItem()) {
            textContainer.setBackground(LeadItemPicker.createGradient(ContextCompat.getColor(getContext(), R.color.gradient_base), 80));
            // The bitmap is requested 500 pixels wide, with its height derived from the aspect
            // ratio and truncated to an int. At 1.66 the request is 500 by 301, and at 1.0 it is
            // 500 by 500.
            ImageManager.createBuilder(getContext()).load(image).bitmap(500, (int) (500 / this.aspectRatio)).subscribe(new SubscriberAdapter() {
                @Override
                public final void onNext(Object o) {
                    Bitmap bitmap = (Bitmap) o;
                    backgroundImage.setBitmap(bitmap);
                    // The card measures itself with unspecified constraints and lays itself out at
                    // that natural size, so it has dimensions before ready subscribers receive it.
                    measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
                    notifyReady();
                }

                @Override
                public final void onError(Throwable e) {
                    // A failed load still ends in notifyReady, through showPlaceholder, so
                    // subscribers are never left waiting.
                    showPlaceholder();
                }
            });
            backgroundImage.setForeground(ContextCompat.getDrawable(getContext(), R.color.image_foreground_darkening));
            // The early returns keep the photo path from reaching showPlaceholder, which would
            // hide the attribution and signal ready before the bitmap arrives.
            if (image.getAttribution() != null) {
                attributionView.setText(image.getAttribution());
                return;
            } else {
                attributionView.setVisibility(View.GONE);
                return;
            }
        }
        showPlaceholder();
    }

    /**
     * Switches the card to the no-image look: no darkening foreground, a grey background, dark
     * title and publisher text, and no attribution. It then signals ready immediately.
     */
    final void showPlaceholder() {
        backgroundImage.setForeground(null);
        backgroundImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_share_package));
        titleView.setTextColor(Color.BLACK);
        publisherView.setTextColor(ContextCompat.getColor(getContext(), R.color.topic_tag_text));
        attributionView.setVisibility(View.GONE);
        notifyReady();
    }
}
