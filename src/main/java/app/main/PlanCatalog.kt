/*
 * Builds the feature lists shown for plans. Each call reads strings from the given Context and
 * returns a new ArrayList, so callers may change it. Subscription entries carry an icon, a title,
 * a description and a premium flag. Intro entries pair a feature title with its label on the free
 * and the premium tier. The abstract class holds only its companion, so its members are called
 * through PlanCatalog itself.
 */
package app.main

import android.content.Context
import com.example.commoncodelibrary.model.IntroPojo
import com.example.commoncodelibrary.model.SubscriptionPojo
import evtavik.com.pctomobiletransfer.R

abstract class PlanCatalog {

    companion object PlanFactory {

        /**
         * Held in the companion, so a single count is shared process-wide; the list builders never
         * change it, only setPlanCount does.
         */
        private var planCount = 0

        fun createSubscriptionPlans(context: Context): ArrayList<SubscriptionPojo> {
            val subscriptionPlans = arrayOf(
                SubscriptionPojo(R.drawable.brush, context.getString(R.string.write_lines_on_screen),context.getString(R.string.brush_shapes_lines_sizes_and_colors), isPremium = false),
                SubscriptionPojo(R.drawable.brush, context.getString(R.string.write_lines_on_screen),context.getString(R.string.brush_shapes_lines_sizes_and_colors), isPremium = false),
                SubscriptionPojo(R.drawable.effects, context.getString(R.string.effects),context.getString(R.string.more_effects_to_emphasize_your_lines), isPremium = false),
                SubscriptionPojo(R.drawable.icon_no_drawing_zone, context.getString(R.string.no_drawing_zone),context.getString(R.string.locked_areas_where_you_can_t_draw_on_the_screen), isPremium = false),
                SubscriptionPojo(R.drawable.ic_miracast, context.getString(R.string.on_screen_broadcasting),context.getString(R.string.connected_devices_can_view_your_broadcasts), isPremium = true),
                SubscriptionPojo(R.drawable.draw, context.getString(R.string.realtime_drawing_mode),context.getString(R.string.connected_devices_can_view_your_drawings), isPremium = true)
            )
            // Copies the array into a mutable list.
            return ArrayList(subscriptionPlans.toList())
        }

        fun getPlanCount(): Int {
            return planCount
        }

        fun setPlanCount(count: Int) {
            planCount = count
        }

        /**
         * Broadcasting and realtime drawing show premium in the free column, matching the two
         * entries marked isPremium = true in createSubscriptionPlans.
         */
        fun createPremiumFeatureIntros(context: Context): ArrayList<IntroPojo> {
            val featureIntros = arrayOf(
                IntroPojo(context.getString(R.string.write_lines_on_screen), isFree = "free", isPremium = "premium"),
                IntroPojo(context.getString(R.string.effects), isFree = "free", isPremium = "premium"),
                IntroPojo(context.getString(R.string.no_drawing_zone), isFree = "free", isPremium = "premium"),
                IntroPojo(context.getString(R.string.on_screen_broadcasting), isFree = "premium", isPremium = "premium"),
                IntroPojo(context.getString(R.string.realtime_drawing_mode), isFree = "premium", isPremium = "premium")
            )
            return ArrayList(featureIntros.toList())
        }
    }
}
