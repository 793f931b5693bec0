/*
 * Holds a fixed table of cities, grouped by region, where each entry pairs a city name with an
 * English country name and an IANA time zone ID. Each country string must have an entry in
 * CityDisplay's name-to-code map. That entry can come from the JDK's English country names or from
 * the spellings CityDisplay adds by hand, such as "UAE", "Türkiye" or "South Korea". A country
 * string with no entry is shown as written rather than localized.
 */
package com.norvolio.smarttools.tw

/**
 * Zone IDs are not unique. Beijing and Shanghai both use Asia/Shanghai, and New Delhi and Mumbai
 * both use Asia/Kolkata, so anything keyed by zone would merge them. City names are unique in this
 * list. City names keep their accents, as in "São Paulo" and "Bogotá", while the zone IDs use
 * ASCII spellings, so one cannot be derived from the other. Hong Kong and Singapore use the same
 * string for city and country.
 */
object CityZones {
    /** (cityName, englishCountry, iana) */
    val list: List<Triple<String, String, String>> = listOf(
        // Americas
        Triple("New York", "United States", "America/New_York"),
        Triple("Los Angeles", "United States", "America/Los_Angeles"),
        Triple("Chicago", "United States", "America/Chicago"),
        Triple("Toronto", "Canada", "America/Toronto"),
        Triple("Mexico City", "Mexico", "America/Mexico_City"),
        Triple("São Paulo", "Brazil", "America/Sao_Paulo"),
        Triple("Buenos Aires", "Argentina", "America/Argentina/Buenos_Aires"),
        Triple("Lima", "Peru", "America/Lima"),
        Triple("Bogotá", "Colombia", "America/Bogota"),
        Triple("Santiago", "Chile", "America/Santiago"),
        // Europe
        Triple("London", "United Kingdom", "Europe/London"),
        Triple("Paris", "France", "Europe/Paris"),
        Triple("Berlin", "Germany", "Europe/Berlin"),
        Triple("Madrid", "Spain", "Europe/Madrid"),
        Triple("Rome", "Italy", "Europe/Rome"),
        Triple("Moscow", "Russia", "Europe/Moscow"),
        Triple("Istanbul", "Türkiye", "Europe/Istanbul"),
        Triple("Amsterdam", "Netherlands", "Europe/Amsterdam"),
        Triple("Lisbon", "Portugal", "Europe/Lisbon"),
        Triple("Athens", "Greece", "Europe/Athens"),
        // Africa & Middle East
        Triple("Cairo", "Egypt", "Africa/Cairo"),
        Triple("Lagos", "Nigeria", "Africa/Lagos"),
        Triple("Nairobi", "Kenya", "Africa/Nairobi"),
        Triple("Johannesburg", "South Africa", "Africa/Johannesburg"),
        Triple("Accra", "Ghana", "Africa/Accra"),
        Triple("Casablanca", "Morocco", "Africa/Casablanca"),
        Triple("Dubai", "UAE", "Asia/Dubai"),
        Triple("Riyadh", "Saudi Arabia", "Asia/Riyadh"),
        Triple("Tehran", "Iran", "Asia/Tehran"),
        Triple("Jerusalem", "Israel", "Asia/Jerusalem"),
        // Asia-Pacific
        Triple("Beijing", "China", "Asia/Shanghai"),
        Triple("Shanghai", "China", "Asia/Shanghai"),
        Triple("Hong Kong", "Hong Kong", "Asia/Hong_Kong"),
        Triple("Tokyo", "Japan", "Asia/Tokyo"),
        Triple("Seoul", "South Korea", "Asia/Seoul"),
        Triple("Singapore", "Singapore", "Asia/Singapore"),
        Triple("Bangkok", "Thailand", "Asia/Bangkok"),
        Triple("Jakarta", "Indonesia", "Asia/Jakarta"),
        Triple("Kuala Lumpur", "Malaysia", "Asia/Kuala_Lumpur"),
        Triple("Manila", "Philippines", "Asia/Manila"),
        Triple("New Delhi", "India", "Asia/Kolkata"),
        Triple("Mumbai", "India", "Asia/Kolkata"),
        Triple("Karachi", "Pakistan", "Asia/Karachi"),
        Triple("Dhaka", "Bangladesh", "Asia/Dhaka"),
        Triple("Kathmandu", "Nepal", "Asia/Kathmandu"),
        Triple("Colombo", "Sri Lanka", "Asia/Colombo"),
        // Oceania
        Triple("Sydney", "Australia", "Australia/Sydney"),
        Triple("Melbourne", "Australia", "Australia/Melbourne"),
        Triple("Brisbane", "Australia", "Australia/Brisbane"),
        Triple("Perth", "Australia", "Australia/Perth"),
        Triple("Auckland", "New Zealand", "Pacific/Auckland"),
        Triple("Honolulu", "United States", "Pacific/Honolulu")
    )
}
