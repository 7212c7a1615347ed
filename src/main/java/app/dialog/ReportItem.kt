/*
 * Pairs an info string with an integer type and an optional tag.
 */
package app.dialog

class ReportItem(info:String, type:Int) {
    @JvmField var tag: String? = null
    var info = ""
    @JvmField var type: Int
    init {
        this.info = info
        this.type = type
    }
}
