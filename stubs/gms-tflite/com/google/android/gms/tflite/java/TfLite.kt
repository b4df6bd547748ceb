// Stand-in for the Play services TFLite runtime (com.google.android.gms:play-services-tflite-java), which Maven
// Central does not serve. A main source root (see pom.xml) because AiEmbedding is main code. Only what AiEmbedding
// calls: initialize, which succeeds at once since there is nothing to load.
package com.google.android.gms.tflite.java

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object TfLite {
    @JvmStatic
    fun initialize(context: Context): Task<Void?> = Tasks.forResult(null)
}
