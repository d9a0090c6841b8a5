package flipboard.service

import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.UserInfo
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.model.flapresponse.FlipboardBaseResponse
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

    @Streaming
    @GET("v1/users/updateFeed")
    fun updateFeed(@Query("sections") sectionId: String, @Query("pageKey") pageKey: String?): Call<ResponseBody>

    @GET("v1/social/sections")
    fun getSections(): Observable<SectionsResponse>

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

    @GET("v1/social/activity")
    fun getActivity(@Query("oid") itemIds: List<String>): Observable<CommentaryResult?>

    @GET("v1/flipboard/lengthenURL")
    fun lengthenURL(@Query("url") url: String): Observable<LengthenURLResponse>

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail")
    fun updateEmail(@Field("email") email: String): Observable<FlapObjectResult<String>>

    /** Makes a board around a root topic holding the given sections; the result is the new board. */
    @FormUrlEncoded
    @POST("v1/curator/createBoard")
    fun createBoard(@Field("title") title: String?, @Field("rootTopicId") rootTopicId: String?, @Field("sections") sectionIds: List<String>): Observable<BoardsResponse>

    @FormUrlEncoded
    @POST("v1/curator/destroyBoard")
    fun deleteBoard(@Field("boardId") boardId: String): Observable<FlipboardBaseResponse>
}
