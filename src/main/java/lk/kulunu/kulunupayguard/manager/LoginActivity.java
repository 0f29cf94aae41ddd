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
    private boolean passwordVisible;
    private String emailIdentifier;
    private String pendingToken;
    private String pendingKind;
    private TrustedSigninDeviceStore trustedDevices;

    private final Handler resendHandler = new Handler(Looper.getMainLooper());
    private long resendReadyAt;
    /**
     * Reschedules itself every second only while a challenge is pending. `showLogin` and
     * `onDestroy` remove it.
     */
    private final Runnable resendTick = new Runnable() {
        public void run() {
            updateResend();
            if (pendingKind != null) resendHandler.postDelayed(this, 1000);
        }
    };

    private boolean checkingSession;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); trustedDevices = new TrustedSigninDeviceStore(this);
        setContentView(R.layout.activity_manager_login);
        username = findViewById(R.id.adminUsernameInput);
        password = findViewById(R.id.adminPasswordInput);
        status = findViewById(R.id.authStatusValue);
        showPassword = findViewById(R.id.opsShowPassword);
        username.setText(orEmpty(configRepository.getLoginIdentifier()));
        password.setSaveEnabled(false);
        // With no staff session but an account token saved, the app goes straight to the account
        // screen. The `show_sign_in` extra forces this form instead.
        if (!hasStoredSession() && configRepository.getAccountToken() != null
                && !getIntent().getBooleanExtra("show_sign_in", false)) { startActivity(new Intent(this, AccountActivity.class)); finish(); return; }
        findViewById(R.id.connectButton).setOnClickListener(v -> signIn());
        findViewById(R.id.signInHelpButton).setOnClickListener(v -> resetEmailPassword());
        // Restores the cursor, which would otherwise be lost when the transformation method
        // changes.
        showPassword.setOnClickListener(v -> { passwordVisible = !passwordVisible; int s=password.getSelectionStart(); password.setTransformationMethod(passwordVisible?null:PasswordTransformationMethod.getInstance()); password.setSelection(Math.max(0,s)); showPassword.setImageResource(passwordVisible?R.drawable.ic_ops_visibility_off:R.drawable.ic_ops_visibility); showPassword.setContentDescription(passwordVisible?"Hide password":"Show password");});
        password.setOnEditorActionListener((v,a,e)->{if(a!=EditorInfo.IME_ACTION_DONE)return false;signIn();return true;});
        findViewById(R.id.emailVerifyButton).setOnClickListener(v -> verifyCode());
        ((EditText) findViewById(R.id.emailCodeInput)).setOnEditorActionListener((v,a,e)->{if(a!=EditorInfo.IME_ACTION_DONE)return false;verifyCode();return true;});
        findViewById(R.id.emailFlowBack).setOnClickListener(v -> cancelFlow());
        findViewById(R.id.emailResendCode).setOnClickListener(v -> resendEmailCode());
        if (hasStoredSession() && !getIntent().getBooleanExtra("show_sign_in", false)) resumeSession();
    }

    private void resumeSession() {
        checkingSession = true;
        status(""); setLoadingMessage("Checking your account…");
        runTask(() -> buildClientFromStoredSession().fetchCurrentSession(), session -> {
            // Refreshes username and role from the server but keeps the stored token and URLs.
            configRepository.saveSession(configRepository.getBackendBaseUrl(), session.getUsername(),
                    configRepository.getAdminSessionToken(), session.getRole(),
                    configRepository.getSafeApiBaseUrl()); openWorkspace();
        }, error -> {
            checkingSession = false;
            // Only a 401 clears the stored session. Other errors keep it, so a later launch can
            // try to reconnect.
            if (error instanceof AdminApiClient.AdminApiException && ((AdminApiClient.AdminApiException) error).getStatusCode() == 401) {
                configRepository.clearSessionState(); status("");
            } else status("Can't reconnect. Check your internet or sign in again.");
        }); }

    private void signIn() {
        // Username is normalized and the password is taken raw. `null` from either means the field
        // is treated as empty.
        if (isTaskRunning()) return; String user=normalized(username.getText()); String pass=rawValue(password.getText());
        if (user==null){username.setError("Enter your email"); username.requestFocus(); return;}
        if (pass==null){password.setError("Enter your password"); password.requestFocus(); return;}
        status(""); setLoadingMessage("Signing in…");
        // Any identifier containing "@" goes through email sign-in; anything else goes straight to
        // company sign-in.
        if (user.contains("@")) {
            if (!Patterns.EMAIL_ADDRESS.matcher(user).matches()){username.setError("Enter a valid email");return;}
            emailIdentifier=user.toLowerCase(Locale.ROOT); runTask(()-> { 
                JSONObject o=AdminApiClient.staffSignInOptions(); configRepository.setEmailDeviceVerificationEnabled(o.optBoolean("device_verification_enabled"));
                JSONObject b=new JSONObject().put("email",emailIdentifier).put("password",pass);
                // Caps the device name at 80 characters. The 12-character prefix leaves room for
                // 68 characters of model name. The trusted-device token is only sent when device
                // verification is enabled.
                if(o.optBoolean("device_verification_enabled")){ String n="Staff app · "+Build.MODEL; b.put("client","android").put("device_name",n.substring(0,Math.min(80,n.length())));
                    String t=trustedDevices.read(emailIdentifier); if(t!=null)b.put("trusted_device_token",t); } return AdminApiClient.staffEmailRequest("session",b); },
                this::emailResponse, error -> {
                    // Fall back to company sign-in when email sign-in is not offered
                    if (error instanceof AdminApiClient.AdminApiException
                            && ((AdminApiClient.AdminApiException) error).getStatusCode() == 503
                            && "EMAIL_SIGN_IN_UNAVAILABLE".equals(((AdminApiClient.AdminApiException) error).getMessage())) {
                        companySignIn(user, pass); return;
                    } signInError(error);
                }); return; }
        companySignIn(user, pass);
    }

    private void companySignIn(String user,String pass){String base=configRepository.getBackendBaseUrl();
        runTask(()->validateSession(base,AdminApiClient.signIn(base,user,pass).getSessionToken(),null,null),session->{password.setText("");configRepository.saveSession(base,session.username,session.token,session.role,session.provisioning);configRepository.markLegacySignIn(user);openWorkspace();},this::signInError);}

    private SignedIn validateSession(String base,String token,String code,String name) throws Exception {
        // Any failure after the token is issued (fetching the session or the provisioning
        // defaults) deletes that session on the server before rethrowing. Errors from that delete
        // are swallowed so the original error reaches the caller.
        AdminApiClient c=new AdminApiClient(base,token);try{AdminApiClient.SessionInfo s=c.fetchCurrentSession();JSONObject p=c.fetchProvisioningDefaults();
            return new SignedIn(token,s.getUsername(),s.getRole(),normalized(p.optString("safe_api_base_url",null)),code,name);
        }catch(Exception e){try{c.deleteCurrentSession();}catch(Exception ignored){} throw e;}}

    /**
     * Dispatches on `kind`: `account` opens the account screen, `session` opens a company, the
     * four challenge kinds open the code panel, and anything else is a generic failure.
     */
    private void emailResponse(JSONObject o){password.setText("");String k=o.optString("kind");if("account".equals(k)){
        rememberTrust(o);configRepository.saveAccountSession(o.optString("account_token"),emailIdentifier);startActivity(new Intent(this,AccountActivity.class));finish();return;}
    if("session".equals(k)){setLoadingMessage("Opening your company…");final String base=configRepository.getBackendBaseUrl();final String oldToken=configRepository.getAdminSessionToken();
        runTask(()->{JSONObject c=o.getJSONObject("company");String code=c.getBoolean("legacy")?"":CompanyConnection.normalizeCode(c.getString("slug"));String name=c.getString("name");
            // Company name must be 1 to 80 characters with no control characters. `legacy`
            // companies use an empty code instead of a normalized slug.
            if(name.isBlank()||name.length()>80||name.matches("(?s).*[\\p{Cntrl}].*"))throw new IllegalArgumentException("Invalid company");
            return validateSession(configRepository.apiUrlForCompany(code),o.getString("session_token"),code,name);
        },s->{rememberTrust(o);configRepository.saveEmailSession(s.code,s.name,s.username,s.token,s.role,s.provisioning,emailIdentifier);
            if(o.has("account_token"))configRepository.saveAccountSession(o.optString("account_token"),emailIdentifier);
            // The previous company session is revoked only when its token differs from the new
            // one. `base` and `oldToken` were read before `saveEmailSession` replaced them. The
            // revoke runs on its own thread and its errors are ignored, so it never delays opening
            // the workspace.
            if(oldToken!=null&&!oldToken.equals(s.token))new Thread(()->{try{new AdminApiClient(base,oldToken).deleteCurrentSession();}catch(Exception ignored){}},"ops-signout-previous-company").start();
            pendingToken=null;pendingKind=null;openWorkspace();},this::signInError);return;}
    if(!Set.of("email_code","verify_email","reset_password","staff_mfa").contains(k)){status("Could not sign in. Try again.");return;}
    // Whenever the server answers with an email code challenge, the stored trusted-device token
    // for this email is dropped.
    if("email_code".equals(k))trustedDevices.forget(emailIdentifier);pendingKind=k;pendingToken=o.optString("challenge_token",null);findViewById(R.id.loginForm).setVisibility(View.GONE);
        findViewById(R.id.emailFlowPanel).setVisibility(View.VISIBLE);((TextView)findViewById(R.id.emailFlowTitle)).setText("staff_mfa".equals(k)?"Verify authenticator":"reset_password".equals(k)?"Reset password":"Check your email");
        boolean mfa="staff_mfa".equals(k),reset="reset_password".equals(k),code="email_code".equals(k);findViewById(R.id.emailTrustDevice).setVisibility(code?View.VISIBLE:View.GONE);((CheckBox)findViewById(R.id.emailTrustDevice)).setChecked(false);findViewById(R.id.emailTrustHelp).setVisibility(code?View.VISIBLE:View.GONE);findViewById(R.id.emailResendCode).setVisibility(code?View.VISIBLE:View.GONE);
        TextView hint=findViewById(R.id.emailSigninHint);hint.setVisibility(code?View.VISIBLE:View.GONE);hint.setText("Code sent to "+o.optString("email_hint","your email"));
        // Uses `elapsedRealtime`, so changing the wall clock can't shorten the wait. It defaults
        // to 60 s when the server sends no `resend_after`. Removing the callback first keeps only
        // one tick loop running.
        if(code){resendReadyAt=SystemClock.elapsedRealtime()+o.optInt("resend_after",60)*1000L;resendHandler.removeCallbacks(resendTick);resendHandler.post(resendTick);}
        ((TextView)findViewById(R.id.emailCodeLabel)).setText(mfa?"Authenticator or recovery code":"Email code");EditText codeInput=findViewById(R.id.emailCodeInput);codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mfa?64:6)});codeInput.setInputType(mfa?InputType.TYPE_CLASS_TEXT:InputType.TYPE_CLASS_NUMBER);((EditText)findViewById(R.id.emailNewPassword)).setHint(reset?"New password":"Personal password");for(int id:new int[]{R.id.emailCodeInput,R.id.emailNewPassword,R.id.emailConfirmPassword})((EditText)findViewById(id)).setText("");
        // The new-password fields show only for `verify_email` and `reset_password`.
        findViewById(R.id.emailNewPassword).setVisibility((mfa||code)?View.GONE:View.VISIBLE);findViewById(R.id.emailConfirmPassword).setVisibility((mfa||code)?View.GONE:View.VISIBLE);findViewById(R.id.staffEmailPasswords).setVisibility((mfa||code)?View.GONE:View.VISIBLE);flowError("");codeInput.requestFocus();}

    private void verifyCode(){if(isTaskRunning()||pendingToken==null)return;EditText c=findViewById(R.id.emailCodeInput);final String code=c.getText().toString().trim(),token=pendingToken;final boolean mfa="staff_mfa".equals(pendingKind),codeLogin="email_code".equals(pendingKind);
        // Non-MFA codes must be exactly six digits. Password challenges need at least 12
        // characters and a matching confirmation.
        if(!mfa&&!code.matches("[0-9]{6}")){c.setError("Enter the 6-digit code");return;}final boolean reset="reset_password".equals(pendingKind);EditText n=findViewById(R.id.emailNewPassword),confirm=findViewById(R.id.emailConfirmPassword);final String np=n.getText().toString();if(!mfa&&!codeLogin&&np.length()<12){n.setError("Use at least 12 characters");return;}if(!mfa&&!codeLogin&&!np.equals(confirm.getText().toString())){confirm.setError("Passwords don't match");return;}final boolean trust=((CheckBox)findViewById(R.id.emailTrustDevice)).isChecked();flowError("");setLoadingMessage("Verifying…");
        // A successful reset returns to the login form instead of signing in. Every other
        // challenge result goes back through `emailResponse`.
        runTask(()->{JSONObject b=new JSONObject().put("challenge_token",token).put("code",code);if(!mfa&&!codeLogin)b.put("password",np);if(codeLogin)b.put("client","android").put("trust_device",trust);return AdminApiClient.staffEmailRequest(codeLogin?"email/verify":(mfa?"mfa/verify":(reset?"password/verify":"verify")),b);},o->{if(reset){pendingToken=null;showLogin();status("Password updated. Sign in to continue.");}else emailResponse(o);},this::signInError);}

    private void resetEmailPassword(){if(isTaskRunning())return;EditText email=new EditText(this);email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);email.setSingleLine(true);if(username.getText().toString().contains("@"))email.setText(username.getText());AlertDialog d=OpsUi.dialog(this).setTitle("Reset email password").setView(email).setNegativeButton("Cancel",null).setPositiveButton("Send code",null).create();d.setOnShowListener(dialog->d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{String address=email.getText().toString().trim().toLowerCase(Locale.ROOT);if(!Patterns.EMAIL_ADDRESS.matcher(address).matches()){email.setError("Enter a valid email");return;}emailIdentifier=address;d.dismiss();setLoadingMessage("Sending code…");runTask(()->AdminApiClient.staffEmailRequest("password/start",new JSONObject().put("email",address)),this::emailResponse,this::signInError);}));d.show();}

    /**
     * The token is copied before `showLogin` clears `pendingToken`. The cancel request is
     * fire-and-forget and both its results are ignored.
     */
    private void cancelFlow(){if(isTaskRunning())return;String t=pendingToken;showLogin();if(t!=null)runTask(()->AdminApiClient.staffEmailRequest("cancel",new JSONObject().put("token",t)),o->{},e->{});}
    private void showLogin(){resendHandler.removeCallbacks(resendTick);pendingToken=null;pendingKind=null;password.setText("");for(int id:new int[]{R.id.emailCodeInput,R.id.emailNewPassword,R.id.emailConfirmPassword})((EditText)findViewById(id)).setText("");findViewById(R.id.emailFlowPanel).setVisibility(View.GONE);findViewById(R.id.loginForm).setVisibility(View.VISIBLE);}
    /**
     * Server error codes are matched as substrings in this order. The status code is used only
     * when none matches, and 409 is treated like 429.
     */
    private void signInError(Exception error){String m="Can't connect. Check your internet and try again.";if(error instanceof AdminApiClient.AdminApiException){int c=((AdminApiClient.AdminApiException)error).getStatusCode();String s=((AdminApiClient.AdminApiException)error).getMessage();m=s!=null&&s.contains("EMAIL_VERIFICATION_LOCKED")?"Too many attempts. Try again in 15 minutes.":s!=null&&s.contains("EMAIL_CODE_LIMITED")?"Too many codes requested. Try again in 15 minutes.":s!=null&&s.contains("EMAIL_CODE_COOLDOWN")?"Wait a minute before requesting another code.":s!=null&&s.contains("EMAIL_SIGN_IN_REQUIRED")?"Sign in with your verified email address.":s!=null&&s.contains("EMAIL_SIGN_IN_UNAVAILABLE")?"Email sign-in is not available yet. Use your company setup link.":s!=null&&s.contains("EMAIL_DELIVERY_UNAVAILABLE")?"Couldn't send the code. Try again shortly.":s!=null&&s.contains("INVALID_EMAIL_CODE")?"Check the email code and try again.":s!=null&&s.contains("INVALID_VERIFICATION_CODE")?"Check your authenticator or recovery code.":s!=null&&s.contains("MFA_TEMPORARILY_LOCKED")?"Too many attempts. Try again in 15 minutes.":s!=null&&s.contains("CHOOSE_PERSONAL_PASSWORD")?"Choose a personal password different from your company password.":s!=null&&s.contains("SIGN_IN_EXPIRED")?"This sign-in expired. Go back and sign in again.":s!=null&&s.contains("STAFF_COMPANY_ASSIGNMENT_REVIEW_REQUIRED")?"Contact your administrator to check your company access.":c==401?"Check your username and password.":c==429||c==409?"Too many attempts. Try again shortly.":"Sign-in is unavailable. Try again shortly.";}
        // While a challenge is pending, errors go to the code panel instead of the login status.
        if(pendingKind==null)status(m);else flowError(m);}

    /**
     * Failing to remember the device only shows a toast and does not stop sign-in.
     */
    private void rememberTrust(JSONObject o){JSONObject d=o.optJSONObject("trusted_device");if(d!=null&&!trustedDevices.save(emailIdentifier,d))showToast("Signed in. This device was not remembered.");}
    /**
     * Seconds are rounded up, so 1500 ms left shows "Resend in 2s". Past the deadline the value
     * clamps to 0, for example (-500+999)/1000 = 0.
     */
    private void updateResend(){Button b=findViewById(R.id.emailResendCode);if(b==null)return;long s=Math.max(0,(resendReadyAt-SystemClock.elapsedRealtime()+999)/1000);b.setEnabled(!isTaskRunning()&&s==0);b.setText(s==0?"Resend code":"Resend in "+s+"s");}
    private void resendEmailCode(){if(isTaskRunning()||!"email_code".equals(pendingKind))return;final String t=pendingToken;runTask(()->AdminApiClient.staffEmailRequest("email/resend",new JSONObject().put("challenge_token",t)),this::emailResponse,this::signInError);}
    /**
     * Stops the resend tick so it does not run against a destroyed activity.
     */
    @Override protected void onDestroy(){resendHandler.removeCallbacksAndMessages(null);super.onDestroy();}
    private void flowError(String message){OpsUi.feedback((TextView)findViewById(R.id.emailFlowError),message,true);}
    /**
     * Only the "Password updated" message is shown as non-error feedback.
     */
    private void status(String m){OpsUi.feedback(status,m,!m.startsWith("Password updated"));}
    /**
     * Clearing the task keeps Back from returning to this screen.
     */
    private void openWorkspace(){startActivity(new Intent(this,ManagerHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK));finish();}
    /**
     * Back is ignored while a request runs. During a challenge it cancels the challenge instead of
     * leaving.
     */
    @Override protected void handleBack(){if(isTaskRunning())return;if(pendingKind!=null)cancelFlow();else super.handleBack();}

    @Override protected void onBusyChanged(boolean busy){
        // The login form stays hidden while a resumed session is being checked or a challenge is
        // pending. `updateResend` re-applies the busy state to the resend button.
        super.onBusyChanged(busy); findViewById(R.id.loginForm).setVisibility((checkingSession&&busy)||pendingKind!=null?View.GONE:View.VISIBLE);for(int id:new int[]{R.id.connectButton,R.id.adminUsernameInput,R.id.adminPasswordInput,R.id.opsShowPassword,R.id.signInHelpButton,R.id.emailVerifyButton,R.id.emailFlowBack,R.id.emailCodeInput,R.id.emailNewPassword,R.id.emailConfirmPassword}) findViewById(id).setEnabled(!busy);findViewById(R.id.emailTrustDevice).setEnabled(!busy);updateResend();}
    /**
     * `code` is null for company sign-in and empty for legacy companies.
     */
    private static final class SignedIn{final String token,username,role,provisioning,code,name;SignedIn(String t,String u,String r,String p,String c,String n){token=t;username=u;role=r;provisioning=p;code=c;name=n;}}
}
