package jp.obmeno.sdk;

import android.content.Context;

import java.io.File;

/**
 * Keeps the device's id and the ping the server has answered, in the app's files folder.
 */
public final class IdRegistry implements SdkConstants {

	public enum IdType {
		ADID
	}

	private final Context context;
	private IdType idType = null;

	public IdRegistry(final Context context) {
		this.context = context;
	}

	/** the id last registered on this device, or "" */
	public static String getDeviceId(Context context) {
		String line = FileUtils.readLastLine(new File(context.getFilesDir(), ID_FILE));
		return line.substring(line.indexOf(',') + 1);
	}

	public final boolean isRegistered() {
		return !AttributionHelper.isEmpty(getDeviceId(this.context));
	}

	/** stores the id with the code of its kind */
	public final void register(String id, String typeCode) {
		try {
			FileUtils.appendToFile(new File(this.context.getFilesDir(), ID_FILE), typeCode + "," + id + "\n");
		} catch (Exception e) {
			;
		}
	}

	public final void setIdType(IdType type) {
		this.idType = type;
	}

	/** the server answered the ping of this URL */
	public final void onUrlPinged(String url) {
		try {
			FileUtils.appendToFile(new File(this.context.getFilesDir(), PING_FILE), url + "\n");
		} catch (Exception e) {
			;
		}
	}

	final boolean isPinged(String url) {
		return url.equals(FileUtils.readLastLine(new File(this.context.getFilesDir(), PING_FILE)));
	}
}
