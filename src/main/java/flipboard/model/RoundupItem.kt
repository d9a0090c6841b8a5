/*
 * PostItem subtype whose constructor takes sourceUrl last and passes it on second.
 */
package flipboard.model

class RoundupItem<T>(
    core: ItemCore<T>,
    author: AuthorCore,
    postItemCore: PostItemCore<T>,
    sourceUrl: String
) : PostItem<T>(core, sourceUrl, author, postItemCore)
