package com.wt.vote;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void literalIdsKeepTheirValues() {
        Context context = RuntimeEnvironment.getApplication();
        // PrivacyClickListener reads the privacy page's title by this number
        assertEquals(0x7f1000f9, R.string.terms_privacy);
        assertEquals("Privacy policy", context.getString(2131755257));
    }
}
