package flipboard.service

import flipboard.model.BoardsResponse
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.SectionListResult
import flipboard.model.UserInfo
import flipboard.model.flapresponse.AcceptInviteResponse
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.CommunitiesResponse
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.MagazineContributorsResponse
import flipboard.model.flapresponse.NotificationsResponse
import flipboard.model.flapresponse.SearchResponse
import flipboard.model.flapresponse.SectionsResponse
import flipboard.model.flapresponse.SuggestedUsersResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url
import rx.Observable

/**
 * The app's server API. NetworkService adds the user's id and the install's id to each call.
 */
interface FlapNetwork {
    @FormUrlEncoded
    @POST("v1/flipboard/login")
    fun login(@Field("email") email: String, @Field("password") password: String): Observable<UserInfo>

    @FormUrlEncoded
    @POST("v1/flipboard/createAccount")
    fun createAccount(@Field("email") email: String, @Field("password") password: String, @Field("realName") realName: String?): Observable<UserInfo>

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile")
    fun updateAccountProfile(@Field("realName") realName: String, @Field("description") description: String,
                             @Field("imageURL") imageUrl: String, @Field("username") username: String): Observable<UserInfo>

    @FormUrlEncoded
    @POST("v1/flipboard/updateUserProfilePrivacy")
    fun updateUserProfilePrivacy(@Field("privateProfile") privateProfile: Boolean): Call<UserInfo>

    @FormUrlEncoded
    @POST("v1/flipboard/changePassword")
    fun changePassword(@Field("oldPassword") oldPassword: String, @Field("newPassword") newPassword: String): Observable<FlipboardBaseResponse>

    /** Ends the session of the user signed in at the call, whoever is signed in when it is sent. */
    @POST("v1/flipboard/logout")
    fun logout(@Query("userid") userid: String = FlipboardManager.instance.user.userId): Observable<FlipboardBaseResponse>

    @FormUrlEncoded
    @POST("v1/users/loginServiceWithToken")
    fun loginServiceWithToken(@Field("service") service: String, @Field("access_token") token: String?,
                              @Field("token_secret") tokenSecret: String?): Observable<UserInfo>

    @FormUrlEncoded
    @POST("v1/users/nativeLogin")
    fun nativeLogin(@Field("service") service: String, @Field("username") username: String, @Field("password") password: String): Observable<UserInfo>

    /** Removes the user's account with service. */
    @FormUrlEncoded
    @POST("v1/users/logoutService")
    fun logoutService(@Field("service") service: String): Observable<FlipboardBaseResponse>

    @FormUrlEncoded
    @POST("v1/social/sections/add")
    fun addSections(@Field("sectionid") remoteIds: List<String>): Observable<FlipboardBaseResponse>

    @Streaming
    @GET("v1/users/updateFeed")
    fun updateFeed(@Query("sections") sectionId: String, @Query("pageKey") pageKey: String?): Call<ResponseBody>

    @GET("v1/social/sections")
    fun getSections(): Observable<SectionsResponse>

    /** A page of a service's list of sections, at its page key, a path relative to the server's address. */
    @GET
    fun getSectionList(@Url pageUrl: String): Observable<SectionListResult>

    /** An item whose items are the stories of the section remoteId, under its title. */
    @GET("v1/content/relatedStories")
    fun getRelatedStories(@Query("sectionid") remoteId: String): Observable<ResponseBody>

    @GET("v1/social/favorites")
    fun getFavorites(@Query("version") version: Int, @Query("localTime") localTime: Long): Observable<FavoritesResponse>

    @FormUrlEncoded
    @POST("v1/social/favorites/add")
    fun addFavorite(@Field("version") version: Int, @Field("sectionid") remoteId: String, @Field("title") title: String?,
                    @Field("imageURL") imageUrl: String?): Observable<AddFavoritesResponse>

    @FormUrlEncoded
    @POST("v1/social/favorites/add")
    fun addFavorites(@Field("version") version: Int, @Field("sectionid") remoteIds: List<String>): Observable<AddFavoritesResponse>

    @FormUrlEncoded
    @POST("v1/social/favorites/remove")
    fun removeFavorites(@Field("version") version: Int, @Field("sectionid") remoteIds: List<String>): Observable<FlipboardBaseResponse>

    @FormUrlEncoded
    @POST("v1/social/favorites/move")
    fun moveFavorite(@Field("version") version: Int, @Field("from") fromIndex: Int, @Field("to") toIndex: Int): Observable<FavoritesResponse>

    @GET("v1/social/notifications")
    fun getNotifications(): Observable<NotificationsResponse>

