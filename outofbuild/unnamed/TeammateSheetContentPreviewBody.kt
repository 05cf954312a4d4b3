/*
 * Builds a fixed TeamPresenceUiState for previewing TeammateSheetContent. It holds a title, one H1
 * body line and the facepile avatar type. It also holds three initials-only avatars, two empty
 * lists and a final false flag.
 */
package unnamed

import androidx.compose.runtime.Composable
import io.intercom.android.sdk.m5.components.avatar.AvatarWrapper
import io.intercom.android.sdk.m5.conversation.states.TeamPresenceUiState
import io.intercom.android.sdk.models.Avatar
import io.intercom.android.sdk.models.Header
import io.intercom.android.sdk.models.OpenMessengerResponse

@Composable
internal fun TeammateSheetContentPreviewBody() {
    // The state is built from positional arguments, so their order must match
    // TeamPresenceUiState's constructor.
    TeammateSheetContent(
        uiState = TeamPresenceUiState(
            "Title",
            listOf(Header.Expanded.Body(Header.Expanded.Style.H1, "Body 1")),
            OpenMessengerResponse.AvatarType.FACEPILE,
            listOf(
                AvatarWrapper(Avatar.Builder().withInitials("A").build(), false),
                AvatarWrapper(Avatar.Builder().withInitials("B").build(), false),
                AvatarWrapper(Avatar.Builder().withInitials("C").build(), false)
            ),
            listOf(),
            listOf(),
            false
        )
    )
}
