/*
 * Declares the backend HTTP endpoints as a Retrofit interface of suspend functions. login and
 * register post credentials and return a Token, while every other call takes an Authorization
 * header value. Lakes, specimens and catches are listed or created. Photos are uploaded as
 * multipart parts to save a catch, match against a lake or import a zip.
 */
package si.fenvania.app

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

interface Api {
    @POST("auth/login") suspend fun login(@Body credentials: Credentials): Token
    @POST("auth/register") suspend fun register(@Body credentials: Credentials): Token
    @GET("lakes") suspend fun lakes(@Header("Authorization") auth: String): List<Lake>
    @POST("lakes") suspend fun addLake(@Header("Authorization") auth: String, @Body body: Map<String, String>): Lake
    @GET("specimens") suspend fun specimens(@Header("Authorization") auth: String, @Query("lake_id") lakeId: Int): List<ManualSpecimen>
    /**
     * Sends lake_id and name as a form-encoded body rather than JSON.
     */
    @FormUrlEncoded @POST("specimens")
    suspend fun addSpecimen(@Header("Authorization") auth: String, @Field("lake_id") lakeId: Int, @Field("name") name: String): ManualSpecimen
    @GET("catches") suspend fun catches(@Header("Authorization") auth: String): List<CatchItem>
    /**
     * JvmSuppressWildcards keeps the value type exactly RequestBody in the Java signature that
     * Retrofit inspects for the PartMap.
     */
    @Multipart @POST("catches") suspend fun saveCatch(@Header("Authorization") auth: String, @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>, @Part image: MultipartBody.Part): Map<String, Int>
    @Multipart @POST("match") suspend fun match(@Header("Authorization") auth: String, @Part("lake_id") lakeId: RequestBody, @Part image: MultipartBody.Part): MatchResult
    @Multipart @POST("import/zip") suspend fun importZip(@Header("Authorization") auth: String, @Part file: MultipartBody.Part): ImportResult
    @GET("photo-url") suspend fun photoUrl(@Header("Authorization") auth: String, @Query("path") path: String): String
    @GET("context") suspend fun context(@Header("Authorization") auth: String, @Query("latitude") lat: Double, @Query("longitude") lon: Double): ContextData
}
