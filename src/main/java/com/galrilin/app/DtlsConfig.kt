/*
 * Holds the string settings for a DTLS transport and converts them to and from an Android Bundle.
 * fromBundle reads back exactly the keys that toBundle writes, one key per property.
 */
package com.galrilin.app

import android.os.Bundle

data class DtlsConfig(
    val node: String,
    val carrier: String,
    val entry: String,
    val ports: String,
    val identity: String,
    val chain: String,
    val keyAlias: String,
) {
    fun toBundle(): Bundle {
        return Bundle().apply {
            putString("node", node)
            putString("carrier", carrier)
            putString("entry", entry)
            putString("ports", ports)
            putString("identity", identity)
            putString("chain", chain)
            // The Bundle key is key_alias while the property is keyAlias, so fromBundle must read
            // that same snake-case key.
            putString("key_alias", keyAlias)
        }
    }

    override fun toString(): String =
        "RapidoAndroidDtlsConfig(node=$node, carrier=$carrier, entry=$entry, ports=$ports" +
            ", identity=$identity, chain=$chain, keyAlias=$keyAlias)"

    companion object {
        /**
         * A missing key or a null value becomes an empty string rather than null. After a round
         * trip through a Bundle, an absent field therefore looks the same as an empty one.
         */
        fun fromBundle(bundle: Bundle): DtlsConfig {
            return DtlsConfig(
                node = bundle.getString("node").orEmpty(),
                carrier = bundle.getString("carrier").orEmpty(),
                entry = bundle.getString("entry").orEmpty(),
                ports = bundle.getString("ports").orEmpty(),
                identity = bundle.getString("identity").orEmpty(),
                chain = bundle.getString("chain").orEmpty(),
                keyAlias = bundle.getString("key_alias").orEmpty(),
            )
        }
    }
}
