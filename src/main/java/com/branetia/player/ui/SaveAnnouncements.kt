package com.branetia.player.ui

import android.content.Context
import com.branetia.player.ui.data.Announcement
import com.branetia.player.ui.data.RemoteHomeStore

private fun saveAnnouncements(context: Context, anns: List<Announcement>) {
    // The second list is always empty here; only announcements come from the caller.
    RemoteHomeStore.save(context, anns, emptyList())
}
