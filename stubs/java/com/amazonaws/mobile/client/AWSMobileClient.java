// Stand-in for the AWS Mobile Client SDK (Cognito sign-in). Accounts (email or +phone number, password)
// come from the backend stand-in's seed file, path from system property "belsatro.stub.accounts"
// (default "stubs/seed.json"); the access token is the username as signed in.
// No anonymous classes here: AWSMobileClient$2, $6 and $19 are top-level classes of their own.
package com.amazonaws.mobile.client;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobile.client.internal.InternalCallback;
import com.amazonaws.mobile.client.results.ForgotPasswordResult;
import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.SignInState;
import com.amazonaws.mobile.client.results.Token;
import com.amazonaws.mobile.client.results.Tokens;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AWSMobileClient {
    private static AWSMobileClient instance;

    public enum SignInMode {
        SIGN_IN("sign_in");

        public final String encode;

        SignInMode(String encode) {
            this.encode = encode;
        }
    }

    /** Key-value state of the client; "username" holds the signed-in user. */
    public static class Store {
        private final Map<String, String> values = new HashMap<>();

        public synchronized void set(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        synchronized String get(String key) {
            return values.get(key);
        }
    }

    static class Account {
        final String email;
        final String phoneNumber;
        String password;
        String resetCode;
        int failedChanges;
        long lockedUntil;

        Account(String email, String phoneNumber, String password) {
            this.email = email;
            this.phoneNumber = phoneNumber;
            this.password = password;
        }
    }

    public final Store mStore = new Store();
    public InternalCallback<SignInResult> signInCallback;
    public SignInState signInState;

    private final SecureRandom random = new SecureRandom();
    private Map<String, Account> accounts;

    public static synchronized AWSMobileClient getInstance() {
        if (instance == null) {
            instance = new AWSMobileClient();
        }
        return instance;
    }

    public void initialize(Context context, Callback<UserStateDetails> callback) {
        InternalCallback<UserStateDetails> internalCallback = new InternalCallback<>(callback);
        // The stand-in reads no configuration, so none is loaded here.
        new AWSMobileClient$2(this, internalCallback, null, context).run();
    }

    public Tokens getTokens() throws Exception {
        String username = mStore.get("username");
        if (username == null) {
            throw new Exception("No user is signed in.");
        }
        return new Tokens(new Token(username));
    }

    public synchronized void signOut() {
        mStore.set("username", null);
        signInState = null;
    }

    /**
     * The options are ignored in this stub. In the SDK, SignOutOptions can ask for a global
     * sign-out that also revokes the user's tokens on the server.
     */
    public void signOut(SignOutOptions options, Callback<Void> callback) {
        signOut();
        callback.onResult(null);
    }

    public void forgotPassword(String username, Callback<ForgotPasswordResult> callback) {
        // Here the callback runs on the caller's thread before this method returns. The SDK does
        // the network work on a background thread and calls back from that thread.
        try {
            startPasswordReset(username);
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        callback.onResult(new ForgotPasswordResult());
    }

    public void confirmForgotPassword(String newPassword, String code, Callback<ForgotPasswordResult> callback) {
        try {
            finishPasswordReset(newPassword, code);
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        callback.onResult(new ForgotPasswordResult());
    }

    public void changePassword(String oldPassword, String newPassword, Callback<Void> callback) {
        try {
            updatePassword(oldPassword, newPassword);
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        callback.onResult(null);
    }

    String signedInUsername() {
        return mStore.get("username");
    }

    synchronized void signIn(String username, String password) throws IOException {
        Account account = account(username);
        if (account == null || !password.equals(account.password)) {
            throw new NotAuthorizedException("Incorrect username or password.");
        }
        mStore.set("username", username);
        signInState = SignInState.DONE;
    }

    synchronized Map<String, String> userAttributes() throws IOException {
        Account account = account(signedInUsername());
        if (account == null) {
            throw new NotAuthorizedException("No user is signed in.");
        }
        Map<String, String> attributes = new HashMap<>();
        if (account.email != null) {
            attributes.put("email", account.email);
        }
        if (account.phoneNumber != null) {
            attributes.put("phone_number", account.phoneNumber);
        }
        return attributes;
    }

    private synchronized void startPasswordReset(String username) throws IOException {
        Account account = account(username);
        if (account == null) {
            throw new UserNotFoundException("No account for " + username + ".");
        }
        // In this stub the six-digit code is only written to the log. In the SDK, Cognito sends it
        // to the user's email or phone.
        account.resetCode = String.format(Locale.US, "%06d", random.nextInt(1000000));
        Log.i("AWSMobileClient", "Password reset code for " + username + ": " + account.resetCode);
    }

    private synchronized void finishPasswordReset(String newPassword, String code) throws IOException {
        account(null);
        // The code is checked against every account, whichever user asked for it. The SDK confirms
        // the reset only for the user named in the earlier forgotPassword call.
        for (Account account : accounts.values()) {
            if (code != null && code.equals(account.resetCode)) {
                checkNewPassword(newPassword);
                account.password = newPassword;
                account.resetCode = null;
                return;
            }
        }
        throw new CodeMismatchException("Invalid verification code provided.");
    }

    private synchronized void updatePassword(String oldPassword, String newPassword) throws IOException {
        Account account = account(signedInUsername());
        // Five wrong current passwords in a row block changes for 15 minutes.
        if (account != null && System.currentTimeMillis() < account.lockedUntil) {
            throw new LimitExceededException("Attempt limit exceeded, please try after some time.");
        }
        if (account == null || !oldPassword.equals(account.password)) {
            if (account != null && ++account.failedChanges % 5 == 0) {
                account.lockedUntil = System.currentTimeMillis() + 15 * 60_000;
            }
            throw new NotAuthorizedException("Incorrect username or password.");
        }
        account.failedChanges = 0;
        checkNewPassword(newPassword);
        account.password = newPassword;
    }

    private static void checkNewPassword(String password) {
        if (password == null || password.length() < 8) {
            throw new InvalidParameterException("Password must have at least 8 characters.");
        }
    }

    /** The account an email (any case) or phone number names, reading the seed file on first use. */
    private Account account(String username) throws IOException {
        if (accounts == null) {
            Map<String, Account> loaded = new HashMap<>();
            String path = System.getProperty("belsatro.stub.accounts", "stubs/seed.json");
            try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
                for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("users")) {
                    JsonObject user = element.getAsJsonObject();
                    Account account = new Account(string(user, "email"), string(user, "phone_number"), string(user, "password"));
                    if (account.email != null) {
                        loaded.put(account.email.toLowerCase(Locale.ROOT), account);
                    }
                    if (account.phoneNumber != null) {
                        loaded.put(account.phoneNumber, account);
                    }
                }
            }
            accounts = loaded;
        }
        return username == null ? null : accounts.get(username.toLowerCase(Locale.ROOT));
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
