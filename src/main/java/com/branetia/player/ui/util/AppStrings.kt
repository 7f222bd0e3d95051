package com.branetia.player.ui.util

/** Localized UI string table; [isArabic] marks the Arabic variant. */
data class AppStrings(
    val home: String,
    val live: String,
    val movies: String,
    val series: String,
    val matches: String,
    val continueWatching: String,
    val recentlyAdded: String,
    val viewAll: String,
    val search: String,
    val refresh: String,
    val refreshing: String,
    val messages: String,
    val settings: String,
    val back: String,
    val exitTitle: String,
    val exitYes: String,
    val exitNo: String,
    val sports: String,
    val favorites: String,
    val report: String,
    val speedTest: String,
    val play: String,
    val resume: String,
    val playAgain: String,
    val trailer: String,
    val overview: String,
    val cast: String,
    val rating: String,
    val ageRating: String,
    val subscription: String,
    val daysRemaining: String,
    val expiresSoonTitle: String,
    val expiresSoonBody: String,
    val expiredTitle: String,
    val expiredBody: String,
    val renewNow: String,
    val later: String,
    val featuredLatest: String,
    val details: String,
    val isArabic: Boolean,
)

// Folds hamza/alef-maqsura variants, drops harakat and tatweel, and collapses whitespace.
fun normalizeArabicSearch(value: String): String {
    // Lowercasing first lets Latin text match case-insensitively, while Arabic letters have no
    // case and pass through unchanged.
    val lowercase = value.lowercase()
    val builder = StringBuilder(lowercase.length)
    var pendingSpace = false

    lowercase.forEach { rawChar ->
        val normalizedChar = when (rawChar) {
            'أ', 'إ', 'آ' -> 'ا'
            'ؤ' -> 'و'
            'ئ', 'ى' -> 'ي'
            else -> rawChar
        }

        // Skipped marks leave pendingSpace untouched, so whitespace on either side of them still
        // collapses to a single space.
        if (normalizedChar in "\u064e\u064b\u064f\u064c\u0650\u064d\u0652\u0651\u0640") return@forEach

        when (normalizedChar) {
            ' ', '\t', '\n', '\r', '\u000B', '\u000C' -> {
                // Whitespace before the first kept character is ignored. A run of any length
                // becomes one space, written only before the next kept character, so " أَحمد \t
                // علي " yields "احمد علي".
                pendingSpace = builder.isNotEmpty()
            }
            else -> {
                if (pendingSpace) builder.append(' ')
                pendingSpace = false
                builder.append(normalizedChar)
            }
        }
    }

    return builder.toString().trim()
}

fun strings(language: AppLanguage, systemArabic: Boolean): AppStrings {
    val ar = language == AppLanguage.ARABIC || (language == AppLanguage.AUTO && systemArabic)
    // Both branches pass the same positional list, so a new entry must go in the same slot in
    // each.
    return if (ar) AppStrings(
        "الرئيسية", "القنوات", "الأفلام", "المسلسلات", "المباريات",
        "متابعة المشاهدة", "آخر الإضافات", "إظهار الكل", "بحث", "تحديث", "جاري التحديث", "الرسائل", "الإعدادات", "رجوع",
        "هل تريد الخروج من Gold App KW؟", "نعم، خروج", "لا",
        "رياضة", "المفضلة", "إبلاغ", "اختبار السرعة", "تشغيل", "متابعة", "تشغيل من البداية", "التريلر",
        "الملخص", "أهم الممثلين", "التقييم", "التصنيف العمري", "الاشتراك", "يوم متبقي",
        "اشتراكك على وشك الانتهاء", "جدّد الآن لتجنب توقف الخدمة.", "انتهى الاشتراك",
        "استخدم الباركود أو الموقع للتجديد ثم حدّث قائمة التشغيل.", "التجديد", "لاحقًا", "أحدث الإضافات", "التفاصيل",
        true
    ) else AppStrings(
        "Home", "Live TV", "Movies", "Series", "Matches",
        "Continue Watching", "Recently Added", "View All", "Search", "Refresh", "Refreshing", "Messages", "Settings", "Back",
        "Exit Gold App KW?", "Yes, exit", "No",
        "Sports", "Favorites", "Report", "Speed Test", "Play", "Resume", "Play Again", "Trailer",
        "Overview", "Top Cast", "Rating", "Age Rating", "Subscription", "days left",
        "Your subscription is ending soon", "Renew now to avoid interruption.", "Subscription expired",
        "Use the QR code or website to renew, then refresh the playlist.", "Renew", "Later",
        "Latest additions", "Details", false
    )
}
