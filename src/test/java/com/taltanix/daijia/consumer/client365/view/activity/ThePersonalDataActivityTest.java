/*
 * Exercises the personal data screen and its three editors, for name and gender, car number and
 * usual destination, against the stub server. One ActivityController is shared. Before each test,
 * the screen opens from the personal centre. edit() taps a row, builds the editor from the started
 * intent and pauses and stops the data screen. save() waits for the editor to finish, then
 * restarts and resumes it, as when one screen covers another. Each change is checked both in the
 * stub's stored member and on the data screen once the new value shows there.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class ThePersonalDataActivityTest extends AppTestCase {
    /**
     * Kept as a controller so the tests can drive pause, stop, restart and resume after an editor
     * closes.
     */
    private ActivityController<ThePersonalDataActivity> data;

    @Before
    public void openPersonalData() {
        data = Robolectric.buildActivity(ThePersonalDataActivity.class,
                openFromPersonalCentre(R.id.personal_photo)).setup();
        // Waiting for the name line makes sure member data has loaded before any test taps a row;
        // name and gender are joined by a space.
        waitForShown(R.id.personal_data_name, "张三 先生");
    }

    /** Name and gender, car number and a suggested destination are saved and shown on coming back. */
    @Test
    public void editsNameCarAndDestination() {
        YourRespectfulNameActivity name = edit(R.id.personal_data_name_item, YourRespectfulNameActivity.class);
        assertEquals("张三", text(name, R.id.respectful_name));
        ((EditText) name.findViewById(R.id.respectful_name)).setText(" 李四 ");
        // This choice sets the gender to 女士, as the stored member confirms.
        name.findViewById(R.id.personal_name_ms).performClick();
        save(name, R.id.save_respectful_name);
        assertEquals("李四", server.member(PHONE).memberName);
        assertEquals("女士", server.member(PHONE).memberGender);
        // The new name and gender show only after the data screen resumes.
        waitForShown(R.id.personal_data_name, "李四 女士");

        EditEveryMessageActivity car = edit(R.id.personal_data_car_item, EditEveryMessageActivity.class);
        assertEquals("浙A12345", text(car, R.id.edit_the_information));
        ((EditText) car.findViewById(R.id.edit_the_information)).setText("浙A88888");
        save(car, R.id.save_message_btn);
        assertEquals("车牌号保存成功", ShadowToast.getTextOfLatestToast());
        waitForShown(R.id.personal_data_car, "浙A88888");

        final DestinationUploadActivity usual = edit(R.id.personal_data_usual_item, DestinationUploadActivity.class);
        final AutoCompleteTextView search = (AutoCompleteTextView) usual.findViewById(R.id.destination_search);
        search.setText("黄龙");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The first search for "黄龙" yields two suggestions.
                return search.getAdapter().getCount() == 2;
            }
        });
        // Typing on while a search is on its way, the field's own filter leaves the second alone
        ((Filterable) search.getAdapter()).getFilter().filter("黄龙");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The local filter narrows the list to one suggestion.
                return search.getAdapter().getCount() == 1;
            }
        });
        search.showDropDown(); // then a tap on it
        // Idling lays out the popup's list so its first child exists.
        shadowOf(Looper.getMainLooper()).idle();
        ListView drop = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Picking fills the field with the full place name and keeps its coordinates, which are
        // stored as lat and lng below.
        drop.performItemClick(drop.getChildAt(0), 0, 0);
        assertEquals("黄龙体育中心", search.getText().toString());
        save(usual, R.id.save_destination_btn);
        StubServer.Member m = server.member(PHONE);
        assertEquals("黄龙体育中心", m.memberUsual);
        assertEquals(30.2683, m.memberUsualLat, 1e-6);
        assertEquals(120.1429, m.memberUsualLng, 1e-6);
        waitForShown(R.id.personal_data_usual, "黄龙体育中心");
    }

    /** The current position is offered as the destination, with the phone's coordinates. */
    @Test
    public void savesCurrentPositionAsDestination() {
        final DestinationUploadActivity usual = edit(R.id.personal_data_usual_item, DestinationUploadActivity.class);
        final TextView position = (TextView) usual.findViewById(R.id.destination_position);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The label is filled once the fix is geocoded, and it starts with the "当前位置："
                // prefix.
                return position.getText().toString().startsWith("当前位置：");
            }
        });
        // Drops the prefix, leaving the address that should be saved.
        String address = position.getText().toString().substring("当前位置：".length());
        // Tapping the label picks the current position as the destination.
        position.performClick();
        save(usual, R.id.save_destination_btn);
        StubServer.Member m = server.member(PHONE);
        assertEquals(address, m.memberUsual);
        // Compared with the test location within 1e-4.
        assertEquals(LAT, m.memberUsualLat, 1e-4);
        assertEquals(LNG, m.memberUsualLng, 1e-4);
        waitForShown(R.id.personal_data_usual, address);
    }

    /** Blank name and blank destination get their prompts and send nothing; a refused car number shows the server's message. */
    @Test
    public void blankInputPromptsAndRefusedCarNumberShowsServerMessage() {
        YourRespectfulNameActivity name = edit(R.id.personal_data_name_item, YourRespectfulNameActivity.class);
        ((EditText) name.findViewById(R.id.respectful_name)).setText("  ");
        // A name of only spaces counts as blank and gets the prompt dialog.
        name.findViewById(R.id.save_respectful_name).performClick();
        assertEquals("请输入您的称谓", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Leaves the editor without saving; because save() isn't used, the data screen is
        // restarted and resumed by hand.
        name.backAction(null);
        data.restart().resume();
        DestinationUploadActivity usual = edit(R.id.personal_data_usual_item, DestinationUploadActivity.class);
        ((EditText) usual.findViewById(R.id.destination_search)).setText("");
        usual.findViewById(R.id.save_destination_btn).performClick();
        assertEquals("请输入常用目的地", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        usual.backAction(null);
        data.restart().resume();
        // Lets pending work run, so a request sent late would still show in the checks below.
        settle();
        assertTrue(server.requests("updateNameGender").isEmpty());
        assertTrue(server.requests("updateUsuallyAddress").isEmpty());

        EditEveryMessageActivity car = edit(R.id.personal_data_car_item, EditEveryMessageActivity.class);
        // Both an empty and an over-long car number are refused with the same toast.
        for (final String refused : new String[]{"", "浙A123456789"}) {
            ((EditText) car.findViewById(R.id.edit_the_information)).setText(refused);
            // Reset so the wait can end only on a toast raised by this click, not one left from
            // the last round.
            ShadowToast.reset();
            car.findViewById(R.id.save_message_btn).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
            assertEquals("车牌号格式不正确", ShadowToast.getTextOfLatestToast());
        }
        // After the refusals the editor stays open and the stored car number is unchanged.
        assertFalse(car.isFinishing());
        assertEquals("浙A12345", server.member(PHONE).memberCarId);
    }

    /** Taps a row: the personal data screen goes out of view while its editor is open. */
    private <T extends Activity> T edit(int row, Class<T> editor) {
        data.get().findViewById(row).performClick();
        // Built from the intent the row started, so what the data screen passed reaches the
        // editor.
        T screen = Robolectric.buildActivity(editor, shadowOf(data.get()).getNextStartedActivity()).setup().get();
        data.pause().stop();
        return screen;
    }

    /** Taps save; once the editor has finished, the personal data screen comes back into view. */
    private void save(final Activity editor, int button) {
        editor.findViewById(button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        data.restart().resume();
    }

    /**
     * Polls the data screen until the view shows the value; the screen must be resumed for updates
     * to land.
     */
    private void waitForShown(final int id, final String value) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return value.equals(text(data.get(), id));
            }
        });
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
