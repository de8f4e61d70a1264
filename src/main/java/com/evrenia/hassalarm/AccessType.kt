/*
 * Selects how the token is sent; stored by name in preferences.
 */
package com.evrenia.hassalarm

enum class AccessType {
    LONG_LIVED_TOKEN,
    WEB_HOOK,
    LEGACY_API_KEY
}
