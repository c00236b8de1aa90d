/*
 * Runs the home screen of the machine controller. Five numbered buttons and a stop button send
 * their clicks to handlers on MainActivity.instance. Other code pushes machine state back by
 * calling the public setters through this fragment's static instance. The instance is stored when
 * the fragment is constructed, so it can exist before any view is inflated, which is why each
 * setter first checks that its views are bound. The timed setProgressBar turns a status code and
 * durations into bar progress and a text label.
 */
package com.evlarex.uvcmachinecontroller.ui.home

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.evlarex.uvcmachinecontroller.MainActivity
import com.evlarex.uvcmachinecontroller.R
import com.evlarex.uvcmachinecontroller.status.WorkStatus
import com.evlarex.uvcmachinecontroller.util.AppContext
import kotlin.math.roundToInt

class HomeFragment : Fragment() {

    private lateinit var homeViewModel: HomeViewModel
    internal lateinit var btn1: Button
    internal lateinit var btn2: Button
    internal lateinit var btn3: Button
    internal lateinit var btn4: Button
    internal lateinit var btn5: Button
    internal lateinit var imgWarning: ImageView
    internal lateinit var txtWarning: TextView
    internal lateinit var progressBar: ProgressBar
    internal lateinit var txtProgress: TextView

    /**
     * Shared handle that lets code with no reference to the fragment reach its setters; callers
     * must treat null as there being no home screen.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        var instance: HomeFragment? = null
    }

    /**
     * Runs at construction, before onCreateView binds any view, so a call made through the
     * instance at that point hits the isInitialized guards and does nothing.
     */
    init {
        instance = this
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        btn1 = root.findViewById(R.id.btn_1)
        btn2 = root.findViewById(R.id.btn_2)
        btn3 = root.findViewById(R.id.btn_3)
        btn4 = root.findViewById(R.id.btn_4)
        btn5 = root.findViewById(R.id.btn_5)
        val btnStop: Button = root.findViewById(R.id.btn_stop)
        imgWarning = root.findViewById(R.id.img_warning)
        txtWarning = root.findViewById(R.id.txt_warning)
        progressBar = root.findViewById(R.id.progressBar)
        txtProgress = root.findViewById(R.id.txt_progress)
        // Each click passes null to the MainActivity handler; when no MainActivity instance is
        // set, the click does nothing.
        btn1.setOnClickListener { MainActivity.instance?.btn1Click(null) }
        btn2.setOnClickListener { MainActivity.instance?.btn2Click(null) }
        btn3.setOnClickListener { MainActivity.instance?.btn3Click(null) }
        btn4.setOnClickListener { MainActivity.instance?.btn4Click(null) }
        btn5.setOnClickListener { MainActivity.instance?.btn5Click(null) }
        btnStop.setOnClickListener { MainActivity.instance?.btnStopClick(null) }
        // Every newly created view starts idle: warning hidden, all five buttons gray and progress
        // hidden.
        this.setWarning(false)
        resetAllBtnBackground()
        setProgressBar(false)
        return root
    }

    /**
     * Clears the shared handle before the view is torn down, so updates sent through the instance
     * stop reaching this fragment.
     */
    override fun onDestroyView() {
        instance = null
        super.onDestroyView()
    }

    fun setWarning(isWarning: Boolean) {
        if (this::imgWarning.isInitialized && this::txtWarning.isInitialized) {
            // GONE removes the warning from layout, so the surrounding views take up its space.
            imgWarning.visibility = (if (isWarning) View.VISIBLE else View.GONE)
            txtWarning.visibility = (if (isWarning) View.VISIBLE else View.GONE)
        }
    }

    fun setProgressBar(isShowing: Boolean) {
        if (this::progressBar.isInitialized && this::txtProgress.isInitialized) {
            // INVISIBLE keeps the space of the bar and its text reserved, so the layout does not
            // shift when progress appears.
            progressBar.visibility = (if (isShowing) View.VISIBLE else View.INVISIBLE)
            txtProgress.visibility = (if (isShowing) View.VISIBLE else View.INVISIBLE)
        }
    }

