/*
 * Shows and edits the signed-in user's profile. onCreate reads the profile JSON saved in shared
 * preferences, finds the views and calls fillProfile, which fills the name, contact fields, two
 * document rows, five preference toggles, circle chips and two checkboxes. The int preference and
 * checkbox fields mirror the screen: onPreferenceClick and the checkbox listeners change them, and
 * updateProfile copies them and the text fields into userObject and posts it to the update-profile
 * endpoint. processUpdateResponse replaces userObject with the server's reply, saves it back to
 * preferences, and refills the screen unless isEditCircle is set. Email changes go through their
 * own dialog and the update-email endpoint, with a 25-second timer that closes the processing
 * dialog if the reply is slow.
 */
package in.normeto.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.plumillonforge.android.chipview.Chip;
import com.plumillonforge.android.chipview.ChipView;
import com.plumillonforge.android.chipview.OnChipClickListener;

import in.normeto.R;
import in.normeto.fragment.DatePickerFragment;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CircleTag;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.SweetAlertDialogUtil;
import in.normeto.util.UserImageStorageUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the picked birth date from DatePickerFragment through updateDate and circle chip taps
 * through onChipClick. onClick and onPreferenceClick are public and take a View, the form Android
 * needs for handlers named in a layout's onClick attribute.
 */
