package jp.obmeno.sdk;

/**
 * Names the SDK keeps its state under.
 */
public interface SdkConstants {

	/** file (in the app's files folder) holding the registered device ids, one "type code,id" a line */
	String ID_FILE = "__OBMENO_ID__";

	/** file (in the app's files folder) holding the last ping URL the server answered */
	String PING_FILE = "__OBMENO_PING__";
}
