/*
 * Drives staff sign-in for the manager app. It resumes a stored admin session, hands off to
 * AccountActivity when only an account token is held, or signs in with an email or a company
 * username. Email sign-in responses go through emailResponse, which opens an account or company
 * session or shows a challenge panel for an email code, email verification, password reset or
 * authenticator code. pendingKind and pendingToken hold the active challenge and decide where back
 * presses, errors and the resend timer go. Network work runs through runTask, and onBusyChanged
 * locks the inputs until it finishes.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public final class LoginActivity extends ManagerActivitySupport {

    private EditText username;
    private EditText password;
    private TextView status;
    private ImageButton showPassword;
    /**
     * True while the password shows as plain text; only the showPassword button flips it.
     */
    private boolean passwordVisible;
    /**
     * Lowercased email, set before each email request; it keys the trusted-device store and is
     * saved with email and account sessions.
     */
    private String emailIdentifier;
    /**
     * Challenge token sent with verify, resend and cancel requests; null when no challenge is
     * active, or when the response carried none.
     */
    private String pendingToken;
    /**
     * One of email_code, verify_email, reset_password or staff_mfa while the challenge panel is
     * up, otherwise null; while null, errors go to the main status line.
     */
    private String pendingKind;
    private TrustedSigninDeviceStore trustedDevices;

    /**
     * Runs on the main looper so resendTick can update the resend button directly.
     */
    private final Handler resendHandler = new Handler(Looper.getMainLooper());
    /**
     * Uses elapsedRealtime, so changes to the wall clock do not shorten or stretch the resend
     * wait.
     */
    private long resendReadyAt;
    /**
     * Reschedules itself every second only while a challenge is active; showLogin and onDestroy
     * remove it.
     */
    private final Runnable resendTick = new Runnable() {
        public void run() {
            updateResend();
            if (pendingKind != null) resendHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Set while resumeSession checks the stored session so onBusyChanged hides the form. Only the
     * error path resets it, because success finishes the activity.
     */
    private boolean checkingSession;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); trustedDevices = new TrustedSigninDeviceStore(this);
        setContentView(R.layout.activity_manager_login);
        username = findViewById(R.id.adminUsernameInput);
        password = findViewById(R.id.adminPasswordInput);
        status = findViewById(R.id.authStatusValue);
        showPassword = findViewById(R.id.opsShowPassword);
        username.setText(orEmpty(configRepository.getLoginIdentifier()));
        // Keeps the password out of saved instance state, so it is not restored after recreation.
        password.setSaveEnabled(false);
        // Only an account token and no admin session opens the account screen, unless the
        // show_sign_in extra asks for the form. The return stops listeners being wired on a
        // finishing activity.
        if (!hasStoredSession() && configRepository.getAccountToken() != null
                && !getIntent().getBooleanExtra("show_sign_in", false)) { startActivity(new Intent(this, AccountActivity.class)); finish(); return; }
        findViewById(R.id.connectButton).setOnClickListener(v -> signIn());
        findViewById(R.id.signInHelpButton).setOnClickListener(v -> resetEmailPassword());
        // Changing the transformation method moves the cursor, so the selection is saved and
        // restored; Math.max turns a -1 selection into 0.
        showPassword.setOnClickListener(v -> { passwordVisible = !passwordVisible; int selection=password.getSelectionStart(); password.setTransformationMethod(passwordVisible?null:PasswordTransformationMethod.getInstance()); password.setSelection(Math.max(0,selection)); showPassword.setImageResource(passwordVisible?R.drawable.ic_ops_visibility_off:R.drawable.ic_ops_visibility); showPassword.setContentDescription(passwordVisible?"Hide password":"Show password");});
        // The keyboard Done action submits; any other action returns false so default handling
        // still runs.
        password.setOnEditorActionListener((v,actionId,event)->{if(actionId!=EditorInfo.IME_ACTION_DONE)return false;signIn();return true;});
        findViewById(R.id.emailVerifyButton).setOnClickListener(v -> verifyCode());
        ((EditText) findViewById(R.id.emailCodeInput)).setOnEditorActionListener((v,actionId,event)->{if(actionId!=EditorInfo.IME_ACTION_DONE)return false;verifyCode();return true;});
        findViewById(R.id.emailFlowBack).setOnClickListener(v -> cancelFlow());
        findViewById(R.id.emailResendCode).setOnClickListener(v -> resendEmailCode());
        // Runs after every listener is set, so the form works if the session check fails.
        if (hasStoredSession() && !getIntent().getBooleanExtra("show_sign_in", false)) resumeSession();
    }

    private void resumeSession() {
        checkingSession = true;
        status(""); setLoadingMessage("Checking your account…");
        // On success the session is saved again with the server's username and role, keeping the
        // stored token and URLs.
        runTask(() -> buildClientFromStoredSession().fetchCurrentSession(), session -> {
            configRepository.saveSession(configRepository.getBackendBaseUrl(), session.getUsername(),
                    configRepository.getAdminSessionToken(), session.getRole(),
                    configRepository.getSafeApiBaseUrl()); openWorkspace();
        }, error -> {
            checkingSession = false;
            // A 401 means the stored token was rejected, so the session is cleared with no
            // message. Other errors keep the session so the user can retry.
            if (error instanceof AdminApiClient.AdminApiException && ((AdminApiClient.AdminApiException) error).getStatusCode() == 401) {
                configRepository.clearSessionState(); status("");
            } else status("Can't reconnect. Check your internet or sign in again.");
        }); }

    private void signIn() {
        // The running-task check blocks double submission. A null from normalized or rawValue
        // counts as an empty field.
        if (isTaskRunning()) return; String user=normalized(username.getText()); String pass=rawValue(password.getText());
        if (user==null){username.setError("Enter your email"); username.requestFocus(); return;}
        if (pass==null){password.setError("Enter your password"); password.requestFocus(); return;}
        status(""); setLoadingMessage("Signing in…");
        // Input containing @ uses email sign-in; any other input goes straight to companySignIn.
        if (user.contains("@")) {
            if (!Patterns.EMAIL_ADDRESS.matcher(user).matches()){username.setError("Enter a valid email");return;}
            emailIdentifier=user.toLowerCase(Locale.ROOT); runTask(()-> { 
                // The sign-in options are fetched on each attempt. The stored flag also decides
                // whether device fields are added.
                JSONObject options=AdminApiClient.staffSignInOptions(); configRepository.setEmailDeviceVerificationEnabled(options.optBoolean("device_verification_enabled"));
                JSONObject body=new JSONObject().put("email",emailIdentifier).put("password",pass);
                // The device name is capped at 80 characters. "Staff app · " is 12 characters, so
                // a 100-character model name is cut after its first 68.
                if(options.optBoolean("device_verification_enabled")){ String deviceName="Staff app · "+Build.MODEL; body.put("client","android").put("device_name",deviceName.substring(0,Math.min(80,deviceName.length())));
                    // A stored trusted-device token for this email goes with the request when one
                    // exists.
                    String trustedToken=trustedDevices.read(emailIdentifier); if(trustedToken!=null)body.put("trusted_device_token",trustedToken); } return AdminApiClient.staffEmailRequest("session",body); },
                this::emailResponse, error -> {
                    // Fall back to company sign-in when email sign-in is not offered
                    if (error instanceof AdminApiClient.AdminApiException
                            && ((AdminApiClient.AdminApiException) error).getStatusCode() == 503
                            && "EMAIL_SIGN_IN_UNAVAILABLE".equals(((AdminApiClient.AdminApiException) error).getMessage())) {
                        // The fallback gets the email as typed, not the lowercased
                        // emailIdentifier.
                        companySignIn(user, pass); return;
                    } signInError(error);
                }); return; }
        companySignIn(user, pass);
    }

    /**
     * Uses the configured backend URL and marks the account as a legacy sign-in after the session
     * is saved.
     */
    private void companySignIn(String user,String pass){String base=configRepository.getBackendBaseUrl();
        runTask(()->validateSession(base,AdminApiClient.signIn(base,user,pass).getSessionToken(),null,null),session->{password.setText("");configRepository.saveSession(base,session.username,session.token,session.role,session.provisioning);configRepository.markLegacySignIn(user);openWorkspace();},this::signInError);}

    /**
     * Checks a new token by fetching the session and the provisioning defaults. If either call
     * fails, it deletes the server session as a best effort and rethrows, so no half-checked token
     * is left open. A missing safe_api_base_url becomes null.
     */
    private SignedIn validateSession(String base,String token,String code,String name) throws Exception {
        AdminApiClient client=new AdminApiClient(base,token);try{AdminApiClient.SessionInfo session=client.fetchCurrentSession();JSONObject defaults=client.fetchProvisioningDefaults();
            return new SignedIn(token,session.getUsername(),session.getRole(),normalized(defaults.optString("safe_api_base_url",null)),code,name);
        }catch(Exception e){try{client.deleteCurrentSession();}catch(Exception ignored){} throw e;}}

    /**
     * Clears the password first, then branches on the response kind.
     */
    private void emailResponse(JSONObject response){password.setText("");String kind=response.optString("kind");if("account".equals(kind)){
        rememberTrust(response);configRepository.saveAccountSession(response.optString("account_token"),emailIdentifier);startActivity(new Intent(this,AccountActivity.class));finish();return;}
    // oldToken is read before the new session is saved, so the previous company's session can be
    // signed out afterwards.
    if("session".equals(kind)){setLoadingMessage("Opening your company…");final String base=configRepository.getBackendBaseUrl();final String oldToken=configRepository.getAdminSessionToken();
        // Legacy companies use an empty code; other companies use their normalized slug, which
        // picks the API URL.
        runTask(()->{JSONObject company=response.getJSONObject("company");String code=company.getBoolean("legacy")?"":CompanyConnection.normalizeCode(company.getString("slug"));String name=company.getString("name");
            // Rejects a blank name, one over 80 characters, or one with any control character.
            // (?s) lets .* span line breaks, so "Acme\nCo" fails the check.
            if(name.isBlank()||name.length()>80||name.matches("(?s).*[\\p{Cntrl}].*"))throw new IllegalArgumentException("Invalid company");
            return validateSession(configRepository.apiUrlForCompany(code),response.getString("session_token"),code,name);
        },signedIn->{rememberTrust(response);configRepository.saveEmailSession(signedIn.code,signedIn.name,signedIn.username,signedIn.token,signedIn.role,signedIn.provisioning,emailIdentifier);
            if(response.has("account_token"))configRepository.saveAccountSession(response.optString("account_token"),emailIdentifier);
            // The old session is deleted on a separate thread and failures are ignored. This is
            // skipped when the server returned the same token.
            if(oldToken!=null&&!oldToken.equals(signedIn.token))new Thread(()->{try{new AdminApiClient(base,oldToken).deleteCurrentSession();}catch(Exception ignored){}},"ops-signout-previous-company").start();
            pendingToken=null;pendingKind=null;openWorkspace();},this::signInError);return;}
    // An unknown kind shows a generic message and leaves the form in place.
    if(!Set.of("email_code","verify_email","reset_password","staff_mfa").contains(kind)){status("Could not sign in. Try again.");return;}
    // An email_code challenge drops any stored trusted-device token for this email.
    if("email_code".equals(kind))trustedDevices.forget(emailIdentifier);pendingKind=kind;pendingToken=response.optString("challenge_token",null);findViewById(R.id.loginForm).setVisibility(View.GONE);
        findViewById(R.id.emailFlowPanel).setVisibility(View.VISIBLE);((TextView)findViewById(R.id.emailFlowTitle)).setText("staff_mfa".equals(kind)?"Verify authenticator":"reset_password".equals(kind)?"Reset password":"Check your email");
        // The trust checkbox, its help text and the resend button appear only for email_code, and
        // the checkbox starts unchecked each time.
        boolean mfa="staff_mfa".equals(kind),reset="reset_password".equals(kind),code="email_code".equals(kind);findViewById(R.id.emailTrustDevice).setVisibility(code?View.VISIBLE:View.GONE);((CheckBox)findViewById(R.id.emailTrustDevice)).setChecked(false);findViewById(R.id.emailTrustHelp).setVisibility(code?View.VISIBLE:View.GONE);findViewById(R.id.emailResendCode).setVisibility(code?View.VISIBLE:View.GONE);
        TextView hint=findViewById(R.id.emailSigninHint);hint.setVisibility(code?View.VISIBLE:View.GONE);hint.setText("Code sent to "+response.optString("email_hint","your email"));
        // resend_after is in seconds and defaults to 60; 30 gives now+30000 ms. Old callbacks are
        // removed first so only one tick loop runs.
        if(code){resendReadyAt=SystemClock.elapsedRealtime()+response.optInt("resend_after",60)*1000L;resendHandler.removeCallbacks(resendTick);resendHandler.post(resendTick);}
        ((TextView)findViewById(R.id.emailCodeLabel)).setText(mfa?"Authenticator or recovery code":"Email code");EditText codeInput=findViewById(R.id.emailCodeInput);codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mfa?64:6)});codeInput.setInputType(mfa?InputType.TYPE_CLASS_TEXT:InputType.TYPE_CLASS_NUMBER);((EditText)findViewById(R.id.emailNewPassword)).setHint(reset?"New password":"Personal password");for(int id:new int[]{R.id.emailCodeInput,R.id.emailNewPassword,R.id.emailConfirmPassword})((EditText)findViewById(id)).setText("");
        // The new and confirm password fields show only for verify_email and reset_password.
        findViewById(R.id.emailNewPassword).setVisibility((mfa||code)?View.GONE:View.VISIBLE);findViewById(R.id.emailConfirmPassword).setVisibility((mfa||code)?View.GONE:View.VISIBLE);findViewById(R.id.staffEmailPasswords).setVisibility((mfa||code)?View.GONE:View.VISIBLE);flowError("");codeInput.requestFocus();}

    /**
     * Token and flags are copied into finals so the background task uses the challenge that was
     * active when tapped.
     */
    private void verifyCode(){if(isTaskRunning()||pendingToken==null)return;EditText codeInput=findViewById(R.id.emailCodeInput);final String code=codeInput.getText().toString().trim(),token=pendingToken;final boolean mfa="staff_mfa".equals(pendingKind),codeLogin="email_code".equals(pendingKind);
        // Non-authenticator codes must be exactly six digits. Password challenges also need a new
        // password of at least 12 characters that matches the confirmation.
        if(!mfa&&!code.matches("[0-9]{6}")){codeInput.setError("Enter the 6-digit code");return;}final boolean reset="reset_password".equals(pendingKind);EditText newPasswordInput=findViewById(R.id.emailNewPassword),confirm=findViewById(R.id.emailConfirmPassword);final String newPassword=newPasswordInput.getText().toString();if(!mfa&&!codeLogin&&newPassword.length()<12){newPasswordInput.setError("Use at least 12 characters");return;}if(!mfa&&!codeLogin&&!newPassword.equals(confirm.getText().toString())){confirm.setError("Passwords don't match");return;}final boolean trust=((CheckBox)findViewById(R.id.emailTrustDevice)).isChecked();flowError("");setLoadingMessage("Verifying…");
        // Endpoint by kind: email_code to email/verify, staff_mfa to mfa/verify, reset_password to
        // password/verify, verify_email to verify. A successful reset returns to the form for a
        // fresh sign-in instead of going through emailResponse.
        runTask(()->{JSONObject body=new JSONObject().put("challenge_token",token).put("code",code);if(!mfa&&!codeLogin)body.put("password",newPassword);if(codeLogin)body.put("client","android").put("trust_device",trust);return AdminApiClient.staffEmailRequest(codeLogin?"email/verify":(mfa?"mfa/verify":(reset?"password/verify":"verify")),body);},response->{if(reset){pendingToken=null;showLogin();status("Password updated. Sign in to continue.");}else emailResponse(response);},this::signInError);}

    /**
     * The positive button gets its listener in onShow, so an invalid email keeps the dialog open.
     * The email is prefilled only when the username field holds an @.
     */
    private void resetEmailPassword(){if(isTaskRunning())return;EditText email=new EditText(this);email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);email.setSingleLine(true);if(username.getText().toString().contains("@"))email.setText(username.getText());AlertDialog prompt=OpsUi.dialog(this).setTitle("Reset email password").setView(email).setNegativeButton("Cancel",null).setPositiveButton("Send code",null).create();prompt.setOnShowListener(dialog->prompt.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{String address=email.getText().toString().trim().toLowerCase(Locale.ROOT);if(!Patterns.EMAIL_ADDRESS.matcher(address).matches()){email.setError("Enter a valid email");return;}emailIdentifier=address;prompt.dismiss();setLoadingMessage("Sending code…");runTask(()->AdminApiClient.staffEmailRequest("password/start",new JSONObject().put("email",address)),this::emailResponse,this::signInError);}));prompt.show();}

    /**
     * The token is copied before showLogin clears it. The cancel request's outcome is ignored
     * either way.
     */
    private void cancelFlow(){if(isTaskRunning())return;String token=pendingToken;showLogin();if(token!=null)runTask(()->AdminApiClient.staffEmailRequest("cancel",new JSONObject().put("token",token)),response->{},error->{});}
    private void showLogin(){resendHandler.removeCallbacks(resendTick);pendingToken=null;pendingKind=null;password.setText("");for(int id:new int[]{R.id.emailCodeInput,R.id.emailNewPassword,R.id.emailConfirmPassword})((EditText)findViewById(id)).setText("");findViewById(R.id.emailFlowPanel).setVisibility(View.GONE);findViewById(R.id.loginForm).setVisibility(View.VISIBLE);}
    /**
     * Server error codes are matched by substring in order, and the first match wins;
     * "INVALID_EMAIL_CODE" gives "Check the email code and try again." Without a known code, 401
     * means bad credentials and 429 or 409 means rate limiting. Errors that are not API errors get
     * the connection message.
     */
    private void signInError(Exception error){String message="Can't connect. Check your internet and try again.";if(error instanceof AdminApiClient.AdminApiException){int statusCode=((AdminApiClient.AdminApiException)error).getStatusCode();String code=((AdminApiClient.AdminApiException)error).getMessage();message=code!=null&&code.contains("EMAIL_VERIFICATION_LOCKED")?"Too many attempts. Try again in 15 minutes.":code!=null&&code.contains("EMAIL_CODE_LIMITED")?"Too many codes requested. Try again in 15 minutes.":code!=null&&code.contains("EMAIL_CODE_COOLDOWN")?"Wait a minute before requesting another code.":code!=null&&code.contains("EMAIL_SIGN_IN_REQUIRED")?"Sign in with your verified email address.":code!=null&&code.contains("EMAIL_SIGN_IN_UNAVAILABLE")?"Email sign-in is not available yet. Use your company setup link.":code!=null&&code.contains("EMAIL_DELIVERY_UNAVAILABLE")?"Couldn't send the code. Try again shortly.":code!=null&&code.contains("INVALID_EMAIL_CODE")?"Check the email code and try again.":code!=null&&code.contains("INVALID_VERIFICATION_CODE")?"Check your authenticator or recovery code.":code!=null&&code.contains("MFA_TEMPORARILY_LOCKED")?"Too many attempts. Try again in 15 minutes.":code!=null&&code.contains("CHOOSE_PERSONAL_PASSWORD")?"Choose a personal password different from your company password.":code!=null&&code.contains("SIGN_IN_EXPIRED")?"This sign-in expired. Go back and sign in again.":code!=null&&code.contains("STAFF_COMPANY_ASSIGNMENT_REVIEW_REQUIRED")?"Contact your administrator to check your company access.":statusCode==401?"Check your username and password.":statusCode==429||statusCode==409?"Too many attempts. Try again shortly.":"Sign-in is unavailable. Try again shortly.";}
        // The message goes to the challenge panel while a challenge is active, otherwise to the
        // main status line.
        if(pendingKind==null)status(message);else flowError(message);}

    /**
     * Acts only when the response has trusted_device. If the save fails, sign-in still goes ahead
     * with a toast.
     */
    private void rememberTrust(JSONObject response){JSONObject device=response.optJSONObject("trusted_device");if(device!=null&&!trustedDevices.save(emailIdentifier,device))showToast("Signed in. This device was not remembered.");}
    /**
     * Rounds remaining time up: 1500 ms gives (1500+999)/1000 = 2, so "Resend in 2s". Past the
     * deadline it clamps to 0. The button stays disabled while a task runs.
     */
    private void updateResend(){Button button=findViewById(R.id.emailResendCode);if(button==null)return;long seconds=Math.max(0,(resendReadyAt-SystemClock.elapsedRealtime()+999)/1000);button.setEnabled(!isTaskRunning()&&seconds==0);button.setText(seconds==0?"Resend code":"Resend in "+seconds+"s");}
    /**
     * Resend works only during an email_code challenge, and its response goes back through
     * emailResponse.
     */
    private void resendEmailCode(){if(isTaskRunning()||!"email_code".equals(pendingKind))return;final String token=pendingToken;runTask(()->AdminApiClient.staffEmailRequest("email/resend",new JSONObject().put("challenge_token",token)),this::emailResponse,this::signInError);}
    /**
     * Removes every pending tick so none runs against a destroyed activity.
     */
    @Override protected void onDestroy(){resendHandler.removeCallbacksAndMessages(null);super.onDestroy();}
    private void flowError(String message){OpsUi.feedback((TextView)findViewById(R.id.emailFlowError),message,true);}
    /**
     * Every message except one starting with "Password updated" passes true as the last argument,
     * as flowError always does.
     */
    private void status(String message){OpsUi.feedback(status,message,!message.startsWith("Password updated"));}
    /**
     * Clearing the task keeps back from returning to the sign-in screen.
     */
    private void openWorkspace(){startActivity(new Intent(this,ManagerHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK));finish();}
    /**
     * Back does nothing during a task and cancels an active challenge before the default handling.
     */
    @Override protected void handleBack(){if(isTaskRunning())return;if(pendingKind!=null)cancelFlow();else super.handleBack();}

    @Override protected void onBusyChanged(boolean busy){
        // The form hides while the session check is busy or a challenge is active. Every input is
        // disabled while busy, and updateResend re-checks the resend button.
        super.onBusyChanged(busy); findViewById(R.id.loginForm).setVisibility((checkingSession&&busy)||pendingKind!=null?View.GONE:View.VISIBLE);for(int id:new int[]{R.id.connectButton,R.id.adminUsernameInput,R.id.adminPasswordInput,R.id.opsShowPassword,R.id.signInHelpButton,R.id.emailVerifyButton,R.id.emailFlowBack,R.id.emailCodeInput,R.id.emailNewPassword,R.id.emailConfirmPassword}) findViewById(id).setEnabled(!busy);findViewById(R.id.emailTrustDevice).setEnabled(!busy);updateResend();}
    /**
     * Carries validateSession's result from the background task to the UI callback; code and name
     * are null for company sign-in.
     */
    private static final class SignedIn{final String token,username,role,provisioning,code,name;SignedIn(String token,String username,String role,String provisioning,String code,String name){this.token=token;this.username=username;this.role=role;this.provisioning=provisioning;this.code=code;this.name=name;}}
}
