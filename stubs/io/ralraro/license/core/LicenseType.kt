/*
 * Stand-in for the licence library's LicenseType (io.ralraro.license.core), which no registry
 * serves here.
 */
package io.ralraro.license.core

enum class LicenseType { TRIAL, PAID }
