/*
 * Holds the four fields of one server answer: version code, change description, APK address and
 * file MD5, all fixed at construction. The version code is kept as a decimal string. Only this
 * package can create instances, and toString lists every field.
 */
package com.iflytek.autoupdate;

public class UpdateInfo {
	private final String updateVersionCode;
	private final String updateDetail;
	private final String downloadUrl;
	private final String fileMd5;

	UpdateInfo(String updateVersionCode, String updateDetail, String downloadUrl, String fileMd5) {
		this.updateVersionCode = updateVersionCode;
		this.updateDetail = updateDetail;
		this.downloadUrl = downloadUrl;
		this.fileMd5 = fileMd5;
	}

	public String getUpdateVersionCode() {
		return updateVersionCode;
	}

	public String getUpdateDetail() {
		return updateDetail;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	@Override
	public String toString() {
		return "UpdateInfo{versionCode=" + updateVersionCode + ", detail=" + updateDetail
				+ ", downloadUrl=" + downloadUrl + ", md5=" + fileMd5 + "}";
	}
}
