/*
 * Checks app resources: a resource id used as a raw number must still name the privacy string, and
 * every layout file under src/main/res/layout must inflate without a runtime exception.
 */
package com.wt.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void literalIdsKeepTheirValues() {
        Context context = RuntimeEnvironment.getApplication();
        // PrivacyClickListener reads the privacy page's title by this number
        assertEquals(0x7f1000f9, R.string.terms_privacy);
        // 2131755257 is the decimal form of 0x7f1000f9, so the string is read by the raw number,
        // just as the listener does.
        assertEquals("Privacy policy", context.getString(2131755257));
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        // The relative path resolves against the JVM working directory. Each file name, minus
        // .xml, is looked up as a field of R.layout by reflection.
        for (File file : new File("src/main/res/layout").listFiles()) {
            String name = file.getName().replace(".xml", "");
            // the <merge> roots inflate into their view, the others stand alone
            boolean merge = new String(Files.readAllBytes(file.toPath())).contains("<merge");
            try {
                // A merge root can only be inflated into a parent with attachToRoot set to true.
                // Failures are collected, so one run reports every broken layout.
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), merge);
            } catch (RuntimeException e) {
                failed.add(name + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
