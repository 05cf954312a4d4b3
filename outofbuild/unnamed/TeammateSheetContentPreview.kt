/*
 * Shows a Compose preview that places the sample teammate sheet body inside a Surface.
 */
package unnamed

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
private fun TeammateSheetContentPreview() {
    Surface {
        TeammateSheetContentPreviewBody()
    }
}
