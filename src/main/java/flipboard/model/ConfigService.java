/*
 * Holds one service's configuration as public fields and turns its string keys into display text
 * through FlipboardManager's localize. Most accessors either localize a single key field or, given
 * hasSubscriptionInfo, pick between a field and its NoSub twin before localizing. The two
 * button-link accessors pick the same way but return the raw value. As a content drawer item it
 * builds its name and icon from fallback chains, always reports itself as a folder, and can copy
 * itself through clone.
 */
package flipboard.model;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.MapUtils;

import java.util.List;

/**
 * Implements Cloneable so that copy() can call clone(); getIcon and getName also read the icon and
 * title fields it inherits.
 */
public class ConfigService extends ContentDrawerListItemBase implements Cloneable {
    /**
     * Starting value for all four tablet login page width and height fields below.
     */
    private static final int DEFAULT_LOGIN_WINDOW_SIZE = 500;
    public String id;
    public String displayName;
    /**
     * canRead, showSignIn, supportsLike and supportsUnlike start true while the other flags start
     * false, so these four stay on until explicitly assigned false.
     */
    public boolean canRead = true;
    public boolean showSignIn = true;
    public String primaryShareButtonTitleKey;
    public String stateNonAuthenticatedHTML;
    public boolean canShare;
    public boolean supportsLike = true;
    public boolean supportsUnlike = true;
    public boolean newestCommentsFirst;
    public String verifiedImageURL;
    public String subsectionMethodName;
    public boolean canCompose;
    public int loginPageTabletPortraitWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletPortraitHeight = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeHeight = DEFAULT_LOGIN_WINDOW_SIZE;
    public String subscribeWebLink;
    /**
     * Icon URLs by pixel size; getIcon tries them from 128 down to 16, and the opaque and
     * attribution gray URLs are not part of that chain.
     */
    public String icon16URL;
    public String icon32URL;
    public String icon24URL;
    public String icon48URL;
    public String icon64URL;
    public String icon96URL;
    public String icon128URL;
    public String icon64OpaqueURL;
    public String iconAttributionGrayURL;
    public String displayNameKey;
    /**
     * Returns the literal displayName when set; only when it is null is displayNameKey localized,
     * so a set displayName always overrides the key.
     */
    public String displayName() {
        if (displayName != null) {
            return displayName;
        }
        return FlipboardManager.instance().localize(displayNameKey);
    }
    public String authenticationMode;
    public String authenticationUserNameKey;
    public String authenticationEndPoint;
    public boolean supportsShareTargets;
    public boolean supportsMultipleSelectedShareTargets;
    public boolean supportsUnreadCounts;
    public String singularShareItemStringKey;
    public String pluralShareItemStringKey;
    /**
     * These single-key accessors pass their key field straight to localize with no fallback of
     * their own, so what comes back for a null key depends on localize.
     */
    public String primaryShareButtonTitle() {
        return FlipboardManager.instance().localize(primaryShareButtonTitleKey);
    }
    public String secondaryShareButtonTitleKey;
    public String secondaryShareButtonTitle() {
        return FlipboardManager.instance().localize(secondaryShareButtonTitleKey);
    }
    public String likeActionType;
    public String shareActionType;
    public String likeIconStyle;
    public String shareIconStyle;
    public String pastTenseLikeAlertTitleKey;
    public String pastTenseLikeAlertTitle() {
        return FlipboardManager.instance().localize(pastTenseLikeAlertTitleKey);
    }
    /**
     * Singular and plural forms are separate keys with separate accessors; neither takes a count,
     * so choosing between them is left to the caller.
     */
    public String singularShareItemString() {
        return FlipboardManager.instance().localize(singularShareItemStringKey);
    }
    public String pluralShareItemString() {
        return FlipboardManager.instance().localize(pluralShareItemStringKey);
    }
    public String pastTenseShareAlertTitleKey;
    public String pastTenseShareAlertTitle() {
        return FlipboardManager.instance().localize(pastTenseShareAlertTitleKey);
    }
    public String shareItemPlaceholderStringKey;
    public String shareItemPlaceholderString() {
        return FlipboardManager.instance().localize(shareItemPlaceholderStringKey);
    }
    public String tocSignInTextKey;
    public String tocSignInText() {
        return FlipboardManager.instance().localize(tocSignInTextKey);
    }
    public String pluralShareTargetDisplayNameKey;
    public String pluralShareTargetDisplayName() {
        return FlipboardManager.instance().localize(pluralShareTargetDisplayNameKey);
    }
    public boolean hideLikesInSocialCard;
    public boolean isSubscriptionService;
    public List<String> contentDomainURLs;
    public List<String> androidShareAppPackageName;
    public boolean defaultShareTextEnabled;
    public String tocServiceTileColor;
    /**
     * Transient, so default Java serialization and Gson's default field handling leave it out.
     */
    public transient boolean fromServer;
    public String singularGenericItemStringKey;
    public String singularGenericItemString() {
        return FlipboardManager.instance().localize(singularGenericItemStringKey);
    }
    public String pluralGenericItemStringKey;
    public String pluralGenericItemString() {
        return FlipboardManager.instance().localize(pluralGenericItemStringKey);
    }

