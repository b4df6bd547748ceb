/*
 * Decodes a base64 JPEG data URL and uploads it to a path under the caller's identity through
 * uploadMediaPhoto134.
 */
package si.fenvania.app

import android.util.Base64

import java.util.Arrays

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SupabaseApi.restoreBackupPhoto134Body(path:String,auth:String,source:String) = withContext(Dispatchers.IO) {
    // The path must sit under identity(auth)/ and contain no "..". The source must be a JPEG data
    // URL.
    require(path.startsWith("${identity(auth)}/")&&!path.contains("..")&&source.startsWith("data:image/jpeg;base64,"))
    // substringAfter(',') drops the data-URL header. The decoded size must be between 1 and
    // 4194304 bytes.
    val bytes=Base64.decode(source.substringAfter(','),Base64.DEFAULT).also{require(it.isNotEmpty()&&it.size<=4194304)}
    // ob sporu (409) velja obnova za uspešno le, če je na strežniku že enaka vsebina
    try {uploadMediaPhoto134(auth,path,bytes){_,_->}}catch(failure: SupabaseApi.ApiFailure){if(failure.status!=409)throw failure; if(!Arrays.equals(privatePhotoBytes(auth,path),bytes))throw failure}
}
