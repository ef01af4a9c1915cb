/*
 * PLACEHOLDER KEY: the maker's public key can't be had, so DEFAULT_PUBLIC_KEY is a stand-in RSA
 * public key whose private key was never kept. No license verifies against it.
 * defaultPublicKey decodes it once from its Base64 X.509 form.
 */
package io.ralraro.license.core.internal

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object LicenseKeys {
    private const val DEFAULT_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwBAaxPQiCRIclBUGnAtssfqHQXNQO1Ju1k3EJgzLX280fqjJ3R8cLKXaEW1jnqtnwmrQy4X1CHTqS+fPL5TCQuxheD6GH2JDD6tNdD3rgZ1tIV2Bz37/h/+vhhLfWRANfp8kCR5CsLT6kjHv3uZok1khOdhOmeRjEcmkBnepZc/nx9GA5KVFkpB9JKO2an+1KVxB5yZrO1HFSz9e6fI5htheXF6J7R28a6FT3NlOmL39PMUMO71vAMtBSKK08Q1/MR5vdPceTurUQhn3v7HUF2HUewDVZKzVSfr1cEFIyo5FKJRFSTUlcpT/mMULvounazjQZnmwZ6oMqdfEeoTCgwIDAQAB"

    private val defaultKey: PublicKey by lazy {
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(DEFAULT_PUBLIC_KEY)))
    }

    fun defaultPublicKey(): PublicKey = defaultKey
}
