/*
 * Lists the screen's tabs, each paired with the label displayed for it.
 */
package com.solbevan.mobile

enum class Sigma4Tab(val label: String) {
    PARC("Parc"),
    STATUS("Etat en temps reel"),
    SERVICES("Services"),
    MESSAGES("Messages"),
    SUBSCRIPTIONS("Abonnements"),
    ACCESS("Acces"),
    RAW_JSON("JSON brut")
}
