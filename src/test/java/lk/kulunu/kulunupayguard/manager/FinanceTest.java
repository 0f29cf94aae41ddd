/*
 * Tests the staff finance screens against the backend: finding an account and opening its payment
 * screen, and recording a cash payment that lowers the balance. It also covers refusing a reused
 * bank reference, keeping a cash attempt whose reference the server already holds, taking no
 * payment on a closed account, and recording a sale from the calculator. Balances are read through
 * the admin client in minor units, so a Rs. 250.50 payment lowers outstanding_minor by 25050. The
 * last test calls FinanceMoney and PaymentRules directly, with no screen.
 */
package lk.kulunu.kulunupayguard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Customer accounts, recording payments and the payment calculator, with the money rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FinanceTest {
    /**
     * Loads the contract JSON through the admin client and opens RecordPaymentActivity with the
     * intent RecordPaymentActivity.intent builds from it; AppTestSupport.online is called first.
     */
    private static RecordPaymentActivity payment(String contractId) throws Exception {
        AppTestSupport.online();
        JSONObject contract = AppTestSupport.adminClient().financeContract(contractId).getJSONObject("contract");
        return Robolectric.buildActivity(RecordPaymentActivity.class, RecordPaymentActivity.intent(AppTestSupport.context(), contract)).setup().get();
    }

    /**
     * Returns the contract's outstanding balance in minor units, hundredths of a rupee.
     */
    private static long outstanding(String contractId) throws Exception {
        return AppTestSupport.adminClient().financeContract(contractId).getJSONObject("contract").getLong("outstanding_minor");
    }

    @Test
    public void accountIsFoundByNameAndOpensWithItsPlanAndPayment() throws Exception {
        AppTestSupport.staff();
        FinanceActivity activity = Robolectric.buildActivity(FinanceActivity.class).setup().get();
        AppTestSupport.waitForText(activity, "Sunil Fernando");
        // The search box is the first EditText on screen and the IME search action submits it; the
        // wait checks that the other customer has dropped out of the list.
        EditText search = AppTestSupport.inputs(activity.getWindow().getDecorView()).get(0);
        search.setText("Nimal");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        AppTestSupport.waitFor("the search", () -> !AppTestSupport.screenText(activity).contains("Sunil Fernando"));
        AppTestSupport.click(activity, "Open account");
        AppTestSupport.waitForText(activity, "Remaining balance");
        activity.findViewById(R.id.paymentRecordAction).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordPaymentActivity.class.getName(), next.getComponent().getClassName());
        // The payment action must open RecordPaymentActivity for the account found, contract
        // C-1001.
        assertEquals("C-1001", next.getStringExtra("contract_id"));
    }

    @Test
    public void cashPaymentIsReviewedConfirmedAndLowersTheBalance() throws Exception {
        AppTestSupport.staff();
        long before = outstanding("C-1001");
        RecordPaymentActivity activity = payment("C-1001");
        AppTestSupport.waitForText(activity, "Review payment");
        ((EditText) activity.findViewById(R.id.paymentAmountInput)).setText("250.50");
        // The primary action is pressed twice: first to review the entered amount, then to confirm
        // it.
        activity.findViewById(R.id.paymentPrimaryAction).performClick();
        AppTestSupport.waitForText(activity, "Confirm Rs. 250.50 received");
        activity.findViewById(R.id.paymentPrimaryAction).performClick();
        AppTestSupport.waitForText(activity, "Done");
        // 250.50 parses to 25050 minor units, which is exactly how much the outstanding balance
        // must drop.
        assertEquals(before - 25050, outstanding("C-1001"));
    }

    @Test
    public void usedBankReferenceIsRefusedAndTheAttemptDropped() throws Exception {
        AppTestSupport.admin();
        // Records a bank transfer under this reference directly on the server, dated by the
        // Asia/Colombo calendar.
        AppTestSupport.adminClient().recordFinancePayment("C-1001", new JSONObject().put("reference", "BANK-REF-77").put("amount_minor", 100)
                .put("method", "BANK_TRANSFER").put("received_on", LocalDate.now(java.time.ZoneId.of("Asia/Colombo")).toString()).put("note", ""));
        RecordPaymentActivity activity = payment("C-1001");
        AppTestSupport.waitForText(activity, "Review payment");
        ((EditText) activity.findViewById(R.id.paymentAmountInput)).setText("10");
        activity.findViewById(R.id.paymentMethodBank).performClick();
        ((EditText) activity.findViewById(R.id.paymentReferenceInput)).setText("bank-ref-77");
        activity.findViewById(R.id.paymentPrimaryAction).performClick();
        AppTestSupport.waitForText(activity, "Confirm Rs. 10.00 received");
        activity.findViewById(R.id.paymentPrimaryAction).performClick();
        AppTestSupport.waitForText(activity, "This reference is already in use");
        // After showing the refusal, the screen must return to the review step.
        AppTestSupport.waitForText(activity, "Review payment");
    }

    @Test
    public void cashAttemptWhoseReferenceTheAccountHoldsIsKept() throws Exception {
        AppTestSupport.admin();
        RecordPaymentActivity activity = payment("C-1001");
        AppTestSupport.waitForText(activity, "Review payment");
        // Each payment draft holds its own cash_reference, read here from the PaymentDraftStore
        // for C-1001.
        String reference = new PaymentDraftStore(activity, "C-1001").read().getString("cash_reference");
        // The account already holds a receipt under this draft's own reference, as an earlier send of it leaves.
        AppTestSupport.adminClient().recordFinancePayment("C-1001", new JSONObject().put("reference", reference).put("amount_minor", 100)
                .put("method", "CASH").put("received_on", LocalDate.now(java.time.ZoneId.of("Asia/Colombo")).toString()).put("note", ""));
        ((EditText) activity.findViewById(R.id.paymentAmountInput)).setText("2");
        activity.findViewById(R.id.paymentPrimaryAction).performClick();
        AppTestSupport.waitForText(activity, "Confirm Rs. 2.00 received");
        activity.findViewById(R.id.paymentPrimaryAction).performClick();
        // Waits for the send to finish. The screen must then report confirmation as pending, and
        // the draft must still hold its pending attempt.
        AppTestSupport.waitFor("the answer", () -> !activity.isTaskRunning());
        AppTestSupport.waitForText(activity, "Payment confirmation pending");
        assertTrue(new PaymentDraftStore(activity, "C-1001").read().has("pending"));
    }

    @Test
    public void closedAccountTakesNoPayment() throws Exception {
        AppTestSupport.staff();
        RecordPaymentActivity activity = payment("C-1002");
        AppTestSupport.waitForText(activity, "closed");
        // A closed contract shows its closed state and offers no review step.
        assertTrue(!AppTestSupport.screenText(activity).contains("Review payment"));
    }

    @Test
    public void calculatorPreviewsThePlanAndRecordsTheSale() throws Exception {
        AppTestSupport.staff();
        PaymentCalculatorActivity activity = Robolectric.buildActivity(PaymentCalculatorActivity.class).setup().get();
        List<EditText> fields = AppTestSupport.inputs(activity.getWindow().getDecorView());
        // The calculator's first three inputs are filled with total price, down payment and
        // installment count.
        fields.get(0).setText("100000");
        fields.get(1).setText("10000");
        fields.get(2).setText("6");
        AppTestSupport.click(activity, "Calculate");
        AppTestSupport.waitForText(activity, "Review sale");
        AppTestSupport.click(activity, "Review sale");
        AppTestSupport.waitFor("the sale form", () -> AppTestSupport.dialogText().contains("Customer name"));
        List<EditText> sale = AppTestSupport.inputs(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The sale form's first input comes prefilled with the sale reference, which is used below
        // to search for the saved contract.
        String reference = sale.get(0).getText().toString();
        sale.get(1).setText("Priya Jayasinghe");
        sale.get(2).setText("0775554443");
        sale.get(3).setText("Samsung");
        sale.get(4).setText("Galaxy A05");
        // The checkbox label repeats the down payment: 10000 is shown as Rs. 10,000.00.
        AppTestSupport.clickInDialog("Down payment received: Rs. 10,000.00");
        AppTestSupport.clickInDialog("Confirm sale");
        AppTestSupport.waitForText(activity, "Sale saved");
        JSONObject found = AppTestSupport.adminClient().financeContracts(reference, 0);
        assertEquals(1, found.getInt("total"));
        // 100000 − 10000 leaves Rs. 90,000.00, which is 9,000,000 minor units; exactly one
        // contract must carry the reference.
        assertEquals(9_000_000L, found.getJSONArray("contracts").getJSONObject(0).getLong("outstanding_minor"));
    }

    @Test
    public void moneyAndPaymentRulesRefuseWhatTheServerWould() {
        // parse reads rupees with up to two decimals into minor units, so 12.5 becomes 1250;
        // format groups thousands and shows two decimals.
        assertEquals(1250, FinanceMoney.parse("12.5"));
        assertEquals("Rs. 1,234.50", FinanceMoney.format(123450));
        assertEquals("Rs. 36,000.00", FinanceMoney.format(3600000));
        // Refused inputs are a negative value, a leading zero, three decimals, a thousands
        // separator and the empty string; one hundredth above 1,000,000,000.00 is refused too.
        for (String bad : new String[]{"-1", "01", "1.234", "1,000", ""}) assertThrows(IllegalArgumentException.class, () -> FinanceMoney.parse(bad));
        assertThrows(IllegalArgumentException.class, () -> FinanceMoney.parse("1000000000.01"));
        // amount is capped by its second argument in minor units: 5 rupees is exactly 500 and
        // allowed, 5.01 goes over the cap, and 0 is refused.
        assertEquals(500, PaymentRules.amount("5", 500));
        assertThrows(IllegalArgumentException.class, () -> PaymentRules.amount("5.01", 500));
        assertThrows(IllegalArgumentException.class, () -> PaymentRules.amount("0", 500));
        // reference trims spaces and upper-cases; a two-character reference is refused.
        assertEquals("BANK-1/A", PaymentRules.reference(" bank-1/a "));
        assertThrows(IllegalArgumentException.class, () -> PaymentRules.reference("ab"));
        // A new cash reference is STAFF- followed by 32 upper-case hex digits.
        assertTrue(PaymentRules.newCashReference().matches("STAFF-[0-9A-F]{32}"));
        LocalDate today = LocalDate.of(2026, 12, 16);
        // date accepts today and refuses both a day after today and a date long before it.
        assertEquals("2026-12-16", PaymentRules.date("2026-12-16", today));
        assertThrows(IllegalArgumentException.class, () -> PaymentRules.date("2026-12-17", today));
        assertThrows(IllegalArgumentException.class, () -> PaymentRules.date("1999-12-31", today));
        // Three installments of 1000 fall due yesterday, today and next month. The suggested
        // amount adds those due by today, 1000 + 1000 = 2000; with only the future one left, it
        // suggests that installment's 1000.
        List<PaymentRules.Installment> schedule = List.of(new PaymentRules.Installment(today.minusDays(1), 1000),
                new PaymentRules.Installment(today, 1000), new PaymentRules.Installment(today.plusMonths(1), 1000));
        assertEquals(2000, PaymentRules.suggestedAmount(schedule, today));
        assertEquals(1000, PaymentRules.suggestedAmount(schedule.subList(2, 3), today));
    }
}
