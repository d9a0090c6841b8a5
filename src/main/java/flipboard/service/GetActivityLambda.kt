/*
 * Function object that takes a CommentaryResult and returns Unit without using it.
 */
package flipboard.service

import flipboard.model.CommentaryResult

object GetActivityLambda : (CommentaryResult) -> Unit {
    override fun invoke(result: CommentaryResult) {
    }
}
