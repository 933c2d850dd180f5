/*
 * Describes a partial edit of an installation's ten fields, where a null field means "leave
 * unchanged". Callers can ask whether anything or a given field changed. applyTo then merges the
 * non-null values over a current snapshot to give the proposed result.
 */
package com.solbevan.mobile.domain.model

data class RequestedInstallationChanges(
    val code: String? = null,
    val name: String? = null,
    val sector: String? = null,
    val address: String? = null,
    val postalCode: String? = null,
    val city: String? = null,
    val accessInfo: String? = null,
    val observationPda: String? = null,
    val accesBatiment: String? = null,
    val digicode: String? = null
) {
    /**
     * True when at least one field is non-null, so an instance built from all defaults returns
     * false. A new constructor field must also be added to this list, or this check will ignore
     * it.
     */
    fun hasAnyChange(): Boolean =
        listOf(
            code, name, sector, address, postalCode, city, accessInfo, observationPda, accesBatiment, digicode
        ).any { it != null }

    /**
     * Like the checks below, this one treats any non-null value as a change, even one that equals
     * the current value.
     */
    fun isCodeChanged(): Boolean = code != null

    fun isNameChanged(): Boolean = name != null

    fun isSectorChanged(): Boolean = sector != null

    fun isAddressChanged(): Boolean = address != null

    fun isPostalCodeChanged(): Boolean = postalCode != null

    fun isCityChanged(): Boolean = city != null

    fun isAccessInfoChanged(): Boolean = accessInfo != null

    fun isObservationPdaChanged(): Boolean = observationPda != null

    fun isAccesBatimentChanged(): Boolean = accesBatiment != null

    fun isDigicodeChanged(): Boolean = digicode != null

    /**
     * Builds a new snapshot where each non-null requested value wins and every other field keeps
     * its current value. For example, a request with only city set returns the current values with
     * the new city.
     */
    fun applyTo(current: ChangeRequestInstallationSnapshot): ChangeRequestInstallationSnapshot =
        ChangeRequestInstallationSnapshot(
            code = code ?: current.code,
            name = name ?: current.name,
            sector = sector ?: current.sector,
            address = address ?: current.address,
            postalCode = postalCode ?: current.postalCode,
            city = city ?: current.city,
            accessInfo = accessInfo ?: current.accessInfo,
            observationPda = observationPda ?: current.observationPda,
            accesBatiment = accesBatiment ?: current.accesBatiment,
            digicode = digicode ?: current.digicode
        )
}
