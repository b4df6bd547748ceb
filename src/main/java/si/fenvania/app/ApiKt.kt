/*
 * Both capability flags are true for every Api except a SupabaseApi instance.
 */
@file:JvmName("ApiKt")

package si.fenvania.app

val Api.supportsAi: Boolean get() = this !is SupabaseApi
val Api.supportsZip: Boolean get() = this !is SupabaseApi