    @GET("v1/social/activity")
    fun getActivity(@Query("oid") itemIds: List<String>): Observable<CommentaryResult?>

    /** A page of the item's comments, oldest first; the result's pageKey asks for the next page. */
    @GET("v1/social/comments")
    fun getComments(@Query("oid") itemId: String, @Query("pageKey") pageKey: String?): Observable<CommentaryResult>

    /** Posts a comment on the item; link holds the mentions as JSON. The result is the comment. */
    @FormUrlEncoded
    @POST("v1/social/reply")
    fun reply(@Field("oid") itemId: String, @Field("text") text: String, @Field("link") mentions: String): Observable<FlapObjectResult<Commentary>>

    @GET("v1/flipboard/lengthenURL")
    fun lengthenURL(@Query("url") url: String): Observable<LengthenURLResponse>

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail")
    fun updateEmail(@Field("email") email: String): Observable<FlapObjectResult<String>>

    @GET("v1/flipboard/userInfo")
    fun getUserInfo(): Observable<UserInfo>

    /** Pushed messages for the signed-in user go to the device with this token. */
    @FormUrlEncoded
    @POST("v1/flipboard/registerNotificationToken")
    fun registerNotificationToken(@Field("token") token: String): Observable<Void>

    /** The user userid's messages no longer go to the device with this token. */
    @FormUrlEncoded
    @POST("v1/flipboard/unregisterNotificationToken")
    fun unregisterNotificationToken(@Query("userid") userid: String, @Field("token") token: String?): Observable<Void>

    /** The user and session ids (userid, udid, tuuid) of a news-stream app's token. */
    @FormUrlEncoded
    @POST("v1/flipboard/convertToken")
    fun convertToken(@Field("token") token: String): Observable<Map<String, Any>>

    /** People for uid to follow: on the service serviceId, or with SUGGESTED_FOLLOWERS_FROM_EMAIL those with these emails. */
    @FormUrlEncoded
    @POST("v1/social/suggestedUsers")
    fun getSuggestedUsers(@Field("uid") uid: String?, @Field("listType") listType: String?, @Field("serviceId") serviceId: String?,
                          @Field("email") emails: List<String>): Observable<SuggestedUsersResponse>

    /** The user's boards; with boardIds, only the board with that boardId or remoteid. */
    @GET("v1/curator/boards")
    fun getBoards(@Query("boardIds") boardIds: String?): Observable<BoardsResponse>

    @FormUrlEncoded
    @POST("v1/curator/updateBoard")
    fun updateBoardAddSection(@Field("boardId") boardId: String, @Field("addSection") sectionId: String, @Field("version") version: Int): Observable<BoardsResponse>

    @FormUrlEncoded
    @POST("v1/curator/updateBoard")
    fun updateBoardRemoveSection(@Field("boardId") boardId: String, @Field("removeSection") sectionId: String, @Field("version") version: Int): Observable<BoardsResponse>

    @GET("v1/curator/contentGuide")
    fun getContentGuide(@Query("sectionid") sectionId: String): Observable<ContentGuideResponse>

    /** The content guide of an edition (a locale): the sections it offers, in groups. */
    @GET("v1/curator/contentGuide")
    fun getEditionContentGuide(@Query("edition") locale: String?): Observable<ContentGuideResponse>

    /** The topics to suggest for a board around the root topic rootTopicId. */
    @GET("v1/curator/customizeBoard")
    fun customizeBoard(@Query("rootTopicId") rootTopicId: String?): Observable<CustomizeBoardResponse>

    /** Adds the sections addSections to the board and takes removeSections out of it, in one change. */
    @FormUrlEncoded
    @POST("v1/curator/updateBoard")
    fun updateBoardAddAndRemoveSections(@Field("boardId") boardId: String?, @Field("addSection") addSections: List<String>?,
                                        @Field("removeSection") removeSections: List<String>?, @Field("version") version: Int): Observable<BoardsResponse>

    @GET("v1/curator/magazineContributors")
    fun magazineContributors(@Query("sectionid") sectionId: String): Observable<MagazineContributorsResponse>

    /** Takes the user userid off the contributors of the magazine magazineTarget. */
    @FormUrlEncoded
    @POST("v1/curator/removeContributor")
    fun removeContributor(@Field("target") magazineTarget: String, @Field("contributorid") userid: String?): Observable<FlipboardBaseResponse>

    /** Posts text on the magazine magazineTarget as a commentary of the given type. */
    @FormUrlEncoded
    @POST("v1/social/magazineCommentary")
    fun addCommentary(@Field("target") magazineTarget: String?, @Field("type") type: String?, @Field("text") text: String): Observable<Map<String, Any>>

