package app.client.core.network.api;

import java.util.ArrayList;
import java.util.List;

import app.client.core.data.model.PoiDetail;
import app.core.common.model.response.WhereIsResponse;
import app.shared.core.data.model.PointReport;
import app.shared.core.data.model.RoadReport;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The app server's REST calls (paths relative to ServerConfig.baseUrl). */
public interface ApiService {

    /** The menu's dynamic layers as raw JSON: {"data":{"dynamic_layers":[...]}}. */
    @GET("layers/dynamic")
    Call<ResponseBody> getDynamicLayers();

    /** Asks the user with the temporary id tempId to be followed; 404 when no such user. */
    @FormUrlEncoded
    @POST("whereis/request")
    Call<Void> requestPlayer(@Field("token") String token, @Field("userId") int userId,
                             @Field("deviceId") String deviceId, @Field("tempId") int tempId);

    /** Asks a followed player for their current location. */
    @FormUrlEncoded
    @POST("whereis/location")
    Call<Void> requestLocation(@Field("token") String token, @Field("userId") int userId,
                               @Field("deviceId") String deviceId, @Field("playerId") int playerId);

    @FormUrlEncoded
    @POST("whereis/unfollow")
    Call<Void> unfollowPlayer(@Field("token") String token, @Field("userId") int userId,
                              @Field("deviceId") String deviceId, @Field("playerId") int playerId);

    @FormUrlEncoded
    @POST("whereis/follow")
    Call<Void> followPlayer(@Field("token") String token, @Field("userId") int userId,
                            @Field("deviceId") String deviceId, @Field("playerId") int playerId);

    /** Sends this device's location to a player who asked for it (all -1 = declined). */
    @FormUrlEncoded
    @POST("whereis/send-location")
    Call<Void> sendLocation(@Field("userId") int userId, @Field("token") String token, @Field("city") String city,
                            @Field("playerId") int playerId, @Field("lng") double lng, @Field("lat") double lat,
                            @Field("accuracy") double accuracy, @Field("time") long time);

    /** Answers a player's follow request: Accept, Reject or Always. */
    @FormUrlEncoded
    @POST("whereis/response")
    Call<Void> sendWhereIsResponse(@Field("userId") int userId, @Field("token") String token, @Field("city") String city,
                                   @Field("playerId") int playerId, @Field("response") WhereIsResponse response);

    /** Reports on points near (lat, lng), from offset on: [{"pointId":int}, ...]. */
    @GET("reports/points")
    Call<List<PointReport>> fetchPointReports(@Query("token") String token, @Query("offset") int offset,
                                              @Query("lat") double lat, @Query("lng") double lng);

    /** Reports on roads near (lat, lng), from offset on: a JSON array of objects. */
    @GET("reports/roads")
    Call<List<RoadReport>> fetchRoadReports(@Query("token") String token, @Query("offset") int offset,
                                            @Query("lat") double lat, @Query("lng") double lng);

    /** Reports on points near a stop position (map x, y): [{"pointId":int}, ...]. */
    @GET("points/nearby")
    Call<ArrayList<PointReport>> getNearbyPoints(@Query("token") String token, @Query("x") double x, @Query("y") double y);

    /** A place's extra details: {"images":[int, ...]}. */
    @GET("documents/{id}")
    Call<PoiDetail> getDocumentDetail(@Path("id") long documentId, @Query("version") int appVersion,
                                      @Query("token") String token);
}
