/*
 * Shows a list of RObject entries as single text lines, using the text from getObjectText in the
 * platform's simple_list_item_1 row. Each row is recycled through a HoldView stored in the view
 * tag. That way the sizing and padding setup in HoldView runs once per inflated row, and later
 * binds only reset the text.
 */
package app.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.wt.vote.attitle.RObject
import app.util.ViewUtil

class EditTextAdapter(var context: Context) : BaseAdapter() {
    /**
     * Callers fill or replace this list directly. The adapter never notifies on its own, so a list
     * view only sees changes after notifyDataSetChanged.
     */
    var mData: ArrayList<RObject> = ArrayList<RObject>()

    override fun getCount(): Int {
        return mData.size
    }

    override fun getItem(position: Int): Any {
        return mData.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        val holder: HoldView
        if (convertView == null) {
            view = LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_1, parent, false)
            holder = HoldView(view!!)
            view.tag = holder
        } else {
            // A recycled row always carries a HoldView, because every row this adapter inflates
            // gets one tagged at creation.
            holder = view!!.tag as HoldView
        }
        val item = mData.get(position)
        holder.textView.text = item.getObjectText()
        return view
    }

    internal inner class HoldView(convertView: View) {
        private val viewUtil = ViewUtil(context)
        val textView: TextView

        init {
            textView = convertView.findViewById<TextView>((android.R.id.text1))
            textView.setMinHeight(viewUtil.scale(120))
            viewUtil.setScaledTextSize(textView, 28f)
            viewUtil.setPaddingScaled(textView, 32, 10, 32, 10)
        }
    }
}