    /**
     * The metering fields start at the initializer values here (a time unit of "day", 1 unit and
     * at most 3 articles per session, a minimum of 0 read articles) and keep them until assigned;
     * nothing in this class reads them.
     */
    public Image meteringPartnerLogo;
    public String meteringTimeUnit = "day";
    public int meteringUnitsPerSession = 1;
    public int meteringMaxArticleCountPerSession = 3;
    public int minimumReadArticlesBeforeMeteringShown = 0;
    public boolean meteringShowRoadblockViewsEverywhere;
    public long meteringReadArticleExpirationTime = 2592000;
    public String meteringRoadblockBackgroundUrl = "https://cdn.flipboard.com/assets/nyt/roadblock.jpg";
    /**
     * Each call-to-action prompt, button title and button link comes as a pair: the plain field
     * for when subscription info is available and a NoSub field for when it is not; the accessors
     * below choose between them.
     */
    public String callToActionLeadPromptSignIn;
    public String callToActionLeadPromptSignInNoSub;
    public String callToActionLeadPromptSignInBoldSubstring;
    public String callToActionLeadPromptSignInBoldSubstringNoSub;
    public String callToActionLeadPromptUpgrade;
    public String callToActionLeadPromptUpgradeNoSub;
    public String callToActionLeadPromptUpgradeBoldSubstring;
    public String callToActionLeadPromptUpgradeBoldSubstringNoSub;
    public String callToActionLeadPromptSubscribe;
    public String callToActionLeadPromptSubscribeNoSub;
    public String callToActionLeadPromptSubscribeBoldSubstring;
    public String callToActionLeadPromptSubscribeBoldSubstringNoSub;
    public String callToActionButtonTitleForNonAuthenticated;
    public String callToActionButtonTitleForNonAuthenticatedNoSub;
    public String callToActionButtonTitleForNonSubscriber;
    public String callToActionButtonTitleForNonSubscriberNoSub;
    public String callToActionButtonLinkForNonAuthenticated;
    public String callToActionButtonLinkForNonAuthenticatedNoSub;
    public String callToActionButtonLinkForNonSubscriber;
    public String callToActionButtonLinkForNonSubscriberNoSub;
    public String callToActionSubscribePrompt;
    public String callToActionSubscribePromptForTabletNonAuthenticated;
    public String callToActionSubscribePromptForTabletNonAuthenticatedNoSub;
    public String callToActionSubscribePromptForSmartphoneNonAuthenticated;
    public String callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub;
    public String callToActionSubscribePromptForTabletAuthenticated;
    public String callToActionSubscribePromptForTabletAuthenticatedNoSub;
    public String callToActionSubscribePromptForSmartphoneAuthenticated;
    public String callToActionSubscribePromptForSmartphoneAuthenticatedNoSub;
    public String callToActionUpgradePromptForTablet;
    public String callToActionUpgradePromptForTabletNoSub;
    public String callToActionUpgradePromptForSmartphone;
    public String callToActionUpgradePromptForSmartphoneNoSub;

    /**
     * The state HTML fields follow the same pairing, split further by tablet or smartphone and by
     * authentication and subscription state.
     */
    public String stateNonAuthenticatedTabletHTML;
    public String stateNonAuthenticatedTabletNoSubHTML;
    public String stateNonAuthenticatedSmartphoneHTML;
    public String stateNonAuthenticatedSmartphoneNoSubHTML;
    public String stateAuthenticatedNonSubscriberTabletHTML;
    public String stateAuthenticatedNonSubscriberTabletNoSubHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneNoSubHTML;
    public String stateAuthenticatedNonEntitledTabletHTML;
    public String stateAuthenticatedNonEntitledTabletNoSubHTML;
    public String stateAuthenticatedNonEntitledSmartphoneHTML;
    public String stateAuthenticatedNonEntitledSmartphoneNoSubHTML;