    /**
     * Timer, warning, serious-warning and disinfection statuses each fill the bar as elapsed time
     * out of totalDuration. Any other status, a null status or a null remainingDuration leaves the
     * bar and text unchanged. The first three statuses show a fixed label, and disinfection shows
     * a percentage instead.
     */
    fun setProgressBar(status: Int?, totalDuration: Int, remainingDuration: Int?) {
        if (!this::progressBar.isInitialized || !this::txtProgress.isInitialized) return
        if (status == WorkStatus.TIMER.value) {
            if (remainingDuration == null) return
            progressBar.max = totalDuration
            // Elapsed time becomes the progress value: a total of 600 with 150 remaining gives 450
            // out of 600.
            progressBar.progress = totalDuration - remainingDuration
            txtProgress.text = "Delay Start"
            txtProgress.text = txtProgress.text.toString() + " Remaining:" + getTimeString(remainingDuration)
        } else if (status == WorkStatus.WARNING.value) {
            if (remainingDuration == null) return
            progressBar.max = totalDuration
            progressBar.progress = totalDuration - remainingDuration
            txtProgress.text = "Preparing"
            txtProgress.text = txtProgress.text.toString() + " Remaining:" + getTimeString(remainingDuration)
        } else if (status == WorkStatus.SERIOUS_WARNING.value) {
            if (remainingDuration == null) return
            progressBar.max = totalDuration
            progressBar.progress = totalDuration - remainingDuration
            txtProgress.text = "Almost Start"
            txtProgress.text = txtProgress.text.toString() + " Remaining:" + getTimeString(remainingDuration)
        } else if (status == WorkStatus.DISINFECTION.value) {
            if (remainingDuration == null) return
            progressBar.max = totalDuration
            progressBar.progress = totalDuration - remainingDuration
            // For 450 out of 600 this gives 75, so the text reads "75%  Remaining:2min(s) 30sec"
            // with two spaces. A totalDuration of zero makes the division NaN, which roundToInt
            // rejects by throwing.
            txtProgress.text = (progressBar.progress.toDouble() / totalDuration * 100).roundToInt().toString() + "% "
            txtProgress.text = txtProgress.text.toString() + " Remaining:" + getTimeString(remainingDuration)
        }

    }

    /**
     * Gives whole minutes and the leftover seconds, both truncated toward zero: 125 gives "2min(s)
     * 5sec" and 59 gives "0min(s) 59sec".
     */
    fun getTimeString(timeInSeconds: Int): String {
        return "${(timeInSeconds / 60f).toInt()}min(s) ${(timeInSeconds % 60f).toInt()}sec"
    }

    /**
     * Tints the buttons only when all five are bound, so a partly bound set is left untouched
     * instead of half reset.
     */
    fun resetAllBtnBackground() {
        if (this::btn1.isInitialized && this::btn2.isInitialized && this::btn3.isInitialized
                && this::btn4.isInitialized && this::btn5.isInitialized) {
            btn1.backgroundTintList = AppContext.applicationContext().getColorStateList(R.color.gray)
            btn2.backgroundTintList = AppContext.applicationContext().getColorStateList(R.color.gray)
            btn3.backgroundTintList = AppContext.applicationContext().getColorStateList(R.color.gray)
            btn4.backgroundTintList = AppContext.applicationContext().getColorStateList(R.color.gray)
            btn5.backgroundTintList = AppContext.applicationContext().getColorStateList(R.color.gray)
        }
    }

    fun setButtonColor(index: Int?) {
        if (this::btn1.isInitialized && this::btn2.isInitialized && this::btn3.isInitialized
                && this::btn4.isInitialized && this::btn5.isInitialized && index == null) {
        }
    }
}
