/*
 * Shows an about screen with the app logo, the app name and the installed version, plus two rows.
 * One row opens the web site in an external viewer, and the other moves to AboutStoreFragment
 * inside the host. As in the store screen, onCreateView stores the inflated layout in rootView,
 * and onViewCreated then sizes each view through getScreenUtil and fills in the texts.
 * onViewCreated also reads the version from PackageManager. One AboutUsClickListener instance
 * handles the back button and both rows, and navigation runs through the NavigationHost taken from
 * the activity in onCreate.
 */
package app.avatar

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.util.ElevationHelper
import com.wt.vote.R

class AboutUsFragment : WebBaseFragment() {
    private lateinit var rootView:View
    /**
     * Taken from the host activity in onCreate. The cast throws ClassCastException if the activity
     * does not implement NavigationHost, and the goBack and switchFragment calls below then
     * require it to be non-null.
     */
    private var navigator: NavigationHost? = null
    private val clickListener = AboutUsClickListener()
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val naviBar = rootView.findViewById<Toolbar>(R.id.aboutUs_toolbar)
        getScreenUtil().setViewSize(naviBar, -1, 110);
        ElevationHelper(screenWidth).applyElevationAlt(naviBar);
        val naviLeftBtn = rootView.findViewById<Button>(R.id.aboutUs_naviLeftBtn)
        getScreenUtil().setViewSize(naviLeftBtn, 72, 72);
        getScreenUtil().setMarginsScaled(naviLeftBtn, 32, -1, 32, -1);
        naviLeftBtn.setOnClickListener(clickListener)

        val naviMidTv = rootView.findViewById<TextView>(R.id.aboutUs_naviMidTv)
        getScreenUtil().setScaledTextSize(naviMidTv, 36.0f);
        val logoImv = rootView.findViewById<View>(R.id.logo_imv)
        getScreenUtil().setViewSize(logoImv, 150, 150);
        getScreenUtil().setMarginsScaled(logoImv, -1, 50, -1, -1);
        getScreenUtil().setDrawableBackground(requireContext(), logoImv, R.mipmap.ic_launcher);
        val appNameTv = rootView.findViewById<TextView>(R.id.app_name_tv)
        getScreenUtil().setScaledTextSize(appNameTv, 28.0f);
        getScreenUtil().setMarginsScaled(appNameTv, -1, 15, -1, 15);
        val versionTv = rootView.findViewById<TextView>(R.id.version_tv)
        getScreenUtil().setScaledTextSize(versionTv, 25.0f);
        val webUrlLayout = rootView.findViewById<View>(R.id.web_layout)
        getScreenUtil().setViewSize(webUrlLayout, -1, 100);
        getScreenUtil().setMarginsScaled(webUrlLayout, -1, 50, -1, -1);
        webUrlLayout.setOnClickListener(clickListener)
        val webUrlInfoTv = rootView.findViewById<TextView>(R.id.web_url_info)
        getScreenUtil().setScaledTextSize(webUrlInfoTv, 28.0f);
        getScreenUtil().setMarginsScaled(webUrlInfoTv, 32, -1, -1, -1);
        val webUrlNextIcon = rootView.findViewById<ImageView>(R.id.next_web_icon)
        getScreenUtil().setMarginsScaled(webUrlNextIcon, -1, -1, 32, -1);
        getScreenUtil().setViewSize(webUrlNextIcon, 46, 46);
        val evaluateLayout = rootView.findViewById<View>(R.id.evaluate_layout)
        getScreenUtil().setViewSize(evaluateLayout, -1, 100);
        evaluateLayout.setOnClickListener(clickListener)
        val evaluateInfoTv = rootView.findViewById<TextView>(R.id.evaluate_info)
        getScreenUtil().setScaledTextSize(evaluateInfoTv, 28.0f);
        getScreenUtil().setMarginsScaled(evaluateInfoTv, 32, -1, -1, -1);
        val evaluateIcon = rootView.findViewById<ImageView>(R.id.store_btn_next)
        getScreenUtil().setMarginsScaled(evaluateIcon, -1, -1, 32, -1);
        getScreenUtil().setViewSize(evaluateIcon, 46, 46);
        val context = requireContext()
        // The installed versionName is looked up for this app's own package. If that package
        // cannot be found, the value becomes an empty string instead of an exception reaching the
        // fragment.
        val packageName =  try {
             context.packageManager.getPackageInfo(context.getPackageName(), 0).versionName
        }catch (e:PackageManager.NameNotFoundException){
            ""
        }
        // Both strings are formatted through getString with arguments: the version value fills
        // R.string.app_version, and the site URL fills R.string.open_web_info.
        versionTv.text = getString(R.string.app_version,packageName)
        webUrlInfoTv.text = this.getString(R.string.open_web_info,"http://www.votesite.example")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (this.navigator == null) {
            this.navigator = activity as NavigationHost?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.about_us, container, false);
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    /**
     * This listener is shared by the back button and the two rows. A view with any other id falls
     * through the when and nothing happens.
     */
    inner class AboutUsClickListener:View.OnClickListener{
        override fun onClick(v: View?) {
            if (v==null) return
            lateinit var intent:Intent
            when(v.id ){
                R.id.aboutUs_naviLeftBtn->{
                    navigator!!.goBack()
                }
                R.id.evaluate_layout->{
                    // Each tap creates a new AboutStoreFragment and hands it to the host's
                    // switchFragment.
                    val aboutStore = AboutStoreFragment()
                    navigator!!.switchFragment(aboutStore, true, true)
                }
                R.id.web_layout->{
                    // Only this branch builds an intent, so startActivity sits inside it rather
                    // than after the when.
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.votesite.example"));
                    startActivity(intent)
                }
            }
        }
    }

}
