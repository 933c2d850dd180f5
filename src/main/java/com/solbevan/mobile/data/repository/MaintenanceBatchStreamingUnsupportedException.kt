/*
 * An IOException subtype that carries only a message and no cause.
 */
package com.solbevan.mobile.data.repository

import java.io.IOException

class MaintenanceBatchStreamingUnsupportedException(
    message: String
) : IOException(message)
