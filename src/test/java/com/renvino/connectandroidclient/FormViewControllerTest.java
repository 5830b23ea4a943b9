/*
 * Tests FormViewController and the helper screens it starts under Robolectric, against
 * ScreenBackEnd. Those helpers are the text popover, drop-down, date picker, signature pad,
 * attachment, link, cart, payment and shift sign-up screens. Records are prepared and checked by
 * calling ServiceData web methods directly, either through call, which names the parameters, or
 * through the ServiceData client. A test opens a form with openFromCatalog or openFromInbox, which
 * build the intent the launching screen would send and wait in loaded until rows exist. It then
 * taps a row, takes the started helper with next, drives it and reads the row again. The tall
 * qualifier on the class keeps every row laid out, so row can reach each one by position.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.ScreenBackEnd.MARY;
import static com.renvino.connectandroidclient.ScreenBackEnd.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.AttachmentViewController;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.DateInputViewController;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.DropDownViewController;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.SignatureViewController;
import com.renvino.connectandroidclient.FormElements.DataCollectionHelpers.TextfieldPopoverViewController;
import com.renvino.connectandroidclient.FormElements.FullfillmentObjects.FullfillmentSignUpViewController;
import com.renvino.connectandroidclient.FormElements.ShoppingCart.ShoppingCartHelperViewController;
import com.renvino.connectandroidclient.FormElements.ShoppingCart.ShoppingCartTotalViewController;
import com.renvino.connectandroidclient.PostActionPages.LinkPostViewController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class FormViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** One web method of ServiceData, answered as text. */
    static String call(String method, String names, Object... args) {
        // names is a space-separated list of parameter names, matched in order to args. For
        // example, UPDATE names the eight values that follow it at each UpdateFormDataRecord call.
        return ScreenBackEnd.call("ServiceData", method, names, args);
    }

    /** Mary's field-trip record in progress, with its two required fields answered on the server. */
    FormViewController openWithRequiredFieldsFilled() throws InterruptedException {
        // Writes the two answers into Mary's record fr-1005 of form 401 with status 0. Both
        // Specified flags are true so the id and status are sent. FormDataExtra is an empty JSON
        // object.
        call("UpdateFormDataRecord", UPDATE, MARY, "fr-1005", 401, true, 0, true,
                "[{\"ObjID\":\"40100000-0000-0000-0000-000000000023\",\"ObjData\":\"Lucy Smith\"},"
                        + "{\"ObjID\":\"40100000-0000-0000-0000-000000000033\",\"ObjData\":\"Grade 4\"}]", "{}");
        return openFromCatalog(MARY, "prc-fieldtrip", "Field Trip Permission");
    }

    /** A stored answer of a record, read back from the server. */
    static String answer(String formRecordID, String objID) {
        try {
            // Reads the whole answer list of the record and returns the first entry whose ObjID
            // matches exactly.
            JSONArray data = new JSONArray(new ServiceData().GetFormDataRecord(MARY, 401, true, formRecordID));
            for (int i = 0; i < data.length(); i++) {
                if (data.getJSONObject(i).getString("ObjID").equals(objID)) {
                    return data.getJSONObject(i).getString("ObjData");
                }
            }
            // An answer that is not stored reads as "", the same as a stored empty answer.
            return "";
        } catch (JSONException e) {
            // A malformed reply fails the test instead of being returned.
            throw new AssertionError(e);
        }
    }

    /**
     * The order of these names must match the order of the values at each call.
     */
    static final String UPDATE = "TokenID FormRecordID FormID FormIDSpecified FormStatus FormStatusSpecified FormData FormDataExtra";

    /** The caller's record in progress of a process, as the server hands it to Form Central. */
    static String unrouted(String token, String processIDEnc) {
        return call("GetUnroutedByUserIdAndProcess", "TokenID ProcessIDEnc", token, processIDEnc);
    }

    /** The sender's active sent items, as the server lists them. */
    static String sent(String token) {
        return call("GetSentByStatus", "TokenID Status StatusSpecified", token, 1, true);
    }

    /** A volunteer shift (bucket) of form 403 as the server lists it to Mary. */
    static JSONObject shift(String bucketIDEnc) throws JSONException {
        // Lists every shift of the form with its commitments and returns the one whose BucketIDEnc
        // matches.
        JSONArray buckets = new JSONArray(new ServiceData().GetBucketDataWithCommitments(MARY, "40300000-0000-0000-0000-000000000003"));
        for (int i = 0; i < buckets.length(); i++) {
            if (buckets.getJSONObject(i).getString("BucketIDEnc").equals(bucketIDEnc)) {
                return buckets.getJSONObject(i);
            }
        }
        // Fails rather than returning null, so callers can read fields directly.
        throw new AssertionError("no shift " + bucketIDEnc);
    }

    /** Opens the caller's record in progress of a process as Form Central does. */
    FormViewController openFromCatalog(String token, String processIDEnc, String title) throws InterruptedException {
        // Asks the server for the record number first, so the intent points at the same record
        // Form Central would open.
        String recNum = unrouted(token, processIDEnc);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormViewController.class)
                .putExtra("ColorTheme", 0xFF3366CC).putExtra("TokenID", token).putExtra("TitleString", title)
                .putExtra("ProcessRecNumEnc", recNum).putExtra("ProcessIDEnc", processIDEnc)
                .putExtra("CanCreateFreshRecord", true);
        return loaded(backEnd.open(FormViewController.class, intent));
    }

    /** Opens a form of the caller's inbox as the main screen does (no process id). */
    FormViewController openFromInbox(String token, String recNum, String title) throws InterruptedException {
        // Unlike openFromCatalog, this intent carries no ProcessIDEnc and no CanCreateFreshRecord.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormViewController.class)
                .putExtra("TokenID", token).putExtra("ProcessRecNumEnc", recNum)
                .putExtra("ColorTheme", 0xFF3366CC).putExtra("TitleString", title);
        return loaded(backEnd.open(FormViewController.class, intent));
    }

    static FormViewController loaded(FormViewController form) throws InterruptedException {
        ListView list = form.findViewById(R.id.formTableView);
        // Waits until the list is visible and has at least one item, since both come after the
        // record loads.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        return form;
    }

    static ListView list(Activity form) {
        return form.findViewById(R.id.formTableView);
    }

    /** The row as the list shows it now (the screen is tall enough to show every row). */
    static View row(Activity form, int position) {
        ListView list = list(form);
        // ListView keeps children only for rows on screen, so the child index is the position
        // minus the first visible position. For example, position 3 with first visible position 1
        // is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            throw new AssertionError("row " + position + " is not shown");
        }
        return row;
    }

    static Bitmap shown(ImageView image) {
        // Assumes the image view holds a BitmapDrawable; any other drawable fails with a
        // ClassCastException. This is why imageRowShowsItsPicture checks instanceof before calling
        // it.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row of the form list. */
    static void tap(Activity form, int position) {
        ListView list = list(form);
        // Passes the adapter's own item id, then idles the main looper so the click's posted work
        // and any started activity are done before the test goes on.
        list.performItemClick(row(form, position), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button that shows this text. */
    static void click(Activity screen, String label) {
        // Searches the whole window depth-first; the first button whose text matches wins.
        Button button = find(screen.getWindow().getDecorView(), label);
        if (button == null) {
            throw new AssertionError("no button " + label);
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Button find(View view, String label) {
        // contentEquals compares the characters of the CharSequence, so the check does not depend
        // on the text's class.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The helper screen the form started last, built from its intent. */
    <T extends Activity> T next(Activity form, Class<T> type) {
        // Removes the next started activity from the queue, checks its class, and builds that
        // screen from the same intent.
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return backEnd.open(type, intent);
    }

    @Test
    public void openShowsTheRecordRowsAndProcessButtons() throws Exception {
        FormViewController form = openFromCatalog(MARY, "prc-fieldtrip", "Field Trip Permission");

        // The record has 7 rows. The tests below tap rows 1 to 6.
        assertEquals(7, list(form).getAdapter().getCount());
        assertEquals("Lucy Smith", text(row(form, 1), R.id.simpleTextField));
        Button submit = form.findViewById(R.id.formBarButton1);
        assertEquals(View.VISIBLE, submit.getVisibility());
        assertEquals("Submit", submit.getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.createFreshRecordButton).getVisibility());
    }

    @Test
    public void textEnteredInThePopoverShowsInItsRow() throws Exception {
        FormViewController form = openFromCatalog(MARY, "prc-fieldtrip", "Field Trip Permission");

        tap(form, 5);
        TextfieldPopoverViewController popover = next(form, TextfieldPopoverViewController.class);
        // The popover's header shows the row's current value before any edit.
        assertEquals("None", ((TextView) popover.findViewById(R.id.textFieldHeaderLabel)).getText().toString());
        ((EditText) popover.findViewById(R.id.textFieldTextView)).setText("Peanuts");
        click(popover, "Save");

        assertEquals("Peanuts", text(row(form, 5), R.id.simpleTextField));
    }

    @Test
    public void dropdownChoiceShowsInItsRow() throws Exception {
        FormViewController form = openFromCatalog(MARY, "prc-fieldtrip", "Field Trip Permission");

        tap(form, 2);
        DropDownViewController dropDown = next(form, DropDownViewController.class);
        ListView choices = dropDown.findViewById(R.id.dropDownTableView);
        // Picks the third choice, passing 2 as both position and item id, then idles so the result
        // reaches the form.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Grade 2", text(row(form, 2), R.id.dropDownTextField));
    }

    @Test
    public void datePickedShowsInItsRow() throws Exception {
        FormViewController form = openFromCatalog(MARY, "prc-fieldtrip", "Field Trip Permission");

        tap(form, 4);
        DateInputViewController picker = next(form, DateInputViewController.class);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2015, 5, 1);
        picker.findViewById(R.id.acceptButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("06/01/2015", text(row(form, 4), R.id.dateTextField));
    }

    @Test
    public void emptyStoredDateStaysBlankAfterARefusedSubmitAndThePickerStartsToday() throws Exception {
        // Stores an empty answer for the date field before the form opens.
        call("UpdateFormDataRecord", UPDATE, MARY, "fr-1005", 401, true, 0, true,
                "[{\"ObjID\":\"40100000-0000-0000-0000-000000000053\",\"ObjData\":\"\"}]", "{}");
        FormViewController form = openFromCatalog(MARY, "prc-fieldtrip", "Field Trip Permission");
        // A refused submit marks the required rows, and the list is drawn again.
        form.findViewById(R.id.formBarButton1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The redraw after the refused submit still shows the empty date as blank.
        assertEquals("", text(row(form, 4), R.id.dateTextField));
        tap(form, 4);
        DateInputViewController picker = next(form, DateInputViewController.class);
        // With no stored date, the picker opens on the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), ((DatePicker) picker.findViewById(R.id.datePicker)).getYear());
    }

    @Test
    public void checkboxToggleIsKeptInTheFormAnswers() throws Exception {
        FormViewController form = openFromCatalog(MARY, "prc-fieldtrip", "Field Trip Permission");

        row(form, 3).findViewById(R.id.checkBoxSwitch).performClick();
        ((BaseAdapter) list(form).getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((Switch) row(form, 3).findViewById(R.id.checkBoxSwitch)).isChecked());
    }

    @Test
    public void saveStoresTheAnswersOnTheServer() throws Exception {
        FormViewController form = openFromCatalog(MARY, "prc-fieldtrip", "Field Trip Permission");

        row(form, 3).findViewById(R.id.checkBoxSwitch).performClick();
        form.findViewById(R.id.saveProgressBarButton).performClick();
        // Save finishes asynchronously, so wait for its dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Save Complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The stored value is polled on its own rather than assumed from the dialog.
        waitFor(() -> answer("fr-1005", "40100000-0000-0000-0000-000000000047").equals("YES"));
        assertEquals("YES", answer("fr-1005", "40100000-0000-0000-0000-000000000047"));
        // The earlier answer is still stored, so saving did not overwrite it with an empty value.
        assertEquals("Lucy Smith", answer("fr-1005", "40100000-0000-0000-0000-000000000023"));
    }

    @Test
    public void submitWithARequiredFieldEmptyIsRefused() throws Exception {
        FormViewController form = openFromCatalog(MARY, "prc-fieldtrip", "Field Trip Permission");

        form.findViewById(R.id.formBarButton1).performClick();

        // No wait: the dialog is already there when performClick returns.
        assertEquals("Required Fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A plain text search of the sent list's JSON reply.
        assertFalse(sent(MARY).contains("prn-1005"));
    }

    @Test
    public void submitShowsTheAcknowledgementAndTheFormIsSent() throws Exception {
        FormViewController form = openWithRequiredFieldsFilled();

        form.findViewById(R.id.formBarButton1).performClick();
        TextView ack = form.findViewById(R.id.acknowledgementLabel);
        // The acknowledgement appears only after the submit round trip.
        waitFor(() -> ack.isShown());

        assertEquals("Thank you. The permission form was sent to the school office.", ack.getText().toString());
        // Matches the exact JSON field, so a record number that merely contains this one does not
        // pass.
        assertTrue(sent(MARY).contains("\"ProcessRecNumEnc\":\"prn-1005\""));
    }

    @Test
    public void signatureIsUploadedAndShownInItsRow() throws Exception {
        FormViewController form = openWithRequiredFieldsFilled();

        tap(form, 6);
        SignatureViewController pad = next(form, SignatureViewController.class);
        View drawing = pad.findViewById(R.id.signatureImageView);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. A down
        // followed by a move draws one stroke.
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
        click(pad, "Save");
        // The row fetches the stored image by the id the upload returned and shows it.
        waitFor(() -> shown(row(form, 6).findViewById(R.id.signatureImageView)).getWidth() == drawing.getWidth());

        Bitmap signature = shown(row(form, 6).findViewById(R.id.signatureImageView));
        assertEquals(drawing.getHeight(), signature.getHeight());
        // A non-empty signed date means the row took the signature as signed.
        assertFalse(text(row(form, 6), R.id.dateSignedLabel).isEmpty());
    }

    @Test
    public void signatureCancelledWhileItUploadsIsNotSigned() throws Exception {
        FormViewController form = openWithRequiredFieldsFilled();
        // Records every "Delegate_SignClicked" broadcast sent from here on.
        List<Intent> signed = backEnd.record("Delegate_SignClicked");

        tap(form, 6);
        SignatureViewController pad = next(form, SignatureViewController.class);
        View drawing = pad.findViewById(R.id.signatureImageView);
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Save starts the upload, and Cancel follows before it returns.
        click(pad, "Save");
        click(pad, "Cancel");
        // Lets the held upload finish, so a late broadcast would be recorded before the check.
        ScreenBackEnd.drainClients();

        // Nothing was broadcast, so the cancelled signature was not reported as signed.
        assertTrue(signed.isEmpty());
    }

    @Test
    public void attachmentClosedBeforeItsMissingFileIsReportedShowsNoError() throws Exception {
        // Held server calls wait on this latch, so the attachment's missing-file answer cannot
        // arrive before Close.
        CountDownLatch held = ScreenBackEnd.holdClients();
        AttachmentViewController attachment = backEnd.open(AttachmentViewController.class,
                new Intent().putExtra("TokenID", MARY).putExtra("AttachmentGUID", "doc-gone"));

        click(attachment, "Close");
        held.countDown();
        // Releases and finishes the held call after the screen is closed.
        ScreenBackEnd.drainClients();

        // The late failure shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void attachmentRowOpensTheAttachmentForViewing() throws Exception {
        FormViewController form = openFromInbox(MARY, "prn-1004", "Parent Survey");

        tap(form, 3);
        AttachmentViewController attachment = next(form, AttachmentViewController.class);
        View open = attachment.findViewById(R.id.openAttachmentButton);
        // The open button shows only once the file has loaded.
        waitFor(() -> open.getVisibility() == View.VISIBLE);
        open.performClick();

        Intent viewer = shadowOf(attachment).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The file is kept in the app's cache directory under the attachment id with a pdf
        // extension.
        assertTrue(new File(attachment.getCacheDir(), "doc-picnic.pdf").length() > 0);
    }

    @Test
    public void linkRowOpensTheLinkScreenOnItsUrl() throws Exception {
        FormViewController form = openFromInbox(MARY, "prn-1004", "Parent Survey");

        tap(form, 4);
        LinkPostViewController link = next(form, LinkPostViewController.class);

        WebView page = link.findViewById(R.id.linkPostWebView);
        // The web view loaded the row's URL.
        assertEquals("http://www.example.org/picnic", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageRowShowsItsPicture() throws Exception {
        FormViewController form = openFromInbox(MARY, "prn-1004", "Parent Survey");

        // The expected colour comes from decoding the same image the server serves, not from a
        // constant.
        byte[] png = new ServiceData().GetImage(MARY, "img-green").toBytes();
        int green = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
        ImageView image = row(form, 5).findViewById(R.id.imageElementImage);
        // The row empties its image while the picture loads.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && shown(image).getPixel(0, 0) == green);
        assertEquals(green, shown(image).getPixel(0, 0));
    }

    @Test
    public void newFormOpensAFreshEmptyRecord() throws Exception {
        FormViewController form = openFromCatalog(MARY, "prc-fieldtrip", "Field Trip Permission");

        form.findViewById(R.id.createFreshRecordButton).performClick();
        // Waits for the reloaded list and an empty first answer, since the fresh record replaces
        // the old one asynchronously.
        waitFor(() -> list(form).isShown() && text(row(form, 1), R.id.simpleTextField).isEmpty());

        assertEquals("", text(row(form, 1), R.id.simpleTextField));
        String latest = unrouted(MARY, "prc-fieldtrip");
        // The server now returns a new record number for the process, not the old one.
        assertTrue(latest.startsWith("prn-") && !latest.equals("prn-1005"));
    }

    @Test
    public void submittedFormOpensReadOnlyWithEveryRowLocked() throws Exception {
        // IsReadOnlyNumber 1 with a SubmittedDate opens the record read-only.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormViewController.class)
                .putExtra("TokenID", MARY).putExtra("ProcessRecNumEnc", "prn-1001")
                .putExtra("ColorTheme", 0xFF3366CC).putExtra("TitleString", "Field Trip Permission")
                .putExtra("IsReadOnlyNumber", 1).putExtra("SubmittedDate", new Date(1500000000000L));
        FormViewController form = loaded(backEnd.open(FormViewController.class, intent));

        assertEquals(View.VISIBLE, form.findViewById(R.id.readOnlyToolbar).getVisibility());
        // The expected text is formatted with the same pattern in the default zone, so the test
        // passes in any time zone.
        assertEquals("Submitted on " + new SimpleDateFormat("MM/dd/yyyy h:mm a").format(new Date(1500000000000L)),
                text(form.getWindow().getDecorView(), R.id.readOnlyLabel));
        assertEquals(View.GONE, form.findViewById(R.id.buttonToolbar).getVisibility());
        assertEquals("Tom Smith", text(row(form, 1), R.id.simpleTextField));
        // Taps every answer row; none of them may start a helper screen.
        for (int position = 1; position < 7; position++) {
            tap(form, position);
        }
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void closeWarnsOnceAboutUnsavedData() throws Exception {
        FormViewController form = openFromCatalog(MARY, "prc-fieldtrip", "Field Trip Permission");

        // The first Close only warns about unsaved data.
        click(form, "Close");
        assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(form.isFinishing());

        // The second Close finishes the screen without asking again.
        click(form, "Close");
        assertTrue(form.isFinishing());
    }

    @Test
    public void cartLineChosenShowsItsTotalsInTheForm() throws Exception {
        FormViewController form = openFromCatalog(MARY, "prc-uniform", "School Uniform Order");

        tap(form, 1);
        ShoppingCartHelperViewController cart = next(form, ShoppingCartHelperViewController.class);
        ListView items = cart.findViewById(R.id.shoppingCartTableView);
        // Chooses the third item and a quantity of 2, then saves.
        items.performItemClick(items.getChildAt(2), 2, 2);
        ((NumberPicker) cart.findViewById(R.id.shoppingCartStepper)).setValue(2);
        cart.findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View line = row(form, 1);
        assertEquals("Polo shirt - Large", text(line, R.id.dropdownTextfield));
        assertEquals("2", text(line, R.id.qtyTextfield));
        assertEquals("$ 20.00", text(line, R.id.costTextfield));
        // 2 at $ 20.00 gives a line total of $ 40.00, and row 3 shows the same total for the whole
        // cart.
        assertEquals("$ 40.00", text(line, R.id.totalTextfield));
        assertEquals("$ 40.00", text(row(form, 3), R.id.totalTextfield));
    }

    @Test
    public void unpaidPaymentShowsTheFailedTransactionAndTheOrderIsNotSent() throws Exception {
        String recNum = unrouted(MARY, "prc-uniform");
        String recordID = new JSONObject(new ServiceData().GetWFPacket(MARY, "prc-uniform", recNum)).getString("FormRecordID");
        // Stores a cart line of 2 at 18.00, which is 36.00, together with a form total of 36.00,
        // in the record the catalog will open.
        call("UpdateFormDataRecord", UPDATE, MARY, recordID, 402, true, 0, true,
                "[{\"ObjID\":\"40200000-0000-0000-0000-000000000023\",\"ObjData\":\"Polo shirt - Medium\"},"
                        + "{\"ObjID\":\"40200000-0000-0000-0000-000000000210\",\"ObjData\":\"2\"},"
                        + "{\"ObjID\":\"40200000-0000-0000-0000-000000000211\",\"ObjData\":\"18.00\"},"
                        + "{\"ObjID\":\"40200000-0000-0000-0000-000000000212\",\"ObjData\":\"36.00\"},"
                        + "{\"ObjID\":\"40200000-0000-0000-0000-000000000043\",\"ObjData\":\"36.00\"}]", "{}");
        FormViewController form = openFromCatalog(MARY, "prc-uniform", "School Uniform Order");

        tap(form, 3);
        ShoppingCartTotalViewController pay = next(form, ShoppingCartTotalViewController.class);
        assertEquals("Total: $ 36.00", ((TextView) pay.findViewById(R.id.shoppingCartTotalLabel)).getText().toString());
        ListView options = pay.findViewById(R.id.paymentOptionTableView);
        // Choosing the first payment option runs the payment, which reports a failed transaction.
        options.performItemClick(options.getChildAt(0), 0, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("Transaction Status", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(pay.isFinishing());
        // The failed payment closes the payment screen, and the record is not in the sent list.
        assertFalse(sent(MARY).contains(recNum));
    }

    @Test
    public void signUpOnAShiftAddsAPendingCommitment() throws Exception {
        FormViewController form = openFromCatalog(MARY, "prc-volunteer", "Parish Picnic Volunteers");

        // The Sign Up button is looked up inside row 4 only.
        find(row(form, 4), "Sign Up").performClick();
        FullfillmentSignUpViewController signUp = next(form, FullfillmentSignUpViewController.class);
        ((NumberPicker) signUp.findViewById(R.id.commitmentQuantityStepper)).setValue(2);
        ((EditText) signUp.findViewById(R.id.commitmentCommentTextField)).setText("With my son");
        click(signUp, "Save");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("Sign Up Pending", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The shift still needs 1 after 2 are committed, which is 3 - 2.
        assertEquals("Still Needed (1)", text(row(form, 4), R.id.stillNeededLabel));
        JSONObject shift = shift("bkt-03");
        assertEquals(2, shift.getInt("CommitQty"));
        assertEquals("With my son", shift.getJSONArray("CommitmentList").getJSONObject(0).getString("Comments"));
    }

    @Test
    public void deletingOwnPendingCommitmentFreesTheShift() throws Exception {
        // Adds Mary's own pending commitment of 1 on the same shift before opening.
        assertTrue(new ServiceData().AddCommitment(MARY, "bkt-03", "", 1, true));
        FormViewController form = openFromCatalog(MARY, "prc-volunteer", "Parish Picnic Volunteers");

        // The row's "X" button deletes her commitment, and the list reloads.
        find(row(form, 4), "X").performClick();
        waitFor(() -> list(form).isShown());

        assertEquals("Still Needed (3)", text(row(form, 4), R.id.stillNeededLabel));
        // No commitment is left, and the shift shows all 3 places needed again.
        assertEquals(0, shift("bkt-03").getInt("CommitQty"));
    }

    /**
     * A 320 x 480 dp phone's window (about 400 dp under the system bars) shows the first three rows;
     * a flick scrolls about 100 px a frame, so the title row is recycled before the checkbox row shows.
     */
    @Test
    @Config(qualifiers = "w320dp-h400dp")
    public void flickingDownTheFormShowsItsCheckboxRowOnASmallPhone() throws Exception {
        FormViewController form = openFromCatalog(MARY, "prc-fieldtrip", "Field Trip Permission");
        ListView list = list(form);

        // Scrolls 100 px at a time and idles after each step, so rows are recycled as a flick
        // would until row 3 is on screen.
        while (list.getLastVisiblePosition() < 3) {
            list.scrollListBy(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The row at position 3 must be built as a checkbox row, not left as a recycled view of
        // another row type.
        assertTrue(row(form, 3).findViewById(R.id.checkBoxSwitch) instanceof Switch);
    }
}
