/*
 * Stateless static helpers, exposed to Java through @JvmStatic, that join text by string
 * concatenation or StringBuilder appends, inflate layouts, put extras on Intents, write log output
 * and fetch system services with a null check. The object has no fields, so results depend only on
 * the arguments and on singletons such as LoginManager.instance. Helpers that take a StringBuilder
 * change it in place and return its whole contents, so text the caller appended earlier is part of
 * the result.
 */
package app.util2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.comment.PostDetailFragment
import app.log.LoginManager
import app.profile.OtherUserFragment
import app.util.Logger
import app.util.ViewUtil
import b.g.c.c
import b.g.c.e_2
import b.i.a.a.a.b_2
import com.umeng.commonsdk.debug.UMLogUtils
import com.xiaomi.push.g_2
import f.a.e1.m
import java.util.Objects
import kotlin.jvm.internal.Ref
import org.xmlpull.v1.XmlPullParser

/**
 * Shared helpers for string building, view inflation, logging and null-checked lookups.
 */
object CommonHelper {

    /**
     * The returned text is the builder's earlier contents, then the parser's position description,
     * then the label; the builder keeps the added text.
     */
    @JvmStatic
    fun appendParserPosition(parser: XmlPullParser, messageBuilder: StringBuilder, label: String): String {
        messageBuilder.append(parser.positionDescription)
        messageBuilder.append(label)
        return messageBuilder.toString()
    }

    @JvmStatic
    fun reportFinallyError(finallyStart: Int, scope: m, throwable: Throwable, finallyEnd: Int) {
        g_2.H(scope, throwable)
    }

    /**
     * Packs code, message and data into one new e_2 and hands that single object to
     * listenerManager.b.
     */
    @JvmStatic
    fun dispatchMessage(code: Int, message: String, data: String, listenerManager: c) {
        listenerManager.b(e_2(code, message, data))
    }

    /**
     * Reads one element and returns whatever block returns; an index outside 0 until size throws
     * IndexOutOfBoundsException, as in the UShort, UInt, ULong and CharSequence variants.
     */
    @JvmStatic
    fun invokeUByte(array: UByteArray, index: Int, block: (UByte) -> Any): Any {
        return block(array[index])
    }

    @JvmStatic
    fun invokeUShort(array: UShortArray, index: Int, block: (UShort) -> Any): Any {
        return block(array[index])
    }

    /**
     * When attachToRoot is true and container is non-null, LayoutInflater.inflate returns the
     * container, not the root of the inflated layout.
     */
    @JvmStatic
    fun inflateLayout(inflater: LayoutInflater, inflaterName: String, layoutRes: Int, container: ViewGroup?, attachToRoot: Boolean, labelId: String): View {
        val view: View = inflater.inflate(layoutRes, container, attachToRoot)
        return view
    }

    @JvmStatic
    fun concatFragment(prefix: String, fragment: Fragment, suffix: String): String {
        return prefix + fragment + suffix
    }

    /**
     * Behaves like inflateLayout, but takes the inflater from the context.
     */
    @JvmStatic
    fun inflateView(context: Context?, layoutRes: Int, container: ViewGroup?, attachToRoot: Boolean, labelParent: String): View {
        val view: View = LayoutInflater.from(context).inflate(layoutRes, container, attachToRoot)
        return view
    }

    /**
     * Returns the builder rather than a String so callers can keep appending; ints are written in
     * decimal, so ("w=", 3, ", h=", 4, "") holds "w=3, h=4".
     */
    @JvmStatic
    fun newBuilderFromFive(first: String, second: Int, third: String, fourth: Int, suffix: String): StringBuilder {
        return StringBuilder().append(first).append(second).append(third).append(fourth).append(suffix)
    }

    @JvmStatic
    fun newBuilderFromTwo(first: String, second: String): StringBuilder {
        return StringBuilder().append(first).append(second)
    }

    @JvmStatic
    fun newBuilderFromThree(first: String, second: String, third: String): StringBuilder {
        return StringBuilder().append(first).append(second).append(third)
    }

