/*
 * Tests the nearby phone-setup screen, which pairs with a phone over wireless debugging, inspects
 * it, installs Guard and waits for Guard to report. Tests that need a phone start a StandInPhone
 * through phone(changes). That helper keeps the phone in a field for stopPhone to close after the
 * test, and gives it a temporary folder where pushed files land. setupScreen creates a
 * provisioning workflow on the backend and opens the screen with its extras. pairManually and
 * announce play the two ways staff reach a phone: typing its address, or finding it through
 * network service discovery. Some tests skip the screen and call NearbyAdbClient or
 * NearbyEnrollmentChecks directly.
 */
package lk.kulunu.kulunupayguard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.phone.StandInPhone;

/** Nearby phone setup over wireless debugging, against the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    /**
     * Set by phone(changes); it stays null in tests that start no phone, and stopPhone allows for
     * that.
     */
    private StandInPhone phone;
    /**
     * Folder the StandInPhone receives pushed files in; one test checks that it stays empty when
     * the install is refused.
     */
    private File pushes;

    @After
    public void stopPhone() throws Exception {
        if (phone != null) phone.close();
    }

    private StandInPhone phone(JSONObject changes) throws Exception {
        // The default description is a phone with no changes. Each top-level key in changes
        // replaces the default value, so passing props would replace the whole props object.
        JSONObject description = new JSONObject().put("model", "Galaxy A35").put("android_id", "0123456789abcdef")
                .put("props", new JSONObject().put("ro.build.version.sdk", "34").put("ro.product.model", "Galaxy A35")
                        .put("ro.build.fingerprint", "samsung/a35/a35:14/UP1A/1:user/release-keys").put("ro.serialno", "R58N12ABC")
                        .put("persist.adb.wifi.guid", "adb-R58N12ABC-xY12zq"));
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            description.put(key, changes.get(key));
        }
        pushes = Files.createTempDirectory("phone-pushes").toFile();
        phone = new StandInPhone(description, pushes);
        return phone;
    }

    private static NearbyEnrollmentActivity setupScreen() throws Exception {
        AppTestSupport.signedIn("", "Kulunu", "platform", "platform-pass");
        JSONObject workflow = AppTestSupport.adminClient().createProvisioningWorkflow(new JSONObject().put("sale_reference", "opkulu01")
                .put("customer_name", "Anura Dissanayake").put("management_provider", "lab_custom_dpc").put("enrollment_method", "lab_qr")
                .put("expires_in_minutes", 30));
        // The extras mirror those of the wizard's setup intent, so the screen can be opened
        // without going through the wizard.
        Intent intent = new Intent(AppTestSupport.context(), NearbyEnrollmentActivity.class).putExtra("form_id", "opkulu01")
                .putExtra("enrollment_id", workflow.getString("enrollment_id")).putExtra("workflow_kind", "lab_qr")
                .putExtra("one_time_code", workflow.getString("one_time_code"))
                .putExtra("qr_expires_at", workflow.getJSONObject("provisioning_session").getString("expires_at"))
                .putExtra("qr_svg", workflow.getString("qr_svg")).putExtra("install_url", workflow.getString("install_url"));
        return Robolectric.buildActivity(NearbyEnrollmentActivity.class, intent).setup().get();
    }

    private static String status(NearbyEnrollmentActivity activity) {
        return ((TextView) activity.findViewById(R.id.nearbyStatus)).getText().toString();
    }

    /** Manual pairing with the code the phone shows, as staff type it into the code sheet. */
    private void pairManually(NearbyEnrollmentActivity activity, String code) {
        // Waits for the screen's opening checks to finish before typing, then opens the manual
        // section and points it at the phone's two ports on the loopback address.
        AppTestSupport.waitFor("the setup checks", () -> !activity.isTaskRunning());
        activity.findViewById(R.id.nearbyManualToggle).performClick();
        ((EditText) activity.findViewById(R.id.nearbyHost)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.nearbyPairingPort)).setText(String.valueOf(phone.pairingPort));
        ((EditText) activity.findViewById(R.id.nearbyConnectionPort)).setText(String.valueOf(phone.connectPort));
        activity.findViewById(R.id.nearbyPairButton).performClick();
        // The wait needs both a latest dialog and the code field in it, since another dialog could
        // be the latest one.
        AppTestSupport.waitFor("the code sheet", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.nearbySheetCode) != null);
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.nearbySheetCode)).setText(code);
        sheet.findViewById(R.id.nearbySheetConnect).performClick();
    }

    @Test
    public void phoneIsPairedCheckedAndInstallStopsAtTheBundledGuardCheck() throws Exception {
        phone(new JSONObject());
        AppTestSupport.signedIn("", "Kulunu", "platform", "platform-pass");
        // Opens the nearby screen with the intent that a full wizard submission produced, after
        // signing in as the platform user.
        NearbyEnrollmentActivity activity = Robolectric.buildActivity(NearbyEnrollmentActivity.class, EnrollmentTest.submittedEnrollment()).setup().get();
        pairManually(activity, phone.code);
        AppTestSupport.waitFor("pairing", () -> status(activity).equals(activity.getString(R.string.nearby_paired)));
        activity.findViewById(R.id.nearbyInspectButton).performClick();
        // Inspection must report the model from the phone's props and find the phone ready to set
        // up.
        AppTestSupport.waitFor("the inspection", () -> status(activity).startsWith("Connected · Galaxy A35"));
        assertTrue(status(activity).contains("Ready to set up"));
        assertTrue(AppTestSupport.screenText(activity).contains("Change phone"));
        activity.findViewById(R.id.nearbyInstallButton).performClick();
        AppTestSupport.clickInDialog(activity.getString(R.string.nearby_install));
        // The install is confirmed in a dialog and must stop with the APK error; the empty pushes
        // folder shows that nothing was sent to the phone.
        AppTestSupport.waitFor("the Guard check", () -> status(activity).contains(activity.getString(R.string.nearby_error_apk)));
        assertEquals(0, pushes.list().length);
        activity.findViewById(R.id.nearbyVerifyButton).performClick();
        // With nothing installed, verify reports that Guard has not connected yet.
        AppTestSupport.waitFor("the activation check", () -> status(activity).equals("Waiting for Guard to connect."));
    }

    @Test
    public void activatedPhoneReachesReadyWithItsChecksAndFinish() throws Exception {
        NearbyEnrollmentActivity first = setupScreen();
        String enrollment = first.getIntent().getStringExtra("enrollment_id");
        // An earlier run installed and prepared Guard (the bundled Guard cannot be installed here); Guard then reports.
        new NearbySetupJournal(first, enrollment).markPrepared();
        JSONObject security = new JSONObject().put("schema_version", 1);
        // The security report sets each NearbyReleaseChecks.FALSE_FIELDS key to false and each
        // TRUE_FIELDS key to true.
        for (String key : NearbyReleaseChecks.FALSE_FIELDS) security.put(key, false);
        for (String key : NearbyReleaseChecks.TRUE_FIELDS) security.put(key, true);
        JSONObject setup = new JSONObject().put("schema_version", 1).put("guard_version_code", 27).put("notifications_ready", true)
                .put("background_ready", true).put("location_enabled", false).put("location_authorized", false).put("location_permissions_ready", false);
        // The report is stored on the backend for this enrollment before the screen is reopened,
        // so the verify that follows can read it.
        AppTestSupport.backend().guardReports("", enrollment, "guard-push-1", new JSONObject().put("is_device_owner", true)
                .put("protocol_version", 2).put("policy_state", "ACTIVE").put("security", security).put("setup", setup));
        NearbyEnrollmentActivity activity = Robolectric.buildActivity(NearbyEnrollmentActivity.class, first.getIntent()).setup().get();
        activity.findViewById(R.id.nearbyVerifyButton).performClick();
        AppTestSupport.waitForText(activity, "Ready for handover.");
        String screen = AppTestSupport.screenText(activity);
        // The screen text is passed as the assertion message, so a failure shows what was on
        // screen.
        assertTrue(screen, screen.contains("Notifications · Ready") && screen.contains("Refresh checks") && screen.contains("Finish setup"));
    }

    /** A run interrupted after its journal began, checked again with the phone reconnected; returns the screen's status. */
    private String checkInterruptedInstallation() throws Exception {
        NearbyEnrollmentActivity first = setupScreen();
        String enrollment = first.getIntent().getStringExtra("enrollment_id");
        // Builds the identity from shell-style answers, each ending in a newline; the serial, adb
        // wifi guid and android_id match the default phone description.
        String identity = NearbyRecoveryChecks.identity("R58N12ABC\n", "\n", "adb-R58N12ABC-xY12zq\n", "0123456789abcdef\n");
        // A journal that is begun but never finished stands for a run cut off mid-installation;
        // reopening the screen must offer recovery.
        new NearbySetupJournal(first, enrollment).begin(new NearbyAdbClient.Inspection("Galaxy A35", 34,
                "samsung/a35/a35:14/UP1A/1:user/release-keys", identity, false));
        NearbyEnrollmentActivity activity = Robolectric.buildActivity(NearbyEnrollmentActivity.class, first.getIntent()).setup().get();
        AppTestSupport.waitForText(activity, activity.getString(R.string.nearby_recovery_title));
        activity.findViewById(R.id.nearbyCheckInstallation).performClick();
        AppTestSupport.waitFor("the request to reconnect", () -> status(activity).contains("pairing window"));
        pairManually(activity, phone.code);
        AppTestSupport.waitFor("pairing", () -> status(activity).equals(activity.getString(R.string.nearby_paired)));
        activity.findViewById(R.id.nearbyInspectButton).performClick();
        // Waits until inspection finishes and leaves a status other than connected or paired; that
        // status is the recovery verdict returned to the caller.
        AppTestSupport.waitFor("the installation check", () -> !activity.isTaskRunning() && !status(activity).startsWith("Connected")
                && !status(activity).equals(activity.getString(R.string.nearby_paired)));
        return status(activity);
    }

    @Test
    public void interruptedInstallationIsRecoveredFromTheJournal() throws Exception {
        phone(new JSONObject());
        // The default phone has no Guard installed, so recovery must report it missing.
        assertEquals(AppTestSupport.context().getString(R.string.nearby_installation_missing), checkInterruptedInstallation());
    }

    @Test
    public void installedGuardThatIsNotTheBundledOneIsRefused() throws Exception {
        // The phone reports the Guard package as installed from guard.apk. The bytes written below
        // differ from the bundled build, so recovery must refuse it and change nothing.
        phone(new JSONObject().put("packages", new JSONArray().put("lk.kulunu.kulunupayguard")).put("installed", new JSONObject()
                .put("lk.kulunu.kulunupayguard", new JSONObject().put("file", "guard.apk").put("state", "installed=true stopped=true notLaunched=true"))));
        Files.write(new File(pushes, "guard.apk").toPath(), "another Guard build".getBytes());
        assertEquals("This Guard version does not match this setup. No installation was changed.", checkInterruptedInstallation());
    }

    /** Plays the network: the phone's service appears and resolves to the stand-in phone's port. */
    private static void announce(String type, String name, int port) throws Exception {
        // The NsdManager shadow records listeners. The helper waits until the screen starts
        // discovery for the type before reporting the service, then waits for its resolve request.
        android.net.nsd.NsdManager nsd = AppTestSupport.context().getSystemService(android.net.nsd.NsdManager.class);
        org.robolectric.shadows.ShadowNsdManager shadow = org.robolectric.shadow.api.Shadow.extract(nsd);
        android.net.nsd.NsdServiceInfo found = new android.net.nsd.NsdServiceInfo();
        found.setServiceName(name);
        // The service type in the found and resolved info ends with a dot, the way NSD reports
        // types.
        found.setServiceType(type + ".");
        AppTestSupport.waitFor("discovery of " + type, () -> !shadow.getDiscoveryListeners(type).isEmpty());
        for (android.net.nsd.NsdManager.DiscoveryListener listener : shadow.getDiscoveryListeners(type)) listener.onServiceFound(found);
        AppTestSupport.waitFor("the resolve request", () -> !shadow.getResolveListeners(found).isEmpty());
        android.net.nsd.NsdServiceInfo resolved = new android.net.nsd.NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType(type + ".");
        // The resolved service points at the loopback address and the given StandInPhone port.
        resolved.setHost(java.net.InetAddress.getByName("127.0.0.1"));
        resolved.setPort(port);
        for (android.net.nsd.NsdManager.ResolveListener listener : shadow.getResolveListeners(found)) listener.onServiceResolved(resolved);
    }

    @Test
    public void discoveredPhoneIsPairedWithItsCodeAndConnected() throws Exception {
        phone(new JSONObject());
        NearbyEnrollmentActivity activity = setupScreen();
        AppTestSupport.waitFor("the setup checks", () -> !activity.isTaskRunning());
        // Before any phone is discovered, the screen offers no Check phone action.
        assertFalse(AppTestSupport.screenText(activity).contains("Check phone"));
        // The pairing service is named after the description's guid; after the code is entered, a
        // connect service with the same name leads on to inspection.
        announce("_adb-tls-pairing._tcp", "adb-R58N12ABC-xY12zq", phone.pairingPort);
        AppTestSupport.waitFor("the code sheet", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.nearbySheetCode) != null);
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.nearbySheetCode)).setText(phone.code);
        sheet.findViewById(R.id.nearbySheetConnect).performClick();
        announce("_adb-tls-connect._tcp", "adb-R58N12ABC-xY12zq", phone.connectPort);
        AppTestSupport.waitFor("the inspection", () -> status(activity).startsWith("Connected · Galaxy A35"));
    }

    @Test
    public void wrongPairingCodeIsRefused() throws Exception {
        phone(new JSONObject());
        NearbyEnrollmentActivity activity = setupScreen();
        // Chooses a six-digit code that cannot equal the phone's own.
        pairManually(activity, phone.code.equals("000000") ? "111111" : "000000");
        // Waits until pairing has ended with a status that is neither empty nor in progress; that
        // status must not be paired, and inspection must then fail to connect as well.
        AppTestSupport.waitFor("the refusal", () -> !activity.isTaskRunning() && !status(activity).isEmpty()
                && !status(activity).equals(activity.getString(R.string.nearby_pairing)));
        assertTrue(status(activity), !status(activity).equals(activity.getString(R.string.nearby_paired)));
        activity.findViewById(R.id.nearbyInspectButton).performClick();
        AppTestSupport.waitFor("the connection refusal", () -> !activity.isTaskRunning() && !status(activity).startsWith("Connected"));
    }

    @Test
    public void phoneWithAnAccountIsRefusedByTheClient() throws Exception {
        // Its shell answers as a terminal does: CR-LF line ends, and the stream left open after each command.
        phone(new JSONObject().put("accounts", new JSONArray().put("customer@example.com")).put("terminal", true));
        // Pairing and connecting use separate NearbyAdbClient instances; the second one relies on
        // the pairing the first one made.
        NearbyAdbClient client = new NearbyAdbClient(AppTestSupport.context());
        client.pair("127.0.0.1", phone.pairingPort, phone.code);
        NearbyAdbClient connected = new NearbyAdbClient(AppTestSupport.context());
        connected.connect("127.0.0.1", phone.connectPort);
        // Inspecting a phone that holds an account is refused with a message that mentions
        // accounts.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> connected.inspect(null));
        assertTrue(refused.getMessage().contains("account"));
        // The identity check passes for the service name that matches the phone's guid and throws
        // IOException for a different name.
        connected.confirmDiscoveredIdentity(new NearbyEndpoint("adb-R58N12ABC-xY12zq", "127.0.0.1", phone.connectPort));
        assertThrows(java.io.IOException.class, () -> connected.confirmDiscoveredIdentity(new NearbyEndpoint("adb-OTHER-xY12zq", "127.0.0.1", 1)));
        connected.close();
    }

    @Test
    public void thirdPartyNoticesAreShown() throws Exception {
        NearbyEnrollmentActivity activity = setupScreen();
        activity.findViewById(R.id.nearbyLibrariesButton).performClick();
        // The libraries dialog must list ZXing core among its notices.
        AppTestSupport.waitFor("the notices", () -> AppTestSupport.dialogText().contains("ZXing core"));
    }

    @Test
    public void freshPhoneAndInputRulesRefuseWhatSetupCannotUse() {
        // The accepted case is SDK 34, no accounts, a single user, no device owner and an empty
        // installed-package answer.
        NearbyEnrollmentChecks.requireFreshPhone(34, "Accounts: 0\n", "Users:\n\tUserInfo{0:Owner:c13} running\n", "no owners", "");
        // Each row changes one field of the accepted case: SDK 29, one account, a second user,
        // another device owner, or a package reported installed. Every row must be refused.
        String[][] refused = {
                {"29", "Accounts: 0", "Users:\n\tUserInfo{0:Owner:c13}", "no owners", ""},
                {"34", "Accounts: 1", "Users:\n\tUserInfo{0:Owner:c13}", "no owners", ""},
                {"34", "Accounts: 0", "Users:\n\tUserInfo{0:Owner:c13}\n\tUserInfo{10:Work:30}", "no owners", ""},
                {"34", "Accounts: 0", "Users:\n\tUserInfo{0:Owner:c13}", "Device owner: admin=com.other/.Admin", ""},
                {"34", "Accounts: 0", "Users:\n\tUserInfo{0:Owner:c13}", "no owners", "installed"}};
        for (String[] phone : refused) {
            assertThrows(IllegalArgumentException.class, () -> NearbyEnrollmentChecks.requireFreshPhone(Integer.parseInt(phone[0]), phone[1], phone[2], phone[3], phone[4]));
        }
        // host trims spaces and checks each IPv4 part; an octet of 300 and an empty string are
        // refused.
        assertEquals("192.168.1.20", NearbyEnrollmentChecks.host(" 192.168.1.20 "));
        assertThrows(IllegalArgumentException.class, () -> NearbyEnrollmentChecks.host("192.168.1.300"));
        assertThrows(IllegalArgumentException.class, () -> NearbyEnrollmentChecks.host(""));
        // port accepts 1 to 65535. The error for a non-number names that range, and 70000 is
        // refused.
        assertEquals(37123, NearbyEnrollmentChecks.port("37123"));
        IllegalArgumentException notNumber = assertThrows(IllegalArgumentException.class, () -> NearbyEnrollmentChecks.port("port"));
        assertTrue(notNumber.getMessage().contains("1 to 65535"));
        assertThrows(IllegalArgumentException.class, () -> NearbyEnrollmentChecks.port("70000"));
    }
}
