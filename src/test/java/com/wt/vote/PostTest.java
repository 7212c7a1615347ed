/*
 * Exercises picture picking, cropping and posting a vote under Robolectric, with native graphics
 * at a fixed phone screen size. picture() seeds the media store with solid-colour JPEGs, and
 * picker(), pick() and crop() drive ImagePickerFragment and ImageCropFragment inside
 * ModalActivity. next() follows each activity start and keeps its intent in the static started, so
 * a test can later hand a result back with receiveResult. The tests check album lists, the
 * selection limit, a square avatar crop, and a full post with mention, topic, pictured option and
 * time limit checked against the server. They also check the toasts that refuse an incomplete
 * post.
 */
package com.wt.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.ui2.ImagePreviewDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import app.dialog.PostResultPgae;
import app.dialog.PostTimeDialog;
import app.log.LoginManager;
import app.picker.ImageCropFragment;
import app.picker.ImagePickerFragment;
import com.wt.vote.apiUtil.ContentData;
import com.wt.vote.attitle.REditText;
import com.wt.vote.attitle.RObject;
import com.wt.vote.post.PostMainPage;
import com.wt.vote.widget.EasyPickerView;
import device.Start;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import com.wt.vote.rootContainer.ModalActivity;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PostTest {

    @Before
    public void mediaStore() {
        TestSupport.freshDevice();
        // the phone-state request that each screen makes on resume was answered at launch
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Puts a w x h JPEG into the media store under bucket (DCIM or Pictures), as a camera app would; gives its file path. */
    static String picture(String bucket, String name, int w, int h, int color) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, bucket + "/");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The bucket id is the bucket name's hashCode, so pictures put under the same name share
        // one id.
        values.put(MediaStore.Images.Media.BUCKET_ID, bucket.hashCode());
        // insert returns the new row's content URI, which is then both written to and queried.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // The stored JPEG keeps the w x h pixel size, which the crop tests rely on, e.g. 320 x
            // 240 for the avatar.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The DATA column holds the picture's file path, the value the picker hands back in
        // "setpic" and that the tests compare against.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /**
     * Set by next(); tests copy it right after a next() call, since the following next()
     * overwrites it, and pass it to receiveResult as the request being answered.
     */
    private static Intent started;

    /** Starts the activity that from started last, as the system would; started keeps its intent. */
    static ModalActivity next(Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each start is
        // followed once; the assertion fails the test when nothing was started.
        started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        ModalActivity activity = Robolectric.buildActivity(ModalActivity.class, started).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs the main-looper tasks that fall due within the next 100 ms, so posted clicks and
        // layout take effect before the caller inspects views.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static Fragment page(ModalActivity activity) {
        // The content page of a ModalActivity is found by the "newcontent" tag.
        return activity.getSupportFragmentManager().findFragmentByTag("newcontent");
    }

    /** Taps the row at position in a list. */
    static void tap(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so the list
        // is scrolled and the looper idled before the lookup.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        idle();
    }

    static ModalActivity picker(String fromWhere, int max) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModalActivity.class);
        intent.putExtra("contentFragment", ImagePickerFragment.class.getName());
        // With "report_pic" or "feedback_pic" and a limit of 1, the picker returns a path in
        // "setpic" and finishes; with "account_setPage" it goes on to the crop page instead.
        intent.putExtra("argument", ImagePickerFragment.createArguments(fromWhere, "Pick", max, true));
        ModalActivity activity = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Picks the pictures at these grid positions and confirms. */
    static void pick(ModalActivity activity, int... positions) {
        ImagePickerFragment picker = (ImagePickerFragment) page(activity);
        // Positions are tapped in the given order, so the selection order follows the arguments;
        // doneText then confirms.
        for (int position : positions) tap(picker.imageGrid, position, R.id.photo_image_container);
        picker.doneText.performClick();
        idle();
    }

    /** Crops each picture as it stands, once it shows in colors[i] inside the (otherwise dimmed) frame (the last one marked as the cover when cover is set), and returns the crop's result. */
    static Intent crop(ModalActivity activity, boolean cover, int... colors) {
        ImageCropFragment crop = (ImageCropFragment) page(activity);
        // colors needs at least one entry per path, or colors[i] throws; each pass waits for the
        // drawable and then for its colour on screen before tapping done, so every crop uses the
        // loaded picture.
        for (int i = 0; i < crop.getPaths().size(); i++) {
            TestSupport.await(() -> crop.getCropView().getCropImageView().getDrawable() != null);
            int color = colors[i];
            TestSupport.await(() -> TestSupport.drawn(crop.getCropView(), color));
            // Only the last picture gets the cover tap, which is why the post test sees
            // selectedIndex 1 for two pictures.
            if (cover && i == crop.getPaths().size() - 1) crop.getCoverButton().performClick();
            activity.findViewById(R.id.crop_done_text).performClick();
        }
        // After the last done tap the crop page finishes its activity; the result intent is read
        // only then.
        TestSupport.await(activity::isFinishing);
        return shadowOf(activity).getResultIntent();
    }

    static String texts(Activity activity) {
        return Start.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void pickerShowsTheAlbumsAndReturnsAPictureOrACameraShot() throws Exception {
        String camera = picture("DCIM", "a.jpg", 64, 48, Color.RED);
        picture("Pictures", "b.jpg", 64, 48, Color.BLUE);
        String shot = picture("Pictures", "c.jpg", 48, 64, Color.GREEN);
        ModalActivity activity = picker("report_pic", 1);
        ImagePickerFragment picker = (ImagePickerFragment) page(activity);
        // Three pictures spread over DCIM and Pictures make two albums.
        assertEquals(2, picker.buckets.size());
        assertEquals(picker.currentBucket.bucketName, picker.bucketNameView.getText().toString());
        // the albums' list: the camera album shows its one picture
        activity.findViewById(R.id.myCatalog).performClick();
        // The album order is not fixed here, so the DCIM row's index is worked out first and then
        // clicked in the popup list.
        int album = picker.buckets.get(0).bucketName.equals("DCIM") ? 0 : 1;
        ((ListView) picker.bucketPopup.getContentView()).performItemClick(null, album, album);
        idle();
        assertEquals("DCIM", picker.bucketNameView.getText().toString());
        assertEquals(1, picker.imageGrid.getAdapter().getItemCount());
        pick(activity, 0);
        assertTrue(activity.isFinishing());
        // With a limit of 1, the single pick finishes the picker, and its "setpic" extra is the
        // DCIM picture's file path.
        assertEquals(camera, shadowOf(activity).getResultIntent().getStringExtra("setpic"));

        // the camera, once its permission is granted, writes through the app's FileProvider
        activity = picker("feedback_pic", 1);
        activity.findViewById(R.id.cameraButton).performClick();
        // The camera button asks for CAMERA; the grant is made on the shadow application and then
        // reported to the activity, as the system would after the user's answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.wt.vote.myfileprovider", output.getAuthority());
        // Plays the camera app: the green shot's bytes are written to the FileProvider URI given
        // in EXTRA_OUTPUT before RESULT_OK is delivered.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(new File(shot).toPath()));
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertTrue(activity.isFinishing());
        String path = shadowOf(activity).getResultIntent().getStringExtra("setpic");
        // Equal lengths show that the returned path holds a file the size of the one written.
        assertEquals(new File(shot).length(), new File(path).length());
    }

    @Test
    public void pickerKeepsAtMostItsLimitAndWantsOne() throws Exception {
        // Five pictures against a limit of four.
        for (int i = 0; i < 5; i++) picture("DCIM", i + ".jpg", 32, 32, Color.GRAY);
        ModalActivity activity = picker("post_pic", 4);
        ImagePickerFragment picker = (ImagePickerFragment) page(activity);
        // Confirming with nothing picked is refused with the vpn_message_select toast.
        picker.doneText.performClick();
        idle();
        assertEquals(activity.getString(R.string.vpn_message_select), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 5; i++) tap(picker.imageGrid, i, R.id.photo_image_container);
        // the fifth pick drops the first
        assertEquals(4, picker.selectedItems.size());
        assertFalse(picker.currentBucket.imageList.get(0).selected);
        // Worked case: taps on 0 to 3 select [0,1,2,3], then the fifth tap drops 0, leaving
        // [1,2,3,4] with picture 4 last and numbered "4" on its badge.
        assertEquals(picker.currentBucket.imageList.get(4), picker.selectedItems.get(3));
        TextView badge = picker.imageGrid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.photo_check_view);
        assertEquals("4", badge.getText().toString());
        // a second tap takes a picture out again
        tap(picker.imageGrid, 4, R.id.photo_image_container);
        assertEquals(3, picker.selectedItems.size());
    }

    @Test
    public void cropGivesASquareAvatar() throws Exception {
        String original = picture("DCIM", "me.jpg", 320, 240, Color.RED);
        ModalActivity activity = picker("account_setPage", 1);
        pick(activity, 0);
        // For an avatar the cover button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.crop_cover_button).getVisibility());
        Intent result = crop(activity, false, Color.RED);
        assertEquals(Collections.singletonList(original), result.getStringArrayListExtra("setpic2"));
        // With no cover tap, postcover is -1; setpic2 keeps the original path, while setpic holds
        // the cropped file.
        assertEquals(-1, result.getIntExtra("postcover", 0));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result.getStringArrayListExtra("setpic").get(0), bounds);
        assertTrue(bounds.outWidth > 0);
        // The crop of a 320 x 240 picture decodes to a width and height that are equal and
        // non-zero.
        assertEquals(bounds.outWidth, bounds.outHeight);
    }

    @Test
    public void aNewUserPostsAVoteWithPicturesTopicsAndATimeLimit() throws Exception {
        TestSupport.login("13900000012");
        ContentData.LoginUserInfo friend = LoginManager.getInstance().getUserInfo();
        Map<String, String> topic = new HashMap<>();
        topic.put("postQuestion", "Cats or dogs?");
        topic.put("countPostImg", "0");
        topic.put("opinionInfo", "[{\"info\":\"Y2F0cw\",\"isEncode\":1,\"countImg\":0}]");
        topic.put("popularInfo", "[{\"iObjectText\":\"#pets#\"}]");
        // The friend's post carries the "#pets#" popular topic; the second user then follows the
        // friend, who becomes the one row the @ list is awaited to show.
        TestSupport.post("postnewpoticpost", topic, true);
        TestSupport.login("13900000011");
        TestSupport.post("followuser", Collections.singletonMap("uid", friend.iUserID), true);
        picture("DCIM", "one.jpg", 320, 240, Color.RED);
        long second = System.currentTimeMillis() / 1000; // the picker lists the newest first, by the second each was added
        while (System.currentTimeMillis() / 1000 == second) Thread.sleep(10);
        picture("DCIM", "two.jpg", 240, 320, Color.BLUE);

        // Post: two pictures picked and cropped, the second the cover
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.postGroup).performClick();
        ModalActivity activity = next(main);
        Intent pickIntent = started;
        RecyclerView grid = ((ImagePickerFragment) page(activity)).imageGrid;
        TestSupport.await(() -> TestSupport.drawn(grid, Color.RED) && TestSupport.drawn(grid, Color.BLUE));
        // Picks blue then red; crop expects them in that order and marks red, the last, as cover,
        // and its result is handed to main as the answer to the picker's intent, after which main
        // opens the post page.
        pick(activity, 0, 1);
        shadowOf(main).receiveResult(pickIntent, Activity.RESULT_OK, crop(activity, true, Color.BLUE, Color.RED));
        ModalActivity post = next(main);
        PostMainPage page = (PostMainPage) page(post);
        assertEquals(2, page.getImageAdapter().paths.size());
        // selectedIndex 1 is the red cover, the second of the two paths.
        assertEquals(1, page.getImageAdapter().selectedIndex);
        View cover = post.<RecyclerView>findViewById(R.id.postMainImagesRecyclerView).findViewHolderForAdapterPosition(1).itemView;
        ProfileTest.inside(cover.findViewById(R.id.hint), cover.findViewById(R.id.img));

        // title, then the description with one @user and one #topic
        ((EditText) post.findViewById(R.id.postMainTitleEditTv)).setText("Which colour?");
        post.findViewById(R.id.postMainContentEditTv).performClick();
        ModalActivity editor = next(post);
        REditText edit = editor.findViewById(R.id.postEditTvPageContentEditTv);
        ListView list = editor.findViewById(R.id.postEditTvListView);
        editor.findViewById(R.id.postEditTvPageATBtn).performClick();
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Picking the only row inserts the mention at the cursor, and "asks " is then typed after
        // it.
        list.performItemClick(null, 0, 0);
        edit.getText().insert(edit.getSelectionStart(), "asks ");
        editor.findViewById(R.id.postEditTvPageHBtn).performClick();
        // The # button fills the list with one RObject, the popular topic.
        TestSupport.await(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) instanceof RObject);
        // a typed topic that finds nothing leaves the popular topics to pick from
        edit.getText().insert(edit.getSelectionStart(), "#");
        edit.getText().insert(edit.getSelectionStart(), "zz");
        okhttp3.Dispatcher requests = ((app.base.WebBaseFragment) page(editor)).webUtilOf().getHttpClient().dispatcher();
        // Waits for the typed query's search request to leave OkHttp's dispatcher, then idles the
        // looper so its response reaches the list.
        TestSupport.await(() -> requests.runningCallsCount() == 0);
        ShadowLooper.idleMainLooper();
        String topicId = ((RObject) list.getAdapter().getItem(0)).getObjectId();
        // Picking the topic replaces the typed "#zz": the expected description below holds only
        // the mention, "asks " and "#pets#".
        list.performItemClick(null, 0, 0);
        editor.findViewById(R.id.postEditTvPage_naviRightBtn).performClick();
        assertTrue(editor.isFinishing());
        // The page keeps the chosen topic under the id read from the list.
        assertEquals(topicId, page.getTopics().get(0).getObjectId());
        String description = "@" + friend.iName + " asks  #pets#  ";
        assertEquals(description.trim(), ((TextView) post.findViewById(R.id.postMainContentEditTv)).getText().toString().trim());

        // three options, the second with a picture
        RecyclerView options = post.findViewById(R.id.postMainVoteListView);
        String[] names = {"Red", "Blue", "Green"};
        for (int i = 0; i < 3; i++) {
            // Each add tap opens an answer row at i, whose text field then gets the name.
            tap(options, i, R.id.add_item_button);
            ((EditText) options.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.action_info)).setText(names[i]);
        }
        // The image button on row 1 opens a picker; its result, fed back to the post under the
        // saved intent, turns that row into type 1.
        tap(options, 1, R.id.action_image);
        ModalActivity optionPicker = next(post);
        Intent optionIntent = started;
        pick(optionPicker, 0);
        shadowOf(post).receiveResult(optionIntent, Activity.RESULT_OK, shadowOf(optionPicker).getResultIntent());
        idle();
        assertEquals(1, page.getVoteAdapter().items.get(1).type);

        // 3 days: the day wheel dragged up two rows
        page.getTimeToggleBtn().performClick();
        PostTimeDialog days = (PostTimeDialog) ShadowDialog.getLatestDialog();
        EasyPickerView wheel = days.getPickerView();
        // The drag starts at the wheel's centre and moves up by two rows, each row one item height
        // plus its gap; after confirming, the time label is expected to read 3 days.
        int y = wheel.getHeight() / 2, rows = 2 * (wheel.itemHeight + wheel.itemGap);
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, y - rows, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, y - rows, 0));
        days.findViewById(R.id.btnOk).performClick();
        assertEquals(post.getString(R.string.poll_will_stop_after, 3), page.getTimeShowTv().getText().toString());
        // opened again, the wheel comes back to 3 days
        page.getTimeShowTv().performClick();
        PostTimeDialog again = (PostTimeDialog) ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        TestSupport.drawn(again.getPickerView(), Color.BLACK); // its first frame comes after the turn's 500 ms, as on a slow phone
        // Confirming the reopened dialog without a drag keeps 3 days, so the wheel came back to
        // the saved value.
        again.findViewById(R.id.btnOk).performClick();
        assertEquals(post.getString(R.string.poll_will_stop_after, 3), page.getTimeShowTv().getText().toString());

        post.findViewById(R.id.postMain_naviRightBtn).performClick();
        // Sending swaps the page for the result page, whose message is checked once it has been
        // laid out.
        TestSupport.await(() -> page(post) instanceof PostResultPgae);
        TextView message = post.findViewById(R.id.result_desc);
        TestSupport.await(() -> message.getWidth() > 0);
        assertTrue(message.getText().length() > 0);
        post.findViewById(R.id.go_detail_button).performClick();
        ModalActivity detail = next(post);
        // The detail page's argument bundle carries the new post's iPostID, used to ask the server
        // for its stored data.
        String postId = ((Bundle) started.getParcelableExtra("argument")).getString("iPostID");
        TestSupport.await(() -> texts(detail).contains("Which colour?"));
        for (String name : names) assertTrue(texts(detail), texts(detail).contains(name));
        JsonObject info = JsonParser.parseString(TestSupport.post("gettopicpostinfo", Collections.singletonMap("topicPostId", postId), true)).getAsJsonObject();
        assertEquals(2, info.getAsJsonArray("iPostImg").size());
        // The server's copy records two pictures, a time limit, the mentioned friend as the first
        // user, and three answers, of which the second has an image URL under "/files/" and the
        // third none.
        assertEquals(1, info.get("iIsTimeLimit").getAsInt());
        assertEquals(friend.iUserID, info.getAsJsonArray("iUserInfo").get(0).getAsJsonObject().get("iUid").getAsString());
        JsonArray answers = info.getAsJsonArray("iAnswerList");
        assertEquals(3, answers.size());
        assertTrue(answers.get(1).getAsJsonObject().get("iAnswerImg").getAsString().contains("/files/"));
        assertEquals("", answers.get(2).getAsJsonObject().get("iAnswerImg").getAsString());
        ViewPager images = detail.findViewById(R.id.detailPage_topImvViewPager);
        assertEquals(2, images.getAdapter().getCount());

        // and it shows in the time-limited timeline
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the home index's card shows the cover
        TestSupport.await(() -> TestSupport.drawn(home.findViewById(R.id.indexMainViewPager), Color.RED));
        // The resultGroup tab lists the time-limited posts, and the new title is awaited there.
        home.findViewById(R.id.resultGroup).performClick();
        TestSupport.await(() -> texts(home).contains("Which colour?"));
    }

    @Test
    public void aPostWithoutATitleOrAnAnswerIsRefused() throws Exception {
        TestSupport.login("13900000021");
        // The same one-picture list goes in as both topPicDatas and oriPicDatas, which opens the
        // post page directly without the picker and crop.
        ArrayList<String> pictures = new ArrayList<>(Collections.singletonList(picture("DCIM", "p.jpg", 64, 48, Color.RED)));
        Bundle args = new Bundle();
        args.putStringArrayList("topPicDatas", pictures);
        args.putStringArrayList("oriPicDatas", pictures);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModalActivity.class);
        intent.putExtra("contentFragment", PostMainPage.class.getName());
        intent.putExtra("argument", args);
        ModalActivity post = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        idle();
        View send = post.findViewById(R.id.postMain_naviRightBtn);
        send.performClick();
        idle();
        // Refusals come in order, each as a toast: no title, then no answer, then a blank answer.
        assertEquals(post.getString(R.string.no_tag_title_alert_message), ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.postMainTitleEditTv)).setText("Why?");
        post.findViewById(R.id.postMainContentEditTv).performClick();
        ModalActivity editor = next(post);
        ((REditText) editor.findViewById(R.id.postEditTvPageContentEditTv)).getText().append("Tell me");
        editor.findViewById(R.id.postEditTvPage_naviRightBtn).performClick();
        send.performClick();
        idle();
        assertEquals(post.getString(R.string.no_opinion_alert_message), ShadowToast.getTextOfLatestToast());
        // an answer left blank
        tap(post.findViewById(R.id.postMainVoteListView), 0, R.id.add_item_button);
        send.performClick();
        idle();
        assertEquals(post.getString(R.string.no_opinion_info_alert_message), ShadowToast.getTextOfLatestToast());
        // After a refusal the send button stays enabled and matchUtilView stays hidden.
        assertTrue(send.isEnabled());
        assertEquals(View.GONE, post.findViewById(R.id.postMain_matchUtilView).getVisibility());

        // the picture's preview, closed by a tap on it
        tap(post.findViewById(R.id.postMainImagesRecyclerView), 0, R.id.img);
        ImagePreviewDialog preview = (ImagePreviewDialog) ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        // The preview holds one page for the one picture.
        assertEquals(1, preview.viewPager.getAdapter().getCount());
        View picture = preview.imageViews.get(0);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap; the dialog is gone once the
        // looper has run for a second.
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(preview.isShowing());
    }
}
