/*
 * Turns response text into the response types using org.json opt getters, so missing keys fall
 * back to defaults instead of throwing: retCode becomes -1, and blank strings become null. Only
 * malformed JSON, or an entry in orders that is not an object, throws JSONException.
 */
package cn.velmeno.huolangreceiver.net

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

fun parsePoll(body: String): PollResponse {
    val root = JSONObject(body)
    val list = ArrayList<NoticeOrder>()
    // A missing or non-array orders key leaves the list empty.
    val arr = root.optJSONArray("orders")
    if (arr != null) {
        for (i in 0 until arr.length()) {
            // getJSONObject throws on a non-object element, whereas parseGoods skips such
            // elements.
            val o = arr.getJSONObject(i)
            // isNull is true for both absent keys and JSON null, so either gives null. Most text
            // fields also map blank to null, but place and createTime keep "". A missing order_id
            // gives 0 and a missing kind gives "delivery". amount keeps the raw value's text, so
            // 12.5 becomes "12.5".
            list.add(
                NoticeOrder(
                    orderId = o.optLong("order_id"),
                    orderCode = o.optString("order_code"),
                    kind = o.optString("kind", "delivery"),
                    amount = if (o.isNull("amount")) null else o.opt("amount").toString(),
                    place = if (o.isNull("place")) null else o.optString("place"),
                    createTime = if (o.isNull("create_time")) null else o.optString("create_time"),
                    userName = if (o.isNull("user_name")) null else o.optString("user_name").ifBlank { null },
                    userPhone = if (o.isNull("user_phone")) null else o.optString("user_phone").ifBlank { null },
                    address = if (o.isNull("address")) null else o.optString("address").ifBlank { null },
                    senderName = if (o.isNull("sender_name")) null else o.optString("sender_name").ifBlank { null },
                    senderPhone = if (o.isNull("sender_phone")) null else o.optString("sender_phone").ifBlank { null },
                    shopName = if (o.isNull("shop_name")) null else o.optString("shop_name").ifBlank { null },
                    goods = parseGoods(o.optJSONArray("goods"))
                )
            )
        }
    }
    // retMsg is "" when absent.
    return PollResponse(root.optInt("retCode", -1), root.optString("retMsg"), list)
}

/**
 * A null array gives an empty list, and elements that are not objects are skipped.
 */
private fun parseGoods(arr: JSONArray?): List<GoodsItem> {
    if (arr == null) return emptyList()
    val out = ArrayList<GoodsItem>()
    for (i in 0 until arr.length()) {
        val g = arr.optJSONObject(i) ?: continue
        // Numeric price, count and amount stay as text, so count 2 becomes "2". A missing name
        // gives "".
        out.add(
            GoodsItem(
                name = g.optString("name"),
                spec = if (g.isNull("spec")) null else g.optString("spec").ifBlank { null },
                price = if (g.isNull("price")) null else g.opt("price")?.toString(),
                count = if (g.isNull("count")) null else g.opt("count")?.toString(),
                amount = if (g.isNull("amount")) null else g.opt("amount")?.toString()
            )
        )
    }
    return out
}

fun parseLogin(body: String): LoginResponse {
    val root = JSONObject(body)
    return LoginResponse(
        retCode = root.optInt("retCode", -1),
        retMsg = root.optString("retMsg"),
        token = root.optString("token").ifBlank { null },
        role = root.optString("role").ifBlank { null },
        displayName = root.optString("displayName").ifBlank { null },
        forceChangePwd = root.optInt("forceChangePwd", 0) == 1,
        bindLabel = root.optString("bindLabel").ifBlank { null }
    )
}

fun parseVersion(body: String): VersionResponse {
    val root = JSONObject(body)
    return VersionResponse(
        retCode = root.optInt("retCode", -1),
        version = root.optString("version").ifBlank { null },
        apkUrl = root.optString("apkUrl").ifBlank { null },
        force = root.optBoolean("force", false)
    )
}
