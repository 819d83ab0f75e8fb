/*
 * Robolectric tests that build the first screens through their lifecycle and read, from the
 * activity shadows, which screen each one starts next. HomeActivity hands a fresh install to the
 * first-run screen, whose two buttons open the login profile and the device setup. On the About
 * screen, ten taps on the image switch a debug suffix on the version text, but only while storage
 * write permission is granted. The last test checks that a progress dialog keeps its bar after a
 * dialog without one.
 */
package com.beltaria.airmentorx;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the first-run screen and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallHomeOpensOobeAndFinishes() {
		// setup() runs create, start and resume, so by the next line HomeActivity has already
		// chosen its next screen.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		Intent next = nextStarted();
		assertEquals(OOBEActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(home.get().isFinishing());
	}

	@Test
	public void oobeButtonsOpenDeviceNewAndLogin() {
		Activity oobe = Robolectric.buildActivity(OOBEActivity.class).setup().get();
		oobe.findViewById(R.id.buttonLogin).performClick();
		// The shadow hands out each started Intent once, so the nextStarted() after the second
		// click sees the setup screen and not this login Intent again.
		Intent login = shadowOf(oobe).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), login.getComponent().getClassName());
		// The default is false, so the assertion also fails when the extra is missing.
		assertTrue(login.getBooleanExtra("login", false));

		oobe.findViewById(R.id.buttonSetupDevice).performClick();
		assertEquals(DeviceNewActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(oobe.isFinishing());
	}

	@Test
	public void aboutShowsVersionAndTenTapsToggleDebugMode() {
		// With the permission granted, the taps below change the version text instead of asking
		// for it.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView version = (TextView) about.findViewById(R.id.about_version);
		assertEquals("1.0", version.getText().toString());
		// Ten taps add the suffix; ten more on the same image take it off again.
		for (int i = 0; i < 10; i++)
			about.findViewById(R.id.imageView_about).performClick();
		assertEquals("1.0 (DEBUG MODE)", version.getText().toString());
		for (int i = 0; i < 10; i++)
			about.findViewById(R.id.imageView_about).performClick();
		assertEquals("1.0", version.getText().toString());
	}

	@Test
	public void aboutWithoutStoragePermissionAsksForIt() {
		shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		for (int i = 0; i < 10; i++)
			about.findViewById(R.id.imageView_about).performClick();
		// The request that ten taps make when the permission is denied; the version text must stay
		// unchanged.
		ShadowActivity.PermissionsRequest request = shadowOf(about).getLastRequestedPermission();
		assertNotNull(request);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}

	@Test
	public void aProgressAfterTheSearchingDialogWithAButtonShowsItsBar() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// A progress dialog, then a searching dialog with a button and no listener, then progress
		// again; the cast below fails unless the latest dialog is a ProgressDialog.
		about.showProgressDialog("Upgrading", 10);
		about.showProgressDialog("Searching", "Rescan", null);
		about.showProgressDialog("Upgrading", 20);
		assertEquals(20, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
	}
}
