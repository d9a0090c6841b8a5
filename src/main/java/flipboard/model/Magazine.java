/*
 * Data model of a magazine, built empty, from a FeedSectionLink, or as a dummy with a title,
 * visibility, drawable id and link map.
 */
package flipboard.model;

import flipboard.iterators.BaseModel;
import flipboard.service.MagazineVisibility;

import java.util.Map;

public class Magazine extends BaseModel {
    public static final int MAX_TITLE_CHARS = 140;

    public String title;
    public String description;
    public String remoteid;
    public String magazineTarget;
    public String feedType;
    public Image image;
    public String imageURL;
    public Author author;
    public boolean magazineIsDefault;
    public String magazineCategory;
    public MagazineVisibility magazineVisibility;
    public boolean magazineContributorsCanInviteOthers;
    public String service;
    public Map link;
    public boolean isDummyMagazine;
    public int defaultMagazineDrawableId;

    public Magazine() {
    }

    public Magazine(FeedSectionLink feedSectionLink) {
        // Copies only title, description, remoteid and the Image reference, which both objects
        // then share; imageURL and the other fields stay unset.
        title = feedSectionLink.title;
        description = feedSectionLink.description;
        remoteid = feedSectionLink.remoteid;
        image = feedSectionLink.image;
    }

    /**
     * Creates a dummy magazine.
     */
    public Magazine(String title, MagazineVisibility magazineVisibility, int defaultMagazineDrawableId, Map link) {
        this.title = title;
        this.magazineVisibility = magazineVisibility;
        this.defaultMagazineDrawableId = defaultMagazineDrawableId;
        this.link = link;
        this.isDummyMagazine = true;
    }

    public boolean isMagazineVisible() {
        // Only the publicMagazine visibility counts as visible; a null visibility returns false.
        return magazineVisibility == MagazineVisibility.publicMagazine;
    }

    public String getAuthStrippedRemoteId() {
        // Drops a leading auth/ prefix, whose length is 5: "auth/abc" gives "abc", while "abc" and
        // null come back unchanged.
        return remoteid != null && remoteid.startsWith("auth/") ? remoteid.substring(5) : remoteid;
    }
}
