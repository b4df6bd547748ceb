package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LakeButtonLabel(lake: Lake) {
    Text(lake.name)
}
