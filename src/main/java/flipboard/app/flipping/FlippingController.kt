package flipboard.app.flipping

/**
 * Drives the page flips of a screen; screens without flipping pages have none.
 */
interface FlippingController
