package app.util;

/**
 * 具有Index属性的回调
 */
public interface IndexedCallback<T> {
    /**
     * Reports a tap on the user (avatar or name) of the item at position index.
     */
    void onUserClick(final int index, final T item);

    /**
     * Reports a tap on the item at position index.
     *
     * @param index   Item下标
     * @param item Item的对象
     */
    void onItemClick(final int index, final T item);
}
