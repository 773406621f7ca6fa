package cn.velmeno.huolangreceiver.poll

import cn.velmeno.huolangreceiver.net.NoticeOrder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 来单簿：本次启动（或 clear 之后）收到的订单，最新在前。
 * The poll thread adds and the UI thread reads, so the list is swapped whole under a lock.
 */
object OrderBook {
    private var orders: List<NoticeOrder> = emptyList()
    private val listeners = CopyOnWriteArrayList<(List<NoticeOrder>) -> Unit>()

    @Synchronized
    fun current(): List<NoticeOrder> = orders

    /** NoticeController 的 onNewOrders：新单放到最前，并通知每个监听者。 */
    fun add(newOrders: List<NoticeOrder>) {
        val snapshot = synchronized(this) {
            // Only the new batch is sorted, highest orderId first, and it goes above all earlier
            // orders. For example, a batch [4, 6] added onto [3] gives [6, 4, 3].
            orders = newOrders.sortedByDescending { it.orderId } + orders
            orders
        }
        // Listeners run outside the lock, on the adding thread.
        for (l in listeners) l(snapshot)
    }

    @Synchronized
    fun clear() {
        // Clearing notifies no listener.
        orders = emptyList()
    }

    fun addListener(listener: (List<NoticeOrder>) -> Unit) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: (List<NoticeOrder>) -> Unit) {
        listeners.remove(listener)
    }
}
