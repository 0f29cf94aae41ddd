package lk.kulunu.kulunupayguard.manager;

import android.app.Dialog;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the remembered sign-in devices and revokes them: the company session's devices, or with
 * `account` those of the email account, which can also revoke all at once. An email re-check that
 * the server asks for runs through EmailSecurityCheck, then the request is sent again.
 */
final class TrustedDevicesUi {
    private TrustedDevicesUi() {
    }

    static void show(ManagerActivitySupport activity, boolean account) {
        call(activity, account, () -> account
                ? AdminApiClient.accountRequest(activity.configRepository.getAccountToken(), "account/trusted-devices", null, "GET")
                : activity.buildClientFromStoredSession().trustedSigninDevices(), list -> render(activity, account, list));
    }

    private static void render(ManagerActivitySupport activity, boolean account, JSONObject list) {
        Dialog[] sheet = new Dialog[1];
        sheet[0] = OpsUi.sheet(activity, "Trusted devices", root -> {
            JSONArray devices = list.optJSONArray("devices");
            if (devices == null || devices.length() == 0) {
                StaffUi.muted(root, "No devices are remembered for email sign-in.");
                return;
            }
            for (int index = 0; index < devices.length(); index++) {
                JSONObject device = devices.optJSONObject(index);
                if (device == null) continue;
                LinearLayout card = RecordUi.card(root);
                StaffUi.title(card, device.optString("label", "Device"), 16);
                StaffUi.muted(card, "Last used " + OpsUi.date(device.optString("last_used_at", null)));
                String id = device.optString("id");
                OpsUi.danger(RecordUi.button(card, "Forget this device", 0, view -> revoke(activity, account, id, sheet[0])));
            }
            if (account) OpsUi.danger(RecordUi.button(root, "Forget all devices", 0, view -> revoke(activity, true, "all", sheet[0])));
        });
    }

    private static void revoke(ManagerActivitySupport activity, boolean account, String id, Dialog sheet) {
        call(activity, account, () -> account
                ? AdminApiClient.accountRequest(activity.configRepository.getAccountToken(),
                "account/trusted-devices/" + id + "/revoke", new JSONObject(), "POST")
                : activity.buildClientFromStoredSession().forgetSigninDevice(id), done -> {
            sheet.dismiss();
            activity.showToast("Device forgotten.");
            show(activity, account);
        });
    }

    private static void call(ManagerActivitySupport activity, boolean account, ManagerActivitySupport.TaskAction<JSONObject> request,
                             ManagerActivitySupport.TaskSuccess<JSONObject> success) {
        activity.runTask(request, success, error -> {
            if (EmailSecurityCheck.required(error)) {
                EmailSecurityCheck.show(activity, account, () -> call(activity, account, request, success),
                        failure -> activity.showToast(activity.formatErrorMessage(failure)));
            } else if (!activity.handleUnauthorized(error)) {
                activity.showToast(activity.formatErrorMessage(error));
            }
        });
    }
}
