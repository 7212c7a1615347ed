/*
 * Callback receiving a positioned result, an error with code, a connection-lost flag and a
 * non-null message, or an item-view click.
 */
package app.comment;

import android.view.View;

import org.jetbrains.annotations.NotNull;

public interface ResultCallback<T> {

    void onResult(int position, T object);

    void onError(int errorCode, boolean connectionLost, @NotNull String message);

    void onItemClick(@NotNull View itemView, int position, T object);

}
