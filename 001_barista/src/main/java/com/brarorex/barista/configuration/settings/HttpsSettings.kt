/*
 * Holds the HTTPS listener settings: port, keystore location, type, password and key alias, each
 * with a default.
 */
package com.brarorex.barista.configuration.settings

import com.google.common.base.MoreObjects
import org.springframework.core.io.FileSystemResource
import org.springframework.core.io.Resource

data class HttpsSettings(
    var port: Int = 9112,
    var keystore: Resource = FileSystemResource("config/https.p12"),
    var keystorePassword: String = "",
    var keystoreType: String = "PKCS12",
    var keyAlias: String = "https",
) {

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("port", port)
            .add("keystore", keystore)
            .add("keystorePassword", "*PROTECTED*")
            .add("keystoreType", keystoreType)
            .add("keyAlias", keyAlias)
            .toString();
    }
}
