/*
 * Records progress per order kind; NoticeController calls advance once for each fresh order.
 */
package cn.velmeno.huolangreceiver.notice

/** 游标持久化抽象。 */
interface CursorStore {
    fun advance(kind: String, id: Long)
}