    /**
     * The padding passes through viewUtil.scale before use, and the lookup runs on holder, not
     * textView, returning null when no view has that id.
     */
    @JvmStatic
    fun bindPaddingAndFindView(viewUtil: ViewUtil, padding: Int, textView: TextView, holder: View, id: Int): View? {
        textView.setCompoundDrawablePadding(viewUtil.scale(padding))
        return holder.findViewById(id)
    }

    @JvmStatic
    fun verifyConcat(first: String, second: String, target: String, targetName: String, concatName: String) {
        first + second
    }

    /**
     * For example ("item", 3) gives "item3".
     */
    @JvmStatic
    fun concatInt(value: String, index: Int): String {
        return value + index
    }

    @JvmStatic
    fun concatLong(prefix: String, value: Long): String {
        return prefix + value
    }

    @JvmStatic
    fun concatThree(first: String, second: String, third: String): String {
        return first + second + third
    }

    @JvmStatic
    fun appendTwo(messageBuilder: StringBuilder, message: String, label: String): String {
        messageBuilder.append(message)
        messageBuilder.append(label)
        return messageBuilder.toString()
    }

    /**
     * Any list already stored under key is replaced by a fresh empty one; the returned list is the
     * instance held in the map, so adding to it changes the map's entry.
     */
    @JvmStatic
    fun putNewList(map: MutableMap<Any, ArrayList<Any>>, key: Any): ArrayList<Any> {
        val list: ArrayList<Any> = ArrayList()
        map.put(key, list)
        return list
    }

    /**
     * The message passes through b.g.b.e.m.C before Base64 encoding with the given flags, and the
     * builder's entire contents, including earlier text, are then appended to buffer.
     */
    @JvmStatic
    fun appendBase64(message: String, flags: Int, builder: StringBuilder, buffer: StringBuffer) {
        builder.append(Base64.encodeToString(b.g.b.e.m.C(message), flags))
        buffer.append(builder.toString())
    }

    @JvmStatic
    fun concatTwo(label: String, value: String): String {
        return label + value
    }

    @JvmStatic
    fun appendFour(messageBuilder: StringBuilder, first: String, second: String, third: String, fourth: String) {
        messageBuilder.append(first)
        messageBuilder.append(second)
        messageBuilder.append(third)
        messageBuilder.append(fourth)
    }

    @JvmStatic
    fun printCheckedError(label: String, labelName: String, value: String, valueName: String, exception: Exception) {
        exception.printStackTrace()
    }

    @JvmStatic
    fun invokeCharAt(text: CharSequence, index: Int, block: (Char) -> Any): Any {
        return block(text.get(index))
    }

    /**
     * KClass.qualifiedName is null for local and anonymous classes, so the extra then holds null.
     */
    @JvmStatic
    fun putClassNameExtra(value: Class<*>, intent: Intent, label: String) {
        intent.putExtra(label, value.kotlin.qualifiedName)
    }

    @JvmStatic
    fun newBuilder(prefix: String): StringBuilder {
        return StringBuilder().append(prefix)
    }

    /**
     * The new reference starts with element 0.
     */
    @JvmStatic
    fun createIntRef(result: Any?): Ref.IntRef {
        return Ref.IntRef()
    }

    /**
     * A new key goes to the end of iteration order, while replacing an existing key keeps its
     * original position.
     */
    @JvmStatic
    fun putNewLinkedList(map: LinkedHashMap<Any, ArrayList<Any>>, key: Any): ArrayList<Any> {
        val list: ArrayList<Any> = ArrayList()
        map.put(key, list)
        return list
    }

    /**
     * value.toUInt() keeps the bits, so negatives become large and the sum wraps modulo 2^32:
     * addUInt(5u, -1) gives 4u.
     */
    @JvmStatic
    fun addUInt(label: UInt, value: Int): UInt {
        return label + value.toUInt()
    }

    /**
     * The new reference starts with a null element.
     */
    @JvmStatic
    fun createObjectRef(result: Any?): Ref.ObjectRef<Any> {
        return Ref.ObjectRef<Any>()
    }

    @JvmStatic
    fun putFormattedExtra(value: String, valueName: String, first: String, second: String, third: String, intent: Intent, key: String) {
        // The extra's value is whatever OtherUserFragment.buildArguments builds from first, second
        // and third.
        intent.putExtra(key, OtherUserFragment.buildArguments(first, second, third))
    }

