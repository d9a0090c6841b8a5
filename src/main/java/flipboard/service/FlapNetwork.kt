package flipboard.service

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
}
