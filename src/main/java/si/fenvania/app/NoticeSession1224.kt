/*
 * Keeps one process-wide signed-in SupabaseApi with its bearer header, rebuilding it from a
 * remembered email and refresh token when none is active. restore and service rebuild under one
 * mutex and note the generation first. They publish the client, and persist rotated refresh
 * tokens, only if clear has not bumped that generation since.
 */
package si.fenvania.app

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object NoticeSession1224{
    data class Restored(val email:String,val service:SupabaseApi,val token:Token)
    private val restoreLock=Mutex()
    private val lifecycleLock=Any()
    /**
     * Holds the client with its header in the form "Bearer <access>"; restore strips the prefix
     * back into a Token.
     */
    @Volatile private var active:Pair<SupabaseApi,String>?=null
    // Bumped on clear so that restores and token rotations started earlier are discarded
    @Volatile private var generation=0L
    fun activate(api:SupabaseApi,auth:String){
        synchronized(lifecycleLock){active=api to auth}
    }
    fun clear(){
        synchronized(lifecycleLock){
            generation++
            active=null
        }
    }
    private fun rotated(epoch:Long,saved:RememberedSession,email:String,refresh:String){
        // Skipped once clear has run, so a rotation finishing after sign-out does not save the
        // refresh token again.
        synchronized(lifecycleLock){if(generation==epoch)saved.save(email,refresh)}
    }
    private fun retain(epoch:Long,api:SupabaseApi,auth:String):Boolean{
        synchronized(lifecycleLock){
            if(generation!=epoch)return false
            active=api to auth
            return true
        }
    }
    suspend fun restore(c:Context):Restored?{
        restoreLock.withLock{
            val epoch=generation
            val saved=RememberedSession(c)
            val remembered=saved.read()?:return null
            val shared=active
            // Reuses the shared client without refreshing; this Token carries only the access
            // string.
            if(shared!=null)return Restored(remembered.first,shared.first,Token(shared.second.removePrefix("Bearer ")))
            saved.enable()
            val api=SupabaseApi()
            api.rememberRotation{rotated(epoch,saved,remembered.first,it)}
            val token=api.restore(remembered.second)
            val access=token.access_token
            return if(access==null||!retain(epoch,api,"Bearer $access"))null else Restored(remembered.first,api,token)
        }
    }
    suspend fun service(c:Context):Pair<SupabaseApi,String>?{
        // Lock-free fast path; checked again inside the lock because a waiting caller may find
        // another one already published.
        active?.let{return it}
        restoreLock.withLock{
            active?.let{return it}
            val epoch=generation
            val saved=RememberedSession(c)
            val remembered=saved.read()?:return null
            saved.enable()
            val api=SupabaseApi()
            api.rememberRotation{rotated(epoch,saved,remembered.first,it)}
            val token=api.restore(remembered.second)
            val actual="Bearer ${token.access_token}"
            // A missing access token or a clear during the refresh returns null and leaves the new
            // client unpublished.
            if(token.access_token==null||!retain(epoch,api,actual))return null
            return api to actual
        }
    }
}
