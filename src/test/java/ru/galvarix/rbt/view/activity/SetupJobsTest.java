/*
 * Robolectric tests of the settings of an owned tone's setups ("when" and "who") and of contact
 * groups. setUp starts a backend stub, stores the MGN branch and a password account, starts the
 * tabs and walks to the setup list of the tone Гроза, so every test starts there. Tests drive the
 * edit screens through JobSteps and AppTestSupport. They then read the account's tones or groups
 * straight from the stub through JobSteps.serverGet and match fragments of the returned JSON, so
 * each check covers what the server stored, not only the screen.
 */
package ru.galvarix.rbt.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.galvarix.rbt.AppTestSupport.click;
import static ru.galvarix.rbt.AppTestSupport.clickText;
import static ru.galvarix.rbt.AppTestSupport.findShown;
import static ru.galvarix.rbt.AppTestSupport.findText;
import static ru.galvarix.rbt.AppTestSupport.root;
import static ru.galvarix.rbt.AppTestSupport.screenTexts;
import static ru.galvarix.rbt.AppTestSupport.settle;
import static ru.galvarix.rbt.AppTestSupport.startTabs;
import static ru.galvarix.rbt.AppTestSupport.storeAccount;
import static ru.galvarix.rbt.AppTestSupport.storeBranch;
import static ru.galvarix.rbt.view.activity.JobSteps.clickId;
import static ru.galvarix.rbt.view.activity.JobSteps.openCabinet;
import static ru.galvarix.rbt.view.activity.JobSteps.touch;
import static ru.galvarix.rbt.view.activity.JobSteps.type;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.galvarix.rbt.AppTestSupport;
import ru.galvarix.rbt.R;
import stubs.backend.BackendStub;