    /** The community groups the user is a member of. */
    @GET("v1/social/communities")
    fun getUserCommunities(): Observable<CommunitiesResponse>

    @FormUrlEncoded
    @POST("v1/social/joinCommunityGroup")
    fun joinCommunityGroup(@Field("target") joinTarget: String?): Observable<FlipboardBaseResponse>

    @FormUrlEncoded
    @POST("v1/social/leaveCommunityGroup")
    fun leaveCommunityGroup(@Field("target") joinTarget: String?): Observable<FlipboardBaseResponse>

    /** Sections whose title holds the query, in a group per kind. */
    @GET("v1/social/sectionSearch")
    fun search(@Query("q") query: String): Observable<ContentGuideResponse>

    /** Everything that matches the query: sections, stories and people, and social services' posts. */
    @GET("v1/social/search")
    fun searchAll(@Query("q") query: String): Observable<SearchResponse>

    /** Like searchAll, keeping only results of the kinds in categories (a feedType, e.g. "profile"). */
    @GET("v1/social/search")
    fun searchUsers(@Query("q") query: String, @Query("categories") categories: String): Observable<SearchResponse>
    /** What a search found of one kind (feedType) only. */
    @GET("v1/social/search")
    fun searchSections(@Query("q") query: String, @Query("type") type: String): Observable<SearchResponse>

    /** A link that invites its reader to contribute to the user's magazine. */
    @FormUrlEncoded
    @POST("v1/curator/magazineInvite")
    fun createMagazineInvite(@Field("target") magazineTarget: String): Observable<FlapObjectResult<String>>

    @FormUrlEncoded
    @POST("v1/curator/destroyMagazine")
    fun deleteMagazine(@Field("target") magazineTarget: String): Observable<FlipboardBaseResponse>
    /** Adds the page at url to the magazine target; the result is the new item's id. */
    @FormUrlEncoded
    @POST("v1/social/flip")
    fun flip(@Field("target") magazineId: String, @Field("url") url: String, @Field("title") title: String?): Observable<FlapObjectResult<String>>
    @FormUrlEncoded
    @POST("v1/social/like")
    fun like(@Field("service") service: String, @Field("oid") itemId: String): Observable<FlipboardBaseResponse>

    @FormUrlEncoded
    @POST("v1/social/unlike")
    fun unlike(@Field("service") service: String, @Field("oid") itemId: String): Observable<FlipboardBaseResponse>

    /** Shares the item with the user's followers on service. */
    @FormUrlEncoded
    @POST("v1/social/share")
    fun share(@Field("service") service: String, @Field("oid") itemId: String, @Field("url") url: String?): Observable<Map<String, Any>>

    /** Saves the page at url to the user's read-later service. */
    @FormUrlEncoded
    @POST("v1/social/readLater")
    fun readLater(@Field("service") service: String, @Field("url") url: String, @Field("title") title: String?): Observable<Map<String, Any>>

    @FormUrlEncoded
    @POST("v1/curator/removeFromMagazine")
    fun removeFromMagazine(@Field("sectionid") magazineId: String, @Field("oid") itemId: String): Observable<Map<String, Any>>

    /** Reports the item as inappropriate; the server hides it from the user's feeds. */
    @FormUrlEncoded
    @POST("v1/social/flagItem")
    fun flagItem(@Field("sectionid") sectionId: String, @Field("oid") itemId: String, @Field("url") url: String?): Observable<FlipboardBaseResponse>

    @FormUrlEncoded
    @POST("v1/social/acceptContributorInvite")
    fun acceptInviteToContribute(@Field("target") magazineTarget: String?, @Field("token") inviteToken: String?): Observable<AcceptInviteResponse>

    @FormUrlEncoded
    @POST("v1/curator/updateBoard")
    fun updateBoardAddMagazines(@Field("sectionid") sectionId: String, @Field("addMagazine") magazineIds: List<String>,
                                @Field("version") version: Int): Observable<FlipboardBaseResponse>
    /** Makes a board around a root topic holding the given sections; the result is the new board. */
    @FormUrlEncoded
    @POST("v1/curator/createBoard")
    fun createBoard(@Field("title") title: String?, @Field("rootTopicId") rootTopicId: String?, @Field("sections") sectionIds: List<String>): Observable<BoardsResponse>

    @FormUrlEncoded
    @POST("v1/curator/destroyBoard")
    fun deleteBoard(@Field("boardId") boardId: String): Observable<FlipboardBaseResponse>
}
