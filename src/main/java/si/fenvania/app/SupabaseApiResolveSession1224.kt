/*
 * Returns a session object. When data has a non-blank session_id, it first tries journal134 with
 * resolve_session; otherwise it calls the resolve-fishing-session edge function.
 */
package si.fenvania.app

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SupabaseApi.resolveSession1224(data:Map<String,Any?>,auth:String): JsonObject = withContext(Dispatchers.IO) {
    val sessionId=data["session_id"]
    if(sessionId!=null&&sessionId.toString().isNotBlank()) {
        try {
            val restored=journal134(auth,"resolve_session",data)
            // A 404, or a result with a blank id, falls through to the function call. Any other
            // ApiFailure propagates.
            if(restored is JsonObject&&str(restored,"id").isNotBlank()){return@withContext restored}
        } catch(failure: SupabaseApi.ApiFailure){if(failure.status!=404)throw failure}
    }
    // brez obstoječega zapisa seje jo razreši strežniška funkcija
    gson.fromJson(call("/functions/v1/resolve-fishing-session","POST",auth,json(data)),JsonObject::class.java).getAsJsonObject("session")
}
