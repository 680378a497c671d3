/*
 * Contract for a login helper: start a login, receive forwarded activity results, and drop its
 * resources.
 */
package com.norteno.dahai.AccountManager;

import android.app.Activity;
import android.content.Intent;

public interface LoginProvider {

    LoginManager login(Activity activity,LOGIN_OAUTH_ENUM loginOauthEnum);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void release();
}