    /**
     * Picks the field by hasSubscriptionInfo first and localizes only the chosen one; for example,
     * false localizes callToActionLeadPromptSignInNoSub. The other flag-taking accessors below
     * repeat this shape.
     */
    public String callToActionLeadPromptSignIn(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionLeadPromptSignIn : callToActionLeadPromptSignInNoSub);
    }

    public String callToActionLeadPromptSignInBoldSubstring(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionLeadPromptSignInBoldSubstring : callToActionLeadPromptSignInBoldSubstringNoSub);
    }

    public String callToActionLeadPromptUpgrade(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionLeadPromptUpgrade : callToActionLeadPromptUpgradeNoSub);
    }

    public String callToActionLeadPromptUpgradeBoldSubstring(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionLeadPromptUpgradeBoldSubstring : callToActionLeadPromptUpgradeBoldSubstringNoSub);
    }

    public String callToActionLeadPromptSubscribe(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionLeadPromptSubscribe : callToActionLeadPromptSubscribeNoSub);
    }

    public String callToActionLeadPromptSubscribeBoldSubstring(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionLeadPromptSubscribeBoldSubstring : callToActionLeadPromptSubscribeBoldSubstringNoSub);
    }

    public String callToActionButtonTitleForNonAuthenticated(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionButtonTitleForNonAuthenticated : callToActionButtonTitleForNonAuthenticatedNoSub);
    }

    public String callToActionButtonTitleForNonSubscriber(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionButtonTitleForNonSubscriber : callToActionButtonTitleForNonSubscriberNoSub);
    }

    /**
     * Unlike the title and prompt accessors, the two link accessors return the chosen field as
     * stored, without passing it through localize.
     */
    public String callToActionButtonLinkForNonAuthenticated(boolean hasSubscriptionInfo) {
        return hasSubscriptionInfo ? callToActionButtonLinkForNonAuthenticated : callToActionButtonLinkForNonAuthenticatedNoSub;
    }

    public String callToActionButtonLinkForNonSubscriber(boolean hasSubscriptionInfo) {
        return hasSubscriptionInfo ? callToActionButtonLinkForNonSubscriber : callToActionButtonLinkForNonSubscriberNoSub;
    }

    /**
     * Takes no flag because callToActionSubscribePrompt has no NoSub twin.
     */
    public String callToActionSubscribePrompt() {
        return FlipboardManager.instance().localize(callToActionSubscribePrompt);
    }

    public String callToActionSubscribePromptForTabletNonAuthenticated(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionSubscribePromptForTabletNonAuthenticated : callToActionSubscribePromptForTabletNonAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneNonAuthenticated(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionSubscribePromptForSmartphoneNonAuthenticated : callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForTabletAuthenticated(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionSubscribePromptForTabletAuthenticated : callToActionSubscribePromptForTabletAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneAuthenticated(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionSubscribePromptForSmartphoneAuthenticated : callToActionSubscribePromptForSmartphoneAuthenticatedNoSub);
    }

    public String callToActionUpgradePromptForTablet(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionUpgradePromptForTablet : callToActionUpgradePromptForTabletNoSub);
    }

    public String callToActionUpgradePromptForSmartphone(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? callToActionUpgradePromptForSmartphone : callToActionUpgradePromptForSmartphoneNoSub);
    }

    /**
     * The six HTML accessors pick by hasSubscriptionInfo like the prompts and also localize the
     * chosen field.
     */
    public String stateNonAuthenticatedTabletHTML(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? stateNonAuthenticatedTabletHTML : stateNonAuthenticatedTabletNoSubHTML);
    }

    public String stateNonAuthenticatedSmartphoneHTML(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? stateNonAuthenticatedSmartphoneHTML : stateNonAuthenticatedSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberTabletHTML(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? stateAuthenticatedNonSubscriberTabletHTML : stateAuthenticatedNonSubscriberTabletNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberSmartphoneHTML(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? stateAuthenticatedNonSubscriberSmartphoneHTML : stateAuthenticatedNonSubscriberSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledTabletHTML(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? stateAuthenticatedNonEntitledTabletHTML : stateAuthenticatedNonEntitledTabletNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledSmartphoneHTML(boolean hasSubscriptionInfo) {
        return FlipboardManager.instance().localize(hasSubscriptionInfo ? stateAuthenticatedNonEntitledSmartphoneHTML : stateAuthenticatedNonEntitledSmartphoneNoSubHTML);
    }

    @Override
    public String getIcon() {
        // The inherited icon field wins; otherwise the largest sized URL present is returned, so
        // with only icon48URL and icon24URL set the result is icon48URL. Null comes back when none
        // is set.
        if (icon != null) {
            return icon;
        } else if (icon128URL != null) {
            return icon128URL;
        } else if (icon96URL != null) {
            return icon96URL;
        } else if (icon64URL != null) {
            return icon64URL;
        } else if (icon48URL != null) {
            return icon48URL;
        } else if (icon32URL != null) {
            return icon32URL;
        } else if (icon24URL != null) {
            return icon24URL;
        } else if (icon16URL != null) {
            return icon16URL;
        } else {
            return null;
        }
    }

    @Override
    public String getName() {
        // Falls back in three steps: the inherited title, then displayName() (the literal name or
        // its localized key), then a name built from id by MapUtils.toDisplayName; how that last
        // step treats a null id depends on MapUtils.
        if (title != null) {
            return title;
        }
        String name = displayName();
        if (name != null) {
            return name;
        }
        return MapUtils.toDisplayName(id);
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    /**
     * Fixed item type code for service entries; other drawer items return their own codes, as
     * GuideSwitch returns 10.
     */
    @Override
    public int getItemType() {
        return 5;
    }

    /**
     * Uses the configured verified badge URL when present, otherwise a fixed default image URL.
     */
    public String getVerifiedImageURLOrDefault() {
        if (verifiedImageURL != null) {
            return verifiedImageURL;
        }
        return "https://cdn.flipboard.com/serviceIcons/twitter-verified-small.png";
    }

    /**
     * Returns null instead of throwing when cloning is refused, so callers must be ready for null.
     * If no superclass overrides clone, Object's field-by-field clone applies and the copy shares
     * its lists and Image with the original.
     */
    public ConfigService copy() {
        try {
            return (ConfigService) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
