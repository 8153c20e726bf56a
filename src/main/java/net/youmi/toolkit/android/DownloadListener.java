/*
 * Told the file name of a download once it is known, as on each redirect.
 */
package net.youmi.toolkit.android;

/**
 * 下载过程中得知文件名时的回调
 */
interface DownloadListener {

	void setFileName(String fileName);

}