/** A17: setups of an owned tone (when, who) and contact groups, kept by the stand-in per account. */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {
    /**
     * Started in setUp and stopped in tearDown, once per test.
     */
    private BackendStub backend;
    private TabsActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = AppTestSupport.startBackend();
        storeBranch("MGN");
        // A stored account makes startTabs log in with a password, and the setups read later are
        // this account's.
        storeAccount("79161234567", "123456");
        activity = startTabs();
        // Every test begins on the tone's setup list.
        openSetups();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(backend);
    }

    /** Cabinet → my tones (loaded from the server) → Гроза → settings → incoming calls: its setups. */
    private void openSetups() throws Exception {
        openCabinet(activity);
        clickId(activity, R.id.action_my_melodies);
        clickText(root(activity), "Гроза");
        clickText(root(activity), "Настроить");
        clickId(activity, R.id.incoming_calls);
    }

    private View screen() {
        // Looked up on every call, because each navigation step replaces what the root holds.
        return root(activity);
    }

    /** Clicks the n-th part of the when screen's "С … по …" text, which opens its picker. */
    private void clickPeriodPart(int n) throws InterruptedException {
        TextView period = findShown(screen(), R.id.period_text);
        // The spans come in text order: index 0 is the start part after "С", index 1 the end part
        // after "по".
        ClickableSpan[] spans = ((Spanned) period.getText()).getSpans(0, period.length(), ClickableSpan.class);
        // Calls the span directly, with no touch; settle then runs the dialog it opens.
        spans[n].onClick(period);
        settle();
    }

    private void confirm(Dialog dialog) throws InterruptedException {
        // Both the time and date picker dialogs are AlertDialogs, so the positive button applies
        // the value set on them.
        click(((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The zg tones of the account with their setups, as the stand-in holds them. */
    private String serverTones() throws Exception {
        // Uses a session of its own, so the app's stored session is left as it was.
        return JobSteps.serverGet(backend, "79161234567", "123456", "user/list/tone/zg");
    }

    private void assertOnServer(String part) throws Exception {
        String tones = serverTones();
        // The whole body is the failure message, so a mismatch shows what the server holds.
        assertTrue(tones, tones.contains(part));
    }

    /** "When" by days of the week: a new setup, its last day picked in the week-day picker, saved. */
    @Test
    public void newSetupWeekDays() throws Exception {
        clickId(activity, R.id.action_new_setup);
        clickId(activity, R.id.when_button);
        clickId(activity, R.id.period_weekly);
        // Index 1 is the end of the period, the last day.
        clickPeriodPart(1);
        // The day entry is touched rather than clicked, and it is searched in the dialog's decor
        // view, because the dialog is not part of the activity's root.
        touch(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Суббота"));
        clickId(activity, R.id.action_save);
        // New setups are saved twice here and in firstGroupCreatedOnWho, while edits of an
        // existing setup save once.
        clickId(activity, R.id.action_save);
        assertNotNull(findText(screen(), "с понедельника по субботу"));
        // Days are numbered from Monday as 1, so Monday to Saturday is stored as start 1, end 6.
        assertOnServer("\"time\":{\"type\":\"week\",\"start\":\"1\",\"end\":\"6\"}");
    }

    /** "When" by times of the day: the existing setup edited with the time picker. */
    @Test
    public void editSetupTimes() throws Exception {
        clickText(screen(), "Изменить");
        clickId(activity, R.id.when_button);
        clickId(activity, R.id.period_dayly);
        clickPeriodPart(0);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 7 and minute 45 come out zero-padded on the server as 07:45.
        time.updateTime(7, 45);
        confirm(time);
        clickId(activity, R.id.action_save);
        assertOnServer("\"time\":{\"type\":\"day\",\"start\":\"07:45\"");
    }

    /** "When" by dates of the year: the existing setup edited with the date picker. */
    @Test
    public void editSetupDates() throws Exception {
        clickText(screen(), "Изменить");
        clickId(activity, R.id.when_button);
        clickId(activity, R.id.period_yearly);
        clickPeriodPart(0);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is the third month. With day 8, the server
        // string reads 03.08.
        date.updateDate(2024, 2, 8);
        confirm(date);
        clickId(activity, R.id.action_save);
        assertOnServer("\"time\":{\"type\":\"year\",\"start\":\"03.08\"");
    }

    /** "Who": the existing group setup changed to a contact, to everyone, to another group. */
    @Test
    public void editSetupWho() throws Exception {
        clickText(screen(), "Изменить");
        clickId(activity, R.id.target_button);
        clickId(activity, R.id.target_contact);
        // Typed without the 7; the stored code comes back as 79160000005.
        type(activity, R.id.contact_number, "9160000005");
        type(activity, R.id.contact_name, "Брат");
        clickId(activity, R.id.action_save);
        // Each "who" change below starts from the setup as the previous save left it.
        assertOnServer("\"target\":{\"type\":\"contact\",\"code\":\"79160000005\",\"name\":\"Брат\"}");

        clickId(activity, R.id.target_button);
        clickId(activity, R.id.target_everyone);
        clickId(activity, R.id.action_save);
        assertOnServer("\"target\":{\"type\":\"default\"");

        clickId(activity, R.id.target_button);
        clickId(activity, R.id.target_group);
        // rowOf clicks the whole list row that holds the group name, not just its text view.
        click(rowOf(findText(screen(), "Работа")));
        clickId(activity, R.id.action_save);
        // g2 is the stub's code for the group Работа.
        assertOnServer("\"target\":{\"type\":\"group\",\"code\":\"g2\"");
    }

    /** "When" then "who" of the same setup: the second save keeps the new "when". */
    @Test
    public void editWhenThenWho() throws Exception {
        clickText(screen(), "Изменить");
        clickId(activity, R.id.when_button);
        clickId(activity, R.id.period_monthly);
        clickId(activity, R.id.action_save);
        clickId(activity, R.id.target_button);
        clickId(activity, R.id.target_everyone);
        clickId(activity, R.id.action_save);
        // The default target carries an empty code. The check spans the target and the time of the
        // same setup, so the month "when" from the first save must still be there after the
        // second.
        assertOnServer("\"target\":{\"type\":\"default\",\"code\":\"\"},\"time\":{\"type\":\"month\"");
    }

    /** "Who": a group chosen after the contact type stays chosen when back from the group editor. */
    @Test
    public void groupAfterGroupEditor() throws Exception {
        clickText(screen(), "Изменить");
        clickId(activity, R.id.target_button);
        clickId(activity, R.id.target_contact);
        // The contact type is chosen first, then changed to a group.
        clickId(activity, R.id.target_group);
        click(rowOf(findText(screen(), "Работа")));
        // Opens the editor of another group, Семья; back then returns to "who" with Работа
        // expected still chosen.
        click(findShown(rowOf(findText(screen(), "Семья")), R.id.action_edit));
        clickId(activity, R.id.btn_back);
        clickId(activity, R.id.action_save);
        assertOnServer("\"target\":{\"type\":\"group\",\"code\":\"g2\"");
    }

    /** "Who" with no groups yet: the first group created there is the one the new setup is saved for. */
    @Test
    public void firstGroupCreatedOnWho() throws Exception {
        // Both groups are removed on the server through a separate session, so "who" opens with no
        // groups at all.
        JobSteps.serverCall(backend, "79161234567", "123456", "DELETE", "phonebook/groups/g1");
        JobSteps.serverCall(backend, "79161234567", "123456", "DELETE", "phonebook/groups/g2");
        clickId(activity, R.id.action_new_setup);
        clickId(activity, R.id.target_button);
        clickId(activity, R.id.target_group);
        newGroup("Дача", "Сосед", "9160000007");
        clickId(activity, R.id.action_save);
        clickId(activity, R.id.action_save);
        // n1 is the code the stub gives the first group created in the test.
        assertOnServer("\"target\":{\"type\":\"group\",\"code\":\"n1\",\"name\":\"Дача\"}");
    }

    /** A group opened for edit shows its own name, not one typed for another group before. */
    @Test
    public void groupEditorShowsItsName() throws Exception {
        clickText(screen(), "Изменить");
        clickId(activity, R.id.target_button);
        clickId(activity, R.id.action_new_group);
        // The name is typed in a new-group editor that is then left by back without saving.
        type(activity, R.id.group_name_editable, "Работа");
        clickId(activity, R.id.btn_back);
        click(findShown(rowOf(findText(screen(), "Семья")), R.id.action_edit));
        TextView name = findShown(screen(), R.id.group_name_editable);
        assertEquals("Семья", name.getText().toString());
        // No duplicate-name warning, so the abandoned name Работа is not carried into this editor.
        assertNull(findShown(screen(), R.id.duplicate_group_name));
    }

    /** A new setup is still listed when the tone's settings are opened again from my tones. */
    @Test
    public void newSetupAfterReopen() throws Exception {
        clickId(activity, R.id.action_new_setup);
        clickId(activity, R.id.action_save);
        // This is the label the new default setup gets in the list.
        assertNotNull(findText(screen(), "Для всех всегда"));
        // Walks the whole path again, so the list is built anew rather than kept from before.
        openSetups();
        assertNotNull(screenTexts(screen()), findText(screen(), "Для всех всегда"));
    }

    /** A setup deleted from the list is gone on the server. */
    @Test
    public void deleteSetup() throws Exception {
        // The trailing comma stops the match at the end of the id, so an id such as 20 or 21 does
        // not count as 2.
        assertOnServer("\"id\":2,");
        clickText(screen(), "Удалить");
        assertNull(findText(screen(), "Для группы еженедельно"));
        // Read from the server after the delete, so this checks the stored list, not only the
        // screen.
        assertFalse(serverTones().contains("\"id\":2,"));
    }

    /** The list row holding the text (the nearest ancestor with an edit button). */
    private static View rowOf(View text) {
        View row = text;
        // Climbs one parent at a time until the subtree holds an edit button. The text must lie
        // inside such a row, or the climb leaves the view tree.
        while (row.findViewById(R.id.action_edit) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** "Новая группа" on "who": the group named, one member added, saved. */
    private void newGroup(String name, String member, String number) throws InterruptedException {
        clickId(activity, R.id.action_new_group);
        type(activity, R.id.group_name_editable, name);
        type(activity, R.id.contact_name, member);
        type(activity, R.id.contact_number, number);
        // The member is added to the group before the group itself is saved.
        clickId(activity, R.id.action_add_participant);
        clickId(activity, R.id.action_save);
    }

    /** Contact groups: one created with a member, renamed, deleted. */
    @Test
    public void contactGroups() throws Exception {
        clickText(screen(), "Изменить");
        clickId(activity, R.id.target_button);
        clickId(activity, R.id.target_group);
        newGroup("Друзья", "Петя", "9160000009");
        String groups = JobSteps.serverGet(backend, "79161234567", "123456", "phonebook/groups");
        assertTrue(groups, groups.contains("Друзья"));
        String members = JobSteps.serverGet(backend, "79161234567", "123456", "phonebook/groups/n1/contacts");
        // Checks the name and the 7-prefixed number of the one member in the stub's JSON; n1 is
        // the created group.
        assertTrue(members, members.contains("\"Петя\",\"msisdn\":{\"value\":\"79160000009\"}"));

        View row = rowOf(findText(screen(), "Друзья"));
        click(findShown(row, R.id.action_edit));
        type(activity, R.id.group_name_editable, "Друзья детства");
        clickId(activity, R.id.action_save);
        groups = JobSteps.serverGet(backend, "79161234567", "123456", "phonebook/groups");
        assertTrue(groups, groups.contains("Друзья детства"));

        row = rowOf(findText(screen(), "Друзья детства"));
        click(findShown(row, R.id.action_delete));
        // Deleting asks for confirmation in a dialog; its OK button is searched in that dialog's
        // own decor view.
        click(findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.action_ok));
        groups = JobSteps.serverGet(backend, "79161234567", "123456", "phonebook/groups");
        // Neither the renamed group nor the original name may remain, because "Друзья" is also
        // part of "Друзья детства".
        assertFalse(groups, groups.contains("Друзья"));
    }
}
