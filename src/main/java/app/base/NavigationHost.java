/*
 * Implemented by the hosting activity so that fragments can go back or swap the shown fragment.
 */
package app.base;

import androidx.fragment.app.Fragment;

import org.jetbrains.annotations.Nullable;

public interface NavigationHost {
    int goBack();

    void switchFragment(@Nullable Fragment newFragment, boolean addToBackStack, boolean useAnimation);
}
