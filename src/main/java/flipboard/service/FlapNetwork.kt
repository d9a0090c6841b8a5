package flipboard.service

import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.UserInfo
import flipboard.model.flapresponse.AcceptInviteResponse
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.MagazineContributorsResponse
import flipboard.model.flapresponse.NotificationsResponse
import flipboard.model.flapresponse.SectionsResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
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

    @FormUrlEncoded
    @POST("v1/users/loginServiceWithToken")
    fun loginServiceWithToken(@Field("service") service: String, @Field("access_token") token: String?,
                              @Field("token_secret") tokenSecret: String?): Observable<UserInfo>

    @FormUrlEncoded
    @POST("v1/users/nativeLogin")
    fun nativeLogin(@Field("service") service: String, @Field("username") username: String, @Field("password") password: String): Observable<UserInfo>

    @FormUrlEncoded
    @POST("v1/social/sections/add")
    fun addSections(@Field("sectionid") remoteIds: List<String>): Observable<FlipboardBaseResponse>

    @Streaming
    @GET("v1/users/updateFeed")
    fun updateFeed(@Query("sections") sectionId: String, @Query("pageKey") pageKey: String?): Call<ResponseBody>

    @GET("v1/social/sections")
    fun getSections(): Observable<SectionsResponse>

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

    @GET("v1/flipboard/lengthenURL")
    fun lengthenURL(@Query("url") url: String): Observable<LengthenURLResponse>

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail")
    fun updateEmail(@Field("email") email: String): Observable<FlapObjectResult<String>>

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

    @GET("v1/curator/magazineContributors")
    fun magazineContributors(@Query("sectionid") sectionId: String): Observable<MagazineContributorsResponse>

    /** Sections whose title holds the query, in a group per kind. */
    @GET("v1/social/sectionSearch")
    fun search(@Query("q") query: String): Observable<ContentGuideResponse>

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
