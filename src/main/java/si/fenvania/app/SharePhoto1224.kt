/*
 * Shows a share button that downloads a stored photo through a signed URL, caches a processed JPEG
 * copy and opens the system share chooser for it. On click, sharePhotoBytes1224 fetches the bytes
 * off the main thread, then sharePhotoIntent1224 wraps the cached file in an ACTION_SEND intent.
 * The busy state disables the button while work runs, and status holds an error message until a
 * later share succeeds.
 */
package si.fenvania.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

@Composable
fun SharePhoto1224(service: SupabaseApi,auth:String?,path:String,bucket:String="fish-photos"){
    val context=LocalContext.current
    val scope=rememberCoroutineScope()
    val busy=remember{mutableStateOf(false)}
    val status=remember{mutableStateOf("")}
    TextButton(
        onClick={
            scope.launch{
                busy.value=true
                try{
                    // Only the finished File returns to the UI coroutine, so the chooser is
                    // started outside the IO dispatcher.
                    val cached=withContext(Dispatchers.IO){
                        val bytes=sharePhotoBytes1224(service,auth,path,bucket)
                        val dir=File(context.cacheDir,"rd-share1224")
                        dir.mkdirs()
                        // Drop shared copies older than one day
                        dir.listFiles()?.filter{System.currentTimeMillis()-it.lastModified()>86_400_000L}?.forEach{it.delete()}
                        // The name is a digest of "bucket:path", so sharing the same photo again
                        // overwrites one file; prune is then given a 16 MiB (16,777,216 byte) cap.
                        File(dir,"${DiskCache1224.digest("$bucket:$path")}.jpg").also{file->
                            file.writeBytes(privateShareJpeg134(bytes))
                            DiskCache1224.prune(dir,16L*1024*1024)
                        }
                    }
                    context.startActivity(Intent.createChooser(sharePhotoIntent1224(context,cached),tr("Deli fotografijo")))
                    status.value=""
                }catch(error:Exception){
                    status.value="Fotografije ni mogoče deliti. Poskusi znova."
                }finally{
                    busy.value=false
                }
            }
        },
        enabled=!busy.value
    ){
        Text(tr(if(busy.value) "Pripravljam fotografijo …" else "Deli fotografijo"))
    }
    if(status.value.isNotBlank()) Text(tr(status.value))
}

internal fun sharePhotoIntent1224(context:Context,file:File):Intent{
    // The authority must match a declared FileProvider covering the cache folder, or getUriForFile
    // throws and the click ends in the error status.
    val uri=FileProvider.getUriForFile(context,"${context.packageName}.files",file)
    return Intent(Intent.ACTION_SEND).apply{
        type="image/jpeg"
        putExtra(Intent.EXTRA_STREAM,uri)
        clipData=ClipData.newUri(context.contentResolver,tr("Fotografija ulova"),uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

internal suspend fun sharePhotoBytes1224(service:SupabaseApi,auth:String?,path:String,bucket:String):ByteArray{
    val signed=service.sharedPhotoUrl(auth,path,bucket)
    return withContext(Dispatchers.IO){
        OkHttpClient.Builder()
            .callTimeout(20,TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
            .newCall(Request.Builder().url(signed).build())
            .execute()
            .use{response->
                check(response.isSuccessful)
                // 4 shl 20 is 4,194,304 bytes, the limit given to readLimited; a missing body
                // throws through error.
                response.body?.byteStream()?.use{it.readLimited(4 shl 20)} ?: error("Fotografija ni dosegljiva")
            }
    }
}
