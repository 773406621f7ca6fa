package cn.velmeno.huolangreceiver

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds while the IO threads answer; fails after 15 s. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling runs callbacks that IO threads posted to the main looper. The sleep gives those
        // threads time to progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Lays out the order list of [activity] and gives its first card. */
fun firstCard(activity: Activity): View {
    val rv = activity.findViewById<RecyclerView>(R.id.rvOrders)
    // A RecyclerView creates its cards only in layout, so it is measured and laid out at 1080x1920
    // before the first child is read.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 1920)
    return rv.getChildAt(0)
}
