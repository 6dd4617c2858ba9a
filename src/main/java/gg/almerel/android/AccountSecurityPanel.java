package gg.almerel.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.function.Consumer;

// The player-supplied and reset-flow values stay in this panel only.
// The password and consent choices are cleared when signing out.
final class AccountSecurityPanel {
    private final Activity activity;
    private final KoloLobbyStyle style;
    private final AccountRepository accounts;
    private String email = "";
    private String password = "";
    private String resetLogin = "";
    private String resetEmail = "";
    private String eligibility = "";
    private boolean agreed = false;
    private String policyKey = "";
    private String owner = "";

    AccountSecurityPanel(Activity activity, KoloLobbyStyle style, AccountRepository accounts) {
        this.activity = activity;
        this.style = style;
        this.accounts = accounts;
    }

    void clearSecrets() { password = ""; }
    void clearConsent() { eligibility = ""; agreed = false; policyKey = ""; }

    void renderReset(LinearLayout content, Runnable backToLogin) {
        style.add(content, style.button("‹  Account Login", false, backToLogin, !accounts.busy()));
        style.gap(content, 18);
        LinearLayout card = style.card();
        title(card, "Reset your password");
        style.add(card, style.text(
            "Enter your account username and verified email. Resetting your password keeps every character and save, and signs out your other sessions.",
            15));
        style.gap(card, 16);
        EditText username = field(card, "Account username", false,
            resetLogin, s -> resetLogin = s, false);
        style.gap(card, 12);
        EditText email = field(card, "Verified email", false, resetEmail,
            s -> resetEmail = s, true);
        style.gap(card, 16);
        Button send = style.button("Send reset link", true,
            () -> accounts.requestPasswordReset(resetLogin, resetEmail),
            !accounts.busy() && !resetLogin.isEmpty() && !resetEmail.isEmpty());
        style.add(card, send);
        Runnable watch = () -> style.enable(send, !accounts.busy()
            && !resetLogin.trim().isEmpty() && !resetEmail.trim().isEmpty());
        observe(username, watch); observe(email, watch);
        style.gap(card, 16);
        style.add(card, style.text("Need help? help@mail.example",
            14, 0xffa7a0bc, false));
        style.add(content, card);
    }

