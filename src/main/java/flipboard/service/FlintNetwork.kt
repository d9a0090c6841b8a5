/*
 * Declares the ad server's calls as a Retrofit interface: each method is a GET under v3 that turns
 * its arguments into query parameters and returns an rx Observable of FlintObject. Every call
 * sends an experiments string.
 */
package flipboard.service

import flipboard.model.FlintObject
import retrofit2.http.GET
import retrofit2.http.Query
import rx.Observable

/**
 * The ad server's API.
 */
interface FlintNetwork {
    /**
     * Retrofit leaves out any query parameter whose argument is null, so the many nullable
     * arguments here are sent only when set. A list such as selectedSectionIds becomes one
     * selected_section_ids parameter per element.
     */
    @GET("v3/adQuery")
    fun adQuery(@Query("section_id") sectionId: String, @Query("from_section_id") fromSectionId: String?,
                @Query("selected_section_ids") selectedSectionIds: List<String>?, @Query("bar_index") barIndex: Int,
                @Query("ad_override") adOverride: String?, @Query("order_override") orderOverride: String?,
                @Query("item_id") itemId: String?, @Query("dynamic_ad_tracking_result") dynamicAdTrackingResult: String?,
                @Query("item_display_time") itemDisplayTime: Long?, @Query("item_display_position") itemDisplayPosition: Int?,
                @Query("auth_type") authType: String?, @Query("network") network: String, @Query("mobile_subtype") mobileSubtype: Int,
                @Query("ref") ref: String?, @Query("optimized_share") optimizedShare: Boolean?, @Query("briefing") briefing: Boolean?,
                @Query("autoplay_pref") autoplayPref: String?, @Query("experiments") experiments: String,
                @Query("enable_dfp_test_waterfall") enableDfpTestWaterfall: Boolean?): Observable<FlintObject>

    /**
     * Unlike in adQuery, itemDisplayTime is required here.
     */
    @GET("v3/adClick")
    fun adClick(@Query("value") value: String, @Query("item_display_time") itemDisplayTime: Long,
                @Query("experiments") experiments: String): Observable<FlintObject>

    /**
     * event names what happened; value is passed through as given.
     */
    @GET("v3/adImpression")
    fun adImpression(@Query("value") value: String, @Query("event") event: String, @Query("item_display_time") itemDisplayTime: Long,
                     @Query("experiments") experiments: String): Observable<FlintObject>

    /**
     * Null video arguments are dropped from the query, so a call for a non-video ad sends only
     * metric, error_id, item_display_time and experiments.
     */
    @GET("v3/adMetric")
    fun adMetric(@Query("metric") metric: String, @Query("error_id") errorId: Long, @Query("item_display_time") itemDisplayTime: Long,
                 @Query("video_duration") videoDuration: Int?, @Query("video_position") videoPosition: Int?,
                 @Query("event_end_time_offset") eventEndTimeOffset: Int?, @Query("experiments") experiments: String): Observable<FlintObject>
}
