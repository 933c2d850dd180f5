/*
 * Adapts AuthRepository to AuthUserSource, passing each call straight through so consumers can
 * depend on the narrower interface.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.AppUser

class AuthRepositorySource(
    private val authRepository: AuthRepository
) : AuthUserSource {
    override suspend fun refreshCurrentUser(): AppUser? = authRepository.refreshCurrentUser()
    override fun getCurrentUser(): AppUser? = authRepository.getCurrentUser()
    override fun logout() = authRepository.logout()
}
