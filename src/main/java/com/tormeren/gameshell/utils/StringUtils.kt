package com.tormeren.gameshell.utils

import java.security.MessageDigest

/**
 * 字符串的 MD5（小写十六进制）
 */
fun String?.md5(): String =
    MessageDigest.getInstance("MD5").digest(orEmpty().toByteArray()).joinToString("") { "%02x".format(it) }
