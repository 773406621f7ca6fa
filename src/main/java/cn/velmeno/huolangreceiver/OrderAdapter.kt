/*
 * Adapter that draws each NoticeOrder as one card. It keeps a plain list, and update replaces that
 * list and rebinds every row. Binding maps the order kind to a label, chip and colour. It joins
 * optional contact fields while skipping blanks, hides optional rows when they have no content,
 * and shortens ISO timestamps through fmtTime.
 */
package cn.velmeno.huolangreceiver

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.velmeno.huolangreceiver.net.NoticeOrder
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 来单列表：每单一张卡片（类型标签、单号、金额、学生、地址、商户、商品、配送员、时间）。
 */
class OrderAdapter(private var orders: List<NoticeOrder>) :
    RecyclerView.Adapter<OrderAdapter.VH>() {

    /**
     * Looks up each card's views once, when the card is inflated, so that binding can reuse them.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val kind: TextView = view.findViewById(R.id.tvKind)
        val code: TextView = view.findViewById(R.id.tvOrderCode)
        val amount: TextView = view.findViewById(R.id.tvAmount)
        val user: TextView = view.findViewById(R.id.tvUser)
        val place: TextView = view.findViewById(R.id.tvPlace)
        val shop: TextView = view.findViewById(R.id.tvShop)
        val goods: TextView = view.findViewById(R.id.tvGoods)
        val sender: TextView = view.findViewById(R.id.tvSender)
        val time: TextView = view.findViewById(R.id.tvTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false))

    override fun getItemCount(): Int = orders.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val o = orders[position]
        val ctx = holder.itemView.context

        // A null or unknown kind falls to the last branch, which uses the same orange chip as
        // "shop" but a different label. For example, "pickup" gives an indigo chip with indigo
        // text.
        val (label, chip, color) = when (o.kind) {
            "errand" ->
                Triple("跑腿代购", R.drawable.bg_chip_teal, R.color.teal_600)
            "pickup" ->
                Triple("品牌代取", R.drawable.bg_chip_indigo, R.color.indigo_500)
            "shop" ->
                Triple("外卖新单", R.drawable.bg_chip_orange, R.color.brand_500)
            else ->
                Triple("外卖配送", R.drawable.bg_chip_orange, R.color.brand_500)
        }
        holder.kind.text = label
        holder.kind.setBackgroundResource(chip)
        holder.kind.setTextColor(ctx.getColor(color))
        holder.code.text = "NO.${o.orderId}"
        // A null amount shows as "¥-".
        holder.amount.text = "¥${o.amount ?: "-"}"

        // 学生区：姓名 + 手机拼一行，空值跳过
        val who = listOfNotNull(
            o.userName?.takeIf { it.isNotBlank() },
            o.userPhone?.takeIf { it.isNotBlank() },
        )
        holder.user.text = if (who.isEmpty()) "学生 —" else who.joinToString("  ")
        // Uses address, then place, then a placeholder. Only null is checked here, so a blank
        // address still wins over place.
        holder.place.text = o.address ?: o.place ?: "新订单"

        // Visibility is set in both branches because recycled holders keep their state from the
        // previous order.
        if (o.shopName.isNullOrBlank()) {
            holder.shop.visibility = View.GONE
        } else {
            holder.shop.visibility = View.VISIBLE
            holder.shop.text = "商户 ${o.shopName}"
        }
        if (o.goods.isEmpty()) {
            holder.goods.visibility = View.GONE
        } else {
            holder.goods.visibility = View.VISIBLE
            // Example: name Tea, spec L, count 2 and no amount give "Tea(L) ×2". trim removes the
            // space left over when both count and amount are missing.
            holder.goods.text = o.goods.joinToString("\n") { g ->
                val spec = g.spec?.let { "($it)" } ?: ""
                val count = g.count?.let { "×$it" } ?: ""
                val amt = g.amount?.let { " ¥$it" } ?: ""
                "${g.name}$spec $count$amt".trim()
            }
        }

        val dm = listOfNotNull(
            o.senderName?.takeIf { it.isNotBlank() },
            o.senderPhone?.takeIf { it.isNotBlank() },
        )
        if (dm.isEmpty()) {
            holder.sender.visibility = View.GONE
        } else {
            holder.sender.visibility = View.VISIBLE
            holder.sender.text = "配送员 " + dm.joinToString("  ")
        }
        holder.time.text = "下单时间 ${fmtTime(o.createTime)}"
    }

    /** ISO 时间（yyyy-MM-dd'T'HH:mm:ss.SSSZ）→ MM-dd HH:mm（解析失败原样返回） */
    private fun fmtTime(t: String?): String {
        if (t.isNullOrBlank()) return "—"
        return try {
            // The Z pattern letter expects an offset such as +0000, so a trailing literal Z is
            // rewritten first. Input without milliseconds fails to parse and is returned
            // unchanged. The output uses the device's default time zone.
            val iso = if (t.endsWith("Z")) t.dropLast(1) + "+0000" else t
            val inFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
            val out = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
            out.format(inFmt.parse(iso) ?: return t)
        } catch (e: Exception) {
            t
        }
    }

    /**
     * Swaps the whole list and redraws every row. No diffing is done.
     */
    fun update(newOrders: List<NoticeOrder>) {
        orders = newOrders
        notifyDataSetChanged()
    }
}
