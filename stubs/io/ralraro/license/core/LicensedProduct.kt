/*
 * Stand-in for the licence library's LicensedProduct (io.ralraro.license.core), which no registry
 * serves here: the products a licence covers, each with the usage a trial allows.
 */
package io.ralraro.license.core

enum class LicensedProduct(val trialLimit: Long) { INSIGHTS(100) }
