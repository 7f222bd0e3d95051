/*
 * Holds a fixed, in-memory demo catalogue and answers the UI's queries against it. The content
 * list is the single source for every item lookup, filter and search. Categories are built per
 * content type from a Favorites entry plus the gold and server lists declared here. Items link to
 * categories in two ways: by their serverCategoryId, and by membership in their goldCategoryIds
 * set. A category id must match one of those for items to appear under it.
 */
package com.branetia.player.ui.data

import com.branetia.player.ui.util.normalizeArabicSearch

/**
 * Demo-only content. All playback uses public test streams.
 */
object DemoRepository {

    // One open, stable test stream is shared by every demo item.
    const val DEMO_HLS = "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8"

    /**
     * Each item in content names one of these ids as its server category, and contentFor matches
     * on that id together with the type.
     */
    private val serverCategories = listOf(
        ContentCategory("live_sports", "Sports", ContentType.CHANNEL, CategorySource.SERVER),
        ContentCategory("live_news", "News", ContentType.CHANNEL, CategorySource.SERVER),
        ContentCategory("live_arabic", "Arabic", ContentType.CHANNEL, CategorySource.SERVER),
        ContentCategory("movie_action", "Action", ContentType.MOVIE, CategorySource.SERVER),
        ContentCategory("movie_drama", "Drama", ContentType.MOVIE, CategorySource.SERVER),
        ContentCategory("movie_arabic", "Arabic Movies", ContentType.MOVIE, CategorySource.SERVER),
        ContentCategory("series_drama", "Drama Series", ContentType.SERIES, CategorySource.SERVER),
        ContentCategory("series_arabic", "Arabic Series", ContentType.SERIES, CategorySource.SERVER),
    )

    /**
     * contentFor looks these ids up in each item's goldCategoryIds set, so one item can be listed
     * under several gold categories. For example, ch1 sits in both gold_matches and gold_4k.
     */
    private val goldCategories = listOf(
        ContentCategory("gold_4k", "Gold 4K", ContentType.CHANNEL, CategorySource.GOLD),
        ContentCategory("gold_matches", "قنوات المباريات", ContentType.CHANNEL, CategorySource.GOLD),
        ContentCategory("gold_new_movies", "جديد هذا الأسبوع", ContentType.MOVIE, CategorySource.GOLD),
        ContentCategory("gold_family", "Gold Family", ContentType.MOVIE, CategorySource.GOLD),
        ContentCategory("gold_top_series", "الأكثر متابعة", ContentType.SERIES, CategorySource.GOLD),
    )

    /**
     * The two cast lists are shared across items. mv2 and sr2 use them reversed, so their cast
     * order differs from the others.
     */
    private val movieCast = listOf(
        CastMember("Alex Morgan", "Lead", "https://i.pravatar.cc/300?img=12"),
        CastMember("Maya Reed", "Nora", "https://i.pravatar.cc/300?img=47"),
        CastMember("Omar Lane", "Karim", "https://i.pravatar.cc/300?img=68"),
        CastMember("Lena Hart", "Mira", "https://i.pravatar.cc/300?img=32")
    )

    private val seriesCast = listOf(
        CastMember("Noah King", "Adam", "https://i.pravatar.cc/300?img=11"),
        CastMember("Sara Miles", "Leah", "https://i.pravatar.cc/300?img=49"),
        CastMember("Ryan Cole", "Sam", "https://i.pravatar.cc/300?img=13"),
        CastMember("Dana Noor", "Mariam", "https://i.pravatar.cc/300?img=44")
    )

