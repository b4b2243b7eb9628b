/*
 * Stand-in for the licence library's UserType (io.ralraro.license.core), which no registry serves
 * here: the kinds of licensee a licence is issued to.
 */
package io.ralraro.license.core

enum class UserType { INDIVIDUAL, SERVICE_ACCOUNT }
