package com.example.zuizhongban.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.zuizhongban.util.AudioAuditBackendManager;
import com.example.zuizhongban.util.OSSUploadManager;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.SmartSpeechRecognizer;
import com.example.zuizhongban.util.VoiceModerationManager;
import com.example.zuizhongban.util.VoiceRecognitionCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainTabActivity extends AppCompatActivity {

	public File recordFile;
	/**
	 * Only read in the delayed permission check here. It is expected to be set while a request is
	 * active.
	 */
	public boolean isRequestingPermission = false;
	private int currentAudioRecordId = -1;
	private AudioAuditBackendManager auditBackendManager;
	/**
	 * Set only when moderation passes, and never cleared on failure or error except by
	 * resetModerationState().
	 */
	public boolean isAudioModerationPassed = false;
	private boolean shouldPlayAfterModeration = false;

	private void handleFloatingWindowPermissionRequest() {
		Intent intent = getIntent();
		Log.d("MainTabActivity", "检查Intent中的权限申请标志");
		if (intent != null && intent.getBooleanExtra("request_permission", false)) {
			String permissionType = intent.getStringExtra("permission_type");
			Log.d("MainTabActivity", "收到悬浮窗权限申请请求，权限类型: " + permissionType);
			if ("record".equals(permissionType)) {
				boolean hasAudioPermission = ContextCompat.checkSelfPermission(this,
						 Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
				Log.d("MainTabActivity", "当前录音权限状态: " + (hasAudioPermission ? "已授予" : "未授予"));
				if (!hasAudioPermission) {
					Log.d("MainTabActivity", "录音权限未授予，开始权限申请流程");
					// 延迟500毫秒后再请求权限
					new Handler().postDelayed(() -> {
						if (!isRequestingPermission) {
							Log.d("MainTabActivity", "调用requestPermission()方法");
							requestPermission();
						} else {
							Log.d("MainTabActivity", "权限申请正在进行中，跳过重复请求");
						}
					}, 500);
				} else {
					Log.d("MainTabActivity", "录音权限已存在，无需申请");
					Toast.makeText(this, "录音权限已授予，可以在悬浮窗中使用录音功能了", Toast.LENGTH_SHORT).show();
				}
			}

			Log.d("MainTabActivity", "清除Intent中的权限申请标志");
			// Removing the extras keeps a later pass over the same Intent from starting the
			// permission flow again.
			intent.removeExtra("request_permission");
			intent.removeExtra("permission_type");
		} else {
			Log.d("MainTabActivity", "Intent中没有权限申请请求");
		}
	}

	private void uploadAudioToOSS(File audioFile, String audioType) {
		if (audioFile == null || !audioFile.exists()) {
			Log.w("🌐OSS", "❌ 音频文件不存在，跳过OSS上传");
			return;
		}
		// Any type other than "original", including null, is labelled as processed.
		String audioTypeName = "original".equals(audioType) ? "原始录音" : "变声处理后";
		Log.i("🌐OSS", "🚀 开始上传" + audioTypeName + "音频文件到OSS");
		Log.i("🌐OSS", "📁 文件名: " + audioFile.getName());
		Log.i("🌐OSS", "📏 文件大小: " + (audioFile.length() / 1024) + " KB");
		Log.i("🌐OSS", "🎵 音频类型: " + audioTypeName);
		final String finalAudioTypeName = audioTypeName;
		OSSUploadManager.getInstance(this).uploadAudioFile(audioFile, audioType, new OSSUploadManager.UploadCallback() {
			@Override
			public void onSuccess(String publicUrl) {
				Log.i("🌐OSS", "✅ " + finalAudioTypeName + "音频文件上传成功！");
				Log.i("🌐OSS", "🔗 公网访问URL: " + publicUrl);
				saveAudioUrlToDatabase(publicUrl, audioFile.getName(), audioType);
				// Types other than "original" and "processed" are only saved locally and never
				// reach the backend.
				if ("original".equals(audioType)) {
					// Record creation and moderation both start without waiting for each other.
					// VoiceModerationManager receives the record id only once creation succeeds.
					createAudioRecordInBackend(publicUrl);
					performAudioModerationAndRecognition(audioFile, publicUrl);
				} else if ("processed".equals(audioType)) {
					updateProcessedAudioInBackend(publicUrl);
				}
			}

			@Override
			public void onFailure(String error) {
				Log.e("🌐OSS", "❌ " + finalAudioTypeName + "音频文件上传失败: " + error);
				// Failure is reported on the UI thread, since the toast must not run on the
				// callback's thread.
				runOnUiThread(() -> {
					Toast.makeText(MainTabActivity.this, finalAudioTypeName + "音频上传失败: " + error, Toast.LENGTH_SHORT).show();
				});
			}

			@Override
			public void onProgress(int progress) {
				Log.d("🌐OSS", "📊 " + finalAudioTypeName + "上传进度: " + progress + "%");
			}
		});
	}

	private void saveAudioUrlToDatabase(String publicUrl, String fileName, String audioType) {
		try {
			String audioTypeName = "original".equals(audioType) ? "原始录音" : "变声处理后";
			Log.i("🌐OSS", "💾 保存" + audioTypeName + "音频URL到本地记录");
			Log.i("🌐OSS", "🔗 URL: " + publicUrl);
			Log.i("🌐OSS", "📁 文件名: " + fileName);
			Log.i("🌐OSS", "🎵 音频类型: " + audioTypeName);
			// Any type other than "original" is stored under the processed keys.
			if ("original".equals(audioType)) {
				SharePreferenceUtils.put(this, "last_original_audio_url", publicUrl);
				SharePreferenceUtils.put(this, "last_original_audio_name", fileName);
				SharePreferenceUtils.put(this, "last_original_upload_time", System.currentTimeMillis());
			} else {
				SharePreferenceUtils.put(this, "last_processed_audio_url", publicUrl);
				SharePreferenceUtils.put(this, "last_processed_audio_name", fileName);
				SharePreferenceUtils.put(this, "last_processed_upload_time", System.currentTimeMillis());
			}
			// These shared keys are overwritten by whichever type uploaded last.
			SharePreferenceUtils.put(this, "last_uploaded_audio_url", publicUrl);
			SharePreferenceUtils.put(this, "last_uploaded_audio_name", fileName);
			SharePreferenceUtils.put(this, "last_upload_time", System.currentTimeMillis());
			Log.i("🌐OSS", "✅ " + audioTypeName + "音频URL已保存到本地记录");
		} catch (Exception e) {
			Log.e("🌐OSS", "❌ 保存音频URL失败: " + e.getMessage(), e);
		}
	}

	public String getLastOriginalAudioUrl() {
		return (String) SharePreferenceUtils.get(this, "last_original_audio_url", null);
	}

	public String getLastProcessedAudioUrl() {
		return (String) SharePreferenceUtils.get(this, "last_processed_audio_url", null);
	}

	public String getAudioUploadInfo() {
		StringBuilder info = new StringBuilder();
		String originalUrl = getLastOriginalAudioUrl();
		String processedUrl = getLastProcessedAudioUrl();
		if (originalUrl != null) {
			String originalName = (String) SharePreferenceUtils.get(this, "last_original_audio_name", "未知");
			// The stored value must be a Long or the cast throws. A missing time formats as the
			// epoch (0 ms) in the local time zone.
			long originalTime = (Long) SharePreferenceUtils.get(this, "last_original_upload_time", 0L);
			info.append("📁 原始录音: ").append(originalName).append("\n");
			info.append("🔗 URL: ").append(originalUrl).append("\n");
			info.append("⏰ 上传时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(originalTime))).append("\n\n");
		}
		if (processedUrl != null) {
			String processedName = (String) SharePreferenceUtils.get(this, "last_processed_audio_name", "未知");
			long processedTime = (Long) SharePreferenceUtils.get(this, "last_processed_upload_time", 0L);
			info.append("🎵 变声后音频: ").append(processedName).append("\n");
			info.append("🔗 URL: ").append(processedUrl).append("\n");
			info.append("⏰ 上传时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(processedTime))).append("\n");
		}
		// This message appears only when neither URL has been saved.
		if (info.length() == 0) {
			info.append("暂无音频上传记录");
		}
		return info.toString();
	}

	/**
	 * Both flags are cleared together, so no earlier pending play survives into a new moderation
	 * cycle.
	 */
	private void resetModerationState() {
		isAudioModerationPassed = false;
		shouldPlayAfterModeration = false;
		Log.d("🛡️ModerationState", "🔄 已重置审核状态：isAudioModerationPassed=false, shouldPlayAfterModeration=false");
	}

	private void performAudioModerationAndRecognition(File audioFile, String audioUrl) {
		Log.i("🛡️MainTabActivity", "🚀 开始对原始录音进行内容审核");
		Log.i("🛡️MainTabActivity", "📁 文件: " + audioFile.getName());
		Log.i("🛡️MainTabActivity", "🔗 URL: " + audioUrl);
		VoiceModerationManager.getInstance(this).moderateAudio(audioUrl, new VoiceModerationManager.ModerationCallback() {
			@Override
			public void onModerationPassed(String url) {
				Log.i("🛡️MainTabActivity", "✅ 音频审核通过，开始语音识别");
				isAudioModerationPassed = true;
				Log.i("🛡️MainTabActivity", "🔓 已标记音频审核通过，允许播放");
				// The one-second delay runs on the main looper, so recognition and the pending
				// play always start on the UI thread. The pending flag is cleared before
				// playMedia() so a queued play request fires only once.
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					performVoiceRecognition(audioFile);
					if (shouldPlayAfterModeration) {
						Log.i("🛡️MainTabActivity", "🎵 检测到待播放请求，现在执行播放");
						shouldPlayAfterModeration = false;
						playMedia();
					}
				}, 1000);
			}

			@Override
			public void onModerationFailed(String url, String reason) {
				Log.w("🛡️MainTabActivity", "❌ 音频审核不通过: " + reason);
				// A failed moderation caches "***" under recordFile's path, not under audioFile's.
				// performVoiceRecognition then finds a result for that path and never recognizes
				// it.
				if (recordFile != null) {
					String audioKey = recordFile.getAbsolutePath();
					VoiceRecognitionCache.getInstance(MainTabActivity.this)
							 .putRecognitionResult(audioKey, "***");
				}
				runOnUiThread(() -> {
					Toast.makeText(MainTabActivity.this, "音频内容不符合规范: " + "***", Toast.LENGTH_LONG).show();
				});
			}

			@Override
			public void onModerationError(String url, String error) {
				Log.e("🛡️MainTabActivity", "❌ 音频审核出错: " + error);
				runOnUiThread(() -> {
					Toast.makeText(MainTabActivity.this, "音频审核服务暂时不可用，无法进行文字识别", Toast.LENGTH_LONG).show();
				});
			}
		});
	}

	private void performVoiceRecognition(File audioFile) {
		if (audioFile == null || !audioFile.exists()) {
			Log.w("🎵MainTabActivity", "❌ 音频文件不存在，跳过语音识别");
			return;
		}
		String audioKey = audioFile.getAbsolutePath();
		VoiceRecognitionCache cache = VoiceRecognitionCache.getInstance(this);
		// startRecognition() marks the key before the asynchronous call. A second call for the
		// same file, made while the first is in flight or after it finishes, returns here.
		if (cache.hasRecognitionResult(audioKey) || cache.isRecognizing(audioKey)) {
			Log.d("MainTabActivity", "已有语音识别结果或正在识别中: " + audioFile.getName());
			return;
		}
		Log.i("🎵MainTabActivity", "🚀 开始进行语音识别: " + audioFile.getName());
		cache.startRecognition(audioKey);
		SmartSpeechRecognizer.recognizeAudioFile(this, audioFile, new SmartSpeechRecognizer.RecognitionCallback() {
			@Override
			public void onSuccess(String recognizedText) {
				Log.i("🎵MainTabActivity", "✅ 语音识别成功: [" + recognizedText + "]");
				// Null or blank text is cached too, so that file is not recognized again.
				cache.putRecognitionResult(audioKey, recognizedText);
				runOnUiThread(() -> {
					if (recognizedText != null && !recognizedText.trim().isEmpty()) {
						Toast.makeText(MainTabActivity.this, "AI生成内容: " + recognizedText, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MainTabActivity.this, "识别完成，但未检测到有效语音内容", Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onError(String error) {
				Log.e("🎵MainTabActivity", "❌ 语音识别失败: " + error);
				cache.markRecognitionFailed(audioKey, error);
				runOnUiThread(() -> {
					Toast.makeText(MainTabActivity.this, "语音识别失败", Toast.LENGTH_SHORT).show();
				});
			}

			@Override
			public void onProgress(String message) {
				Log.d("MainTabActivity", "语音识别进度: " + message);
			}
		});
	}

	private void createAudioRecordInBackend(String originalAudioUrl) {
		if (auditBackendManager != null) {
			auditBackendManager.createAudioRecord(originalAudioUrl, new AudioAuditBackendManager.AudioRecordCallback() {
				@Override
				public void onSuccess(int recordId) {
					currentAudioRecordId = recordId;
					Log.i("AudioAuditBackend", "音频记录创建成功，ID: " + recordId);
					VoiceModerationManager.getInstance(MainTabActivity.this)
							 .setCurrentAudioRecordId(recordId);
				}

				@Override
				public void onError(String error) {
					Log.e("AudioAuditBackend", "创建音频记录失败: " + error);
				}
			});
		}
	}

	private void updateProcessedAudioInBackend(String processedAudioUrl) {
		// currentAudioRecordId starts at -1 and is set only when the asynchronous record creation
		// succeeds. If the processed upload finishes before that, or creation failed, the update
		// is skipped and only logged.
		if (auditBackendManager != null && currentAudioRecordId > 0) {
			auditBackendManager.updateProcessedAudio(currentAudioRecordId, processedAudioUrl);
		} else {
			Log.w("AudioAuditBackend", "无法更新变声音频：recordId=" + currentAudioRecordId);
		}
	}
}
