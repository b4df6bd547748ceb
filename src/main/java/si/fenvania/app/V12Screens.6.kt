/*
 * Renders an admin screen whose tabs include users, release, ads and locations. Its data live in
 * state holders, each kept both as a State object passed to helper composables and as a delegated
 * variable read here. Each tab change runs one load pass that fetches admin data, the global flags
 * and, on the locations tab, waters and saved coordinates, then hands the holders to
 * v12AdminReload for the tab's own data. Edits count as dirty against list snapshots taken after a
 * load. Closing goes through exitDecision134, whose continuation discards pending edits before
 * running the requested action.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONObject

/**
 * The opt-in is needed because TopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun V12AdminScreen(service:SupabaseApi, context:Context, token:String, onClose:()->Unit){
    // Every service call sends this same bearer header, and the coroutine scope is handed to the
    // item composables for work started from clicks.
    val auth="Bearer $token"; val scope=rememberCoroutineScope()
    // Each value keeps its MutableState object next to a delegated var, so other composables can
    // write into the holder while this function reads the same value; the screen opens on the
    // users tab.
    val tabState=remember{mutableStateOf("Uporabniki")}; var tab by tabState; val usersState=remember{mutableStateOf(JsonArray())}; var users by usersState; val adminDataState=remember{mutableStateOf(JsonObject())}; var adminData by adminDataState; val statusState=remember{mutableStateOf("")}; var status by statusState
    // busy starts true, so the back button and back handler do nothing until the first load pass
    // finishes; offset is the users paging offset sent along with search.
    val busyState=remember{mutableStateOf(true)}; var busy by busyState; val searchState=remember{mutableStateOf("")}; var search by searchState; val offsetState=remember{mutableIntStateOf(0)}; var offset by offsetState
    // Catalog URLs of flowing waters; these are excluded from location editing.
    val seededLocationIds = remember(context){ JSONObject(context.assets.open("catalog.json").bufferedReader().use{it.readText()}).getJSONArray("waters").let{a->(0 until a.length()).map{a.getJSONObject(it)}.filter{it.optString("type")=="tekoča"}.map{it.getString("url")}.toSet()} }
    // locationWaters has no separate holder here because only the load pass in this function
    // assigns it.
    val requireConfirmsState=remember{mutableStateOf(false)}; var requireConfirms by requireConfirmsState; val adIdState=remember{mutableStateOf("")}; var adId by adIdState; val allAdsDisabledState=remember{mutableStateOf(false)}; var allAdsDisabled by allAdsDisabledState; val testNoticeState=remember{mutableStateOf(true)}; var testNotice by testNoticeState; val locationSearchState=remember{mutableStateOf("")}; var locationSearch by locationSearchState; var locationWaters by remember{mutableStateOf<List<Lake>>(emptyList())}; val locationRowsState=remember{mutableStateOf(JsonArray())}; var locationRows by locationRowsState
    // adPhoto stays null until an image is picked; its string form, or "" when null, is part of
    // the ad snapshot.
    val adPhotoState=remember{mutableStateOf<Uri?>(null)}; var adPhoto by adPhotoState; val adPathState=remember{mutableStateOf("")}; var adPath by adPathState; val adEnabledState=remember{mutableStateOf(false)}; var adEnabled by adEnabledState; val adUrlState=remember{mutableStateOf("")}; var adUrl by adUrlState; val adLabelState=remember{mutableStateOf("")}; var adLabel by adLabelState; val releaseState=remember{mutableStateOf(JsonObject())}; var release by releaseState
    // Release fields, the numeric version codes included, are held as strings so they can be
    // edited as text and compared in snapshots.
    val versionState=remember{mutableStateOf("")}; var version by versionState; val codeState=remember{mutableStateOf("")}; var code by codeState; val minCodeState=remember{mutableStateOf("")}; var minCode by minCodeState; val apkUrlState=remember{mutableStateOf("")}; var apkUrl by apkUrlState; val checksumState=remember{mutableStateOf("")}; var checksum by checksumState; val notesState=remember{mutableStateOf("")}; var notes by notesState
    // Baselines stay empty until the first reload, so a form is never dirty before its data
    // arrives.
    val adBaseline134State=remember{mutableStateOf<List<String>>(emptyList())}; var adBaseline134 by adBaseline134State; val releaseBaseline134State=remember{mutableStateOf<List<String>>(emptyList())}; var releaseBaseline134 by releaseBaseline134State; val coordinateDrafts134=remember{mutableStateMapOf<String,String>()}; val reviewCover134=remember{mutableStateMapOf<String,Boolean>()}
    // Six strings in a fixed order, so list equality with the baseline catches any edit; for
    // example, switching enabled from false to true changes the third entry from "false" to
    // "true".
    fun adSnapshot134()=listOf(adId,adPath,adEnabled.toString(),adUrl,adLabel,adPhoto?.toString().orEmpty())
    // Same scheme for the release form, compared element by element with releaseBaseline134.
    fun releaseSnapshot134()=listOf(version,code,minCode,apkUrl,checksum,notes)
    // Copies the current tab's data into the form fields, then records a baseline so a freshly
    // loaded form is clean; the ad branch reads the already loaded adminData, and the locations
    // tab has no branch.
    suspend fun reload(){
        when(tab){
            "Uporabniki"->users=service.v12(auth,"users",mapOf("search" to search,"offset" to offset)).asJsonArray
            "Izdaja"->{release=service.v12(auth,"release").asJsonObject;version=str(release,"version");code=str(release,"version_code");minCode=str(release,"min_version_code");apkUrl=str(release,"apk_url");checksum=str(release,"sha256");notes=str(release,"notes");releaseBaseline134=releaseSnapshot134()}
            "Oglasi"->{val ad=adminData.getAsJsonObject("ad")?:JsonObject();adId=str(ad,"id");adPath=str(ad,"image_path");adEnabled=flag(ad,"enabled");adUrl=str(ad,"url");adLabel=str(ad,"label");adPhoto=null;adBaseline134=adSnapshot134()}
        }
    }
    // Keyed on tab, so each tab switch cancels any running pass and starts a new load.
    LaunchedEffect(tab){
        busy=true
        try{
            // Admin data is refetched on every pass, whichever tab is open.
            adminData=service.v12(auth,"admin_data").asJsonObject
            val controls=adminData.getAsJsonObject("controls")
            // A missing controls object throws here, which skips the remaining loads and the reload
            // for this pass.
            allAdsDisabled=flag(controls!!,"all_ads_disabled"); testNotice=flag(controls,"test_notice")
            // The confirmation requirement comes from a separate config call, not from adminData.
            requireConfirms=flag(service.v1221(auth,"config").asJsonObject,"require_catch_confirmations")
            // Waters and saved locations load only on the locations tab; elsewhere they keep their
            // values from the last visit.
            if(tab=="Lokacije"){ locationWaters=service.lakes(auth); locationRows=service.v12(auth,"locations").asJsonArray }
            // Loads the open tab's data into the shared state holders.
            v12AdminReload(service, auth, tabState, searchState, offsetState, usersState, releaseState, versionState, codeState, minCodeState, apkUrlState, checksumState, notesState, releaseBaseline134State, adminDataState, adIdState, adPathState, adEnabledState, adUrlState, adLabelState, adPhotoState, adBaseline134State)
        }catch(e:Exception){ status=e.message ?: "" }finally{ busy=false }
    }
    // Waters whose catalog URL is in the seeded set are dropped here, so they never get a card.
    val allowedLocationWaters=locationWaters.filter{it.catalog_url !in seededLocationIds}
    // Matching ignores case, and an empty search keeps every allowed water.
    val locationMatches=allowedLocationWaters.filter{it.name.contains(locationSearch,ignoreCase=true)}
    // Dirty checks compare each draft with "lat,lng" built from the saved row; a row with 46.05
    // and 14.5 gives "46.05,14.5", so an identical draft is clean. A water without a saved row is
    // clean only while its draft is empty; on duplicate URLs the later row wins.
    val savedLocations=remember(locationRows){ locationRows.map{it.asJsonObject}.associateBy{str(it,"catalog_url")} }
    // Unsaved changes: edited ad or release form, pending review toggles, or coordinate drafts that differ from the saved location.
    val dirty134=(tab=="Oglasi"&&adBaseline134.isNotEmpty()&&adSnapshot134()!=adBaseline134)||
        (tab=="Izdaja"&&releaseBaseline134.isNotEmpty()&&releaseSnapshot134()!=releaseBaseline134)||
        reviewCover134.any{it.value}||
        coordinateDrafts134.any{(url,draft)->draft!=(savedLocations[url]?.let{"${str(it,"latitude")},${str(it,"longitude")}"} ?: "")}
    // exitDecision134 gets the dirty flag and whether leaving is allowed. The continuation clears
    // drafts and review toggles and resets both baselines to the current snapshots, so dirty134
    // reads false, before it runs the requested action.
    val leave134=exitDecision134(dirty134, enabled=!busy){ next:()->Unit ->
        coordinateDrafts134.clear(); reviewCover134.clear()
        adBaseline134=adSnapshot134(); releaseBaseline134=releaseSnapshot134()
        next()
    }
    // The top bar button and system back both close through this same check.
    val close134={ leave134(onClose) }
    // The handler intercepts back even while busy, so back does nothing during a load instead of
    // leaving the screen.
    BackHandler{ if(!busy) close134() }
    Scaffold(topBar={
        TopAppBar(title={Text(tr("Admin"))}, navigationIcon={ IconButton(onClick=close134, enabled=!busy){ Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription=null) } })
    }){ padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize().padding(16.dp), verticalArrangement=Arrangement.spacedBy(14.dp)){
            item{ Text(tr("Admin")) }
            // AdminItemContent returns a function of the item scope, called here with this; it
            // receives leave134 and the shared holders.
            item{ AdminItemContent(leave134, busyState, tabState, statusState, scope, service, auth, allAdsDisabledState, testNoticeState, requireConfirmsState, context, locationMatches, allowedLocationWaters, searchState, offsetState, usersState, releaseState, versionState, codeState, minCodeState, apkUrlState, checksumState, notesState, releaseBaseline134State, adminDataState, adIdState, adPathState, adEnabledState, adUrlState, adLabelState, adPhotoState, adBaseline134State, reviewCover134, locationSearchState)(this) }
            // Location cards are lazy items keyed by water id, so each card keeps its identity
            // when the filtered list changes.
            if(tab=="Lokacije"){
                // Each water's card shows its draft or saved "lat,lng" text and saves it as the shared location.
                items(locationMatches.size, key={locationMatches[it].id}){ index ->
                    LakeItemContent(locationMatches, savedLocations, coordinateDrafts134, scope, service, auth, busyState, locationRowsState, statusState)(this, index)
                }
            }
        }
    }
}
