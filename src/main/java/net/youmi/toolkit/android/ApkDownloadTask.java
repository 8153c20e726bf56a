/*
 * Downloads an APK described by a DownloadInfo on a worker thread, reuses a verified copy when one
 * exists, and opens the system installer on it. start keeps the application context and the task,
 * startDownload checks task.canDownload and starts a thread on run, and run either launches an
 * already installed app whose versionCode is high enough or passes the result code of downloadFile
 * to onDownloadResult. downloadFile leaves the target file and the fromCache flag in fields, and
 * installApk reads both later. Progress and errors share one reused Notification that is shown
 * under the task's notification id with type 1.
 */
package net.youmi.toolkit.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * One instance serves one task, because the file, the byte counters and the notification stay in
 * fields across the whole chain that run starts.
 */
final class ApkDownloadTask implements Runnable , DownloadListener{
	
	Context context;
	/**
	 * Set by start before the worker thread begins, and read without a null check by run and the
	 * notification methods.
	 */
	private DownloadInfo task;
	private String displayName = "应用";
	String title;
	/**
	 * Label used in notification titles, and replaced in startDownload by task.getAppName when
	 * that is not null.
	 */
	private String appName = "应用";
	/**
	 * Set through the DownloadListener callback, and passed to HttpFileNameParser in place of the
	 * URL when present.
	 */
	private String fileName;
	private Notification notification;
	private PendingIntent pendingIntent;
	/**
	 * Taken from Content-Length, and when it is not positive, progress is shown as a fixed 50%.
	 */
	private long totalBytes = 0; // 下载文件总大小
	private long downloadedBytes = 0; // 已经下载的大小
	/**
	 * Milliseconds slept after each progress update, which also slows reading from the stream.
	 */
	private int updateInterval = 100; // 更新间隔(ms)
	/**
	 * Final location of the verified APK, set by downloadFile and cleared when verification fails.
	 */
	private File file;
	/**
	 * True when file is in internal app storage, false when it is on the sdcard, and installApk
	 * passes the file to ApkInstalledReceiver only when this is true.
	 */
	private boolean fromCache = false;
	/**
	 * Both names derive from the MD5 of the URL, so the same URL always maps to the same cache
	 * file and temp file.
	 */
	private String tempName;
	private String cacheName;

	/**
	 * Creates the Notification lazily and reuses it, changing only the icon and the time: the
	 * download icon while progressing and the done icon for errors. Returns null if anything
	 * throws.
	 */
	private Notification buildNotification(boolean isCountdown) {
		Notification notification = null;
		try {
			if (this.notification == null) {
				this.notification = new Notification();
				this.notification.flags = Notification.FLAG_AUTO_CANCEL;
			}
			if (isCountdown) {
				this.notification.icon = android.R.drawable.stat_sys_download;
			} else {
				this.notification.icon = android.R.drawable.stat_sys_download_done;
			}
			this.notification.when = System.currentTimeMillis();
			notification = this.notification;
		} catch (Throwable e) {

		}
		return notification;
	}