public class UserProfileActivity extends ActionBarActivity implements
		DatePickerFragment.DatePickerTaskDone, OnChipClickListener {

	/**
	 * Created by startTimer and cancelled when the update-email reply arrives; it stays null until
	 * the first email update.
	 */
	CountDownTimer countDownTimer;
	ImageView editCircles;
	TextView userName, userDob, userCircles, chatPreferenceText,
			musicPreferenceText, smokingPreferenceText, petsPreferenceText,
			foodPreferenceText, tvPreferencesEdit, verifiedEmailTextView,
			verifiedMobileTextView;
	EditText userBiodata, userMobileNumber, userEmailId;
	Button updateProfile;
	CheckBox showPhone, receiveNewsletter;
	/**
	 * Opened in onCreate; it holds the profile JSON under the user key and, under a separate key,
	 * the circles array that fillProfile turns into chips.
	 */
	SharedPreferences userDetails;
	/**
	 * Filled from preferences in onCreate, changed in place by updateProfile and updateEmail, and
	 * replaced by the server's reply in processUpdateResponse.
	 */
	JSONObject userObject;
	/**
	 * userId is the profile's numeric id kept as text; it names the saved document images with the
	 * prefixes dl_ and id_ and is sent to the upload screen and the email endpoint.
	 */
	String userId, birthdayString, mainWebservice, userWebservice;
	JSONArray userCirclesArray;
	ImageView chatPreference, musicPreference, smokingPreference,
			petsPreference, foodPreference, mobileNumberVerificationIcon,
			emailVerificationIcon, dlImage, idImage;

	/**
	 * Each value is STATUS_OK or STATUS_NOT_OK. These defaults last only until setPreferences and
	 * fillProfile read the stored values, and updateProfile sends whatever the fields hold at that
	 * moment.
	 */
	int chatPreferenceValue = ConstantsUtil.STATUS_OK,
			musicPreferenceValue = ConstantsUtil.STATUS_OK,
			smokingPreferenceValue = ConstantsUtil.STATUS_NOT_OK,
			petsPreferenceValue = ConstantsUtil.STATUS_NOT_OK,
			foodPreferenceValue = ConstantsUtil.STATUS_NOT_OK,
			showPhoneValue = ConstantsUtil.STATUS_OK,
			receiveNewsletterValue = ConstantsUtil.STATUS_OK;
	/**
	 * Set to true before updateProfile on paths that leave this screen, so no processing dialog
	 * opens and the reply neither toasts nor refills. Nothing sets it back to false, so once set,
	 * later saves from the menu behave the same way.
	 */
	boolean isEditCircle = false;
	private ChipView mTextChipDefault;
	/**
	 * Holds one CircleTag for each stored circle; fillProfile makes a new list every time it runs.
	 */
	private List<Chip> mTagList1;
	RelativeLayout uploadDL, uploadID, mobileNumberLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);
		initToolbar();
		CommonFunctionsUtil
				.setStatusBarColor(
						this,
						ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);

		userDetails = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING,
				Context.MODE_PRIVATE);
		// If the stored profile cannot be parsed, only a toast is shown and setup continues with
		// userObject and userId unset, and the profile is not filled.
		try {
			userObject = new JSONObject(userDetails.getString(
					ConstantsUtil.USER_BO_STRING, null));
			// The id is read as a long and kept as its decimal text.
			userId = String.valueOf(userObject.getLong(ConstantsUtil.ID_STRING));
		} catch (JSONException e) {
			if (MyApplicationUtil.isDebugMode())
				e.printStackTrace();
			Toast.makeText(
					getBaseContext(),
					"Error in loading profile. Please contact customer care.",
					Toast.LENGTH_SHORT).show();
		}

		// Request URLs are these two strings followed by an endpoint name, such as main + user +
		// "update-profile".
		mainWebservice = getResources().getString(R.string.main_webservice);
		userWebservice = getResources().getString(R.string.user_webservice);

		userName = (TextView) findViewById(R.id.userName);
		userBiodata = (EditText) findViewById(R.id.userBiodata);
		userDob = (TextView) findViewById(R.id.dob);
		userMobileNumber = (EditText) findViewById(R.id.mobileNumber);
		verifiedMobileTextView = (TextView) findViewById(R.id.verifiedMobileTextView);
		mobileNumberVerificationIcon = (ImageView) findViewById(R.id.mobileNumberVerificationIcon);

		userEmailId = (EditText) findViewById(R.id.emailId);
		verifiedEmailTextView = (TextView) findViewById(R.id.verifiedEmailTextView);
		emailVerificationIcon = (ImageView) findViewById(R.id.emailVerificationIcon);
		editCircles = (ImageView) findViewById(R.id.editCircles);

		dlImage = (ImageView) findViewById(R.id.dlImage);
		idImage = (ImageView) findViewById(R.id.idImage);
		userCircles = (TextView) findViewById(R.id.userCircles);

		showPhone = (CheckBox) findViewById(R.id.showPhone);
		// The listener keeps showPhoneValue in step with the box; updateProfile reads the int, not
		// the checkbox.
		showPhone
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							showPhoneValue = ConstantsUtil.STATUS_OK;
						else
							showPhoneValue = ConstantsUtil.STATUS_NOT_OK;

					}
				});

		receiveNewsletter = (CheckBox) findViewById(R.id.receiveNewsletter);
		receiveNewsletter
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							receiveNewsletterValue = ConstantsUtil.STATUS_OK;
						else
							receiveNewsletterValue = ConstantsUtil.STATUS_NOT_OK;

					}
				});

		chatPreference = (ImageView) findViewById(R.id.chatPreference);
		chatPreferenceText = (TextView) findViewById(R.id.chatPreferenceText);
		musicPreference = (ImageView) findViewById(R.id.musicPreference);
		musicPreferenceText = (TextView) findViewById(R.id.musicPreferenceText);
		smokingPreference = (ImageView) findViewById(R.id.smokingPreference);
		smokingPreferenceText = (TextView) findViewById(R.id.smokingPreferenceText);
		petsPreference = (ImageView) findViewById(R.id.petsPreference);
		petsPreferenceText = (TextView) findViewById(R.id.petsPreferenceText);
		foodPreference = (ImageView) findViewById(R.id.foodPreference);
		foodPreferenceText = (TextView) findViewById(R.id.foodPreferenceText);
		tvPreferencesEdit = (TextView) findViewById(R.id.tvPreferencesEdit);

		updateProfile = (Button) findViewById(R.id.updateProfile);

		mobileNumberLayout = (RelativeLayout) findViewById(R.id.mobileNumberLayout);
		// A profile that did not parse leaves the fields empty.
		if (userObject != null) {
			fillProfile();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Hands this activity to NetworkAvailableUtil each time the screen returns to the
		// foreground, not only when it is created.
		NetworkAvailableUtil.setDialogActivity(this);
	}

	/**
	 * Copies userObject onto the screen; it is called from onCreate and again after a successful
	 * save. A missing required key, such as first name, show-phone or newsletter, throws at that
	 * step, shows a toast and leaves every later view as it was.
	 */
	private void fillProfile() {

		try {
			String userFullName = userObject
					.getString(ConstantsUtil.FIRST_NAME_STRING);
			// The name is "first last" with one space when a last name exists, and the first name
			// alone otherwise.
			if (userObject.has(ConstantsUtil.LAST_NAME_STRING))
				userFullName = userObject
						.getString(ConstantsUtil.FIRST_NAME_STRING)
						+ " "
						+ userObject.getString(ConstantsUtil.LAST_NAME_STRING);

			// The document rows catch their own JSON errors, so a bad document entry does not stop
			// the rest of the profile from filling.
			setDrivingLicense();
			setIdentityProof();

			userName.setText(userFullName);

			if (userObject.has(ConstantsUtil.BIODATA_STRING))
				userBiodata.setText(userObject
						.getString(ConstantsUtil.BIODATA_STRING));

			if (userObject.has(ConstantsUtil.DOB_STRING))
				userDob.setText(userObject.getString(ConstantsUtil.DOB_STRING));

			// Starts from the unverified state, with the clickable verify text showing. It
			// switches to the green tick only when a phone exists and its verified flag equals
			// VERIFIED. A phone without a verified flag makes getInt throw, which ends
			// fillProfile.
			mobileNumberVerificationIcon.setVisibility(View.GONE);
			verifiedMobileTextView.setVisibility(View.VISIBLE);
			verifiedMobileTextView.setClickable(true);
			if (userObject.has(ConstantsUtil.PHONE_STRING)) {
				userMobileNumber.setText(userObject
						.getString(ConstantsUtil.PHONE_STRING));

				if (userObject
						.getInt(ConstantsUtil.PHONE_VERIFIED_STRING) == ConstantsUtil.VERIFIED) {
					mobileNumberVerificationIcon.setVisibility(View.VISIBLE);
					verifiedMobileTextView.setVisibility(View.GONE);
					mobileNumberVerificationIcon.setImageDrawable(getResources()
							.getDrawable(R.drawable.ok_filled_green));
					verifiedMobileTextView.setClickable(false);
				}
			} else {
				// With no phone stored, both the tick and the verify text are hidden.
				mobileNumberVerificationIcon.setVisibility(View.GONE);
				verifiedMobileTextView.setVisibility(View.GONE);
			}

			// Email follows the same pattern as the phone: the tick shows only when an email
			// exists and its verified flag equals VERIFIED.
			emailVerificationIcon.setVisibility(View.GONE);
			verifiedEmailTextView.setVisibility(View.VISIBLE);
			if (userObject.has(ConstantsUtil.EMAIL_STRING)) {
				userEmailId.setText(userObject
						.getString(ConstantsUtil.EMAIL_STRING));

				if (userObject
						.getInt(ConstantsUtil.EMAIL_VERIFIED_STRING) == ConstantsUtil.VERIFIED) {
					emailVerificationIcon.setVisibility(View.VISIBLE);
					verifiedEmailTextView.setVisibility(View.GONE);
					emailVerificationIcon.setImageDrawable(getResources()
							.getDrawable(R.drawable.ok_filled_green));
					verifiedEmailTextView.setClickable(false);
					userEmailId.setClickable(false);
				}
			} else {
				// Without a stored email the field becomes editable multi-line text input with a
				// visible cursor.
				userEmailId.setEnabled(true);
				userEmailId
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
				userEmailId.setSingleLine(false);
				userEmailId.setFocusableInTouchMode(true);
				userEmailId.setCursorVisible(true);
				emailVerificationIcon.setVisibility(View.GONE);
				verifiedEmailTextView.setVisibility(View.GONE);
			}

			setPreferences();

			mTextChipDefault = (ChipView) findViewById(R.id.text_chip_default);
			mTextChipDefault
					.setChipLayoutRes(R.layout.bg_circle_tag);
			mTextChipDefault
					.setChipBackgroundColorRes(R.color.light_blue_bright_500);
			mTagList1 = new ArrayList<Chip>();
			// Circles come from their own preference key, not from userObject. A missing key and
			// an empty array both show the prompt text and hide the chip view.
			if (userDetails.contains(ConstantsUtil.USER_CIRCLES_STRING)) {
				String userCirclesString = userDetails.getString(
						ConstantsUtil.USER_CIRCLES_STRING, "[]");
				userCirclesArray = new JSONArray(userCirclesString);

				for (int i = 0; i < userCirclesArray.length(); i++) {
					String alternateCircleName = userCirclesArray
							.getJSONObject(i).getString(
									ConstantsUtil.CIRCLE_ALT_NAME_STRING);
					String circleName = userCirclesArray.getJSONObject(i)
							.getString(ConstantsUtil.CIRCLE_NAME_STRING);
					// A non-blank alternate name replaces the circle name on the chip. For
					// example, circle X with alternate name " " shows X, and with alternate name Y
					// shows Y.
					if (!alternateCircleName.trim().isEmpty())
						circleName = alternateCircleName;
					String circleId = userCirclesArray.getJSONObject(i)
							.getString(ConstantsUtil.CIRCLE_ID_STRING);
					mTagList1.add(new CircleTag(circleName, circleId));
					// These three calls repeat on every pass; once the loop ends, the chip view
					// holds the full list and the plain text view stays hidden.
					userCircles.setVisibility(View.GONE);
					mTextChipDefault.setChipList(mTagList1);
					mTextChipDefault.setOnChipClickListener(this);
				}
				if (userCirclesArray.length() == 0) {
					String userCirclesAppendedString = "You haven't added yourself to any circle, "
							+ "add yourself to relevant circles to get more trust score.";
					userCircles.setText(userCirclesAppendedString);
					mTextChipDefault.setVisibility(View.GONE);
				}
			} else {
				String userCirclesAppendedString = "You haven't added yourself to any circle, "
						+ "add yourself to relevant circles to get more trust score.";
				userCircles.setText(userCirclesAppendedString);
				mTextChipDefault.setVisibility(View.GONE);
			}

			// Each box is set from the stored int, and only STATUS_OK counts as checked.
			if (userObject.getInt(ConstantsUtil.SHOW_PHONE_STRING) == ConstantsUtil.STATUS_OK) {
				// setChecked fires the checkbox listener, which sets the same value as the next line.
				showPhone.setChecked(true);
				showPhoneValue = ConstantsUtil.STATUS_OK;
			} else {
				showPhone.setChecked(false);
				showPhoneValue = ConstantsUtil.STATUS_NOT_OK;
			}

			if (userObject.getInt(ConstantsUtil.RECEIVE_NEWSLETTER_STRING) == ConstantsUtil.STATUS_OK) {
				receiveNewsletter.setChecked(true);
				receiveNewsletterValue = ConstantsUtil.STATUS_OK;
			} else {
				receiveNewsletter.setChecked(false);
				receiveNewsletterValue = ConstantsUtil.STATUS_NOT_OK;
			}
		} catch (JSONException e) {
			if (MyApplicationUtil.isDebugMode())
				e.printStackTrace();
			Toast.makeText(
					getBaseContext(),
					"Error in loading profile. Please contact customer care.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the stored driving licence, a "type|number" string, with its verification status and
	 * saved image. It does nothing when the field is missing or blank, and it ignores JSON errors.
	 */
	private void setDrivingLicense() {

		try {
			if (userObject.has(ConstantsUtil.DRIVING_LICENSE_STRING)
					&& !userObject.getString(
							ConstantsUtil.DRIVING_LICENSE_STRING).trim()
							.isEmpty()) {
				// split takes a regex, so the pipe is escaped; "DL|AB123" gives ["DL", "AB123"].
				// With no pipe, index 1 throws after the type is set, and the inner catch absorbs
				// the error.
				String[] drivingLicenseArray = userObject.getString(
						ConstantsUtil.DRIVING_LICENSE_STRING).split("\\|");
				TextView documentType1 = (TextView) findViewById(R.id.documentType1);
				TextView documentNumber1 = (TextView) findViewById(R.id.documentNumber1);
				try {
					documentType1.setText(drivingLicenseArray[0]);
					documentNumber1.setText(drivingLicenseArray[1]);
				} catch (Exception e) {
					if (MyApplicationUtil.isDebugMode())
						e.printStackTrace();
				}

				TextView dlVerificationStatus = (TextView) findViewById(R.id.dlVerificationStatus);
				dlVerificationStatus.setVisibility(View.VISIBLE);
				// The status is chosen from the flag: VERIFIED shows Verified in green, shows the
				// tick and makes the upload row unclickable; -1 or 0 shows Pending Verification in
				// orange; any other value, including a missing flag, shows Rejected in red.
				if (userObject.has(ConstantsUtil.DRIVING_LICENSE_VERIFIED_STRING)
						&& userObject
								.getInt(ConstantsUtil.DRIVING_LICENSE_VERIFIED_STRING) == ConstantsUtil.VERIFIED) {
					ImageView dlVerificationIcon = (ImageView) findViewById(R.id.dlVerificationIcon);
					dlVerificationIcon.setVisibility(View.VISIBLE);
					// This local variable hides the uploadDL field, which stays unset.
					RelativeLayout uploadDL = (RelativeLayout) findViewById(R.id.uploadDL);
					uploadDL.setClickable(false);
					dlVerificationStatus.setText("Verified");
					dlVerificationStatus.setTextColor(getResources().getColor(
							R.color.flat_emerald));
				} else if (userObject
						.has(ConstantsUtil.DRIVING_LICENSE_VERIFIED_STRING)
						&& (userObject
								.getInt(ConstantsUtil.DRIVING_LICENSE_VERIFIED_STRING) == -1 || userObject
								.getInt(ConstantsUtil.DRIVING_LICENSE_VERIFIED_STRING) == 0)) {
					dlVerificationStatus.setText("Pending Verification");
					dlVerificationStatus.setTextColor(getResources().getColor(
							R.color.flat_orange));
				} else {
					dlVerificationStatus.setText("Rejected");
					dlVerificationStatus.setTextColor(getResources().getColor(
							R.color.flat_alizarin));
				}

				// Uses the image saved on the device as dl_<userId> when it exists. Otherwise
				// DownloadImageTask fetches one, shows it and saves it under that name for the
				// next visit.
				if (UserImageStorageUtil
						.checkifIdImageExists("dl_" + userId)) {

					File file = UserImageStorageUtil.getIdImage("/dl_"
							+ userId + ".jpg");
					String path = file.getAbsolutePath();
					if (path != null)
						dlImage.setImageBitmap(BitmapFactory.decodeFile(path));
				} else {
					new DownloadImageTask(dlImage, "dl_" + userId)
							.execute("https://graph.facebook.com//picture?width=400&height=400");
				}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Mirrors setDrivingLicense for the identity-proof key, views and id_ image prefix, using the
	 * same "type|number" format and the same status rules.
	 */
	private void setIdentityProof() {

		try {
			if (userObject.has(ConstantsUtil.IDENTITY_PROOF_STRING)
					&& !userObject.getString(
							ConstantsUtil.IDENTITY_PROOF_STRING).trim()
							.isEmpty()) {
				String[] identityProofArray = userObject.getString(
						ConstantsUtil.IDENTITY_PROOF_STRING).split("\\|");

				TextView documentType2 = (TextView) findViewById(R.id.documentType2);
				TextView documentNumber2 = (TextView) findViewById(R.id.documentNumber2);
				try {
					documentType2.setText(identityProofArray[0]);
					documentNumber2.setText(identityProofArray[1]);
				} catch (Exception e) {
					if (MyApplicationUtil.isDebugMode())
						e.printStackTrace();
				}

				TextView idVerificationStatus = (TextView) findViewById(R.id.idVerificationStatus);
				idVerificationStatus.setVisibility(View.VISIBLE);
				if (userObject
						.has(ConstantsUtil.IDENTITY_PROOF_VERIFIED_STRING)
						&& userObject
								.getInt(ConstantsUtil.IDENTITY_PROOF_VERIFIED_STRING) == ConstantsUtil.VERIFIED) {
					RelativeLayout uploadID = (RelativeLayout) findViewById(R.id.uploadID);
					uploadID.setClickable(false);
					ImageView idVerificationIcon = (ImageView) findViewById(R.id.idVerificationIcon);
					idVerificationIcon.setVisibility(View.VISIBLE);
					idVerificationStatus.setText("Verified");
					idVerificationStatus.setTextColor(getResources().getColor(
							R.color.flat_emerald));
				} else if (userObject
						.has(ConstantsUtil.IDENTITY_PROOF_VERIFIED_STRING)
						&& (userObject
								.getInt(ConstantsUtil.IDENTITY_PROOF_VERIFIED_STRING) == -1 || userObject
								.getInt(ConstantsUtil.IDENTITY_PROOF_VERIFIED_STRING) == 0)) {
					idVerificationStatus.setText("Pending Verification");
					idVerificationStatus.setTextColor(getResources().getColor(
							R.color.flat_orange));
				} else {
					idVerificationStatus.setText("Rejected");
					idVerificationStatus.setTextColor(getResources().getColor(
							R.color.flat_alizarin));
				}

				if (UserImageStorageUtil
						.checkifIdImageExists("id_" + userId)) {

					File file = UserImageStorageUtil.getIdImage("/id_"
							+ userId + ".jpg");
					String path = file.getAbsolutePath();
					if (path != null)
						idImage.setImageBitmap(BitmapFactory.decodeFile(path));
				} else {
					new DownloadImageTask(idImage, "id_" + userId)
							.execute("https://graph.facebook.com//picture?width=400&height=400");
				}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Sets each toggle's icon, label and int from its stored value, where only STATUS_OK counts as
	 * on. A missing key throws at that toggle, and it and every later toggle keep their earlier
	 * values.
	 */
	private void setPreferences() {

		try {
			if (userObject.getInt(ConstantsUtil.CHAT_STRING) == ConstantsUtil.STATUS_OK) {
				chatPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.chat_ok));
				chatPreferenceText.setText(ConstantsUtil.CHAT_OK);
				chatPreferenceValue = ConstantsUtil.STATUS_OK;
			} else {
				chatPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.chat_not_ok));
				chatPreferenceText.setText(ConstantsUtil.CHAT_NOT_OK);
				chatPreferenceValue = ConstantsUtil.STATUS_NOT_OK;
			}

			if (userObject.getInt(ConstantsUtil.MUSIC_STRING) == ConstantsUtil.STATUS_OK) {
				musicPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.music_ok));
				musicPreferenceText.setText(ConstantsUtil.MUSIC_OK);
				musicPreferenceValue = ConstantsUtil.STATUS_OK;
			} else {
				musicPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.music_not_ok));
				musicPreferenceText.setText(ConstantsUtil.MUSIC_NOT_OK);
				musicPreferenceValue = ConstantsUtil.STATUS_NOT_OK;
			}

			if (userObject.getInt(ConstantsUtil.SMOKING_STRING) == ConstantsUtil.STATUS_OK) {
				smokingPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.smoking_ok));
				smokingPreferenceText.setText(ConstantsUtil.SMOKING_OK);
				smokingPreferenceValue = ConstantsUtil.STATUS_OK;
			} else {
				smokingPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.smoking_not_ok));
				smokingPreferenceText.setText(ConstantsUtil.SMOKING_NOT_OK);
				smokingPreferenceValue = ConstantsUtil.STATUS_NOT_OK;
			}

			if (userObject.getInt(ConstantsUtil.PETS_STRING) == ConstantsUtil.STATUS_OK) {
				petsPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.pets_ok));
				petsPreferenceText.setText(ConstantsUtil.PETS_OK);
				petsPreferenceValue = ConstantsUtil.STATUS_OK;
			} else {
				petsPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.pets_not_ok));
				petsPreferenceText.setText(ConstantsUtil.PETS_NOT_OK);
				petsPreferenceValue = ConstantsUtil.STATUS_NOT_OK;
			}

			if (userObject.getInt(ConstantsUtil.FOOD_STRING) == ConstantsUtil.STATUS_OK) {
				foodPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.food_ok));
				foodPreferenceText.setText(ConstantsUtil.FOOD_OK);
				foodPreferenceValue = ConstantsUtil.STATUS_OK;
			} else {
				foodPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.food_not_ok));
				foodPreferenceText.setText(ConstantsUtil.FOOD_NOT_OK);
				foodPreferenceValue = ConstantsUtil.STATUS_NOT_OK;
			}
		} catch (JSONException e) {
			if (MyApplicationUtil.isDebugMode())
				e.printStackTrace();
		}
	}

	/**
	 * Writes the current screen state into userObject in place and posts the whole object. Local
	 * edits therefore stay in userObject even when the request fails.
	 */
	private void updateProfile() {
		try {
			String bioDataString = userBiodata.getText().toString();
			userObject.put(ConstantsUtil.BIODATA_STRING, bioDataString);
			userObject.put(ConstantsUtil.DOB_STRING, userDob.getText());

			userObject.put(ConstantsUtil.PHONE_STRING,
					userMobileNumber.getText());
			userObject.put(ConstantsUtil.EMAIL_STRING, userEmailId.getText());

			userObject.put(ConstantsUtil.CHAT_STRING, chatPreferenceValue);
			userObject.put(ConstantsUtil.MUSIC_STRING, musicPreferenceValue);
			userObject.put(ConstantsUtil.SMOKING_STRING, smokingPreferenceValue);
			userObject.put(ConstantsUtil.PETS_STRING, petsPreferenceValue);
			userObject.put(ConstantsUtil.FOOD_STRING, foodPreferenceValue);
			userObject.put(ConstantsUtil.RECEIVE_NEWSLETTER_STRING,
					receiveNewsletterValue);
			userObject.put(ConstantsUtil.SHOW_PHONE_STRING, showPhoneValue);

			// The processing dialog opens only when staying on this screen; the reply handler
			// calls dismiss in both cases.
			if (!isEditCircle)
				SweetAlertDialogUtil.createProcessingDialog(this,
						"Processing your Request...");
			String url = mainWebservice + userWebservice + "update-profile";
			// The POST method, the URL and the JSON body are passed to AsyncTaskUtil as three
			// strings.
			String urls[] = { AsyncTaskUtil.POST_REQUEST, url,
					userObject.toString() };
			new AsyncTaskUtil() {

				@Override
				protected void onPostExecute(String result) {
					SweetAlertDialogUtil.dismissProcessingDialog();
					// The reply is handled on the UI thread; processUpdateResponse decides between
					// the error toast and saving the new profile.
					processUpdateResponse(result);

				}
			}.execute(urls);
		} catch (JSONException e) {
			if (MyApplicationUtil.isDebugMode())
				e.printStackTrace();
			Toast.makeText(
					getBaseContext(),
					"Error in updating profile. Please contact customer care.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * setSupportActionBar must run before getSupportActionBar, which returns null until a toolbar
	 * is set. The stock back arrow is tinted white with SRC_ATOP before it becomes the up
	 * indicator.
	 */
	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Drawable upArrow = getResources().getDrawable(
				R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		upArrow.setColorFilter(
				getResources().getColor(R.color.fab_material_white),
				PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);

		getSupportActionBar().setTitle("Profile");
	}

	/**
	 * Back returns to NavMainActivity by starting it and finishing this activity, with no
	 * transition animation.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		i.setClass(this, NavMainActivity.class);
		startActivity(i);
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_user_profile_activity, menu);
		return true;
	}

	/**
	 * Home, the up arrow, behaves like back, save runs updateProfile, and settings is consumed
	 * without doing anything.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.action_settings:
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.saveProfile:
			updateProfile();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Flips the tapped toggle between STATUS_OK and STATUS_NOT_OK and swaps its icon and label to
	 * match. For example, chat at STATUS_OK becomes STATUS_NOT_OK with the chat_not_ok icon. The
	 * change is sent only on the next updateProfile.
	 */
	public void onPreferenceClick(View v) {

		switch (v.getId()) {
		case R.id.chatPreference:
			if (chatPreferenceValue == ConstantsUtil.STATUS_OK) {
				chatPreferenceValue = ConstantsUtil.STATUS_NOT_OK;
				chatPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.chat_not_ok));
				chatPreferenceText.setText(ConstantsUtil.CHAT_NOT_OK);
			} else {
				chatPreferenceValue = ConstantsUtil.STATUS_OK;
				chatPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.chat_ok));
				chatPreferenceText.setText(ConstantsUtil.CHAT_OK);
			}
			break;

		case R.id.musicPreference:
			if (musicPreferenceValue == ConstantsUtil.STATUS_OK) {
				musicPreferenceValue = ConstantsUtil.STATUS_NOT_OK;
				musicPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.music_not_ok));
				musicPreferenceText.setText(ConstantsUtil.MUSIC_NOT_OK);
			} else {
				musicPreferenceValue = ConstantsUtil.STATUS_OK;
				musicPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.music_ok));
				musicPreferenceText.setText(ConstantsUtil.MUSIC_OK);
			}
			break;

		case R.id.smokingPreference:
			if (smokingPreferenceValue == ConstantsUtil.STATUS_OK) {
				smokingPreferenceValue = ConstantsUtil.STATUS_NOT_OK;
				smokingPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.smoking_not_ok));
				smokingPreferenceText.setText(ConstantsUtil.SMOKING_NOT_OK);
			} else {
				smokingPreferenceValue = ConstantsUtil.STATUS_OK;
				smokingPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.smoking_ok));
				smokingPreferenceText.setText(ConstantsUtil.SMOKING_OK);
			}

			break;

		case R.id.petsPreference:
			if (petsPreferenceValue == ConstantsUtil.STATUS_OK) {
				petsPreferenceValue = ConstantsUtil.STATUS_NOT_OK;
				petsPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.pets_not_ok));
				petsPreferenceText.setText(ConstantsUtil.PETS_NOT_OK);
			} else {
				petsPreferenceValue = ConstantsUtil.STATUS_OK;
				petsPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.pets_ok));
				petsPreferenceText.setText(ConstantsUtil.PETS_OK);
			}

			break;

		case R.id.foodPreference:
			if (foodPreferenceValue == ConstantsUtil.STATUS_OK) {
				foodPreferenceValue = ConstantsUtil.STATUS_NOT_OK;
				foodPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.food_not_ok));
				foodPreferenceText.setText(ConstantsUtil.FOOD_NOT_OK);
			} else {
				foodPreferenceValue = ConstantsUtil.STATUS_OK;
				foodPreference.setImageDrawable(getResources().getDrawable(
						R.drawable.food_ok));
				foodPreferenceText.setText(ConstantsUtil.FOOD_OK);
			}

			break;

		default:
			break;
		}
	}

	public void onClick(View v) {
		Intent i;
		Bundle args;
		DatePickerFragment date;

		switch (v.getId()) {
		// Resets the picker's static dateShown flag, passes pastDates=true and sets this activity
		// as listener, so the chosen date arrives in updateDate.
		case R.id.dob:
			args = new Bundle();
			args.putBoolean("pastDates", true);
			DatePickerFragment.dateShown = false;
			date = new DatePickerFragment();
			date.setArguments(args);
			date.listener = this;
			date.show(getSupportFragmentManager(), "datePicker");
			break;

		case R.id.emailId:
			try {
				// A verified email keeps the dialog from opening when the field is tapped. A
				// missing verified flag makes getInt throw, and the catch opens the dialog anyway.
				if (userObject.getInt(ConstantsUtil.EMAIL_VERIFIED_STRING) != ConstantsUtil.VERIFIED)
					showEmailInputDialog();
			} catch (JSONException e) {
				if (MyApplicationUtil.isDebugMode())
					e.printStackTrace();
				showEmailInputDialog();
			}
			break;

		case R.id.verifiedEmailTextView:
			showEmailInputDialog();
			break;

		case R.id.mobileNumber:
			// Saves the current edits first, with isEditCircle set so the reply neither toasts nor
			// refills. The save runs in the background while the mobile verification screen opens.
			isEditCircle = true;
			updateProfile();
			i = new Intent(this, CognalysMobileVerificationActivity.class);
			i.putExtra("source", "UserProfileActivity");
			startActivity(i);
			break;

		case R.id.verifiedMobileTextView:
			isEditCircle = true;
			updateProfile();
			i = new Intent(this, CognalysMobileVerificationActivity.class);
			i.putExtra("source", "UserProfileActivity");
			startActivity(i);
			break;

		// Opens the upload screen with the document type and user id; this row stops being
		// clickable once the licence is verified.
		case R.id.uploadDL:
			i = new Intent(this, UploadImageActivity.class);
			i.putExtra(ConstantsUtil.DOCUMENT_TYPE_STRING,
					ConstantsUtil.DRIVING_LICENSE_STRING);
			i.putExtra(ConstantsUtil.USER_ID_STRING, userId);
			startActivity(i);
			break;

		case R.id.uploadID:
			i = new Intent(this, UploadImageActivity.class);
			i.putExtra(ConstantsUtil.DOCUMENT_TYPE_STRING,
					ConstantsUtil.GOVT_ID_STRING);
			i.putExtra(ConstantsUtil.USER_ID_STRING, userId);
			startActivity(i);
			break;

		case R.id.editCircles:
			// This path also finishes the activity, so the save reply arrives after the activity
			// has finished.
			isEditCircle = true;
			updateProfile();
			i = new Intent(this, NavRydoCirclesActivity.class);
			startActivity(i);
			finish();
			break;

		case R.id.updateProfile:
			updateProfile();
			break;

		default:
			break;

		}
	}

	/**
	 * A reply equal to RESPONSE_ERROR after trimming shows a toast. Any other reply must be the
	 * updated profile JSON: it replaces userObject and is saved under the user key, with the
	 * phone-verified flag also stored as its own int. If parsing fails, userObject is unchanged;
	 * if only the phone flag is missing, userObject is already replaced but nothing is committed.
	 */
	protected void processUpdateResponse(String result) {
		if (result.trim().equals(ConstantsUtil.RESPONSE_ERROR)) {
			Toast.makeText(getBaseContext(),
					"Error updating profile. Please try again later.",
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				userObject = new JSONObject(result);
				SharedPreferences mPrefs = getSharedPreferences(
						ConstantsUtil.USER_DETAILS_STRING,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString(ConstantsUtil.USER_BO_STRING,
						userObject.toString());
				editor.putInt(ConstantsUtil.PHONE_VERIFIED_STRING, userObject
						.getInt(ConstantsUtil.PHONE_VERIFIED_STRING));
				editor.commit();
				if (!isEditCircle) {
					Toast.makeText(getBaseContext(),
							"Profile updated successfully", Toast.LENGTH_SHORT)
							.show();
					fillProfile();
				}
			} catch (JSONException e) {
				if (MyApplicationUtil.isDebugMode())
					e.printStackTrace();
				Toast.makeText(
						getBaseContext(),
						"Error updating profile. Please check internet connection.",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	@Override
	public void updateDate(int year, int month, int day) {
		// The picker's month is zero-based, so month index 0 is written as 1. The text is
		// day/month/year with no zero padding, and it reaches the server only on the next
		// updateProfile.
		birthdayString = day + "/" + (month + 1) + "/" + year;
		userDob.setText(birthdayString);
	}

	/**
	 * Fetches a bitmap on a background thread from the first URL given. Then, on the UI thread, it
	 * shows the bitmap in bmImage and saves it as fileName + ".jpg".
	 */
	protected class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		String fileName;

		public DownloadImageTask(ImageView bmImage, String fileName) {
			this.bmImage = bmImage;
			this.fileName = fileName;

		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			// Stays null when opening, reading or decoding fails, because every exception is
			// caught.
			Bitmap icon = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				icon = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				if (MyApplicationUtil.isDebugMode())
					e.printStackTrace();
			}
			return icon;
		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
			// The file name is the prefix, the name the profile looks for: prefix "dl_42" is saved
			// as "dl_42.jpg". The result is null when the download failed, and that null is passed
			// on to both calls.
			UserImageStorageUtil.saveToSdCard(result, fileName
					+ ".jpg");

		}

	}

	/**
	 * fillProfile adds only CircleTag objects to the chip list, so the cast holds. The label
	 * passed on is the shown text, which is the alternate name when one is set.
	 */
	@Override
	public void onChipClick(Chip chip) {
		Intent i = new Intent(getBaseContext(), CircleDetailsActivity.class);
		CircleTag circle = (CircleTag) chip;
		i.putExtra("circleName", circle.getText());
		i.putExtra("circleId", circle.getCircleId());
		startActivity(i);
	}

	/**
	 * Prefills the dialog with the current email, or with CommonFunctionsUtil.getGmailId() when
	 * the field is blank. If the email is still blank, the prompt text changes and the button
	 * reads Update instead of Confirm.
	 */
	protected void showEmailInputDialog() {
		final LayoutInflater layoutInflater = LayoutInflater.from(this);
		final View promptView = layoutInflater.inflate(R.layout.dialog_email,
				null);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		alertDialogBuilder.setView(promptView);

		final EditText notifyEmail = (EditText) promptView
				.findViewById(R.id.notifyEmail);
		TextView notifyText = (TextView) promptView
				.findViewById(R.id.notifyText);

		String email = userEmailId.getText().toString();
		String buttonText = "Confirm";
		if (email.trim().isEmpty()) {
			email = CommonFunctionsUtil.getGmailId();
		}
		notifyEmail.setText(email);
		if (email.trim().isEmpty()) {
			notifyText
					.setText("Please enter your email address to update your profile");
			buttonText = "Update";
		}

		alertDialogBuilder.setCancelable(true).setPositiveButton(buttonText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		// setPositiveButton must be called so the button exists, and getButton returns it only
		// after show().
		final AlertDialog alert = alertDialogBuilder.create();
		alert.show();
		// Replaces the default handler so the dialog stays open on an invalid email
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						String notifyEmailString = notifyEmail.getText()
								.toString();
						if (CommonFunctionsUtil
								.validateEmail(notifyEmailString)) {
							alert.dismiss();
							updateEmail(notifyEmailString);
						}
					}
				});
	}

	/**
	 * Opens the processing dialog, starts the 25-second timer and posts the user id, the new email
	 * and the getGmailId value to update-email. On a reply with error false, it stores the email
	 * in the field, in userObject and in preferences. A reply that is not JSON with error and
	 * status keys shows the connection toast.
	 */
	public void updateEmail(final String email) {
		SweetAlertDialogUtil.createProcessingDialog(this,
				"Processing your Request...");
		startTimer();
		JSONObject setEmailObject = new JSONObject();
		try {
			setEmailObject.put(ConstantsUtil.USER_ID_STRING, userId);
			setEmailObject.put(ConstantsUtil.EMAIL_STRING, email);
			setEmailObject.put(ConstantsUtil.GMAIL_STRING,
					CommonFunctionsUtil.getGmailId());
		} catch (JSONException e) {
			if (MyApplicationUtil.isDebugMode())
				e.printStackTrace();
		}
		String url = mainWebservice + userWebservice + "update-email";
		String urls[] = { AsyncTaskUtil.POST_REQUEST, url,
				setEmailObject.toString() };
		new AsyncTaskUtil() {

			@Override
			protected void onPostExecute(String result) {
				try {
					SweetAlertDialogUtil.dismissProcessingDialog();
					// Cancelling before the reply is parsed stops the timer's late toast, even
					// when parsing fails afterwards.
					countDownTimer.cancel();
					JSONObject responseObject = new JSONObject(result);
					boolean error = responseObject
							.getBoolean(ConstantsUtil.ERROR_STRING);
					String message = responseObject
							.getString(ConstantsUtil.STATUS_STRING);
					if (!error) {
						Toast.makeText(MyApplicationUtil.getAppContext(),
								message, Toast.LENGTH_SHORT).show();
						try {
							userEmailId.setText(email);
							userObject.put(ConstantsUtil.EMAIL_STRING, email);
						} catch (JSONException e) {
							if (MyApplicationUtil.isDebugMode())
								e.printStackTrace();
							Toast.makeText(
									getBaseContext(),
									"Error updating email address, please try again after sometime",
									Toast.LENGTH_SHORT).show();
						}

						// Only the profile JSON is rewritten here, carrying the new email along
						// with any unsaved changes updateProfile had put into userObject.
						SharedPreferences mPrefs = getSharedPreferences(
								ConstantsUtil.USER_DETAILS_STRING,
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString(ConstantsUtil.USER_BO_STRING,
								userObject.toString());
						editor.commit();
					} else {
						Toast.makeText(
								MyApplicationUtil.getAppContext(),
								"Error updating email address, please try again after sometime.",
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					SweetAlertDialogUtil.dismissProcessingDialog();
					if (MyApplicationUtil.isDebugMode())
						e.printStackTrace();
					Toast.makeText(getBaseContext(),
							"Error updating email address. Please check internet connection",
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(urls);
	}

	private void startTimer() {
		// Runs 25,000 ms with a one-second tick that does nothing. On finish it closes the
		// processing dialog and asks the user to retry, but the request itself is not cancelled.
		countDownTimer = new CountDownTimer(1000 * 25, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				SweetAlertDialogUtil.dismissProcessingDialog();
				Toast.makeText(
						UserProfileActivity.this,
						"Taking a little bit longer, please try again after sometime.",
						Toast.LENGTH_SHORT).show();
			}
		}.start();

	}
}