    /**
     * For example (10, 4, 0.5, 1) gives (10 - 4) * 0.5 + 1 = 4.
     */
    @JvmStatic
    fun scaleAndOffset(right: Float, left: Float, top: Float, bottom: Float): Float {
        return (right - left) * top + bottom
    }

    @JvmStatic
    fun logFragment(builder: StringBuilder, fragment: Fragment?, tag: String) {
        // A null fragment is appended as the text "null", and the builder's whole contents are
        // logged at debug level.
        builder.append(fragment)
        Log.d(tag, builder.toString())
    }

    @JvmStatic
    fun appendRecyclerText(view: RecyclerView, messageBuilder: StringBuilder): String {
        messageBuilder.append(view)
        return messageBuilder.toString()
    }

    @JvmStatic
    fun logMessage(message: String, suffix: String, tag: String) {
        Logger.log(tag, message + suffix)
    }

    @JvmStatic
    fun invokeULong(array: ULongArray, index: Int, block: (ULong) -> Any): Any {
        return block(array[index])
    }

    @JvmStatic
    fun newBuilderFromParts(prefix: String, value: Int, bundle: String): StringBuilder {
        return StringBuilder().append(prefix).append(value).append(bundle)
    }

    /**
     * The end index is length + value: (3, 2, "hello world", 0) gives "hello"; start beyond end or
     * end beyond the string's length throws StringIndexOutOfBoundsException.
     */
    @JvmStatic
    fun substringRange(length: Int, value: Int, message: String, start: Int): String {
        return message.substring(start, length + value)
    }

    @JvmStatic
    fun putQueryExtra(value: String, valueName: String, first: String, second: String, intent: Intent, key: String) {
        intent.putExtra(key, PostDetailFragment.newArguments(first, second))
    }

    @JvmStatic
    fun logErrorWithTag(prefix: String, throwable: Throwable, tag: String) {
        // The throwable is logged through its toString, class name and message, not its stack
        // trace.
        Log.e(tag, prefix + throwable)
    }

    @JvmStatic
    fun concatUri(prefix: String, label: Uri): String {
        return prefix + label
    }

    @JvmStatic
    fun getSystemServiceFromEdit(context: Context, contextName: String, editText: EditText, editTextName: String, service: String, message: String): Any {
        // Objects.requireNonNull throws NullPointerException with message when the service is
        // unavailable, so the return is never null; the caller must cast it.
        val systemService = context.getSystemService(service)
        Objects.requireNonNull(systemService, message)
        return systemService
    }

    @JvmStatic
    fun setViewVisibility(view: View, visibility: Int): HashMap<String, String?> {
        // The returned map is new and empty and has no link to the view.
        view.visibility = visibility
        return HashMap()
    }

    /**
     * For example ("a", 1, "b", 2) gives "a1b2".
     */
    @JvmStatic
    fun concatIntStringInt(start: String, mid: Int, end: String, offset: Int): String {
        return start + mid + end + offset
    }

    @JvmStatic
    fun checkConcatNotNull(prefix: String, value: Int, target: String, targetName: String, concatName: String) {
        prefix + value
    }

    @JvmStatic
    fun concatIntString(start: String, mid: Int, end: String): String {
        return start + mid + end
    }

    @JvmStatic
    fun getSystemServiceChecked(context: Context, contextName: String, view: View, viewName: String, service: String, message: String): Any {
        val systemService = context.getSystemService(service)
        Objects.requireNonNull(systemService, message)
        return systemService
    }

    @JvmStatic
    fun invokeUInt(array: UIntArray, index: Int, block: (UInt) -> Any): Any {
        return block(array[index])
    }

    @JvmStatic
    fun isEnabled(tag: String): Boolean {
        // The result is the login state; the !! throws NullPointerException while
        // LoginManager.instance is null.
        return LoginManager.instance!!.isLoggedIn()
    }

    @JvmStatic
    fun appendUrl(url: String, messageBuilder: StringBuilder): String {
        messageBuilder.append(UMLogUtils.makeUrl(url))
        return messageBuilder.toString()
    }

    @JvmStatic
    fun logError(message: String, exception: Exception) {
        // Joins the message with the exception's toString before passing it to b_2.c.
        b_2.c(message + exception)
    }
}
