/*
 * Three tab choices: overview, movements and errors.
 */
package com.solbevan.mobile.domain.model

enum class StockTab { OVERVIEW, MOVEMENTS, ERRORS }
