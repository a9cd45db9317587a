/*
 * Holds the current user's profile as strings under a fixed key list. It is filled from
 * SharedPreferences or from a JSON user object. putToEditor writes every key back, and toParams
 * builds the form body for a profile update from a subset of the keys. Each constructor stores
 * every key, and set turns null into "", so every getter returns a non-null string.
 */
package net.fenlalor.cloudapp.models;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 当前用户的个人信息。The keys are the same in the prefs "userInfo" and in the user object of
 * the login/register response; a value never set reads as "".
 */
public class UserModel {
	/**
	 * The keys read by both constructors and written by putToEditor. A new field has to be added
	 * here to be loaded or saved.
	 */
	private static final String[] KEYS = { "userId", "name", "headImageUrl", "roleId", "curRank",
			"verifyType", "phoneNum", "email", "provinceId", "provinceName", "cityId", "cityName",
			"districtId", "districtName", "hospitalId", "hospitalName", "departmentId",
			"departmentName", "birthYear", "birthMonth", "birthDay" };

	// 修改个人资料(updateProfile)提交的字段
	private static final String[] PROFILE_KEYS = { "provinceId", "cityId", "districtId",
			"hospitalId", "departmentId", "birthYear", "birthMonth", "birthDay" };

	/**
	 * LinkedHashMap keeps the KEYS order, so toString lists fields in that order.
	 */
	private Map<String, String> values = new LinkedHashMap<String, String>();

	public UserModel(SharedPreferences settings) {
		for (String key : KEYS) {
			values.put(key, settings.getString(key, ""));
		}
	}

	public UserModel(JSONObject user) {
		for (String key : KEYS) {
			// isNull is true for both a missing key and JSON null, and both become "". optString
			// turns numbers into text, so 3 becomes "3".
			values.put(key, user.isNull(key) ? "" : user.optString(key));
		}
	}

	public void putToEditor(SharedPreferences.Editor editor) {
		for (String key : KEYS) {
			// Overwrites every key in the editor. The caller still has to commit or apply it.
			editor.putString(key, values.get(key));
		}
	}

	/**
	 * 表单格式: provinceId=..&cityId=..&...
	 */
	public String toParams() {
		// Empty values are still sent: with only provinceId "11" set, the result starts
		// "provinceId=11&cityId=&districtId=". Uri.encode percent-encodes each value.
		StringBuilder sb = new StringBuilder();
		for (String key : PROFILE_KEYS) {
			sb.append(sb.length() == 0 ? "" : "&").append(key).append("=").append(Uri.encode(values.get(key)));
		}
		return sb.toString();
	}

	private void set(String key, String value) {
		// Storing "" instead of null keeps getters and toParams free of null values.
		values.put(key, value == null ? "" : value);
	}

	public String getUserId() {
		return values.get("userId");
	}

	public String getName() {
		return values.get("name");
	}

	public String getHeadImageUrl() {
		return values.get("headImageUrl");
	}

	public void setHeadImageUrl(String headImageUrl) {
		set("headImageUrl", headImageUrl);
	}

	public String getRoleId() {
		return values.get("roleId");
	}

	public String getCurRank() {
		return values.get("curRank");
	}

	public String getVerifyType() {
		return values.get("verifyType");
	}

	public void setVerifyType(String verifyType) {
		set("verifyType", verifyType);
	}

	public String getPhoneNum() {
		return values.get("phoneNum");
	}

	public void setPhoneNum(String phoneNum) {
		set("phoneNum", phoneNum);
	}

	public String getEmail() {
		return values.get("email");
	}

	public void setEmail(String email) {
		set("email", email);
	}

	public String getProvinceId() {
		return values.get("provinceId");
	}

	public String getProvinceName() {
		return values.get("provinceName");
	}

	public String getCityId() {
		return values.get("cityId");
	}

	public String getCityName() {
		return values.get("cityName");
	}

	public String getDistrictId() {
		return values.get("districtId");
	}

	public String getDistrictName() {
		return values.get("districtName");
	}

	public String getHospitalId() {
		return values.get("hospitalId");
	}

	public void setHospitalId(String hospitalId) {
		set("hospitalId", hospitalId);
	}

	public String getHospitalName() {
		return values.get("hospitalName");
	}

	public void setHospitalName(String hospitalName) {
		set("hospitalName", hospitalName);
	}

	public void setDepartmentId(String departmentId) {
		set("departmentId", departmentId);
	}

	public String getDepartmentName() {
		return values.get("departmentName");
	}

	public void setDepartmentName(String departmentName) {
		set("departmentName", departmentName);
	}

	public void setBirthYear(String birthYear) {
		set("birthYear", birthYear);
	}

	public void setBirthMonth(String birthMonth) {
		set("birthMonth", birthMonth);
	}

	public void setBirthDay(String birthDay) {
		set("birthDay", birthDay);
	}

	@Override
	public String toString() {
		// Appends the map's own text form, for example "UserModel{userId=…, name=…, …}".
		return "UserModel" + values;
	}
}