    /**
     * Every filter below walks this list, so results keep this order. mv3 and sr3 pass no progress
     * value and take the constructor default, which decides whether continueWatching lists them.
     * sr3 also passes no gold set, so it appears only under series_arabic and Favorites.
     */
    val content: List<MediaContent> = listOf(
        // Live channels
        MediaContent("ch1", "Gold Sports 1", ContentType.CHANNEL, "live_sports",
            setOf("gold_matches", "gold_4k"), "1080p • 50fps", 0f, isFavorite = true,
            streamUrls = listOf(DEMO_HLS)),
        MediaContent("ch2", "Gold Sports 2", ContentType.CHANNEL, "live_sports",
            setOf("gold_matches"), "1080p", 0f, isFavorite = true,
            streamUrls = listOf(DEMO_HLS)),
        MediaContent("ch3", "Arabic News", ContentType.CHANNEL, "live_news",
            emptySet(), "720p", 0f, isFavorite = true,
            streamUrls = listOf(DEMO_HLS)),
        MediaContent("ch4", "Kuwait Channel", ContentType.CHANNEL, "live_arabic",
            emptySet(), "1080p", 0f, isFavorite = false,
            streamUrls = listOf(DEMO_HLS)),

        // Movies (rich metadata; trailerUrl set)
        MediaContent(
            "mv1", "The Golden Journey", ContentType.MOVIE, "movie_action",
            setOf("gold_new_movies"), "Action • 2h 04m", 0.42f, isFavorite = true,
            streamUrls = listOf(DEMO_HLS),
            overview = "A determined traveler crosses a changing city to protect the people closest to him, discovering that the hardest part of the journey is deciding what is worth returning for.",
            rating = 8.4, ratingSource = "IMDb", ageRating = "16+",
            genres = listOf("Action", "Drama"), year = 2026,
            durationMinutes = 124, trailerUrl = "https://www.youtube.com/watch?v=aqz-KE-bpKQ",
            cast = movieCast, posterUrl = "https://picsum.photos/seed/goldmv1/600/900"
        ),
        MediaContent(
            "mv2", "City of Light", ContentType.MOVIE, "movie_drama",
            setOf("gold_new_movies"), "Drama • 1h 48m", 0.18f, isFavorite = true, streamUrls = listOf(DEMO_HLS),
            overview = "Two families are brought together by an unexpected event that forces them to reconsider old choices and new possibilities.",
            rating = 7.7, ratingSource = "IMDb", ageRating = "13+",
            genres = listOf("Drama"), year = 2025,
            durationMinutes = 108, trailerUrl = "https://www.youtube.com/watch?v=aqz-KE-bpKQ",
            cast = movieCast.reversed(), posterUrl = "https://picsum.photos/seed/goldmv2/600/900"
        ),
        MediaContent(
            "mv3", "ليلة ذهبية", ContentType.MOVIE, "movie_arabic",
            setOf("gold_family"), "عربي • 1h 55m", isFavorite = true, streamUrls = listOf(DEMO_HLS),
            overview = "في ليلة واحدة تتقاطع حكايات عدة شخصيات، وتتحول مصادفة بسيطة إلى سلسلة من القرارات التي تغيّر حياتهم.",
            rating = 8.0, ratingSource = "TMDB", ageRating = "12+",
            genres = listOf("دراما", "عائلي"), year = 2026,
            durationMinutes = 115, trailerUrl = "https://www.youtube.com/watch?v=aqz-KE-bpKQ",
            cast = movieCast, posterUrl = "https://picsum.photos/seed/goldmv3/600/900"
        ),

        // Series (S/E hierarchy + details; rich metadata)
        MediaContent("sr1", "City Nights", ContentType.SERIES, "series_drama",
            setOf("gold_top_series"), "S2 E4", 0.62f, isFavorite = true,
            streamUrls = listOf(DEMO_HLS),
            season = 2, episode = 4,
            overview = "An ensemble drama following friends, rivals and families whose lives overlap after dark in a fast-moving city.",
            rating = 8.8, ratingSource = "IMDb", ageRating = "16+",
            genres = listOf("Drama", "Crime"), year = 2026,
            durationMinutes = 52, trailerUrl = "https://www.youtube.com/watch?v=aqz-KE-bpKQ",
            cast = seriesCast, seasonCount = 3, episodeCount = 28,
            posterUrl = "https://picsum.photos/seed/goldsr1/600/900"),
        MediaContent("sr2", "The District", ContentType.SERIES, "series_drama",
            setOf("gold_top_series"), "S1 E8", 0.33f, isFavorite = true, streamUrls = listOf(DEMO_HLS),
            season = 1, episode = 8,
            overview = "A new investigator joins a district where every case reveals another connection between the people who live there.",
            rating = 8.1, ratingSource = "IMDb", ageRating = "16+",
            genres = listOf("Crime", "Mystery"), year = 2025,
            durationMinutes = 47, trailerUrl = "https://www.youtube.com/watch?v=aqz-KE-bpKQ",
            cast = seriesCast.reversed(), seasonCount = 2, episodeCount = 18,
            posterUrl = "https://picsum.photos/seed/goldsr2/600/900"),
        MediaContent("sr3", "حكايات", ContentType.SERIES, "series_arabic",
            subtitle = "S3 E1", isFavorite = true, streamUrls = listOf(DEMO_HLS),
            season = 3, episode = 1,
            overview = "كل حلقة تفتح بابًا لحكاية جديدة مستوحاة من تفاصيل الحياة اليومية والعلاقات الإنسانية.",
            rating = 7.9, ratingSource = "TMDB", ageRating = "12+",
            genres = listOf("دراما"), year = 2026,
            durationMinutes = 44, trailerUrl = "https://www.youtube.com/watch?v=aqz-KE-bpKQ",
            cast = seriesCast, seasonCount = 3, episodeCount = 30,
            posterUrl = "https://picsum.photos/seed/goldsr3/600/900")
    )

