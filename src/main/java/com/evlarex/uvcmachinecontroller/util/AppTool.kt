/*
 * Groups stateless helpers on a companion object: toasts and enlarged snackbars, query-string and
 * timestamp parsing, string lookup that prefers the running MainActivity's resources, and action
 * bar styling.
 */
package com.evlarex.uvcmachinecontroller.util

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.snackbar.Snackbar
import com.evlarex.uvcmachinecontroller.MainActivity
import com.evlarex.uvcmachinecontroller.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

class AppTool {
    companion object Tools {
        /**
         * A getter, so each access builds a new SimpleDateFormat and callers never share one
         * instance.
         */
        val dateFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        fun Toast(text: String, duration: Int = Toast.LENGTH_SHORT) {
            Toast.makeText(AppContext.applicationContext(), text, duration).show()
        }

        fun onSnack(view: View, text: String) {
            val snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
            val snackbarView = snackbar.view
            val textView = snackbarView.findViewById(R.id.snackbar_text) as TextView
            // Enlarges the snackbar's message text to 28 sp.
            textView.textSize = 28F
            snackbar.show()
        }

        // Parses the name=value pairs after '?' into a map
        fun getQueryMap(query: String): Map<String, String> {
            // Takes the segment after the first '?', e.g. "a?x=1&y" gives ["x=1", "y"]; input with
            // no '?', or with nothing after it, throws ArrayIndexOutOfBoundsException.
            val params = query.split("?").dropLastWhile { it.isEmpty() }
                .toTypedArray()[1].split("&".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()

            val map = HashMap<String, String>()
            for (param in params) {
                val name = param.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                // A pair without '=' or with nothing after it, such as "y" or "y=", maps to an
                // empty value; a repeated name keeps its last value.
                val value = param.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().getOrElse(1) { "" }
                map[name] = value
            }
            return map
        }

        fun getDate(input: String): Date {
            // Expects a local timestamp in yyyy-MM-dd'T'HH:mm:ss form, read in the device's
            // default time zone; unparseable input makes parse throw ParseException.
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            return df.parse(input)!!
        }
        fun getDateString(input: String): String {
            // Round-trips through Date, so the effect is swapping the 'T' separator for a space.
            return dateFormat.format(getDate(input))
        }

        fun getString(id:Int):String{
            // Uses MainActivity's resources while an instance exists, whose configuration can
            // differ from the application's, and otherwise the application context.
            if(MainActivity.instance != null) {
                return MainActivity.instance!!.resources.getString(id)
            } else{
                return AppContext.applicationContext().getString(id)
            }
        }

        fun setupActionBar(target: AppCompatActivity, hasBackButton: Boolean = false) {
            target.supportActionBar?.show()
            // Each action bar call does nothing when the activity has no support action bar,
            // though the title is still set.
            target.supportActionBar?.setBackgroundDrawable(ResourcesCompat.getDrawable(AppContext.applicationContext().resources,
                    R.drawable.background, null))
            if (hasBackButton) {
                target.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
            target.setTitle(R.string.app_name)
        }
    }
}
