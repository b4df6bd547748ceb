/*
 * Picks one screen per composition from shared state flags, with Onboarding122 composed ahead of
 * whichever screen is chosen. The class is a composable function object. It reads and writes the
 * caller's MutableState holders through delegated properties, so any callback that flips a flag
 * makes the next recomposition switch screens. Saving admin settings and logging out both run as
 * coroutines on the supplied scope. Those coroutines receive the holders themselves, so their
 * results land in the same state the caller observes. Token must be non-null for the V12 admin,
 * admin settings and map branches, and api for the latter two, since all of these assert with !!.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Main content of V1App: switches between account settings, the admin screens and the map home.
internal class V1App19(
    private val showAccountDelegate: MutableState<Boolean>,
    private val showAdminDelegate: MutableState<Boolean>,
    private val showV12AdminDelegate: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val emailDelegate: MutableState<String>,
    private val adminDelegate: MutableState<Boolean>,
    private val directDelegate: MutableState<SupabaseApi>,
    private val tokenDelegate: MutableState<String?>,
    private val settingsDelegate: MutableState<RuntimeSettings>,
    private val busyDelegate: MutableState<Boolean>,
    private val adminStatusDelegate: MutableState<String>,
    private val apiDelegate: MutableState<Api?>,
    private val openAdmin: () -> Unit,
    private val notificationWater: Pair<String, Long>,
    private val savedSession: RememberedSession,
    private val logoutBusy134Delegate: MutableState<Boolean>,
    private val logoutWarning134Delegate: MutableState<Boolean>,
    private val passwordDelegate: MutableState<String>,
    private val legalAcceptedDelegate: MutableState<Boolean>,
    private val statusDelegate: MutableState<String>,
) : @Composable (() -> Unit) {
    /**
     * Assigning to a var here writes straight into the caller's MutableState, which recomposes
     * every reader of that holder, not just this class.
     */
    private var showAccount by showAccountDelegate
    private var showAdmin by showAdminDelegate
    private var showV12Admin by showV12AdminDelegate
    /**
     * These four are read-only here; they change only through the holders handed to
     * saveAdminSettings or the logout helper.
     */
    private val email by emailDelegate
    private val isAdmin by adminDelegate
    private val direct by directDelegate
    private val token by tokenDelegate
    private var settings by settingsDelegate
    private var busy by busyDelegate
    private var adminStatus by adminStatusDelegate
    private var api by apiDelegate

    @Composable
    override fun invoke() {
        // It sits outside the if-chain, so it is composed alongside every branch.
        Onboarding122(email, isAdmin = isAdmin)

        // Branch order is the priority: with showAccount and showAdmin both true, account settings
        // wins.
        if (showAccount) {
            AccountSettingsScreen(
                service = direct,
                auth = "Bearer $token",
                onAdmin = if (isAdmin) {
                    // Remember keyed on the holders returns the same lambda on each recomposition
                    // until a different holder is passed in.
                    remember(showAccountDelegate, showAdminDelegate) {
                        {
                            // Clearing showAccount matters because it is checked first; leaving it
                            // true would keep account settings on screen even with showAdmin set.
                            showAccount = false
                            showAdmin = true
                        }
                    }
                } else null,
                onClose = remember(showAccountDelegate, showAdminDelegate, showV12AdminDelegate) {
                    {
                        // All three flags are reset so the map home shows no matter which admin
                        // screen led here.
                        showAccount = false
                        showAdmin = false
                        showV12Admin = false
                    }
                },
            )
        } else if (isAdmin && showV12Admin) {
            // This is checked before admin settings. onOpenV12Admin sets showV12Admin while
            // showAdmin stays true, so this branch wins. Closing it clears only showV12Admin,
            // which drops back to admin settings.
            V12AdminScreen(
                service = direct,
                context = context,
                token = token!!,
                onClose = remember(showV12AdminDelegate) { { showV12Admin = false } },
            )
        } else if (isAdmin && showAdmin) {
            // Current settings, busy and status are read on each recomposition, so a running save
            // shows its progress here.
            AdminSettingsScreen(
                initialSettings = settings,
                busy = busy,
                status = adminStatus,
                service = direct,
                token = token!!,
                api = api!!,
                onClose = remember(showAdminDelegate) { { showAdmin = false } },
                onOpenV12Admin = remember(showV12AdminDelegate) { { showV12Admin = true } },
                // Tests the home server before switching to it; the map Api is rebuilt from the saved settings.
                onSave = remember(scope) {
                    { next: RuntimeSettings ->
                        scope.launch { saveAdminSettings(next, busyDelegate, adminStatusDelegate, directDelegate, tokenDelegate, settingsDelegate, apiDelegate) }
                    }
                },
            )
        } else {
            // Shown whenever no settings or admin flag selects another screen, including for
            // non-admins whose admin flags are set.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // weight(1f) gives the map all height left after V12Ad is measured, keeping V12Ad
                // pinned below it.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    MapHome(
                        api = api!!,
                        context = context,
                        token = token!!,
                        runtime = settings,
                        supabaseApi = direct,
                        userEmail = email,
                        onOpenAccount = remember(showAccountDelegate) {
                            {
                                // Only this flag is set; the account screen's onClose resets the
                                // admin flags as well.
                                showAccount = true
                            }
                        },
                        selectWaterRequest = notificationWater,
                        onAdmin = openAdmin.takeIf { isAdmin },
                        logout = remember(scope, context, savedSession, showAdminDelegate) {
                            {
                                // The helper gets the state holders rather than their current
                                // values, so it can write to them when logout runs, after this
                                // lambda was created.
                                v1AppLogoutSession(
                                    scope = scope,
                                    logoutBusy134Delegate = logoutBusy134Delegate,
                                    directDelegate = directDelegate,
                                    tokenDelegate = tokenDelegate,
                                    context = context,
                                    logoutWarning134Delegate = logoutWarning134Delegate,
                                    savedSession = savedSession,
                                    emailDelegate = emailDelegate,
                                    apiDelegate = apiDelegate,
                                    passwordDelegate = passwordDelegate,
                                    adminDelegate = adminDelegate,
                                    showAdminDelegate = showAdminDelegate,
                                    legalAcceptedDelegate = legalAcceptedDelegate,
                                    statusDelegate = statusDelegate,
                                )
                            }
                        },
                    )
                }

                // Built with the same "Bearer" header as the account screen, from the token as it
                // is at this recomposition.
                V12Ad(direct, "Bearer $token")
            }
        }
    }
}
