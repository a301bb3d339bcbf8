package jp.obdelor.webqroom;

import java.io.File;

/**
 * サウンドファイルの場所を解決する責務を担う。
 *
 */
public interface SoundFileProvider {

	/**
	 * サウンドの種類。
	 */
	public enum SoundType {
		BGM,
		SE
	}

	/**
	 * サウンドファイルに対して {@link java.io.File} を返します。
	 *
	 * @param name ファイル名。
	 * @param type BGMかSEか。
	 * @return ファイルを表す {@link java.io.File}
	 */
	public File getSoundFile(String name, SoundType type);
}
