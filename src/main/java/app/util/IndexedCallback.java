package app.util;

/**
 * 具有Index属性的回调
 */
public interface IndexedCallback<T> {
    /**
     * Reports newItem having been inserted at position index.
     */
    void onItemInserted(final int index, final T newItem);

    /**
     * 已移除Item
     *
     * @param index   Item下标
     * @param oldItem Item的对象
     */
    void onItemRemoved(final int index, final T oldItem);
}
