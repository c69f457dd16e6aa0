/*
 * Declares three suspending Retrofit POST calls. Each sends a JSON request body and returns its
 * decoded response type.
 */
package com.jallerex.api

import retrofit2.http.Body
import retrofit2.http.POST

interface Api {

    companion object {
        /**
         * AppInterceptor compares every response status with this to report an invalid session.
         */
        const val CODE_401_UNAUTHORIZED = 401
    }

    @POST("/panel/clientshield/register")
    suspend fun register(
        @Body body: RegistrationRequest
    ): RegistrationResponse

    @POST("/panel/clientshield/check")
    suspend fun check(
        @Body body: CheckRequest
    ): CheckResponse

    @POST("/panel/clientshield/authorize")
    suspend fun authorize(
        @Body body: AuthorizationRequest
    ) : AuthorizationResponse
}
