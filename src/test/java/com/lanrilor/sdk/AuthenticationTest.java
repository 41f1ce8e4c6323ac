/*
 * Checks user, passcode and SSO calls of SDKManager against the fake agent's answers. A passcode
 * is set against the agent's policy, then validated and reset. The SSO checks follow a session
 * from before its creation to after it is created and the agent's SSO flag is cleared. One test
 * registers the agent's login activity so that SSO authentication from the application context can
 * resolve it.
 */
package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanrilor.androidagent.AgentHost;
import com.lanrilor.sdk.profile.PasscodePolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest extends AgentTestBase {

    @Test
    public void userAndPasscode() throws Exception {
        SDKManager sdk = initSdk();
        // Only the enrolment password is accepted, and the agent reports authentication type 2.
        assertTrue(sdk.authenticateUser("jdoe", "enrol-pass"));
        assertFalse(sdk.authenticateUser("jdoe", "wrong"));
        assertEquals(2, sdk.getAuthenticationType());

        PasscodePolicy policy = sdk.getPasscodePolicy();
        assertEquals(6, policy.getMinLength());
        assertTrue(policy.isRequireAlphanumeric());

        // "12ab" has four characters, which is below the policy's minimum of six. "1234abcd" has
        // eight characters, mixing digits and letters, so it passes the minimum-length and
        // alphanumeric rules.
        assertFalse(sdk.setPasscode("12ab"));
        assertTrue(sdk.setPasscode("1234abcd"));
        assertTrue(sdk.validatePasscode("1234abcd"));
        // After a reset, the passcode set earlier no longer validates.
        assertTrue(sdk.resetPasscode());
        assertFalse(sdk.validatePasscode("1234abcd"));
    }

    @Test
    public void ssoSession() throws Exception {
        SDKManager sdk = initSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertTrue(sdk.isSSOEnabled());
        // The SSO status reports SUCCESS while SSO is enabled, even though no session exists yet.
        assertEquals(SsoSessionReturnCode.SUCCESS, SDKManager.getSSOStatus(app));
        assertFalse(sdk.isSSOSessionValid());
        // no login screen of the agent resolves here
        assertEquals(SsoSessionReturnCode.FAIL, SDKManager.validateSSOSession(activity));

        assertTrue(sdk.createSSOSession());
        assertTrue(sdk.isSSOSessionValid());
        // Right after creation, the remaining grace period still equals the full 15.
        assertEquals(15, sdk.getSSOGracePeriod());
        assertEquals(15, sdk.getSSORemainingGracePeriod());
        assertEquals(SsoSessionReturnCode.SUCCESS, SDKManager.validateSSOSession(activity));

        // The SSO status follows the agent's current flag, without a new init.
        agent.ssoEnabled = false;
        assertEquals(SsoSessionReturnCode.SSO_MODE_DISABLED, SDKManager.getSSOStatus(app));
    }

    @Test
    public void ssoAuthenticationFromTheApplicationContext() throws Exception {
        initSdk();
        // the agent's login screen
        ComponentName login = new ComponentName(AgentHost.PACKAGE, "SSOLoginActivity");
        // The action and default category must match for the intent to resolve to the registered
        // component. With that, validateSSOAuthentication with 2 reports AUTH_IN_PROGRESS instead
        // of failing.
        IntentFilter filter = new IntentFilter("com.lanrilor.workspace.sso.ui.SSOLoginActivity.action.DISPLAY_SSO_LOGIN_ACTIVITY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(login);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(login, filter);
        assertEquals(SsoSessionReturnCode.AUTH_IN_PROGRESS, SDKManager.validateSSOAuthentication(app, 2));
    }
}
