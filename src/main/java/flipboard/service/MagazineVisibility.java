package flipboard.service;

/**
 * Who can see a magazine.
 */
public enum MagazineVisibility {
    publicMagazine, privateMagazine
}
