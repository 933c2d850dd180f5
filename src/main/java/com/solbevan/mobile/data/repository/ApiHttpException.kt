/*
 * An IOException that also carries the HTTP status code.
 */
package com.solbevan.mobile.data.repository

import java.io.IOException

class ApiHttpException(
    val statusCode: Int,
    override val message: String
) : IOException(message)
