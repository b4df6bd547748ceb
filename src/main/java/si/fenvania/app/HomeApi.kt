/*
 * Implements Api by delegating to a Retrofit client built on the given base URL. The read timeout
 * is raised to ten minutes, and register and login are overridden.
 */
package si.fenvania.app

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// Account calls go straight to Supabase; everything else goes through the home server.
internal class HomeApi(private val direct: SupabaseApi, url: String, client: OkHttpClient) : Api by Retrofit.Builder()
    .baseUrl(url.trimEnd('/') + "/")
    .client(client.newBuilder().readTimeout(10, TimeUnit.MINUTES).build())
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(Api::class.java) {

    override suspend fun register(credentials: Credentials): Token {
        return direct.register(credentials)
    }

    override suspend fun login(credentials: Credentials): Token {
        return direct.login(credentials)
    }
}
