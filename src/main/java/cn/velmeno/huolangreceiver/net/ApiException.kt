/*
 * Carries a non-2xx status; the message keeps 200 body characters.
 */
package cn.velmeno.huolangreceiver.net

class ApiException(val code: Int, body: String) : Exception("HTTP $code: ${body.take(200)}")