    // Home announcement carousel.
    val announcements = emptyList<Announcement>()

    // Matches (mock).
    val matches: List<MatchItem> = emptyList()
    /**
     * Plain sport names, kept separate from the content catalogue and its categories.
     */
    val sports = listOf("Football", "Basketball", "Tennis", "Formula 1", "UFC")

    /**
     * Builds the category list for one type in this order: a Favorites entry created with the
     * requested type, then gold, then server categories, each in declaration order. For MOVIE this
     * yields system_favorites, gold_new_movies, gold_family, movie_action, movie_drama,
     * movie_arabic.
     */
    fun categories(type: ContentType): List<ContentCategory> {
        val system = listOf(ContentCategory("system_favorites", "Favorites", type, CategorySource.SYSTEM))
        val gold = goldCategories.filter { it.type == type }
        val server = serverCategories.filter { it.type == type }
        return system + gold + server
    }

    /**
     * system_favorites is handled apart because no item references that id; it selects by the
     * isFavorite flag instead. Any other id matches either the item's server category or
     * membership in its gold set, and the type must match as well. For example, (CHANNEL,
     * gold_matches) returns ch1 and ch2, and (MOVIE, system_favorites) returns mv1, mv2 and mv3.
     */
    fun contentFor(type: ContentType, categoryId: String): List<MediaContent> =
        content.filter {
            it.type == type && when (categoryId) {
                "system_favorites" -> it.isFavorite
                else -> it.serverCategoryId == categoryId || categoryId in it.goldCategoryIds
            }
        }

    /**
     * Channels are excluded whatever their progress. With the values given here, mv1 (0.42), mv2
     * (0.18), sr1 (0.62) and sr2 (0.33) qualify.
     */
    fun continueWatching(): List<MediaContent> =
        content.filter { it.type != ContentType.CHANNEL && it.progress > 0f }

    /**
     * No item here passes isRecentlyAdded, so the result depends entirely on how MediaContent
     * defines that property.
     */
    fun recentlyAdded(): List<MediaContent> = content.filter { it.isRecentlyAdded }

    /**
     * Returns the first item with a matching id, or null when none matches. Every id in content is
     * distinct, so at most one item can match.
     */
    fun find(id: String): MediaContent? = content.find { it.id == id }

    /** Full-catalogue search across every type and category. */
    fun search(query: String): List<MediaContent> {
        // Both the query and each searched field pass through normalizeArabicSearch, so they are
        // compared in the same normalized form.
        val q = normalizeArabicSearch(query)
        // A query that normalizes to blank, including an empty one, returns the whole catalogue
        // instead of an empty list.
        if (q.isBlank()) return content
        return content.filter {
            // Matching is a substring test against the title, the subtitle and the genres joined
            // with spaces. Overview and cast are not searched.
            normalizeArabicSearch(it.title).contains(q) ||
                normalizeArabicSearch(it.subtitle).contains(q) ||
                normalizeArabicSearch(it.genres.joinToString(" ")).contains(q)
        }
    }

    /**
     * Returns the first URL of the first item that has any stream URLs, falling back to DEMO_HLS
     * when no item has one. Here ch1 supplies the URL, which is DEMO_HLS as well.
     */
    fun sourceTestUrl(): String =
        content.firstOrNull { it.streamUrls.isNotEmpty() }?.streamUrls?.first() ?: DEMO_HLS
}