    void render(LinearLayout content, Runnable backToCharacters) {
        if (accounts.login != null && !accounts.login.account.equals(owner)) {
            owner = accounts.login.account;
            email = ""; password = ""; clearConsent();
        }
        if (!accounts.securityRequired()) {
            style.add(content, style.button("‹  Characters", false, backToCharacters,
                !accounts.busy()));
            style.gap(content, 18);
        }
        LinearLayout card = style.card();
        title(card, "Account Security");
        AccountProtocol.SecurityStatus status = accounts.securityStatus;
        AccountProtocol.Capabilities capabilities = accounts.capabilities;
        if (status == null) {
            style.add(card, style.text("Checking email verification and policy status for this account…",
                15));
        } else {
            if (capabilities.emailRecovery) {
                style.add(card, style.text(status.emailVerified
                        ? "Recovery email verified" : "Add a recovery email",
                    19, 0xfff4f1ff, true));
                style.gap(card, 10);
                style.add(card, style.text(status.emailVerified
                    ? "You can request a password-reset link from Account Login. To change your email, contact help@mail.example."
                    : status.emailRequired
                    ? "Verify an email before creating or joining a character. Open the link in your inbox, then return here and refresh."
                    : "Your existing account, characters and saves stay in place. Verify an email to enable password recovery.",
                    15));
                if (!status.emailVerified) {
                    style.gap(card, 14);
                    EditText address = field(card, "Recovery email", false, email,
                        s -> email = s, true);
                    style.gap(card, 12);
                    EditText current = field(card, "Current password", true, password,
                        s -> password = s, false);
                    style.gap(card, 14);
                    Button verify = style.button("Send verification link", true,
                        () -> {
                            String value = password; password = ""; current.setText("");
                            accounts.verifyEmail(value, email);
                        }, !accounts.busy() && !email.isEmpty() && !password.isEmpty());
                    style.add(card, verify);
                    Runnable watch = () -> style.enable(verify, !accounts.busy()
                        && !email.trim().isEmpty() && !password.isEmpty());
                    observe(address, watch); observe(current, watch);
                }
                style.gap(card, 20);
            }
            if (capabilities.policiesRequired) {
                String key = accounts.login.account + "\u0000" + capabilities.termsVersion
                    + "\u0000" + capabilities.privacyVersion;
                if (!key.equals(policyKey)) {
                    policyKey = key; eligibility = ""; agreed = false;
                }
                style.add(card, style.text(status.policiesAccepted
                        ? "Current policies accepted" : "Review the beta policies",
                    19, 0xfff4f1ff, true));
                style.gap(card, 12);
                style.add(card, style.button("Read Terms · " + capabilities.termsVersion,
                    false, () -> openPolicy(capabilities.termsURL), !accounts.busy()));
                style.gap(card, 10);
                style.add(card, style.button("Read Privacy Notice · " + capabilities.privacyVersion,
                    false, () -> openPolicy(capabilities.privacyURL), !accounts.busy()));
                style.gap(card, 12);
                if (!status.policiesAccepted) {
                    style.add(card, style.text("This beta is for United States testers age 13 or older. Choose the statement that applies to you.",
                        15));
                    style.gap(card, 8);
                    RadioGroup selection = new RadioGroup(activity);
                    selection.setOrientation(RadioGroup.VERTICAL);
                    RadioButton adult = radio("I am 18 or older and live in the United States.");
                    RadioButton minor = radio("I am 13–17, live in the United States, and my parent or guardian has reviewed and approved these policies.");
                    selection.addView(adult); selection.addView(minor);
                    if (eligibility.equals("us-adult")) selection.check(adult.getId());
                    else if (eligibility.equals("us-minor-parent-approved")) selection.check(minor.getId());
                    style.add(card, selection);
                    style.gap(card, 8);
                    CheckBox consent = new CheckBox(activity);
                    consent.setText("I agree to the Terms and acknowledge the Privacy Notice.");
                    consent.setTextColor(0xfff4f1ff);
                    consent.setChecked(agreed);
                    consent.setEnabled(!accounts.busy());
                    consent.setSaveEnabled(false);
                    style.add(card, consent);
                    style.gap(card, 14);
                    Button accept = style.button("Accept and continue", true, () -> {
                        if (agreed && !eligibility.isEmpty())
                            accounts.acceptPolicies(eligibility);
                    }, !accounts.busy() && agreed && !eligibility.isEmpty());
                    style.add(card, accept);
                    Runnable refresh = () -> style.enable(accept, !accounts.busy()
                        && agreed && !eligibility.isEmpty());
                    consent.setOnCheckedChangeListener((view, value) -> {
                        agreed = value; refresh.run();
                    });
                    selection.setOnCheckedChangeListener((group, id) -> {
                        eligibility = id == adult.getId() ? "us-adult"
                            : id == minor.getId() ? "us-minor-parent-approved" : "";
                        refresh.run();
                    });
                    style.gap(card, 10);
                    style.add(card, style.text("If neither statement applies, you cannot participate in this beta.",
                        13, 0xffa7a0bc, false));
                }
            }
        }
        style.gap(card, 18);
        style.add(card, style.button("Refresh email and policy status", false,
            accounts::refreshSecurity, !accounts.busy()));
        style.gap(card, 12);
        style.add(card, style.button("Log Out", false, () -> {
            clearSecrets(); clearConsent(); accounts.logout();
        }, !accounts.busy()));
        style.add(content, card);
    }

    private RadioButton radio(String text) {
        RadioButton button = new RadioButton(activity);
        button.setId(View.generateViewId()); button.setText(text);
        button.setTextColor(0xfff4f1ff); button.setEnabled(!accounts.busy());
        button.setSaveEnabled(false); return button;
    }

    private void title(LinearLayout content, String value) {
        style.add(content, style.text(value, 23, 0xfff4f1ff, true));
        style.gap(content, 16);
    }

    private EditText field(LinearLayout content, String hint, boolean secret,
                           String value, Consumer<String> update,
                           boolean email) {
        EditText field = new EditText(activity);
        style.field(field); field.setHint(hint);
        field.setInputType((secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD
            : email ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            | InputType.TYPE_CLASS_TEXT);
        field.setText(value); field.setEnabled(!accounts.busy());
        field.setAutofillHints(secret ? View.AUTOFILL_HINT_PASSWORD
            : email ? View.AUTOFILL_HINT_EMAIL_ADDRESS
            : View.AUTOFILL_HINT_USERNAME);
        observe(field, () -> update.accept(field.getText().toString()));
        style.add(content, field); return field;
    }

    private void observe(EditText field, Runnable changed) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { changed.run(); }
            @Override public void afterTextChanged(Editable text) {}
        });
    }

    private void openPolicy(String value) {
        if (!AccountProtocol.Capabilities.policyURL(value)) {
            accounts.notice("This policy link could not be validated.");
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
        } catch (ActivityNotFoundException ignored) {
            accounts.notice("Open " + value + " in your browser to review the policy.");
        }
    }
}
