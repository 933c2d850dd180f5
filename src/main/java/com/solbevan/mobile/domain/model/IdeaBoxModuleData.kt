/*
 * Groups the mail templates with two idea lists; by default it holds the default templates and
 * empty lists.
 */
package com.solbevan.mobile.domain.model

data class IdeaBoxModuleData(
    val config: IdeaBoxMailConfig = IdeaBoxMailConfig(),
    val myIdeas: List<IdeaBoxIdeaItem> = emptyList(),
    val reviewIdeas: List<IdeaBoxIdeaItem> = emptyList()
)