	/**
	 * 安装apk
	 * @return true，成功开启安装界面，并且开启了成功安装的监听器
	 */
	private boolean installApk() {
		
		boolean success = false;

		try {

			// The task must report isReady, or no installer is started.
			if(task == null || !task.isReady()){
				return success;
			}
			
			// An existing file must parse as a package archive, while a missing file skips this
			// check and the intent is still sent.
			if (file.exists()) {
				try {
					if (PackageUtil.getArchiveInfo(context,file.getPath()) == null) {
						return success;
					}
				} catch (Throwable t) {
					return success;
				}
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + file.getPath()),"application/vnd.android.package-archive");
			// NEW_TASK is required because context is the application context, not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			if (fromCache) {
				ApkInstalledReceiver.start(context, task, file);
			} else {
				ApkInstalledReceiver.start(context, task, null);
			}
			success = true;
		} catch (Throwable e) {
			success = false;
		}
		return success;
	}
	
	
	/** 开始下载。
	 * 
	 * @return true，下载任务启动成功，false，不符合下载条件，不启动下载。
	 */
	private boolean startDownload() {
		boolean started = false;
		try {
			LogHelper.debug("startDownloadAndInstallApp 3");
			if (context != null) {
				LogHelper.debug("startDownloadAndInstallApp 3 1");
				if (task != null) {
					LogHelper.debug("startDownloadAndInstallApp 3 2");
					// When canDownload is false, start returns false and no thread is created.
					if (task.canDownload()) {
						LogHelper.debug("startDownloadAndInstallApp 3 3");
						try {
							appName = task.getAppName();
							if (appName == null) {
								appName = "应用";
							}
						} catch (Throwable e) {
						}
						LogHelper.debug("startDownloadAndInstallApp 4");
						// run executes on this new thread, so start returns at once and reports
						// only that the download began.
						new Thread(this).start();
						
						started = true;
					}
				}
			}
		} catch (Throwable e) {
		}
		return started;
	}

	private PendingIntent getPendingIntent() {
		try {
			if (pendingIntent == null) {
				// Wraps an empty Intent, so tapping the notification does nothing, and the
				// instance is cached for later calls.
				pendingIntent = PendingIntent.getActivity(context, NotificationHelper.getOffsetId(0, 1), new Intent(), 0);
			}
			return pendingIntent;
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * 下载apk文件。
	 * 
	 * @return 0，下载完成；1，临时文件仍在更新（正在下载中）；2，存储空间不足；3，已有校验通过的安装文件；4，下载失败
	 */
	protected int downloadFile() {
		
		// Steps run in order: internal cache, sdcard cache, internal temp, sdcard temp, then
		// network, and the first match returns early. The outer finally closes the streams,
		// deletes any tempFile still referenced, and shuts down the client.
		LogHelper.debug("startDownloadAndInstallApp doInBackground 1");
		
		HttpGet httpGet = null;
		DefaultHttpClient httpClient = null;
		InputStream is = null;
		FileOutputStream os = null;
		File tempFile = null;

		try {

			// The URL names the files and the MD5 verifies them, so both are required and a
			// missing one gives 4.
			if(task == null || task.getUrl() == null || task.getMd5() == null){
				return 4;
			}
			cacheName = Md5Helper.md5(task.getUrl());
			tempName = cacheName + ".tmp";

			// 1. 从 Applicaton 目录下查找文件
			try {
				file = context.getFileStreamPath(cacheName);
				if (file != null && file.exists()) {
					try {
						// A cached file must match the MD5 and parse as an archive, and otherwise
						// it is deleted and the search continues.
						if (FileVerifier.verify(file, task.getMd5()) && PackageUtil.getArchiveInfo(context, file.getPath()) != null) {
							fromCache = true;
							return 3;
						}
					} catch (Throwable t) {
					}
					try {
						file.delete();
						file = null;
					} catch (Throwable e) {
					}
				}
			} catch (Throwable t) {
			}

			LogHelper.debug("startDownloadAndInstallApp doInBackground 2");
			
			// 2. 从 sdcard 的缓存文件夹下去找文件
			try {
				if (StorageUtil.isSdcardReady()) {
					FileVerifier verifier = FileVerifier.getInstance();
					if (verifier != null) {
						file = verifier.getFile(cacheName);
						if (file != null && file.exists()) {
							try {
								if (FileVerifier.verify(file, task.getMd5()) && PackageUtil.getArchiveInfo(context, file.getPath()) != null) {
									fromCache = false;
									return 3;
								}
							} catch (Throwable t) {
							}
							file.delete();
							file = null;
						}
					}
				}
			} catch (Throwable t) {
			}

			LogHelper.debug("startDownloadAndInstallApp doInBackground 3");
			
			// 3.清理 Application 中的 temp 文件（如果存在，并且修改时间大于五分钟的话），否则认为正在下载中
			try {
				File temporaryFile = context.getFileStreamPath(tempName);
				if (temporaryFile != null && temporaryFile.exists()) {
					boolean needtoDelete = false;
					// 1000*60*5 = 300000 ms. A temp file modified 2 minutes ago counts as a
					// download in progress and returns 1, while one modified 6 minutes ago is
					// deleted.
					if ((System.currentTimeMillis() - temporaryFile.lastModified()) > 1000 * 60 * 5) {
						needtoDelete = true;
					}
					if (!needtoDelete) {
						return 1;
					}
					try {
						temporaryFile.delete();
					} catch (Throwable t) {
					}
				}
			} catch (Throwable t) {
			}

			LogHelper.debug("startDownloadAndInstallApp doInBackground 4");
			
			// 4.清理sdcard 中的 temp 文件（如果存在，并且修改时间大于五分钟的话），否则认为正在下载中
			try {
				if (StorageUtil.isSdcardReady(context)) {
					FileVerifier verifier = FileVerifier.getInstance();
					if (verifier != null) {
						File temporaryFile = verifier.getFile(tempName);
						if (temporaryFile != null && temporaryFile.exists()) {
							boolean needtoDelete = false;
							if ((System.currentTimeMillis() - temporaryFile.lastModified()) > 1000 * 60 * 5) {
								needtoDelete = true;
							}
							if (!needtoDelete) {
								return 1;
							}
							try {
								temporaryFile.delete();
							} catch (Throwable t) {
							}
						}
					}
				}
			} catch (Throwable t) {
			}
			
			
			LogHelper.debug("startDownloadAndInstallApp doInBackground 5");
			
			// 下载

			// 创建输出流:优先下载到sdcard，如果没有sdcard，直接下载到app内
			try {
				// Needs 20*1024*1024 = 20971520 free bytes. The sdcard is tried first, with file
				// pointing at the sdcard cache name.
				if (StorageUtil.hasFreeSpace(context, 20 * 1024 * 1024)) {
					FileVerifier verifier = FileVerifier.getInstance();
					if (verifier != null) {
						tempFile = verifier.getFile(tempName);
						if (tempFile != null) {
							os = new FileOutputStream(tempFile);
						}
						file = verifier.getFile(cacheName);
						fromCache = false;
					}
				}
			} catch (Throwable t) {
			}
			LogHelper.debug("startDownloadAndInstallApp doInBackground 6");
			// Falls back to internal storage: a partial sdcard temp is removed, internal space is
			// checked, and fromCache becomes true because file now lives in app storage.
			if (os == null) {
				// SD卡空间不足或是不可写
				try {
					file = null;
					if (tempFile != null && tempFile.exists()) {
						tempFile.delete();
					}
				} catch (Throwable t) {
				}
				try {
					if (!SpaceUtil.hasFreeSpace(20 * 1024 *1024)) {
						return 2;
					}
					os = context.openFileOutput(tempName, Context.MODE_WORLD_READABLE);
					try {
						tempFile = context.getFileStreamPath(tempName);
					} catch (Throwable t) {
					}
					try {
						file = context.getFileStreamPath(cacheName);
					} catch (Throwable t) {
					}
					fromCache = true;
				} catch (Throwable t) {
				}
			}
			// No output stream at either location is reported as a storage problem, code 2.
			if (os == null) {
				return 2;
			}

			
			
			// 开始下载
			try {
				int responseCode = 0;

				LogHelper.debug("startDownloadAndInstallApp doInBackground 7");
				try {
					onBeforeDownload();
				} catch (Throwable e) {
				}
				// Passes this as the DownloadListener, so setFileName may be called during the
				// request.
				httpClient = HttpClientFactory.create(context, this);
				httpGet = new HttpGet(task.getUrl());

				HttpResponse response = httpClient.execute(httpGet);

				responseCode = response.getStatusLine().getStatusCode();

				// A status outside 2xx skips the body, leaving the temp file as it was opened, and
				// control goes on to MD5 verification.
				if (responseCode >= HttpStatus.SC_OK && responseCode < HttpStatus.SC_MULTIPLE_CHOICES) {

					String displayName = HttpFileNameParser.parse(response, fileName != null ? fileName : task.getUrl());
					if (displayName == null) {
						this.displayName = "安装文件";
					} else {
						this.displayName = displayName.trim();
					}

					HttpEntity entity = response.getEntity();

					if (entity != null) {
						try {
							totalBytes = entity.getContentLength();
						} catch (Throwable t) {
						}
						is = entity.getContent();
						if (is != null) {

							byte[] buffer = new byte[1024];
							int readCount = 0;
							int count = 0;
							long lastUpdateTime = System.currentTimeMillis();
							int speed = 0;
							long lastDownloadedByte = 0;

							while ((count = is.read(buffer)) > 0) {
								
								// 更新文件
								os.write(buffer, 0, count);

								// 每读取50次更新一次进度
								downloadedBytes += count;
								readCount++;
								// Updates every 50 reads, which is at most 50*1024 = 51200 bytes
								// between notifications.
								if (readCount % 50 != 0) {
									continue;
								}
								// Starts equal to lastUpdateTime, so when the length is unknown
								// the timing baseline never moves.
								long currentTime = lastUpdateTime;
								try {
									if (totalBytes > 0) {
										currentTime = System.currentTimeMillis();
										long elapsedTime = currentTime - lastUpdateTime;
										try {
											long downloadedByte = downloadedBytes - lastDownloadedByte;
											lastDownloadedByte = downloadedBytes;
											// Example: 3000000 of 6000000 bytes gives 50%, and
											// 51200 bytes over 500 ms gives 102400 B/s. The
											// elapsed time includes the previous sleep.
											int percent = (int) ((downloadedBytes * 100) / totalBytes);
											if (elapsedTime > 0) {
												try {
													speed = (int) ((downloadedByte * 1000) / elapsedTime);
												} catch (Throwable e) {
												}
											} else {
												speed = 0;
											}
											onProgress(percent, speed);
										} catch (Throwable e) {
										}
									} else {
										onProgress(50, 0);
									}
								} catch (Throwable e) {
								}
								try {
									// Sleeps only after an update, and the 49 reads in between run
									// unthrottled.
									Thread.sleep(updateInterval);
								} catch (Throwable e) {
								}
								lastUpdateTime = currentTime;
							}

						}
						
					}
				}
			} catch (Throwable th) {
			  //此处认为是无网络的异常
			  return 4;
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (Throwable t) {
					}
				}
			}
			
			//对下载后的文件进行校验和重命名
			LogHelper.debug("startDownloadAndInstallApp doInBackground 8");
			
			// Null here means internal getFileStreamPath failed after the stream was opened.
			if (tempFile == null || !tempFile.exists()) {
				return 4;
			}
			// 校验过程抛异常时，按校验失败处理
			boolean verified = false;
			try {
				// An exception during verification counts as a mismatch. A failed check deletes
				// the temp, and clearing file keeps onDownloadResult from installing.
				verified = FileVerifier.verify(tempFile, task.getMd5());
			} catch (Throwable t) {
			}
			if (!verified) {
				try {
					tempFile.delete();
					LogHelper.debug("temp文件下载完成，但通过md5sum校验失败，已经删除temp文件 并且返回null");
				} catch (Throwable t) {
				}
				file = null;
				return 4;
			}
			//重命名
			tempFile.renameTo(file);
			// 重命名后不再删除临时文件
			tempFile = null;
			// tempFile was cleared just above so the finally block does not delete what is now the
			// cache file. The rename result is not checked, and onDownloadResult verifies file
			// again.
			return 0;
		} catch (Throwable t) {
			return 4;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Throwable t) {
				}
			}
			try {
				// Removes a partial temp on every path that still holds one, including network
				// failure and MD5 mismatch.
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
			} catch (Throwable t) {
			}
			if (is != null) {
				try {
					is.close();
				} catch (Throwable t) {
				}
			}
			// Aborts the request and shuts down the connection manager, even after a normal
			// finish.
			if (httpGet != null) {
				try {
					httpGet.abort();
				} catch (Throwable t) {
				}
			}
			if (httpClient != null) {
				try {
					httpClient.getConnectionManager().shutdown();
				} catch (Throwable t) {
				}
			}
		}
	}

	/** 回调函数。处理后续流程。 */
	protected void onDownloadResult(int result) {
		// 0 verifies again and installs, 1 calls onPrepare because a download is already in
		// progress, 2 reports lack of space, 3 calls onInstallFailed to install the cached file,
		// and 4 or any other code reports a network error.
		switch (result) {
		case 0:
			try {
				if (file != null && file.exists() && FileVerifier.verify(file, task.getMd5())) {
					installAfterDownload();
				}
			} catch (Throwable e) {
			}
			break;
		case 1:
			try {
				onPrepare();
			} catch (Throwable e) {
			}
			break;
		case 2:
			try {
				showError(appName + " 下载失败", "存储空间不足，请确保存储卡有足够空间!");
			} catch (Throwable e) {
			}
			break;
		case 3:
			try {
				onInstallFailed();
			} catch (Throwable e) {
			}
			break;
		case 4:
			try {
				showError(appName + " 下载失败", "请检查网络设置并且重新下载!");
			} catch (Throwable e) {
			}
			break;
		default:
			try {
				showError(appName + " 下载失败", "请检查网络设置并且重新下载!");
			} catch (Throwable e) {
			}
			break;
		}
	}

	protected void onProgress(int progress, int speed) {
		try {
			// Built once, so a later change to appName does not alter the title.
			if (title == null) {
				title = "正在下载:" + appName;
			}
		} catch (Throwable e) {
		}
		try {
			StringBuilder contentText = new StringBuilder(100);
			// Speed in bytes per second divided by 1024 with integer division, so 102400 is shown
			// as 100 KB/s.
			contentText.append("已完成: ").append(progress).append('%').append("   ").append("下载速度: ").append(speed / 1024).append("KB/s");
			Notification notification = buildNotification(true);
			if (notification != null) {
				// 点击意图为空Intent，用户点击通知栏直接啥都不做
				notification.setLatestEventInfo(context, title, contentText, getPendingIntent());
				// Shares the id and type with showError and cancelNotificationOfType, so each call
				// replaces or removes the same entry.
				NotificationHelper.showNotificationOfType(context, task.getNotificationId(), 1, notification);
			}
		} catch (Throwable e) {
		}
	}

	/** 设置下载文件名称。 */
	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	protected void showError(String title, String error) {
		try {
			Notification notification = buildNotification(false);
			if (notification != null) {
				notification.setLatestEventInfo(context, title, error, getPendingIntent());
				NotificationHelper.showNotificationOfType(context, task.getNotificationId(), 1, notification);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * 启动下载
	 * 
	 * @param context   当前环境变量，建议传入applicationContext
	 * @param task      下载任务详细信息
	 */
	boolean start(Context context, DownloadInfo task) {
		
		boolean success = false;
		LogHelper.debug("startDownloadAndInstallApp 1");
		
		if(context != null){
			try {
				
				// Keeps only the application context, which the worker thread and the
				// notifications use.
				this.context = context.getApplicationContext();
				if(this.context != null){
					if(task != null){
						this.task = task;
						LogHelper.debug("startDownloadAndInstallApp 2");
						success = startDownload();
					}
				}
				
			} catch (Throwable t) {
			}
		}

		return success;
	}

	/** 安装apk。 */
	protected void installAfterDownload() {
		LogHelper.debug("startToInstall");
		try {
			installApk();
		} catch (Throwable e) {
		}
		try {
			// Cancels the progress notification whether or not installApk succeeded.
			NotificationHelper.cancelNotificationOfType(context, task.getNotificationId(), 1);
		} catch (Throwable e) {
		}
	}


	/**
	 * Empty hook, called when a recent temp file shows a download already in progress.
	 */
	protected void onPrepare() {
	}

	protected void onBeforeDownload() {
	}

	protected void onInstallFailed() {
		try {
			// Reached for result 3, where file already holds a verified copy from the cache.
			installApk();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			NotificationHelper.cancelNotificationOfType(context, task.getNotificationId(), 1);
		} catch (Throwable e) {
		}
	}

	@Override
	public void run() {
		LogHelper.debug("startDownloadAndInstallApp run 1");
		// 如果已经安装，则直接启动
		try {
			// An installed version at least as high as task.getVersionCode is launched and no
			// download happens, and run returns even if the launch throws.
			PackageInfo packageInfo = PackageUtil.getInstalledInfo(context, task.getPackageName());
			if (packageInfo != null && packageInfo.versionCode >= task.getVersionCode()) {
				try {
					AppLauncher.launch(context, packageInfo.packageName);
					return;
				} catch (Throwable t) {
				}
				return;
			}
		} catch (Throwable t) {
		}
		
		LogHelper.debug("startDownloadAndInstallApp run 2");
		
		//下载文件，根据下载结果进行不同处理
		try {
			// The result callback runs on the same worker thread, so notifications and
			// startActivity are called off the main thread.
			onDownloadResult(downloadFile());
		} catch (Throwable t) {
		}
		
	}
}
