package com.norvolio.smarttools.ui

/**
 * Catalog of the languages the app offers, split into global and Indian lists.
 */
object LanguageCatalog {

    /** A single language entry. */
    data class Lang(
        /** Language code, plain or with a region (zh-CN, pt-BR). */
        val code: String,
        /** Name in the language's own script. */
        val native: String,
        /** English name. */
        val english: String,
        /** Short glyph for the language (1-2 chars). */
        val glyph: String,
        /** True if the script reads right-to-left. */
        val rtl: Boolean,
        /** Locale tag for this language. */
        val localeTag: String,
        /** Display label for the preference. */
        val prefLabel: String,
    )

    /** Special "auto" language code. */
    const val CODE_AUTO = "auto"

    /** Builds a [Lang]; the locale tag defaults to the code and the label to the native name. */
    private fun l(
        code: String,
        native: String,
        english: String,
        glyph: String,
        tag: String = code,
        pref: String = native,
        rtl: Boolean = false,
    ): Lang = Lang(code, native, english, glyph, rtl, tag, pref)

    /** Global languages. */
    val global: List<Lang> = listOf(
        l("en", "English", "English", "A", tag = "en", pref = "English"),
        l("zh-CN", "简体中文", "Chinese, Simplified", "简", pref = "简体中文"),
        l("es", "Español", "Spanish", "E"),
        l("ar", "العربية", "Arabic", "ع", rtl = true),
        l("fr", "Français", "French", "F"),
        l("pt-BR", "Português (BR)", "Portuguese, Brazil", "P", pref = "Português (Brasil)"),
        l("ru", "Русский", "Russian", "Я"),
        l("id", "Indonesia", "Indonesian", "I", tag = "in", pref = "Bahasa Indonesia"),
        l("de", "Deutsch", "German", "D"),
        l("ja", "日本語", "Japanese", "あ"),
        l("tr", "Türkçe", "Turkish", "T"),
        l("vi", "Tiếng Việt", "Vietnamese", "V"),
        l("ko", "한국어", "Korean", "가"),
        l("it", "Italiano", "Italian", "It"),
        l("th", "ไทย", "Thai", "ก"),
        l("fa", "فارسی", "Persian", "ف", rtl = true),
        l("pl", "Polski", "Polish", "P"),
        l("uk", "Українська", "Ukrainian", "Ї"),
        l("ro", "Română", "Romanian", "R"),
        l("nl", "Nederlands", "Dutch", "N"),
        l("fil", "Filipino", "Filipino", "Fi"),
        l("ms", "Bahasa Melayu", "Malay", "M"),
        l("zh-TW", "繁體中文", "Chinese, Traditional", "繁", pref = "繁體中文"),
        l("el", "Ελληνικά", "Greek", "Ω"),
        l("cs", "Čeština", "Czech", "Č"),
        l("hu", "Magyar", "Hungarian", "M"),
        l("sv", "Svenska", "Swedish", "S"),
        l("he", "עברית", "Hebrew", "א", tag = "iw", rtl = true),
        l("da", "Dansk", "Danish", "D"),
        l("ne", "नेपाली", "Nepali", "ने"),
        l("si", "සිංහල", "Sinhala", "සි"),
        l("my", "မြန်မာ", "Burmese", "မ"),
        l("km", "ខ្មែរ", "Khmer", "ខ"),
        l("am", "አማርኛ", "Amharic", "አ"),
        l("sw", "Kiswahili", "Swahili", "K"),
        l("ha", "Hausa", "Hausa", "H"),
        l("yo", "Yorùbá", "Yoruba", "Y"),
        l("zu", "isiZulu", "Zulu", "Z"),
    )

    /** Indian languages. */
    val indian: List<Lang> = listOf(
        l("hi", "हिन्दी", "Hindi", "अ"),
        l("bn", "বাংলা", "Bengali", "অ"),
        l("te", "తెలుగు", "Telugu", "త"),
        l("mr", "मराठी", "Marathi", "म"),
        l("ta", "தமிழ்", "Tamil", "த"),
        l("gu", "ગુજરાતી", "Gujarati", "ગ"),
        l("ur", "اردو", "Urdu", "ا", rtl = true),
        l("kn", "ಕನ್ನಡ", "Kannada", "ಕ"),
        l("ml", "മലയാളം", "Malayalam", "മ"),
        l("or", "\u0b13\u0b21\u0b3c\u0b3f\u0b06", "Odia", "ଓ"),
        l("pa", "ਪੰਜਾਬੀ", "Punjabi", "ਪ"),
        l("as", "\u0985\u09b8\u09ae\u09c0\u09af\u09bc\u09be", "Assamese", "অ"),
    )

    /** All languages: global first, then Indian. */
    val all: List<Lang>
        get() = global + indian

    /** Convenience: exact lookup by code. */
    fun byCode(code: String): Lang? =
        all.firstOrNull { it.code == code }
}
