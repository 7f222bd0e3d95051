package com.branetia.player.ui.data

/**
 * A process-global current-profile id used to namespace per-user store keys, composed with
 * [SourceScope] so keys stay isolated across profiles and across sources.
 *
 * Unknown ids fall back to [DEFAULT_ID], so keys written before any profile is active get a stable
 * `p1@@<source>::` prefix. Legacy un-profiled source-scoped keys can be re-keyed under `p1@@`
 * with [migrateLegacySourceScoped].
 */
object ProfileScope {
    /**
     * isProfileScoped only recognises ids shaped like this one, a 'p' plus one character before
     * "@@".
     */
    const val DEFAULT_ID = "p1"

    /**
     * Volatile, so a profile set on one thread is seen by readers on others. scoped() reads this
     * and SourceScope separately, without a lock.
     */
    @Volatile
    private var key: String = DEFAULT_ID

    fun set(profileId: String) {
        // An unknown id resets to DEFAULT_ID instead of keeping the previous profile.
        key = if (profileId in UserProfileStore.VALID_IDS) profileId else DEFAULT_ID
    }

    fun current(): String = key

    /** Namespace an item/series id by current profile + current source. */
    fun scoped(mediaId: String): String = "${current()}@@${SourceScope.current()}::$mediaId"

    /** Prefix shared by every key for the current profile + source. */
    fun prefix(): String = "${current()}@@${SourceScope.current()}::"

    /** Profile + source only, no trailing `::`. */
    fun sourceKey(): String = "${current()}@@${SourceScope.current()}"

    /** Whether an id already carries the profile prefix (`p<n>@@`). */
    fun isProfileScoped(value: String): Boolean =
        value.length > 4 && value[0] == 'p' && value[2] == '@' && value[3] == '@'

    /**
     * Convert a legacy source-scoped key (`<source>::<id>` with no profile prefix) into a
     * profile-scoped key under [DEFAULT_ID]. Keys that are already profile-scoped are returned
     * unchanged (idempotent).
     */
    fun migrateLegacySourceScoped(value: String): String =
        if (isProfileScoped(value)) value else "$DEFAULT_ID@@$value"
}
