/*
 * Tests member registration, the social phone-number step, profile and password changes, and
 * account removal, against the server store and the picture map of MemberHandlers. blur types into
 * a field and then moves focus away so the per-field checks run, and toastOnClick captures only
 * the toast from one click. Expected helper and toast texts come from AppUtils checks or string
 * resources, so the tests follow the app's wording. Server results arrive after the tap, so the
 * tests wait for shown text or stored values with runner.until.
 */
package com.melbetro.gnali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MemberHandlers;
import stubserver.Store;

public class MemberTest extends AppTestBase {
	/** Types into the field, then moves the focus away (the blur checks run). */
	static void blur(Activity a, int id, String text) {
		// Focus must be on the field before typing, so that moving it to edit_dummy afterward
		// counts as a focus change.
		a.findViewById(id).requestFocus();
		type(a, id, text);
		a.findViewById(R.id.edit_dummy).requestFocus();
	}

	String toastOnClick(Activity a, int id) {
		// Reset first so that the result is this click's toast, or null if the click shows none.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	Dialog dialog() throws Exception {
		// Waits up to 5 s for the newest dialog to be a showing MessageDialog.
		runner.until(() -> ShadowDialog.getLatestDialog() instanceof ui.MessageDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
		return ShadowDialog.getLatestDialog();
	}

	static byte[] picture(Store.Account a) {
		// Pictures are keyed by the login sequence modulo 100 as two digits plus the profile name,
		// so sequence 7 gives "07/" and 107 also gives "07/".
		return MemberHandlers.pictures.get(String.format("%02d/", a.loginSeq % 100) + a.settings.get("PROFILE"));
	}

	@Test
	public void registerFromLogin() throws Exception {
		newConfig();
		// the number's country is the phone's own (its SIM's), Japan here
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("jp");
		server.store.addAccount("takenid1", "secret1", 821000000001L);
		runner.launch(LoginActivity.class, null).findViewById(R.id.txt_btn_newreg).performClick();
		RegisterActivity reg = runner.until(RegisterActivity.class);
		blur(reg, R.id.edit_id, "takenid1");
		// For an ID already taken the helper shows the in-use text, and a free ID shows the ok
		// text in the highlight color.
		runner.until(() -> text(reg, R.id.txt_id_help).equals(reg.getString(R.string.register_result_idcheck_use)), 5000);
		blur(reg, R.id.edit_id, "newmem01");
		runner.until(() -> text(reg, R.id.txt_id_help).equals(reg.getString(R.string.register_result_idcheck_ok)), 5000);
		assertEquals(Color.parseColor("#91F5FF"), ((TextView) reg.findViewById(R.id.txt_id_help)).getCurrentTextColor());
		blur(reg, R.id.edit_pw1, "123");
		assertEquals(AppUtils.checkPassword("123", reg), text(reg, R.id.txt_pw1_help));
		blur(reg, R.id.edit_pw1, "secret12");
		blur(reg, R.id.edit_pw2, "secret13");
		assertEquals(reg.getString(R.string.comm_alert_pw_nomatch), text(reg, R.id.txt_pw2_help));
		blur(reg, R.id.edit_min, "12");
		assertEquals(AppUtils.checkPhoneNumber("12", reg), text(reg, R.id.txt_min_help));
		blur(reg, R.id.edit_email, "kim@");
		assertEquals(AppUtils.checkEmail("kim@", reg), text(reg, R.id.txt_email_help));

		// Register reports the first remaining error in order: password mismatch, empty
		// confirmation, phone number, then email.
		assertEquals(reg.getString(R.string.comm_alert_pw_nomatch), toastOnClick(reg, R.id.txt_btn_register));
		type(reg, R.id.edit_pw2, "");
		assertEquals(reg.getString(R.string.comm_alert_pw_reinput), toastOnClick(reg, R.id.txt_btn_register));
		type(reg, R.id.edit_pw2, "secret12");
		assertEquals(AppUtils.checkPhoneNumber("12", reg), toastOnClick(reg, R.id.txt_btn_register));
		type(reg, R.id.edit_min, "98765 43210");
		assertEquals(AppUtils.checkEmail("kim@", reg), toastOnClick(reg, R.id.txt_btn_register));
		// None of the failed attempts created the account on the server.
		assertNull(server.store.byId("newmem01"));

		type(reg, R.id.edit_email, "kim@mail.example");
		type(reg, R.id.edit_name, "Kim O'Neil");
		reg.findViewById(R.id.txt_btn_register).performClick();
		dialog().findViewById(R.id.dialog_btn_positive).performClick();
		runner.until(() -> runner.current() instanceof LoginActivity, 5000);
		assertEquals("newmem01", text(runner.current(), R.id.edit_id));
		Store.Account a = server.store.byId("newmem01");
		assertEquals("Kim O'Neil", a.name);
		// The SIM country is Japan, so 98765 43210 has its space dropped and gets prefix 81:
		// 819876543210.
		assertEquals(819876543210L, a.min);
		// The profile picture is saved on the server after registration completes, so the test
		// waits for it.
		runner.until(() -> a.settings.containsKey("PROFILE"), 5000);
		type(runner.current(), R.id.edit_pw, "secret12");
		runner.current().findViewById(R.id.txt_btn_login).performClick();
		runner.until(IntroActivity.class);
	}

	@Test
	public void registerUnder14ChecksTheParentId() throws Exception {
		newConfig();
		server.store.addAccount("parent01", "secret1", 821000000002L);
		Locale locale = Locale.getDefault();
		// The Korean locale is set only while the screen is created and restored right after, so
		// other tests keep the default.
		Locale.setDefault(Locale.KOREA);
		RegisterActivity reg = runner.launch(RegisterActivity.class, null);
		Locale.setDefault(locale);
		reg.findViewById(R.id.checkbox_14age).performClick();
		// Checking the under-14 box shows the parent ID field.
		assertEquals(View.VISIBLE, reg.findViewById(R.id.edit_pid).getVisibility());
		blur(reg, R.id.edit_pid, "nobody01");
		runner.until(() -> text(reg, R.id.txt_pid_help).equals(reg.getString(R.string.register_result_idcheck_notfound)), 5000);
		blur(reg, R.id.edit_pid, "parent01");
		runner.until(() -> text(reg, R.id.txt_pid_help).equals(reg.getString(R.string.register_result_idcheck_found)), 5000);
		assertEquals(Color.parseColor("#91F5FF"), ((TextView) reg.findViewById(R.id.txt_pid_help)).getCurrentTextColor());
	}

	@Test
	public void socialPhoneNumber() throws Exception {
		newConfig();
		// The name is 4 + 96 = 100 characters, and the account stores only the first 50.
		Intent intent = new Intent().putExtra("SOCIAL", (byte) 1).putExtra("ID", "lee@gmail.example").putExtra("NAME", "Lee " + "x".repeat(96))
				.putExtra("PHOTOURL", "http://test.server.example:19780/policy/photo.html");
		// no SIM or network country is known: the number is taken as Korean
		PhoneNumberActivity p = runner.launch(PhoneNumberActivity.class, intent);
		type(p, R.id.edit_min, "10123456");
		// Eight digits leave OK disabled and nine enable it; with no country known the result is
		// 82101234567.
		assertFalse(p.findViewById(R.id.btn_ok).isEnabled());
		type(p, R.id.edit_min, "101234567");
		assertTrue(p.findViewById(R.id.btn_ok).isEnabled());
		p.findViewById(R.id.btn_ok).performClick();
		runner.until(IntroActivity.class);
		Store.Account a = server.store.bySocial(1, "lee@gmail.example");
		assertEquals(50, a.name.length());
		ConfigStore c = config();
		assertEquals("lee@gmail.example " + a.loginSeq + " 1 82101234567", c.loginId + " " + c.loginSeq + " " + c.social + " " + c.minNo);
		// The photo from PHOTOURL must end up saved as the account's picture.
		runner.until(() -> picture(a) != null, 5000);
	}

	@Test
	public void modifyMember() throws Exception {
		Store.Account a = server.store.addAccount("modify01", "secret1", 821012340001L);
		a.name = "Park";
		a.email = "park@mail.example";
		a.loginSeq = 7; // a one-digit customer number: pictures in folder "07"
		signedIn(a);
		runner.launch(SeeMoreActivity.class, null).findViewById(R.id.seemore_linear_modifypw).performClick();
		ModifyPwActivity m = runner.until(ModifyPwActivity.class);
		runner.until(() -> text(m, R.id.edit_name).equals("Park"), 5000);
		// the frame drawn over the photo is a ring: clear where the mask keeps the photo
		int mid = m.alphaBitmap.getWidth() / 2;
		// At the center the mask is opaque while the frame is clear, so the photo shows there;
		// near the top edge the frame is opaque.
		assertEquals(255, Color.alpha(m.maskBitmap.getPixel(mid, mid)));
		assertEquals(0, Color.alpha(m.alphaBitmap.getPixel(mid, mid)));
		assertEquals(255, Color.alpha(m.alphaBitmap.getPixel(mid, 1)));
		assertEquals("park@mail.example", text(m, R.id.edit_email));
		blur(m, R.id.edit_pw1, "newpass1");
		blur(m, R.id.edit_pw2, "newpass2");
		assertEquals(m.getString(R.string.comm_alert_pw_nomatch), text(m, R.id.txt_pw2_help));
		assertEquals(m.getString(R.string.comm_alert_pw_nomatch), toastOnClick(m, R.id.txt_btn_modify));
		type(m, R.id.edit_pw2, "newpass1");
		type(m, R.id.edit_email, "park2@mail.example");

		File photo = new File(app.getCacheDir(), "photo.jpg");
		// A 40 by 20 JPEG is written as the file to pick.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		m.findViewById(R.id.img_profile).performClick();
		Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ImageView view = m.findViewById(R.id.img_profile);
		// The picked photo is shown scaled to a height of 150 dp.
		assertEquals(imaging.DisplayUtil.dpToPx(m, 150), ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());

		m.findViewById(R.id.txt_btn_modify).performClick();
		runner.until(() -> text(m, R.id.modifypw_txt_result).contains("modify01"), 5000);
		// The new password and email reach the server record.
		assertEquals("newpass1 park2@mail.example", a.password + " " + a.email);
		byte[] bytes = Files.readAllBytes(photo.toPath());
		// The uploaded picture matches the picked file's bytes exactly.
		assertArrayEquals(bytes, picture(a));

		// opened again: the new picture is downloaded into the cache
		m.findViewById(R.id.ico_back).performClick();
		runner.until(SeeMoreActivity.class).findViewById(R.id.seemore_linear_modifypw).performClick();
		File cached = new File(runner.until(ModifyPwActivity.class).getExternalCacheDir(), "Profiles/" + a.settings.get("PROFILE"));
		runner.until(cached::exists, 5000);
		// The cached copy must match the uploaded bytes.
		assertArrayEquals(bytes, Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void retireFromSeeMore() throws Exception {
		Store.Account a = server.store.addAccount("retire01", "secret1", 821012340002L);
		// A second, stopped account gives the stopped result in the loop below.
		server.store.addAccount("stopped1", "secret1", 821012340003L).stopped = true;
		signedIn(a);
		runner.launch(SeeMoreActivity.class, null).findViewById(R.id.seemore_linear_retire).performClick();
		RetireActivity r = runner.until(RetireActivity.class);
		// Checks run in order: ID, password, then the reason text.
		assertEquals(AppUtils.checkId("", r), toastOnClick(r, R.id.retire_btn_retire));
		type(r, R.id.edit_id, "retire01");
		assertEquals(r.getString(R.string.comm_alert_pw_input), toastOnClick(r, R.id.retire_btn_retire));
		type(r, R.id.edit_pw, "wrong1");
		assertEquals(r.getString(R.string.retire_alert_cause_input), toastOnClick(r, R.id.retire_btn_retire));
		type(r, R.id.edit_problem, "Not needed");
		// Wrong password, stopped account and correct login give result texts 2, 3 and 1, each
		// formatted with the ID and read through fromHtml.
		String[] ids = {"retire01", "stopped1", "retire01"}, pws = {"wrong1", "secret1", "secret1"};
		int[] texts = {R.string.retire_txt_result2, R.string.retire_txt_result3, R.string.retire_txt_result1};
		for (int i = 0; i < 3; i++) {
			type(r, R.id.edit_id, ids[i]);
			type(r, R.id.edit_pw, pws[i]);
			r.findViewById(R.id.retire_btn_retire).performClick();
			dialog().findViewById(R.id.dialog_btn_positive).performClick();
			String want = AppUtils.fromHtml(String.format(r.getString(texts[i]), ids[i])).toString();
			runner.until(() -> text(r, R.id.retire_txt_result).equals(want), 5000);
		}
		r.findViewById(R.id.ico_back).performClick();
		LoginActivity login = runner.until(LoginActivity.class);
		// Leaving after removal opens login in LOGOUT mode.
		assertEquals("LOGOUT", login.getIntent().getStringExtra("ACTMODE"));
		type(login, R.id.edit_id, "retire01");
		type(login, R.id.edit_pw, "secret1");
		login.findViewById(R.id.txt_btn_login).performClick();
		TextView message = dialog().findViewById(R.id.dialog_message);
		// Logging in with the removed account reports that it does not exist.
		assertEquals(login.getString(R.string.login_diag_fail_content_notexist), message.getText().toString());
	}

	@Test
	public void retireSocialAccountNeedsNoPassword() throws Exception {
		Store.Account a = server.store.addSocialAccount(3, "kim@kakao.example", 821012340004L);
		// With SOCIAL stored as 3 the ID is filled in and the password field is hidden.
		signedIn(a).upsertRows(new String[] {"SOCIAL"}, new String[] {"3"});
		RetireActivity r = runner.launch(RetireActivity.class, null);
		assertEquals("kim@kakao.example", text(r, R.id.edit_id));
		assertEquals(View.GONE, r.findViewById(R.id.edit_pw).getVisibility());
		type(r, R.id.edit_problem, "Moving");
		r.findViewById(R.id.retire_btn_retire).performClick();
		dialog().findViewById(R.id.dialog_btn_positive).performClick();
		runner.until(() -> text(r, R.id.retire_txt_result).contains("kim@kakao.example"), 5000);
		assertNull(server.store.bySocial(3, "kim@kakao.example"));
		// Removal deletes the social account and returns RETIRE_YN Y.
		assertEquals("Y", shadowOf(r).getResultIntent().getStringExtra("RETIRE_YN"));
	}
}
