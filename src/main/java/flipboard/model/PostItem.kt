/*
 * Open "post" clickable item that delegates author fields to AuthorCore and post content to
 * PostItemCore.
 */
package flipboard.model

open class PostItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    author: AuthorCore,
    postItemCore: PostItemCore<T>
) : ValidClickableItem<T>("post", core, sourceUrl, null),
    AuthorInterface by author,
    PostItemInterface<T> by postItemCore
