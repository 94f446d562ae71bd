/*
 * Shows recorded voice clips in a RecyclerView list and plays them, one at a time, through a
 * single MediaPlayer owned by the adapter. Two pieces of adapter-wide state are keyed by row index
 * and read on every bind: the playing row and the set of rows whose recognized text is expanded.
 * updateData and removeItem keep both in step when rows change, and player callbacks reset the
 * playing row and redraw the list. Row clicks either act inside the adapter (play, expand) or are
 * passed to an OnItemActionListener. release frees the player and does not recreate it.
 */
package com.example.zuizhongban.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.example.zuizhongban.util.VoiceRecognitionCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VoiceHistoryAdapter extends RecyclerView.Adapter<VoiceHistoryAdapter.ViewHolder> {
    
    /**
     * Used to inflate rows, show toasts, read colors and reach the recognition cache.
     */
    private Context context;
    /**
     * The constructor keeps the caller's list as given, while updateData replaces it with its own
     * copy; removeItem mutates whichever list is current.
     */
    private List<VoiceHistoryBean> historyList;
    /**
     * One player shared by every row, so starting a clip on one row first stops the clip on
     * another; null only after release.
     */
    private MediaPlayer mediaPlayer;
    /**
     * -1 means nothing is playing. It is set only after a successful start, reset on pause,
     * stop, completion, error and failure, and moved with its row when rows are removed.
     */
    private int currentPlayingPosition = -1;
    /**
     * Holds row indexes, not item ids, so the set has to be shifted in removeItem and cleared in
     * updateData or the wrong rows would show expanded.
     */
    private Set<Integer> expandedPositions = new HashSet<>(); // 跟踪展开状态的位置
    
    // 点击监听接口
    public interface OnItemActionListener {
        /**
         * Reported with the row's current adapter position, read at click time.
         */
        void onItemClick(VoiceHistoryBean item, int position);
        /**
         * Called only after playback has actually started, not when the click pauses or fails.
         */
        void onPlayClick(VoiceHistoryBean item, int position);
        /**
         * Only reported; the adapter removes nothing here, so the listener has to call removeItem
         * itself.
         */
        void onDeleteClick(VoiceHistoryBean item, int position);
        /**
         * Reported only when the item's file is still flagged as existing; otherwise a toast is
         * shown instead.
         */
        void onSendToWechatClick(VoiceHistoryBean item, int position);
        void onSendToQQClick(VoiceHistoryBean item, int position);
        void onRecognizeTextClick(VoiceHistoryBean item, int position);
    }
    
    /**
     * May stay null; item, delete and send clicks are then ignored, while play and expand still
     * work.
     */
    private OnItemActionListener actionListener;
    
    public VoiceHistoryAdapter(Context context, List<VoiceHistoryBean> historyList) {
        this.context = context;
        this.historyList = historyList;
        // The player is created here and its listeners attached at once, so completion and error
        // callbacks are active before the first playAudio.
        this.mediaPlayer = new MediaPlayer();
        setupMediaPlayer();
    }
    
    public void setOnItemActionListener(OnItemActionListener listener) {
        this.actionListener = listener;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_voice_history, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Delegates to the holder, passing the bind-time position that the holder uses to look up
        // playing and expanded state.
        VoiceHistoryBean item = historyList.get(position);
        holder.bind(item, position);
    }
    
    @Override
    public int getItemCount() {
        return historyList.size();
    }
    
    /**
     * 更新数据
     */
    public void updateData(List<VoiceHistoryBean> newHistoryList) {
        // Replaces the list and remaps the playing row by id: the id is read before the swap,
        // because afterwards the old index would point into the new list. Example: row 2 with id
        // "a" plays and the new list has "a" at index 0, so the playing row becomes 0. A null id
        // is treated like no playing row. Any exception is logged and swallowed, which can leave
        // the state partly updated.
        try {
            // 正在播放的条目按id在新列表中重新定位，不在新列表中则停止播放
            String playingId = currentPlayingPosition >= 0 && currentPlayingPosition < historyList.size()
                    ? historyList.get(currentPlayingPosition).getId() : null;
            // A null list is turned into an empty one, so getItemCount never sees null.
            if (newHistoryList != null) {
                // 创建新的列表，避免直接修改原始数据
                this.historyList = new ArrayList<>(newHistoryList);
            } else {
                this.historyList = new ArrayList<>();
            }
            
            // 清除展开状态（因为数据已变化）
            expandedPositions.clear();
            // Reset first so that an id missing from the new list leaves -1; the loop has no
            // break, so with duplicate ids the last match wins.
            currentPlayingPosition = -1;
            for (int i = 0; playingId != null && i < historyList.size(); i++) {
                if (playingId.equals(historyList.get(i).getId())) {
                    currentPlayingPosition = i;
                }
            }
            // The clip that was playing is gone from the new list, so sound is stopped rather than
            // left tied to no row.
            if (playingId != null && currentPlayingPosition == -1) {
                stopPlaying();
            }
            
            // A full refresh is needed because every position-based state may have moved.
            notifyDataSetChanged();
            android.util.Log.d("VoiceHistoryAdapter", "\u66f4\u65b0\u6570\u636e\u6210\u529f\uff0c\u5f53\u524d\u8bb0\u5f55\u6570: " + historyList.size());
        } catch (Exception e) {
            android.util.Log.e("VoiceHistoryAdapter", "\u66f4\u65b0\u6570\u636e\u5931\u8d25", e);
        }
    }
    
    /**
     * 移除项目
     */
    public void removeItem(int position) {
        // Drops one row and shifts the position-keyed state to match; an index out of range only
        // logs a warning.
        try {
            if (position >= 0 && position < historyList.size()) {
                VoiceHistoryBean removedItem = historyList.get(position);
                // The list is changed before the notify calls below, as RecyclerView expects the
                // data to match when it is told of a removal.
                historyList.remove(position);
                
                // 清除该位置的展开状态
                expandedPositions.remove(position);
                
                // 更新后续位置的展开状态
                Set<Integer> newExpandedPositions = new HashSet<>();
                // Rows below the removed one move up by one. Example: expanded {1, 3, 5}, remove
                // 3: 3 is dropped, 1 stays, 5 becomes 4, giving {1, 4}.
                for (Integer expandedPos : expandedPositions) {
                    if (expandedPos > position) {
                        newExpandedPositions.add(expandedPos - 1);
                    } else if (expandedPos < position) {
                        newExpandedPositions.add(expandedPos);
                    }
                }
                expandedPositions = newExpandedPositions;
                // 正在播放的行同样随删除移动；删除的正是它时停止播放
                if (currentPlayingPosition == position) {
                    // stopPlaying only acts while the player is playing; a paused row already
                    // holds -1 and never reaches this branch.
                    stopPlaying();
                } else if (currentPlayingPosition > position) {
                    // Keeps the pause icon on the same clip after the rows above it shift up.
                    currentPlayingPosition--;
                }
                
                notifyItemRemoved(position);
                // Rebinds the rows from the removed index on, because bind reads playing and
                // expanded state by position and the older bindings are now off by one.
                notifyItemRangeChanged(position, historyList.size());
                
                android.util.Log.d("VoiceHistoryAdapter", "\u79fb\u9664\u9879\u76ee\u6210\u529f: " + removedItem.getDisplayName());
            } else {
                android.util.Log.w("VoiceHistoryAdapter", "\u65e0\u6548\u7684\u5220\u9664\u4f4d\u7f6e: " + position + ", \u5217\u8868\u5927\u5c0f: " + historyList.size());
            }
        } catch (Exception e) {
            android.util.Log.e("VoiceHistoryAdapter", "\u79fb\u9664\u9879\u76ee\u5931\u8d25", e);
        }
    }
    
    /**
     * 停止播放
     */
    public void stopPlaying() {
        // Does nothing unless a clip is sounding. Stop is followed by reset so the player returns
        // to idle and the next playAudio can set a new data source; a full refresh then turns the
        // pause icon back into play.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            currentPlayingPosition = -1;
            notifyDataSetChanged();
        }
    }
    
    /**
     * 设置媒体播放器
     */
    private void setupMediaPlayer() {
        if (mediaPlayer != null) {
            // Natural end of a clip: clears the playing row and redraws all rows so no pause icon
            // is left.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    android.util.Log.d("VoiceHistoryAdapter", "\u64ad\u653e\u5b8c\u6210");
                    currentPlayingPosition = -1;
                    notifyDataSetChanged();
                }
            });
            
            // Shows a toast and clears the playing row on any player error.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    android.util.Log.e("VoiceHistoryAdapter", "\u64ad\u653e\u51fa\u9519: what=" + what + ", extra=" + extra);
                    Toast.makeText(context, "\u64ad\u653e\u51fa\u9519", Toast.LENGTH_SHORT).show();
                    currentPlayingPosition = -1;
                    notifyDataSetChanged();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
        }
    }
    
    /**
     * 释放资源
     */
    public void release() {
        // Frees the native player; call it when the list is no longer shown.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Nulled so stopPlaying, release and setPlayButtonState see no player; playAudio does
            // not check for null and ends in its catch block.
            mediaPlayer = null;
        }
    }
    
    /**
     * Inner, not static, so clicks and binding can read the adapter's list, player, listener and
     * position state directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDisplayName;
        private TextView tvDuration;
        private TextView tvFileSize;
        private TextView tvSaveTime;
        private TextView tvAiGenerated;
        private ImageView ivFileStatus;
        private TextView tvFileStatus;
        private ImageButton btnPlay;
        private ImageButton btnDelete;
        private ImageButton btnSendWechat;
        private ImageButton btnSendQQ;
        
        // 识别文字展示相关控件
        private LinearLayout llRecognizedText;
        private TextView tvRecognizedText;
        private ImageButton btnToggleText;
        private LinearLayout llRecognitionStatus;
        private ProgressBar progressRecognition;
        private TextView tvRecognitionStatus;
        private TextView btnRecognize;
        
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            initViews(itemView);
            // Listeners are attached once per holder rather than per bind, so each handler reads
            // the row through getAdapterPosition when clicked.
            setupClickListeners();
        }
        
        /**
         * Looks up every child view once so bind does no findViewById calls when rows are
         * recycled.
         */
        private void initViews(View itemView) {
            tvDisplayName = itemView.findViewById(R.id.tv_display_name);
            tvDuration = itemView.findViewById(R.id.tv_duration);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            tvSaveTime = itemView.findViewById(R.id.tv_save_time);
            tvAiGenerated = itemView.findViewById(R.id.tv_ai_generated);
            ivFileStatus = itemView.findViewById(R.id.iv_file_status);
            tvFileStatus = itemView.findViewById(R.id.tv_file_status);
            btnPlay = itemView.findViewById(R.id.btn_play);
            btnDelete = itemView.findViewById(R.id.btn_delete);
            btnSendWechat = itemView.findViewById(R.id.btn_send_wechat);
            btnSendQQ = itemView.findViewById(R.id.btn_send_qq);
            
            // 识别文字相关控件初始化
            llRecognizedText = itemView.findViewById(R.id.ll_recognized_text);
            tvRecognizedText = itemView.findViewById(R.id.tv_recognized_text);
            btnToggleText = itemView.findViewById(R.id.btn_toggle_text);
            llRecognitionStatus = itemView.findViewById(R.id.ll_recognition_status);
            progressRecognition = itemView.findViewById(R.id.progress_recognition);
            tvRecognitionStatus = itemView.findViewById(R.id.tv_recognition_status);
            btnRecognize = itemView.findViewById(R.id.btn_recognize);
        }
        
        /**
         * Every handler skips NO_POSITION, which RecyclerView reports while a row is being removed
         * or has not been laid out yet.
         */
        private void setupClickListeners() {
            // 整个项目点击
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because a recycled holder's bind-time
                    // position can be stale.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && actionListener != null) {
                        VoiceHistoryBean item = historyList.get(position);
                        actionListener.onItemClick(item, position);
                    }
                }
            });
            
            // 播放按钮点击
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        VoiceHistoryBean item = historyList.get(position);
                        // Play is handled inside the adapter even when no listener is set; the
                        // listener hears of it only after a successful start.
                        playAudio(item, position);
                    }
                }
            });
            
            // 删除按钮点击
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && actionListener != null) {
                        VoiceHistoryBean item = historyList.get(position);
                        actionListener.onDeleteClick(item, position);
                    }
                }
            });
            
            // 文本展开按钮点击
            btnToggleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // Needs no listener; expansion is purely a view state kept in the adapter.
                        toggleTextExpansion(position);
                    }
                }
            });
            
            // 发送到微信按钮点击
            btnSendWechat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && actionListener != null) {
                        VoiceHistoryBean item = historyList.get(position);
                        // Checks the bean's flag at click time as well, since the enabled state
                        // was set at the last bind and the flag can change after it, as playAudio
                        // shows.
                        if (item.isExists()) {
                            actionListener.onSendToWechatClick(item, position);
                        } else {
                            android.widget.Toast.makeText(context, "\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u53d1\u9001", android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            
            // 发送到QQ按钮点击
            btnSendQQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && actionListener != null) {
                        VoiceHistoryBean item = historyList.get(position);
                        // Same rule as the other send button: a missing file gives a toast instead
                        // of the callback.
                        if (item.isExists()) {
                            actionListener.onSendToQQClick(item, position);
                        } else {
                            android.widget.Toast.makeText(context, "\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u53d1\u9001", android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
        
        /**
         * Fills one row. The order matters: the AI tag set here can be overridden by
         * setupRecognitionUI, which may pull text from the cache, and the play icon depends on the
         * file status and playing state set in the steps that run before and after it.
         */
        public void bind(VoiceHistoryBean item, int position) {
            android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udccb \u7ed1\u5b9a\u5386\u53f2\u8bb0\u5f55\u9879 #" + position);
            android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udcc4 \u663e\u793a\u540d\u79f0: " + item.getDisplayName());
            android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ufffd \u6587\u4ef6\u540d: " + item.getFileName());
            android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ufffd\ud83d\udccd \u6587\u4ef6\u8def\u5f84: " + item.getFilePath());
            android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udd52 \u4fdd\u5b58\u65f6\u95f4\u6233: " + item.getSaveTime());
            android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udd52 \u683c\u5f0f\u5316\u65f6\u95f4: " + item.getFormattedSaveTime());
            android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udd24 \u662f\u5426\u6709\u8bc6\u522b\u6587\u5b57: " + item.hasRecognizedText());
            // The text itself is logged only when the flag says there is some.
            if (item.hasRecognizedText()) {
                android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udcdd \u8bc6\u522b\u6587\u5b57: [" + item.getRecognizedText() + "]");
            }
            
            // 设置基本信息
            tvDisplayName.setText(item.getDisplayName());
            // Formatting of duration, size and time is left to the bean.
            tvDuration.setText(item.getFormattedDuration());
            tvFileSize.setText(item.getFormattedFileSize());
            tvSaveTime.setText(item.getFormattedSaveTime());
            
            // 设置AI标识
            if (item.hasRecognizedText() && item.getRecognizedText() != null && !item.getRecognizedText().trim().isEmpty()) {
                // The tag is shown only for non-blank text; a flag set over blank text still hides
                // it.
                tvAiGenerated.setVisibility(View.VISIBLE);
            } else {
                tvAiGenerated.setVisibility(View.GONE);
            }
            
            // 设置文件状态
            setFileStatus(item);
            
            // 设置播放按钮状态
            setPlayButtonState(position);
            
            // 设置识别文字区域
            setupRecognitionUI(item, position);
            
            // 设置发送按钮状态
            setSendButtonsState(item);
        }
        
        /**
         * 设置识别UI状态
         */
        private void setupRecognitionUI(VoiceHistoryBean item, int position) {
            // 详细的调试日志
            android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udd27 \u8bbe\u7f6e\u8bc6\u522bUI\u72b6\u6001");
            // Shows recognized text, reading the cache when the bean has none, and applies the
            // row's expanded state.
            android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udcc4 \u6587\u4ef6\u540d: " + item.getDisplayName());
            android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udccd \u6587\u4ef6\u8def\u5f84: " + item.getFilePath());
            android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udd52 \u4fdd\u5b58\u65f6\u95f4: " + item.getSaveTime());
            android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udd24 \u662f\u5426\u6709\u8bc6\u522b\u6587\u5b57: " + item.hasRecognizedText());
            if (item.hasRecognizedText()) {
                android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udcdd \u8bc6\u522b\u6587\u5b57: [" + item.getRecognizedText() + "]");
            }
            
            // 没有识别文字时，按保存时间从缓存匹配识别结果
            if (!item.hasRecognizedText() || item.getRecognizedText() == null || item.getRecognizedText().trim().isEmpty()) {
                // Lookup key is the save time plus the file name, with a null name sent as an
                // empty string.
                android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udd0d \u5386\u53f2\u8bb0\u5f55\u65e0\u8bc6\u522b\u6587\u5b57\uff0c\u5c1d\u8bd5\u4ece\u7f13\u5b58\u6839\u636e\u65f6\u95f4\u6233\u5339\u914d");
                try {
                    String cachedText = VoiceRecognitionCache.getInstance(context)
                            .findRecognitionResultByHistoryTime(item.getSaveTime(),
                                    item.getFileName() != null ? item.getFileName() : "");
                    if (cachedText != null) {
                        android.util.Log.i("\ud83c\udfb5VoiceHistoryAdapter", "\ufffd \u4ece\u7f13\u5b58\u5339\u914d\u5230\u8bc6\u522b\u7ed3\u679c: [" + cachedText + "]");
                        // The result is written back into the bean, so later binds of the same
                        // item find text and skip the cache lookup.
                        item.setRecognizedText(cachedText);
                        item.setHasRecognizedText(true);
                    } else {
                        android.util.Log.w("\ud83c\udfb5VoiceHistoryAdapter", "\u274c \u672a\u80fd\u4ece\u7f13\u5b58\u5339\u914d\u5230\u8bc6\u522b\u7ed3\u679c");
                    }
                } catch (Exception e) {
                    // A failed lookup is only logged; the row then falls through to the hidden
                    // branch below.
                    android.util.Log.e("\ud83c\udfb5VoiceHistoryAdapter", "\u274c \u4ece\u7f13\u5b58\u5339\u914d\u8bc6\u522b\u7ed3\u679c\u5931\u8d25: " + e.getMessage());
                }
            }
            
            // 如果有识别文字，显示识别文字区域
            if (item.hasRecognizedText() && item.getRecognizedText() != null && !item.getRecognizedText().trim().isEmpty()) {
                // Checked again after the lookup because a non-null cached value can still be
                // blank, in which case the area stays hidden.
                android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\u2705 \u663e\u793a\u8bc6\u522b\u6587\u5b57");
                llRecognizedText.setVisibility(View.VISIBLE);
                llRecognitionStatus.setVisibility(View.GONE);
                tvRecognizedText.setText(item.getRecognizedText());
                // Resets alpha in case this recycled view was left faded by its previous binding.
                tvRecognizedText.setAlpha(1.0f); // 确保文字完全显示
                btnToggleText.setVisibility(View.VISIBLE);
                
                // 确保AI标识也显示
                tvAiGenerated.setVisibility(View.VISIBLE);
                
                // 根据展开状态设置显示方式
                boolean isExpanded = expandedPositions.contains(position);
                android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udd04 \u5f53\u524d\u5c55\u5f00\u72b6\u6001: " + isExpanded + " (position: " + position + ")");
                
                // Expanded rows show all lines; collapsed rows are capped at three.
                if (isExpanded) {
                    tvRecognizedText.setMaxLines(Integer.MAX_VALUE);
                    btnToggleText.setImageResource(R.drawable.ic_expand_less);
                    btnToggleText.setContentDescription("\u6536\u8d77\u6587\u5b57");
                } else {
                    tvRecognizedText.setMaxLines(3);
                    btnToggleText.setImageResource(R.drawable.ic_expand_more);
                    btnToggleText.setContentDescription("\u5c55\u5f00\u6587\u5b57");
                }
            } else {
                android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\u26a0\ufe0f  \u9690\u85cf\u8bc6\u522b\u6587\u5b57\u533a\u57df");
                // The status layout is hidden in both branches, so in this class it is never
                // shown.
                llRecognizedText.setVisibility(View.GONE);
                llRecognitionStatus.setVisibility(View.GONE);
                tvAiGenerated.setVisibility(View.GONE);
            }
        }
        
        /**
         * 切换文本展开状态
         */
        private void toggleTextExpansion(int position) {
            // Flips the row's entry in expandedPositions and updates this holder's views directly,
            // without a rebind; later binds read the same entry. Example: tap on row 4 when the
            // set is empty: 4 is added and the text shows all lines; a second tap removes it and
            // caps the text at three lines again.
            android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udd04 \u5207\u6362\u5c55\u5f00\u72b6\u6001 - position: " + position);
            
            if (expandedPositions.contains(position)) {
                // 收起
                expandedPositions.remove(position);
                tvRecognizedText.setMaxLines(3);
                btnToggleText.setImageResource(R.drawable.ic_expand_more);
                btnToggleText.setContentDescription("\u5c55\u5f00\u6587\u5b57");
                android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udcc4 \u6536\u8d77\u6587\u5b57 - position: " + position);
            } else {
                // 展开
                expandedPositions.add(position);
                tvRecognizedText.setMaxLines(Integer.MAX_VALUE);
                btnToggleText.setImageResource(R.drawable.ic_expand_less);
                btnToggleText.setContentDescription("\u6536\u8d77\u6587\u5b57");
                android.util.Log.d("\ud83c\udfb5VoiceHistoryAdapter", "\ud83d\udcd6 \u5c55\u5f00\u6587\u5b57 - position: " + position);
            }
        }
        
        /**
         * 设置文件状态显示
         */
        private void setFileStatus(VoiceHistoryBean item) {
            // Relies on the bean's isExists flag rather than checking the disk; playAudio is where
            // the disk is checked and the flag corrected.
            if (item.isExists()) {
                ivFileStatus.setImageResource(R.drawable.ic_check_circle);
                ivFileStatus.setColorFilter(context.getResources().getColor(R.color.success));
                tvFileStatus.setText("\u53ef\u7528");
                tvFileStatus.setTextColor(context.getResources().getColor(R.color.success));
                btnPlay.setEnabled(true);
                btnPlay.setAlpha(1.0f);
            } else {
                ivFileStatus.setImageResource(R.drawable.ic_error);
                ivFileStatus.setColorFilter(context.getResources().getColor(R.color.error));
                tvFileStatus.setText("\u5df2\u5931\u6548");
                tvFileStatus.setTextColor(context.getResources().getColor(R.color.error));
                // A disabled, faded play button means a missing file cannot be played from the row
                // at all.
                btnPlay.setEnabled(false);
                btnPlay.setAlpha(0.5f);
            }
        }
        
        /**
         * 设置播放按钮状态
         */
        private void setPlayButtonState(int position) {
            // The pause icon needs both the matching row and a player that is really playing, so a
            // paused or finished clip shows play.
            if (position == currentPlayingPosition && mediaPlayer != null && mediaPlayer.isPlaying()) {
                btnPlay.setImageResource(R.drawable.ic_pause);
            } else {
                btnPlay.setImageResource(R.drawable.ic_play_arrow);
            }
        }
        
        /**
         * 设置发送按钮状态
         */
        private void setSendButtonsState(VoiceHistoryBean item) {
            // Both send buttons follow the same existence flag as the play button.
            if (item.isExists()) {
                btnSendWechat.setEnabled(true);
                btnSendWechat.setAlpha(1.0f);
                btnSendQQ.setEnabled(true);
                btnSendQQ.setAlpha(1.0f);
            } else {
                btnSendWechat.setEnabled(false);
                btnSendWechat.setAlpha(0.5f);
                btnSendQQ.setEnabled(false);
                btnSendQQ.setAlpha(0.5f);
            }
        }
        
        /**
         * 播放音频
         */
        private void playAudio(VoiceHistoryBean item, int position) {
            // Toggles play and pause for a row. The bean flag is checked first, then the file on
            // disk; a clip on another row is stopped before this one starts.
            if (!item.isExists()) {
                Toast.makeText(context, "\u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u5df2\u88ab\u5220\u9664", Toast.LENGTH_SHORT).show();
                return;
            }
            
            try {
                // The disk check catches files removed after the list was built.
                File audioFile = new File(item.getFilePath());
                if (!audioFile.exists()) {
                    Toast.makeText(context, "\u97f3\u9891\u6587\u4ef6\u4e0d\u5b58\u5728", Toast.LENGTH_SHORT).show();
                    // Corrects the bean and rebinds the row, so it shows as missing and its play
                    // and send buttons turn disabled.
                    item.setExists(false);
                    notifyItemChanged(position);
                    return;
                }
                
                // 如果当前正在播放这个文件，则暂停
                if (currentPlayingPosition == position && mediaPlayer.isPlaying()) {
                    // Pause, not stop, yet the playing row is cleared, so the next tap on this row
                    // takes the path below and starts the file again from the beginning.
                    mediaPlayer.pause();
                    currentPlayingPosition = -1;
                    notifyItemChanged(position);
                    return;
                }
                
                // 停止当前播放
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    int oldPosition = currentPlayingPosition;
                    currentPlayingPosition = -1;
                    // Redraws the row that was playing so its pause icon returns to play.
                    notifyItemChanged(oldPosition);
                }
                
                // 开始播放新文件
                mediaPlayer.reset();
                // reset above was needed first: setDataSource is only allowed from the idle state,
                // whatever state the player was left in.
                mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                // prepare is synchronous and blocks the calling thread until the file is ready.
                mediaPlayer.prepare();
                mediaPlayer.setLooping(false);
                mediaPlayer.start();
                
                // Set only after start succeeds, so a failure at any earlier step leaves no row
                // marked as playing.
                currentPlayingPosition = position;
                notifyItemChanged(position);
                
                Toast.makeText(context, "\u6b63\u5728\u64ad\u653e: " + item.getDisplayName(), Toast.LENGTH_SHORT).show();
                
                // 通知监听器
                if (actionListener != null) {
                    // The listener hears of playback only after start, never on pause or failure.
                    actionListener.onPlayClick(item, position);
                }
                
            } catch (Exception e) {
                // Any exception from the file or player steps ends here: the message is shown and
                // the row is redrawn with the play icon.
                Toast.makeText(context, "\u64ad\u653e\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                currentPlayingPosition = -1;
                notifyItemChanged(position);
            }
        }
    }
}
